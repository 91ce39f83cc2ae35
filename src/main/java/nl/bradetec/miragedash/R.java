package nl.bradetec.miragedash;

public final class R {

    private R() {
    }

    public static final class drawable {

        public static int logo_voltron = 2130968603;

        public static int widget_bg = 2130968617;

        private drawable() {
        }

    }

    public static final class id {

        public static int w_battery_icon = 2131034207;

        public static int w_range = 2131034208;

        public static int w_root = 2131034209;

        public static int w_soc = 2131034210;

        public static int w_speed = 2131034211;

        public static int w_voltage = 2131034212;

        private id() {
        }

    }

    public static final class layout {

        public static int widget_battery = 2131165193;

        private layout() {
        }

    }

    public static final class mipmap {

        public static int ic_launcher = 2131230720;

        public static int ic_launcher_round = 2131230721;

        private mipmap() {
        }

    }

    public static final class string {

        public static int app_name = 2131296257;

        public static int widget_desc = 2131296361;

        private string() {
        }

    }

    public static final class style {

        public static int Theme_MirageDash = 2131361802;

        private style() {
        }

    }

    public static final class xml {

        public static int battery_widget_info = 2131492864;

        public static int usb_device_filter = 2131492865;

        private xml() {
        }

    }
}
