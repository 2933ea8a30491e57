package br.tec.hubmais.pluginzoopa910;

public final class R {
    private R() {
    }

    public static final class bool {
        public static int keyboard_random = 2130968582;
        public static int show_input_box = 2130968583;

        private bool() {
        }
    }
}
