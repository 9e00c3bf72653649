/*
 * Runs the drawing screen's tool bar: the tool buttons, undo and redo, the color picker, the layer
 * list, the symmetry popup, and the quick and full option panels for each tool category. In
 * onStart it takes the shared engine and tool libraries from the hosting DrawingActivity,
 * registers as their listener and pushes the remembered mode, symmetry, brush, shape, font and
 * pattern to the engine. Button handlers send Commands to the engine, and the engine's callbacks
 * update buttons, the color preview and the panels. Child fragment transactions depend on the
 * resumed flag, and collapsedWindowMap records which panel kind each category showed last.
 */
package garteto.brushpanel;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.databinding.DataBindingUtil;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.hdsldjjf.hfskfs.R;
import com.telnevia.artboard.activity.DrawingActivity;
import com.telnevia.artboard.analytics.AnalyticEventGenerator;
import com.telnevia.artboard.analytics.AnalyticsEvents;
import com.telnevia.artboard.analytics.EventLogger;
import com.renlenex.color_picker_lib.colorpicker.ColorData.ColorChangeListener;
import com.renlenex.color_picker_lib.colorpicker.ColorData.StringListener;
import com.renlenex.color_picker_lib.util.PaletteStore;
import com.renlenex.draw.engine.Command;
import com.renlenex.draw.engine.Configuration;
import com.renlenex.draw.engine.DrawEngine;
import com.renlenex.draw.engine.DrawingEngine;
import com.renlenex.draw.engine.brush.symmetry.SymmetryMode;
import com.renlenex.draw.engine.floodfill.ParameterGroup;
import com.renlenex.draw.engine.shape.ShapeModel;
import com.renlenex.draw.engine.state.layer.BackgroundLayerInfo;
import com.renlenex.draw.engine.state.layer.LayerInfo;
import com.renlenex.draw.util.Callback2;
import garteto.databinding.EditorPanelBaseBinding;
import garteto.brush.Brush2;
import garteto.picker.ColorPickerFragment;
import garteto.drawui.AppUtils;
import garteto.drawui.BrushResources;
import garteto.text.FontFamily;
import garteto.library.BrushManager;
import garteto.library.FontLibrary;
import garteto.library.PatternManager;
import garteto.library.ShapeLibrary;
import garteto.library.ToolUsage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class DrawingMainFragment extends BaseToolFragment implements DrawingEngine.SizeListener,
        DrawingEngine.TransformListener, DrawingEngine.EditListener, DrawingEngine.EngineListener,
        DrawingEngine.ModeListener, DrawingEngine.ShapeListener, DrawingEngine.TouchListener,
        BrushManager.BrushListener, PatternManager.PatternListener, FontLibrary.Listener, ShapeLibrary.Listener {

    /**
     * Bundle keys for the symmetry mode, center and rotation. onSaveInstanceState writes them,
     * onCreate reads them back and onStart reapplies them to the engine.
     */
    private static final String ACTIVE_SYMMETRY_KEY = "active_symmetry";
    private static final String SYMMETRY_CENTER_X_KEY = "symmetry_center_x";
    private static final String SYMMETRY_CENTER_Y_KEY = "symmetry_center_y";
    private static final String SYMMETRY_ROTATION_KEY = "symmetry_rotation";
    private static final String COLLAPSED_WINDOW_MAP_KEY = "collapsed_window_map";
    /**
     * Fragment tags for the panels in the two panel containers. restorePanelsForMode finds the
     * panels by these tags after recreation, and updateToolHighlight maps a tag back to a tool
     * button.
     */
    private static final String BRUSH_PANEL_COLLAPSED_TAG = "brush_control_panel_collapsed";
    private static final String BRUSH_PANEL_EXPANDED_TAG = "brush_control_panel_expanded";
    private static final String FILL_PANEL_COLLAPSED_TAG = "fill_control_panel_collapsed";
    private static final String FILL_PANEL_EXPANDED_TAG = "fill_control_panel_expanded";
    private static final String TEXT_PANEL_COLLAPSED_TAG = "text_control_panel_collapsed";
    private static final String TEXT_PANEL_EXPANDED_TAG = "text_control_panel_expanded";
    private static final String SHAPE_PANEL_COLLAPSED_TAG = "shape_control_panel_collapsed";
    private static final String SHAPE_PANEL_EXPANDED_TAG = "shape_control_panel_expanded";
    private static final String CATEGORY_NAME_KEY = "category_name";
    /**
     * Values stored in collapsedWindowMap: quick library, quick settings, full library, full
     * settings. The text, fill and shape code uses the bare numbers 0 to 3 in the same order, and
     * for shape, 2 opens no panel.
     */
    private static final int BRUSH_QUICK_LIBRARY = 0;
    private static final int BRUSH_QUICK_SETTINGS = 1;
    private static final int BRUSH_FULL_LIBRARY = 2;
    private static final int BRUSH_FULL_SETTINGS = 3;
    /**
     * Analytics trigger strings. The values ending in _OPEN go into a close event to name the
     * panel opened in its place. The plain names tell a show method which panel the call came
     * from.
     */
    private static final String QUICK_LIBRARY_OPEN = "quick_library_open";
    private static final String QUICK_SETTINGS_OPEN = "quick_settings_open";
    private static final String FULL_LIBRARY_OPEN = "full_library_open";
    private static final String FULL_SETTINGS_OPEN = "full_settings_open";
    private static final String QUICK_LIBRARY = "quick_library";
    private static final String QUICK_SETTINGS = "quick_settings";
    private static final String FULL_LIBRARY = "full_library";
    private static final String FULL_SETTINGS = "full_settings";
    /**
     * Triggers passed to sendMainMenuItemClick for a tool button tap, a back press and a tap
     * outside the panels. MAIN_MENU marks panels opened from the tool bar itself.
     */
    private static final String MAIN_MENU_ITEM_CLICK = "main_menu_item_click";
    private static final String BACK_BUTTON_CLICK = "back_button_click";
    private static final String OUTER_TAP = "outer_tap";
    private static final String MAIN_MENU = "main_menu";
    private static final String TOGGLE_LAYER_LIST_PANEL_ACTIVATED_KEY = "toggle_layer_list_panel_Activated";
    /**
     * Argument keys for the color picker. ACTIVE_COLOR_KEY and PALETTE_ID_KEY are also project
     * value keys for the color and the last palette.
     */
    private static final String ACTIVE_COLOR_KEY = "activeColor";
    private static final String PREVIOUS_COLOR_KEY = "previousColor";
    private static final String ACTIVE_COLOR_HUE_KEY = "activeColorHue";
    private static final String PALETTE_ID_KEY = "paletteID";
    private static final String SHOW_BRUSH_PREVIEW_SHAPE = "show_brush_preview_shape";
    /**
     * Project key for the drawing mode's string form. onModeChanged writes it and onViewCreated
     * reads the same literal back.
     */
    private static final String DRAWING_MODE_KEY = "drawingMode";
    /**
     * Saved-state key that records the locked-layer dialog was showing, so onViewStateRestored can
     * show it again.
     */
    private static final String IS_LEYR_LOCKED_ALERT_DIALOG_OPEN = "is_leyr_locked_alert_dialog_open";
    /**
     * Category names. Brush, eraser and smudge are also group names given to the brush manager.
     * Brush, text, fill and shape are the only keys of collapsedWindowMap.
     */
    private static final String BRUSH_KEY = "brush";
    private static final String ERASER_KEY = "eraser";
    private static final String SMUDGE_KEY = "smudge";
    private static final String TEXT_KEY = "text";
    private static final String FILL_KEY = "fill";
    private static final String SHAPE_KEY = "shape";
    /**
     * Tag value of the root view in the large layout. With it, panels slide from the left and the
     * layer list margin is left alone; otherwise panels slide from the bottom.
     */
    private static final String LARGE_LAYOUT = "large-layout";

    /**
     * Last panel index shown for each category key. It starts at 0 for all four keys unless
     * restored, and every show...Panel method writes it. Reading a missing key unboxes null and
     * throws, so eraser and smudge must be mapped to the brush key first.
     */
    private HashMap<String, Integer> collapsedWindowMap;

    /**
     * Color shown in the preview and sent to the engine. onSizeChanged overwrites it with values
     * from the engine and the picker.
     */
    private int activeColor = Color.BLUE;
    /**
     * Holds the picker's percent value, which goes back to the picker as the hue under
     * ACTIVE_COLOR_HUE_KEY.
     */
    private float brushWidth = 240.0F;
    /**
     * Symmetry picked in the popup, plus the center and rotation that onTouchMoved reports. A null
     * mode means no symmetry, and onTouchEnded clears it.
     */
    private SymmetryMode symmetryMode;
    private PointF symmetryCenter;
    private float symmetryRotation;

    private EditorPanelBaseBinding binding;
    /**
     * Only one collapsed and one expanded panel are tracked. Showing one kind removes the other in
     * the same transaction.
     */
    private BaseToolFragment collapsedPanel;
    private BaseToolFragment expandedPanel;

    /**
     * Managers taken from the activity in onStart. brushState is set to null again in onStop,
     * which is why its uses check for null.
     */
    private BrushManager brushState;
    private PatternManager fillState;
    private FontLibrary textState;
    private ShapeLibrary shapeState;
    private ToolUsage drawSession;
    /**
     * Set in onStart and set to null in onStop. Callbacks and button handlers check it before
     * sending Commands.
     */
    private DrawingEngine engine;

    /**
     * Current and previous category names. Analytics use them, and strokes are counted under
     * categoryName.
     */
    private String categoryName;
    private String previousCategoryName;

    private View colorButton;
    private View brushButton;
    private View eraserButton;
    private View smudgeButton;
    private View textButton;
    private View shapeButton;
    private View floodFillButton;
    private ImageButton toolsButton;
    private View toggleLayersButton;
    private View insertImageButton;
    private View colorPreview;

    private View verticalSymButton;
    private View horizontalSymButton;
    private View horVerSymButton;
    private View kaleidoscopeSymButton;

    private ImageButton undoButton;
    private ImageButton redoButton;

    private PopupWindow symmetryPopup;

    private ColorPickerFragment colorPickerFragment;
    private LayerListFragment layerListFragment;
    private BackHandlingFragment layerOptionsFragment;

    /**
     * Last mode the engine reported, or the mode restored from the project. The tool buttons read
     * it to decide whether pending shapes must be committed first.
     */
    private DrawingEngine.Mode drawingMode;
    private Configuration configuration;

    /**
     * True from onViewStateRestored or onResume until onPause or onSaveInstanceState. Panel and
     * picker transactions are skipped while it is false, because committing after the state is
     * saved throws.
     */
    private boolean resumed;
    private boolean showBrushPreview;
    /**
     * Tracks whether the engine has symmetry on. consumesBack uses it to turn symmetry off on a
     * back press.
     */
    private boolean symmetryActive;
    /**
     * Whether the user left the layer list shown. applyPanelVisibility reapplies it to the toggle
     * button.
     */
    private boolean layerListPanelActive;
    private boolean layerLockedDialogOpen;

    /**
     * Brush id, shape icon name and tool name reported in analytics events. brushName is null
     * while the text or fill tool is active.
     */
    private String brushName;
    private String shapeName;
    private String toolName;

    // Analytics related
    private String drawingId;
    /**
     * Session timing in nanoseconds. onResume stamps the start, pauseSessionTimer adds the elapsed
     * span to sessionLength, and sessionLength survives recreation through the saved state.
     */
    private long sessionStartNanos;
    private long pauseTimeNanos;
    private long sessionLength;
    /**
     * Analytics label sets for the active and the previously active category, taken from
     * AppUtils.getAnalyticsEvents.
     */
    private AnalyticsEvents currentToolInfo;
    private AnalyticsEvents previousToolInfo;
    /**
     * Scratch list for sendFullSettingsClose, emptied after each event.
     */
    private List<HashMap> savedSettingsMaps = new ArrayList<>();

    /**
     * Receives changes from the picker. The color goes through onSizeChanged, which sets
     * activeColor and the preview, and percent is kept in brushWidth. Only when released is false
     * is the color sent to the engine, stored in the project and the brush group selected.
     * activeColor changes only when the preview view exists; otherwise the engine gets the old
     * color.
     */
    private ColorChangeListener colorChangeListener = new ColorChangeListener() {
        @Override
        public void onColorValuesChanged(int color, float percent, boolean alphaEdited, boolean hueSeekBarPressed, boolean released) {
            brushWidth = percent;
            onSizeChanged(color);
            if (!released) {
                if (engine != null) {
                    engine.applyCommand(Command.setColor(activeColor));
                }
                if (configuration.hasProject()) {
                    configuration.getProject().putValue(ACTIVE_COLOR_KEY, String.valueOf(activeColor));
                }
                if (brushState != null) {
                    brushState.setActiveGroup(BRUSH_KEY);
                }
            }
        }
    };

    /**
     * Reuses child fragments that the manager restored, or creates new ones, then wires the picker
     * callbacks and restores fields from the saved bundle. layerOptionsFragment stays null when
     * its container is empty.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager childFragmentManager = getChildFragmentManager();

        layerListFragment = (LayerListFragment) childFragmentManager.findFragmentById(R.id.layer_list_fragment_container);
        if (layerListFragment == null) {
            layerListFragment = new LayerListFragment();
        }
        colorPickerFragment = (ColorPickerFragment) childFragmentManager.findFragmentById(R.id.color_picker_container);
        if (colorPickerFragment == null) {
            colorPickerFragment = new ColorPickerFragment();
        }
        layerOptionsFragment = (BackHandlingFragment) getChildFragmentManager()
                .findFragmentById(R.id.layer_options_fragment_container);

        // The activity is cast to DrawingActivity here and elsewhere, so any other host fails with
        // a ClassCastException.
        drawingId = ((DrawingActivity) getActivity()).getDrawSessionId();

        colorPickerFragment.setColorListener(colorChangeListener);
        // When the picker reports a hex string while the fragment is resumed, the picker's back
        // stack entry is popped. cancelEyeDropper then shows the eye dropper again, and an eye
        // dropper event carrying that string is logged.
        colorPickerFragment.setPickerSettings(new StringListener() {
            @Override
            public void onStringChanged(String hexColor) {
                if (resumed) {
                    getChildFragmentManager().popBackStack();
                    cancelEyeDropper();
                    EventLogger.logEvent(getActivity(), new AnalyticEventGenerator.EyeDropperEvent(drawingId,
                            ((DrawingActivity) getActivity()).getConfiguration().getProject().getId(), hexColor));
                }
            }
        });
        // Closing from inside the picker removes it directly instead of popping the back stack.
        colorPickerFragment.setCloseListener(new ColorPickerFragment.CloseListener() {
            @Override
            public void onClose() {
                if (resumed) {
                    getChildFragmentManager().beginTransaction()
                            .remove(colorPickerFragment)
                            .commit();
                }
            }
        });
        // the palette chosen last is kept in the project, which toggleColorPicker hands back
        colorPickerFragment.setPaletteChangeListener(new ColorPickerFragment.PaletteChangeListener() {
            @Override
            public void onPaletteChanged(String paletteId) {
                if (configuration != null && configuration.hasProject()) {
                    configuration.getProject().putValue(PALETTE_ID_KEY, paletteId);
                }
            }
        });
        colorPickerFragment.setPaletteCallback(new ColorPickerFragment.PaletteCallback() {
            @Override
            public void onPaletteSelected(String fileName) {
                sendModifyPalette(fileName, "create");
            }

            @Override
            public void onPaletteRenamed(String fileName) {
                sendModifyPalette(fileName, "delete");
            }

            @Override
            public void onPaletteDeleted(String fileName) {
                sendModifyPalette(fileName, "copy");
            }

            @Override
            public void onPaletteDuplicated(String fileName) {
                sendModifyPalette(fileName, "rename");
            }
        });
        // Logs that the palette library was opened, for the current session and project.
        colorPickerFragment.setDoneListener(new ColorPickerFragment.DoneListener() {
            @Override
            public void onDone() {
                DrawingActivity drawingActivity = (DrawingActivity) getActivity();
                EventLogger.logEvent(getActivity(),
                        new AnalyticEventGenerator.PaletteLibraryOpenEvent(drawingActivity.getDrawSessionId(),
                                drawingActivity.getConfiguration().getProject().getId()));
            }
        });

        // Each saved value is read only if its key exists. The center needs both coordinates, or
        // it stays null and the engine gets a null center.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(COLLAPSED_WINDOW_MAP_KEY)) {
                collapsedWindowMap = (HashMap<String, Integer>) savedInstanceState.getSerializable(COLLAPSED_WINDOW_MAP_KEY);
            }
            if (savedInstanceState.containsKey(ACTIVE_SYMMETRY_KEY)) {
                symmetryMode = (SymmetryMode) savedInstanceState.getSerializable(ACTIVE_SYMMETRY_KEY);
            }
            if (savedInstanceState.containsKey(SYMMETRY_CENTER_X_KEY) && savedInstanceState.containsKey(SYMMETRY_CENTER_Y_KEY)) {
                symmetryCenter = new PointF(savedInstanceState.getFloat(SYMMETRY_CENTER_X_KEY),
                        savedInstanceState.getFloat(SYMMETRY_CENTER_Y_KEY));
            }

            if (savedInstanceState.containsKey(SYMMETRY_ROTATION_KEY)) {
                symmetryRotation = savedInstanceState.getFloat(SYMMETRY_ROTATION_KEY);
            }

            // With no saved state, the brush category is the starting one.
            categoryName = savedInstanceState.getString(CATEGORY_NAME_KEY);
            layerListPanelActive = savedInstanceState.getBoolean(TOGGLE_LAYER_LIST_PANEL_ACTIVATED_KEY);
            sessionLength = savedInstanceState.getLong("session_length");
        } else {
            categoryName = BRUSH_KEY;
        }
        currentToolInfo = AppUtils.getAnalyticsEvents(categoryName);

        // Default: every category starts on its quick library, index 0.
        if (collapsedWindowMap == null) {
            collapsedWindowMap = new HashMap<>(3);
            collapsedWindowMap.put(BRUSH_KEY, 0);
            collapsedWindowMap.put(TEXT_KEY, 0);
            collapsedWindowMap.put(FILL_KEY, 0);
            collapsedWindowMap.put(SHAPE_KEY, 0);
        }
    }

    /**
     * Saves symmetry, panel indices, category, layer list flag, session length and the dialog
     * flag. Clearing resumed here stops panel transactions from committing after the state is
     * saved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable(COLLAPSED_WINDOW_MAP_KEY, collapsedWindowMap);
        savedInstanceState.putSerializable(ACTIVE_SYMMETRY_KEY, symmetryMode);
        if (symmetryCenter != null) {
            savedInstanceState.putFloat(SYMMETRY_CENTER_X_KEY, symmetryCenter.x);
            savedInstanceState.putFloat(SYMMETRY_CENTER_Y_KEY, symmetryCenter.y);
        }

        savedInstanceState.putFloat(SYMMETRY_ROTATION_KEY, symmetryRotation);
        savedInstanceState.putString(CATEGORY_NAME_KEY, categoryName);
        savedInstanceState.putBoolean(TOGGLE_LAYER_LIST_PANEL_ACTIVATED_KEY, layerListPanelActive);
        savedInstanceState.putLong("session_length", sessionLength);
        savedInstanceState.putSerializable(IS_LEYR_LOCKED_ALERT_DIALOG_OPEN, layerLockedDialogOpen);
        resumed = false;
    }

    /**
     * Sets resumed again. If the locked-layer dialog was showing, it is shown again, but its Apply
     * button can only force the pending shapes onto the locked layer, because the action that
     * first opened it is not saved.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        resumed = true;

        // re-show "layer is locked" dialog if it was open
        if (savedInstanceState != null) {
            layerLockedDialogOpen = savedInstanceState.getBoolean(IS_LEYR_LOCKED_ALERT_DIALOG_OPEN);
            if (layerLockedDialogOpen) {
                showLockedLayerDialog(new Runnable() {
                    @Override
                    public void run() {
                        if (engine != null) {
                            engine.applyCommand(Command.applyShapes(true, null));
                        }
                    }
                });
            }
        }
    }

    /**
     * Fetches the shared objects from the activity, registers for engine and brush events, then
     * sends the engine this fragment's remembered state. The callbacks of the query Commands
     * update the mode, color preview and undo/redo buttons.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The activity getters differ from the field types: getProjectStorage returns the
        // BrushManager, getPresetStore the ToolUsage, getAssetManager the FontLibrary,
        // getTextureManager the PatternManager and getBrushManager the ShapeLibrary.
        brushState = ((DrawingActivity) getActivity()).getProjectStorage();
        if (brushState != null) {
            brushState.addListener(this);
            toolName = brushState.getActiveBrushName();
            brushName = brushState.getActiveBrushId();
        }
        drawSession = ((DrawingActivity) getActivity()).getPresetStore();
        textState = ((DrawingActivity) getActivity()).getAssetManager();
        fillState = ((DrawingActivity) getActivity()).getTextureManager();
        shapeState = ((DrawingActivity) getActivity()).getBrushManager();
        engine = ((DrawingActivity) getActivity()).getDrawingEngine();
        if (engine != null) {
            engine.addModeListener(this);
            engine.addSizeListener(this);
            engine.addEditListener(this);
            engine.addTransformListener(this);
            engine.addTouchListener(this);
            engine.addShapeListener(this);
            engine.setListener(this);
            // A mode read from the project in onViewCreated is pushed before the engine's mode is
            // queried.
            if (drawingMode != null) {
                engine.applyCommand(Command.setMode(drawingMode));
            }
            engine.applyCommand(Command.getMode(new Callback2<DrawingEngine.Mode>() {
                @Override
                public void accept(DrawingEngine.Mode arg) {
                    if (engine != null) {
                        // Image editing and layer transform modes are not resumed: the engine goes
                        // back to brush painting with the active brush. Any other reported mode is
                        // handled by onModeChanged.
                        if (arg == DrawingEngine.Mode.IMAGE_EDITING || arg == DrawingEngine.Mode.LAYER_TRANSFORM_EDITING) {
                            engine.applyCommand(Command.setMode(DrawingEngine.Mode.BRUSH_PAINTING));
                            if (brushState != null) {
                                engine.applyCommand(Command.setBrush(brushState.getActiveBrush()));
                            }
                        } else {
                            onModeChanged(arg);
                        }
                    }
                }
            }));
            // The engine's current color becomes activeColor and the preview color through
            // onSizeChanged.
            engine.applyCommand(Command.getColor(new Callback2<Integer>() {
                @Override
                public void accept(Integer arg) {
                    onSizeChanged(arg);
                }
            }));
            engine.applyCommand(Command.canUndo(new Callback2<Boolean>() {
                @Override
                public void accept(Boolean canUndo) {
                    undoButton.setEnabled(canUndo);
                }
            }));

            engine.applyCommand(Command.canRedo(new Callback2<Boolean>() {
                @Override
                public void accept(Boolean canRedo) {
                    redoButton.setEnabled(canRedo);
                }
            }));

            // Symmetry saved before recreation is reapplied with its center and rotation, and
            // marked active without waiting for a callback.
            if (symmetryMode != null) {
                engine.applyCommand(Command.setSymmetry(symmetryMode, symmetryCenter, symmetryRotation, null));
                symmetryActive = true;
            }
            // The active brush, selected shape, font with its blend mode, and pattern are pushed
            // so the engine matches the libraries.
            if (brushState != null) {
                engine.applyCommand(Command.setBrush(brushState.getActiveBrush()));
            }
            if (shapeState != null) {
                engine.applyCommand(Command.setShape(shapeState.getSelectedShape()));
            }
            if (textState != null) {
                engine.applyCommand(Command.setTextBrushFontData(textState.getSelectedFont()));
                engine.applyCommand(Command.setTextBrushBlendMode(textState.getBlendMode()));
            }
            if (fillState != null) {
                engine.applyCommand(Command.setFillPattern(fillState.getActivePattern()));
            }
        }
    }

    /**
     * Registers for pattern, font and shape library changes once. The brush manager and engine
     * listeners are added in onStart and removed in onStop instead.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((DrawingActivity) getActivity()).getTextureManager().addListener(this);
        ((DrawingActivity) getActivity()).getAssetManager().addListener(this);
        ((DrawingActivity) getActivity()).getBrushManager().addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    /**
     * Closes any expanded panel and the color picker, enables the tool bar and starts a new timing
     * span.
     */
    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        applyPanelVisibility(true, true);

        sessionStartNanos = System.nanoTime();
    }

    /**
     * Waits for the next layout pass and removes itself so it runs once. If the symmetry popup is
     * showing, it is reopened so it sits against the tools button's new position.
     */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final View root = getView();
        if (root != null) {
            root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (symmetryPopup != null && symmetryPopup.isShowing()) {
                        symmetryPopup.dismiss();
                        showSymmetryPopup(toolsButton);
                    }
                }
            });
        }
    }

    /**
     * Unregisters from the engine and the brush manager and drops both references. The pattern,
     * font and shape library listeners stay registered. Timing pauses until the next onResume.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (engine != null) {
            engine.removeModeListener(this);
            engine.removeSizeListener(this);
            engine.removeEditListener(this);
            engine.removeTransformListener(this);
            engine.removeTouchListener(this);
            engine.removeShapeListener(this);
            engine = null;
        }

        if (brushState != null) {
            brushState.removeListener(this);
            brushState = null;
        }
        textState = null;

        pauseSessionTimer();
    }

    /**
     * Inflates the layout through data binding. applyPanelVisibility later calls setEnabled on the
     * binding to enable or disable the tool bar.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = (EditorPanelBaseBinding) DataBindingUtil.inflate(inflater, R.layout.fragment_drawing_main_screen, container, false);
        binding.setEnabled(true);
        binding.setTitle(((DrawingActivity) getActivity()).fromSource);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);

        // Next button: once the engine reports the layer count, a draw-done event is logged. The
        // tool bar is disabled at once, the save preview opening is logged, and control passes to
        // the activity.
        view.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (engine != null && drawSession != null) {
                    engine.applyCommand(Command.getLayerCount(new Callback2<Integer>() {
                        @Override
                        public void accept(Integer arg) {
                            sendDrawDoneEvent("next_button", arg);
                        }
                    }));
                }
                applyPanelVisibility(false, true);
                EventLogger.logEvent(getActivity(), new AnalyticEventGenerator.SaveSharePreviewPageOpenEvent(((DrawingActivity) getActivity())
                        .getConfiguration().getProject().getId()));
                ((DrawingActivity) getActivity()).done(v);
            }
        });
        // Close button: logs the draw-done event the same way with the back_button source, logs
        // the gallery opening and lets the activity handle the exit.
        view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (engine != null && drawSession != null) {
                    engine.applyCommand(Command.getLayerCount(new Callback2<Integer>() {
                        @Override
                        public void accept(Integer arg) {
                            sendDrawDoneEvent("back_button", arg);
                        }
                    }));
                }
                EventLogger.logEvent(getActivity(), new AnalyticEventGenerator.ProjectGalleryOpenEvent("draw_back_click"));
                ((DrawingActivity) getActivity()).handleExit();
            }
        });
        // Reads back the mode that onModeChanged stored. An empty value means brush painting, and
        // a string that is not an enum name makes valueOf throw. drawingMode must be set before
        // restorePanelsForMode, which switches on it.
        configuration = ((DrawingActivity) getActivity()).getConfiguration();
        if (configuration.hasProject()) {
            String modeString = configuration.getProject().getValue("drawingMode");
            drawingMode = TextUtils.isEmpty(modeString) ? DrawingEngine.Mode.BRUSH_PAINTING : DrawingEngine.Mode.valueOf(modeString);
            // Picks up panels that the fragment manager restored by tag, so later removal and
            // highlighting act on them.
            restorePanelsForMode();
        }

        colorButton = view.findViewById(R.id.btn_color);

        brushButton = view.findViewById(R.id.btn_brush);
        eraserButton = view.findViewById(R.id.btn_eraser);
        smudgeButton = view.findViewById(R.id.btn_smudge);
        textButton = view.findViewById(R.id.btn_text);
        floodFillButton = view.findViewById(R.id.btn_floodFill);
        shapeButton = view.findViewById(R.id.btn_shape);
        toolsButton = (ImageButton) view.findViewById(R.id.btn_tools);
        insertImageButton = view.findViewById(R.id.btn_insert_image);

        toggleLayersButton = view.findViewById(R.id.btn_toggle_layers_panel);

        colorPreview = view.findViewById(R.id.color_preview);

        // Undo and redo start disabled until the engine answers the canUndo and canRedo queries
        // sent in onStart.
        undoButton = (ImageButton) view.findViewById(R.id.btn_undo);
        undoButton.setEnabled(false);
        redoButton = (ImageButton) view.findViewById(R.id.btn_redo);
        redoButton.setEnabled(false);

        // Closes both panels, then opens or closes the picker.
        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideOpenPanels();
                toggleColorPicker();
            }
        });

        // In shape mode, pending shapes are committed first, with the locked-layer dialog if
        // needed, and the tool changes only after that. The eraser, smudge, text and fill buttons
        // use the same wrapper.
        brushButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (drawingMode == DrawingEngine.Mode.SHAPE) {
                    runWhenShapeCommitted(new Runnable() {
                        @Override
                        public void run() {
                            selectBrushTool(view, BRUSH_KEY);
                        }
                    });
                } else {
                    selectBrushTool(view, BRUSH_KEY);
                }
            }
        });

        eraserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (drawingMode == DrawingEngine.Mode.SHAPE) {
                    runWhenShapeCommitted(new Runnable() {
                        @Override
                        public void run() {
                            selectBrushTool(view, ERASER_KEY);
                        }
                    });
                } else {
                    selectBrushTool(view, ERASER_KEY);
                }
            }
        });

        smudgeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (drawingMode == DrawingEngine.Mode.SHAPE) {
                    runWhenShapeCommitted(new Runnable() {
                        @Override
                        public void run() {
                            selectBrushTool(view, SMUDGE_KEY);
                        }
                    });
                } else {
                    selectBrushTool(view, SMUDGE_KEY);
                }
            }
        });

        textButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (drawingMode == DrawingEngine.Mode.SHAPE) {
                    runWhenShapeCommitted(new Runnable() {
                        @Override
                        public void run() {
                            selectTextTool();
                        }
                    });
                } else {
                    selectTextTool();
                }
            }
        });

        floodFillButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (drawingMode == DrawingEngine.Mode.SHAPE) {
                    runWhenShapeCommitted(new Runnable() {
                        @Override
                        public void run() {
                            selectFillTool();
                        }
                    });
                } else {
                    selectFillTool();
                }
            }
        });

        // Tapping shape while it is already selected closes the open panels, or reopens the last
        // shape panel if none was open. Choosing shape from another tool opens the shape panel of
        // the kind the previous mode's category showed. Example: with the brush quick settings (1)
        // open, the shape sliders appear.
        shapeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (shapeButton.isSelected()) {
                    if (!hideOpenPanels()) {
                        restoreShapePanel(SHAPE_KEY);
                    } else {
                        sendMainMenuItemClick(MAIN_MENU_ITEM_CLICK, categoryName, false, currentToolInfo, currentToolInfo);
                    }
                } else {
                    previousCategoryName = categoryName;
                    categoryName = SHAPE_KEY;
                    previousToolInfo = currentToolInfo;
                    currentToolInfo = AppUtils.getAnalyticsEvents(categoryName);
                    if (hasOpenPanel()) {
                        sendMainMenuItemClick(MAIN_MENU_ITEM_CLICK, previousCategoryName, false, previousToolInfo, currentToolInfo);
                    }
                    restoreShapePanel(modeToCategory(drawingMode));
                    // The engine switches to shape mode with the library's selected shape, and the
                    // analytics names follow that shape.
                    if (engine != null && shapeState != null) {
                        engine.applyCommand(Command.setMode(DrawingEngine.Mode.SHAPE));
                        engine.applyCommand(Command.setShape(shapeState.getSelectedShape()));
                        toolName = shapeState.getActiveItemName();
                        shapeName = shapeState.getShape(toolName).getIconName();
                    }
                }
            }
        });

        // Shows, hides or first adds the layer list with a slide, and records the choice in
        // layerListPanelActive. Nothing happens while the fragment is not resumed.
        toggleLayersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (resumed) {
                    FragmentManager fragmentManager = getChildFragmentManager();
                    if (layerListFragment.isAdded()) {
                        if (layerListFragment.isHidden()) {
                            fragmentManager.beginTransaction()
                                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right)
                                    .show(layerListFragment)
                                    .commit();
                            setLayerListVisible(true);
                        } else {
                            fragmentManager.beginTransaction()
                                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right)
                                    .hide(layerListFragment)
                                    .commit();
                            setLayerListVisible(false);
                        }
                    } else {
                        if (!layerListFragment.isAdded()) {
                            fragmentManager.beginTransaction()
                                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right)
                                    .add(R.id.layer_list_fragment_container, layerListFragment)
                                    .commit();
                        } else {
                            AppUtils.reattachFragment(fragmentManager, layerListFragment);
                        }
                        setLayerListVisible(true);
                    }
                }
            }
        });

        // Undo and redo send the Command and log a history action with the matching label.
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (engine != null) {
                    engine.applyCommand(Command.undo());
                    EventLogger.logEvent(getActivity(), new AnalyticEventGenerator.HistoryActionEvent(drawingId,
                            ((DrawingActivity) getActivity()).getConfiguration().getProject().getId(), "undo"));
                }
            }
        });

        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (engine != null) {
                    engine.applyCommand(Command.redo());
                    EventLogger.logEvent(getActivity(), new AnalyticEventGenerator.HistoryActionEvent(drawingId,
                            ((DrawingActivity) getActivity()).getConfiguration().getProject().getId(), "redo"));
                }
            }
        });

        // The insert button is disabled while the image picker is open, so it cannot launch twice.
        // onActivityResult enables it again for request code 0, whatever the result.
        insertImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getView() != null) {
                    getView().findViewById(R.id.btn_insert_image).setEnabled(false);
                }
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), 0);
            }
        });
        // Built after toolsButton is found, because the setup adds the button's click listener.
        setupSymmetryPopup();
        final CharSequence tag = (CharSequence) view.getTag();
        // Without the large-layout tag, the collapsed panel sits under the layer list, so adding a
        // panel raises the list's bottom margin to the collapsed panel height. hideOpenPanels sets
        // it back to 0.
        if (!TextUtils.equals(LARGE_LAYOUT, tag)) {
            final View layerListContainer = view.findViewById(R.id.layer_list_fragment_container);
            ViewGroup collapsedOptionsContainer = (ViewGroup) view.findViewById(R.id.tool_collapsed_options_fragment_container);
            collapsedOptionsContainer.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                @Override
                public void onChildViewAdded(View parent, View child) {
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) layerListContainer.getLayoutParams();
                    lp.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.collapsed_tool_options_fragment_height);
                }

                @Override
                public void onChildViewRemoved(View parent, View child) {
                }
            });
        }
    }

    /**
     * Layer options and the expanded panel are always checked. The collapsed panel, symmetry and
     * color picker get the back press only if nothing before them consumed it. A panel first gets
     * its own consumesBack and is removed only if it declines. Returns whether the press was
     * consumed.
     */
    @Override
    public boolean consumesBack() {
        boolean consumeBack = false;
        FragmentManager fragmentManager = getChildFragmentManager();
        if (layerOptionsFragment != null && layerOptionsFragment.isAdded()) {
            // The layer options fragment is removed only when its own back handling returns true;
            // either way the press counts as consumed.
            if (layerOptionsFragment.onBackPressed()) {
                fragmentManager.beginTransaction()
                        .remove(layerOptionsFragment)
                        .commit();
                layerOptionsFragment = null;
            }
            consumeBack = true;
        }
        if (expandedPanel != null && expandedPanel.isAdded()) {
            sendMainMenuItemClick(BACK_BUTTON_CLICK, categoryName, false, currentToolInfo, currentToolInfo);
            consumeBack = expandedPanel.consumesBack();
            if (!consumeBack) {
                fragmentManager.beginTransaction()
                        .remove(expandedPanel)
                        .commit();
                expandedPanel = null;
                consumeBack = true;
            }
            updateToolHighlight();
        }
        if (!consumeBack && collapsedPanel != null && collapsedPanel.isAdded()) {
            sendMainMenuItemClick(BACK_BUTTON_CLICK, categoryName, false, currentToolInfo, currentToolInfo);
            consumeBack = collapsedPanel.consumesBack();
            if (!consumeBack) {
                fragmentManager.beginTransaction()
                        .remove(collapsedPanel)
                        .commit();
                collapsedPanel = null;
                consumeBack = true;
            }
            updateToolHighlight();
        }

        // Turning symmetry off consumes the press. symmetryActive is cleared when the engine's
        // callback arrives, not at once.
        if (!consumeBack && symmetryActive) {
            if (engine != null) {
                engine.applyCommand(Command.setSymmetry(null, null, 0, new Callback2<Boolean>() {
                    @Override
                    public void accept(Boolean arg) {
                        symmetryActive = false;
                    }
                }));
                consumeBack = true;
            }
        }

        if (!consumeBack && colorPickerFragment.isAdded()) {
            fragmentManager.beginTransaction().remove(colorPickerFragment).commit();
            consumeBack = true;
        }

        return consumeBack;
    }

    /**
     * Links the panel fields to the fragments found by tag for the current mode. Other modes leave
     * both fields unchanged, and a field is null when no panel has that tag.
     */
    private void restorePanelsForMode() {
        switch (drawingMode) {
            case BRUSH_PAINTING:
                collapsedPanel = (BaseToolFragment) getChildFragmentManager().findFragmentByTag(BRUSH_PANEL_COLLAPSED_TAG);
                expandedPanel = (BaseToolFragment) getChildFragmentManager().findFragmentByTag(BRUSH_PANEL_EXPANDED_TAG);
                break;
            case TEXT:
                collapsedPanel = (BaseToolFragment) getChildFragmentManager().findFragmentByTag(TEXT_PANEL_COLLAPSED_TAG);
                expandedPanel = (BaseToolFragment) getChildFragmentManager().findFragmentByTag(TEXT_PANEL_EXPANDED_TAG);
                break;
            case FLOOD_FILL:
                collapsedPanel = (BaseToolFragment) getChildFragmentManager().findFragmentByTag(FILL_PANEL_COLLAPSED_TAG);
                expandedPanel = (BaseToolFragment) getChildFragmentManager().findFragmentByTag(FILL_PANEL_EXPANDED_TAG);
                break;
            case SHAPE:
                collapsedPanel = (BaseToolFragment) getChildFragmentManager().findFragmentByTag(SHAPE_PANEL_COLLAPSED_TAG);
                expandedPanel = (BaseToolFragment) getChildFragmentManager().findFragmentByTag(SHAPE_PANEL_EXPANDED_TAG);
                break;
        }
    }

    /**
     * Asks the engine how many shapes are pending; engine must be set. In shape mode with at least
     * one pending, the shapes are applied without forcing, and the callback says whether the layer
     * is locked. Then Apply forces the shapes and runs the action, and Cancel runs nothing, so the
     * tool stays. Otherwise the action runs at once.
     */
    private void runWhenShapeCommitted(final Runnable action) {
        engine.applyCommand(Command.getShapesCount(new Callback2<Integer>() {
            @Override
            public void accept(Integer arg) {
                // if there are shapes pending
                if (drawingMode != null && drawingMode == DrawingEngine.Mode.SHAPE && engine != null && arg > 0) {
                    engine.applyCommand(Command.applyShapes(false, new Callback2<Boolean>() {
                        @Override
                        public void accept(Boolean isLayerLocked) {
                            if (isLayerLocked) {
                                showLockedLayerDialog(new Runnable() {
                                    @Override
                                    public void run() {
                                        engine.applyCommand(Command.applyShapes(true, null));
                                        action.run();
                                    }
                                });
                            } else {
                                action.run();
                            }

                        }
                    }));
                } else {
                    action.run();
                }
            }
        }));
    }

    /**
     * Shows the "layer is locked" dialog and runs onYesClick when the user applies.
     */
    private void showLockedLayerDialog(final Runnable onYesClick) {
        // Not cancelable, so only its two buttons close it. The open flag is set after show and
        // cleared by either button, and onSaveInstanceState stores it.
        new AlertDialog.Builder(getContext())
                .setMessage(getResources().getString(R.string.active_layer_locked_permission))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.gen_apply), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onYesClick.run();
                        layerLockedDialogOpen = false;
                        dialog.dismiss();
                    }
                }).setNegativeButton(getResources().getString(R.string.gen_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        layerLockedDialogOpen = false;
                        dialog.dismiss();
                    }
                }).show();
        layerLockedDialogOpen = true;
    }

    /**
     * Removes the expanded panel, logging an outer-tap close event, and removes the color picker
     * while resumed. The collapsed panel stays.
     */
    private void closeExpandedOptions() {
        FragmentManager fragmentManager = getChildFragmentManager();
        if (expandedPanel != null && expandedPanel.isAdded()) {
            sendMainMenuItemClick(OUTER_TAP, categoryName, false, currentToolInfo, currentToolInfo);
            fragmentManager.beginTransaction()
                    .remove(expandedPanel)
                    .commit();
            expandedPanel = null;
        }

        if (resumed) {
            if (colorPickerFragment != null && colorPickerFragment.isAdded()) {
                fragmentManager.beginTransaction().remove(colorPickerFragment).commit();
            }
        }

        updateToolHighlight();
    }

    /**
     * While resumed, removes both panels and reports whether either was showing. Callers take
     * false to mean the tool was tapped with nothing open, and reopen its last panel. When not
     * resumed it changes nothing and returns false.
     */
    public boolean hideOpenPanels() {
        boolean hasChanged = false;
        if (resumed) {
            FragmentManager fragmentManager = getChildFragmentManager();

            if (expandedPanel != null && expandedPanel.isAdded()) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();

                View root = getView();
                if (root != null) {
                    CharSequence tag = (CharSequence) root.getTag();
                    if (TextUtils.equals(LARGE_LAYOUT, tag)) {
                        transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left);
                    } else {
                        transaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
                    }
                }
                transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
                transaction.remove(expandedPanel);
                transaction.commit();
                expandedPanel = null;
                hasChanged = true;
            }

            if (collapsedPanel != null && collapsedPanel.isAdded()) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();

                View root = getView();
                if (root != null) {
                    CharSequence tag = (CharSequence) root.getTag();
                    if (TextUtils.equals(LARGE_LAYOUT, tag)) {
                        transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left);
                    } else {
                        transaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
                        // Undoes the margin that the hierarchy listener in onViewCreated added to
                        // the layer list.
                        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) root.findViewById(R.id.layer_list_fragment_container)
                                .getLayoutParams();
                        lp.bottomMargin = 0;
                    }
                }
                transaction.remove(collapsedPanel);
                transaction.commit();
                collapsedPanel = null;
                hasChanged = true;
            }

            updateToolHighlight();
        }
        return hasChanged;
    }

    private boolean hasOpenPanel() {
        return (expandedPanel != null && expandedPanel.isAdded()) ||
                (collapsedPanel != null && collapsedPanel.isAdded());
    }

    /**
     * Maps an engine mode to its category key. Image editing, layer transform and any other mode
     * give an empty string.
     */
    private String modeToCategory(DrawingEngine.Mode mode) {
        String category = "";
        switch (mode) {
            case BRUSH_PAINTING:
                category = BRUSH_KEY;
                break;
            case TEXT:
                category = TEXT_KEY;
                break;
            case FLOOD_FILL:
                category = FILL_KEY;
                break;
            case SHAPE:
                category = SHAPE_KEY;
                break;
        }

        return category;
    }

    /**
     * Reopens the panel kind stored for the given key: 0 library, 1 quick settings, 2 full
     * library, 3 full settings. The key chooses the index, not the panel, so tool switches pass
     * the previous mode's category to carry the same panel kind over.
     */
    private void restoreTextPanel(String category) {
        int currentWindow = collapsedWindowMap.get(category);

        switch (currentWindow) {
            case 0:
                showTextLibraryPanel(MAIN_MENU, false);
                break;
            case 1:
                showTextCollapsedPanel((TextView) null, MAIN_MENU, false);
                break;
            case 2:
                showTextExpandedPanel(true, MAIN_MENU);
                break;
            case 3:
                showTextSettingsPanel(MAIN_MENU);
                break;
        }
    }

    /**
     * Index 2 has no shape panel of its own, so it only closes the expanded panel.
     */
    private void restoreShapePanel(String category) {
        int currentWindow = collapsedWindowMap.get(category);

        switch (currentWindow) {
            case 0:
                showShapeCollapsedPanel(null, MAIN_MENU, false);
                break;
            case 1:
                showShapeCollapsedSliders(null, null, null, MAIN_MENU, false);
                break;
            case 2:
                hideExpandedPanel();
                break;
            case 3:
                showShapeExpandedSliders(null, null, null, MAIN_MENU);
                break;
        }
    }

    /**
     * Example: leaving text with its full library (2) open calls this with the text key and shows
     * the expanded fill pattern panel.
     */
    private void restoreFillPanel(String category) {
        int currentWindow = collapsedWindowMap.get(category);

        switch (currentWindow) {
            case 0:
                showFillCollapsedPanel((List<View>) null, MAIN_MENU, false);
                break;
            case 1:
                showFillCollapsedSliders(null, null, null, MAIN_MENU, false);
                break;
            case 2:
                showFillExpandedPanel(null, true, MAIN_MENU);
                break;
            case 3:
                showFillExpandedSliders(null, null, null, MAIN_MENU);
                break;
        }
    }

    /**
     * Same mapping with named indices. Views passed as null add no shared elements.
     */
    private void restoreBrushPanel(String category) {
        int currentWindow = collapsedWindowMap.get(category);

        switch (currentWindow) {
            case BRUSH_QUICK_LIBRARY:
                showBrushLibraryPanel((ImageView) null, MAIN_MENU, false, false);
                break;
            case BRUSH_QUICK_SETTINGS:
                showBrushCollapsedPanel((ImageView) null, (View) null, (View) null, MAIN_MENU, false);
                break;
            case BRUSH_FULL_LIBRARY:
                showBrushSettingsPanel(true, MAIN_MENU);
                break;
            case BRUSH_FULL_SETTINGS:
                showBrushExpandedPanel((View) null, (View) null, MAIN_MENU);
                break;
        }
    }

    /**
     * While resumed, removes the expanded panel with a slide toward its side, commits even when
     * nothing was removed, and closes the color picker.
     */
    private void hideExpandedPanel() {
        if (resumed) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            View root = getView();
            if (root != null) {
                CharSequence tag = (CharSequence) root.getTag();
                if (TextUtils.equals(LARGE_LAYOUT, tag)) {
                    if (expandedPanel != null && expandedPanel.isAdded()) {
                        transaction.setCustomAnimations(R.anim.fade_in, R.anim.slide_out_left);
                    }
                } else {
                    if (expandedPanel != null && expandedPanel.isAdded()) {
                        transaction.setCustomAnimations(R.anim.fade_in, R.anim.slide_out_bottom);
                    }
                }
            }
            if (expandedPanel != null) {
                transaction.remove(expandedPanel);
                expandedPanel = null;
                updateToolHighlight();
            }
            transaction.commit();
            updateToolHighlight();
            if (colorPickerFragment.isAdded()) {
                getChildFragmentManager().beginTransaction().remove(colorPickerFragment).commit();
            }
        }
    }

    /**
     * While resumed, puts panel into the collapsed container under panelTag and removes any
     * expanded panel in the same transaction. When replacing an expanded panel, the new panel
     * fades in while the old one slides out. On small layouts, swapping collapsed panels has no
     * animation; otherwise the panel slides in. The color picker is closed afterwards.
     */
    private void showCollapsedPanel(BaseToolFragment panel, List<View> sharedViews, String panelTag) {
        if (resumed) {
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            View root = getView();
            if (root != null) {
                CharSequence tag = (CharSequence) root.getTag();
                if (TextUtils.equals(LARGE_LAYOUT, tag)) {
                    if (expandedPanel != null && expandedPanel.isAdded()) {
                        transaction.setCustomAnimations(R.anim.fade_in, R.anim.slide_out_left);
                    } else {
                        transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.fade_out);
                    }
                } else {
                    if (expandedPanel != null && expandedPanel.isAdded()) {
                        transaction.setCustomAnimations(R.anim.fade_in, R.anim.slide_out_bottom);
                    } else if (collapsedPanel != null && collapsedPanel.isAdded()) {
                        transaction.setCustomAnimations(0, 0);// null panel change
                    } else {
                        transaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.fade_out);
                    }
                }
            }
            if (expandedPanel != null) {
                transaction.remove(expandedPanel);
                expandedPanel = null;
                updateToolHighlight();
            }
            collapsedPanel = panel;
            transaction.replace(R.id.tool_collapsed_options_fragment_container, collapsedPanel, panelTag);
            if (sharedViews != null) {
                for (View view : sharedViews) {
                    // Each view is paired with its transition name so the shared element animates
                    // into the new panel.
                    transaction.addSharedElement(view, ViewCompat.getTransitionName(view));
                }
            }
            transaction.commit();
            updateToolHighlight();
            if (colorPickerFragment.isAdded()) {
                getChildFragmentManager().beginTransaction().remove(colorPickerFragment).commit();
            }
        }
    }

    /**
     * While resumed, removes any collapsed panel and puts panel into the expanded container; the
     * replace is skipped when that instance is already added. On small layouts, one expanded panel
     * replacing another slides left to right when closeEffectSelector is true, and right to left
     * otherwise.
     */
    private void showExpandedPanel(BaseToolFragment panel, List<View> sharedViews, String panelTag, boolean closeEffectSelector) {
        if (resumed) {
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            View root = getView();
            if (root != null) {
                CharSequence tag = (CharSequence) root.getTag();
                if (TextUtils.equals(LARGE_LAYOUT, tag)) {
                    if (collapsedPanel != null && collapsedPanel.isAdded()) {
                        transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.fade_out);
                    } else if (expandedPanel != null && expandedPanel.isAdded()) {
                        transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
                    } else {
                        transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.fade_out);
                    }
                } else {
                    if (collapsedPanel != null && collapsedPanel.isAdded()) {
                        transaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.fade_out);
                    } else if (expandedPanel != null && expandedPanel.isAdded()) {
                        if (closeEffectSelector) {
                            transaction.setCustomAnimations(R.anim.slide_in_left_no_fade, R.anim.slide_out_right_no_fade);
                        } else {
                            transaction.setCustomAnimations(R.anim.slide_in_right_no_fade, R.anim.slide_out_left_no_fade);
                        }
                    } else {
                        transaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.fade_out);
                    }
                }
            }
            if (collapsedPanel != null) {
                transaction.remove(collapsedPanel);
                collapsedPanel = null;
            }
            expandedPanel = panel;
            if (!expandedPanel.isAdded()) {
                transaction.replace(R.id.tool_expanded_options_fragment_container, expandedPanel, panelTag);
            }
            if (sharedViews != null) {
                for (View view : sharedViews) {
                    transaction.addSharedElement(view, ViewCompat.getTransitionName(view));
                }
            }
            transaction.commit();
            updateToolHighlight();
            if (colorPickerFragment.isAdded()) {
                getChildFragmentManager().beginTransaction().remove(colorPickerFragment).commit();
            }
        }
    }

    /**
     * Records the quick library for the brush category before showing it, even if the fragment is
     * not resumed and nothing is shown. A close event goes to the panel being replaced: quick
     * settings always, the full library only if closedFromCategory. effectsPanel suppresses the
     * open event.
     */
    public void showBrushLibraryPanel(ImageView imageButton, String analyticsKey, boolean closedFromCategory, boolean effectsPanel) {
        collapsedWindowMap.put(BRUSH_KEY, BRUSH_QUICK_LIBRARY);

        List<View> sharedViews = new ArrayList<>();
        if (imageButton != null) {
            sharedViews.add(imageButton);
        }

        BrushListFragment fragment = new BrushListFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(SHOW_BRUSH_PREVIEW_SHAPE, showBrushPreview);

        fragment.setArguments(bundle);

        showCollapsedPanel(fragment, sharedViews, BRUSH_PANEL_COLLAPSED_TAG);

        if (QUICK_SETTINGS.equals(analyticsKey)) {
            sendQuickSettingsClose(QUICK_LIBRARY_OPEN, currentToolInfo);
        } else if (FULL_LIBRARY.equals(analyticsKey) && closedFromCategory) {
            sendFullLibraryClose(QUICK_LIBRARY_OPEN, currentToolInfo);
        }
        if (!effectsPanel) {
            sendQuickLibraryOpen(analyticsKey, currentToolInfo);
        }
    }

    /**
     * Records and shows the brush quick settings. Shared elements move the given buttons into the
     * new panel. A library close is logged, or a full settings close when closed from the
     * category.
     */
    public void showBrushCollapsedPanel(ImageView libraryButton, View settingsButton, View showFillButton, String analyticsKey, boolean fullSettingsClosedFromCategory) {
        collapsedWindowMap.put(BRUSH_KEY, BRUSH_QUICK_SETTINGS);

        List<View> sharedViews = new ArrayList<>();
        if (libraryButton != null) {
            sharedViews.add(libraryButton);
        }
        if (settingsButton != null) {
            sharedViews.add(settingsButton);
        }
        if (showFillButton != null) {
            sharedViews.add(showFillButton);
        }

        BrushOptionsFragment fragment = new BrushOptionsFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean(SHOW_BRUSH_PREVIEW_SHAPE, showBrushPreview);

        fragment.setArguments(bundle);

        showCollapsedPanel(fragment, sharedViews, BRUSH_PANEL_COLLAPSED_TAG);

        if (QUICK_LIBRARY.equals(analyticsKey)) {
            sendQuickLibraryClose(QUICK_SETTINGS_OPEN, currentToolInfo);
        } else if (FULL_SETTINGS.equals(analyticsKey) && fullSettingsClosedFromCategory) {
            sendFullSettingsClose(QUICK_SETTINGS_OPEN, currentToolInfo);
        }

        sendQuickSettingsOpen(analyticsKey, currentToolInfo);
    }

    /**
     * Records full settings (3) and shows the expanded brush options. The panel it replaces, quick
     * settings or full library, is logged as closed.
     */
    public void showBrushExpandedPanel(View button, View shrinkButton, String analyticsKey) {
        collapsedWindowMap.put(BRUSH_KEY, BRUSH_FULL_SETTINGS);

        List<View> sharedViews = new ArrayList<>();
        if (button != null) {
            sharedViews.add(button);
        }
        if (shrinkButton != null) {
            sharedViews.add(shrinkButton);
        }
        showExpandedPanel(new BrushOptionsFragment2(), sharedViews, BRUSH_PANEL_EXPANDED_TAG, false);

        if (QUICK_SETTINGS.equals(analyticsKey)) {
            sendQuickSettingsClose(FULL_SETTINGS_OPEN, currentToolInfo);
        } else if (FULL_LIBRARY.equals(analyticsKey)) {
            sendFullLibraryClose(FULL_SETTINGS_OPEN, currentToolInfo);
        }

        sendFullSettingsOpen(analyticsKey, currentToolInfo);
    }

    /**
     * Records index 2 and shows the expanded brush list. closeEffectSelector sets the slide
     * direction when it replaces another expanded panel.
     */
    public void showBrushSettingsPanel(boolean closeEffectSelector, String analyticsKey) {
        collapsedWindowMap.put(BRUSH_KEY, BRUSH_FULL_LIBRARY);

        showExpandedPanel(new ExpandedBrushListFragment(), null, BRUSH_PANEL_EXPANDED_TAG, closeEffectSelector);

        if (QUICK_LIBRARY.equals(analyticsKey)) {
            sendQuickLibraryClose(FULL_LIBRARY_OPEN, currentToolInfo);
        } else if (FULL_SETTINGS.equals(analyticsKey)) {
            sendFullSettingsClose(FULL_LIBRARY_OPEN, currentToolInfo);
        }
        sendFullLibraryOpen(analyticsKey, currentToolInfo);
    }

    /**
     * Text counterpart of the brush quick library, index 0, with no shared elements.
     */
    public void showTextLibraryPanel(String analyticsKey, boolean closeFromCategory) {
        collapsedWindowMap.put(TEXT_KEY, 0);

        showCollapsedPanel(new TextListFragment(), null, TEXT_PANEL_COLLAPSED_TAG);

        if (QUICK_SETTINGS.equals(analyticsKey)) {
            sendQuickSettingsClose(QUICK_LIBRARY_OPEN, currentToolInfo);
        } else if (FULL_LIBRARY.equals(analyticsKey) && closeFromCategory) {
            sendFullLibraryClose(QUICK_LIBRARY_OPEN, currentToolInfo);
        }

        sendQuickLibraryOpen(analyticsKey, currentToolInfo);
    }

    /**
     * Text full library, index 2, shown in the expanded container.
     */
    public void showTextExpandedPanel(boolean closeEffectSelector, String analyticsKey) {
        collapsedWindowMap.put(TEXT_KEY, 2);

        showExpandedPanel(new TextListPanel(), null, TEXT_PANEL_EXPANDED_TAG, closeEffectSelector);

        if (QUICK_LIBRARY.equals(analyticsKey)) {
            sendQuickLibraryClose(FULL_LIBRARY_OPEN, currentToolInfo);
        } else if (FULL_SETTINGS.equals(analyticsKey)) {
            sendFullSettingsClose(FULL_LIBRARY_OPEN, currentToolInfo);
        }
        sendFullLibraryOpen(analyticsKey, currentToolInfo);
    }

    /**
     * Text quick settings, index 1. The tapped text view, if given, is a shared element.
     */
    public void showTextCollapsedPanel(TextView textButton, String analyticsKey, boolean fullPanelCloseFromCategory) {
        collapsedWindowMap.put(TEXT_KEY, 1);

        List<View> sharedViews = new ArrayList<>();
        if (textButton != null) {
            sharedViews.add(textButton);
        }
        showCollapsedPanel(new TextOptionsFragment(), sharedViews, TEXT_PANEL_COLLAPSED_TAG);

        if (QUICK_LIBRARY.equals(analyticsKey)) {
            sendQuickLibraryClose(QUICK_SETTINGS_OPEN, currentToolInfo);
        } else if (FULL_SETTINGS.equals(analyticsKey) && fullPanelCloseFromCategory) {
            sendFullSettingsClose(QUICK_SETTINGS_OPEN, currentToolInfo);
        }
        sendQuickSettingsOpen(analyticsKey, currentToolInfo);
    }

    /**
     * Text full settings, index 3.
     */
    public void showTextSettingsPanel(String analyticsKey) {
        collapsedWindowMap.put(TEXT_KEY, 3);

        showExpandedPanel(new TextOptionsFragment2(), null, TEXT_PANEL_EXPANDED_TAG, false);

        if (QUICK_SETTINGS.equals(analyticsKey)) {
            sendQuickSettingsClose(FULL_SETTINGS_OPEN, currentToolInfo);
        } else if (FULL_LIBRARY.equals(analyticsKey)) {
            sendFullLibraryClose(FULL_SETTINGS_OPEN, currentToolInfo);
        }
        sendFullSettingsOpen(analyticsKey, currentToolInfo);
    }

    /**
     * Fill quick library, index 0. The caller supplies the shared views directly.
     */
    public void showFillCollapsedPanel(List<View> sharedViews, String analyticsKey, boolean fullSettingsClosedFromCategory) {
        collapsedWindowMap.put(FILL_KEY, 0);

        showCollapsedPanel(new FillPatternListFragment(), sharedViews, FILL_PANEL_COLLAPSED_TAG);

        if (QUICK_SETTINGS.equals(analyticsKey)) {
            sendQuickSettingsClose(QUICK_LIBRARY_OPEN, currentToolInfo);
        } else if (FULL_LIBRARY.equals(analyticsKey) && fullSettingsClosedFromCategory) {
            sendFullLibraryClose(QUICK_LIBRARY_OPEN, currentToolInfo);
        }

        sendQuickLibraryOpen(analyticsKey, currentToolInfo);
    }

    /**
     * Fill full library, index 2.
     */
    public void showFillExpandedPanel(List<View> sharedViews, boolean closeEffectSelector, String analyticsKey) {
        collapsedWindowMap.put(FILL_KEY, 2);

        showExpandedPanel(new FillPatternPanel(), sharedViews, FILL_PANEL_EXPANDED_TAG, closeEffectSelector);

        if (QUICK_LIBRARY.equals(analyticsKey)) {
            sendQuickLibraryClose(FULL_LIBRARY_OPEN, currentToolInfo);
        } else if (FULL_SETTINGS.equals(analyticsKey)) {
            sendFullSettingsClose(FULL_LIBRARY_OPEN, currentToolInfo);
        }
        sendFullLibraryOpen(analyticsKey, currentToolInfo);
    }

    /**
     * Fill quick settings, index 1. The library button and both seek bars animate across as shared
     * elements.
     */
    public void showFillCollapsedSliders(ImageView libraryButton, SeekBar scaleSeekBar, SeekBar opacitySeekBar, String analyticsKey, boolean fullSettingsClosedFromCategory) {
        collapsedWindowMap.put(FILL_KEY, 1);

        List<View> sharedViews = new ArrayList<>();
        if (libraryButton != null) {
            sharedViews.add(libraryButton);
        }
        if (scaleSeekBar != null) {
            sharedViews.add(scaleSeekBar);
        }
        if (opacitySeekBar != null) {
            sharedViews.add(opacitySeekBar);
        }
        showCollapsedPanel(new FillPatternOptionsFragment(), sharedViews, FILL_PANEL_COLLAPSED_TAG);

        if (QUICK_LIBRARY.equals(analyticsKey)) {
            sendQuickLibraryClose(QUICK_SETTINGS_OPEN, currentToolInfo);
        } else if (FULL_SETTINGS.equals(analyticsKey) && fullSettingsClosedFromCategory) {
            sendFullSettingsClose(QUICK_SETTINGS_OPEN, currentToolInfo);
        }

        sendQuickSettingsOpen(analyticsKey, currentToolInfo);
    }

    /**
     * Fill full settings, index 3, with the same shared-element pattern.
     */
    public void showFillExpandedSliders(ImageView textureButton, SeekBar tintSeekBar, SeekBar alphaSeekBar, String analyticsKey) {
        collapsedWindowMap.put(FILL_KEY, 3);

        List<View> sharedViews = new ArrayList<>();
        if (textureButton != null) {
            sharedViews.add(textureButton);
        }
        if (tintSeekBar != null) {
            sharedViews.add(tintSeekBar);
        }
        if (alphaSeekBar != null) {
            sharedViews.add(alphaSeekBar);
        }
        showExpandedPanel(new FillPatternOptionsPanel(), sharedViews, FILL_PANEL_EXPANDED_TAG, false);

        if (QUICK_SETTINGS.equals(analyticsKey)) {
            sendQuickSettingsClose(FULL_SETTINGS_OPEN, currentToolInfo);
        } else if (FULL_LIBRARY.equals(analyticsKey)) {
            sendFullLibraryClose(FULL_SETTINGS_OPEN, currentToolInfo);
        }

        sendFullSettingsOpen(analyticsKey, currentToolInfo);
    }

    /**
     * Shape quick library, index 0.
     */
    public void showShapeCollapsedPanel(List<View> sharedViews, String analyticsKey, boolean fullSettingsClosedFromCategory) {
        collapsedWindowMap.put(SHAPE_KEY, 0);

        showCollapsedPanel(new ShapeListPagerFragment(), sharedViews, SHAPE_PANEL_COLLAPSED_TAG);

        if (QUICK_SETTINGS.equals(analyticsKey)) {
            sendQuickSettingsClose(QUICK_LIBRARY_OPEN, currentToolInfo);
        } else if (FULL_LIBRARY.equals(analyticsKey) && fullSettingsClosedFromCategory) {
            sendFullLibraryClose(QUICK_LIBRARY_OPEN, currentToolInfo);
        }

        sendQuickLibraryOpen(analyticsKey, currentToolInfo);
    }


    /**
     * Shape full settings, index 3. Nothing records index 2 for shapes.
     */
    public void showShapeExpandedSliders(ImageView shapeButton, SeekBar tintSeekBar, SeekBar alphaSeekBar, String analyticsKey) {
        collapsedWindowMap.put(SHAPE_KEY, 3);

        List<View> sharedViews = new ArrayList<>();
        if (shapeButton != null) {
            sharedViews.add(shapeButton);
        }
        if (tintSeekBar != null) {
            sharedViews.add(tintSeekBar);
        }
        if (alphaSeekBar != null) {
            sharedViews.add(alphaSeekBar);
        }
        showExpandedPanel(new ShapeOptionsPanel(), sharedViews, SHAPE_PANEL_EXPANDED_TAG, false);

        if (QUICK_SETTINGS.equals(analyticsKey)) {
            sendQuickSettingsClose(FULL_SETTINGS_OPEN, currentToolInfo);
        } else if (FULL_LIBRARY.equals(analyticsKey)) {
            sendFullLibraryClose(FULL_SETTINGS_OPEN, currentToolInfo);
        }

        sendFullSettingsOpen(analyticsKey, currentToolInfo);
    }

    /**
     * Shape quick settings, index 1. onShapeAdded also calls it, with a null key so no close event
     * is sent.
     */
    public void showShapeCollapsedSliders(ImageView shapeButton, SeekBar tintSeekBar, SeekBar alphaSeekBar, String analyticsKey, boolean fullSettingsClosedFromCategory) {
        collapsedWindowMap.put(SHAPE_KEY, 1);

        List<View> sharedViews = new ArrayList<>();
        if (shapeButton != null) {
            sharedViews.add(shapeButton);
        }
        if (tintSeekBar != null) {
            sharedViews.add(tintSeekBar);
        }
        if (alphaSeekBar != null) {
            sharedViews.add(alphaSeekBar);
        }
        showCollapsedPanel(new ShapeOptionsFragment(), sharedViews, SHAPE_PANEL_COLLAPSED_TAG);

        if (QUICK_LIBRARY.equals(analyticsKey)) {
            sendQuickLibraryClose(QUICK_SETTINGS_OPEN, currentToolInfo);
        } else if (FULL_SETTINGS.equals(analyticsKey) && fullSettingsClosedFromCategory) {
            sendFullSettingsClose(QUICK_SETTINGS_OPEN, currentToolInfo);
        }

        sendQuickSettingsOpen(analyticsKey, currentToolInfo);
    }

    /**
     * Reuses a LayerOptionsFragment already in the container, or creates one. The target id goes
     * into the fragment's existing argument bundle when it has one, so a reused fragment sees it
     * without setArguments. dimEnabled is true except in the large layout, and stays unset with no
     * root view. The replace goes on the back stack.
     */
    public void showLayerOptions(List<LayerInfo> layers, UUID layerUuid, LayerOptionsFragment.LayerOptionsListener listener) {
        FragmentManager fragmentManager = getChildFragmentManager();
        final View root = getView();
        final CharSequence layoutTag = root != null ? (CharSequence) root.getTag() : null;
        Fragment currentFragment = fragmentManager.findFragmentById(R.id.layer_options_fragment_container);
        LayerOptionsFragment destinationFragment;
        if (currentFragment == null) {
            destinationFragment = new LayerOptionsFragment();
        } else if (currentFragment instanceof LayerOptionsFragment) {
            destinationFragment = (LayerOptionsFragment) currentFragment;
        } else {
            destinationFragment = null;
        }

        if (destinationFragment == null) {
            destinationFragment = new LayerOptionsFragment();
        }

        Bundle args = destinationFragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putSerializable("targetLayerId", layerUuid);

        if (root != null) {
            args.putBoolean("dimEnabled", !TextUtils.equals(LARGE_LAYOUT, layoutTag));
        }

        layerOptionsFragment = destinationFragment;
        setLayerOptionsListener(listener);
        destinationFragment.setLayers(layers);
        if (destinationFragment.getArguments() == null) {
            destinationFragment.setArguments(args);
        }
        fragmentManager.beginTransaction()
                .replace(R.id.layer_options_fragment_container, destinationFragment)
                .addToBackStack(null)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    /**
     * Only a LayerOptionsFragment takes the listener; a BackgroundFragment in that slot is passed
     * over.
     */
    public void setLayerOptionsListener(LayerOptionsFragment.LayerOptionsListener listener) {
        if (layerOptionsFragment instanceof LayerOptionsFragment) {
            ((LayerOptionsFragment) layerOptionsFragment).setListener(listener);
        }
    }

    /**
     * While resumed, dismisses the eye dropper and shows background options in the layer options
     * container, reusing a BackgroundFragment already there. layerOptionsFragment then points at
     * it so consumesBack can close it.
     */
    public void showBackgroundOptions(BackgroundLayerInfo bgInfo) {
        if (resumed) {
            clearEngineState();
            FragmentManager fragmentManager = getChildFragmentManager();
            layerOptionsFragment = (BackHandlingFragment) getChildFragmentManager().findFragmentById(R.id.layer_options_fragment_container);
            BackgroundFragment optionsFragment = null;
            if (layerOptionsFragment != null && layerOptionsFragment instanceof BackgroundFragment) {
                optionsFragment = (BackgroundFragment) layerOptionsFragment;
            }

            if (optionsFragment == null) {
                optionsFragment = new BackgroundFragment();
            }
            optionsFragment.setBackgroundLayerInfo(bgInfo);
            fragmentManager.beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .replace(R.id.layer_options_fragment_container, optionsFragment)
                    .addToBackStack(null)
                    .commit();
            EventLogger.logEvent(getActivity(), new AnalyticEventGenerator.BackgroundOpenEvent(drawingId, ((DrawingActivity) getActivity())
                    .getConfiguration().getProject().getId()));
            layerOptionsFragment = optionsFragment;
        }
    }

    /**
     * Opens the grain list with the given texture selected, on the back stack under the
     * addTextureFragment tag. Unlike the panels, it does not check resumed.
     */
    public void showGrainPicker(String textureName) {
        Bundle args = new Bundle();
        args.putString("selectedGrain", textureName);
        GrainListFragment grainListFragment = new GrainListFragment();
        grainListFragment.setArguments(args);
        getChildFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.grain_list_frame, grainListFragment, "addTextureFragment")
                .addToBackStack(null)
                .commit();
    }

    /**
     * Tapping text while it is selected toggles the panels as other tools do. Choosing text
     * switches the category and labels and carries an open panel over as the same kind. It clears
     * brushName, so the display name is null, and sets the engine to text with the selected font
     * and blend mode. No panel opens if none was open.
     */
    private void selectTextTool() {
        if (textButton.isSelected()) {
            if (!hideOpenPanels()) {
                restoreTextPanel(TEXT_KEY);
            } else {
                sendMainMenuItemClick(MAIN_MENU_ITEM_CLICK, categoryName, false, currentToolInfo, currentToolInfo);
            }
        } else {
            previousCategoryName = categoryName;
            categoryName = TEXT_KEY;
            previousToolInfo = currentToolInfo;
            currentToolInfo = AppUtils.getAnalyticsEvents(categoryName);
            if (hasOpenPanel()) {
                sendMainMenuItemClick(MAIN_MENU_ITEM_CLICK, previousCategoryName, false, previousToolInfo, currentToolInfo);
                restoreTextPanel(modeToCategory(drawingMode));
            }
            brushName = null;
            if (engine != null && textState != null) {
                engine.applyCommand(Command.setMode(DrawingEngine.Mode.TEXT));
                engine.applyCommand(Command.setTextBrushFontData(textState.getSelectedFont()));
                engine.applyCommand(Command.setTextBrushBlendMode(textState.getBlendMode()));
                toolName = textState.getActiveFont().getName();
            }
        }
    }


    /**
     * Same flow for flood fill. toolName becomes the active pattern's name.
     */
    private void selectFillTool() {
        if (floodFillButton.isSelected()) {
            if (!hideOpenPanels()) {
                restoreFillPanel(FILL_KEY);
            } else {
                sendMainMenuItemClick(MAIN_MENU_ITEM_CLICK, categoryName, false, currentToolInfo, currentToolInfo);
            }
        } else {
            previousCategoryName = categoryName;
            categoryName = FILL_KEY;
            previousToolInfo = currentToolInfo;
            currentToolInfo = AppUtils.getAnalyticsEvents(categoryName);
            if (hasOpenPanel()) {
                sendMainMenuItemClick(MAIN_MENU_ITEM_CLICK, previousCategoryName, false, previousToolInfo, currentToolInfo);
                restoreFillPanel(modeToCategory(drawingMode));
            }
            brushName = null;
            if (engine != null && fillState != null) {
                engine.applyCommand(Command.setMode(DrawingEngine.Mode.FLOOD_FILL));
                engine.applyCommand(Command.setFillPattern(fillState.getActivePattern()));
                toolName = fillState.getActivePattern().getName();
            }
        }
    }

    /**
     * Shared by brush, eraser and smudge; newGroup is both the category key and the brush manager
     * group. The eye dropper is dismissed first.
     */
    private void selectBrushTool(View view, String newGroup) {
        clearEngineState();// make sure the eye dropper is dismissed

        previousCategoryName = categoryName;
        categoryName = newGroup;

        // Smudge disables and deselects the tools button and turns engine symmetry off; any other
        // group enables it.
        boolean enableSmudge = TextUtils.equals(newGroup, SMUDGE_KEY);
        toolsButton.setEnabled(!enableSmudge);
        toolsButton.setSelected(!enableSmudge);
        // symmetry is switched off for smudge
        if (engine != null && symmetryActive && enableSmudge) {
            engine.applyCommand(Command.setSymmetry(null, null, 0, new Callback2<Boolean>() {
                @Override
                public void accept(Boolean arg) {
                    symmetryActive = false;
                }
            }));
        }
        // view.isSelected means this tool is already active: close what is open, or reopen the
        // last brush panel if nothing was open.
        if (view.isSelected()) {
            if (!hideOpenPanels()) {
                restoreBrushPanel(BRUSH_KEY);
            } else {
                sendMainMenuItemClick(MAIN_MENU_ITEM_CLICK, newGroup, false, currentToolInfo, currentToolInfo);
            }
        } else {
            // The brush manager switches group first, so the brush sent to the engine below comes
            // from the new group.
            previousToolInfo = currentToolInfo;
            currentToolInfo = AppUtils.getAnalyticsEvents(categoryName);
            if (brushState != null) {
                brushState.setActiveGroup(newGroup);
                toolName = brushState.getActiveBrushName();
                brushName = brushState.getActiveBrushId();
            }
            if (hasOpenPanel()) {
                // Between brush groups in brush painting mode, the close event is paired with an
                // open event for the same panel kind.
                if (drawingMode == DrawingEngine.Mode.BRUSH_PAINTING) {
                    sendMainMenuItemClick(MAIN_MENU_ITEM_CLICK, previousCategoryName, true, previousToolInfo, currentToolInfo);
                } else {
                    sendMainMenuItemClick(MAIN_MENU_ITEM_CLICK, previousCategoryName, false, previousToolInfo, currentToolInfo);
                }
                restoreBrushPanel(modeToCategory(drawingMode));
            }
            if (engine != null) {
                engine.applyCommand(Command.setMode(DrawingEngine.Mode.BRUSH_PAINTING));
                engine.applyCommand(Command.setBrush(brushState.getActiveBrush()));
            }
            // Keeps the panel if it is a brush panel, as it is after the carry-over above, and
            // closes anything else. Example: from text with its library open, that library was
            // swapped for the brush list and stays. With nothing open, hideOpenPanels removes
            // nothing.
            boolean shouldClose = collapsedPanel instanceof BrushListFragment |
                    collapsedPanel instanceof BrushOptionsFragment |
                    expandedPanel instanceof ExpandedBrushListFragment |
                    expandedPanel instanceof BrushOptionsFragment2;
            if (!shouldClose) {
                hideOpenPanels();
            }
        }
    }

    /**
     * Selects the brush group, then asks the engine to show the eye dropper starting from
     * activeColor. The callback receives the picked color.
     */
    public void setColorCallback(Callback2<Integer> callback) {
        if (brushState != null) {
            brushState.setActiveGroup(BRUSH_KEY);
        }
        if (engine != null) {
            engine.applyCommand(Command.showEyeDropper(callback, activeColor));
        }
    }

    /**
     * Dismisses the engine's eye dropper. It runs before the picker opens, background options show
     * and brush tools switch.
     */
    public void clearEngineState() {
        if (engine != null) {
            engine.applyCommand(Command.dismissEyeDropper());
        }
    }

    /**
     * Builds the popup once per view. Its buttons set the symmetry mode; the tools button opens
     * it.
     */
    private void setupSymmetryPopup() {
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.popup_symmetry_controller, null, false);

        // Creation of popup
        symmetryPopup = new PopupWindow(contentView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);

        symmetryPopup.setOutsideTouchable(true);
        symmetryPopup.setFocusable(true);
        // An empty BitmapDrawable gives the popup a background, which older platform versions need
        // before an outside touch dismisses it.
        symmetryPopup.setBackgroundDrawable(new BitmapDrawable());
        // The tools button stays activated only while the popup is showing.
        symmetryPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                toolsButton.setActivated(false);
            }
        });

        verticalSymButton = contentView.findViewById(R.id.vertical_sym);
        horizontalSymButton = contentView.findViewById(R.id.horizontal_sym);
        horVerSymButton = contentView.findViewById(R.id.hor_ver_sym);
        kaleidoscopeSymButton = contentView.findViewById(R.id.kaleidoscope_sym);

        // Each symmetry button sets its mode and highlight, closes the popup and asks the engine
        // for that symmetry with a null center and zero rotation. symmetryActive follows the
        // engine's answer.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.vertical_sym:
                        symmetryMode = SymmetryMode.VERTICAL;
                        highlightSymmetryButton(verticalSymButton);
                        break;
                    case R.id.horizontal_sym:
                        symmetryMode = SymmetryMode.HORIZONTAL;
                        highlightSymmetryButton(horizontalSymButton);
                        break;
                    case R.id.hor_ver_sym:
                        symmetryMode = SymmetryMode.VERTICAL_HORIZONTAL;
                        highlightSymmetryButton(horVerSymButton);
                        break;
                    case R.id.kaleidoscope_sym:
                        symmetryMode = SymmetryMode.KALEIDOSCOPE;
                        highlightSymmetryButton(kaleidoscopeSymButton);
                        break;
                    default:
                        symmetryMode = SymmetryMode.VERTICAL;
                        break;
                }
                symmetryPopup.dismiss();
                if (engine != null) {
                    engine.applyCommand(Command.setSymmetry(symmetryMode, null, 0, new Callback2<Boolean>() {
                        @Override
                        public void accept(Boolean arg) {
                            symmetryActive = arg;
                        }
                    }));
                }
            }
        };

        verticalSymButton.setOnClickListener(onClickListener);
        horizontalSymButton.setOnClickListener(onClickListener);
        horVerSymButton.setOnClickListener(onClickListener);
        kaleidoscopeSymButton.setOnClickListener(onClickListener);

        // Opening the popup forgets the last center and rotation, so the next choice starts from
        // the defaults.
        toolsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                symmetryCenter = null;
                symmetryRotation = 0.f;
                showSymmetryPopup(view);
            }
        });
    }

    /**
     * On tablets the popup drops below the button, shifted left by a dimension. On phones it is
     * placed at the top of the window with a vertical offset.
     */
    private void showSymmetryPopup(View view) {
        Resources resources = getResources();
        if (AppUtils.isTablet(resources)) {
            symmetryPopup.showAsDropDown(view, (int) -resources.getDimension(R.dimen.additional_tools_popup_open_position_left), 0);
        } else {
            symmetryPopup.showAtLocation(view, Gravity.TOP, 0, (int) resources.getDimension(R.dimen.additional_tools_popup_open_position));
        }
        toolsButton.setActivated(true);
    }

    /**
     * Deactivates all four buttons and activates activeButton if given. Null only clears them and
     * leaves the engine unchanged.
     */
    private void highlightSymmetryButton(View activeButton) {
        verticalSymButton.setActivated(false);
        horizontalSymButton.setActivated(false);
        horVerSymButton.setActivated(false);
        kaleidoscopeSymButton.setActivated(false);

        if (activeButton != null) {
            activeButton.setActivated(true);
        }
    }

    void setUndoRedoEnabled(boolean undoAvailable, boolean redoAvailable) {
        undoButton.setEnabled(undoAvailable);
        redoButton.setEnabled(redoAvailable);
    }

    /**
     * Request code 0 is the image pick from the insert button. On RESULT_OK the chosen URI goes to
     * the activity's image fragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 0:
                    ((DrawingActivity) getActivity()).showImageFragment(data.getData());
                    break;
            }
        }
        if (requestCode == 0 && getView() != null) {
            getView().findViewById(R.id.btn_insert_image).setEnabled(true);
        }
    }

    /**
     * While resumed, adds the picker if it is absent and removes it otherwise. The arguments carry
     * activeColor as both current and previous color, brushWidth as hue, the palette directory and
     * the project's stored palette id. An existing bundle is updated in place. The add goes on the
     * back stack, which onStringChanged pops.
     */
    void toggleColorPicker() {
        if (resumed) {
            if (!colorPickerFragment.isAdded()) {
                clearEngineState();

                Bundle bundle = colorPickerFragment.getArguments() != null ? colorPickerFragment.getArguments() : new Bundle();

                bundle.putInt(ACTIVE_COLOR_KEY, activeColor);
                bundle.putInt(PREVIOUS_COLOR_KEY, activeColor);
                bundle.putFloat(ACTIVE_COLOR_HUE_KEY, brushWidth);
                bundle.putString(PaletteStore.paletteFilePath, DrawEngine.getPaletteDir().getAbsolutePath());
                String paletteId = ((DrawingActivity) getActivity()).getConfiguration().getProject().getValue(PALETTE_ID_KEY);
                bundle.putString(PALETTE_ID_KEY, paletteId);

                if (colorPickerFragment.getArguments() == null) {
                    colorPickerFragment.setArguments(bundle);
                }

                getChildFragmentManager().beginTransaction()
                        .replace(R.id.color_picker_container, colorPickerFragment)
                        .addToBackStack(null)
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .commit();
            } else {
                getChildFragmentManager().beginTransaction()
                        .remove(colorPickerFragment)
                        .commit();
            }
        }
    }

    /**
     * Acts only in brush painting: marks the new group's button. The brush group shows the color
     * preview; eraser and smudge clear it. An unknown group changes no button but still refreshes
     * the highlight.
     */
    @Override
    public void onGroupChanged(String oldGroup, String newGroup) {
        if (drawingMode == DrawingEngine.Mode.BRUSH_PAINTING) {
            switch (newGroup) {
                case BRUSH_KEY: {
                    brushButton.setSelected(true);
                    eraserButton.setSelected(false);
                    smudgeButton.setSelected(false);
                    onSizeChanged(activeColor);
                    break;
                }
                case ERASER_KEY:
                    brushButton.setSelected(false);
                    eraserButton.setSelected(true);
                    smudgeButton.setSelected(false);
                    ViewCompat.setBackground(colorPreview, null);
                    break;
                case SMUDGE_KEY:
                    brushButton.setSelected(false);
                    eraserButton.setSelected(false);
                    smudgeButton.setSelected(true);
                    ViewCompat.setBackground(colorPreview, null);
                    break;
                default:
                    break;
            }
            updateToolHighlight();
        }
    }

    /**
     * Keeps the brush id so getToolDisplayName can find its title.
     */
    @Override
    public void onBrushChanged(String group, String groupItem, String name) {
        brushName = name;
    }

    /**
     * Logs a type select for the panel the brush category last showed: quick settings (1) sends
     * the quick event, any other index the full library event.
     */
    @Override
    public void onBrushReplaced(String dis, String dat, String toolName) {
        this.toolName = toolName;
        int currentWindow = collapsedWindowMap.get(BRUSH_KEY);
        if (currentWindow == BRUSH_QUICK_SETTINGS) {
            sendToolQuickSettingsTypeSelect();
        } else {
            sendFullLibraryTypeSelect();
        }
    }

    @Override
    public void onBrushUpdated(Brush2 brush, boolean updated) {
    }

    /**
     * Stores the mode in the project and rebuilds the tool bar: clears selection, activation, the
     * tools button and the preview, then selects the mode's button. Only brush painting with a
     * non-smudge group enables the tools button again. Other modes also clear the symmetry
     * highlight but leave the engine's symmetry as it is.
     */
    @Override
    public void onModeChanged(DrawingEngine.Mode mode) {
        drawingMode = mode;
        if (configuration.hasProject()) {
            configuration.getProject().putValue(DRAWING_MODE_KEY, String.valueOf(drawingMode));
        }
        clearToolSelection(null);
        clearToolActivation(null);
        toolsButton.setEnabled(false);
        toolsButton.setSelected(false);
        ViewCompat.setBackground(colorPreview, null);
        switch (mode) {
            case BRUSH_PAINTING:
                if (brushState != null) {
                    String activeGroup = brushState.getActiveGroup();
                    boolean smudgeSelected = TextUtils.equals(activeGroup, SMUDGE_KEY);
                    if (TextUtils.equals(activeGroup, BRUSH_KEY)) {
                        brushButton.setSelected(true);
                        onSizeChanged(activeColor);
                    } else if (TextUtils.equals(activeGroup, ERASER_KEY)) {
                        eraserButton.setSelected(true);
                    } else if (smudgeSelected) {
                        smudgeButton.setSelected(true);
                    }
                    toolsButton.setEnabled(!smudgeSelected);
                    toolsButton.setSelected(!smudgeSelected);
                }
                break;
            case TEXT:
                textButton.setSelected(true);
                highlightSymmetryButton(null);
                onSizeChanged(activeColor);
                break;
            case FLOOD_FILL:
                floodFillButton.setSelected(true);
                highlightSymmetryButton(null);
                onSizeChanged(activeColor);
                break;
            case SHAPE:
                shapeButton.setSelected(true);
                highlightSymmetryButton(null);
                onSizeChanged(activeColor);
                break;
            case IMAGE_EDITING:
                highlightSymmetryButton(null);
                break;
            case LAYER_TRANSFORM_EDITING:
                highlightSymmetryButton(null);
                break;
        }
        updateToolHighlight();
    }

    /**
     * Resets all six tool buttons, then activates button if given. Activation shows whose panel is
     * open; selection, handled the same way below, shows the tool in use.
     */
    private void clearToolActivation(View button) {
        brushButton.setActivated(false);
        eraserButton.setActivated(false);
        smudgeButton.setActivated(false);
        textButton.setActivated(false);
        floodFillButton.setActivated(false);
        shapeButton.setActivated(false);
        if (button != null) {
            button.setActivated(true);
        }
    }

    private void clearToolSelection(View button) {
        brushButton.setSelected(false);
        eraserButton.setSelected(false);
        smudgeButton.setSelected(false);
        textButton.setSelected(false);
        floodFillButton.setSelected(false);
        shapeButton.setSelected(false);
        if (button != null) {
            button.setSelected(true);
        }
    }

    /**
     * Keeps the flag and the toggle button's activated state together.
     */
    private void setLayerListVisible(boolean visible) {
        layerListPanelActive = visible;
        toggleLayersButton.setActivated(visible);
    }

    /**
     * Unlocks the picker's mixer and shows the eye dropper again. If the picked color differs from
     * activeColor, it is applied as an unreleased picker change, which sends it to the engine, and
     * the mixer is locked.
     */
    public void cancelEyeDropper() {
        colorPickerFragment.setMixerLocked(false);
        setColorCallback(new Callback2<Integer>() {
            @Override
            public void accept(Integer arg) {
                if (activeColor != arg) {
                    colorChangeListener.onColorValuesChanged(arg, brushWidth, false, false, false);
                    colorPickerFragment.setMixerLocked(true);
                }
            }
        });
    }

    /**
     * The collapsed panel's tag wins over the expanded one, and its tool button is activated after
     * all are cleared. For brush panels, the active group chooses brush, eraser or smudge. With no
     * tag, no button stays activated.
     */
    private void updateToolHighlight() {
        String panelTag = null;
        if (collapsedPanel != null) {
            panelTag = collapsedPanel.getTag();
        } else if (expandedPanel != null) {
            panelTag = expandedPanel.getTag();
        }

        clearToolActivation(null);

        if (!TextUtils.isEmpty(panelTag)) {
            if (TextUtils.equals(BRUSH_PANEL_COLLAPSED_TAG, panelTag) || TextUtils.equals(BRUSH_PANEL_EXPANDED_TAG, panelTag)) {
                if (brushState != null) {
                    if (TextUtils.equals(BRUSH_KEY, brushState.getActiveGroup())) {
                        brushButton.setActivated(true);
                    } else if (TextUtils.equals(ERASER_KEY, brushState.getActiveGroup())) {
                        eraserButton.setActivated(true);
                    } else if (TextUtils.equals(SMUDGE_KEY, brushState.getActiveGroup())) {
                        smudgeButton.setActivated(true);
                    }
                }
            } else if (TextUtils.equals(TEXT_PANEL_COLLAPSED_TAG, panelTag) || TextUtils.equals(TEXT_PANEL_EXPANDED_TAG, panelTag)) {
                textButton.setActivated(true);
            } else if (TextUtils.equals(FILL_PANEL_COLLAPSED_TAG, panelTag) || TextUtils.equals(FILL_PANEL_EXPANDED_TAG, panelTag)) {
                floodFillButton.setActivated(true);
            } else if (TextUtils.equals(SHAPE_PANEL_COLLAPSED_TAG, panelTag) || TextUtils.equals(SHAPE_PANEL_EXPANDED_TAG, panelTag)) {
                shapeButton.setActivated(true);
            }
        }

    }

    /**
     * Adds the span since onResume to sessionLength. Example: resumed at 5,000,000,000 ns and
     * stopped at 17,500,000,000 ns adds 12,500,000,000 ns, or 12.5 seconds.
     */
    private void pauseSessionTimer() {
        pauseTimeNanos = System.nanoTime();
        sessionLength += pauseTimeNanos - sessionStartNanos;
        sessionStartNanos = 0;
        pauseTimeNanos = 0;
    }

    /**
     * Seconds = (stored length + running span) / 1,000,000,000, truncated by integer division.
     * Example: 30 s stored plus 15.9 s running gives 45. It relies on sessionStartNanos, which
     * onResume sets. The tool use counts come from drawSession.
     */
    private void sendDrawDoneEvent(String source, int layerCount) {
        long sessionLengthSeconds
                = (sessionLength + (System.nanoTime() - sessionStartNanos)) / 1000000000;
        EventLogger.logEvent(getActivity(), new AnalyticEventGenerator.DrawDone(
                drawingId,
                source,
                drawSession.getSprayUses(),
                layerCount,
                ((DrawingActivity) getActivity()).getConfiguration().getProject().getId(),
                sessionLengthSeconds,
                drawSession.getBrushUses(),
                drawSession.getEraserUses(),
                drawSession.getShapeUses(),
                drawSession.getSmudgeUses(),
                drawSession.getTextUses()
        ));
    }

    /**
     * Logs a category change from the current tool's labels to new_category.
     */
    public void sendToolCategoryChangeEvent(String new_category) {
        EventLogger.logEvent(getActivity(), new AnalyticEventGenerator.ToolCategoryChangeEvent(currentToolInfo.getCategoryChangeLabel(),
                currentToolInfo.getCategory(), getToolDisplayName(currentToolInfo.getToolType()), drawingId,
                ((DrawingActivity) getActivity()).getConfiguration().getProject().getId(), new_category));
    }

    private void sendQuickLibraryOpen(String trigger, AnalyticsEvents info) {
        EventLogger.logEvent(getActivity(), new AnalyticEventGenerator.ToolQuickLibraryOpenEvent(info.getQuickLibraryOpenLabel()
                , drawingId, ((DrawingActivity) getActivity()).getConfiguration().getProject().getId(), trigger));
    }

    /**
     * Close events also carry the tool type, display name and toolName, so they must follow any
     * update to those names.
     */
    private void sendQuickLibraryClose(String trigger, AnalyticsEvents info) {
        EventLogger.logEvent(getActivity(), new AnalyticEventGenerator.ToolQuickLibraryCloseEvent(info.getQuickLibraryCloseLabel(),
                info.getCategory(), info.getToolType(), getToolDisplayName(info.getToolType()), toolName, drawingId, trigger,
                ((DrawingActivity) getActivity()).getConfiguration().getProject().getId()));
    }

    private void sendQuickSettingsOpen(String trigger, AnalyticsEvents info) {
        EventLogger.logEvent(getActivity(), new AnalyticEventGenerator.ToolQuickSettingsOpenEvent(info.getQuickSettingsOpenLabel(),
                drawingId, ((DrawingActivity) getActivity()).getConfiguration().getProject().getId(), trigger));
    }

    /**
     * Sends a copy of the counts, because the counts are cleared right after logging.
     */
    private void sendQuickSettingsClose(String trigger, AnalyticsEvents info) {
        EventLogger.logEvent(getActivity(), new AnalyticEventGenerator.ToolQuickSettingsCloseEvent(info.getQuickSettingsCloseLabel(),
                info.getCategory(), info.getToolType(), getToolDisplayName(info.getToolType()), toolName, drawingId, trigger,
                ((DrawingActivity) getActivity()).getConfiguration().getProject().getId(), new HashMap<>(drawSession.getCounts())));
        drawSession.getCounts().clear();
    }

    public void sendQuickSettingsChanged(String trigger) {
        EventLogger.logEvent(getActivity(), new AnalyticEventGenerator.TooLQuickSettingsChangedEvent(currentToolInfo.getQuickSettingsChangedLabel(),
                currentToolInfo.getCategory(), currentToolInfo.getToolType(), getToolDisplayName(currentToolInfo.getToolType()), toolName, drawingId,
                ((DrawingActivity) getActivity()).getConfiguration().getProject().getId(), trigger));
    }

    public void sendToolQuickSettingsTypeSelect() {
        EventLogger.logEvent(getActivity(), new AnalyticEventGenerator.ToolQuickLibraryTypeSelectEvent(currentToolInfo.getQuickLibraryTypeSelectLabel(),
                currentToolInfo.getCategory(), currentToolInfo.getToolType(), getToolDisplayName(currentToolInfo.getToolType()), toolName, drawingId,
                ((DrawingActivity) getActivity()).getConfiguration().getProject().getId()));
    }

    private void sendFullLibraryOpen(String trigger, AnalyticsEvents info) {
        EventLogger.logEvent(getActivity(), new AnalyticEventGenerator.ToolFullLibraryOpenEvent(info.getFullLibraryOpenLabel(), drawingId,
                ((DrawingActivity) getActivity()).getConfiguration().getProject().getId(), trigger));
    }

    private void sendFullLibraryClose(String trigger, AnalyticsEvents info) {
        EventLogger.logEvent(getActivity(), new AnalyticEventGenerator.ToolFullLibraryCloseEvent(info.getFullLibraryCloseLabel(), info.getCategory()
                , info.getToolType(), getToolDisplayName(info.getToolType()), toolName, drawingId, trigger,
                ((DrawingActivity) getActivity()).getConfiguration().getProject().getId()));
    }

    private void sendFullSettingsOpen(String trigger, AnalyticsEvents info) {
        EventLogger.logEvent(getActivity(), new AnalyticEventGenerator.ToolFullSettingsOpenEvent(info.getFullSettingsOpenLabel(), drawingId,
                ((DrawingActivity) getActivity()).getConfiguration().getProject().getId(), trigger));
    }

    private void sendFullSettingsClose(String trigger, AnalyticsEvents info) {
        // Counts go first and flags second. The event gets copies, since the list and both maps
        // are emptied after logging while the analytics thread may still be writing it.
        savedSettingsMaps.add(new HashMap<>(drawSession.getCounts()));
        savedSettingsMaps.add(new HashMap<>(drawSession.getFlags()));
        EventLogger.logEvent(getActivity(), new AnalyticEventGenerator.ToolFullSettingsCloseEvent(info.getFullSettingsCloseLabel(), info.getCategory(),
                info.getToolType(), getToolDisplayName(info.getToolType()), toolName, drawingId, trigger,
                ((DrawingActivity) getActivity()).getConfiguration().getProject().getId(), new ArrayList<>(savedSettingsMaps)));
        savedSettingsMaps.clear();
        drawSession.getCounts().clear();
        drawSession.getFlags().clear();
    }

    public void sendFullSettingsChanged(String trigger) {
        EventLogger.logEvent(getActivity(), new AnalyticEventGenerator.ToolFullSettingsChangedEvent(currentToolInfo.getFullSettingsChangedLabel(),
                currentToolInfo.getCategory(), currentToolInfo.getToolType(), getToolDisplayName(currentToolInfo.getToolType()), toolName, drawingId,
                ((DrawingActivity) getActivity()).getConfiguration().getProject().getId(), trigger));
    }

    private void sendFullLibraryTypeSelect() {
        EventLogger.logEvent(getActivity(), new AnalyticEventGenerator.ToolFullLibraryTypeSelectEvent(currentToolInfo.getFullLibraryTypeSelectLabel(),
                currentToolInfo.getCategory(), currentToolInfo.getToolType(), getToolDisplayName(currentToolInfo.getToolType()), toolName, drawingId,
                ((DrawingActivity) getActivity()).getConfiguration().getProject().getId()));
    }

    /**
     * Logs a palette event with the file name and the operation string passed in.
     */
    private void sendModifyPalette(String colorPaletteFile, String paletteOperation) {
        DrawingActivity drawingActivity = (DrawingActivity) getActivity();
        EventLogger.logEvent(getActivity(), new AnalyticEventGenerator.ModifyPaletteEvent(drawingId, drawingActivity.getConfiguration().getProject().getId(),
                colorPaletteFile, paletteOperation));
    }

    /**
     * Sends the close event for the panel kind the category last showed, using fromInfo's labels.
     * With effect, it also sends that kind's open event for toInfo with trigger MAIN_MENU. Eraser
     * and smudge share the brush entry. Example: from brush quick settings (1) to eraser in brush
     * painting, a quick settings close and a quick settings open are sent.
     */
    private void sendMainMenuItemClick(String trigger, String category, boolean effect,
                                       AnalyticsEvents fromInfo, AnalyticsEvents toInfo) {
        String analyticsCategory = category;
        if (ERASER_KEY.equals(category) || SMUDGE_KEY.equals(category)) {
            analyticsCategory = BRUSH_KEY;
        }

        int currentWindow = collapsedWindowMap.get(analyticsCategory);

        switch (currentWindow) {
            case BRUSH_QUICK_LIBRARY:
                sendQuickLibraryClose(trigger, fromInfo);
                if (effect) {
                    sendQuickLibraryOpen(MAIN_MENU, toInfo);
                }
                break;
            case BRUSH_QUICK_SETTINGS:
                sendQuickSettingsClose(trigger, fromInfo);
                if (effect) {
                    sendQuickSettingsOpen(MAIN_MENU, toInfo);
                }
                break;
            case BRUSH_FULL_LIBRARY:
                sendFullLibraryClose(trigger, fromInfo);
                if (effect) {
                    sendFullLibraryOpen(MAIN_MENU, toInfo);
                }
                break;
            case BRUSH_FULL_SETTINGS:
                sendFullSettingsClose(trigger, fromInfo);
                if (effect) {
                    sendFullSettingsOpen(MAIN_MENU, toInfo);
                }
                break;
        }
    }

    /**
     * The shape_name type returns the shape icon name. Otherwise it returns the title resource for
     * brushName, or null when brushName is null, as it is after text or fill is chosen.
     */
    private String getToolDisplayName(String brushType) {
        if (brushType.equals("shape_name")) {
            return shapeName;
        } else {
            return brushName == null ? null : getActivity().getResources().getString(BrushResources.getBrushTitleRes(brushName));
        }
    }

    /**
     * visible enables or disables the tool bar and layer list interaction. closeOpenPanels closes
     * only the expanded panel and the picker. The tools button changes only in brush painting with
     * a non-smudge group, so smudge keeps it disabled.
     */
    void applyPanelVisibility(boolean visible, boolean closeOpenPanels) {
        if (closeOpenPanels) {
            closeExpandedOptions();
        }

        if (layerListFragment != null) {
            layerListFragment.setInteractive(visible);
            setLayerListVisible(layerListPanelActive);
        }

        binding.setEnabled(visible);
        // the tools button stays disabled while smudge is active
        if (drawingMode == DrawingEngine.Mode.BRUSH_PAINTING && brushState != null &&
                !TextUtils.equals(brushState.getActiveGroup(), SMUDGE_KEY)) {
            toolsButton.setSelected(true);
            toolsButton.setEnabled(visible);
        }
    }

    public static void setViewEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
    }

    /**
     * The value is used as an ARGB color: it becomes activeColor and fills an oval preview. Before
     * onViewCreated finds the preview view, nothing changes, including activeColor.
     */
    @Override
    public void onSizeChanged(int size) {
        if (colorPreview != null) {
            activeColor = size;
            int color = size;
            ShapeDrawable colorDrawable = new ShapeDrawable(new OvalShape());
            colorDrawable.getPaint().setColor(color);
            ViewCompat.setBackground(colorPreview, colorDrawable);
        }
    }

    /**
     * The engine's undo and redo availability goes straight to the two buttons.
     */
    @Override
    public void onTransformToggled(boolean undoAvailable, boolean redoAvailable) {
        setUndoRedoEnabled(undoAvailable, redoAvailable);
    }

    /**
     * The engine sends this when the symmetry is dropped (its handle let go where it is not kept,
     * or the symmetry set to none), not after each stroke: the button and mode are cleared too.
     */
    @Override
    public void onTouchEnded() {
        highlightSymmetryButton(null);
        symmetryActive = false;
        symmetryMode = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d("onLowMemory", "onLowMemory");
    }


    /**
     * Stored so onSaveInstanceState and onStart can restore the symmetry with the same center and
     * angle.
     */
    @Override
    public void onTouchMoved(PointF center, float angle) {
        symmetryCenter = center;
        symmetryRotation = angle;
    }

    /**
     * A locked layer is reported by toast first, then an invisible one. Otherwise a fill use is
     * counted while the fill category is active. Expanded panels and the picker close in every
     * case.
     */
    @Override
    public void onTransformUpdated(boolean visible, boolean editable) {
        if (!editable) {
            final Toast result = Toast.makeText(getContext(), R.string.layers_edit_locked_layer, Toast.LENGTH_SHORT);
            result.show();
        } else if (!visible) {
            final Toast result = Toast.makeText(getContext(), R.string.layers_edit_invisible_layer, Toast.LENGTH_SHORT);
            result.show();
        } else if (FILL_KEY.equals(categoryName)) {
            if (drawSession != null) {
                drawSession.incrementSprayUses();
            }
        }
        closeExpandedOptions();
    }

    @Override
    public void onTransformChanged(boolean can_undo, boolean can_redo, int colorChange) {
    }

    /**
     * Same toasts as onTransformUpdated, without counting or closing panels.
     */
    @Override
    public void onEditFlagsChanged(boolean visible, boolean editable) {
        if (!editable) {
            final Toast result = Toast.makeText(getContext(), R.string.layers_edit_locked_layer, Toast.LENGTH_SHORT);
            result.show();
        } else if (!visible) {
            final Toast result = Toast.makeText(getContext(), R.string.layers_edit_invisible_layer, Toast.LENGTH_SHORT);
            result.show();
        }
    }

    /**
     * Logs a long_press eye dropper event and closes expanded panels.
     */
    @Override
    public void onTransformMoved(float progress, float percent) {
        EventLogger.logEvent(getActivity(), new AnalyticEventGenerator.EyeDropperEvent(drawingId,
                ((DrawingActivity) getActivity()).getConfiguration().getProject().getId(), "long_press"));
        closeExpandedOptions();
    }

    /**
     * Stroke counting: reset when a stroke begins, record it under the current category when it
     * ends, and reset again when finished.
     */
    @Override
    public void onTransformBegan() {
        if (drawSession != null) {
            drawSession.resetStroke();
        }
    }

    @Override
    public void onTransformEnded() {
        if (drawSession != null) {
            drawSession.recordStroke(categoryName);
        }
    }

    @Override
    public void onTransformFinished() {
        if (drawSession != null) {
            drawSession.resetStroke();
        }
    }

    /** The layer panel registers itself on every start, so the field follows a recreated panel. */
    public void registerLayerListFragment(LayerListFragment fragment) {
        layerListFragment = fragment;
    }

    /**
     * Makes the added shape active and selects its library item in the group that BrushResources
     * names for its type. If the shape list is showing, it moves to the shape sliders with a null
     * key, so no close event is sent. Slider panels already showing are refreshed.
     */
    @Override
    public void onShapeAdded(ShapeModel model) {
        if (shapeState != null) {
            shapeState.setActiveShape(model);
            String groupName = BrushResources.getDefaultShapeName(model.getType());
            int groupItemIndex = shapeState.getGroupItemIndex(groupName, model.getType());
            shapeState.selectItem(groupItemIndex, groupName);
        }

        if (collapsedPanel != null && collapsedPanel instanceof ShapeListPagerFragment) {
            showShapeCollapsedSliders(null, null, null, null, false);
        } else if (collapsedPanel != null && collapsedPanel instanceof ShapeOptionsFragment) {
            ((ShapeOptionsFragment) collapsedPanel).refresh();
        } else if (expandedPanel != null && expandedPanel instanceof ShapeOptionsPanel) {
            ((ShapeOptionsPanel) expandedPanel).refreshFromEngine();
        }
    }

    /**
     * Returns to the shape list if any other collapsed panel or any expanded panel is open, clears
     * the active shape and sets shape mode again.
     */
    @Override
    public void onShapesCleared() {
        if ((collapsedPanel != null && !(collapsedPanel instanceof ShapeListPagerFragment)) || (expandedPanel != null && expandedPanel.isAdded())) {
            showShapeCollapsedPanel(null, MAIN_MENU, false);
        }
        if (shapeState != null) {
            shapeState.setActiveShape((ShapeModel) null);
        }
        if (engine != null) {
            engine.applyCommand(Command.setMode(DrawingEngine.Mode.SHAPE));
        }
    }

    /**
     * Passes the model from the engine to the library as the active shape and refreshes any shape
     * slider panel.
     */
    @Override
    public void onShapeRemoved(ShapeModel model) {
        if (shapeState != null) {
            shapeState.setActiveShape(model);
        }

        if (collapsedPanel != null && collapsedPanel instanceof ShapeOptionsFragment) {
            ((ShapeOptionsFragment) collapsedPanel).refresh();
        } else if (expandedPanel != null && expandedPanel instanceof ShapeOptionsPanel) {
            ((ShapeOptionsPanel) expandedPanel).refreshFromEngine();
        }
    }

    @Override
    public void onShapeIndexChanged(int newIndex) {
        EventLogger.logEvent(getActivity(), new AnalyticEventGenerator.ShapeApplyEvent(drawingId,
                ((DrawingActivity) getActivity()).getConfiguration().getProject().getId(), newIndex));
    }

    /**
     * The pattern's name becomes toolName. Index 0, the quick library, sends the quick type
     * select; any other index sends the full library one. Font selection below follows the same
     * rule.
     */
    @Override
    public void onPatternSelected(ParameterGroup pattern) {
        toolName = pattern.getName();
        int currentWindow = collapsedWindowMap.get(FILL_KEY);
        if (currentWindow == 0) {
            sendToolQuickSettingsTypeSelect();
        } else {
            sendFullLibraryTypeSelect();
        }
    }

    @Override
    public void onSelectionChanged(FontFamily font) {
        toolName = font.getName();
        int currentWindow = collapsedWindowMap.get(TEXT_KEY);
        if (currentWindow == 0) {
            sendToolQuickSettingsTypeSelect();
        } else {
            sendFullLibraryTypeSelect();
        }
    }

    /**
     * Shape selection only updates the names used by analytics; no event is sent.
     */
    @Override
    public void onSelectionChanged(ShapeModel shape) {
        shapeName = shape.getIconName();
        toolName = shape.getType();
    }


    @Override
    public void onEngineReady() {
        ((DrawingActivity) getActivity()).handleExit();
    }
}
