package com.lorlerel.crownkeep;

public final class R {

    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int splash_bg = 2130903061;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_stat_notify = 2131034144;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131296256;
        public static int ic_launcher_bg = 2131296257;
        public static int ic_launcher_fg = 2131296258;
    }

    public static final class raw {
        private raw() {
        }

        public static int notify = 2131361793;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131427329;
        public static int default_web_client_id = 2131427356;
        public static int gcm_defaultSenderId = 2131427360;
        public static int google_api_key = 2131427361;
        public static int google_app_id = 2131427362;
        public static int google_crash_reporting_api_key = 2131427363;
        public static int google_storage_bucket = 2131427364;
        public static int project_id = 2131427379;
    }

    public static final class style {
        private style() {
        }

        public static int GdxTheme = 2131492864;
    }
}
