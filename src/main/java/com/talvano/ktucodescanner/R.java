package com.talvano.ktucodescanner;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7f050021;
        public static int colorAccent = 0x7f050030;
        public static int colorBG = 0x7f050031;
        public static int colorPrimary = 0x7f050032;
        public static int colorPrimaryDark = 0x7f050033;
        public static int color_app_info_text = 0x7f050034;
        public static int transparent = 0x7f050316;
        public static int white = 0x7f050317;
    }

    public static final class drawable {
        private drawable() {}

        public static int black = 0x7f07007a;
        public static int codescanner_button_bg = 0x7f070083;
        public static int flash_icon = 0x7f07009c;
        public static int flash_off = 0x7f07009d;
        public static int flash_on = 0x7f07009e;
        public static int ic_launcher_background = 0x7f0700ab;
        public static int ic_launcher_foreground = 0x7f0700ac;
    }

    public static final class id {
        private id() {}

        public static int appInfo = 0x7f080052;
        public static int app_toolbar = 0x7f080053;
        public static int btnConnect = 0x7f080066;
        public static int btnHelp = 0x7f080067;
        public static int btnScan = 0x7f080068;
        public static int cameraSurfaceView = 0x7f08006c;
        public static int fab_flash = 0x7f0800c0;
        public static int textViewConnect = 0x7f0801cd;
        public static int textViewHelp = 0x7f0801ce;
        public static int textViewScan = 0x7f0801cf;
        public static int txtAppName = 0x7f0801ec;
        public static int txtVersion = 0x7f0801ed;
        public static int vebViewMain = 0x7f0801f3;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
        public static int scan_barcode_dialog = 0x7f0b0068;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_background = 0x7f0d0001;
        public static int ic_launcher_foreground = 0x7f0d0002;
        public static int ic_launcher_round = 0x7f0d0003;
        public static int journaldev_logo = 0x7f0d0004;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f10001c;
        public static int company_name = 0x7f100041;
        public static int firebase_database_url = 0x7f100047;
        public static int gcm_defaultSenderId = 0x7f100048;
        public static int google_api_key = 0x7f100049;
        public static int google_app_id = 0x7f10004a;
        public static int google_crash_reporting_api_key = 0x7f10004b;
        public static int google_storage_bucket = 0x7f10004c;
        public static int help = 0x7f10004d;
        public static int portal1 = 0x7f1000ba;
        public static int project_id = 0x7f1000bb;
        public static int submit = 0x7f1000c3;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_KTU = 0x7f110059;
        public static int Base_Theme_KTUcodeScanner = 0x7f11005a;
        public static int Theme_KTU = 0x7f110229;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
        public static int provider_paths = 0x7f130002;
    }
}
