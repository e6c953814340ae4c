package com.bralerix.wallpaper;

public final class R$array {
    public static int a = 2130903040;
}
