package net.renvezo.galaxyservicepanel;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int panel_on_primary = 2131035049;
        public static int panel_on_primary_container = 2131035050;
        public static int panel_primary = 2131035051;
        public static int panel_primary_container = 2131035052;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_panel = 2131165338;
    }
    public static final class id {
        private id() {}
        public static int font_slider = 2131230925;
        public static int guard_reset = 2131230938;
        public static int license_list = 2131230971;
        public static int license_search = 2131230972;
        public static int license_text = 2131230973;
        public static int module_enabled = 2131231009;
        public static int panel_list = 2131231091;
        public static int settings_tabs = 2131231144;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
    }
    public static final class string {
        private string() {}
        public static int about_body = 2131689499;
        public static int about_tab = 2131689500;
        public static int app_name = 2131689502;
        public static int appearance = 2131689504;
        public static int appearance_note = 2131689505;
        public static int back = 2131689506;
        public static int basic_info = 2131689507;
        public static int close = 2131689530;
        public static int code_copied = 2131689531;
        public static int compatibility = 2131689532;
        public static int compatibility_body = 2131689533;
        public static int connection = 2131689534;
        public static int copy = 2131689535;
        public static int copy_code = 2131689536;
        public static int details = 2131689537;
        public static int dial_code = 2131689538;
        public static int display_tab = 2131689539;
        public static int enabled = 2131689540;
        public static int enabled_note = 2131689541;
        public static int font_size = 2131689547;
        public static int formatted = 2131689548;
        public static int guard_body = 2131689549;
        public static int guard_reset = 2131689550;
        public static int guard_title = 2131689551;
        public static int legal_back = 2131689555;
        public static int legal_catalog_hint = 2131689556;
        public static int legal_distribution_notices = 2131689557;
        public static int legal_license_text = 2131689558;
        public static int legal_load_error = 2131689559;
        public static int legal_no_results = 2131689560;
        public static int legal_notices = 2131689561;
        public static int legal_reference_only = 2131689562;
        public static int legal_search = 2131689563;
        public static int legal_title = 2131689564;
        public static int live_values = 2131689565;
        public static int lte = 2131689566;
        public static int module_description = 2131689613;
        public static int more = 2131689614;
        public static int not_installed = 2131689689;
        public static int nr = 2131689690;
        public static int open_phone = 2131689691;
        public static int original_text = 2131689692;
        public static int preview_note = 2131689698;
        public static int preview_tab = 2131689699;
        public static int preview_title = 2131689700;
        public static int selection = 2131689705;
        public static int settings_refresh = 2131689706;
        public static int setup_body = 2131689707;
        public static int setup_title = 2131689708;
        public static int show_stock = 2131689709;
        public static int sim_info = 2131689712;
        public static int source_line = 2131689713;
        public static int status_active = 2131689714;
        public static int status_disabled = 2131689716;
        public static int status_guard = 2131689717;
        public static int status_pending = 2131689718;
        public static int status_title = 2131689719;
        public static int status_unsupported = 2131689720;
        public static int status_updated = 2131689721;
        public static int waiting_data = 2131689722;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 2131755019;
    }
    public static final class xml {
        private xml() {}
        public static int locales_config = 2131886080;
    }
}
