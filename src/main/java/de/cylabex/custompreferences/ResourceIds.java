/*
 * Maps names to fixed integer identifiers as public static final fields of a final class, so
 * callers refer to views and tags by these numbers. Most values are written inline, which makes
 * them compile-time constants that get copied into the code that uses them. seekBar and
 * seek_bar_widget_id are set in a static block instead, so they are read from this class at run
 * time.
 */
package de.cylabex.custompreferences;

public final class ResourceIds {
    public static final int action0 = 2131230771;
    public static final int action_container = 2131230781;
    public static final int action_divider = 2131230784;
    public static final int action_image = 2131230786;
    public static final int action_text = 2131230793;
    public static final int actions = 2131230796;
    public static final int async = 2131230803;
    public static final int blocking = 2131230821;
    public static final int bottom = 2131230822;
    public static final int cancel_action = 2131230825;
    public static final int chronometer = 2131230832;
    public static final int end = 2131230865;
    public static final int end_padder = 2131230866;
    public static final int forever = 2131230890;
    public static final int icon = 2131230904;
    public static final int icon_group = 2131230905;
    public static final int info = 2131230911;
    public static final int italic = 2131230926;
    public static final int left = 2131230931;
    public static final int line1 = 2131230933;
    public static final int line3 = 2131230934;
    public static final int media_actions = 2131230937;
    public static final int none = 2131230947;
    public static final int normal = 2131230948;
    public static final int notification_background = 2131230949;
    public static final int notification_main_column = 2131230950;
    public static final int notification_main_column_container = 2131230951;
    public static final int right = 2131230966;
    public static final int right_icon = 2131230967;
    public static final int right_side = 2131230968;
    /**
     * Declared as a blank final field. The static block below must assign it exactly once, or the
     * class does not compile.
     */
    public static final int seekBar;
    public static final int seek_bar_widget_id;
    public static final int start = 2131231010;
    public static final int status_bar_latest_event_content = 2131231011;
    public static final int tag_transition_group = 2131231023;
    public static final int tag_unhandled_key_event_manager = 2131231024;
    public static final int tag_unhandled_key_listeners = 2131231025;
    public static final int text = 2131231026;
    public static final int text2 = 2131231027;
    public static final int time = 2131231030;
    public static final int title = 2131231031;
    public static final int top = 2131231036;

    static {
        seekBar = 2131230993;
        seek_bar_widget_id = 2131230994;
    }
}
