package com.bralerix.wallpaper;

public final class R$string {
    public static int a = 2131755035;
    public static int b = 2131755044;
    public static int c = 2131755045;
    public static int d = 2131755046;
    public static int e = 2131755047;
    public static int f = 2131755048;
}
