/*
 * Runs the drawing screen: once write-storage permission is held it builds a Configuration from
 * the intent or saved state, creates the drawing engine and the brush, font, pattern and shape
 * libraries, and turns library selections into engine Commands. Tool panels replace one another in
 * one fragment container, and back presses pop them, bring back hidden controls or lead to
 * handleExit. GIF and video export run through engine commands and a shared progress dialog.
 * generationAction and the result fields survive recreation, so onStart can show a result that
 * arrived while the activity was stopped. isResumed gates the dialog and fragment steps taken from
 * asynchronous callbacks.
 */
package com.telnevia.artboard.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.hdsldjjf.hfskfs.R;
import com.telnevia.artboard.analytics.AnalyticEventGenerator;
import com.telnevia.artboard.analytics.EventLogger;
import com.renlenex.draw.engine.Command;
import com.renlenex.draw.engine.Configuration;
import com.renlenex.draw.engine.DrawEngine;
import com.renlenex.draw.engine.DrawingEngine;
import com.renlenex.draw.engine.DrawingEngineFactory;
import com.renlenex.draw.engine.Project;
import com.renlenex.draw.engine.floodfill.ParameterGroup;
import com.renlenex.draw.engine.gifencoder.GifEncoder;
import com.renlenex.draw.engine.shape.ShapeModel;
import com.renlenex.draw.engine.view.DrawingView;
import com.renlenex.draw.util.BitmapUtils;
import com.renlenex.draw.util.Callback2;
import com.renlenex.draw.util.EyeDropperRendererView;
import com.renlenex.draw.util.FileUtils;
import com.renlenex.draw.util.Size;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import garteto.brush.Brush2;
import garteto.text.FontFamily;
import garteto.video.VideoRecorder;
import garteto.brushpanel.BaseToolFragment;
import garteto.brushpanel.DrawingMainFragment;
import garteto.brushpanel.ImageEditingFragment;
import garteto.brushpanel.LayerTransformFragment;
import garteto.brushpanel.SaveShareFragment;
import garteto.canvas2.GenerationProgressDialog;
import garteto.canvas2.MinDisplayDialog;
import garteto.drawui.AppUtils;
import garteto.drawui.BrushResources;
import garteto.drawui.PreferenceUtils;
import garteto.library.BrushManager;
import garteto.library.FontLibrary;
import garteto.library.PatternManager;
import garteto.library.ShapeLibrary;
import garteto.library.ToolUsage;

/**
 * Main activity implementation for all draw actions
 */
public class DrawingActivity extends AppCompatActivity implements BrushManager.BrushListener, PatternManager.PatternListener, FontLibrary.Listener, ShapeLibrary.Listener {
    /**
     * Values of generationAction: no export running, a video export, or a GIF export. The value is
     * saved under currentGenerationAction so a recreated activity knows which result fields to
     * read back.
     */
    private static final int GENERATING_NONE = 0;
    private static final int GENERATING_VIDEO = 1;
    private static final int GENERATING_GIF = 2;

    /**
     * Created in initDrawingEngine and set to null in onDestroy; some late callbacks check it for
     * null before use.
     */
    private DrawingEngine drawingEngine;
    /**
     * Holds the BrushManager; the group, brush-changed and replaced callbacks read the active
     * brush from it. The next fields keep their names although their types differ: assetManager is
     * the FontLibrary, textureManager the PatternManager and brushManager the ShapeLibrary.
     */
    private BrushManager projectStorage;
    /**
     * ToolUsage instance made in createManagers and exposed through getPresetStore; unlike the
     * libraries it gets no project data.
     */
    private ToolUsage presetStore;
    private FontLibrary assetManager;
    private PatternManager textureManager;
    private ShapeLibrary brushManager;
    /**
     * Visible only while the tool panel is hidden; toggleExitButton flips the two together.
     */
    private View fullScreenExitButton;
    /**
     * Progress dialog shared by GIF and video export; after recreation it may be the instance the
     * FragmentManager restored under its tag rather than a new one.
     */
    private GenerationProgressDialog generationProgressDialog;
    /**
     * Not cancellable; shown while the engine loads a project or saves state, and closed by
     * onViewConfigurationChanged, onActivityResult, the save callback or onDestroy.
     */
    private MinDisplayDialog blockingProgressDialog;

    /**
     * Starts as Color.BLUE, is read back from the bundle, and for an existing project is replaced
     * by its activeColor property in initDrawingEngine.
     */
    private int currentColor = Color.BLUE;
    /**
     * One of the GENERATING_ constants. A start method sets it before launching an export;
     * showGifResult, showVideoResult or a resumed cancel set it back to GENERATING_NONE. While it
     * equals a kind, a second start of that kind does no work.
     */
    private int generationAction;
    /**
     * Set when onFileReady arrives; onStart shows it once the file exists, which covers a video
     * finished while the activity was stopped.
     */
    private File videoOutputFile;
    /**
     * For a video export, the requested width and height; for a GIF export onFinished stores
     * actionCount here and actionsPerFrame in generationHeight, and onStart hands both back to
     * showGifResult in that order.
     */
    private int generationWidth;
    private int generationHeight;
    /**
     * Requested video duration, kept with the result so showVideoResult can be called again from
     * onStart.
     */
    private int videoGenerationDuration;
    /**
     * Frame file paths from the last GIF export, passed to showGifExport and saved in the bundle.
     */
    ArrayList<String> gifFramePaths;
    /**
     * The result methods show the export for -1 and a failure toast for 0; any other value only
     * closes the dialog. The -1 start value also holds before any export has run.
     */
    int generationErrorCode = -1;
    /**
     * True from a permitted onStart or from onResume until the next onStop, onSaveInstanceState or
     * onDestroy. Callbacks that show dialogs or change fragments check it, because committing a
     * fragment transaction after state is saved throws IllegalStateException.
     */
    private boolean isResumed;
    /**
     * Re-entry guard for startGifGeneration, cleared in onStarted, onFinished and the cancel
     * listener.
     */
    private boolean isGeneratingGif;
    /**
     * Re-entry guard for startVideoGeneration, cleared when onFileReady arrives.
     */
    boolean isExportingVideo;

    /**
     * Built by initConfiguration from intent extras or read from the bundle key config;
     * restartFromBundle may replace it, and its project seeds the libraries in createManagers.
     */
    private Configuration configuration;
    /**
     * True when no project extra was given; decides whether a ProjectCreateEvent is logged on the
     * first configuration from the engine.
     */
    boolean isNewProject;

    /**
     * Bundle from onCreate, kept so onRequestPermissionsResult can pass it to restartFromBundle
     * once permission is granted.
     */
    private Bundle savedInstanceState;
    /**
     * True from a restore in initialize until the end of the next permitted onStart. While set,
     * finished exports store their results without showing them, and initGenerationDialog removes
     * a restored progress dialog that is still added.
     */
    private boolean isRestoring;
    /**
     * Temporary folder reported by onStarted for GIF frames; saved in the bundle and used as the
     * parent of gifOutputFile.
     */
    private File gifFramesDirectory;
    /**
     * File whose existence onStart checks before showing a GIF result; set in the getActionsCount
     * callback of startGifGeneration.
     */
    private File gifOutputFile;
    /**
     * Set while saveState runs so a second handleExit does not start another save.
     */
    private boolean isSavingProject;
    /**
     * Project id from the engine's configuration; used in analytics events and returned as
     * projectID on exit.
     */
    private String projectId;
    /**
     * Makes the create and open events, and the videoSize preference write, happen once per
     * activity instance.
     */
    boolean projectOpenEventSent;

    /**
     * Return value of AppUtils.lockOrientationForDevice, stored in initialize.
     */
    boolean isTablet;
    //analytics related
    private String drawSessionId;
    /**
     * Value of the from extra; "editor" makes done return the image as a file and makes handleExit
     * discard instead of save.
     */
    public String fromSource;

    /**
     * Setup runs only when WRITE_EXTERNAL_STORAGE is held; otherwise permission is requested with
     * code 5, and onRequestPermissionsResult continues through restartFromBundle once it is
     * granted. The bundle is kept in a field for that later call.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);
        } else {
            initialize(savedInstanceState);
        }
    }

    /**
     * Reads export state back from the bundle before building anything else. The order of the
     * calls below matters: setContentView must precede setupExitButton and the view lookups in
     * initDrawingEngine, initConfiguration must precede createManagers and initDrawingEngine,
     * which read configuration, and initGenerationDialog must precede initDrawingEngine, which
     * shows blockingProgressDialog without a null check.
     */
    private void initialize(Bundle savedInstanceState) {
        setContentView(R.layout.activity_drawing);
        isTablet = AppUtils.lockOrientationForDevice(this);
        if (savedInstanceState != null) {
            // Marks this run as a restore so onStart and the export callbacks hold back stored
            // results; onStart clears it.
            isRestoring = true;
            currentColor = savedInstanceState.getInt("currentColor");
            generationAction = savedInstanceState.getInt("currentGenerationAction", GENERATING_NONE);
            drawSessionId = savedInstanceState.getString("draw_session_id");
            // Only the fields of the export kind that was running are read back; GENERATING_NONE
            // or any other value reads neither set.
            if (generationAction == GENERATING_GIF) {
                gifFramePaths = savedInstanceState.getStringArrayList("gifFramePaths");
                generationErrorCode = savedInstanceState.getInt("generationErrorCode");
            } else if (generationAction == GENERATING_VIDEO) {
                videoOutputFile = (File) savedInstanceState.getSerializable("videoOutputFile");
                generationHeight = savedInstanceState.getInt("generationHeight");
                generationWidth = savedInstanceState.getInt("generationWidth");
                videoGenerationDuration = savedInstanceState.getInt("videoGenerationDuration");
                generationErrorCode = savedInstanceState.getInt("generationErrorCode");
            }
            // The GIF frames folder is read back on every restore, whatever export was running.
            gifFramesDirectory = (File) savedInstanceState.getSerializable("gifFramesDirectory");
        } else {
            generationAction = GENERATING_NONE;
            // Each fresh start gets a new session id for analytics; a restore keeps the saved one,
            // so a rotation stays in the same session.
            drawSessionId = UUID.randomUUID().toString();
        }


        readSourceExtra();
        initConfiguration(getIntent(), savedInstanceState);
        initGenerationDialog();
        setupExitButton();
        setupInitialFragment();
        createManagers();
        initDrawingEngine(savedInstanceState);
        BrushResources.thumbnailCache.clear();
    }

    /**
     * reads {@link Intent} extra "from" if exists
     */
    private void readSourceExtra() {
        Intent intent = getIntent();
        if (intent != null) {
            fromSource = intent.getStringExtra("from");
        }
    }


    /**
     * restarts this activity with the project of the configuration stored in the given bundle
     *
     * @param savedInstanceState
     */
    private void restartFromBundle(Bundle savedInstanceState) {
        // Without a bundle the activity is initialized in place. When the bundle has no "config",
        // the configuration field is used as it stands.
        if (savedInstanceState == null) {
            initialize(null);
        } else {
            if (savedInstanceState.containsKey("config")) {
                configuration = savedInstanceState.getParcelable("config");
            }
            // Relaunches with only the project extra, so initConfiguration in the new instance
            // opens that project with the display size as its canvas size.
            Intent intent = new Intent(this, DrawingActivity.class);
            intent.putExtra("project", configuration.getProject());
            startActivity(intent);
            finish();
        }
    }

    /**
     * The group, brush and replace callbacks ignore their id arguments and push whatever
     * projectStorage reports as active to the engine.
     */
    @Override
    public void onGroupChanged(String brushGroup, String previousBrush) {
        drawingEngine.applyCommand(Command.setBrush(projectStorage.getActiveBrush()));

    }

    @Override
    public void onBrushChanged(String activeBrush, String previousBrush, String brushGroup) {
        drawingEngine.applyCommand(Command.setBrush(projectStorage.getActiveBrush()));
    }

    /**
     * Sets the font family used by the text brush.
     */
    @Override
    public void onSelectionChanged(FontFamily selectedFamily) {
        drawingEngine.applyCommand(Command.setTextBrushFontData(selectedFamily));
    }

    @Override
    public void onBrushReplaced(String activeBrushId, String previousAssetId, String brushGroup) {
        drawingEngine.applyCommand(Command.setBrush(projectStorage.getActiveBrush()));
    }

    @Override
    public void onBrushUpdated(Brush2 activeBrush, boolean colorSwitch) {
    }

    /**
     * callback for {@link PatternManager.PatternListener} when user select a pattern from available patterns
     * sends a {@link com.renlenex.draw.engine.Command#setFillPattern(ParameterGroup)} to {@link DrawingEngine} to make selected pattern as active pattern for fill tool
     *
     * @param parameterGroup Selected {@link ParameterGroup} resource
     */
    @Override
    public void onPatternSelected(ParameterGroup parameterGroup) {
        drawingEngine.applyCommand(Command.setFillPattern(parameterGroup));
    }

    /**
     * callback for {@link ShapeLibrary.Listener} when user select a shape from available shapes
     * sends a {@link com.renlenex.draw.engine.Command#setShape(ShapeModel)} to {@link DrawingEngine} to make selected shape as active shape for free shape tool
     *
     * @param shapeModel Selected {@link ShapeModel} resource
     */
    @Override
    public void onSelectionChanged(ShapeModel shapeModel) {
        drawingEngine.applyCommand(Command.setShape(shapeModel));
    }

    /**
     * navigates to {@link DrawingMainFragment}
     */
    public void showMainScreen() {
        // Reuses the fragment tagged MainScreenFragment when the manager still holds it, otherwise
        // creates one. A fragment already added is reattached through AppUtils and the transaction
        // commits empty; commitAllowingStateLoss lets this run even after state has been saved.
        FragmentManager fragmentManager = getSupportFragmentManager();
        DrawingMainFragment fragment = (DrawingMainFragment) fragmentManager.findFragmentByTag("MainScreenFragment");
        if (fragment == null) {
            fragment = new DrawingMainFragment();
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (!fragment.isAdded()) {
            transaction.replace(R.id.controller_fragment_container, fragment, "MainScreenFragment");
        } else {
            AppUtils.reattachFragment(getSupportFragmentManager(), fragment);
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * navigates to {@link LayerTransformFragment}
     */
    public void showToolsFragment() {
        // Pushed on the back stack, so onBackPressed can pop back to the previous panel.
        LayerTransformFragment fragment = new LayerTransformFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.controller_fragment_container, fragment)
                .addToBackStack(null);
        transaction.commit();
    }

    /**
     * The image Uri is handed to the panel before it is attached; like the tools panel, this step
     * goes on the back stack.
     */
    public void showImageFragment(Uri imageUri) {
        ImageEditingFragment fragment = new ImageEditingFragment();
        fragment.setPendingImageUri(imageUri);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.controller_fragment_container, fragment)
                .addToBackStack(null);
        transaction.commit();
    }

    /**
     * saves the canvas image and then opens {@link SaveShareFragment} for sharing
     */
    public void showImageSharingScreen(final View view) {
        // The view is disabled until the image is saved, so repeated taps do not queue several
        // saves; it becomes clickable again only in the resumed branch below.
        view.setClickable(false);
        final File outputFile = DrawEngine.getExportImageFile(this);
        drawingEngine.applyCommand(Command.saveImage(outputFile, new Callback2<Bitmap.CompressFormat>() {
            @Override
            public void accept(Bitmap.CompressFormat format) {
                // The save completes in a callback; when the activity is no longer resumed by
                // then, no fragment is committed.
                if (isResumed) {
                    Bundle bundle = new Bundle();

                    // Only JPEG maps to jpg; any other format is reported as png.
                    final String extension = format == Bitmap.CompressFormat.JPEG ? "jpg" : "png";

                    // The share panel reads the file path, extension, share type and canvas size
                    // from these arguments.
                    bundle.putString("file-key", outputFile.getAbsolutePath());
                    bundle.putString("compress-format", extension);
                    bundle.putString("com.telnevia.shareDataFormat", "image");
                    bundle.putParcelable("canvasSize", configuration.size);
                    SaveShareFragment fragment = new SaveShareFragment();
                    fragment.setArguments(bundle);
                    // setupInitialFragment sets a similar listener on a restored
                    // SaveShareFragment. That one does not log DrawOpen on back, so keep the
                    // two in step.
                    fragment.setListener(new SaveShareFragment.DefaultSaveShareListener() {
                        @Override
                        public void onBackPressed() {
                            if (isResumed) {
                                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                                    getSupportFragmentManager().popBackStack();
                                }
                                EventLogger.logEvent(DrawingActivity.this, new AnalyticEventGenerator.DrawOpen(drawSessionId, projectId, getIntent().getBooleanExtra("restored_project", false), "share_back_click"));
                            }

                        }

                        @Override
                        public void onExport(int width, int height, int duration, boolean savingVideo) {
                            // The share panel reports which export was picked; width, height and
                            // duration apply only to video.
                            if (savingVideo) {
                                startVideoGeneration(width, height, duration);
                            } else {
                                startGifGeneration();
                            }
                        }
                    });

                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.controller_fragment_container, fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                    view.setClickable(true);
                }
            }
        }));
    }

    /**
     * shows {@link AlertDialog} with confirmation {@link Button} for exiting fom {@link DrawingActivity}
     */
    private void showDiscardChangesDialog() {
        // Not cancellable, so the user has to choose discard or cancel. Discard clears the
        // current_project preference, asks the engine to remove the project, and sets
        // RESULT_CANCELED and finishes only from the removal callback. When drawingEngine is
        // already null, discard does nothing further.
        new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.dialog_discard_changes))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.gen_discard), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int id) {
                        if (drawingEngine != null) {
                            getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().remove("current_project").apply();
                            drawingEngine.applyCommand(Command.removeProject(new Callback2<Void>() {
                                @Override
                                public void accept(Void aVoid) {
                                    setResult(RESULT_CANCELED);
                                    finish();
                                    dialog.dismiss();
                                }
                            }));
                        }
                    }
                })
                .setNegativeButton(getResources().getString(R.string.gen_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Shows an export result that finished while the activity was stopped, since the export
     * callbacks store results but skip showing them when not resumed. A result is shown only if
     * its output file exists and no restore is in progress; isRestoring is then cleared so later
     * starts may show results. Without permission nothing here runs.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            isResumed = true;
            if (generationAction != GENERATING_NONE && !isRestoring) {
                switch (generationAction) {
                    case GENERATING_VIDEO:
                        if (videoOutputFile != null && videoOutputFile.exists()) {
                            if (generationProgressDialog != null) {
                                generationProgressDialog.dismiss();
                            }
                            showVideoResult(videoOutputFile, generationErrorCode, new Size(generationWidth, generationHeight), videoGenerationDuration);
                        }
                        break;
                    case GENERATING_GIF:
                        if (gifOutputFile != null && gifOutputFile.exists()) {
                            if (generationProgressDialog != null) {
                                generationProgressDialog.dismiss();
                            }
                            showGifResult(gifFramePaths, generationErrorCode, generationWidth, generationHeight);
                        }
                    default:
                        break;
                }
            }
            isRestoring = false;
        }
    }

    /**
     * Re-applies the device orientation lock, which the export callbacks replace with a sensor
     * orientation, and lets the blocking dialog be closed again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.lockOrientationForDevice(this);
        isResumed = true;
        if (blockingProgressDialog != null) {
            blockingProgressDialog.setCanDismiss(true);
        }
    }

    /**
     * Detaches the engine listeners, lets each library write pending data with a forced flag, and
     * drops the references so late engine callbacks find drawingEngine null. The color picker
     * preferences are then written back to fixed defaults so the next screen starts from them.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (blockingProgressDialog != null) {
            blockingProgressDialog.dismissNow();
        }
        isRestoring = false;
        isResumed = false;
        if (drawingEngine != null) {
            drawingEngine.removeViewListener(engineListener);
            drawingEngine.removeTransformListener(fullScreenListener);
        }

        if (projectStorage != null) {
            projectStorage.saveIfStale(true);
            projectStorage.removeListener(DrawingActivity.this);
        }
        if (assetManager != null) {
            assetManager.saveIfDue(true);
            assetManager.removeListener(DrawingActivity.this);
        }
        if (textureManager != null) {
            textureManager.saveIfStale(true);
        }
        if (brushManager != null) {
            brushManager.saveIfDue(true);
        }

        drawingEngine = null;
        projectStorage = null;
        assetManager = null;
        textureManager = null;
        brushManager = null;

        PreferenceUtils.putFloat(this, "pointerAngleNormalized", .25f);

        PreferenceUtils.putFloat(this, "pointerAngle", 360.0f);

        PreferenceUtils.putInt(this, "activeColor", Color.BLUE);

        PreferenceUtils.putInt(this, "previousColor", Color.BLUE);

        PreferenceUtils.putInt(this, "colorPickerPagerPosition", 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (blockingProgressDialog != null) {
            // Paired with setCanDismiss(true) in onResume and onRestoreInstanceState.
            blockingProgressDialog.setCanDismiss(false);
        }
    }

    /**
     * Accessors for the engine, libraries and configuration; the engine and library getters return
     * null before initialize has run and after onDestroy.
     */
    public DrawingEngine getDrawingEngine() {
        return drawingEngine;
    }

    public BrushManager getProjectStorage() {
        return projectStorage;
    }

    public ToolUsage getPresetStore() {
        return presetStore;
    }

    public FontLibrary getAssetManager() {
        return assetManager;
    }

    public PatternManager getTextureManager() {
        return textureManager;
    }

    public ShapeLibrary getBrushManager() {
        return brushManager;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public String getDrawSessionId() {
        return drawSessionId;
    }

    /**
     * initializes loading dialog
     */
    private void initGenerationDialog() {
        // After recreation the FragmentManager may already hold the progress dialog under its tag;
        // that instance is reused so its listener can be set again, and during a restore it is
        // removed from the screen if added. The blocking dialog is built anew each time and cannot
        // be cancelled by back or outside touches.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("generationProgressDialog");
        if (fragment != null && fragment instanceof GenerationProgressDialog) {
            generationProgressDialog = (GenerationProgressDialog) fragment;
            if (isRestoring && generationProgressDialog.isAdded()) {
                getSupportFragmentManager().beginTransaction().remove(generationProgressDialog).commit();
            }
        } else {
            generationProgressDialog = new GenerationProgressDialog();
        }
        blockingProgressDialog = new MinDisplayDialog(this, R.style.AppCompatAlertDialog_NoBackground);
        blockingProgressDialog.setCancelable(false);
        blockingProgressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * An empty container gets the main panel. A SaveShareFragment restored by the FragmentManager
     * gets a fresh listener, because listeners are only ever set from this activity in code, so
     * its back and export events reach this activity again.
     */
    private void setupInitialFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.controller_fragment_container);
        if (fragment == null) {
            showMainScreen();
        } else {
            if (fragment instanceof SaveShareFragment) {
                ((SaveShareFragment) fragment).setListener(new SaveShareFragment.DefaultSaveShareListener() {
                    @Override
                    public void onBackPressed() {
                        if (isResumed && getSupportFragmentManager().getBackStackEntryCount() > 0) {
                            getSupportFragmentManager().popBackStack();
                        }
                    }

                    @Override
                    public void onExport(int width, int height, int duration, boolean savingVideo) {
                        if (savingVideo) {
                            startVideoGeneration(width, height, duration);
                        } else {
                            startGifGeneration();
                        }
                    }
                });
            }
        }
    }

    /**
     * initializes {@link GifEncoder} algorithm to creating gif animation
     */
    public void startGifGeneration() {
        // Flow: the cancel listener is set, the engine's action count is fetched, the progress
        // dialog is shown with that count capped at 10 as its maximum, and only then generateGif
        // starts; progress and the result come back through gifOptions. isGeneratingGif blocks a
        // second call, and generationAction already equal to GENERATING_GIF skips all work.
        if (isGeneratingGif) {
            return;
        }
        isGeneratingGif = true;
        if (generationAction != GENERATING_GIF) {
            generationAction = GENERATING_GIF;

            final GifEncoder.GifOptions gifOptions = new GifEncoder.GifOptions() {
                @Override
                public void onStarted(int startedCount, final File temporaryFolder) {
                    // Engine callbacks are moved onto the UI thread before touching fields or the
                    // dialog.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isGeneratingGif = false;
                            gifFramesDirectory = temporaryFolder;
                            if (isResumed) {
                                // The orientation is pinned to the current sensor portrait or
                                // landscape so the screen does not switch between the two during
                                // the export; lockOrientationForDevice undoes this when the result
                                // or a cancel arrives.
                                final int requestedOrientation = getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT
                                        ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                                        : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;

                                setRequestedOrientation(requestedOrientation);
                                generationProgressDialog.setCancelEnabled(true);
                                generationProgressDialog.setProgress(0);
                            }
                        }
                    });
                }

                @Override
                public void onFrameAdded() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isResumed) {
                                generationProgressDialog.incrementProgress();
                            }
                        }
                    });
                }

                @Override
                public void onFinished(final ArrayList<String> framePath, final int errorCode, final int actionCount, final int actionsPerFrame) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isGeneratingGif = false;
                            gifFramePaths = framePath;
                            generationErrorCode = errorCode;
                            // the frames' size, which onStart hands on when it shows the result later
                            generationWidth = actionCount;
                            generationHeight = actionsPerFrame;
                            if (isResumed && !isRestoring) {
                                showGifResult(framePath, errorCode, actionCount, actionsPerFrame);
                            }
                        }
                    });

                }
            };


            // The engine job is cancelled even when not resumed; the dialog and generationAction
            // are reset only when resumed.
            GenerationProgressDialog.CancelListener cancelListener = new GenerationProgressDialog.CancelListener() {
                @Override
                public void onCancel() {
                    isGeneratingGif = false;
                    if (isResumed) {
                        generationAction = GENERATING_NONE;
                        AppUtils.lockOrientationForDevice(DrawingActivity.this);
                        generationProgressDialog.setProgress(0);
                        generationProgressDialog.dismiss();
                    }

                    drawingEngine.applyCommand(Command.cancelGifGeneration());
                }
            };

            generationProgressDialog.setListener(cancelListener);

            drawingEngine.applyCommand(Command.getActionsCount(new Callback2<Integer>() {
                @Override
                public void accept(Integer actionCount) {
                    // Names a file actionCount - 1 inside the folder held at this moment. With 25
                    // actions the name is 24 and the progress maximum is 10; with 4 actions the
                    // maximum is 4.
                    gifOutputFile = new File(gifFramesDirectory, String.valueOf(actionCount - 1));
                    int max = actionCount < 10 ? actionCount : 10;
                    if (isResumed) {
                        Bundle args = new Bundle();
                        args.putString("generationType", getResources().getString(R.string.exporting_gif));
                        args.putInt("generationProgressMax", max);
                        args.putBoolean("blockCancelWhenShow", true);
                        generationProgressDialog.setArguments(args);
                        generationProgressDialog.show(getSupportFragmentManager(), "generationProgressDialog");
                    }
                    // Generation starts after the dialog is shown, and starts even when the
                    // activity is not resumed.
                    drawingEngine.applyCommand(Command.generateGif(gifOptions));
                }
            }));
        }
    }

    /**
     * toggles full screen mode when a canvas transform begins
     */
    private final DrawingEngine.TransformListener fullScreenListener = new DrawingEngine.TransformListenerAdapter() {
        // Each canvas transform flips between hidden panel with exit button and shown panel,
        // through toggleExitButton.
        @Override
        public void onTransformBegan() {
            toggleExitButton();
        }
    };

    /**
     * displays generated gif animation images
     */
    private void showGifResult(ArrayList<String> framePaths, int errorCode, int actionCount, int actionsPerFrame) {
        // Acts only when SaveShareFragment holds the container; otherwise generationAction and the
        // dialog stay as they are, and onStart may call again. Example: errorCode -1 shows the
        // frames, 0 shows the cant_create_gif toast, and any other code only closes the dialog.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.controller_fragment_container);
        if (fragment instanceof SaveShareFragment) {
            SaveShareFragment saveAndShareFragment = (SaveShareFragment) fragment;
            generationAction = GENERATING_NONE;
            AppUtils.lockOrientationForDevice(DrawingActivity.this);
            generationProgressDialog.setProgress(0);
            generationProgressDialog.dismiss();
            if (errorCode == -1) {
                saveAndShareFragment.showGifExport(framePaths, actionCount, actionsPerFrame);
            } else if (errorCode == 0) {
                Toast.makeText(this, getString(R.string.cant_create_gif), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * initializes a onscreen recording session for displays drawing actions for generating video
     *
     * @param width    video resolution
     * @param height   video resolution
     * @param duration video duration
     */
    public void startVideoGeneration(final int width, final int height, final int duration) {
        // Same guard pattern as the GIF path. The recorder's onFinished gives the total action
        // count, which becomes the dialog maximum; onProgress moves the bar; onFileReady stores
        // the file and the request so onStart can show it if the activity was away. The width,
        // height and duration passed in are captured by the callback and kept as the result size.
        if (isExportingVideo) {
            return;
        }
        isExportingVideo = true;
        if (generationAction != GENERATING_VIDEO) {
            generationAction = GENERATING_VIDEO;
            VideoRecorder.RecordingCallback callback = new VideoRecorder.RecordingCallback() {
                @Override
                public void onFinished(final int actionCount) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isResumed) {
                                final int requestedOrientation = getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT
                                        ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                                        : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;

                                setRequestedOrientation(requestedOrientation);
                                generationProgressDialog.setMaxProgress(actionCount);
                                generationProgressDialog.setCancelEnabled(true);
                                generationProgressDialog.setProgress(0);
                            }
                        }
                    });
                }

                @Override
                public void onProgress(final int progress) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isResumed) {
                                if (generationProgressDialog.getProgress() != progress) {
                                    generationProgressDialog.setProgress(progress);
                                } else {
                                    generationProgressDialog.incrementProgress();
                                }
                            }
                        }
                    });
                }

                @Override
                public void onFileReady(final File file, final int errorCode) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isExportingVideo = false;
                            videoOutputFile = file;
                            generationErrorCode = errorCode;
                            generationWidth = width;
                            generationHeight = height;
                            videoGenerationDuration = duration;

                            if (isResumed && !isRestoring) {
                                showVideoResult(file, errorCode, new Size(width, height), duration);
                            }
                        }
                    });
                }
            };

            // Unlike the GIF cancel, every step here, including cancelVideoGeneration, runs only
            // when resumed; the share panel's preview is refreshed afterwards.
            GenerationProgressDialog.CancelListener cancelListener = new GenerationProgressDialog.CancelListener() {
                @Override
                public void onCancel() {
                    if (isResumed) {
                        generationAction = GENERATING_NONE;
                        AppUtils.lockOrientationForDevice(DrawingActivity.this);
                        generationProgressDialog.setProgress(0);
                        generationProgressDialog.dismiss();
                        drawingEngine.applyCommand(Command.cancelVideoGeneration());
                        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.controller_fragment_container);
                        if (fragment instanceof SaveShareFragment) {
                            ((SaveShareFragment) fragment).updatePreview();
                        }
                    }
                }
            };
            generationProgressDialog.setListener(cancelListener);
            if (isResumed) {
                // An existing arguments bundle is edited in place, so setArguments is only called
                // when there was none; a dialog already added is reattached instead of shown a
                // second time.
                Bundle arguments = generationProgressDialog.getArguments();
                if (arguments == null) {
                    arguments = new Bundle();
                }
                arguments.putString("generationType", getResources().getString(R.string.exporting_video));
                arguments.putBoolean("blockCancelWhenShow", true);

                if (generationProgressDialog.getArguments() == null) {
                    generationProgressDialog.setArguments(arguments);
                }
                if (!generationProgressDialog.isAdded()) {
                    generationProgressDialog.show(getSupportFragmentManager(), "generationProgressDialog");
                } else {
                    AppUtils.reattachFragment(getSupportFragmentManager(), generationProgressDialog);
                }
            }

            // Recording starts whether or not the dialog could be shown.
            drawingEngine.applyCommand(Command.generateVideo(callback, width, height, duration));
        }
    }

    /**
     * dismisses the generation dialog and shows video result to user
     *
     * @param output         generated video file
     * @param errorCode      error code for create video
     * @param videoDimension video resolution
     * @param duration       video duration
     */
    private void showVideoResult(File output, int errorCode, Size videoDimension, int duration) {
        // Same contract as showGifResult: needs SaveShareFragment in the container; -1 hands the
        // video path, size and duration to the panel, 0 shows the cant_create_video toast.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.controller_fragment_container);
        if (fragment instanceof SaveShareFragment) {
            SaveShareFragment saveAndShareFragment = (SaveShareFragment) fragment;
            generationAction = GENERATING_NONE;
            AppUtils.lockOrientationForDevice(DrawingActivity.this);
            generationProgressDialog.setProgress(0);
            generationProgressDialog.dismiss();

            if (errorCode == -1) {
                saveAndShareFragment.setVideo(output.getAbsolutePath(), videoDimension, duration);
            } else if (errorCode == 0) {
                Toast.makeText(this, getString(R.string.cant_create_video), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // From here on the export callbacks only store results.
        isResumed = false;

        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.controller_fragment_container);

        // Temp files are kept while SaveShareFragment is on top, since it is given exported
        // files.
        if (!(currentFragment instanceof SaveShareFragment)) {
            DrawEngine.clearTempFiles(this);
        }
    }

    /**
     * isResumed is cleared here as well, because fragment commits are not allowed after state is
     * saved. The engine receives outState through its restoreState method, and the keys below are
     * the ones initialize, initConfiguration and restartFromBundle read back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        isResumed = false;
        if (drawingEngine != null) {
            drawingEngine.restoreState(outState);
        }
        if (blockingProgressDialog != null) {
            blockingProgressDialog.setCanDismiss(false);
        }
        outState.putInt("currentGenerationAction", generationAction);
        outState.putStringArrayList("gifFramePaths", gifFramePaths);
        outState.putInt("generationErrorCode", generationErrorCode);
        outState.putInt("generationWidth", generationWidth);
        outState.putInt("generationHeight", generationHeight);
        outState.putInt("videoGenerationDuration", videoGenerationDuration);
        outState.putInt("currentColor", currentColor);
        if (videoOutputFile != null) {
            outState.putSerializable("videoOutputFile", videoOutputFile);

        }
        outState.putParcelable("config", configuration);
        outState.putBoolean("isNewProject", isNewProject);
        outState.putSerializable("gifFramesDirectory", gifFramesDirectory);
        outState.putString("draw_session_id", drawSessionId);
    }

    /**
     * Allows the blocking dialog to be closed once state is restored.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (blockingProgressDialog != null) {
            blockingProgressDialog.setCanDismiss(true);
        }
    }

    /**
     * Relaunches with a canvas_size extra and no project extra, so the new instance configures a
     * new project of that size; createFromMoreMenu is passed along to it.
     */
    private void restartWithCanvasSize(Size canvasSize, boolean createFromMoreMenu) {
        Intent intent = new Intent(DrawingActivity.this, DrawingActivity.class);
        intent.putExtra("canvas_size", canvasSize);
        intent.putExtra("createFromMoreMenu", createFromMoreMenu);
        startActivity(intent);
        DrawingActivity.this.finish();
    }

    /**
     * A config in the bundle wins over the intent. Otherwise the canvas size comes from
     * canvas_size or, failing that, the display: a 1080 by 1920 screen gives Size(1080, 1920). A
     * project extra opens that project; without one a new project is configured, named by
     * photo_path when present. The flag value differs only by debug mode.
     */
    private void initConfiguration(Intent extras, Bundle savedInstanceState) {
        if (savedInstanceState == null || !savedInstanceState.containsKey("config")) {
            Size canvasSize = extras.getParcelableExtra("canvas_size");
            if (canvasSize == null) {
                canvasSize = new Size(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
            }
            boolean debugMode = FileUtils.isDebugMode(this);
            if (extras.hasExtra("project")) {
                isNewProject = false;
                Project project = extras.getParcelableExtra("project");
                configuration = new Configuration.Builder(canvasSize)
                        .setFlags(debugMode ? 3 : 2)
                        .setProject(project)
                        .build();
            } else {
                isNewProject = true;
                Configuration.Builder builder = new Configuration.Builder(canvasSize).setFlags(debugMode ? 3 : 2);
                if (extras.hasExtra("photo_path")) {
                    builder.setName(extras.getStringExtra("photo_path"));
                }
                configuration = builder.build();
            }
            if (savedInstanceState != null) {
                // When a bundle exists without config, its saved isNewProject overrides the value
                // worked out from the intent.
                isNewProject = savedInstanceState.getBoolean("isNewProject", isNewProject);
            }
        } else {
            configuration = savedInstanceState.getParcelable("config");
        }
    }

    /**
     * The exit button brings back the hidden tool panel through toggleExitButton.
     */
    private void setupExitButton() {
        fullScreenExitButton = findViewById(R.id.btn_exit_full_screen);

        fullScreenExitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleExitButton();
            }
        });
    }

    /**
     * Each library is seeded with the matching data of the opened project, or null for a new
     * project, and this activity registers as its listener so selections become engine commands.
     */
    private void createManagers() {
        projectStorage = new BrushManager(this, configuration.getProject() == null ? null : configuration.getProject().getBrushData());
        projectStorage.addListener(DrawingActivity.this);
        assetManager = new FontLibrary(this, configuration.getProject() == null ? null : configuration.getProject().getFontData());
        assetManager.addListener(DrawingActivity.this);
        textureManager = new PatternManager(this, configuration.getProject() == null ? null : configuration.getProject().getPatternData());
        textureManager.addListener(DrawingActivity.this);
        brushManager = new ShapeLibrary(this, configuration.getProject() == null ? null : configuration.getProject().getShapeData());
        brushManager.addListener(DrawingActivity.this);

        presetStore = new ToolUsage();


    }

    /**
     * Does nothing when an engine already exists. The blocking dialog stays up until the engine
     * reports its configuration. For an existing project the activeColor property, a decimal
     * string, becomes the current colour: "-16777216" parses to opaque black, while a missing or
     * unparsable value falls back to Color.BLUE; the colour is then sent to the engine and written
     * to the activeColor preference.
     */
    private void initDrawingEngine(Bundle savedInstanceState) {
        if (drawingEngine == null) {
            blockingProgressDialog.show();
            DrawingView drawingView = (DrawingView) findViewById(R.id.drawing);

            EyeDropperRendererView eyeDropperRenderer = (EyeDropperRendererView) findViewById(R.id.eyeDropperRenderer);

            drawingEngine = DrawingEngineFactory.create(configuration, drawingView, eyeDropperRenderer, savedInstanceState);
            drawingEngine.addViewListener(engineListener);

            if (getConfiguration().hasProject()) {
                if (configuration.getProject().getProperty("activeColor") == null) {
                    currentColor = Color.BLUE;
                } else {
                    try {
                        currentColor = Integer.valueOf(configuration.getProject().getProperty("activeColor"));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        currentColor = Color.BLUE;
                    }
                }
                drawingEngine.applyCommand(Command.setColor(currentColor));
                PreferenceUtils.putInt(this, "activeColor", currentColor);
            }
            drawingEngine.addTransformListener(fullScreenListener);
        }
    }

    /**
     * makes {@link Button} visible or invisible in full screen mode
     */
    private void toggleExitButton() {
        // Keeps the exit button and the tool panel in opposite states: a visible button goes with
        // a hidden panel. The button always flips, but the panel is hidden or shown only while
        // resumed.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.controller_fragment_container);
        if (fullScreenExitButton.getVisibility() == View.GONE) {
            fullScreenExitButton.setVisibility(View.VISIBLE);
            if (fragment != null && isResumed) {
                getSupportFragmentManager().beginTransaction().hide(fragment).commit();
            }
        } else {
            fullScreenExitButton.setVisibility(View.GONE);
            if (fragment != null && isResumed) {
                getSupportFragmentManager().beginTransaction().show(fragment).commit();
            }
        }

    }

    /**
     * Start shows the blocking dialog, a new configuration finishes loading, and event type 0
     * shows the cant_recover_full_project message and logs a TrimRecovery event.
     */
    private final DrawingEngine.ViewListenerAdapter engineListener = new DrawingEngine.ViewListenerAdapter() {

        @Override
        public void onViewStarted() {
            if (blockingProgressDialog != null) {
                blockingProgressDialog.show();
            }
        }

        @Override
        public void onViewConfigurationChanged(final Configuration configuration) {
            // Returns after onDestroy, when the field is null.
            if (drawingEngine == null) {
                return;
            }

            // The parameter configuration shadows the activity field, which is left unchanged; its
            // project directory name is stored as current_project, a key that exit and discard
            // remove.
            blockingProgressDialog.dismiss();
            getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("current_project", configuration.getProject().getDirectory().getName()).apply();

            // The brush library is refreshed with the brush data of the loaded project.
            projectStorage.setBrushData(configuration.getProject().getBrushData());
            projectId = configuration.getProject().getId();
            // Runs once per instance: a new project logs ProjectCreateEvent with its size as text,
            // such as "1080x1920", and then DrawOpen is logged for new and existing projects
            // alike.
            if (!projectOpenEventSent && getIntent() != null) {
                Intent intent = getIntent();
                if (isNewProject) {
                    EventLogger.logEvent(DrawingActivity.this, new AnalyticEventGenerator.ProjectCreateEvent(projectId, String.valueOf(configuration.size.width + "x" + configuration.size.height), intent.getStringExtra("source"), intent.getStringExtra("selectedType")));
                }

                EventLogger.logEvent(DrawingActivity.this, new AnalyticEventGenerator.DrawOpen(drawSessionId, projectId, intent.getBooleanExtra("restored_project", false), intent.getStringExtra("source")));
                projectOpenEventSent = true;
                // A wider canvas gets 1280 by 720 as the video size preference, any other canvas
                // 720 by 1280.
                Size size = configuration.size.isWider() ? new Size(1280, 720) : new Size(720, 1280);
                PreferenceUtils.putString(DrawingActivity.this, "videoSize", size.toCommaString());
            }
        }

        @Override
        public void onViewEvent(int type, int trimMin, int trimMax, float zoomX, float zoomY) {
            super.onViewEvent(type, trimMin, trimMax, zoomX, zoomY);
            if (type == 0) {
                Toast.makeText(DrawingActivity.this, R.string.cant_recover_full_project, Toast.LENGTH_LONG).show();
                // Here configuration is the activity field, since the parameter of
                // onViewConfigurationChanged is out of scope.
                EventLogger.logEvent(DrawingActivity.this, new AnalyticEventGenerator.TrimRecovery(configuration.getProject().getId(), trimMin, trimMax, zoomX, zoomY));
            }
        }
    };


    /**
     * Given the cast, the container must hold a BaseToolFragment or be empty. Checks run in order:
     * no panel exits; a hidden panel is shown again; a resumed back stack entry is popped unless
     * the panel is the share or main panel; otherwise the panel may consume back, and if it does
     * not the activity exits.
     */
    @Override
    public void onBackPressed() {
        final FragmentManager fm = getSupportFragmentManager();
        BaseToolFragment fragment = (BaseToolFragment) fm.findFragmentById(R.id.controller_fragment_container);

        if (fragment == null) {
            handleExit();
        } else if (fragment.isHidden()) {
            toggleExitButton();
        } else if (isResumed && fm.getBackStackEntryCount() > 0 && !(fragment instanceof SaveShareFragment) && !(fragment instanceof DrawingMainFragment)) {
            fm.popBackStack();
        } else if (!fragment.consumesBack()) {
            handleExit();
        }
    }

    /**
     * Any result closes the blocking dialog first. Request 1009 with RESULT_OK carries
     * selectedSize; the project is removed before the activity restarts with that size. Requests
     * 1006 and 1007, whatever their result, release the orientation to the user setting and close
     * a showing progress dialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (blockingProgressDialog != null) {
            blockingProgressDialog.dismiss();
        }
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case 1009:
                        final Size canvasSize = data.getParcelableExtra("selectedSize");
                        drawingEngine.applyCommand(Command.removeProject(new Callback2<Void>() {
                            @Override
                            public void accept(Void aVoid) {
                                restartWithCanvasSize(canvasSize, false);
                            }
                        }));
                        break;
                }

                break;
        }

        switch (requestCode) {
            case 1006:
            case 1007:
                if (isResumed && generationProgressDialog != null && generationProgressDialog.isAdded()) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                    generationProgressDialog.dismiss();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only a granted first result for request 5 continues setup, through restartFromBundle with
     * the bundle kept in onCreate.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 5:
                    restartFromBundle(savedInstanceState);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * From the editor, the result image is written to editor_current.raw in the engine's cache
     * directory and the activity finishes with RESULT_OK; otherwise the share panel opens for the
     * tapped view.
     */
    public void done(View view) {
        if ("editor".equals(fromSource)) {
            if (drawingEngine != null) {
                drawingEngine.applyCommand(Command.getResultImage(new Callback2<Bitmap>() {
                    @Override
                    public void accept(Bitmap bitmap) {
                        BitmapUtils.writeBitmap(new File(DrawEngine.getCacheDirectory() + "/editor_current.raw"), bitmap);
                        setResult(RESULT_OK);
                        finish();
                    }
                }));
            }
        } else {
            showImageSharingScreen(view);
        }
    }

    /**
     * Outside the editor the project is saved: the engine first reports whether saving is
     * possible, and when it is not, nothing happens and the activity stays open. After saveState,
     * projectID is returned with RESULT_OK on success, or RESULT_CANCELED plus needRemove on
     * failure. From the editor nothing is saved.
     */
    public void handleExit() {
        if (!"editor".equals(fromSource)) {


            if (!isSavingProject) {
                drawingEngine.applyCommand(Command.canSaveState(new Callback2<Boolean>() {
                    @Override
                    public void accept(Boolean canSave) {


                        if (canSave && drawingEngine != null) {
                            // Set before the save so a repeated exit is ignored until the callback
                            // clears it.
                            isSavingProject = true;
                            blockingProgressDialog.show();

                            drawingEngine.applyCommand(Command.saveState(new Callback2<Boolean>() {
                                @Override
                                public void accept(Boolean isSaved) {
                                    blockingProgressDialog.dismissNow();
                                    isSavingProject = false;
                                    // current_project is cleared whether or not the save
                                    // succeeded.
                                    getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().remove("current_project").apply();
                                    Intent returnIntent = new Intent();
                                    returnIntent.putExtra("projectID", projectId);
                                    if (isSaved) {
                                        setResult(RESULT_OK, returnIntent);
                                        ActivityCompat.finishAfterTransition(DrawingActivity.this);
                                    } else {
                                        returnIntent.putExtra("needRemove", true);
                                        setResult(RESULT_CANCELED, returnIntent);
                                        ActivityCompat.finishAfterTransition(DrawingActivity.this);
                                    }


                                }
                            }));
                        }
                    }
                }));
            }
        } else {
            if (drawingEngine != null) {
                // More than one action asks before discarding; otherwise the project is removed at
                // once. Example: 1 action removes it silently, 2 actions open the discard dialog.
                drawingEngine.applyCommand(Command.getActionsCount(new Callback2<Integer>() {
                    @Override
                    public void accept(Integer actionCount) {
                        if (actionCount > 1) {
                            showDiscardChangesDialog();
                        } else {
                            drawingEngine.applyCommand(Command.removeProject(new Callback2<Void>() {
                                @Override
                                public void accept(Void aVoid) {
                                    getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().remove("current_project").apply();
                                    setResult(RESULT_CANCELED);
                                    finish();
                                }
                            }));
                        }
                    }
                }));
            }
        }

    }
}
