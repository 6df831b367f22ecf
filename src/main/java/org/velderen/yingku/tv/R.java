package org.velderen.yingku.tv;

public final class R {
    public static final class color {
        public static final int launcher_background = 0x7f010000;
    }
    public static final class drawable {
        public static final int banner = 0x7f020001;
        public static final int card_focus = 0x7f020002;
        public static final int focus = 0x7f020003;
        public static final int icon = 0x7f020004;
        public static final int launcher_foreground = 0x7f020005;
    }
    public static final class id {
        public static final int focus_key = 0x7f030000;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f040000;
    }
    public static final class style {
        public static final int AppDialog = 0x7f050000;
        public static final int AppTheme = 0x7f050001;
    }
}
