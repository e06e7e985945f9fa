package com.quadario.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int app_icon = 2131230806;
        private drawable() {}
    }

    public static final class style {
        public static int AppTheme = 2131623941;
        private style() {}
    }
}
