/*
 * Drives the gallery screen that lists drawing projects in a grid, lets the user pick projects to
 * copy, rename or delete, and launches the drawing screen for an existing or new canvas. Projects
 * are loaded from DrawEngine into a list of ProjectWrapper objects, each holding a selection flag;
 * the same list is shared with ProjectsAdapter, and the adapter is notified after every change.
 * Adapter positions are one higher than list indices, which is why notifications add 1. Disk
 * access, opening a project and creating one all first check storage write permission, and park
 * their argument in a pending field until the permission result arrives. choiceMode (0 browsing, 1
 * selecting) controls the toolbar, menu groups and floating button, and openedDialog lets dialogs
 * reappear after the activity is recreated.
 */
package com.telnevia.artboard.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.hdsldjjf.hfskfs.R;
import com.telnevia.artboard.analytics.AnalyticEventGenerator;
import com.telnevia.artboard.analytics.EventLogger;
import com.telnevia.artboard.application.DrawingApplication;
import com.renlenex.draw.engine.DrawEngine;
import com.renlenex.draw.engine.Project;
import com.renlenex.draw.util.BitmapUtils;
import com.renlenex.draw.util.FileUtils;
import com.renlenex.draw.util.FileUtils2;
import com.renlenex.draw.util.Size;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import garteto.background.ProjectsAdapter;
import garteto.canvas2.RenameDialog;
import garteto.canvas2.GenerationProgressDialog;
import garteto.canvas2.SelectCanvasSizeDialog;
import garteto.canvas2.SpinnerDialog;
import garteto.drawui.AppBarFadeListener;
import garteto.drawui.AppUtils;
import garteto.drawui.BackgroundTextureManager;
import garteto.drawui.PreferenceUtils;
import garteto.drawable.CanvasBackgroundDrawable;

/**
 * Gallery screen.
 */
public class ProjectsGalleryActivity extends AppCompatActivity implements Observer, ProjectsAdapter.ProjectActionListener,
        SelectCanvasSizeDialog.SizeSaveListener {

    /**
     * Drawing application instance.
     */
    DrawingApplication drawingApplication;
    /**
     * Project images.
     */
    private RecyclerView projectList;
    /**
     * Empty state container.
     */
    private View emptyGalleryContainer;
    /**
     * List of opened projects.
     */
    private ArrayList<ProjectWrapper> projectWrappers;
    /**
     * Gallery data adapter.
     */
    private ProjectsAdapter galleryAdapter;
    /**
     * Button for create new image.
     */
    private FloatingActionButton addProjectButton;
    /**
     * True after the activity has been stopped or has saved its state.
     */
    boolean stopped;
    /**
     * Helps to hide/show toolbar.
     */
    private AppBarFadeListener scrollHelper;
    /**
     * Snackbar for handling undo project deletions.
     */
    private Snackbar snackbar;
    /**
     * Default canvas size.
     */
    private Size canvasSize;
    /**
     * Selected canvas type.
     */
    private String selectedType;
    /**
     * Custom size popup.
     */
    private SelectCanvasSizeDialog canvasSizeDialog;
    /**
     * If set true we shouldn't let project activity launch.
     */
    private boolean launchPending;
    /**
     * Temp field that holds project being opened while asking write permission.
     */
    private Project pendingProject;
    /**
     * Temp field that holds potential new canvas size while asking write permission.
     */
    private Size pendingCanvasSize;
    /**
     * Name of source event.
     */
    private String source = "project_gallery";
    /**
     * Flag that indicates restored project.
     */
    private boolean restoredProject;
    /**
     * Progress dialog for loading/copying projects.
     */
    private SpinnerDialog loadingDialog;
    /**
     * Flag that forces to reload projects on next activity start.
     */
    private boolean reloadOnResume;
    /**
     * Marks that activity was started and no result has come back since.
     */
    private boolean started;
    /**
     * Position of which project is displayed on top of the list.
     */
    private int firstVisiblePosition;
    /**
     * Determines if we are restored from instance state.
     */
    private boolean restoredFromState;
    /**
     * Determines if dialog should be restored.
     */
    private OpenedDialog openedDialog;
    /**
     * Currently opened confirmation dialog.
     */
    private AlertDialog confirmDialog;
    /**
     * Selection mode: 0 for browsing, 1 for selecting projects.
     */
    private int choiceMode;
    /**
     * Value of the "from" extra of the launching intent.
     */
    private String from;
    /**
     * Updates the empty-state view whenever items are inserted, removed or the whole data set
     * changes. Range changes from notifyItemChanged do not affect the item count, so they are not
     * handled. The observer is registered in onStart and unregistered in onStop, so empty-state
     * updates only run while the activity is visible.
     */
    private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyState();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyState();
        }

        @Override
        public void onChanged() {
            updateEmptyState();
        }
    };

    /**
     * Records which dialog was on screen, so onStart can show it again after recreation. It is
     * saved in onSaveInstanceState and read back in onCreate; null means no dialog has been
     * recorded yet.
     */
    private enum OpenedDialog {NONE, RESTORE, DELETE, RENAME}

    /**
     * Adds top space only above the first grid row, so the first cards are not hidden under the
     * toolbar, which overlays the list.
     */
    private static class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
        private int spanOffset;

        ItemSpacingDecoration(int spanOffset) {
            this.spanOffset = spanOffset;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            RecyclerView.LayoutManager manager = parent.getLayoutManager();
            if (manager instanceof GridLayoutManager) {
                GridLayoutManager gridLayoutManager = (GridLayoutManager) manager;
                int spanCount = gridLayoutManager.getSpanCount();
                int position = gridLayoutManager.getPosition(view);
                // Integer division gives the row index: with 3 spans, positions 0, 1 and 2 give
                // row 0 and get the top offset, while position 3 gives 3 / 3 = 1 and gets none.
                if (position / spanCount == 0) {
                    outRect.top = spanOffset;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds the screen in a fixed order: the button, toolbar, adapter and recycler view must
        // exist before setChoiceMode below, which uses galleryAdapter, scrollHelper and
        // addProjectButton. After that it restores or reads settings, then either starts a new
        // drawing from a photo passed in the intent or loads the project list.
        setContentView(R.layout.activity_projects_gallery);

        AppUtils.lockOrientationForDevice(this);

        launchPending = false;

        setupFab();
        setupToolbar();
        setupAdapter();
        setupRecyclerView();
        setupProgressDialog();
        setupCanvasSizeDialog();

        drawingApplication = (DrawingApplication) getApplication();
        // Registers this activity with the shared manager; onStop removes it again.
        drawingApplication.getSharedManager().addObserver(this);

        // Tablets may rotate freely and get the large zigzag background; other devices are held in
        // portrait.
        if (AppUtils.isTablet(getResources())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            getWindow().setBackgroundDrawable(
                    new CanvasBackgroundDrawable(this, R.drawable.zigzag_bottom_large, R.drawable.zigzag_top_large));
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getWindow().setBackgroundDrawable(
                    new CanvasBackgroundDrawable(this, R.drawable.zigzag_bottom, R.drawable.zigzag_top));
        }

        // After recreation the list, mode, canvas size and open dialog come from the bundle, so
        // projects are not reloaded from disk. selectedType is not saved there and is read from
        // preferences below.
        if (savedInstanceState != null) {
            restoredFromState = true;
            //noinspection unchecked
            projectWrappers = savedInstanceState.getParcelableArrayList("projectWrapperList");
            choiceMode = savedInstanceState.getInt("choiceMode");
            canvasSize = savedInstanceState.getParcelable("selectedCanvasSize");
            openedDialog = (OpenedDialog) savedInstanceState.getSerializable("openedDialog");
        } else {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            boolean firstTimeOpened = sharedPreferences.getBoolean("appOpenedFirstTime", true);
            // The open event is logged only when the first-open flag was already cleared by
            // handleFirstOpen on an earlier launch.
            if (!firstTimeOpened) {
                EventLogger.logEvent(this, new AnalyticEventGenerator.ProjectGalleryOpenEvent("app_open"));
            }
        }

        // Default settings
        setChoiceMode(choiceMode);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // With no saved size, the last chosen default from preferences is used; if none was ever
        // saved, it falls back to the screen size in pixels, e.g. 1080 x 1920.
        if (canvasSize == null) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int width = sharedPreferences.getInt("defaultCanvasSizeWidth", metrics.widthPixels);
            int height = sharedPreferences.getInt("defaultCanvasSizeHeight", metrics.heightPixels);
            canvasSize = new Size(width, height);
        }
        if (selectedType == null) {
            selectedType = sharedPreferences.getString("selectedType", "screen");
        }

        galleryAdapter.setCanvasSize(canvasSize);

        AppEventsLogger.activateApp(this);
        initEngine();

        Intent intent = getIntent();
        Uri responseURI = intent.getData();
        from = intent.getStringExtra("from");
        // When launched with the editor URI, the canvas takes the photo's dimensions from the
        // intent extras (the screen size when they are absent). Creation then goes through the
        // permission check, and the project list is not loaded on this path.
        if (responseURI != null && "color://editor".equals(responseURI.toString())) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            float widthPixels = metrics.widthPixels;
            float heightPixels = metrics.heightPixels;
            float photoWidth = intent.getIntExtra("photo_width", (int) widthPixels);
            float photoHeight = intent.getIntExtra("photo_height", (int) heightPixels);
            canvasSize.width = (int) photoWidth;
            canvasSize.height = (int) photoHeight;
            createProjectWithPermission(canvasSize);
        } else {
            restoreOrLoadProjects();
        }

        // Runs on every creation; checkBackgroundDownload itself decides from stored flags whether
        // anything needs to happen.
        checkBackgroundDownload();
    }

    /**
     * A restored list is handed to the adapter as-is and announced as an insertion starting at
     * adapter position 1, matching the one-position offset. Otherwise the list is loaded from
     * disk, which needs write permission first.
     */
    private void restoreOrLoadProjects() {
        // If we have restored project list, add it to the adapter, else load projects
        if (projectWrappers == null) {
            loadProjectsWithPermission();
        } else {
            galleryAdapter.setProjects(projectWrappers);
            galleryAdapter.notifyItemRangeInserted(1, projectWrappers.size());
        }
    }

    /**
     * Tracks background texture download with a stored status: 2 means there is nothing more to
     * do, 0 is the initial state, and 1 is written when the user returns from Wi-Fi settings with
     * permission granted. On the very first app open, the status is set to 2 and nothing is
     * downloaded.
     */
    private void checkBackgroundDownload() {
        boolean firstTimeOpened = PreferenceUtils.getBoolean(this,
                "appOpenedFirstTime", true);
        if (firstTimeOpened) {
            PreferenceUtils.putInt(this,
                    "backgroundTexturesDownload", 2);
            return;
        }
        int downloadStatus = PreferenceUtils.getInt(this,
                "backgroundTexturesDownload", 0);
        // With a network connection, the download runs at most once, guarded by the
        // backgrounds_downloaded flag, and a progress dialog sized to the number of texture keys
        // is shown. Without a network connection and with status 0, a one-time dialog offers the
        // Wi-Fi settings or marks the download as skipped.
        if (downloadStatus != 2) {
            List<String> textureKeys = BackgroundTextureManager.getTextureKeys();
            if (AppUtils.isNetworkAvailable(this)) {
                boolean alreadyLaunched = PreferenceUtils.getBoolean(this,
                        "backgrounds_downloaded", false);
                if (alreadyLaunched) {
                    return;
                }

                PreferenceUtils.putBoolean(this, "backgrounds_downloaded", true);
                String tag = "downloadTilesProgressDialog";
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
                // Reuses a progress dialog fragment that the fragment manager already holds under
                // this tag, for example after recreation. Arguments are only attached when the
                // dialog has none, because a bundle it already holds is filled in place.
                GenerationProgressDialog dialog = fragment != null && fragment instanceof GenerationProgressDialog
                        ? (GenerationProgressDialog) fragment : new GenerationProgressDialog();
                Bundle args = dialog.getArguments();
                if (args == null) {
                    args = new Bundle();
                }
                args.putInt("generationProgressMax", textureKeys.size());
                args.putBoolean("blockCancelWhenShow", false);
                args.putString("generationType", "Download backgrounds");
                if (dialog.getArguments() == null) {
                    dialog.setArguments(args);
                }
                dialog.show(getSupportFragmentManager(), tag);
                // Requests each texture with the dialog as the progress target. The status is then
                // marked as 2, and the dialog is dismissed right after the loop.
                for (int i = 0; i < textureKeys.size(); i++) {
                    BackgroundTextureManager.loadTextureBitmap(ProjectsGalleryActivity.this,
                            textureKeys.get(i), "Download backgrounds", dialog);
                }
                PreferenceUtils.putInt(this, "backgroundTexturesDownload", 2);
                dialog.dismiss();
            } else {
                if (downloadStatus == 0) {
                    boolean shouldShow = PreferenceUtils.getBoolean(this, "showDownloadDialogFirstTime", true);
                    if (shouldShow) {
                        new AlertDialog.Builder(this)
                                .setMessage(getResources().getString(R.string.no_internet_title))
                                .setCancelable(false)
                                .setPositiveButton(getResources().getString(R.string.gen_settings), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Request code 5 brings the user back into
                                        // onActivityResult, which sets the status to 1 and runs
                                        // this check again when write permission is granted.
                                        startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 5);
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(getResources().getString(R.string.gen_cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        PreferenceUtils.putInt(ProjectsGalleryActivity.this,
                                                "backgroundTexturesDownload", 2);
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                        // The no-internet prompt is offered only once, whichever button is chosen.
                        PreferenceUtils.putBoolean(this, "showDownloadDialogFirstTime", false);
                    }
                }
            }
        }
    }

    /**
     * Creates a project automatically only on the first app open when there are no projects. The
     * first-open flag is cleared in every case, so this happens at most once.
     */
    private void handleFirstOpen() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean firstTimeOpened = sharedPreferences.getBoolean("appOpenedFirstTime", true);
        firstTimeOpened = firstTimeOpened && (projectWrappers == null || projectWrappers.isEmpty());
        if (firstTimeOpened) {
            source = "app_first_open";
            createNewProject(canvasSize);
        }
        sharedPreferences.edit().putBoolean("appOpenedFirstTime", false).apply();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Marks the activity as started; onActivityResult clears this flag, and onResume turns
        // that into a reload on the next start.
        started = true;
        updateEmptyState();
        // Shows the restore offer in two cases: after recreation when that dialog was open, or on
        // a fresh start, where openedDialog is still null. On a recreation with a different dialog
        // recorded, it is not shown. showRestoreDialog does nothing if the list is empty or no
        // project id is stored.
        if ((restoredFromState && openedDialog == OpenedDialog.RESTORE) || (!restoredFromState && openedDialog != OpenedDialog.RESTORE)) {
            // Offer to restore the last opened project.
            showRestoreDialog();
        }
        if (galleryAdapter != null) {
            galleryAdapter.registerAdapterDataObserver(dataObserver);
        }
        if (canvasSizeDialog != null) {
            canvasSizeDialog.setListener(this);
        }
        if (scrollHelper != null) {
            scrollHelper.updateFadeForScroll(projectList, 0);
            if (choiceMode == 1) {
                // Manage scrolling states
                scrollHelper.onDragStateChanged(projectList, true);
            }
        }
        // Reopens the delete confirmation that onPause dismissed, for whatever wrappers are still
        // selected.
        if (openedDialog == OpenedDialog.DELETE) {
            confirmDelete(getSelectedWrappers());
        }
        if (openedDialog == OpenedDialog.RENAME) {
            // Passing false re-attaches the rename listener to a dialog fragment that the fragment
            // manager restored, without showing it a second time.
            showRenameDialog(getSelectedProject(), false);
        }

        // True only when a result arrived between the previous onStart and onResume, such as
        // returning from the drawing screen. In that case the list is re-read from disk here.
        if (reloadOnResume) {
            loadProjectsWithPermission();
            reloadOnResume = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the confirmation window so it is not left attached to a paused activity.
        // openedDialog keeps DELETE, so onStart will show it again.
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
    }

    /**
     * Mode 0 clears every selection, refreshes all items and shows the add button only if the list
     * is scrolled past its first item. Mode 1 hides the add button. Both modes rebuild the options
     * menu and toolbar, so this must run after any change to the selection count.
     */
    private void setChoiceMode(int choiceMode) {
        this.choiceMode = choiceMode;
        if (this.choiceMode == 0) {
            clearSelection();
            galleryAdapter.setNewProjectEnabled(true);
            galleryAdapter.notifyDataSetChanged();
            // Manage scrolling states
            scrollHelper.onDragStateChanged(projectList, false);
            if (firstVisiblePosition >= 1) {
                addProjectButton.show();
            }
        } else if (this.choiceMode == 1) {
            galleryAdapter.setNewProjectEnabled(false);
            scrollHelper.onDragStateChanged(projectList, true);
            addProjectButton.hide();
        }
        invalidateOptionsMenu();
        updateToolbar();
    }

    /**
     * Setup toolbar.
     */
    private void setupToolbar() {
        // countSelected tolerates a null list, so the toolbar can be configured before any
        // projects exist.
        updateToolbar();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * Setup adapter.
     */
    private void setupAdapter() {
        galleryAdapter = new ProjectsAdapter(this);
        galleryAdapter.setListener(this);
    }

    /**
     * Setup recycler view.
     */
    private void setupRecyclerView() {
        emptyGalleryContainer = findViewById(R.id.empty_gallery_container);
        // The create button inside the empty-state view falls back to the screen size if no canvas
        // size is known yet.
        findViewById(R.id.btn_create_new_drawing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                source = "project_gallery_empty";
                if (canvasSize == null) {
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    createNewProject(new Size(metrics.widthPixels, metrics.heightPixels));
                } else {
                    createNewProject(canvasSize);
                }
            }
        });

        // Reads the theme's action bar height, and recycles the typed array right after reading
        // it. It is used both for the first-row offset and for the toolbar fade helper.
        TypedArray a = getTheme().obtainStyledAttributes(new int[] {
                R.attr.actionBarSize
        });
        int actionBarSize = a.getDimensionPixelSize(0, 0);
        a.recycle();

        Resources res = getResources();
        int columns = res.getInteger(R.integer.drafts_column_count);
        // For example, a 56 px action bar plus a 16 px margin puts 72 px above the first row.
        int spacing = actionBarSize +
                res.getDimensionPixelOffset(R.dimen.projects_gallery_screen_first_row_top_margin);

        GridLayoutManager layoutManager = new GridLayoutManager(this, columns, LinearLayoutManager.VERTICAL, false);

        CardView toolbarShadow = (CardView) findViewById(R.id.toolbarShadow);

        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        // Change animations are turned off, so refreshing a single card, such as a selection
        // toggle, does not fade it.
        itemAnimator.setSupportsChangeAnimations(false);
        projectList = (RecyclerView) findViewById(R.id.project_list);
        projectList.setLayoutManager(layoutManager);
        projectList.setAdapter(galleryAdapter);
        projectList.setItemAnimator(itemAnimator);
        projectList.addItemDecoration(new ItemSpacingDecoration(spacing));
        projectList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // While browsing, the add button is visible only once the first item has scrolled
                // out of view. In selection mode it stays hidden, because setChoiceMode hid it.
                if (choiceMode == 0) {
                    GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                    if (layoutManager != null) {
                        firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                        if (firstVisiblePosition >= 1) {
                            addProjectButton.show();
                        } else {
                            addProjectButton.hide();
                        }
                    }
                }
            }
        });

        // The fade helper gets its own scroll listener to show or hide the toolbar shadow card as
        // the list moves.
        scrollHelper = new AppBarFadeListener(this, projectList, toolbarShadow, actionBarSize);
        projectList.addOnScrollListener(scrollHelper);
    }

    /**
     * Initializes the draw engine when needed.
     */
    private void initEngine() {
        // DrawEngine is initialised only when it reports that this is required, so repeated calls
        // from onCreate and reloadProjects are cheap.
        if (DrawEngine.isInitRequired(this)) {
            DrawEngine.init(this);
        }
    }

    /**
     * Setup Floating action button.
     */
    private void setupFab() {
        addProjectButton = (FloatingActionButton) findViewById(R.id.fab_add_new_project);
        addProjectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                source = "fab";
                // The button skips the low-storage and permission checks of createNewProject and
                // launches directly with the current default size.
                startNewDrawing(canvasSize);
            }
        });
    }

    /**
     * Setup size change dialog.
     */
    private void setupCanvasSizeDialog() {
        // Picks up the dialog fragment restored under its tag after recreation, so only one
        // instance exists, and points its listener back at this activity.
        canvasSizeDialog = (SelectCanvasSizeDialog) getSupportFragmentManager().findFragmentByTag("chooseCanvasSize");
        if (canvasSizeDialog == null) {
            canvasSizeDialog = new SelectCanvasSizeDialog();
        }
        canvasSizeDialog.setListener(this);
    }

    /**
     * Stores the selected canvas size and type.
     *
     * @param projectSize new project size.
     */
    private void saveCanvasSize(Size projectSize, String type) {
        // Keeps the new size and type in memory and in default preferences, where onCreate reads
        // them back as the default for later launches. The adapter also gets the new size.
        canvasSize = projectSize;
        selectedType = type;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.edit()
                .putInt("defaultCanvasSizeWidth", canvasSize.width)
                .putInt("defaultCanvasSizeHeight", canvasSize.height)
                .putString("selectedType", selectedType)
                .apply();
        if (galleryAdapter != null) {
            galleryAdapter.setCanvasSize(canvasSize);
        }
    }

    /**
     * Unregister observers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Mirrors the registrations done in onCreate and onStart. Because the shared-manager
        // observer is added only in onCreate, it is not re-added after a stop and restart.
        drawingApplication.getSharedManager().deleteObserver(this);
        if (galleryAdapter != null) {
            galleryAdapter.unregisterAdapterDataObserver(dataObserver);
        }
        if (canvasSizeDialog != null) {
            canvasSizeDialog.setListener(null);
        }
        // Together with the flag set in onSaveInstanceState, this makes showRenameDialog skip
        // fragment transactions while the activity cannot commit them.
        stopped = true;
    }

    @Override
    public void onBackPressed() {
        // Back in selection mode only leaves that mode; otherwise it closes the screen.
        if (choiceMode == 1) {
            setChoiceMode(0);
            galleryAdapter.notifyDataSetChanged();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onActivityResult clears started after onStart has set it, so this becomes true only when
        // a result was delivered.
        reloadOnResume = !started;
        stopped = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Fragment transactions are not allowed after state is saved, so the flag blocks new
        // dialogs from this point.
        stopped = true;
        // The whole wrapper list, including selection flags, is stored so onCreate can rebuild the
        // grid without reading the disk.
        outState.putParcelableArrayList("projectWrapperList", projectWrappers);
        outState.putInt("choiceMode", choiceMode);
        outState.putParcelable("selectedCanvasSize", canvasSize);
        outState.putSerializable("openedDialog", openedDialog);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        stopped = false;
    }

    @Override
    public void update(Observable observable, Object o) {

    }

    /**
     * Progress dialog for loading/copying projects.
     */
    private void setupProgressDialog() {
        // Not cancelable, so the user cannot dismiss it while projects are being copied in the
        // background.
        loadingDialog = new SpinnerDialog(this, R.style.AppCompatAlertDialog_NoBackground);
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Requests file write permission before load projects.
     */
    private void loadProjectsWithPermission() {
        // Loads immediately when permission is already held. Otherwise it asks for it with request
        // code 2, using the rationale helper after the first request (6 is the second code it
        // receives). Loading then resumes in onRequestPermissionsResult or onActivityResult.
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            reloadProjects();
            handleFirstOpen();
        } else {
            if (!PreferenceUtils.getBoolean(this,
                    "writePermRequestedFirstTime", true)) {
                AppUtils.requestPermissionWithRationale(this, null, permission, 2, 6,
                        getString(R.string.need_permission_for_load_projects_save),
                        getString(R.string.need_permission_for_load_projects_settings), true);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, 2);
            }
            // Shared with the other permission requests, so only the very first request of any
            // kind goes straight to the system dialog.
            PreferenceUtils.putBoolean(this,
                    "writePermRequestedFirstTime", false);
        }
    }

    /**
     * Reload projects list.
     */
    private void reloadProjects() {
        initEngine();

        // Copies the engine's list before wrapping it, so later list edits do not touch it. Each
        // wrapper starts unselected, and the adapter is given this new list, replacing any earlier
        // one.
        List<Project> projects = new ArrayList<>(DrawEngine.getProjects());
        projectWrappers = new ArrayList<>(projects.size());

        for (Project project : projects) {
            projectWrappers.add(new ProjectWrapper(project));
        }
        galleryAdapter.setProjects(projectWrappers);
        galleryAdapter.notifyDataSetChanged();
    }

    /**
     * Request to restore project from closed state.
     */
    private void showRestoreDialog() {
        // Uses the id of the last open project, stored in the private prefs file. The offer is
        // only made if that id is non-empty and the project list has entries.
        final SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        final String projectID = prefs.getString("current_project", null);
        if (projectWrappers == null || projectWrappers.isEmpty() || TextUtils.isEmpty(projectID)) {
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.color_project_restore))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.gen_restore), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openedDialog = OpenedDialog.NONE;
                        restoreCurrentProject();
                        // The stored id is removed after either choice, so the offer is not
                        // repeated for the same project.
                        prefs.edit().remove("current_project").apply();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.gen_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openedDialog = OpenedDialog.NONE;
                        prefs.edit().remove("current_project").apply();
                        EventLogger.logEvent(ProjectsGalleryActivity.this, new AnalyticEventGenerator.ProjectRestorePopupCloseEvent(false));
                        dialog.dismiss();
                    }
                })
                .show();
        EventLogger.logEvent(this, new AnalyticEventGenerator.ProjectRestorePopupOpenEvent());
        // Recorded after show, so onSaveInstanceState can bring the dialog back after recreation.
        openedDialog = OpenedDialog.RESTORE;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_projects_gallery, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The main action group (copy, delete, rename) is visible only in selection mode, and the
        // settings group only outside it. Rename further requires exactly one selected project.
        menu.setGroupVisible(R.id.menu_group_main, choiceMode == 1);
        MenuItem menuItem = menu.findItem(R.id.menu_item_rename);
        if (menuItem != null) {
            menuItem.setVisible(countSelected() == 1);
        }
        menu.setGroupVisible(R.id.menu_group_settings, choiceMode != 1);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_copy:
                copyProjects(getSelectedWrappers());
                return true;

            case R.id.menu_item_settings:
                openSettings();
                return true;

            case R.id.menu_item_delete:
                confirmDelete(getSelectedWrappers());
                return true;

            case R.id.menu_item_rename:
                showRenameDialog(getSelectedProject(), true);
                return true;

            case android.R.id.home:
                // Leaving selection mode from the home button refreshes all items. The event is
                // then also passed to the superclass, since this case has no return of its own.
                setChoiceMode(0);
                galleryAdapter.notifyDataSetChanged();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts settings activity.
     */
    private void openSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Change toolbar appearance.
     */
    private void updateToolbar() {
        // The count is captured once, so the back-icon event reports the number selected when the
        // toolbar was last updated. A count of 0 shows the gallery title and logo with no
        // navigation action.
        final int selectedCount = countSelected();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (selectedCount == 0) {
                toolbar.setNavigationIcon(R.drawable.projects_activity_toolbar_log);
                toolbar.setTitle(R.string.gen_gallery);
                toolbar.setNavigationOnClickListener(null);
            } else {
                toolbar.setNavigationIcon(R.drawable.ic_menu_back);
                toolbar.setTitle(getString(R.string.selected_image_number, selectedCount));
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (choiceMode == 1) {
                            setChoiceMode(0);
                            EventLogger.logEvent(ProjectsGalleryActivity.this,
                                    new AnalyticEventGenerator.ProjectSelectionDoneEvent("back_icon", selectedCount));
                        }
                    }
                });
            }
        }
    }

    /**
     * Request permission before attempt to open current project.
     *
     * @param project project be opened.
     */
    private void openProject(Project project) {
        // Held for onRequestPermissionsResult, which opens it under code 3 once permission is
        // granted.
        pendingProject = project;

        String writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ActivityCompat.checkSelfPermission(this, writePermission) == PackageManager.PERMISSION_GRANTED) {
            startDrawing(project);
        } else {
            if (!PreferenceUtils.getBoolean(this,
                    "writePermRequestedFirstTime", true)) {
                AppUtils.requestPermissionWithRationale(this, null, writePermission, 3, 7,
                        getString(R.string.need_permission_for_load_projects_save),
                        getString(R.string.need_permission_for_load_projects_settings), true);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{writePermission}, 3);
            }
            PreferenceUtils.putBoolean(this,
                    "writePermRequestedFirstTime", false);
        }

    }

    /**
     * Start project activity.
     *
     * @param project project be opened.
     */
    private void startDrawing(Project project) {
        // Dismissing an active undo snackbar here makes its callback delete the removed projects'
        // files before the drawing screen opens.
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
        galleryAdapter.notifyDataSetChanged();

        Intent intent = new Intent(this, DrawingActivity.class);
        intent.putExtra("project", project);
        intent.putExtra("source", source);
        intent.putExtra("restored_project", restoredProject);
        // Request code 3 returns the edited project id, which is used to refresh that card or to
        // drop it from the list when needRemove is set.
        startActivityForResult(intent, 3);
        EventLogger.logEvent(this, new AnalyticEventGenerator.ProjectOpenEvent(project.getId(),
                "color"));
    }

    /**
     * Checks free storage and write permission, then starts a new drawing of the given size.
     *
     * @param size project canvas size.
     */
    private void createNewProject(Size size) {
        // With low storage, no project is created; the error dialog's action opens the storage
        // settings instead.
        if (!AppUtils.hasLowStorage(ProjectsGalleryActivity.this)) {
            // Kept for onRequestPermissionsResult under request code 4. The rationale helper
            // receives 8 as its second code, and onActivityResult reloads projects for it.
            pendingCanvasSize = size;
            String writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            if (ActivityCompat.checkSelfPermission(this, writePermission) == PackageManager.PERMISSION_GRANTED) {
                startNewDrawing(size);
            } else {
                if (!PreferenceUtils.getBoolean(this,
                        "writePermRequestedFirstTime", true)) {
                    AppUtils.requestPermissionWithRationale(this, null, writePermission, 4, 8,
                            getString(R.string.need_permission_for_load_projects_save),
                            getString(R.string.need_permission_for_load_projects_settings), true);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{writePermission}, 4);
                }
                PreferenceUtils.putBoolean(this,
                        "writePermRequestedFirstTime", false);
            }
        } else {
            AppUtils.showStorageErrorDialog(ProjectsGalleryActivity.this, null, new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(Settings.ACTION_MEMORY_CARD_SETTINGS);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Follows the same permission pattern with request code 5, but leads to
     * startNewDrawingFromPath, which passes on the photo paths from the launching intent.
     */
    private void createProjectWithPermission(Size size) {
        pendingCanvasSize = size;
        String writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ActivityCompat.checkSelfPermission(this, writePermission) == PackageManager.PERMISSION_GRANTED) {
            startNewDrawingFromPath(size);
        } else {
            if (!PreferenceUtils.getBoolean(this,
                    "writePermRequestedFirstTime", true)) {
                AppUtils.requestPermissionWithRationale(this, null, writePermission, 5, 8,
                        getString(R.string.need_permission_for_load_projects_save),
                        getString(R.string.need_permission_for_load_projects_settings), true);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{writePermission}, 5);
            }
            PreferenceUtils.putBoolean(this,
                    "writePermRequestedFirstTime", false);
        }
    }

    /**
     * Start new project activity.
     *
     * @param size project canvas size.
     */
    private void startNewDrawing(Size size) {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }

        // launchPending blocks a second launch, for example from a quick double tap, until
        // onActivityResult clears it. onCreate also resets it.
        if (!launchPending) {
            galleryAdapter.notifyDataSetChanged();
            Intent intent = new Intent(this, DrawingActivity.class);
            intent.putExtra("canvas_size", size);
            intent.putExtra("source", source);
            intent.putExtra("restored_project", restoredProject);
            intent.putExtra("selectedType", selectedType);
            // Request code 4 returns the new project's id, which onActivityResult inserts at the
            // top of the list.
            ActivityCompat.startActivityForResult(ProjectsGalleryActivity.this, intent, 4,
                    ActivityOptionsCompat.makeBasic().toBundle());
            launchPending = true;
        }
    }

    private void startNewDrawingFromPath(Size size) {
        Intent getIntent = getIntent();
        String originPath = getIntent.getStringExtra("origin_path");
        String currentPath = getIntent.getStringExtra("current_path");
        // The current path replaces the origin path only when BitmapUtils accepts its header;
        // otherwise the origin path from the intent is sent as the photo path.
        if (BitmapUtils.hasValidHeader(currentPath)) {
            originPath = currentPath;
        }
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }

        if (!launchPending) {
            galleryAdapter.notifyDataSetChanged();
            Intent intent = new Intent(this, DrawingActivity.class);
            intent.putExtra("canvas_size", size);
            intent.putExtra("source", source);
            intent.putExtra("restored_project", restoredProject);
            intent.putExtra("selectedType", selectedType);
            intent.putExtra("photo_path", originPath);
            intent.putExtra("current_path", getIntent().getStringExtra("current_path"));
            intent.putExtra("from", from);
            ActivityCompat.startActivityForResult(ProjectsGalleryActivity.this, intent, 4,
                    ActivityOptionsCompat.makeBasic().toBundle());
            launchPending = true;
            // After launching the drawing screen, the gallery reports success to its caller and
            // closes itself, so results for code 4 never come back here on this path.
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Hide empty state image if we have projects or show if don't.
     */
    private void updateEmptyState() {
        // A null or empty list shows the empty-state view and hides the grid and the toolbar card.
        if (projectWrappers != null && !projectWrappers.isEmpty()) {
            emptyGalleryContainer.setVisibility(View.GONE);
            projectList.setVisibility(View.VISIBLE);
        } else {
            emptyGalleryContainer.setVisibility(View.VISIBLE);
            projectList.setVisibility(View.GONE);
            if (scrollHelper != null) {
                scrollHelper.hideCard();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any returning result unblocks new launches and tells onResume to schedule a reload.
        launchPending = false;
        started = false;
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 2:// Select size dialog
                    Size projectSize = intent.getParcelableExtra("selectedSize");
                    String selectedType = intent.getStringExtra("selectedType");
                    saveCanvasSize(projectSize, selectedType);
                    break;

                case 3:// Project activity
                    String currentProjectID = intent.getStringExtra("projectID");
                    // Adapter positions are one higher than list indices, so the project at index
                    // 0 is refreshed at position 1. An id that is not found leaves the list
                    // unchanged.
                    int indexOfEdited = indexOfProject(currentProjectID);
                    if (indexOfEdited >= 0) {
                        galleryAdapter.notifyItemChanged(indexOfEdited + 1);
                    }
                    break;

                case 4:// Project activity
                    if (projectWrappers == null) {// Reload projects if needed
                        reloadProjects();
                    }

                    String newProjectID = intent.getStringExtra("projectID");
                    // The new project goes to the top, unless the list was just loaded with it.
                    // The list is loaded first if it was never loaded.
                    if (indexOfProject(newProjectID) < 0) {
                        projectWrappers.add(0, new ProjectWrapper(DrawEngine.getProject(newProjectID)));
                    }
                    galleryAdapter.notifyDataSetChanged();
                    break;
            }
        } else {
            switch (requestCode) {
                case 3:// Project activity
                    if (intent != null) {
                        // A cancelled result with needRemove set drops the project from the list
                        // without touching its files.
                        boolean needRemove = intent.getBooleanExtra("needRemove", false);
                        if (needRemove) {
                            String currentProjectID = intent.getStringExtra("projectID");
                            int indexOfEdited = indexOfProject(currentProjectID);
                            if (indexOfEdited >= 0) {
                                projectWrappers.remove(indexOfEdited);
                                galleryAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
            }
        }
        // Permission may have been granted in system settings while the user was away, so these
        // codes continue the interrupted work. Code 5 also marks the texture status as 1 and
        // re-runs the download check.
        String writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        boolean hasPermissions = ActivityCompat.checkSelfPermission(this, writePermission) == PackageManager.PERMISSION_GRANTED;
        if (hasPermissions) {
            switch (requestCode) {
                case 5:
                    PreferenceUtils.putInt(this, "backgroundTexturesDownload", 1);
                    checkBackgroundDownload();
                    break;
                case 6:
                    reloadProjects();
                    break;
                case 8:
                    reloadProjects();
                    break;
            }
        }
    }

    /**
     * If permission is granted then launches canvas activity or loads projects according to request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked because each request asks for a single permission. A
        // denial leaves the pending work undone.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 2:
                    // After a code 2 grant, it does what onCreate and onStart would have done with
                    // permission: load, run the first-open logic, then offer the restore dialog.
                    reloadProjects();
                    handleFirstOpen();
                    showRestoreDialog();
                    break;
                case 3:
                    startDrawing(pendingProject);
                    break;
                case 4:
                    // Loading first lets onActivityResult find the list when the new project's id
                    // comes back.
                    if (projectWrappers == null) {// Reload projects if needed
                        reloadProjects();
                    }
                    startNewDrawing(pendingCanvasSize);
                    break;
                case 5:
                    startNewDrawingFromPath(pendingCanvasSize);
            }
        }
    }

    /**
     * Opens the project stored as the current one.
     */
    private void restoreCurrentProject() {
        final SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        final String projectID = prefs.getString("current_project", null);
        // The project is only found when it is already in the loaded list; otherwise nothing
        // opens. restoredProject stays true for later launches, which pass it on in the intent.
        Project project = findProject(projectID);
        if (project != null) {
            restoredProject = true;
            EventLogger.logEvent(this, new AnalyticEventGenerator.ProjectRestorePopupCloseEvent(true));
            openProject(project);
        }
    }

    /**
     * Copies list of projects represented by provided @wrappers parameter.
     *
     * @param wrappers projects needed to be copied.
     */
    private void copyProjects(final List<ProjectWrapper> wrappers) {
        // Copies on a background thread while a blocking spinner shows, with rotation unlocked for
        // the duration and locked again when done.
        final AsyncTask<Void, Void, Void> copyProjects = new AsyncTask<Void, Void, Void>() {
            private final List<ProjectWrapper> copies = new ArrayList<>();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loadingDialog.show();
                AppUtils.toggleOrientation(ProjectsGalleryActivity.this);
            }

            @Override
            protected Void doInBackground(Void... params) {
                File projectsDir = DrawEngine.getProjectsDir();
                for (ProjectWrapper wrapper : wrappers) {
                    // Each copy gets a fresh random directory name under the engine's projects
                    // directory, so copies cannot overwrite each other or the source.
                    File newDir = new File(projectsDir, UUID.randomUUID().toString());
                    FileUtils.copyRecursively(wrapper.project.getDirectory(), newDir);
                    Project project = new Project(newDir);
                    // Inserting each copy at index 0 reverses the order: copying A then B gives
                    // B', A'. The block is then placed above the existing projects.
                    copies.add(0, new ProjectWrapper(project, true));
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The spinner is only dismissed if it is still attached to a window, since the
                // activity may have changed while copying.
                if (loadingDialog.isAttached()) {
                    loadingDialog.dismiss();
                }
                AppUtils.lockOrientationForDevice(ProjectsGalleryActivity.this);
                projectWrappers.addAll(0, copies);
                // Leaving selection mode clears every selection flag, including the copies, and
                // refreshes the whole grid.
                setChoiceMode(0);
                EventLogger.logEvent(ProjectsGalleryActivity.this,
                        new AnalyticEventGenerator.ProjectSelectionDoneEvent("copy", wrappers.size()));
            }
        };
        copyProjects.execute();
    }

    /**
     * Request user to provide new project name.
     *
     * @param project project to be renamed.
     */
    private void showRenameDialog(final Project project, boolean request) {
        // Returns early when state may already be saved, because showing a fragment then would
        // fail.
        if (stopped || getSupportFragmentManager() == null) {
            return;
        }
        String tag = "renameDialog";
        RenameDialog dialog = (RenameDialog) getSupportFragmentManager().findFragmentByTag(tag);
        if (dialog == null) {
            dialog = new RenameDialog();
        }
        // A null project means nothing is selected, so a dialog fragment left from before is
        // closed.
        if (project == null && dialog.isAdded()) {
            dialog.dismiss();
        } else if (project != null) {
            Bundle args = dialog.getArguments();
            if (args == null) {
                args = new Bundle();
            }
            args.putString("changedName", project.getName());
            args.putBoolean("showDialogTitle", true);
            args.putString("dialogTitle", getString(R.string.gen_rename));
            args.putBoolean("dialogTitleCanBeEmpty", true);
            // A restored fragment keeps its own arguments and the bundle is filled in place; a new
            // fragment gets the fresh bundle.
            if (dialog.getArguments() == null) {
                dialog.setArguments(args);
            }
            dialog.setListener(new RenameDialog.RenameListener() {
                @Override
                public void onRenamed(String projectName) {
                    // The new name is applied straight to the Project object shared with the list.
                    project.setName(projectName);
                    setChoiceMode(0);
                    EventLogger.logEvent(ProjectsGalleryActivity.this,
                            new AnalyticEventGenerator.ProjectSelectionDoneEvent("rename", 1));
                    openedDialog = OpenedDialog.NONE;
                }

                @Override
                public void onCancelled() {
                    openedDialog = OpenedDialog.NONE;
                }
            });
            // Only a real request shows the dialog and records RENAME; the onStart path just
            // re-attaches the listener.
            if (request) {
                dialog.show(getSupportFragmentManager(), tag);
                openedDialog = OpenedDialog.RENAME;
            }
        }
    }

    /**
     * Removes the given projects from the list and deletes their files unless the user undoes it.
     *
     * @param wrappers projects to be deleted.
     */
    private void deleteProjects(final List<ProjectWrapper> wrappers) {
        // A full copy of the list, taken before removal, lets undo restore every project in its
        // original order.
        final List<ProjectWrapper> backup = new ArrayList<>(projectWrappers);

        for (ProjectWrapper wrapper : wrappers) {
            wrapper.selected = false;
            // Removal uses ProjectWrapper's equals, which it does not override, so it matches
            // these exact instances; that holds because the wrappers come from this same list.
            projectWrappers.remove(wrapper);
        }
        galleryAdapter.notifyDataSetChanged();
        setChoiceMode(0);
        snackbar = Snackbar.make(projectList, R.string.gallery_deleted, Snackbar.LENGTH_LONG);
        View view = snackbar.getView();
        view.setBackgroundColor(ContextCompat.getColor(ProjectsGalleryActivity.this, R.color.snackbar_background));
        // Assumes the snackbar's view uses FrameLayout layout params; the width, height and
        // bottom-center gravity come from resources.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.width = getResources().getDimensionPixelSize(R.dimen.snackbar_width);
        params.height = getResources().getDimensionPixelSize(R.dimen.snackbar_height);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        view.setLayoutParams(params);
        TextView textView = (TextView) view.findViewById(R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(ProjectsGalleryActivity.this, R.color.snackbar_text));
        EventLogger.logEvent(ProjectsGalleryActivity.this,
                new AnalyticEventGenerator.ProjectSelectionDoneEvent("delete", wrappers.size()));
        snackbar.setAction(R.string.gallery_undo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undo restores the list in memory. The dismiss callback then sees the action
                // event and keeps the files.
                projectWrappers.clear();
                projectWrappers.addAll(backup);
                galleryAdapter.notifyDataSetChanged();
            }
        });
        snackbar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);
                // Every other way of dismissing the snackbar (timeout, swipe, or a manual dismiss
                // when a drawing opens) removes the project directories from disk.
                if (event != DISMISS_EVENT_ACTION) {
                    for (ProjectWrapper wrapper : wrappers) {
                        // Delete project
                        FileUtils.deleteRecursively(wrapper.project.getDirectory());
                    }
                }
            }
        });
        snackbar.show();
    }

    /**
     * Request user's approval before attempt to delete projects represented by given wrappers ids.
     *
     * @param wrappers projects to be deleted.
     */
    private void confirmDelete(final List<ProjectWrapper> wrappers) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(getResources().getString(R.string.delete_from_gallery))
                .setMessage(getResources().getString(R.string.delete_from_gallery_permanently))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.gen_delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        deleteProjects(wrappers);
                        openedDialog = OpenedDialog.NONE;
                        dialog.cancel();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.gen_cancel), new DialogInterface.OnClickListener() {
                    // Both buttons clear openedDialog, so onStart does not bring the confirmation
                    // back.
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        openedDialog = OpenedDialog.NONE;
                    }
                });
        // Kept in a field so onPause can dismiss it, and recorded as DELETE so it can be reshown.
        confirmDialog = adb.create();
        confirmDialog.show();
        openedDialog = OpenedDialog.DELETE;
    }

    @Override
    public void onSave(Size size, String type) {
        // Called by the canvas size dialog on large screens; the SelectCanvasSizeActivity path
        // uses request code 2 instead.
        saveCanvasSize(size, type);
    }

    @Override
    public void onCreateNewProject() {
        source = "project_gallery";
        createNewProject(canvasSize);
    }

    @Override
    public void onProjectClick(int position) {
        // Browsing opens the clicked project. In selection mode the click toggles selection
        // instead; deselecting the last selected project is logged and returns to mode 0 through
        // the count check below.
        if (choiceMode == 0) {
            openProject(projectWrappers.get(position).project);
        } else {
            if (countSelected() == 1 && projectWrappers.get(position).selected) {
                EventLogger.logEvent(ProjectsGalleryActivity.this,
                        new AnalyticEventGenerator.ProjectSelectionDoneEvent("deselect", 1));
            }
            toggleSelection(position);
        }
        // For example, with one project selected and that project clicked again, the count drops
        // to 0 and the gallery returns to browsing.
        setChoiceMode(countSelected() == 0 ? 0 : 1);
        galleryAdapter.notifyItemChanged(position + 1);
    }

    @Override
    public void onProjectLongClick(int position) {
        // Outside selection mode a long click selects one project. Inside it, it selects every
        // project after the closest selected one at or before the clicked index, through the
        // clicked index.
        if (choiceMode == 0) {
            toggleSelection(position);
            galleryAdapter.notifyItemChanged(position + 1);
        } else {
            int last = findPreviousSelected(position);
            // Example: index 2 selected, long click on 5. findPreviousSelected returns 2, so
            // indices 3 to 5 get selected, and the refresh starts at position 3 covering 5 - 2 + 1
            // = 4 positions.
            selectRange(last + 1, position);
            galleryAdapter.notifyItemRangeChanged(last + 1, position - last + 1);
        }
        setChoiceMode(1);
    }

    @Override
    public void onCanvasSizeClick() {
        // Large screens pick the size in a dialog fragment; smaller ones open an activity whose
        // result returns under code 2.
        if (FileUtils2.isLargeScreen(this)) {
            if (!canvasSizeDialog.isAdded()) {
                canvasSizeDialog.setSelectedSize(canvasSize);
                canvasSizeDialog.setListener(this);
                canvasSizeDialog.show(getSupportFragmentManager(), "chooseCanvasSize");
            }
        } else {
            Intent intent = new Intent(this, SelectCanvasSizeActivity.class);
            intent.putExtra("selectedSize", canvasSize);
            startActivityForResult(intent, 2);
        }
    }

    /**
     * Returns null when the id is not in the loaded list.
     */
    private Project findProject(String projectID) {
        int found = indexOfProject(projectID);
        return found >= 0 ? projectWrappers.get(found).project : null;
    }

    /**
     * Linear search for the first wrapper whose project id matches, comparing with
     * TextUtils.equals so a null id is handled. Returns -1 when none matches. The list must
     * already be loaded.
     */
    private int indexOfProject(String projectID) {
        int found = -1;
        for (int i = 0; i < projectWrappers.size(); ++i) {
            if (TextUtils.equals(projectID, projectWrappers.get(i).project.getId())) {
                found = i;
                break;
            }
        }
        return found;
    }

    /**
     * Returns the first selected project in list order, and only in selection mode; otherwise
     * null.
     */
    private Project getSelectedProject() {
        if (choiceMode != 0) {
            for (ProjectWrapper wrapper : projectWrappers) {
                if (wrapper.selected) {
                    return wrapper.project;
                }
            }
        }
        return null;
    }

    /**
     * Scans backwards from the given index, including that index. If nothing is selected there or
     * earlier, it returns 0.
     */
    private int findPreviousSelected(int id) {
        for (int i = id; i >= 0; --i) {
            if (projectWrappers.get(i).selected) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Keeps list order; the capacity is sized for the case where every project is selected.
     */
    private List<ProjectWrapper> getSelectedWrappers() {
        List<ProjectWrapper> selectedWrappers = new ArrayList<>(projectWrappers.size());
        for (ProjectWrapper wrapper : projectWrappers) {
            if (wrapper.selected) {
                selectedWrappers.add(wrapper);
            }
        }
        return selectedWrappers;
    }

    private void toggleSelection(int id) {
        projectWrappers.get(id).selected = !projectWrappers.get(id).selected;
    }

    /**
     * Both bounds are inclusive; when from is greater than to, nothing changes.
     */
    private void selectRange(int from, int to) {
        for (int i = from; i <= to; ++i) {
            projectWrappers.get(i).selected = true;
        }
    }

    /**
     * Returns 0 before any projects are loaded, so toolbar and menu code can run early.
     */
    private int countSelected() {
        int selected = 0;
        if (projectWrappers != null) {
            for (ProjectWrapper wrapper : projectWrappers) {
                if (wrapper.selected) {
                    selected++;
                }
            }
        }
        return selected;
    }

    private void clearSelection() {
        if (projectWrappers != null) {
            for (ProjectWrapper wrapper : projectWrappers) {
                wrapper.selected = false;
            }
        }
    }

    /**
     * Pairs a project with its selection flag so selections survive recreation through the
     * saved-state bundle.
     */
    public static class ProjectWrapper implements Parcelable {

        public final Project project;
        public boolean selected;

        ProjectWrapper(Project project) {
            this(project, false);
        }

        ProjectWrapper(Project project, boolean selected) {
            this.project = project;
            this.selected = selected;
        }

        /**
         * Reads the fields in the same order writeToParcel writes them: the project first, then
         * one byte for the flag. The two methods must change together.
         */
        ProjectWrapper(Parcel in) {
            project = in.readParcelable(Project.class.getClassLoader());
            selected = in.readByte() != 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(project, flags);
            // The flag is stored as a single byte, 1 for selected and 0 otherwise; any non-zero
            // value reads back as selected.
            dest.writeByte((byte) (selected ? 1 : 0));
        }

        @SuppressWarnings("unused")
        public static final Creator<ProjectWrapper> CREATOR = new Creator<ProjectWrapper>() {
            @Override
            public ProjectWrapper createFromParcel(Parcel in) {
                return new ProjectWrapper(in);
            }

            @Override
            public ProjectWrapper[] newArray(int size) {
                return new ProjectWrapper[size];
            }
        };
    }
}
