package com.zalretra.wawanplayer;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int colorAccent = 2131099696;
        public static int colorBackground = 2131099697;
        public static int colorCard = 2131099698;
        public static int colorPrimary = 2131099699;
        public static int colorPrimaryDark = 2131099700;
        public static int gray = 2131099754;
        public static int ic_launcher_background = 2131099757;
        public static int white = 2131100437;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131230947;
        public static int ic_launcher_foreground = 2131230948;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131886091;
        public static int PlayerTheme = 2131886437;
        public static int SplashTheme = 2131886517;
        public static int TransparentDialog = 2131886862;
    }
}
