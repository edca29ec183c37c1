package com.quavevo.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_discreet_bg = 0x7f010000;
        public static int ic_discreet_fg = 0x7f010001;
        public static int logo = 0x7f010002;
        public static int zona_hombre_abdomen = 0x7f010003;
        public static int zona_hombre_cara = 0x7f010004;
        public static int zona_hombre_culo = 0x7f010005;
        public static int zona_hombre_pene = 0x7f010006;
        public static int zona_hombre_pies = 0x7f010007;
        public static int zona_mujer_cara = 0x7f010008;
        public static int zona_mujer_cono = 0x7f010009;
        public static int zona_mujer_culo = 0x7f01000a;
        public static int zona_mujer_culo_ropa = 0x7f01000b;
        public static int zona_mujer_pezones = 0x7f01000c;
        public static int zona_mujer_pies = 0x7f01000d;
        public static int zona_mujer_ropa_interior = 0x7f01000e;
        public static int zona_mujer_sujetador = 0x7f01000f;
        public static int zona_mujer_tetas = 0x7f010010;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_discreet = 0x7f020000;
        public static int ic_launcher = 0x7f020001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f030000;
        public static int discreet_name = 0x7f030001;
        public static int export_name = 0x7f030002;
        public static int service_description = 0x7f030003;
        public static int service_name = 0x7f030004;

        private string() {}
    }

    public static final class xml {
        public static int censor_service = 0x7f040000;
        public static int locales_config = 0x7f040001;

        private xml() {}
    }
}
