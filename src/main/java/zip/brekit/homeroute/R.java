package zip.brekit.homeroute;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int hr_background = 0x7f060000;
        public static int hr_surface = 0x7f060014;
        public static int hr_primary = 0x7f06000e;
        public static int hr_on_primary = 0x7f06000b;
        public static int hr_text_primary = 0x7f060016;
        public static int hr_text_muted = 0x7f060015;
        public static int hr_outline = 0x7f06000d;
        public static int hr_success = 0x7f060012;
        public static int hr_success_container = 0x7f060013;
        public static int hr_on_success_container = 0x7f06000c;
        public static int hr_info_container = 0x7f060008;
        public static int hr_on_info_container = 0x7f06000a;
        public static int hr_error_container = 0x7f060007;
        public static int hr_on_error_container = 0x7f060009;
        public static int hr_primary_pressed = 0x7f06000f;
        public static int hr_primary_pressed_container = 0x7f060010;
        public static int hr_primary_ripple = 0x7f060011;
        public static int hr_danger = 0x7f060004;
        public static int hr_danger_pressed_container = 0x7f060005;
        public static int hr_danger_ripple = 0x7f060006;
        public static int hr_control_outline = 0x7f060003;
        public static int hr_control_disabled_container = 0x7f060001;
        public static int hr_control_disabled_content = 0x7f060002;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_homeroute = 0x7f020000;
    }

    public static final class string {
        private string() {}

        public static int action_cancel = 0x7f030006;
        public static int action_delete_profile = 0x7f030007;
        public static int action_disconnect_and_delete = 0x7f030009;
        public static int action_disable_vpn = 0x7f030008;
        public static int action_enable_vpn = 0x7f03000a;
        public static int action_enter_another_code = 0x7f03000b;
        public static int action_hide_connection_details = 0x7f03000c;
        public static int action_retry = 0x7f03000d;
        public static int action_retry_vpn_check = 0x7f03000e;
        public static int action_activate_profile = 0x7f030005;
        public static int action_show_connection_details = 0x7f03000f;
        public static int a11y_error_message = 0x7f030000;
        public static int a11y_info_message = 0x7f030001;
        public static int a11y_success_message = 0x7f030002;
        public static int a11y_vpn_disabled_enable = 0x7f030003;
        public static int a11y_vpn_enabled_disable = 0x7f030004;
        public static int app_name = 0x7f030010;
        public static int connection_details_title = 0x7f030011;
        public static int delete_profile_message = 0x7f030012;
        public static int delete_profile_title = 0x7f030013;
        public static int error_clear_pending = 0x7f030014;
        public static int error_corrupt_profile_not_cleared = 0x7f030015;
        public static int error_disable_vpn = 0x7f030016;
        public static int error_enable_vpn = 0x7f030017;
        public static int error_exit_vpn_still_enabled = 0x7f030018;
        public static int error_pairing_code_rejected = 0x7f030019;
        public static int error_pairing_code_required = 0x7f03001a;
        public static int error_pairing_rejected_not_cleared = 0x7f03001b;
        public static int error_profile_corrupt = 0x7f03001c;
        public static int error_profile_not_deleted = 0x7f03001d;
        public static int error_save_pending = 0x7f03001e;
        public static int error_save_profile = 0x7f03001f;
        public static int error_server_unavailable_retry = 0x7f030020;
        public static int error_vpn_permission = 0x7f030021;
        public static int error_vpn_safety_check = 0x7f030022;
        public static int operation_activating_profile = 0x7f030023;
        public static int operation_checking_vpn = 0x7f030024;
        public static int operation_deleting_profile = 0x7f030025;
        public static int operation_disabling_vpn = 0x7f030026;
        public static int operation_enabling_vpn = 0x7f030027;
        public static int operation_please_wait = 0x7f030028;
        public static int operation_updating_vpn = 0x7f030029;
        public static int pairing_code_hint = 0x7f03002a;
        public static int pairing_code_label = 0x7f03002b;
        public static int pairing_explanation = 0x7f03002c;
        public static int pairing_title = 0x7f03002d;
        public static int success_corrupt_profile_cleared = 0x7f03002e;
        public static int success_profile_deleted = 0x7f03002f;
        public static int vpn_disabled = 0x7f030030;
        public static int vpn_disabled_description = 0x7f030031;
        public static int vpn_enabled = 0x7f030032;
        public static int vpn_enabled_description = 0x7f030033;
        public static int vpn_state_changing_description = 0x7f030034;
        public static int vpn_state_checking_description = 0x7f030035;
        public static int vpn_state_deleting_description = 0x7f030036;
        public static int vpn_state_disabling_description = 0x7f030037;
        public static int vpn_state_enabling_description = 0x7f030038;
    }

    public static final class style {
        private style() {}

        public static int Theme_HomeRoute = 0x7f040000;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f050000;
        public static int data_extraction_rules = 0x7f050001;
    }
}
