/*
 * Holds named integer identifiers for layouts as public static final fields of a final class.
 * Callers use the fields directly and never create an instance.
 */
package de.cylabex.custompreferences;

public final class LayoutResources {
    public static final int notification_action = 2131427365;
    public static final int notification_action_tombstone = 2131427366;
    public static final int notification_media_action = 2131427367;
    public static final int notification_media_cancel_action = 2131427368;
    public static final int notification_template_big_media = 2131427369;
    public static final int notification_template_big_media_custom = 2131427370;
    public static final int notification_template_big_media_narrow = 2131427371;
    public static final int notification_template_big_media_narrow_custom = 2131427372;
    public static final int notification_template_custom_big = 2131427373;
    public static final int notification_template_icon_group = 2131427374;
    public static final int notification_template_lines_media = 2131427375;
    public static final int notification_template_media = 2131427376;
    public static final int notification_template_media_custom = 2131427377;
    public static final int notification_template_part_chronometer = 2131427378;
    public static final int notification_template_part_time = 2131427379;
    /**
     * Unlike the fields above, this one is assigned in the static initializer, so it is not a
     * compile-time constant. Other classes read it at run time instead of inlining it, and it
     * cannot be used as a switch case label.
     */
    public static final int seekbar_pref;

    static {
        seekbar_pref = 2131427382;
    }
}
