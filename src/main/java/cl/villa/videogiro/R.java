package cl.villa.videogiro;

/** Recursos de la app. */
public final class R {
    public static final class string {
        public static final int app_name = 0x7f040002;
        /** Descripción accesible del accesibility service de auto-inicio. */
        public static final int acc_arranque = 0x7f040000;
        public static final int acc_arranque_desc = 0x7f040001;
    }
    public static final class drawable {
        public static final int ic_launcher = 0x7f020022;
        public static final int aj_cloud = 0x7f020002;
        public static final int aj_layers = 0x7f02000a;
        public static final int aj_grid = 0x7f020006;
        public static final int aj_rotate = 0x7f020011;
        public static final int aj_front = 0x7f020004;
        public static final int aj_link = 0x7f02000b;
        public static final int aj_fit = 0x7f020003;
        public static final int aj_server = 0x7f020012;
        public static final int aj_wifi = 0x7f020016;
        public static final int aj_image = 0x7f020008;
        public static final int aj_power = 0x7f02000f;
        public static final int aj_lock = 0x7f02000c;
        public static final int aj_gear = 0x7f020005;
        public static final int aj_pendrive = 0x7f02000d;
        public static final int aj_key = 0x7f020009;
        public static final int aj_chip = 0x7f020001;
        public static final int aj_home = 0x7f020007;
        public static final int aj_user = 0x7f020014;
        public static final int aj_access = 0x7f020000;
        public static final int aj_phone = 0x7f02000e;
        public static final int aj_qr = 0x7f020010;
        public static final int aj_test = 0x7f020013;
        public static final int bc_prev = 0x7f02001e;
        public static final int bc_next = 0x7f02001b;
        public static final int bc_play = 0x7f02001d;
        public static final int bc_pause = 0x7f02001c;
        public static final int bc_list = 0x7f02001a;
        public static final int bc_rotate = 0x7f02001f;
        public static final int bc_gear2 = 0x7f020019;
        public static final int bc_exit = 0x7f020018;
        public static final int aj_videowall = 0x7f020015;
        // Indicador discreto "emitiendo".
        public static final int onair_on = 0x7f020025;
        public static final int onair_off = 0x7f020024;
        public static final int infolan_logo = 0x7f020023;
        // Logo del CMS en variantes Claro/Oscuro.
        public static final int cms_logo_claro = 0x7f020020;
        public static final int cms_logo_oscuro = 0x7f020021;
        public static final int banner = 0x7f020017;
    }
    public static final class xml {
        /** Configuración del accesibility service de auto-inicio. */
        public static final int arranque = 0x7f030000;
    }
    public static final class attr {}
}
