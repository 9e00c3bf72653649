/*
 * Counts how often each drawing tool is used, per call or once per stroke, and also holds named
 * integer counts and boolean flags set by callers. recordStroke and resetStroke bracket a stroke
 * so that its tool is counted only once.
 */
package garteto.library;

import java.util.HashMap;
import java.util.Map;

public class ToolUsage {

    private int sprayUses;
    private int textUses;
    private int shapeUses;
    private int smudgeUses;
    private int eraserUses;
    private int brushUses;

    /**
     * Returned live by getCounts, like flags by getFlags, so callers can change them directly.
     */
    private Map<String, Integer> counts = new HashMap<>();
    private Map<String, Boolean> flags = new HashMap<>();
    /**
     * Starts false, so the first recordStroke after construction or after resetStroke counts.
     */
    private boolean strokeRecorded;

    public void incrementSprayUses() {
        ++sprayUses;
    }

    public int getSprayUses() {
        return sprayUses;
    }

    public void incrementTextUses() {
        ++textUses;
    }

    public int getTextUses() {
        return textUses;
    }

    public void incrementShapeUses() {
        ++shapeUses;
    }

    public int getShapeUses() {
        return shapeUses;
    }

    public void incrementSmudgeUses() {
        ++smudgeUses;
    }

    public int getSmudgeUses() {
        return smudgeUses;
    }

    public void incrementEraserUses() {
        ++eraserUses;
    }

    public int getEraserUses() {
        return eraserUses;
    }

    public void incrementBrushUses() {
        ++brushUses;
    }

    public int getBrushUses() {
        return brushUses;
    }

    public void setCount(String key, int value) {
        counts.put(key, value);
    }

    public void setFlag(String key, boolean value) {
        flags.put(key, value);
    }

    public Map<String, Boolean> getFlags() {
        return flags;
    }

    public Map<String, Integer> getCounts() {
        return counts;
    }

    /** A stroke counts once for its tool, however often its end is reported before the next reset. */
    public void recordStroke(String tool) {
        // For example, recordStroke("brush") called twice before resetStroke raises brushUses by
        // one.
        if (!strokeRecorded) {
            strokeRecorded = true;
            recordTool(tool);
        }
    }

    public void resetStroke() {
        strokeRecorded = false;
    }

    /**
     * Only "brush", "eraser", "smudge" and "text" are counted here; other names change nothing,
     * spray and shape uses rise only through their own increment methods, and a null tool throws
     * NullPointerException in the switch.
     */
    public void recordTool(String tool) {
        switch (tool) {
            case "brush":
                incrementBrushUses();
                break;
            case "eraser":
                incrementEraserUses();
                break;
            case "smudge":
                incrementSmudgeUses();
                break;
            case "text":
                incrementTextUses();
                break;
        }
    }
}
