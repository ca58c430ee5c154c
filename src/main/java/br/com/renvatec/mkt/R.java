package br.com.renvatec.mkt;

public final class R {
    private R() {}

    public static final class drawable {
        public static int connecta_app_icon = 2131165332;
        public static int ic_stat_connecta = 2131165358;
        private drawable() {}
    }

    public static final class string {
        public static int gcm_defaultSenderId = 2131689542;
        public static int google_app_id = 2131689544;
        public static int google_api_key = 2131689543;
        public static int google_crash_reporting_api_key = 2131689545;
        public static int google_storage_bucket = 2131689546;
        public static int project_id = 2131689655;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131755019;


        private style() {}
    }

    public static final class xml{
        public static int file_paths = 2131886080;
        private xml() {}
    }

}
