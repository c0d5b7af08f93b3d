package com.example.gearindicator;

public final class R {
    private R() {
        // Static resource IDs only.
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f010000;
        public static int ic_launcher_gear = 0x7f010001;
        public static int widget_obd_background = 0x7f010002;

        private drawable() {
            // Static IDs only.
        }
    }

    public static final class id {
        public static int widget_root = 0x7f020000;
        public static int widget_rpm_value_tall = 0x7f020001;
        public static int widget_rpm_value_wide = 0x7f020002;
        public static int widget_tall_layout = 0x7f020003;
        public static int widget_temp_value_tall = 0x7f020004;
        public static int widget_temp_value_wide = 0x7f020005;
        public static int widget_voltage_value_tall = 0x7f020006;
        public static int widget_voltage_value_wide = 0x7f020007;
        public static int widget_wide_layout = 0x7f020008;

        private id() {
            // Static IDs only.
        }
    }

    public static final class layout {
        public static int widget_obd_data = 0x7f030000;

        private layout() {
            // Static IDs only.
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f040000;
        public static int ic_launcher_foreground = 0x7f040001;
        public static int ic_launcher_round = 0x7f040002;

        private mipmap() {
            // Static IDs only.
        }
    }

    public static final class string {
        public static int app_name = 0x7f050000;
        public static int calibration_clear = 0x7f050001;
        public static int calibration_clear_message = 0x7f050002;
        public static int calibration_clear_title = 0x7f050003;
        public static int calibration_complete = 0x7f050004;
        public static int calibration_gear_ratio = 0x7f050005;
        public static int calibration_gps_permission = 0x7f050006;
        public static int calibration_heading = 0x7f050007;
        public static int calibration_instructions = 0x7f050008;
        public static int calibration_running = 0x7f050009;
        public static int calibration_sim_start_hint = 0x7f05000a;
        public static int calibration_simulator_hint = 0x7f05000b;
        public static int calibration_start = 0x7f05000c;
        public static int calibration_title = 0x7f05000d;
        public static int common_cancel = 0x7f05000e;
        public static int common_clear = 0x7f05000f;
        public static int common_understood = 0x7f050010;
        public static int debug_app_crash_thread = 0x7f050011;
        public static int debug_error_in_area = 0x7f050012;
        public static int debug_no_events = 0x7f050013;
        public static int debug_old_log_truncated = 0x7f050014;
        public static int debug_report_header = 0x7f050015;
        public static int diagnostics_clear = 0x7f050016;
        public static int diagnostics_copied = 0x7f050017;
        public static int diagnostics_copy = 0x7f050018;
        public static int diagnostics_description = 0x7f050019;
        public static int diagnostics_log_clip_label = 0x7f05001a;
        public static int diagnostics_share = 0x7f05001b;
        public static int diagnostics_share_chooser = 0x7f05001c;
        public static int diagnostics_share_subject = 0x7f05001d;
        public static int diagnostics_title = 0x7f05001e;
        public static int gps_active = 0x7f05001f;
        public static int gps_allow_location = 0x7f050020;
        public static int gps_approx_network = 0x7f050021;
        public static int gps_disabled = 0x7f050022;
        public static int gps_unavailable = 0x7f050023;
        public static int gps_waiting_fix = 0x7f050024;
        public static int learning_complete_count = 0x7f050025;
        public static int learning_complete_short = 0x7f050026;
        public static int learning_first_min_speed = 0x7f050027;
        public static int learning_measuring_first = 0x7f050028;
        public static int learning_measuring_gear = 0x7f050029;
        public static int learning_next_prompt = 0x7f05002a;
        public static int learning_ratio_mismatch = 0x7f05002b;
        public static int learning_reset_count = 0x7f05002c;
        public static int learning_saved_first = 0x7f05002d;
        public static int learning_saved_next = 0x7f05002e;
        public static int learning_start_prompt = 0x7f05002f;
        public static int learning_status_count = 0x7f050030;
        public static int main_calculated_gear = 0x7f050031;
        public static int main_calibration = 0x7f050032;
        public static int main_connected_stale = 0x7f050033;
        public static int main_current_values = 0x7f050034;
        public static int main_diagnostics = 0x7f050035;
        public static int main_dropout = 0x7f050036;
        public static int main_gps_accuracy = 0x7f050037;
        public static int main_gps_accuracy_meters = 0x7f050038;
        public static int main_gps_stale = 0x7f050039;
        public static int main_hide_indicator = 0x7f05003a;
        public static int main_hide_obd_panel = 0x7f05003b;
        public static int main_indicator = 0x7f05003c;
        public static int main_location_permission_toast = 0x7f05003d;
        public static int main_obd_bluetooth = 0x7f05003e;
        public static int main_obd_panel = 0x7f05003f;
        public static int main_ok = 0x7f050040;
        public static int main_rpm = 0x7f050041;
        public static int main_rpm_unit = 0x7f050042;
        public static int main_settings = 0x7f050043;
        public static int main_show_indicator = 0x7f050044;
        public static int main_show_obd_panel = 0x7f050045;
        public static int main_simulated_gps = 0x7f050046;
        public static int main_simulated_gps_dropout = 0x7f050047;
        public static int main_simulated_obd_state = 0x7f050048;
        public static int main_simulator = 0x7f050049;
        public static int main_speed = 0x7f05004a;
        public static int main_waiting_data = 0x7f05004b;
        public static int obd_adapter_not_selected = 0x7f05004c;
        public static int obd_allow_bluetooth = 0x7f05004d;
        public static int obd_bluetooth_disabled_error = 0x7f05004e;
        public static int obd_bluetooth_unavailable_error = 0x7f05004f;
        public static int obd_connected = 0x7f050050;
        public static int obd_connecting = 0x7f050051;
        public static int obd_connection_closed = 0x7f050052;
        public static int obd_disconnected = 0x7f050053;
        public static int obd_ecu_no_response = 0x7f050054;
        public static int obd_elm_rejected = 0x7f050055;
        public static int obd_error = 0x7f050056;
        public static int obd_no_response = 0x7f050057;
        public static int obd_panel_gear_label = 0x7f050058;
        public static int obd_panel_notification_live = 0x7f050059;
        public static int obd_panel_notification_sim = 0x7f05005a;
        public static int obd_panel_notification_title = 0x7f05005b;
        public static int obd_panel_rpm_label = 0x7f05005c;
        public static int obd_panel_rpm_value = 0x7f05005d;
        public static int obd_panel_temperature_label = 0x7f05005e;
        public static int obd_panel_voltage_label = 0x7f05005f;
        public static int obd_waiting_rpm = 0x7f050060;
        public static int obd_widget_description = 0x7f050061;
        public static int obd_widget_name = 0x7f050062;
        public static int orientation_auto = 0x7f050063;
        public static int orientation_landscape = 0x7f050064;
        public static int orientation_portrait = 0x7f050065;
        public static int orientation_reverse_landscape = 0x7f050066;
        public static int orientation_reverse_portrait = 0x7f050067;
        public static int overlay_channel_description = 0x7f050068;
        public static int overlay_notification_live = 0x7f050069;
        public static int overlay_notification_sim = 0x7f05006a;
        public static int overlay_notification_title = 0x7f05006b;
        public static int settings_active_live_pair = 0x7f05006c;
        public static int settings_active_sim_pair = 0x7f05006d;
        public static int settings_background_transparency = 0x7f05006e;
        public static int settings_bluetooth_obd = 0x7f05006f;
        public static int settings_bluetooth_permission = 0x7f050070;
        public static int settings_bluetooth_unavailable = 0x7f050071;
        public static int settings_calculation_description = 0x7f050072;
        public static int settings_calculation_heading = 0x7f050073;
        public static int settings_choose_obd = 0x7f050074;
        public static int settings_confirmation_samples = 0x7f050075;
        public static int settings_data_sources = 0x7f050076;
        public static int settings_engine_rpm_obd = 0x7f050077;
        public static int settings_estimate_display_heading = 0x7f050078;
        public static int settings_floating_heading = 0x7f050079;
        public static int settings_font_size = 0x7f05007a;
        public static int settings_gps_permission = 0x7f05007b;
        public static int settings_hide_below_speed = 0x7f05007c;
        public static int settings_indicator_description = 0x7f05007d;
        public static int settings_indicator_heading = 0x7f05007e;
        public static int settings_invalid_values = 0x7f05007f;
        public static int settings_keep_last_gear = 0x7f050080;
        public static int settings_landscape = 0x7f050081;
        public static int settings_layout_orientation = 0x7f050082;
        public static int settings_live_connected_notice = 0x7f050083;
        public static int settings_max_data_age = 0x7f050084;
        public static int settings_max_sample_spread = 0x7f050085;
        public static int settings_min_learning_rpm = 0x7f050086;
        public static int settings_min_learning_speed = 0x7f050087;
        public static int settings_min_shift_change = 0x7f050088;
        public static int settings_new_calibration_message = 0x7f050089;
        public static int settings_new_calibration_title = 0x7f05008a;
        public static int settings_no_obd_selected = 0x7f05008b;
        public static int settings_no_paired_devices = 0x7f05008c;
        public static int settings_number_color = 0x7f05008d;
        public static int settings_obd_adapter_named = 0x7f05008e;
        public static int settings_obd_panel_description = 0x7f05008f;
        public static int settings_obd_panel_heading = 0x7f050090;
        public static int settings_orientation_current = 0x7f050091;
        public static int settings_orientation_description = 0x7f050092;
        public static int settings_orientation_heading = 0x7f050093;
        public static int settings_overlay_permission = 0x7f050094;
        public static int settings_overlay_permission_formal = 0x7f050095;
        public static int settings_paired_device_title = 0x7f050096;
        public static int settings_panel_height = 0x7f050097;
        public static int settings_panel_width = 0x7f050098;
        public static int settings_portrait = 0x7f050099;
        public static int settings_ratio_tolerance = 0x7f05009a;
        public static int settings_save_calculation = 0x7f05009b;
        public static int settings_saved = 0x7f05009c;
        public static int settings_show_gear_in_panel = 0x7f05009d;
        public static int settings_simulator = 0x7f05009e;
        public static int settings_size = 0x7f05009f;
        public static int settings_source_description = 0x7f0500a0;
        public static int settings_speed_gps = 0x7f0500a1;
        public static int settings_stable_sample_count = 0x7f0500a2;
        public static int settings_system_gps = 0x7f0500a3;
        public static int settings_tool_calculation = 0x7f0500a4;
        public static int settings_tool_calibration = 0x7f0500a5;
        public static int settings_tool_simulator = 0x7f0500a6;
        public static int settings_tools_heading = 0x7f0500a7;
        public static int settings_unknown_device = 0x7f0500a8;
        public static int settings_value_color = 0x7f0500a9;
        public static int sim_app_data_section = 0x7f0500aa;
        public static int sim_app_estimate = 0x7f0500ab;
        public static int sim_auto_start = 0x7f0500ac;
        public static int sim_auto_stop = 0x7f0500ad;
        public static int sim_calibration_warning_message = 0x7f0500ae;
        public static int sim_calibration_warning_title = 0x7f0500af;
        public static int sim_choose_gear = 0x7f0500b0;
        public static int sim_development_mode = 0x7f0500b1;
        public static int sim_faults_35_less = 0x7f0500b2;
        public static int sim_faults_70_less = 0x7f0500b3;
        public static int sim_faults_current = 0x7f0500b4;
        public static int sim_faults_description = 0x7f0500b5;
        public static int sim_faults_heading = 0x7f0500b6;
        public static int sim_final_ratio = 0x7f0500b7;
        public static int sim_gear_count = 0x7f0500b8;
        public static int sim_gear_ratio = 0x7f0500b9;
        public static int sim_gear_section = 0x7f0500ba;
        public static int sim_invalid_values = 0x7f0500bb;
        public static int sim_like_gps_obd = 0x7f0500bc;
        public static int sim_motion_calculation = 0x7f0500bd;
        public static int sim_obd_pid = 0x7f0500be;
        public static int sim_parameters = 0x7f0500bf;
        public static int sim_primary_ratio = 0x7f0500c0;
        public static int sim_rpm_range = 0x7f0500c1;
        public static int sim_rpm_section = 0x7f0500c2;
        public static int sim_rpm_speed_format = 0x7f0500c3;
        public static int sim_sample_heading = 0x7f0500c4;
        public static int sim_sample_sources = 0x7f0500c5;
        public static int sim_save_settings = 0x7f0500c6;
        public static int sim_settings_description = 0x7f0500c7;
        public static int sim_settings_heading = 0x7f0500c8;
        public static int sim_settings_saved = 0x7f0500c9;
        public static int sim_settings_title = 0x7f0500ca;
        public static int sim_signal_delay = 0x7f0500cb;
        public static int sim_signal_dropout = 0x7f0500cc;
        public static int sim_signal_ok = 0x7f0500cd;
        public static int sim_speed_calculation_note = 0x7f0500ce;
        public static int sim_title = 0x7f0500cf;
        public static int sim_wheel_circumference = 0x7f0500d0;
        public static int unit_rpm = 0x7f0500d1;
        public static int widget_rpm_label = 0x7f0500d2;
        public static int widget_temperature_label = 0x7f0500d3;
        public static int widget_voltage_label = 0x7f0500d4;

        private string() {
            // Static IDs only.
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f060000;
        public static int ObdWidgetLabel = 0x7f060001;
        public static int ObdWidgetLabelTall = 0x7f060002;
        public static int ObdWidgetValue = 0x7f060003;
        public static int ObdWidgetValueTall = 0x7f060004;

        private style() {
            // Static IDs only.
        }
    }

    public static final class xml {
        public static int locales_config = 0x7f070000;
        public static int obd_widget_info = 0x7f070001;

        private xml() {
            // Static IDs only.
        }
    }

}
