package androidx.compose.material3;

public final class R {
    private R() {
    }

    public static final class integer {
        public static int m3c_window_layout_in_display_cutout_mode = 2131427375;

        private integer() {
        }
    }

    public static final class string {
        public static int m3c_bottom_sheet_collapse_description = 2132017788;
        public static int m3c_bottom_sheet_dismiss_description = 2132017789;
        public static int m3c_bottom_sheet_drag_handle_description = 2132017790;
        public static int m3c_bottom_sheet_expand_description = 2132017791;
        public static int m3c_bottom_sheet_pane_title = 2132017792;
        public static int m3c_button_group_more_options = 2132017793;
        public static int m3c_date_input_headline = 2132017794;
        public static int m3c_date_input_headline_description = 2132017795;
        public static int m3c_date_input_invalid_for_pattern = 2132017796;
        public static int m3c_date_input_invalid_not_allowed = 2132017797;
        public static int m3c_date_input_invalid_year_range = 2132017798;
        public static int m3c_date_input_label = 2132017799;
        public static int m3c_date_input_no_input_description = 2132017800;
        public static int m3c_date_input_title = 2132017801;
        public static int m3c_date_picker_headline = 2132017802;
        public static int m3c_date_picker_headline_description = 2132017803;
        public static int m3c_date_picker_navigate_to_year_description = 2132017804;
        public static int m3c_date_picker_no_selection_description = 2132017805;
        public static int m3c_date_picker_scroll_to_earlier_years = 2132017806;
        public static int m3c_date_picker_scroll_to_later_years = 2132017807;
        public static int m3c_date_picker_switch_to_calendar_mode = 2132017808;
        public static int m3c_date_picker_switch_to_day_selection = 2132017809;
        public static int m3c_date_picker_switch_to_input_mode = 2132017810;
        public static int m3c_date_picker_switch_to_next_month = 2132017811;
        public static int m3c_date_picker_switch_to_previous_month = 2132017812;
        public static int m3c_date_picker_switch_to_year_selection = 2132017813;
        public static int m3c_date_picker_title = 2132017814;
        public static int m3c_date_picker_today_description = 2132017815;
        public static int m3c_date_picker_year_picker_pane_title = 2132017816;
        public static int m3c_date_range_input_invalid_range_input = 2132017817;
        public static int m3c_date_range_input_title = 2132017818;
        public static int m3c_date_range_picker_day_in_range = 2132017819;
        public static int m3c_date_range_picker_end_headline = 2132017820;
        public static int m3c_date_range_picker_scroll_to_next_month = 2132017821;
        public static int m3c_date_range_picker_scroll_to_previous_month = 2132017822;
        public static int m3c_date_range_picker_start_headline = 2132017823;
        public static int m3c_date_range_picker_title = 2132017824;
        public static int m3c_dialog = 2132017825;
        public static int m3c_dropdown_menu_collapsed = 2132017826;
        public static int m3c_dropdown_menu_expanded = 2132017827;
        public static int m3c_dropdown_menu_toggle = 2132017828;
        public static int m3c_floating_toolbar_collapse = 2132017829;
        public static int m3c_floating_toolbar_expand = 2132017830;
        public static int m3c_floating_toolbar_more_options = 2132017831;
        public static int m3c_search_bar_search = 2132017832;
        public static int m3c_snackbar_dismiss = 2132017833;
        public static int m3c_snackbar_pane_title = 2132017834;
        public static int m3c_suggestions_available = 2132017835;
        public static int m3c_time_input_dialog_title = 2132017836;
        public static int m3c_time_picker_am = 2132017837;
        public static int m3c_time_picker_dialog_title = 2132017838;
        public static int m3c_time_picker_hour = 2132017839;
        public static int m3c_time_picker_hour_24h_suffix = 2132017840;
        public static int m3c_time_picker_hour_error = 2132017841;
        public static int m3c_time_picker_hour_error_24h = 2132017842;
        public static int m3c_time_picker_hour_selection = 2132017843;
        public static int m3c_time_picker_hour_suffix = 2132017844;
        public static int m3c_time_picker_hour_text_field = 2132017845;
        public static int m3c_time_picker_minute = 2132017846;
        public static int m3c_time_picker_minute_error = 2132017847;
        public static int m3c_time_picker_minute_selection = 2132017848;
        public static int m3c_time_picker_minute_suffix = 2132017849;
        public static int m3c_time_picker_minute_text_field = 2132017850;
        public static int m3c_time_picker_period_toggle_description = 2132017851;
        public static int m3c_time_picker_pm = 2132017852;
        public static int m3c_time_picker_toggle_keyboard = 2132017853;
        public static int m3c_time_picker_toggle_touch = 2132017854;
        public static int m3c_tooltip_long_press_label = 2132017855;
        public static int m3c_tooltip_pane_description = 2132017856;
        public static int m3c_wide_navigation_rail_close_rail = 2132017857;
        public static int m3c_wide_navigation_rail_pane_title = 2132017858;

        private string() {
        }
    }

    public static final class style {
        public static int EdgeToEdgeFloatingDialogTheme = 2132083037;
        public static int EdgeToEdgeFloatingDialogWindowTheme = 2132083038;

        private style() {
        }
    }
}
