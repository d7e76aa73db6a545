package com.belteto.share;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int button_primary = 2131165271;
        public static int panel = 2131165291;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131820544;

        private xml() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int NexoDialog = 2131689634;

        private style() {
        }
    }
}
