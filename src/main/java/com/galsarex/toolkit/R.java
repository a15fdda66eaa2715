package com.galsarex.toolkit;

public final class R {
    public static final class drawable { public static final int app_icon = 0x7f010000, app_icon_background = 0x7f010001, app_icon_foreground = 0x7f010002, portrait_source = 0x7f010003, toolkit_gear = 0x7f010004; }
    public static final class string { public static final int app_name = 0x7f020000; }
    public static final class style { public static final int Theme_Bowen = 0x7f030000; }
}
