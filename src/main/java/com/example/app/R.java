package com.example.app;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131558428;
        private string() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131165271;
        private drawable() {}
    }

    public static final class layout {
        public static int activity_splash = 2131427356;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        private mipmap() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2131034163;
        private color() {}
    }

    public static final class style {
        public static int AppTheme = 2131623941;
        private style() {}
    }

    public static final class id {
        public static int splash_logo = 2131230856;
        public static int splash_progress = 2131230857;
        public static int splash_status = 2131230858;
        private id() {}
    }
}
