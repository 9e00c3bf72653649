/*
 * Gives named int constants grouped under a nested Dimen class, arranged by prefix into compat
 * button, notification and tooltip entries. Nothing here holds state or runs code; callers only
 * read the values.
 */
package garteto.resources;

public final class ResourceIds {

    /**
     * Static nested, so members are reached as ResourceIds.Dimen.name; being public static final
     * int, the values are inlined by javac into every class that reads them, so changing one here
     * does not reach code compiled against the old value until that code is rebuilt.
     */
    public static final class Dimen {
        /**
         * The compat button and corner entries form one run of values, each one above the previous
         * in listed order.
         */
        public static final int compat_button_inset_horizontal_material = 2131165347;
        public static final int compat_button_inset_vertical_material = 2131165348;
        public static final int compat_button_padding_horizontal_material = 2131165349;
        public static final int compat_button_padding_vertical_material = 2131165350;
        public static final int compat_control_corner_material = 2131165351;
        
        /**
         * The notification entries form one unbroken run, each value one above the previous in the
         * order listed.
         */
        public static final int notification_action_icon_size = 2131165515;
        public static final int notification_action_text_size = 2131165516;
        public static final int notification_big_circle_margin = 2131165517;
        public static final int notification_content_margin_start = 2131165518;
        public static final int notification_large_icon_height = 2131165519;
        public static final int notification_large_icon_width = 2131165520;
        public static final int notification_main_column_padding_top = 2131165521;
        public static final int notification_media_narrow_margin = 2131165522;
        public static final int notification_right_icon_size = 2131165523;
        public static final int notification_right_side_padding_top = 2131165524;
        public static final int notification_small_icon_background_padding = 2131165525;
        public static final int notification_small_icon_size_as_large = 2131165526;
        public static final int notification_subtext_size = 2131165527;
        public static final int notification_top_pad = 2131165528;
        public static final int notification_top_pad_large_text = 2131165529;

        /**
         * The tooltip values also run consecutively, continuing across the blank line between the
         * button and arrow entries.
         */
        public static final int tooltip_default_action_button_padding = 2131165609;
        public static final int tooltip_default_action_button_width = 2131165610;

        public static final int tooltip_default_arrow_height = 2131165611;
        public static final int tooltip_default_arrow_width = 2131165612;
        public static final int tooltip_default_border_width = 2131165613;
        public static final int tooltip_default_margin = 2131165614;
        public static final int tooltip_default_min_width = 2131165615;
        public static final int tooltip_default_padding = 2131165616;
        public static final int tooltip_default_text_size = 2131165617;
    }
}
