package com.example.yfclockwatchdog;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int dooh_logo = 2130837504;
        public static int dooh_splash = 2130837505;
        public static int ic_launcher_background = 2130837506;
        public static int ic_launcher_foreground = 2130837507;
        public static int tv_banner = 2130837508;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2130968576;

        private string() {
        }
    }

    public static final class color {
        public static int launcher_background = 2130771968;

        private color() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131034112;
        public static int SplashTheme = 2131034113;

        private style() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2130903040;
        public static int ic_launcher_round = 2130903041;

        private mipmap() {
        }
    }
}
