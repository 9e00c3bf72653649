/*
 * Fans engine events out to observers on the main thread. Implementations take input through
 * applyCommand and restoreState, and the notify methods are how events leave the engine: each one
 * wraps its event in a new Runnable and posts it to a Handler on the main Looper. Listeners
 * therefore run on the main thread in a later message, never inside the notify call, and events
 * reach them in the order they were posted. Observers register per event kind in separate sets,
 * and each posted Runnable reads its set when it runs rather than when it is posted. A single
 * EngineListener is held apart from those sets.
 */
package com.renlenex.draw.engine;

import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.renlenex.draw.engine.shape.ShapeModel;
import com.renlenex.draw.engine.state.layer.BackgroundLayerInfo;
import com.renlenex.draw.engine.state.layer.LayerInfo;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class DrawingEngine {

    /**
     * Nothing in this class calls it, so the protected field is left to subclasses, which also
     * decide which thread onEngineReady runs on.
     */
    protected EngineListener listener;
    /**
     * Bound to the main Looper when the engine is built, so an engine constructed on any thread
     * still routes every callback to the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * One HashSet per event kind: adding a listener twice keeps a single entry, removing one that
     * is absent does nothing, and the order in which listeners are called is unspecified. The
     * initial capacity of 1 grows as listeners are added. The sets are iterated on the main thread
     * without locking, and a callback that adds or removes a listener of its own kind during
     * delivery can make the fail-fast iterator throw ConcurrentModificationException on its next
     * step.
     */
    private final Set<DrawingEngine.ViewListener> viewListeners = new HashSet<>(1);
    private final Set<DrawingEngine.TransformListener> transformListeners = new HashSet<>(1);
    private final Set<DrawingEngine.EditListener> editListeners = new HashSet<>(1);
    private final Set<DrawingEngine.LayerListener> layerListeners = new HashSet<>(1);
    private final Set<DrawingEngine.SizeListener> sizeListeners = new HashSet<>(1);
    private final Set<DrawingEngine.OpacityListener> opacityListeners = new HashSet<>(1);
    private final Set<DrawingEngine.ModeListener> modeListeners = new HashSet<>(1);
    private final Set<DrawingEngine.TouchListener> touchListeners = new HashSet<>(1);
    private final Set<DrawingEngine.ShapeListener> shapeListeners = new HashSet<>(1);

    public abstract void applyCommand(Command command);

    public abstract void restoreState(Bundle savedInstanceState);

    /**
     * Takes effect at once rather than through the handler. A listener added after an event was
     * posted, but before the main thread runs it, still receives that event, and one removed in
     * that gap misses it. The other add and remove methods behave the same way for their own sets.
     */
    public void addViewListener(DrawingEngine.ViewListener viewListener) {
        this.viewListeners.add(viewListener);
    }

    public void removeViewListener(DrawingEngine.ViewListener viewListener) {
        this.viewListeners.remove(viewListener);
    }

    public void addTransformListener(DrawingEngine.TransformListener transformListener) {
        this.transformListeners.add(transformListener);
    }

    public void removeTransformListener(DrawingEngine.TransformListener transformListener) {
        this.transformListeners.remove(transformListener);
    }

    public void addEditListener(DrawingEngine.EditListener editListener) {
        this.editListeners.add(editListener);
    }

    public void removeEditListener(DrawingEngine.EditListener editListener) {
        this.editListeners.remove(editListener);
    }

    public void addLayerListener(DrawingEngine.LayerListener layerListener) {
        this.layerListeners.add(layerListener);
    }

    public void removeLayerListener(DrawingEngine.LayerListener layerListener) {
        this.layerListeners.remove(layerListener);
    }

    public void addSizeListener(DrawingEngine.SizeListener sizeListener) {
        this.sizeListeners.add(sizeListener);
    }

    public void removeSizeListener(DrawingEngine.SizeListener sizeListener) {
        this.sizeListeners.remove(sizeListener);
    }

    public void addOpacityListener(DrawingEngine.OpacityListener opacityListener) {
        this.opacityListeners.add(opacityListener);
    }

    public void removeOpacityListener(DrawingEngine.OpacityListener opacityListener) {
        this.opacityListeners.remove(opacityListener);
    }

    public void addModeListener(ModeListener l) {
        this.modeListeners.add(l);
    }

    public void removeModeListener(ModeListener l) {
        this.modeListeners.remove(l);
    }

    public void addShapeListener(ShapeListener l) {
        shapeListeners.add(l);
    }

    public void removeShapeListener(ShapeListener l) {
        shapeListeners.remove(l);
    }

    public void addTouchListener(TouchListener l) {
        touchListeners.add(l);
    }

    public void removeTouchListener(TouchListener l) {
        touchListeners.remove(l);
    }

    public void setListener(EngineListener listener) {
        this.listener = listener;
    }

    /**
     * Each notify call builds a fresh Runnable, so repeated calls queue repeated deliveries and
     * nothing merges or drops events.
     */
    protected void notifyViewReset() {
        this.handler.post(new Runnable() {
            public void run() {
                Iterator iterator = DrawingEngine.this.viewListeners.iterator();

                while(iterator.hasNext()) {
                    DrawingEngine.ViewListener l = (DrawingEngine.ViewListener)iterator.next();
                    l.onViewReset();
                }

            }
        });
    }

    /**
     * Arguments are forwarded by position: l arrives as type, x as t, y as index, and width and
     * height as the float x and y of onViewEvent. All of them are primitives, so their values are
     * fixed when the call posts.
     */
    protected void notifyViewEvent(final int l, final int x, final int y, final float width, final float height) {
        this.handler.post(new Runnable() {
            public void run() {
                Iterator iterator = DrawingEngine.this.viewListeners.iterator();

                while(iterator.hasNext()) {
                    DrawingEngine.ViewListener rect = (DrawingEngine.ViewListener)iterator.next();
                    rect.onViewEvent(l, x, y, width, height);
                }

            }
        });
    }

    protected void notifyViewPaused() {
        this.handler.post(new Runnable() {
            public void run() {
                Iterator iterator = DrawingEngine.this.viewListeners.iterator();

                while(iterator.hasNext()) {
                    DrawingEngine.ViewListener l = (DrawingEngine.ViewListener)iterator.next();
                    l.onViewPaused();
                }

            }
        });
    }

    protected void notifyViewStarted() {
        this.handler.post(new Runnable() {
            public void run() {
                Iterator iterator = DrawingEngine.this.viewListeners.iterator();

                while(iterator.hasNext()) {
                    DrawingEngine.ViewListener l = (DrawingEngine.ViewListener)iterator.next();
                    l.onViewStarted();
                }

            }
        });
    }

    /**
     * Delivers a plain int to ViewListener, which is distinct from the Mode value that
     * notifyModeChanged sends to ModeListener.
     */
    protected void notifyViewModeChanged(final int l) {
        this.handler.post(new Runnable() {
            public void run() {
                Iterator iterator = DrawingEngine.this.viewListeners.iterator();

                while(iterator.hasNext()) {
                    DrawingEngine.ViewListener viewListener = (DrawingEngine.ViewListener)iterator.next();
                    viewListener.onViewModeChanged(l);
                }

            }
        });
    }

    /**
     * Package-private, like several other notifiers here, so subclasses outside this package
     * cannot call it. The Configuration is passed by reference, so listeners see whatever state it
     * holds when the Runnable runs, not when it was posted.
     */
    void notifyViewConfigurationChanged(final Configuration l) {
        this.handler.post(new Runnable() {
            public void run() {
                Iterator iterator = DrawingEngine.this.viewListeners.iterator();

                while(iterator.hasNext()) {
                    DrawingEngine.ViewListener viewListener = (DrawingEngine.ViewListener)iterator.next();
                    viewListener.onViewConfigurationChanged(l);
                }

            }
        });
    }

    void notifyViewDestroyed() {
        this.handler.post(new Runnable() {
            public void run() {
                Iterator iterator = DrawingEngine.this.viewListeners.iterator();

                while(iterator.hasNext()) {
                    DrawingEngine.ViewListener l = (DrawingEngine.ViewListener)iterator.next();
                    l.onViewDestroyed();
                }

            }
        });
    }

    /**
     * By position, l becomes h, x becomes angle and y becomes mode in onTransformChanged.
     */
    void notifyTransformChanged(final boolean l, final boolean x, final int y) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = DrawingEngine.this.transformListeners.iterator();
                while(iterator.hasNext()) {
                    DrawingEngine.TransformListener listener = (DrawingEngine.TransformListener)iterator.next();
                    listener.onTransformChanged(l, x, y);
                }
            }
        });
    }

    /**
     * l and y arrive as h and angle of onTransformUpdated. The loop variable is named l1 because l
     * already names the captured argument.
     */
    void notifyTransformUpdated(final boolean l, final boolean y) {
        this.handler.post(new Runnable() {
            public void run() {
                Iterator iterator = DrawingEngine.this.transformListeners.iterator();

                while(iterator.hasNext()) {
                    DrawingEngine.TransformListener l1 = (DrawingEngine.TransformListener)iterator.next();
                    l1.onTransformUpdated(l, y);
                }

            }
        });
    }

    protected void notifyTransformToggled(final boolean l, final boolean z) {
        this.handler.post(new Runnable() {
            public void run() {
                Iterator iterator = DrawingEngine.this.transformListeners.iterator();

                while(iterator.hasNext()) {
                    DrawingEngine.TransformListener l1 = (DrawingEngine.TransformListener)iterator.next();
                    l1.onTransformToggled(l, z);
                }

            }
        });
    }

    /**
     * The ShapeModel is captured by reference, not copied, so listeners see any changes made to it
     * between the post and the main thread's turn. The same holds for the object passed to
     * notifyShapeRemoved.
     */
    protected void notifyShapeAdded(final ShapeModel l) {
        this.handler.post(new Runnable() {
            public void run() {
                Iterator iterator = DrawingEngine.this.shapeListeners.iterator();

                while(iterator.hasNext()) {
                    DrawingEngine.ShapeListener l1 = (DrawingEngine.ShapeListener)iterator.next();
                    l1.onShapeAdded(l);
                }

            }
        });
    }

    protected void notifyShapesCleared() {
        this.handler.post(new Runnable() {
            public void run() {
                Iterator iterator = DrawingEngine.this.shapeListeners.iterator();

                while(iterator.hasNext()) {
                    DrawingEngine.ShapeListener l = (DrawingEngine.ShapeListener)iterator.next();
                    l.onShapesCleared();
                }

            }
        });
    }

    protected void notifyShapeRemoved(final ShapeModel l) {
        this.handler.post(new Runnable() {
            public void run() {
                Iterator iterator = DrawingEngine.this.shapeListeners.iterator();

                while(iterator.hasNext()) {
                    DrawingEngine.ShapeListener l1 = (DrawingEngine.ShapeListener)iterator.next();
                    l1.onShapeRemoved(l);
                }

            }
        });
    }

    /**
     * The index is an int copied at post time, so later calls cannot change a delivery that is
     * already queued.
     */
    protected void notifyShapeIndexChanged(final int l) {
        this.handler.post(new Runnable() {
            public void run() {
                Iterator iterator = DrawingEngine.this.shapeListeners.iterator();

                while(iterator.hasNext()) {
                    DrawingEngine.ShapeListener l1 = (DrawingEngine.ShapeListener)iterator.next();
                    l1.onShapeIndexChanged(l);
                }

            }
        });
    }

    protected void notifyTransformFinished() {
        this.handler.post(new Runnable() {
            public void run() {
                Iterator iterator = DrawingEngine.this.transformListeners.iterator();

                while(iterator.hasNext()) {
                    DrawingEngine.TransformListener l = (DrawingEngine.TransformListener)iterator.next();
                    l.onTransformFinished();
                }

            }
        });
    }

    /**
     * Each call queues its own delivery: three quick moves of (1, 0) produce three
     * onTransformMoved calls of (1, 0), not one merged call of (3, 0).
     */
    void notifyTransformMoved(final float l, final float y) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = DrawingEngine.this.transformListeners.iterator();
                while(iterator.hasNext()) {
                    TransformListener listener = (TransformListener)iterator.next();
                    listener.onTransformMoved(l, y);
                }
            }
        });
    }

    void notifyTransformBegan() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = DrawingEngine.this.transformListeners.iterator();
                while(iterator.hasNext()) {
                    TransformListener listener = (DrawingEngine.TransformListener)iterator.next();
                    listener.onTransformBegan();
                }
            }
        });
    }

    void notifyTransformEnded() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = DrawingEngine.this.transformListeners.iterator();
                while(iterator.hasNext()) {
                    TransformListener listener = (TransformListener)iterator.next();
                    listener.onTransformEnded();
                }
            }
        });
    }

    /**
     * l, x and y arrive as layers, backgroundLayer and currentLayer. The list is passed by
     * reference, so if the caller posts and then clears or refills that same list before the main
     * thread runs, every LayerListener sees the changed contents, for example an empty list after
     * a clear.
     */
    protected void notifyLayersChanged(final List<LayerInfo> l, final BackgroundLayerInfo x, final LayerInfo y) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = DrawingEngine.this.layerListeners.iterator();
                while(iterator.hasNext()) {
                    LayerListener listener = (LayerListener)iterator.next();
                    listener.onLayersChanged(l, x, y);
                }
            }
        });
    }

    protected void notifyLayerAdded(final LayerInfo l) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = DrawingEngine.this.layerListeners.iterator();
                while(iterator.hasNext()) {
                    DrawingEngine.LayerListener listener = (DrawingEngine.LayerListener)iterator.next();
                    listener.onLayerAdded(l);
                }
            }
        });
    }

    protected void notifyLayerRemoved(final LayerInfo l) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = DrawingEngine.this.layerListeners.iterator();
                while(iterator.hasNext()) {
                    DrawingEngine.LayerListener listener = (DrawingEngine.LayerListener)iterator.next();
                    listener.onLayerRemoved(l);
                }
            }
        });
    }

    /**
     * l and u arrive as first and second of onEditFlagsChanged.
     */
    protected void notifyEditFlagsChanged(final boolean l, final boolean u) {
        this.handler.post(new Runnable() {
            public void run() {
                Iterator iterator = DrawingEngine.this.editListeners.iterator();

                while(iterator.hasNext()) {
                    DrawingEngine.EditListener editListener = (DrawingEngine.EditListener)iterator.next();
                    editListener.onEditFlagsChanged(l, u);
                }

            }
        });
    }

    protected void notifySizeChanged(final int l) {
        this.handler.post(new Runnable() {
            public void run() {
                Iterator iterator = DrawingEngine.this.sizeListeners.iterator();

                while(iterator.hasNext()) {
                    DrawingEngine.SizeListener l1 = (DrawingEngine.SizeListener)iterator.next();
                    l1.onSizeChanged(l);
                }

            }
        });
    }

    protected void notifyOpacityChanged(final float l) {
        this.handler.post(new Runnable() {
            public void run() {
                Iterator iterator = DrawingEngine.this.opacityListeners.iterator();

                while(iterator.hasNext()) {
                    DrawingEngine.OpacityListener l1 = (DrawingEngine.OpacityListener)iterator.next();
                    l1.onOpacityChanged(l);
                }

            }
        });
    }

    /**
     * Package-private, so only code in this package can announce a Mode change. The enum value
     * itself cannot change after posting.
     */
    void notifyModeChanged(final Mode l) {
        this.handler.post(new Runnable() {
            public void run() {
                Iterator iterator = DrawingEngine.this.modeListeners.iterator();

                while(iterator.hasNext()) {
                    DrawingEngine.ModeListener l1 = (DrawingEngine.ModeListener)iterator.next();
                    l1.onModeChanged(l);
                }

            }
        });
    }

    /**
     * Posts to the same queue as notifyTouchMoved, so a move posted before the end is delivered
     * before it. The handler and the set are reached through the implicit outer instance, which
     * names the same fields that the DrawingEngine.this form names elsewhere.
     */
    void notifyTouchEnded() {
        handler.post(new Runnable() {
            public void run() {
                Iterator iterator = touchListeners.iterator();

                while(iterator.hasNext()) {
                    DrawingEngine.TouchListener l = (DrawingEngine.TouchListener)iterator.next();
                    l.onTouchEnded();
                }

            }
        });
    }

    /**
     * PointF is mutable and captured by reference, while pressure is copied. Suppose a caller
     * reuses one PointF: it posts (10, 20), then sets the point to (30, 40) and posts again before
     * the main thread runs. Both deliveries then report (30, 40), but each keeps its own pressure.
     */
    void notifyTouchMoved(final PointF point, final float pressure) {
        handler.post(new Runnable() {
            public void run() {
                Iterator iterator = touchListeners.iterator();

                while(iterator.hasNext()) {
                    DrawingEngine.TouchListener l = (DrawingEngine.TouchListener)iterator.next();
                    l.onTouchMoved(point, pressure);
                }

            }
        });
    }

    /**
     * Declaration order fixes each value's ordinal. In this class, values reach ModeListener only
     * through notifyModeChanged.
     */
    public enum Mode {
        BRUSH_PAINTING,
        TEXT,
        SHAPE,
        FLOOD_FILL,
        IMAGE_EDITING,
        LAYER_TRANSFORM_EDITING
    }

    /**
     * Every method is empty, so a subclass overrides only the transform callbacks it needs and
     * ignores the rest. It registers through addTransformListener like any other
     * TransformListener.
     */
    public static class TransformListenerAdapter implements DrawingEngine.TransformListener {
        public TransformListenerAdapter() {
        }

        @Override
        public void onTransformMoved(float dx, float dy) {
        }

        @Override
        public void onTransformChanged(boolean h, boolean angle, int mode) {
        }

        @Override
        public void onTransformBegan() {
        }

        @Override
        public void onTransformUpdated(boolean h, boolean angle) {
        }

        @Override
        public void onTransformToggled(boolean enabled, boolean allowSkew) {
        }

        @Override
        public void onTransformEnded() {
        }

        @Override
        public void onTransformFinished() {
        }
    }

    /**
     * Each of the seven callbacks comes from its own notifier, all on the main thread:
     * onTransformMoved from notifyTransformMoved, onTransformBegan from notifyTransformBegan, and
     * so on.
     */
    public interface TransformListener {
        void onTransformMoved(float dx, float dy);

        void onTransformChanged(boolean h, boolean angle, int mode);

        void onTransformBegan();

        void onTransformUpdated(boolean h, boolean angle);

        void onTransformToggled(boolean enabled, boolean allowSkew);

        void onTransformEnded();

        void onTransformFinished();
    }

    /**
     * An empty ViewListener, so subclasses override only the view callbacks they need.
     */
    public static class ViewListenerAdapter implements DrawingEngine.ViewListener {
        public ViewListenerAdapter() {
        }

        @Override
        public void onViewReset() {
        }

        @Override
        public void onViewPaused() {
        }

        @Override
        public void onViewStarted() {
        }

        @Override
        public void onViewEvent(int type, int t, int index, float x, float y) {
        }

        @Override
        public void onViewModeChanged(int mode) {
        }

        @Override
        public void onViewConfigurationChanged(Configuration c) {
        }

        @Override
        public void onViewDestroyed() {
        }
    }

    /**
     * All seven callbacks share viewListeners and run on the main thread.
     * notifyViewConfigurationChanged and notifyViewDestroyed are package-private, while the other
     * five view notifiers are protected.
     */
    public interface ViewListener {
        void onViewStarted();

        void onViewModeChanged(int mode);

        void onViewEvent(int type, int t, int index, float x, float y);

        void onViewConfigurationChanged(Configuration configuration);

        void onViewReset();

        void onViewPaused();

        void onViewDestroyed();
    }

    /**
     * onLayersChanged delivers the layer list, the background and the current layer together in
     * one call, whereas onLayerAdded and onLayerRemoved each carry a single layer.
     */
    public interface LayerListener {
        void onLayersChanged(List<LayerInfo> layers, BackgroundLayerInfo backgroundLayer, LayerInfo currentLayer);

        void onLayerAdded(LayerInfo layer);

        void onLayerRemoved(LayerInfo layer);
    }

    public interface TouchListener {
        void onTouchMoved(PointF point, float pressure);

        void onTouchEnded();
    }

    public interface EditListener {
        void onEditFlagsChanged(boolean first, boolean second);
    }

    /**
     * onShapesCleared carries no shape and onShapeIndexChanged carries only an index; only
     * onShapeAdded and onShapeRemoved pass a ShapeModel.
     */
    public interface ShapeListener {
        void onShapeAdded(ShapeModel shape);

        void onShapesCleared();

        void onShapeRemoved(ShapeModel shape);

        void onShapeIndexChanged(int index);
    }

    public interface OpacityListener {
        void onOpacityChanged(float opacity);
    }

    public interface ModeListener {
        void onModeChanged(Mode mode);
    }

    public interface SizeListener {
        void onSizeChanged(int size);
    }

    /**
     * Held singly through setListener rather than in a set, so a second call replaces the first
     * and null clears it.
     */
    public interface EngineListener {
        public void onEngineReady();
    }
}
