package com.drasator.cmregularidad;

public final class R {
    private R() {}

    public static final class drawable {
        public static int fondo_ventana = 2131165290;
        public static int logo_cm = 2131165293;
        public static int logo_cm_oscuro = 2131165294;
        public static int logo_google = 2131165295;
        public static int tab_actualizar = 2131165308;
        public static int tab_atras = 2131165309;
        public static int tab_config = 2131165310;
        public static int tab_documentos = 2131165311;
        public static int tab_inicio = 2131165312;
        public static int tab_lista = 2131165313;
        public static int tab_menu = 2131165314;
        public static int tab_panel = 2131165315;
        public static int tab_salir = 2131165316;
        public static int tab_tramos = 2131165317;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {}
    }

    public static final class xml {
        public static int extraccion = 2131755008;

        private xml() {}
    }

    public static final class style {
        public static int BotonVentana = 2131624097;
        public static int Tema = 2131624125;
        public static int Ventana = 2131624213;

        private style() {}
    }
}
