/*
 * Records a drawing's edit history as layer snapshots held in a BoundedStack of 11. Each action
 * goes through pendingActions to a QueueWorker that writes an ActionLog, and the head is persisted
 * to the project's state file plus per-layer pixel files. attachProject must run before load,
 * which rebuilds the stack from the state file and replays later logged actions. Canvas edits
 * become snapshots through commitState or commitLayerChange, which share unchanged textures with
 * the head, and pushState releases textures that no snapshot still uses. Pixel saves copy the
 * active layer's texture, then feed three queues in step for saveTask on a separate GL thread.
 */
package garteto.snapshot;

import static android.opengl.GLES20.GL_RGBA;
import static android.opengl.GLES20.GL_UNSIGNED_BYTE;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.renlenex.draw.engine.DrawingEngine;
import com.renlenex.draw.engine.Project;
import com.renlenex.draw.engine.state.layer.BitmapLayer;
import com.renlenex.draw.engine.state.layer.ImageLayer;
import com.renlenex.draw.engine.state.layer.Layer;
import com.renlenex.draw.engine.view.DrawingView;
import com.renlenex.draw.util.BitmapUtils;
import com.renlenex.draw.util.Callback2;
import com.renlenex.draw.util.ConfirmHelper;
import com.renlenex.draw.util.FileUtils;
import com.renlenex.draw.util.math.MathUtils;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.microedition.khronos.egl.EGL10;

import garteto.bf.EglCore;
import garteto.bf.GlWrapper;
import garteto.bf.OffscreenSurface;
import garteto.bf.ThreadContexts;
import garteto.framebuffer.Framebuffer;
import garteto.texture.GlTexture;
import garteto.texture.TextureHelper;
import garteto.canvas.LayerStack;
import garteto.history.ActionLog;
import garteto.history.OperationRunner;
import garteto.undo.ImportImageAction;
import garteto.undo.NewLayerAction;
import garteto.undo.RedoAction;
import garteto.undo.StateUndoAction;
import garteto.undo.UndoAction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrawingHistory {

    /**
     * View to be used for thread-safe execution of operations.
     */
    private DrawingView view;

    /**
     * The backing store for drawing operations.
     */
    private ActionLog layerStore;

    /**
     * Pending actions to be consumed by the store worker.
     */
    private BlockingQueue<UndoAction> pendingActions = new LinkedBlockingQueue<>();

    /**
     * The worker thread that consumes the pending actions.
     */
    private QueueWorker storeWorker;

    /**
     * The in-memory stack of state snapshots that are used for undo/redo.
     */
    private BoundedStack<ProjectSnapshot> history;

    /**
     * The previous head state, persisted by saveLastState().
     */
    private ProjectSnapshot lastSavedState;

    /**
     * Action index that the state file recorded as saved. It is set only in load and is compared
     * by hasUnsavedChanges.
     */
    private int lastSavedIndex;
    private long lastSaveTime;
    private Project project;
    private DrawingEngine.EditListener editorListener;
    private DrawingEngine.EngineListener toolListener;
    /**
     * Number of actions recorded so far, including those replayed in load. addAction adds one each
     * time.
     */
    private int actionCount;
    private LayerStack canvasSource;
    /**
     * Set by setCancelled. While true, the replay in loadActions stops after its current step.
     */
    private boolean cancelled;
    // rendering state
    private Handler saveHandler;
    /**
     * While this is null, saveLastState and saveStateAsync queue nothing.
     */
    private EglCore glSaver;
    private OffscreenSurface glRenderer;
    /**
     * saveQueue, bitmapQueue and indexQueue are always filled together in the same order, so each
     * saveTask run takes one matching entry from each.
     */
    private BlockingQueue<ProjectSnapshot> saveQueue = new LinkedBlockingQueue<>();
    private GlTexture pendingBitmap;
    /**
     * Guards changeLayer so that only one confirmation is pending at a time.
     */
    private boolean restoring;
    private Handler mainHandler;
    /**
     * Cleared when the copy benchmark or the offscreen surface setup fails. Snapshots are still
     * pushed after that, but no pixels are queued for saving.
     */
    private boolean savingEnabled = true;

    public DrawingHistory(LayerStack canvasSource, DrawingView view) {
        this.canvasSource = canvasSource;
        this.view = view;
        // The same 11 also bounds canRedo.
        history = new BoundedStack<>(11);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public void release() {
        if (glSaver != null) {
            glSaver.makeNothingCurrent();
        }
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public int getActionCount() {
        return actionCount;
    }

    public ProjectSnapshot getCurrentState() {
        return history.peek();
    }

    public void setPendingBitmap(GlTexture pendingBitmap) {
        this.pendingBitmap = pendingBitmap;
    }

    /**
     * Replays the logged actions that come after the saved snapshot, pushing one state per step,
     * and returns how many were loaded. onStep and isActive go on until setCancelled(true) ends
     * the replay.
     */
    private int loadActions(Context context, ProjectSnapshot state, int index,
                            final Callback2<Integer> callback, final Runnable onStart,
                            ActionLog.ProgressListener progress) {
        // Actions are loaded from index + 1, the first one the saved snapshot does not cover. With
        // index -1 the whole log is replayed.
        final List<UndoAction> loadedActions = layerStore.loadActionsStrict(context, index + 1, progress);
        final int count = loadedActions.size();
        OperationRunner.runOperations(context, state, loadedActions, canvasSource, new OperationRunner.OperationCallback() {
            @Override
            public void onStart() {
                if (callback != null) {
                    callback.accept(0);
                }
                onStart.run();
            }

            @Override
            public boolean onStep(int i, ProjectSnapshot state) {
                if (callback != null) {
                    // Percent of steps done: with count 4, step i = 1 reports 50.
                    callback.accept((int) (100.0F * (i + 1) / count));
                }
                // No redo cleanup is needed here, because BoundedStack.push already drops any redo
                // tail before appending.
                pushState(state, false);
                return !cancelled;
            }

            @Override
            public void onFinish(int i) {
                if (callback != null) {
                    callback.accept(100);
                }
            }

            @Override
            public boolean isActive() {
                return !cancelled;
            }

            @Override
            public ProjectSnapshot getSourceState() {
                // These move the stack's position: the source steps back one snapshot and the
                // result steps forward one. Each returns null when its direction is exhausted.
                return history.canUndo() ? history.undo() : null;
            }

            @Override
            public ProjectSnapshot getResultState() {
                return history.canRedo() ? history.redo() : null;
            }
        });

        return loadedActions.size();
    }

    public void attachProject(Project project) {
        this.project = project;
        // Each attach makes a new ActionLog and starts a new worker that drains the shared
        // pendingActions queue.
        layerStore = new ActionLog(project);
        storeWorker = new QueueWorker(pendingActions, layerStore);
        storeWorker.start();
    }

    public void ensureStore() {
        // Recreates the log and worker after clearHistory(true) has stopped the worker and set it
        // to null.
        if (storeWorker == null) {
            layerStore = new ActionLog(project);
            storeWorker = new QueueWorker(pendingActions, layerStore);
            storeWorker.start();
        }
    }

    public Project getProject() {
        return project;
    }

    public void clearCacheDir() {
        // Deletes the project's whole root directory, including the state file and the action log.
        FileUtils.deleteRecursively(project.getRootDir());
    }

    public ActionLog getLayerStore() {
        return layerStore;
    }

    public void load(Context context, Callback2<Integer> progressCallback, Runnable onStart, ActionLog.ProgressListener loadProgressListener) {
        System.currentTimeMillis();

        ProjectSnapshot state = null;
        List<ProjectSnapshot> states = new ArrayList<>(10);

        JSONObject json = FileUtils.readJson(project.getStateFile());

        int stateHead = 0;
        if (json != null) {

            // Missing keys fall back to -1 for both saved indexes, and optInt gives 0 for the
            // width and height.
            lastSavedIndex = json.optInt("lastSavedActionIndex", -1);
            int canvasWidth = json.optInt("canvasWidth");
            int canvasHeight = json.optInt("canvasHeight");
            lastThumbnailIndex = json.optInt("lastThumbnailSavedActionIndex", -1);
            // headSnapshot wins over stateArray when both exist. A file with only "state" is read
            // as a single snapshot.
            if (json.has("stateHead") && (json.has("stateArray") || json.has("headSnapshot"))) {
                stateHead = json.optInt("stateHead");
                JSONArray stateArray = json.optJSONArray("stateArray");
                JSONObject stateHeadJson = json.optJSONObject("headSnapshot");
                if (stateHeadJson != null) {
                    state = ProjectSnapshot.fromJson(canvasWidth, canvasHeight, context, project, stateHeadJson, null);
                    states.add(state);
                } else if (stateArray != null) {
                    // The same map is passed to every fromJson call in the loop below.
                    Map<String, GlTexture> bitmaps = new HashMap<>();

                    for (int i = 0; i < stateArray.length(); i++) {
                        JSONObject pj = stateArray.optJSONObject(i);
                        if (pj != null) {
                            ProjectSnapshot vs = ProjectSnapshot.fromJson(canvasWidth, canvasHeight, context, project, pj, bitmaps);
                            if (vs != null) {
                                states.add(vs);
                            }
                        }
                    }
                    if (!states.isEmpty()) {
                        // stateHead is clamped into the loaded list: stateHead 5 with 3 states
                        // selects index 2, and a negative value selects index 0.
                        state = states.get(Math.max(Math.min(stateHead, states.size() - 1), 0));
                    }
                }
            } else if (json.has("state")) {
                state = ProjectSnapshot.fromJson(canvasWidth, canvasHeight, context, project, json.optJSONObject("state"), null);
                states.add(state);
            } else {
                // The file holds no snapshot, so every logged action must be replayed.
                lastSavedIndex = -1;
            }

            canvasSource.setSize(canvasWidth, canvasHeight);
        } else {
            lastSavedIndex = -1;
            lastThumbnailIndex = -1;
        }

        // create actual states stack
        history = new BoundedStack<>(11);
        // A fresh stack replaces any earlier one. Pushing in order leaves position on the last
        // snapshot, and it is then moved to the selected head.
        for (ProjectSnapshot s : states) {
            history.push(s);
        }
        // indexOf gives -1 when state is null, which leaves no current snapshot before the replay.
        history.setPosition(MathUtils.clamp(states.indexOf(state), -1, states.size() - 1));

        int newActionCount = loadActions(context, state, lastSavedIndex, progressCallback, onStart, loadProgressListener);
        // Example: lastSavedIndex 7 and 3 replayed actions give actionCount 11 and saveIndex 8.
        actionCount = lastSavedIndex + 1 + newActionCount;
        saveIndex = lastSavedIndex + 1;

        if (newActionCount > 0) {
            // The replayed actions changed the head, so it is written back and the next load
            // starts from it.
            refreshCache();
        }

        if (history.isEmpty()) {
            // The first logged action made the drawing: a new layer or an imported image. Without
            // one, a screen-sized layer is made.
            UndoAction firstAction = getLayerStore().loadLastAction(context);
            UndoAction createLayerAction = firstAction instanceof NewLayerAction || firstAction instanceof ImportImageAction
                    ? firstAction : new NewLayerAction(context.getResources().getDisplayMetrics().widthPixels,
                    context.getResources().getDisplayMetrics().heightPixels);

            // The size comes from that action only when no size was set earlier.
            if (canvasSource != null && canvasSource.getSize() == null) {
                canvasSource.setSize(createLayerAction instanceof ImportImageAction
                        ? ((ImportImageAction) createLayerAction).getSize() : ((NewLayerAction) createLayerAction).getSize());
            }

            if (state == null && canvasSource.getSize() != null) {
                state = ProjectSnapshot.createEmpty(canvasSource.getWidth(), canvasSource.getHeight());

                // Applying the action to an empty snapshot builds the first layer in it.
                createLayerAction.apply(context, state, null);
            }

            history.push(state);
        }

        // Syncing from a null old state brings the whole head onto the canvas.
        canvasSource.syncWith(null, history.peek());

        ensureSaverThread();

        notifyHistoryChanged(canUndo(), canRedo());
    }

    public void setEditorListener(DrawingEngine.EditListener editorListener) {
        this.editorListener = editorListener;
    }

    public void setToolListener(DrawingEngine.EngineListener toolListener) {
        this.toolListener = toolListener;
    }


    public int undo() {
        // Integer.MAX_VALUE is returned when there is nothing to undo. Otherwise the value comes
        // from canvasSource.syncWith.
        int minLayer = Integer.MAX_VALUE;
        if (canUndo()) {
            // Argument order matters: peek() reads the old head before undo() moves position back
            // and returns the new one.
            minLayer = compareStates(history.peek(), history.undo());
            notifyHistoryChanged(canUndo(), canRedo());
            // The undo is logged as an action so that a later replay reaches the same head.
            addAction(new StateUndoAction());

            if (savingEnabled) {
                ProjectSnapshot img = history.peek();
                // Marking the head dirty and forcing the save writes its active layer even when
                // two saves are already queued.
                img.setDirty(true);
                saveStateAsync(img, true);
            }
        }
        return minLayer;
    }

    public int redo() {
        int minLayer = Integer.MAX_VALUE;
        if (canRedo()) {
            // Works like undo, moving one position forward.
            minLayer = compareStates(history.peek(), history.redo());
            notifyHistoryChanged(canUndo(), canRedo());
            addAction(new RedoAction());

            if (savingEnabled) {
                ProjectSnapshot img = history.peek();
                img.setDirty(true);
                saveStateAsync(img, true);
            }
        }
        return minLayer;
    }

    public boolean canUndo() {
        // size() counts snapshots up to position, so this needs position to be at least 1.
        return history.size() > 1;
    }

    public boolean canRedo() {
        // Redo needs between 1 and 10 snapshots after position.
        return history.countRedoable() > 0 && history.countRedoable() < 11;
    }

    public boolean hasUnsavedChanges() {
        // Example: actionCount 8 means the last action has index 7, so with lastSavedIndex 7
        // nothing is reported as unsaved.
        return actionCount - 1 > lastSavedIndex;
    }

    // Save/load state methods

    /**
     * Flush the most recent state to disk.
     */
    public void refreshCache() {
        // Runs synchronously. It writes the head's JSON and prunes the project root, keeping only
        // the project's fixed entries and the file names of TextureLayer entries. peek() throws on
        // an empty stack.
        ProjectSnapshot state = history.peek();
        List<String> usedFiles = new ArrayList<>();
        if (state.getBackground() != null) {
            // The result of the background's getFile is not kept, so only layer file names reach
            // the keep list.
            state.getBackground().getFile(project, false);
        }
        for (HistoryItem ci : state.getLayers()) {
            File bitmap = ci.getFile(project, false);
            if (ci instanceof TextureLayer) {
                usedFiles.add(bitmap.getName());
            }
        }

        // saveState writes saveIndex - 1, the index of the last action: actionCount 8 records
        // lastSavedActionIndex 7.
        saveIndex = actionCount;
        saveState(history.peek(), history.getPosition());
        deleteStaleFiles(usedFiles);

        if (pendingBitmap != null && pendingBitmap.isValid()) {
            // Also refreshes the thumbnail while the pending texture is still valid.
            saveBitmap(pendingBitmap);
        }
    }

    public void resetSaveState() {
        // Writes lastSavedActionIndex -1 with no head, so the next load replays the whole log.
        saveState(null, -1);
    }

    public void saveBitmap(GlTexture bitmap) {
        // Reads the texture into a Bitmap, writes it as PNG to the thumbnail file and recycles it
        // right away.
        Bitmap bitmap1 = TextureHelper.toBitmap(bitmap);
        BitmapUtils.saveCompressedBitmap(project.getThumbnailFile(), bitmap1, Bitmap.CompressFormat.PNG);
        bitmap1.recycle();
    }


    /**
     * Captures the canvas layers through toState into a new dirty snapshot with current index 0,
     * keeping the earlier snapshots.
     */
    public void snapshotLayers() {
        List<TextureLayer> stateLayers = new ArrayList<>();
        BackgroundLayer stateBackground = null;

        if (canvasSource.getBackground() != null) {
            stateBackground = canvasSource.getBackground().toState();
        }
        for (BitmapLayer l : canvasSource.getLayers()) {
            stateLayers.add(l.toState());
        }
        pushState(ProjectSnapshot.create(canvasSource.getWidth(), canvasSource.getHeight(), stateLayers, stateBackground, 0, true), false);
    }

    public void changeLayer(final Layer layer) {
        // When confirmation is needed, restoring blocks further dialogs until either runnable
        // resets it.
        if (ConfirmHelper.needsConfirmation(view.getContext())) {
            if (!restoring) {
                restoring = true;
                ConfirmHelper.confirm(view.getContext(), new Runnable() {
                    @Override
                    public void run() {
                        view.runOnRenderThread(new Runnable() {
                            @Override
                            public void run() {
                                if (toolListener != null) {
                                    toolListener.onEngineReady();
                                }
                            }
                        });

                        restoring = false;
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        view.runOnRenderThread(new Runnable() {
                            @Override
                            public void run() {
                                if (layer == null) {
                                    // Passing true makes pushState release and drop every existing
                                    // snapshot, so the history restarts at this state.
                                    commitState(true);
                                } else {
                                    commitLayerChange(layer, true);
                                }
                            }
                        });
                        restoring = false;
                    }
                });
            }
        } else {
            if (layer == null) {
                // No confirmation is needed, so the change is committed right away and the history
                // is kept.
                commitState(false);
            } else {
                commitLayerChange(layer, false);
            }
        }
    }

    /**
     * One more than the last saved action index, since saveState records saveIndex - 1.
     */
    private int saveIndex;
    /**
     * Action count at the last thumbnail write, stored in the state file.
     */
    private int lastThumbnailIndex;

    private void commitState(boolean hasModifiedHiddenLayers) {
        // The head's textures and snapshot ids, keyed by layer id, so unchanged layers are reused
        // by reference instead of copied.
        ProjectSnapshot currentState = history.peek();
        Map<UUID, GlTexture> currentLayersById = new HashMap<>();
        for (TextureLayer l : currentState.getLayers()) {
            currentLayersById.put(l.layerId, l.getTexture());
        }

        Map<UUID, UUID> currentSnapshotIdsById = new HashMap<>();
        if (currentState.getBackground() != null) {
            currentSnapshotIdsById.put(currentState.getBackground().layerId, currentState.getBackground().snapshotId);
        }
        for (HistoryItem ci : currentState.getLayers()) {
            currentSnapshotIdsById.put(ci.layerId, ci.snapshotId);
        }

        List<TextureLayer> stateLayers = new ArrayList<>();
        BackgroundLayer stateBackground = null;

        boolean dirty = false;
        if (canvasSource.getBackground() != null) {
            ImageLayer background = canvasSource.getBackground();
            UUID snapshotId;

            // The background keeps its snapshot id only when the head has an entry under the
            // background's own id.
            if (currentSnapshotIdsById.containsKey(background.getId())) {
                snapshotId = currentSnapshotIdsById.get(background.getId());
            } else {
                snapshotId = UUID.randomUUID();
            }

            stateBackground = new BackgroundLayer(background, snapshotId);
        }
        for (BitmapLayer l : canvasSource.getLayers()) {
            GlTexture bitmap;
            UUID snapshotId;

            if (currentLayersById.containsKey(l.getId())) {
                bitmap = currentLayersById.get(l.getId());

                snapshotId = currentSnapshotIdsById.get(l.getId());
            } else {
                // new branch, duplicating
                bitmap = l.getBitmapHandle().duplicate();
                // A layer missing from the head gets its own texture copy and a new id, and marks
                // the snapshot dirty so its pixels get saved.
                snapshotId = UUID.randomUUID();

                dirty = true;
            }

            stateLayers.add(new TextureLayer(l, snapshotId, bitmap));
        }
        if (!history.isEmpty()) {
            // The old head is kept so that saveLastState can write its pixels after the push.
            lastSavedState = history.peek();
        }

        ProjectSnapshot state = ProjectSnapshot.create(canvasSource.getWidth(), canvasSource.getHeight(), stateLayers, stateBackground, canvasSource.getCurrentIndex(), dirty);
        pushState(state, hasModifiedHiddenLayers);
        if (savingEnabled) {
            // The previous head is queued before the new one, so saveTask handles them in that
            // order.
            saveLastState();

            saveStateAsync(state, true);
        }
    }

    /**
     * Only the layer identical to changed gets new pixels and a new snapshot id. The background
     * keeps the head's snapshot id, or gets a fresh one when the head has none.
     */
    private void commitLayerChange(Layer changed, boolean hasModifiedHiddenLayers) {
        // Builds the same lookup maps as commitState, from the head before the new snapshot is
        // pushed.
        ProjectSnapshot currentState = history.peek();
        Map<UUID, GlTexture> currentLayersById = new HashMap<>();
        for (TextureLayer l : currentState.getLayers()) {
            currentLayersById.put(l.layerId, l.getTexture());
        }

        Map<UUID, UUID> currentSnapshotIdsById = new HashMap<>();
        if (currentState.getBackground() != null) {
            currentSnapshotIdsById.put(currentState.getBackground().layerId, currentState.getBackground().snapshotId);
        }
        for (HistoryItem ci : currentState.getLayers()) {
            currentSnapshotIdsById.put(ci.layerId, ci.snapshotId);
        }

        List<TextureLayer> stateLayers = new ArrayList<>();
        BackgroundLayer stateBackground = null;
        if (canvasSource.getBackground() != null) {
            stateBackground = new BackgroundLayer(canvasSource.getBackground(), currentState.getBackground() != null
                    ? currentState.getBackground().snapshotId : UUID.randomUUID());
        }

        boolean dirty = false;
        for (BitmapLayer l : canvasSource.getLayers()) {
            GlTexture bitmap;
            UUID snapshotId;

            // This is an identity check, so only the exact Layer instance passed in is copied.
            if (l == changed) {
                // new branch, duplicate
                bitmap = l.getBitmapHandle().duplicate();
                snapshotId = UUID.randomUUID();

                dirty = true;
            } else {
                bitmap = currentLayersById.get(l.getId());
                snapshotId = currentSnapshotIdsById.get(l.getId());
            }

            stateLayers.add(new TextureLayer(l, snapshotId, bitmap));
        }
        if (!history.isEmpty()) {
            lastSavedState = history.peek();
        }

        ProjectSnapshot state = ProjectSnapshot.create(canvasSource.getWidth(), canvasSource.getHeight(), stateLayers, stateBackground, canvasSource.getCurrentIndex(), dirty);
        pushState(state, hasModifiedHiddenLayers);
        if (savingEnabled) {
            // Not forced, so it is skipped while two saves are already waiting.
            saveStateAsync(state, false);
        }
    }

    private void pushState(ProjectSnapshot projectState, boolean cleanRedo) {
        if (cleanRedo) {
            // list copy operation to avoid mutating a list we're iterating over
            List<ProjectSnapshot> lst = new ArrayList<>(history.getItems());
            if (lst.size() > 0) {
                for (ProjectSnapshot i : lst) {
                    i.release();
                    history.remove(i);
                }
            }
            history.reset();
        }

        // push returns the snapshots it dropped: the redo tail, or the oldest one when capacity is
        // exceeded.
        List<ProjectSnapshot> removedItems = history.push(projectState);
        Set<GlTexture> toRelease = new HashSet<>();

        // Snapshots share textures, so a dropped snapshot's texture is released only when no
        // remaining snapshot still refers to it.
        for (ProjectSnapshot state : removedItems) {
            for (TextureLayer l : state.getLayers()) {
                toRelease.add(l.getTexture());
            }
        }

        for (ProjectSnapshot state : history.getItems()) {
            for (TextureLayer l : state.getLayers()) {
                toRelease.remove(l.getTexture());
            }
        }

        for (GlTexture b : toRelease) {
            if (b != null) {
                b.release();
            }
        }

        notifyHistoryChanged(canUndo(), canRedo());

        if (pendingBitmap != null && pendingBitmap.isValid()) {
            // The thumbnail is refreshed only on multiples of 10: actionCount 20 saves it and sets
            // lastThumbnailIndex 20, while 21 does not.
            if ((actionCount % 10) == 0) {
                saveBitmap(pendingBitmap);
                lastThumbnailIndex = actionCount;
            }
        }

        lastSaveTime = System.currentTimeMillis();
    }

    /**
     * Queues an action for the store worker and counts it.
     */
    public void addAction(UndoAction action) {
        // The queue is unbounded, so offer always succeeds without blocking the caller.
        pendingActions.offer(action);
        actionCount++;
    }

    private int compareStates(ProjectSnapshot oldState, ProjectSnapshot newState) {
        // Delegates to canvasSource, which updates the canvas from oldState to newState and
        // returns its int result.
        return canvasSource.syncWith(oldState, newState);
    }

    /**
     * Save the current engine state to disk.
     */
    private void saveState(ProjectSnapshot head, int pos) {
        // Runs on the calling thread, both from refreshCache and from saveTask on the saver
        // thread.
        JSONObject root = new JSONObject();

        try {
            if (head == null) {
                root.put("lastSavedActionIndex", -1);
            } else {
                // saveIndex is the next action index, so the last saved one is saveIndex - 1.
                root.put("lastSavedActionIndex", saveIndex - 1);
                root.put("headSnapshot", head.toJson());
                root.put("stateHead", pos);
            }
            // The thumbnail index and canvas size are written whether or not there is a head.
            root.put("lastThumbnailSavedActionIndex", lastThumbnailIndex);
            root.put("canvasWidth", canvasSource.getWidth());
            root.put("canvasHeight", canvasSource.getHeight());
        } catch (JSONException e) {
            // should never happen
            e.printStackTrace();
        }
        FileUtils.writeJson(project.getStateFile(), root);

    }

    private void deleteStaleFiles(List<String> keepFiles) {
        File cacheDir = project.getRootDir();
        File[] cacheFiles = cacheDir.listFiles();
        // listFiles returns null when the root is missing or unreadable, and then nothing is
        // deleted.
        if (cacheFiles != null && cacheFiles.length > 0) {
            for (File f : cacheFiles) {
                if (f.getName().equals(project.getActionsDir().getName())
                        || f.getName().equals(project.getLayersDir().getName())
                        || f.getName().equals(project.getResourcesDir().getName())
                        || f.getName().equals(project.getStateFile().getName())
                        || f.getName().equals(project.getThumbnailFile().getName())
                        || f.getName().equals(project.getPreviewFile().getName())
                        || f.getName().equals(project.getInfoFile().getName())
                        || f.getName().equals(project.getBackupDir().getName())
                        || keepFiles.contains(f.getName())) {
                    // protected from purge
                } else {
                    // Any entry that is neither a fixed project entry nor a kept name is removed,
                    // with directories deleted recursively.
                    if (f.isFile()) {
                        f.delete();
                    } else if (f.isDirectory()) {
                        FileUtils.deleteRecursively(f);
                    }
                }
            }
        }

    }


    private void notifyHistoryChanged(boolean canUndo, boolean canRedo) {
        if (editorListener != null) {
            editorListener.onEditFlagsChanged(canUndo, canRedo);
        }

    }

    public void clearHistory(boolean stopWorker) {
        // Releases every snapshot but leaves them in the stack.
        for (ProjectSnapshot s : history.getItems()) {
            s.release();
        }

        if (stopWorker && storeWorker != null) {
            // With the worker set to null, ensureStore later starts a fresh one.
            storeWorker.requestStop();
            storeWorker = null;
        }

    }

    private Runnable restoreBitmapTask = new Runnable() {
        @Override
        public void run() {
            // Saves the thumbnail only while the id still names a live GL texture.
            if (pendingBitmap != null && GlWrapper.isTexture(pendingBitmap.textureId)) {
                // texture is valid
                saveBitmap(pendingBitmap);
            }
        }
    };

    private Runnable saveTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Returns on an empty queue instead of blocking in take().
                if (saveQueue.isEmpty()) {
                    return;
                }
                System.currentTimeMillis();
                ProjectSnapshot currentState = saveQueue.take();
                // The file is named after the active layer's snapshot id, so pixels already
                // written under that id are not written again.
                File file = new File(project.getSnapshotDir(), currentState.getActiveLayer().snapshotId.toString() + ".cmp");

                // Taken on every run so that bitmapQueue stays aligned with saveQueue. Each branch
                // below releases the copy.
                GlTexture t = bitmapQueue.take();
                if (currentState.isDirty()) {
                    // write the snapshot only if it is not on disk yet
                    if (file.length() == 0 && t.isValid()) {
                        // Four bytes per RGBA pixel: a 1000 by 800 texture needs 3,200,000 bytes.
                        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(t.width * t.height * 4).order(ByteOrder.nativeOrder());

                        Framebuffer sourceFramebuffer = new Framebuffer();
                        // Attaching the copy to a fresh framebuffer lets readPixels read it on
                        // this thread's context.
                        sourceFramebuffer.bind();
                        sourceFramebuffer.attachTexture(t);
                        GlWrapper.viewport(0, 0, t.width, t.height);
                        GlWrapper.readPixels(0, 0, t.width, t.height, GL_RGBA, GL_UNSIGNED_BYTE, byteBuffer);
                        ((Buffer) byteBuffer).position(0);
                        t.release();
                        sourceFramebuffer.delete();

                        BitmapUtils.saveDeflated(byteBuffer, file);
                    } else {
                        t.release();
                    }
                } else {
                    t.release();
                }

                // indexQueue holds actionCount + 1 from when the entry was queued, so with
                // actionCount 8 the file records lastSavedActionIndex 8.
                saveIndex = indexQueue.take();
                saveState(currentState, 11);
                // Clearing the flag makes saveStateAsync and saveLastState skip this snapshot
                // afterwards.
                currentState.setDirty(false);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };
    private BlockingQueue<GlTexture> bitmapQueue = new LinkedBlockingQueue<>();
    private BlockingQueue<Integer> indexQueue = new LinkedBlockingQueue<>();

    public void saveLastState() {
        // Needs a dirty previous head, saving enabled and a saver EGL core. Otherwise nothing is
        // queued.
        if (lastSavedState != null && lastSavedState.isDirty() && savingEnabled) {
            if (glSaver != null) {
                GlTexture lastState = lastSavedState.getActiveLayer().getTexture();
                if (lastState != null) {

                    GlTexture lastStateCopy = GlTexture.createEmpty(lastState.width, lastState.height);
                    // Copies on the caller's context. finish() blocks until the copy completes, so
                    // the saver thread reads finished pixels.
                    TextureHelper.copyTexture(ThreadContexts.getFramebufferState(), lastState, lastStateCopy);
                    GlWrapper.finish();
                    bitmapQueue.add(lastStateCopy);
                    indexQueue.add(actionCount + 1);
                    saveQueue.add(lastSavedState);
                    // This run is delayed 100 ms and the following saveStateAsync post is not, yet
                    // both runs take from the queue heads, so this entry is still handled first.
                    saveHandler.postDelayed(saveTask, 100);
                }
            }
        }
    }

    private void saveStateAsync(ProjectSnapshot snapshot, boolean force) {
        // Unforced saves are dropped while two snapshots are already waiting.
        if ((saveQueue.size() < 2 || force) && glSaver != null && snapshot.isDirty()) {
            GlTexture lastState = snapshot.getActiveLayer().getTexture();
            GlTexture lastStateCopy = GlTexture.createEmpty(lastState.width, lastState.height);
            TextureHelper.copyTexture(ThreadContexts.getFramebufferState(), lastState, lastStateCopy);
            GlWrapper.finish();
            bitmapQueue.add(lastStateCopy);
            indexQueue.add(actionCount + 1);
            saveQueue.add(snapshot);
            // Creates the saver thread on first use.
            if (saveHandler == null) {
                ensureSaverThread();
            }
            saveHandler.post(saveTask);
        }
    }

    public void ensureSaverThread() {
        // Runs only once, because later calls find saveHandler set.
        if (saveHandler == null) {
            HandlerThread hgt = new HandlerThread("SaverThread");
            hgt.start();
            saveHandler = new Handler(hgt.getLooper());

            // A copy benchmark result above 100 at canvas size turns off all snapshot saving.
            if (TextureHelper.benchmarkCopy(canvasSource.getWidth(), canvasSource.getHeight()) > 100) {
                savingEnabled = false;
            } else {

                // The core is built from the view's EGL context, and this step is skipped when the
                // view has no context.
                if (glSaver == null && !view.getEglContext().getGL().equals(EGL10.EGL_NO_CONTEXT)) {
                    glSaver = new EglCore(view.getEglContext(), 2);

                    // The offscreen surface is made current on the saver thread, where saveTask
                    // later reads pixels. Any failure here turns saving off.
                    saveHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (glRenderer != null) {
                                glRenderer.release();
                            }
                            if (!view.getEglContext().getGL().equals(EGL10.EGL_NO_CONTEXT)) {
                                try {
                                    glRenderer = new OffscreenSurface(glSaver, canvasSource.getWidth(), canvasSource.getHeight());
                                    savingEnabled = glRenderer.tryMakeCurrent();
                                } catch (RuntimeException e) {
                                    savingEnabled = false;
                                }
                            } else {
                                savingEnabled = false;
                            }
                        }
                    });
                }
            }
        }
    }
}
