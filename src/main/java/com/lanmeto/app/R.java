package com.lanmeto.app;

public final class R {
    private R() {}

    public static final class xml {
        public static int update_paths = 0x7f0c0000;

        private xml() {}
    }

    public static final class drawable {
        public static int ic_launcher_art = 0x7f050006;

        private drawable() {}
    }
}
