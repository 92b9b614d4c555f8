package app.velsarex.studyplanner;

/**
 * The resource identifiers this project uses.
 */
public final class R {

    public static final class style {
        public static final int Velsarex = 0x7f070000;
    }

    public static final class color {
        public static final int ground = 0x7f010000;
        public static final int ic_launcher_background = 0x7f010001;
        public static final int widget_bg = 0x7f010002;
        public static final int widget_ink = 0x7f010003;
        public static final int widget_line = 0x7f010004;
        public static final int widget_muted = 0x7f010005;
    }

    public static final class drawable {
        public static final int ic_stat_velsarex = 0x7f020000;
        public static final int sc_cards = 0x7f020001;
        public static final int sc_maps = 0x7f020002;
        public static final int sc_today = 0x7f020003;
        public static final int widget_bg = 0x7f020004;
    }

    public static final class id {
        public static final int dot1 = 0x7f030000;
        public static final int dot2 = 0x7f030001;
        public static final int dot3 = 0x7f030002;
        public static final int dot4 = 0x7f030003;
        public static final int head = 0x7f030004;
        public static final int mins1 = 0x7f030005;
        public static final int mins2 = 0x7f030006;
        public static final int mins3 = 0x7f030007;
        public static final int mins4 = 0x7f030008;
        public static final int more = 0x7f030009;
        public static final int row1 = 0x7f03000a;
        public static final int row2 = 0x7f03000b;
        public static final int row3 = 0x7f03000c;
        public static final int row4 = 0x7f03000d;
        public static final int streak = 0x7f03000e;
        public static final int sub = 0x7f03000f;
        public static final int title1 = 0x7f030010;
        public static final int title2 = 0x7f030011;
        public static final int title3 = 0x7f030012;
        public static final int title4 = 0x7f030013;
        public static final int widget = 0x7f030014;
    }

    public static final class layout {
        public static final int widget_preview = 0x7f040000;
        public static final int widget_today = 0x7f040001;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f050000;
        public static final int ic_launcher_foreground = 0x7f050001;
        public static final int ic_launcher_round = 0x7f050002;
    }

    public static final class string {
        public static final int sc_cards = 0x7f060000;
        public static final int sc_maps = 0x7f060001;
        public static final int sc_today = 0x7f060002;
        public static final int sc_today_long = 0x7f060003;
        public static final int widget_desc = 0x7f060004;
    }

    public static final class xml {
        public static final int backup_rules = 0x7f080000;
        public static final int data_extraction_rules = 0x7f080001;
        public static final int shortcuts = 0x7f080002;
        public static final int widget_today = 0x7f080003;
    }
}
