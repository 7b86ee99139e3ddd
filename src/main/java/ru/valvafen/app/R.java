package ru.valvafen.app;

public final class R {
    private R() {
    }

    public static final class bool {
        public static int launch_light_system_bars = 2130968578;

        private bool() {
        }
    }

    public static final class color {
        public static int launch_background = 2131034207;
        public static int launcher_background = 2131034208;

        private color() {
        }
    }

    public static final class drawable {
        public static int brand_icon_05 = 2131165305;
        public static int cycling = 2131165316;
        public static int ic_launcher_foreground = 2131165332;
        public static int ic_logo = 2131165333;
        public static int ic_splash_logo = 2131165342;
        public static int running = 2131165417;

        private drawable() {
        }
    }

    public static final class id {
        public static int auth_code = 2131230797;
        public static int auth_phone = 2131230798;

        private id() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class style {
        public static int AppLaunchTheme = 2131755019;
        public static int AppTheme = 2131755020;
        public static int AppThemeDark = 2131755021;
        public static int AppThemeDarkBase = 2131755022;
        public static int AppThemeLight = 2131755023;
        public static int AppThemeLightBase = 2131755024;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;

        private xml() {
        }
    }
}
