package com.torvenor.app.kaze_ani;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f060041;
        public static int kaze_notification_accent = 0x7f060042;
        public static int kaze_obsidian = 0x7f060043;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f08007f;
        public static int ic_stat_kaze = 0x7f080080;
        public static int launch_background = 0x7f080081;
        public static int splash_icon_v31 = 0x7f080090;
        public static int splash_wordmark = 0x7f080091;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {}
    }

    public static final class style {
        public static int LaunchTheme = 0x7f1000a2;
        public static int NormalTheme = 0x7f1000a3;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f120000;

        private xml() {}
    }
}
