/*
 * Declares integer identifiers for drawable resources as static final fields, one per name, with
 * distinct values that rise in declaration order. Most are set by constant initializers, while
 * nine are blank finals that get their values in the static block. The rising run continues
 * through those nine: design_password_eye, for example, sits between design_ic_visibility_off and
 * design_snackbar_background. The class holds no state beyond these fields and has no methods.
 */
package app.res;

/**
 * Abstract and with only static members, so it is reached through the class name and cannot be
 * instantiated itself.
 */
public abstract class DrawableRes {
    /**
     * A field with a constant initializer is a compile-time constant, so the compiler copies its
     * value into any class that reads it, and a changed value reaches those classes only after
     * they are recompiled.
     */
    public static final int avd_hide_password = 0x7f080077;
    public static final int avd_show_password = 0x7f080078;
    public static final int design_fab_background = 0x7f08009b;
    public static final int design_ic_visibility = 0x7f08009c;
    public static final int design_ic_visibility_off = 0x7f08009d;
    /**
     * This blank final is not a compile-time constant, so it cannot be a switch case label or an
     * annotation value, and each read loads the field at run time once the class is initialized.
     */
    public static final int design_password_eye;
    public static final int design_snackbar_background = 0x7f08009f;
    public static final int ic_arrow_back_black_24 = 0x7f0800a9;
    public static final int ic_clear_black_24 = 0x7f0800b2;
    public static final int ic_clock_black_24dp = 0x7f0800b3;
    public static final int ic_expand_less_22px = 0x7f0800b4;
    public static final int ic_expand_more_22px = 0x7f0800b5;
    public static final int ic_keyboard_black_24dp = 0x7f0800b9;
    public static final int ic_m3_chip_check = 0x7f0800ba;
    public static final int ic_m3_chip_checked_circle = 0x7f0800bb;
    public static final int ic_m3_chip_close = 0x7f0800bc;
    public static final int ic_mtrl_arrow_circle = 0x7f0800bd;
    public static final int ic_mtrl_checked_circle = 0x7f0800be;
    public static final int ic_mtrl_chip_checked_black = 0x7f0800bf;
    public static final int ic_mtrl_chip_checked_circle = 0x7f0800c0;
    public static final int ic_mtrl_chip_close_circle = 0x7f0800c1;
    public static final int ic_search_black_24 = 0x7f0800c4;
    public static final int m3_avd_hide_password = 0x7f0800c9;
    public static final int m3_avd_show_password = 0x7f0800ca;
    public static final int m3_bottom_sheet_drag_handle = 0x7f0800cb;
    public static final int m3_password_eye = 0x7f0800cc;
    public static final int m3_popupmenu_background_overlay = 0x7f0800cd;
    public static final int m3_radiobutton_ripple = 0x7f0800ce;
    public static final int m3_selection_control_ripple = 0x7f0800cf;
    public static final int m3_split_button_chevron_avd = 0x7f0800d0;
    public static final int m3_tabs_background = 0x7f0800d1;
    public static final int m3_tabs_line_indicator = 0x7f0800d2;
    public static final int m3_tabs_rounded_line_indicator = 0x7f0800d3;
    public static final int m3_tabs_transparent_background = 0x7f0800d4;
    public static final int material_cursor_drawable = 0x7f0800da;
    /**
     * Assigned in the static block; its value falls between the inline values of the fields on
     * either side.
     */
    public static final int material_ic_calendar_black_24dp;
    public static final int material_ic_clear_black_24dp = 0x7f0800dc;
    public static final int material_ic_edit_black_24dp;
    public static final int material_ic_keyboard_arrow_left_black_24dp = 0x7f0800de;
    public static final int material_ic_keyboard_arrow_next_black_24dp = 0x7f0800df;
    public static final int material_ic_keyboard_arrow_previous_black_24dp = 0x7f0800e0;
    public static final int material_ic_keyboard_arrow_right_black_24dp = 0x7f0800e1;
    public static final int material_ic_menu_arrow_down_black_24dp = 0x7f0800e2;
    public static final int material_ic_menu_arrow_up_black_24dp = 0x7f0800e3;
    /**
     * From here through mtrl_tabs_default_indicator, the values rise by exactly one per field,
     * static-block assignments included.
     */
    public static final int mtrl_bottomsheet_drag_handle = 0x7f0800e7;
    /**
     * The first of three consecutive blank finals, whose assigned values fill the slots between
     * mtrl_bottomsheet_drag_handle and mtrl_checkbox_button_icon_checked_indeterminate.
     */
    public static final int mtrl_checkbox_button;
    public static final int mtrl_checkbox_button_checked_unchecked;
    public static final int mtrl_checkbox_button_icon;
    public static final int mtrl_checkbox_button_icon_checked_indeterminate = 0x7f0800eb;
    public static final int mtrl_checkbox_button_icon_checked_unchecked = 0x7f0800ec;
    public static final int mtrl_checkbox_button_icon_indeterminate_checked = 0x7f0800ed;
    public static final int mtrl_checkbox_button_icon_indeterminate_unchecked = 0x7f0800ee;
    public static final int mtrl_checkbox_button_icon_unchecked_checked = 0x7f0800ef;
    public static final int mtrl_checkbox_button_icon_unchecked_indeterminate = 0x7f0800f0;
    public static final int mtrl_checkbox_button_unchecked_checked = 0x7f0800f1;
    public static final int mtrl_dialog_background = 0x7f0800f2;
    /**
     * A blank final like mtrl_ic_cancel below, so neither of these two can appear in a switch case
     * label.
     */
    public static final int mtrl_dropdown_arrow;
    public static final int mtrl_ic_arrow_drop_down = 0x7f0800f4;
    public static final int mtrl_ic_arrow_drop_up = 0x7f0800f5;
    public static final int mtrl_ic_cancel;
    public static final int mtrl_ic_check_mark = 0x7f0800f7;
    public static final int mtrl_ic_checkbox_checked = 0x7f0800f8;
    public static final int mtrl_ic_checkbox_unchecked = 0x7f0800f9;
    public static final int mtrl_ic_error = 0x7f0800fa;
    public static final int mtrl_ic_indeterminate = 0x7f0800fb;
    public static final int mtrl_navigation_bar_item_background = 0x7f0800fc;
    public static final int mtrl_popupmenu_background = 0x7f0800fd;
    public static final int mtrl_popupmenu_background_overlay = 0x7f0800fe;
    public static final int mtrl_switch_thumb = 0x7f0800ff;
    public static final int mtrl_switch_thumb_checked = 0x7f080100;
    public static final int mtrl_switch_thumb_checked_pressed = 0x7f080101;
    public static final int mtrl_switch_thumb_checked_unchecked = 0x7f080102;
    public static final int mtrl_switch_thumb_pressed = 0x7f080103;
    public static final int mtrl_switch_thumb_pressed_checked = 0x7f080104;
    public static final int mtrl_switch_thumb_pressed_unchecked = 0x7f080105;
    public static final int mtrl_switch_thumb_unchecked = 0x7f080106;
    public static final int mtrl_switch_thumb_unchecked_checked = 0x7f080107;
    public static final int mtrl_switch_thumb_unchecked_pressed = 0x7f080108;
    public static final int mtrl_switch_track = 0x7f080109;
    public static final int mtrl_switch_track_decoration = 0x7f08010a;
    public static final int mtrl_tabs_default_indicator = 0x7f08010b;
    /**
     * The last field, and a blank final holding the largest value in the class; it is two above
     * mtrl_tabs_default_indicator rather than one.
     */
    public static final int navigation_empty_icon;

    static {
        // Runs once when the class is initialized, and the compiler rejects the class unless each
        // blank final above is assigned exactly once here.
        design_password_eye = 0x7f08009e;
        material_ic_calendar_black_24dp = 0x7f0800db;
        material_ic_edit_black_24dp = 0x7f0800dd;
        mtrl_checkbox_button = 0x7f0800e8;
        mtrl_checkbox_button_checked_unchecked = 0x7f0800e9;
        mtrl_checkbox_button_icon = 0x7f0800ea;
        mtrl_dropdown_arrow = 0x7f0800f3;
        mtrl_ic_cancel = 0x7f0800f6;
        // No other field shares this value, as with every value in the class.
        navigation_empty_icon = 0x7f08010d;
    }
}
