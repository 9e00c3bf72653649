/*
 * Static lookup tables, filled once when the class loads, turn brush, eraser, smudge, shape, fill
 * pattern, palette and setting names into drawable and string resource ids. The class also holds
 * the ordered tool name lists. Most int getters return 0 for unknown names, but getBrushTitleRes
 * and the setting label getters unbox a missing entry and throw NullPointerException. Tool and
 * shape names are picked by list index, and loadGrainNames reads its names from a JSON asset.
 */
package garteto.drawui;

import android.content.Context;
import android.graphics.Bitmap;

import com.hdsldjjf.hfskfs.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import garteto.property.BooleanProperty;
import garteto.property.FloatRangeProperty;

/**
 * Class to hold the static list of grouped brush settings
 *
 */

public class BrushResources {

    // Cache of thumbnail bitmaps keyed by name
    public static WeakHashMap<String, Bitmap> thumbnailCache = new WeakHashMap<>();

    private static final Map<String, Integer> textureThumbnails = new HashMap<>();
    /**
     * Every name in brushNames, eraserNames and smudgeNames has an entry here, so getBrushTitleRes
     * succeeds for any name that getToolName returns.
     */
    private static final Map<String, Integer> brushTitles = new HashMap<>();
    private static final Map<String, Integer> shapeTitles = new HashMap<>();
    private static final Map<String, Integer> brushSettingTitles = new HashMap<>();
    /**
     * Each group holds only the basic and artistic names of its tool. These lists are built in the
     * static block and are separate from brushNames, eraserNames and smudgeNames.
     */
    public static final Map<String, List<String>> brushGroups = new HashMap<>(3); // brush, eraser and smudge
    private static final Map<String, Integer> fillPatternIcons = new HashMap<>();
    private static final Map<String, Integer> paletteNames = new HashMap<>();
    /**
     * Keys join a shape name with _stroke or _fill, which is the form getShapeResId expects.
     */
    private static final Map<String, Integer> shapeIcons = new HashMap<>();
    /**
     * These ordered lists are what getToolName and getShapeName index. brushNames has four
     * entries, eraserNames and smudgeNames three each, and shapeNames two, with index 0 being each
     * tool's basic or stroke entry.
     */
    private static final List<String> brushNames = new ArrayList<>();
    private static final List<String> eraserNames = new ArrayList<>();
    private static final List<String> smudgeNames = new ArrayList<>();
    private static final List<String> shapeNames = new ArrayList<>();

    static {
        // Map of preedit texture names to drawable resource ids for brush thumbnails
        textureThumbnails.put("texture_1", R.drawable.thumbnail_texture_1);
        textureThumbnails.put("texture_2", R.drawable.thumbnail_texture_2);
        textureThumbnails.put("texture_3", R.drawable.thumbnail_texture_3);
        textureThumbnails.put("texture_4", R.drawable.thumbnail_texture_4);
        textureThumbnails.put("texture_5", R.drawable.thumbnail_texture_5);
        textureThumbnails.put("texture_6", R.drawable.thumbnail_texture_6);
        textureThumbnails.put("texture_7", R.drawable.thumbnail_texture_7);
        textureThumbnails.put("texture_8", R.drawable.thumbnail_texture_8);
        textureThumbnails.put("texture_9", R.drawable.thumbnail_texture_9);
        textureThumbnails.put("texture_10", R.drawable.thumbnail_texture_10);
        textureThumbnails.put("texture_11", R.drawable.thumbnail_texture_11);
        textureThumbnails.put("texture_12", R.drawable.thumbnail_texture_12);
        textureThumbnails.put("texture_13", R.drawable.thumbnail_texture_13);
        textureThumbnails.put("texture_14", R.drawable.thumbnail_texture_14);
        textureThumbnails.put("texture_15", R.drawable.thumbnail_texture_15);
        textureThumbnails.put("texture_16", R.drawable.thumbnail_texture_16);
        textureThumbnails.put("texture_17", R.drawable.thumbnail_texture_17);
        textureThumbnails.put("texture_18", R.drawable.thumbnail_texture_18);
        textureThumbnails.put("texture_19", R.drawable.thumbnail_texture_19);
        textureThumbnails.put("texture_20", R.drawable.thumbnail_texture_20);
        textureThumbnails.put("texture_21", R.drawable.thumbnail_texture_21);
        textureThumbnails.put("texture_22", R.drawable.thumbnail_texture_22);
        textureThumbnails.put("texture_23", R.drawable.thumbnail_texture_23);
        textureThumbnails.put("texture_24", R.drawable.thumbnail_texture_24);
        textureThumbnails.put("texture_25", R.drawable.thumbnail_texture_25);
        textureThumbnails.put("texture_26", R.drawable.thumbnail_texture_26);
        textureThumbnails.put("texture_27", R.drawable.thumbnail_texture_27);
        textureThumbnails.put("texture_28", R.drawable.thumbnail_texture_28);
        textureThumbnails.put("texture_29", R.drawable.thumbnail_texture_29);
        textureThumbnails.put("texture_30", R.drawable.thumbnail_texture_30);
        textureThumbnails.put("texture_31", R.drawable.thumbnail_texture_31);
        textureThumbnails.put("texture_32", R.drawable.thumbnail_texture_32);

        // Map of brush names to the string resource ids for the group titles
        brushTitles.put("drawer_basic", R.string.brush_basic);
        brushTitles.put("drawer_artistic", R.string.brush_artistic);
        // new_drawer shares the artistic group title with drawer_artistic.
        brushTitles.put("new_drawer", R.string.brush_artistic);
        brushTitles.put("drawer_shape", R.string.brush_shape);
        brushTitles.put("eraser_basic", R.string.brush_basic);
        brushTitles.put("eraser_artistic", R.string.brush_artistic);
        brushTitles.put("eraser_shape", R.string.brush_shape);
        brushTitles.put("smudge_basic", R.string.brush_basic);
        brushTitles.put("smudge_artistic", R.string.brush_artistic);
        brushTitles.put("smudge_shape", R.string.brush_shape);
        
        // Map of shape names to the string resource ids for the group titles
        shapeTitles.put("shape_stroke", R.string.shape_stroke);
        shapeTitles.put("shape_fill", R.string.shape_fill);

        // Lists of the default tool names per tool type
        brushNames.add("drawer_basic");
        brushNames.add("drawer_artistic");
        brushNames.add("new_drawer");
        brushNames.add("drawer_shape");
        eraserNames.add("eraser_basic");
        eraserNames.add("eraser_artistic");
        eraserNames.add("eraser_shape");
        smudgeNames.add("smudge_basic");
        smudgeNames.add("smudge_artistic");
        smudgeNames.add("smudge_shape");
        shapeNames.add("shape_stroke");
        shapeNames.add("shape_fill");

        // Map of fill pattern names to icons
        fillPatternIcons.put("solid_color", R.drawable.ic_fill_pattern_solid_color);
        fillPatternIcons.put("soft_color", R.drawable.ic_fill_pattern_soft_color);
        fillPatternIcons.put("tile_1", R.drawable.ic_fill_pattern_tile_1);
        fillPatternIcons.put("tile_2", R.drawable.ic_fill_pattern_tile_2);
        fillPatternIcons.put("tile_3", R.drawable.ic_fill_pattern_tile_3);
        fillPatternIcons.put("tile_4", R.drawable.ic_fill_pattern_tile_4);
        fillPatternIcons.put("tile_5", R.drawable.ic_fill_pattern_tile_5);

        //SVG Shapes
        shapeIcons.put("line_stroke", R.drawable.line_svg);
        shapeIcons.put("square_stroke", R.drawable.square_svg);
        shapeIcons.put("circle_stroke", R.drawable.circle_svg);
        shapeIcons.put("trapezoid_stroke", R.drawable.trapezoid_svg);
        shapeIcons.put("triangle_stroke", R.drawable.triangle_svg);
        shapeIcons.put("rhombus_stroke", R.drawable.rhombus_svg);
        shapeIcons.put("octagon_stroke", R.drawable.octagon_svg);
        shapeIcons.put("hexagon_stroke", R.drawable.hexagon_svg);
        shapeIcons.put("hexagon_star_stroke", R.drawable.hexagon_star_svg);
        shapeIcons.put("star_stroke", R.drawable.star_svg);
        shapeIcons.put("heart_stroke", R.drawable.heart_svg);
        shapeIcons.put("crescent_stroke", R.drawable.crescent_svg);
        shapeIcons.put("flash_stroke", R.drawable.flash_svg);
        shapeIcons.put("flash_three_stroke", R.drawable.flash_three_svg);

        // The fill set has no line entry, so getShapeResId returns 0 for line_fill.
        shapeIcons.put("square_fill", R.drawable.square_fill_svg);
        shapeIcons.put("circle_fill", R.drawable.circle_fill_svg);
        shapeIcons.put("trapezoid_fill", R.drawable.trapezoid_fill_svg);
        shapeIcons.put("triangle_fill", R.drawable.triangle_fill_svg);
        shapeIcons.put("rhombus_fill", R.drawable.rhombus_fill_svg);
        shapeIcons.put("octagon_fill", R.drawable.octagon_fill_svg);
        shapeIcons.put("hexagon_fill", R.drawable.hexagon_fill_svg);
        shapeIcons.put("hexagon_star_fill", R.drawable.hexagon_star_fill_svg);
        shapeIcons.put("star_fill", R.drawable.star_fill_svg);
        shapeIcons.put("heart_fill", R.drawable.heart_fill_svg);
        shapeIcons.put("crescent_fill", R.drawable.crescent_fill_svg);
        shapeIcons.put("flash_fill", R.drawable.flash_fill_svg);
        shapeIcons.put("flash_three_fill", R.drawable.flash_three_fill_svg);

        // Map of brush property names to string resources for the setting titles
        brushSettingTitles.put("hardness", R.string.brush_hardness);
        brushSettingTitles.put("size", R.string.brush_size_pixels);
        brushSettingTitles.put("opacity", R.string.gen_opacity_number);
        brushSettingTitles.put("spacing", R.string.brush_spacing);
        brushSettingTitles.put("scattering", R.string.brush_scatter);
        brushSettingTitles.put("size_jitter", R.string.brush_size_jitter);
        brushSettingTitles.put("size_variance", R.string.brush_size_variance);
        brushSettingTitles.put("opacity_variance", R.string.brush_opacity_variance);
        brushSettingTitles.put("angle", R.string.brush_angle);
        brushSettingTitles.put("angle_jitter", R.string.brush_angle_jitter);
        brushSettingTitles.put("squish", R.string.brush_squish);
        brushSettingTitles.put("hue_jitter", R.string.brush_hue_jitter);
        brushSettingTitles.put("hue_flow", R.string.brush_hue_flow);
        brushSettingTitles.put("hue_distance", R.string.brush_hue_distance);
        // Putting an existing key again replaces its value. The repeated keys here and below map
        // to the same ids, so the map's contents do not change.
        brushSettingTitles.put("size_variance", R.string.brush_size_variance);
        brushSettingTitles.put("opacity_variance", R.string.brush_opacity_variance);

        brushSettingTitles.put("blur_strength", R.string.brush_strength);

        // grain_size and taper_size share the brush_size string, and taper_opacity shares the
        // opacity string with opacity.
        brushSettingTitles.put("grain_size", R.string.brush_size);
        brushSettingTitles.put("grain_depth", R.string.brush_depth);
        brushSettingTitles.put("start_taper", R.string.brush_start_taper );
        brushSettingTitles.put("end_taper", R.string.brush_end_taper );
        brushSettingTitles.put("taper_size", R.string.brush_size);
        brushSettingTitles.put("taper_opacity", R.string.gen_opacity_number);
        brushSettingTitles.put("lazy_mouse_smoothness", R.string.brush_smoothness);
        brushSettingTitles.put("vary_opacity", R.string.brush_vary_opacity);
        brushSettingTitles.put("vary_size", R.string.brush_vary_thickness);
        brushSettingTitles.put("auto_orient", R.string.brush_auto_orient);
        brushSettingTitles.put("alpha_blend", R.string.brush_alpha_blend);

        brushSettingTitles.put("size", R.string.brush_size_pixels);
        brushSettingTitles.put("opacity", R.string.gen_opacity_number);

        // Fill tool settings use the same map, so a name such as opacity gets one title for
        // brushes and fills alike.
        brushSettingTitles.put("tolerance", R.string.fill_tolerance);
        brushSettingTitles.put("opacity", R.string.gen_opacity_number);
        brushSettingTitles.put("hardness", R.string.brush_hardness);
        brushSettingTitles.put("scale", R.string.fill_scale);

        // Map of titles for the default palettes
        paletteNames.put("Bright", R.string.palettes_bright);
        paletteNames.put("Wan", R.string.palettes_wan);
        paletteNames.put("Dark", R.string.palette_dark);
        paletteNames.put("Dimed", R.string.palettes_dimed);

        // brush groups support
        final List<String> drawerNames = new ArrayList<>(2);
        drawerNames.add("drawer_basic");
        drawerNames.add("drawer_artistic");
        final List<String> eraserNames = new ArrayList<>(2);
        eraserNames.add("eraser_basic");
        eraserNames.add("eraser_artistic");
        final List<String> smudgeNames = new ArrayList<>(2);
        smudgeNames.add("smudge_basic");
        smudgeNames.add("smudge_artistic");
        // The keys brush, eraser and smudge match the tool types that getToolName switches on.
        brushGroups.put("brush", drawerNames);
        brushGroups.put("eraser", eraserNames);
        brushGroups.put("smudge", smudgeNames);
    }

    /**
     * Returns 0 when the name is absent; the containsKey check avoids unboxing a null returned by
     * get.
     */
    public static int getTextureResId(String preeditName) {
        Integer resId = textureThumbnails.containsKey(preeditName) ? textureThumbnails.get(preeditName) : 0;
        return resId;
    }

    public static int getFillPatternResId(String patternName) {
        Integer resId = fillPatternIcons.containsKey(patternName) ? fillPatternIcons.get(patternName) : 0;
        return resId;
    }

    //Get the shape resource id centrally from a java app
    public static int getShapeResId(String shape) {
        // As with textures, an unknown shape name yields 0 rather than an exception.
        Integer resId = shapeIcons.containsKey(shape) ? shapeIcons.get(shape) : 0;
        return resId;
    }

    /**
     * Any sub-tool name containing stroke maps to shape_stroke and anything else maps to
     * shape_fill, so square_fill gives shape_fill. A null argument throws NullPointerException.
     */
    public static String getDefaultShapeName(String shapeSubTool){
        return shapeSubTool.contains("stroke") ? getShapeNames().get(0) : getShapeNames().get(1);
    }

    /**
     * Indexes the list for the given tool type; any type other than eraser or smudge falls back to
     * brushNames. An index outside the list throws IndexOutOfBoundsException: index 3 fails for
     * eraser, while brush accepts 0 to 3. A null toolType throws NullPointerException from the
     * string switch.
     */
    public static String getToolName(String toolType, int index) {
        String name;
        switch (toolType) {
            case "brush":
                name = brushNames.get(index);
                break;
            case "eraser":
                name = eraserNames.get(index);
                break;
            case "smudge":
                name = smudgeNames.get(index);
                break;
            default:
                name = brushNames.get(index);
                break;
        }
        return name;
    }

    public static String getShapeName(int index) {
        return shapeNames.get(index);
    }

    /**
     * Returns the static list itself, not a copy, so a caller that edits it changes what
     * getShapeName and getDefaultShapeName see.
     */
    public static List<String> getShapeNames() {
        return shapeNames;
    }

    /**
     * There is no default here: for an unknown name, get returns null and unboxing it to int
     * throws NullPointerException.
     */
    public static int getBrushTitleRes(String toolName) {
        return brushTitles.get(toolName);
    }

    /**
     * Unlike getBrushTitleRes, this returns 0 for an unknown name.
     */
    public static int getShapeTitleRes(String toolName) {
        return shapeTitles.containsKey(toolName) ? shapeTitles.get(toolName) : 0;
    }

    /**
     * Looks up the format string by property name and fills its argument with the rounded value
     * cut to an int, so a rounded value of 12.9 gives 12. An unmapped name throws
     * NullPointerException when the id is unboxed.
     */
    public static String getBrushSettingLabel(Context context, FloatRangeProperty prop) {
        return context.getString(brushSettingTitles.get(prop.name), (int)prop.getRoundedValue());
    }
    
    /**
     * Boolean settings pass no format argument, so their strings are used as plain titles.
     */
    public static String getBrushSettingTitle(Context context, BooleanProperty prop) {
    	return context.getString(brushSettingTitles.get(prop.name));
    }

    /**
     * Expects a JSON object whose grains key holds an array. A JSONException, such as from
     * malformed text or a missing grains key, is printed, and the names read so far are returned,
     * possibly none.
     */
    public static List<String> loadGrainNames(Context context) {
        List<String> grainNames = new ArrayList<>();
        try {
            // The asset is read and parsed on every call, and the result is not cached.
            JSONObject rootJSON = new JSONObject(com.renlenex.draw.util.FileUtils.readAsset(context, "grains.json"));
            JSONArray array = rootJSON.getJSONArray("grains");
            for (int i = 0; i < array.length(); i++) {
                grainNames.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return grainNames;
    }
}
