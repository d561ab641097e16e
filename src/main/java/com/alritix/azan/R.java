package com.alritix.azan;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int btnDua = 2131230786;
        public static int btnSnooze10 = 2131230787;
        public static int btnSnooze5 = 2131230788;
        public static int btnStop = 2131230789;
        public static int btnTranslation = 2131230790;
        public static int ringName = 2131230853;
        public static int ringSub = 2131230854;
        public static int translationPanel = 2131230909;
        public static int translationText = 2131230910;
    }

    public static final class layout {
        private layout() {}
        public static int activity_azan_ring = 2131427356;
        public static int activity_main = 2131427357;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131623964;
        public static int azan_translation = 2131623965;
        public static int custom_url_scheme = 2131623973;
        public static int package_name = 2131623975;
        public static int title_activity_main = 2131623978;
    }

    public static final class raw {
        private raw() {}
        public static int amj_full = 2131558400;
        public static int dua_after_adhan = 2131558401;
        public static int dua_after_salat = 2131558402;
        public static int dua_rabbana = 2131558403;
    }

    public static final class drawable {
        private drawable() {}
        public static int azan_ring_card = 2131165264;
        public static int ic_launcher_background = 2131165281;
        public static int ic_launcher_foreground = 2131165282;
        public static int splash = 2131165298;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
        public static int AzanRingTheme = 2131689480;
    }

    public static final class color {
        private color() {}
        public static int colorAccent = 2131034155;
        public static int colorPrimary = 2131034156;
        public static int colorPrimaryDark = 2131034157;
        public static int ic_launcher_background = 2131034168;
    }

    public static final class xml {
        private xml() {}
        public static int config = 2131820544;
        public static int file_paths = 2131820545;
        public static int file_provider_paths = 2131820546;
    }
}
