package com.bralerix.wallpaper;

public final class R$attr {
}
