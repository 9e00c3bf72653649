package garteto.snapshot;

import java.util.concurrent.BlockingQueue;

import garteto.undo.UndoAction;
import garteto.history.ActionLog;

public class QueueWorker extends Thread {
    private BlockingQueue<UndoAction> queue;
    private ActionLog processor;
    private volatile boolean running;

    public QueueWorker(BlockingQueue<UndoAction> queue, ActionLog processor) {
        this.queue = queue;
        this.processor = processor;
    }

    public void requestStop() {
        // Volatile so run() sees the change. The loop keeps taking actions until this flag is set
        // and the queue is empty; the interrupt wakes a take() that waits on an empty queue.
        running = true;
        interrupt();
    }

    @Override
    public void run() {
        super.run();

        processor.open(true);

        // Drain the remaining actions even after a stop was requested
        while (!running || !queue.isEmpty()) {
            try {
                // take() blocks while the queue is empty, until another action arrives or
                // requestStop interrupts it.
                UndoAction action = queue.take();
                processor.append(action);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        processor.close();
    }
}
