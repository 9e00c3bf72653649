/*
 * Defines the analytics events the app sends, one nested AnalyticsEvent subclass per event, each
 * fixing the event name and filling named parameters from its constructor arguments. Events are
 * built where they happen and handed to EventLogger.logEvent, which passes them to the PAanalytics
 * instance and copies their parameters into a Facebook bundle by value type. Strings, ints, floats
 * and booleans map directly, a HashMap becomes one JSON string and a List becomes the JSON of at
 * most its first two elements. Several Tool classes take their event name, and some their first
 * two parameter keys, from the caller, so one class can serve several tools.
 */
package com.telnevia.artboard.analytics;

import com.renlenex.analytics.event.AnalyticsEvent;

import java.util.HashMap;
import java.util.List;

/**
 * Includes all type of series events for analytics.
 */
public class AnalyticEventGenerator {

    /**
     * Takes no parameters, so only its name reaches the loggers.
     */
    public static class AppOpenEvent extends AnalyticsEvent {
        public AppOpenEvent() {
            super("app_open");
        }
    }

    /**
     * The String cast sends the null name to the String-taking super constructor; the constructor
     * is protected, so it is reached only from subclasses or this package.
     */
    public static class ExportEvent extends AnalyticsEvent {
        protected ExportEvent() {
            super((String) null);
        }
    }

    /**
     * Built the same way as ExportEvent: a null name through the String overload and a protected
     * constructor.
     */
    public static class CrossPromotionEvent extends AnalyticsEvent {
        protected CrossPromotionEvent() {
            super((String) null);
        }
    }

    /**
     * source names the screen that opened the gallery; SelectCanvasSizeActivity passes
     * "canvas_size_chooser" from its Back button.
     */
    public static class ProjectGalleryOpenEvent extends AnalyticsEvent {
        public ProjectGalleryOpenEvent(String source) {
            super("project_gallery_open");
            addParam("source", source);
        }
    }

    /**
     * The id goes under "project_id" and type under "project_origin", not under "type".
     */
    public static class ProjectOpenEvent extends AnalyticsEvent {
        public ProjectOpenEvent(String id, String type) {
            super("project_open");
            addParam("project_id", id);
            addParam("project_origin", type);
        }
    }

    /**
     * projectSize is sent as "resolution" and registrationSource as "source", so the parameter
     * keys differ from the argument names.
     */
    public static class ProjectCreateEvent extends AnalyticsEvent {
        public ProjectCreateEvent(String projectId, String projectSize, String registrationSource, String projectType) {
            super("project_create");
            addParam("project_id", projectId);
            addParam("resolution", projectSize);
            addParam("source", registrationSource);
            addParam("type", projectType);
        }
    }

    /**
     * Both ids are strings; the draw session id links this event to the other events that carry
     * the same "draw_session_id".
     */
    public static class PaletteLibraryOpenEvent extends AnalyticsEvent {
        public PaletteLibraryOpenEvent(String drawSessionId, String projectId) {
            super("palette_library_page_open");
            addParam("draw_session_id", drawSessionId);
            addParam("project_id", projectId);
        }
    }

    /**
     * Four string parameters; paletteId is added under "palette_id" next to the session and
     * project ids, with action last.
     */
    public static class ModifyPaletteEvent extends AnalyticsEvent {
        public ModifyPaletteEvent(String drawSessionId, String projectId, String paletteId, String action) {
            super("modify_palette");
            addParam("draw_session_id", drawSessionId);
            addParam("project_id", projectId);
            addParam("palette_id", paletteId);
            addParam("action", action);
        }
    }

    /**
     * No parameters; the matching close event carries the restore choice.
     */
    public static class ProjectRestorePopupOpenEvent extends AnalyticsEvent {
        public ProjectRestorePopupOpenEvent() {
            super("project_restore_popup_open");
        }
    }

    /**
     * restore stays a boolean, and EventLogger puts it into the bundle as a boolean rather than a
     * string.
     */
    public static class ProjectRestorePopupCloseEvent extends AnalyticsEvent {
        public ProjectRestorePopupCloseEvent(boolean restore) {
            super("project_restore_popup_close");
            addParam("restore_action", restore);
        }
    }

    /**
     * selectionItems is boxed to Integer and reaches the bundle as an int under
     * "number_of_selected_items".
     */
    public static class ProjectSelectionDoneEvent extends AnalyticsEvent {
        public ProjectSelectionDoneEvent(String action, int selectionItems) {
            super("project_selection_done");
            addParam("exit_action", action);
            addParam("number_of_selected_items", selectionItems);
        }
    }

    /**
     * action is a free string from the caller; nothing here limits it to particular history
     * operations.
     */
    public static class HistoryActionEvent extends AnalyticsEvent {
        public HistoryActionEvent(String drawSessionId, String projectId, String action) {
            super("history_action");
            addParam("draw_session_id", drawSessionId);
            addParam("project_id", projectId);
            addParam("action", action);
        }
    }

    /**
     * type is sent under "type" next to the project id; both are strings.
     */
    public static class ImageSaveApplyEvent extends AnalyticsEvent {
        public ImageSaveApplyEvent(String projectId, String type) {
            super("image_save_apply");
            addParam("project_id", projectId);
            addParam("type", type);
        }
    }

    /**
     * speed is a float and reaches the bundle through EventLogger's Float branch.
     */
    public static class GifExportApplyEvent extends AnalyticsEvent {
        public GifExportApplyEvent(String projectId, float speed) {
            super("gif_export_apply");
            addParam("project_id", projectId);
            addParam("speed", speed);
        }
    }

    /**
     * timePerFrame is sent under the key "duration", not under its own name.
     */
    public static class VideoExportApplyEvent extends AnalyticsEvent {
        public VideoExportApplyEvent(String projectId, String resolution, float timePerFrame) {
            super("video_export_apply");
            addParam("project_id", projectId);
            addParam("resolution", resolution);
            addParam("duration", timePerFrame);
        }
    }

    /**
     * Carries only the project id.
     */
    public static class SaveSharePreviewPageOpenEvent extends AnalyticsEvent {
        public SaveSharePreviewPageOpenEvent(String projectId) {
            super("save_share_preview_page_open");
            addParam("project_id", projectId);
        }
    }

    /**
     * source is sent under "source" next to "project_id".
     */
    public static class SaveSharePageOpenEvent extends AnalyticsEvent {
        public SaveSharePageOpenEvent(String projectId, String source) {
            super("save_share_page_open");
            addParam("project_id", projectId);
            addParam("source", source);
        }
    }

    /**
     * Three string parameters: the project id, source and type, each under its own name.
     */
    public static class ShareToRenlenexClickEvent extends AnalyticsEvent {
        public ShareToRenlenexClickEvent(String projectId, String source, String type) {
            super("share_to_renlenex_click");
            addParam("project_id", projectId);
            addParam("source", source);
            addParam("type", type);
        }
    }

    /**
     * item is sent under "item" together with the project id.
     */
    public static class ExportClickEvent extends AnalyticsEvent {
        public ExportClickEvent(String projectId, String item) {
            super("export_click");
            addParam("project_id", projectId);
            addParam("item", item);
        }
    }

    /**
     * source is sent under "source" together with the session and project ids.
     */
    public static class EyeDropperEvent extends AnalyticsEvent {
        public EyeDropperEvent(String drawSessionId, String projectId, String source) {
            super("eye_dropper");
            addParam("draw_session_id", drawSessionId);
            addParam("project_id", projectId);
            addParam("source", source);
        }
    }

    /**
     * Both the event name and the key of the category parameter come from the caller, so the same
     * class can log a category change for different tools under different names; the other three
     * keys are fixed.
     */
    public static class ToolCategoryChangeEvent extends AnalyticsEvent {
        public ToolCategoryChangeEvent(String eventName, String categoryKey, String category, String drawSessionId, String projectId, String screen) {
            super(eventName);
            addParam(categoryKey, category);
            addParam("draw_session_id", drawSessionId);
            addParam("project_id", projectId);
            addParam("screen", screen);
        }
    }

    /**
     * Only the name varies between callers; the keys "draw_session_id", "project_id" and "source"
     * are fixed.
     */
    public static class ToolQuickLibraryOpenEvent extends AnalyticsEvent {
        public ToolQuickLibraryOpenEvent(String eventName, String drawSessionId, String projectId, String source) {
            super(eventName);
            addParam("draw_session_id", drawSessionId);
            addParam("project_id", projectId);
            addParam("source", source);
        }
    }

    /**
     * The arguments list both keys before both values: firstKey pairs with firstValue and
     * secondKey with secondValue, so swapping the order of the arguments would mislabel the
     * parameters.
     */
    public static class ToolQuickLibraryCloseEvent extends AnalyticsEvent {
        public ToolQuickLibraryCloseEvent(String eventName, String firstKey, String secondKey, String firstValue, String secondValue, String drawSessionId, String exitAction, String projectId) {
            super(eventName);
            addParam(firstKey, firstValue);
            addParam(secondKey, secondValue);
            addParam("draw_session_id", drawSessionId);
            addParam("exit_action", exitAction);
            addParam("project_id", projectId);
        }
    }

    /**
     * Uses the same key and value pairing as ToolQuickLibraryCloseEvent, without an exit action.
     */
    public static class ToolQuickLibraryTypeSelectEvent extends AnalyticsEvent {
        public ToolQuickLibraryTypeSelectEvent(String eventName, String firstKey, String secondKey, String firstValue, String secondValue, String drawSessionId, String projectId) {
            super(eventName);
            addParam(firstKey, firstValue);
            addParam(secondKey, secondValue);
            addParam("draw_session_id", drawSessionId);
            addParam("project_id", projectId);
        }
    }

    /**
     * Same fixed keys as ToolQuickLibraryOpenEvent; the event name passed in tells them apart.
     */
    public static class ToolQuickSettingsOpenEvent extends AnalyticsEvent {
        public ToolQuickSettingsOpenEvent(String eventName, String drawSessionId, String projectId, String source) {
            super(eventName);
            addParam("draw_session_id", drawSessionId);
            addParam("project_id", projectId);
            addParam("source", source);
        }
    }

    /**
     * actions is a HashMap, which EventLogger turns whole into one JSON string under
     * "settings_changed".
     */
    public static class ToolQuickSettingsCloseEvent extends AnalyticsEvent {
        public ToolQuickSettingsCloseEvent(String eventName, String firstKey, String secondKey, String firstValue, String secondValue, String drawSessionId, String exitAction, String projectId, HashMap actions) {
            super(eventName);
            addParam(firstKey, firstValue);
            addParam(secondKey, secondValue);
            addParam("draw_session_id", drawSessionId);
            addParam("exit_action", exitAction);
            addParam("project_id", projectId);
            addParam("settings_changed", actions);
        }
    }

    /**
     * Has the same layout as ToolFullSettingsChangedEvent; in the sent data only the event name
     * passed in tells the two apart.
     */
    public static class TooLQuickSettingsChangedEvent extends AnalyticsEvent {
        public TooLQuickSettingsChangedEvent(String eventName, String firstKey, String secondKey, String firstValue, String secondValue, String drawSessionId, String projectId, String settingName) {
            super(eventName);
            addParam(firstKey, firstValue);
            addParam(secondKey, secondValue);
            addParam("draw_session_id", drawSessionId);
            addParam("project_id", projectId);
            addParam("setting_name", settingName);
        }
    }

    /**
     * Matches ToolQuickLibraryOpenEvent key for key; the caller's event name separates
     * full-library opens from quick ones.
     */
    public static class ToolFullLibraryOpenEvent extends AnalyticsEvent {
        public ToolFullLibraryOpenEvent(String eventName, String drawSessionId, String projectId, String source) {
            super(eventName);
            addParam("draw_session_id", drawSessionId);
            addParam("project_id", projectId);
            addParam("source", source);
        }
    }

    /**
     * Same parameters and key pairing as ToolQuickLibraryCloseEvent.
     */
    public static class ToolFullLibraryCloseEvent extends AnalyticsEvent {
        public ToolFullLibraryCloseEvent(String eventName, String firstKey, String secondKey, String firstValue, String secondValue, String drawSessionId, String exitAction, String projectId) {
            super(eventName);
            addParam(firstKey, firstValue);
            addParam(secondKey, secondValue);
            addParam("draw_session_id", drawSessionId);
            addParam("exit_action", exitAction);
            addParam("project_id", projectId);
        }
    }

    /**
     * Same parameters and key pairing as ToolQuickLibraryTypeSelectEvent.
     */
    public static class ToolFullLibraryTypeSelectEvent extends AnalyticsEvent {
        public ToolFullLibraryTypeSelectEvent(String eventName, String firstKey, String secondKey, String firstValue, String secondValue, String drawSessionId, String projectId) {
            super(eventName);
            addParam(firstKey, firstValue);
            addParam(secondKey, secondValue);
            addParam("draw_session_id", drawSessionId);
            addParam("project_id", projectId);
        }
    }

    /**
     * Same fixed keys as ToolQuickSettingsOpenEvent.
     */
    public static class ToolFullSettingsOpenEvent extends AnalyticsEvent {
        public ToolFullSettingsOpenEvent(String eventName, String drawSessionId, String projectId, String source) {
            super(eventName);
            addParam("draw_session_id", drawSessionId);
            addParam("project_id", projectId);
            addParam("source", source);
        }
    }

    public static class ToolFullSettingsCloseEvent extends AnalyticsEvent {
        /**
         * actions is a List, which EventLogger sends as the JSON of its first two elements joined
         * together, or of the elements it has when there are fewer.
         */
        public ToolFullSettingsCloseEvent(String eventName, String firstKey, String secondKey, String firstValue, String secondValue, String drawSessionId, String exitAction, String projectId, List actions) {
            super(eventName);
            addParam(firstKey, firstValue);
            addParam(secondKey, secondValue);
            addParam("draw_session_id", drawSessionId);
            addParam("exit_action", exitAction);
            addParam("project_id", projectId);
            addParam("settings_changed", actions);
        }
    }

    /**
     * The setting name is sent as a single string, after the two caller-chosen keys, as in the
     * other Tool events.
     */
    public static class ToolFullSettingsChangedEvent extends AnalyticsEvent {
        public ToolFullSettingsChangedEvent(String eventName, String firstKey, String secondKey, String firstValue, String secondValue, String drawSessionId, String projectId, String settingName) {
            super(eventName);
            addParam(firstKey, firstValue);
            addParam(secondKey, secondValue);
            addParam("draw_session_id", drawSessionId);
            addParam("project_id", projectId);
            addParam("setting_name", settingName);
        }
    }

    /**
     * action is sent under "exit_action" and fillType under "selected_type".
     */
    public static class BackgroundCloseEvent extends AnalyticsEvent {
        public BackgroundCloseEvent(String drawSessionId, String action, String projectId, String fillType, String textureName) {
            super("background_close");
            addParam("draw_session_id", drawSessionId);
            addParam("exit_action", action);
            addParam("project_id", projectId);
            addParam("selected_type", fillType);
            addParam("texture_name", textureName);
        }
    }

    public static class BackgroundColorChangeEvent extends AnalyticsEvent {
        public BackgroundColorChangeEvent(String drawSessionId, String method, String projectId) {
            super("background_color_change");
            addParam("draw_session_id", drawSessionId);
            addParam("method", method);
            addParam("project_id", projectId);
        }
    }

    /**
     * Carries only the session and project ids, like the open event for the same colour screen.
     */
    public static class BackgroundColorCloseEvent extends AnalyticsEvent {
        public BackgroundColorCloseEvent(String drawSessionId, String projectId) {
            super("background_color_close");
            addParam("draw_session_id", drawSessionId);
            addParam("project_id", projectId);
        }
    }

    /**
     * The same two keys as BackgroundColorCloseEvent.
     */
    public static class BackgroundColorOpenEvent extends AnalyticsEvent {
        public BackgroundColorOpenEvent(String drawSessionId, String projectId) {
            super("background_color_open");
            addParam("draw_session_id", drawSessionId);
            addParam("project_id", projectId);
        }
    }

    public static class BackgroundOpenEvent extends AnalyticsEvent {
        public BackgroundOpenEvent(String drawSessionId, String projectId) {
            super("background_open");
            addParam("draw_session_id", drawSessionId);
            addParam("project_id", projectId);
        }
    }

    /**
     * textureName is sent under "texture_name", the same key BackgroundCloseEvent uses.
     */
    public static class BackgroundTextureClick extends AnalyticsEvent {
        public BackgroundTextureClick(String drawSessionId, String projectId, String textureName) {
            super("background_texture_click");
            addParam("draw_session_id", drawSessionId);
            addParam("project_id", projectId);
            addParam("texture_name", textureName);
        }
    }

    /**
     * Carries only the session and project ids.
     */
    public static class BackgroundTooltipOpen extends AnalyticsEvent {
        public BackgroundTooltipOpen(String drawSessionId, String projectId) {
            super("background_tooltip_open");
            addParam("draw_session_id", drawSessionId);
            addParam("project_id", projectId);
        }
    }

    /**
     * layerCount is sent under the key "shape_count".
     */
    public static class ShapeApplyEvent extends AnalyticsEvent {
        public ShapeApplyEvent(String drawSessionId, String projectId, int layerCount) {
            super("shape_apply");
            addParam("draw_session_id", drawSessionId);
            addParam("project_id", projectId);
            addParam("shape_count", layerCount);
        }
    }

    /**
     * source is sent under the key "type".
     */
    public static class AddLayerEvent extends AnalyticsEvent {
        public AddLayerEvent(String drawSessionId, String projectId, String source) {
            super("add_layer");
            addParam("draw_session_id", drawSessionId);
            addParam("project_id", projectId);
            addParam("type", source);
        }
    }

    /**
     * restore is a boolean sent as "restored_project", and action is sent as "source".
     */
    public static class DrawOpen extends AnalyticsEvent {
        public DrawOpen(String drawSessionId, String projectId, boolean restore, String action) {
            super("draw_open");
            addParam("draw_session_id", drawSessionId);
            addParam("project_id", projectId);
            addParam("restored_project", restore);
            addParam("source", action);
        }
    }

    /**
     * Sent as "trim_project"; trimIndex and count become "start_read_index" and
     * "read_actions_count", and the two float lengths go out through EventLogger's Float branch.
     */
    public static class TrimRecovery extends AnalyticsEvent {
        public TrimRecovery(String id, int trimIndex, int count, float originalTime, float trimTime) {
            super("trim_project");
            addParam("project_id", id);
            addParam("start_read_index", trimIndex);
            addParam("read_actions_count", count);
            addParam("original_file_length", originalTime);
            addParam("trimmed_file_length", trimTime);
        }
    }


    /**
     * Carries eleven parameters: the session and project ids, the exit action, the gesture, layer
     * and per-tool action counts as ints, and the session length as a float under
     * "session_length".
     */
    public static class DrawDone extends AnalyticsEvent {
        public DrawDone(String drawSessionId, String action, int gestureCount, int layerCount, String projectId, float duration,
                        int brushCount, int eraserCount, int fillCount, int smudgeCount, int textCount) {
            super("draw_done");
            addParam("draw_session_id", drawSessionId);
            addParam("exit_action", action);
            addParam("gesture_usage", gestureCount);
            addParam("layer_count", layerCount);
            addParam("project_id", projectId);
            addParam("session_length", duration);
            addParam("total_brush_actions", brushCount);
            addParam("total_eraser_actions", eraserCount);
            addParam("total_fill_actions", fillCount);
            addParam("total_smudge_actions", smudgeCount);
            addParam("total_text_actions", textCount);
        }
    }
}
