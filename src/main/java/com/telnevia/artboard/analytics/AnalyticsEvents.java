/*
 * Holds, for one tool, the fifteen strings its analytics events are logged with. Thirteen are
 * labels: a category-change label, plus open, close, type-select or changed labels for the full
 * and quick library and settings panels. The last two are a category and the tool's type. All are
 * set once in the constructor and only read afterwards, so callers can keep and share one instance
 * per tool.
 */
package com.telnevia.artboard.analytics;

/**
 * The analytics event names of one tool: the labels of its panels' open, close, type-select and
 * change events, its category event and the parameter that names the tool.
 */
public class AnalyticsEvents {
    /**
     * Each panel kind has an open and a close label. The library panels add a type-select label
     * and the settings panels a changed label, in both full and quick forms.
     */
    private final String categoryChangeLabel;
    private final String fullLibraryCloseLabel;
    private final String fullLibraryOpenLabel;
    private final String fullLibraryTypeSelectLabel;
    private final String fullSettingsChangedLabel;
    private final String fullSettingsCloseLabel;
    private final String fullSettingsOpenLabel;
    private final String quickLibraryCloseLabel;
    private final String quickLibraryOpenLabel;
    private final String quickLibraryTypeSelectLabel;
    private final String quickSettingsChangedLabel;
    private final String quickSettingsCloseLabel;
    private final String quickSettingsOpenLabel;
    /**
     * These two are not event labels: one names the category event and one is the parameter value
     * that names the tool.
     */
    private final String category;
    private final String toolType;

    /**
     * All fifteen arguments are Strings taken by position, so swapping two of them still compiles
     * and silently logs under the wrong label. The order is the field order above: labels
     * alphabetically, then category, then tool type. Nothing is checked, so a null argument stays
     * null and reaches whatever logs it.
     */
    public AnalyticsEvents(String categoryChangeLabel,
                           String fullLibraryCloseLabel,
                           String fullLibraryOpenLabel,
                           String fullLibraryTypeSelectLabel,
                           String fullSettingsChangedLabel,
                           String fullSettingsCloseLabel,
                           String fullSettingsOpenLabel,
                           String quickLibraryCloseLabel,
                           String quickLibraryOpenLabel,
                           String quickLibraryTypeSelectLabel,
                           String quickSettingsChangedLabel,
                           String quickSettingsCloseLabel,
                           String quickSettingsOpenLabel,
                           String category,
                           String toolType) {
        this.categoryChangeLabel = categoryChangeLabel;
        this.fullLibraryCloseLabel = fullLibraryCloseLabel;
        this.fullLibraryOpenLabel = fullLibraryOpenLabel;
        this.fullLibraryTypeSelectLabel = fullLibraryTypeSelectLabel;
        this.fullSettingsChangedLabel = fullSettingsChangedLabel;
        this.fullSettingsCloseLabel = fullSettingsCloseLabel;
        this.fullSettingsOpenLabel = fullSettingsOpenLabel;
        this.quickLibraryCloseLabel = quickLibraryCloseLabel;
        this.quickLibraryOpenLabel = quickLibraryOpenLabel;
        this.quickLibraryTypeSelectLabel = quickLibraryTypeSelectLabel;
        this.quickSettingsChangedLabel = quickSettingsChangedLabel;
        this.quickSettingsCloseLabel = quickSettingsCloseLabel;
        this.quickSettingsOpenLabel = quickSettingsOpenLabel;
        this.category = category;
        this.toolType = toolType;
    }

    /**
     * Each getter returns its stored string unchanged, with no default when it was passed as null.
     */
    public String getCategoryChangeLabel() {
        return categoryChangeLabel;
    }

    public String getFullLibraryCloseLabel() {
        return fullLibraryCloseLabel;
    }

    public String getFullLibraryOpenLabel() {
        return fullLibraryOpenLabel;
    }

    public String getFullLibraryTypeSelectLabel() {
        return fullLibraryTypeSelectLabel;
    }

    public String getFullSettingsChangedLabel() {
        return fullSettingsChangedLabel;
    }

    public String getFullSettingsCloseLabel() {
        return fullSettingsCloseLabel;
    }

    public String getFullSettingsOpenLabel() {
        return fullSettingsOpenLabel;
    }

    public String getQuickLibraryCloseLabel() {
        return quickLibraryCloseLabel;
    }

    public String getQuickLibraryOpenLabel() {
        return quickLibraryOpenLabel;
    }

    public String getQuickLibraryTypeSelectLabel() {
        return quickLibraryTypeSelectLabel;
    }

    public String getQuickSettingsChangedLabel() {
        return quickSettingsChangedLabel;
    }

    public String getQuickSettingsCloseLabel() {
        return quickSettingsCloseLabel;
    }

    public String getQuickSettingsOpenLabel() {
        return quickSettingsOpenLabel;
    }

    /**
     * Returns the category string, separate from the category-change label above.
     */
    public String getCategory() {
        return category;
    }

    /**
     * Returns the value that identifies the tool when its events are logged.
     */
    public String getToolType() {
        return toolType;
    }
}
