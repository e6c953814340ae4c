package com.bralerix.wallpaper;

public final class R$drawable {
    public static int a = 2131230866;
    public static int b = 2131230869;
    public static int c = 2131230893;
}
