package com.lorvitra.app;

/**
 * Resource IDs referenced by the app's sources.
 */
public final class R {

    private R() {}

    public static final class string {
        private string() {}

        public static int gcm_defaultSenderId = 2131492898;
        public static int google_app_id = 2131492900;
        public static int google_crash_reporting_api_key = 2131492901;
        public static int google_storage_bucket = 2131492902;
        public static int project_id = 2131492903;
        public static int google_api_key = 2131492899;
        public static int firebase_database_url = 2131492897;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_stat_lorvitra_new = 2131099679;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131361792;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131689473;
    }

    public static final class style {
        private style() {}

        public static int LaunchTheme = 2131558400;
        public static int NormalTheme = 2131558401;
    }
}
