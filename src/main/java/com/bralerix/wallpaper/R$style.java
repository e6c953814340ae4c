package com.bralerix.wallpaper;

public final class R$style {
    public static int a = 2131820767;
    public static int b = 2131820841;
    public static int c = 2131821238;
}
