package mn.sportplus.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int launch      = 0x7f020017;
        public static int wordmark    = 0x7f020018;
        public static int banner      = 0x7f020000;
        public static int bg_bar      = 0x7f020001;
        public static int bg_button   = 0x7f020002;
        public static int bg_card     = 0x7f020003;
        public static int bg_chip     = 0x7f020004;
        public static int bg_grid_selector = 0x7f020005;
        public static int bg_input    = 0x7f020006;
        public static int bg_live     = 0x7f020007;
        public static int bg_nav      = 0x7f020008;
        public static int bg_notice   = 0x7f020009;
        public static int bg_panel    = 0x7f02000a;
        public static int bg_pill     = 0x7f02000b;
        public static int bg_row      = 0x7f02000c;
        public static int bg_shade    = 0x7f02000d;
        public static int bg_team     = 0x7f02000e;
        public static int card_focus  = 0x7f02000f;
        public static int ic_back     = 0x7f020010;
        public static int ic_home     = 0x7f020011;
        public static int ic_live     = 0x7f020012;
        public static int ic_person   = 0x7f020013;
        public static int ic_play     = 0x7f020014;
        public static int ic_search   = 0x7f020015;
        public static int ic_sports   = 0x7f020016;
    }

    public static final class color {
        private color() {}
        public static int bg      = 0x7f010001;
        public static int surface = 0x7f010007;
        public static int surface2= 0x7f010008;
        public static int line    = 0x7f010003;
        public static int accent  = 0x7f010000;
        public static int ok      = 0x7f010006;
        public static int warn    = 0x7f010009;
        public static int live    = 0x7f010004;
        public static int ink     = 0x7f010002;
        public static int muted   = 0x7f010005;
    }

    public static final class string {
        private string() {}
        public static int app_name   = 0x7f040000;
        public static int server_url = 0x7f040001;
    }

    public static final class style {
        private style() {}
        public static int AppTheme        = 0x7f050000;
        public static int AppTheme_Launch = 0x7f050001;
        public static int AppTheme_Player = 0x7f050002;
        public static int Dialog          = 0x7f050003;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f030000;
    }
}
