package es.evmebex.equipo;

/**
 * Resource reference constants.
 */
public final class R {

    private R() {}

    public static final class color {

        private color() {}

        public static int ic_launcher_background = 2131034168;
        public static int uew_fondo = 2131034205;
        public static int uew_suave = 2131034206;
        public static int uew_tinta = 2131034207;
        public static int uewm_finde = 2131034208;
        public static int uewm_linea = 2131034209;
    }

    public static final class drawable {

        private drawable() {}

        public static int ic_launcher_background = 2131165280;
        public static int ic_launcher_foreground = 2131165281;
        public static int splash = 2131165296;
        public static int uew_fondo = 2131165300;
        public static int uewm_fondo = 2131165301;
        public static int uewm_hoy = 2131165302;
        public static int uewt_boton = 2131165303;
    }

    public static final class id {

        private id() {}

        public static int uew_barra = 2131230904;
        public static int uew_d = 2131230905;
        public static int uew_filas = 2131230906;
        public static int uew_h = 2131230907;
        public static int uew_hora = 2131230908;
        public static int uew_raiz = 2131230909;
        public static int uew_t = 2131230910;
        public static int uew_titulo = 2131230911;
        public static int uew_x = 2131230912;
        public static int uewm_abrir = 2131230913;
        public static int uewm_c0 = 2131230914;
        public static int uewm_c1 = 2131230915;
        public static int uewm_c2 = 2131230916;
        public static int uewm_c3 = 2131230917;
        public static int uewm_c4 = 2131230918;
        public static int uewm_c5 = 2131230919;
        public static int uewm_c6 = 2131230920;
        public static int uewm_cb = 2131230921;
        public static int uewm_chip = 2131230922;
        public static int uewm_ct = 2131230923;
        public static int uewm_hora = 2131230924;
        public static int uewm_l0 = 2131230925;
        public static int uewm_l1 = 2131230926;
        public static int uewm_l2 = 2131230927;
        public static int uewm_l3 = 2131230928;
        public static int uewm_l4 = 2131230929;
        public static int uewm_l5 = 2131230930;
        public static int uewm_l6 = 2131230931;
        public static int uewm_n0 = 2131230932;
        public static int uewm_n1 = 2131230933;
        public static int uewm_n2 = 2131230934;
        public static int uewm_n3 = 2131230935;
        public static int uewm_n4 = 2131230936;
        public static int uewm_n5 = 2131230937;
        public static int uewm_n6 = 2131230938;
        public static int uewm_next = 2131230939;
        public static int uewm_prev = 2131230940;
        public static int uewm_raiz = 2131230941;
        public static int uewm_semanas = 2131230942;
        public static int uewm_titulo = 2131230943;
        public static int uewt_ace = 2131230944;
        public static int uewt_dev = 2131230945;
        public static int uewt_filas = 2131230946;
        public static int uewt_hora = 2131230947;
        public static int uewt_raiz = 2131230948;
        public static int uewt_rev = 2131230949;
        public static int uewt_subir = 2131230950;
    }

    public static final class layout {

        private layout() {}

        public static int activity_main = 2131427356;
        public static int uew_dia = 2131427373;
        public static int uew_fila = 2131427374;
        public static int uew_texto = 2131427375;
        public static int uew_widget = 2131427376;
        public static int uewm_chip = 2131427377;
        public static int uewm_semana = 2131427378;
        public static int uewm_widget = 2131427379;
        public static int uewt_widget = 2131427380;
    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_round = 2131492867;
    }

    public static final class string {

        private string() {}

        public static int app_name = 2131558428;
        public static int custom_url_scheme = 2131558436;
        public static int package_name = 2131558438;
        public static int title_activity_main = 2131558441;
        public static int uew_desc = 2131558442;
        public static int uew_global = 2131558443;
        public static int uew_mio = 2131558444;
        public static int uewm_desc = 2131558445;
        public static int uewm_mes = 2131558446;
        public static int uewt_desc = 2131558447;
        public static int uewt_tickets = 2131558448;
    }

    public static final class style {

        private style() {}

        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;
    }

    public static final class xml {

        private xml() {}

        public static int config = 2131755008;
        public static int file_paths = 2131755009;
        public static int uew_global = 2131755010;
        public static int uew_mio = 2131755011;
        public static int uewm_mes = 2131755012;
        public static int uewt_tickets = 2131755013;
    }
}
