package br.net.norlavik.multiapp;

public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 2131427328;
        public static int launcher_icon = 2131427329;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int filepaths = 2131755008;
        public static int network_security_config = 2131755010;
        public static int policies = 2131755011;

        private xml() {
        }
    }

    public static final class drawable {
        public static int background = 2131165268;
        public static int launch_background = 2131165278;

        private drawable() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131624096;
        public static int NormalTheme = 2131624097;

        private style() {
        }
    }
}
