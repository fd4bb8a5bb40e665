package com.welvefen.swing.lover;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int solid_blue=0x7f050001;
        public static final int solid_green=0x7f050002;
        public static final int solid_red=0x7f050000;
        public static final int solid_yellow=0x7f050003;
    }
    public static final class drawable {
        public static final int bg=0x7f020000;
        public static final int bg1=0x7f020001;
        public static final int bg2=0x7f020002;
        public static final int bg3=0x7f020003;
        public static final int bg4=0x7f020004;
        public static final int bg5=0x7f020005;
        public static final int bg6=0x7f020006;
        public static final int bg7=0x7f020007;
        public static final int black=0x7f020011;
        public static final int blue=0x7f020010;
        public static final int btndefault=0x7f020008;
        public static final int btnfocused=0x7f020009;
        public static final int btnfocusedpressed=0x7f02000a;
        public static final int btnpressed=0x7f02000b;
        public static final int darkgray=0x7f02000e;
        public static final int gold=0x7f020015;
        public static final int green=0x7f020013;
        public static final int icon=0x7f02000c;
        public static final int imagebutton=0x7f02000d;
        public static final int red=0x7f020012;
        public static final int translucent_background=0x7f020016;
        public static final int transparent_background=0x7f020017;
        public static final int white=0x7f02000f;
        public static final int yellow=0x7f020014;
    }
    public static final class id {
        public static final int bottom=0x7f070001;
        public static final int ly=0x7f070000;
        public static final int stop=0x7f070002;
    }
    public static final class layout {
        public static final int main0=0x7f030000;
        public static final int progress=0x7f030001;
    }
    public static final class raw {
        public static final int water=0x7f040000;
    }
    public static final class string {
        public static final int app_name=0x7f060001;
        public static final int explain=0x7f060002;
        public static final int hello=0x7f060000;
    }
}
