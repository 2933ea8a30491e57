package br.tec.upside.tresp_barcode2;

public final class R {
    private R() {
    }

    public static final class id {
        public static int btnCancel = 2131230798;
        public static int switch_flashlight = 2131230922;
        public static int zxing_barcode_scanner = 2131230960;
        public static int zxing_barcode_surface = 2131230961;
        public static int zxing_status_view = 2131230970;
        public static int zxing_viewfinder_view = 2131230971;

        private id() {
        }
    }

    public static final class string {
        public static int turn_off_flashlight = 2131558465;
        public static int turn_on_flashlight = 2131558466;

        private string() {
        }
    }

    public static final class drawable {
        public static int flash = 2131165270;
        public static int flash_off = 2131165271;

        private drawable() {
        }
    }

    public static final class layout {
        public static int activity_barcode = 2131361820;
        public static int custom_barcode_scanner = 2131361823;

        private layout() {
        }
    }
}
