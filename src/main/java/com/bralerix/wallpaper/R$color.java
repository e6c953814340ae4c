package com.bralerix.wallpaper;

public final class R$color {
    public static int a = 2131099679;
}
