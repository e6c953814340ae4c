package com.bralerix.wallpaper;

public final class R$styleable {
    public static int[] a = {2130969113, 2130969118};
    public static int[] d = {2130968659, 2130969010, 2130969068, 2130969106, 2130969133, 2130969237, 2130969238, 2130969239, 2130969241, 2130969242, 2130969243, 2130969254};
    public static int b;
    public static int greenRadius = 1;
    public static int backgroundColor = 0;
    public static int cornerRadius = 1;
    public static int greenRadiusPercent = 2;
    public static int maxProgress = 3;
    public static int progress = 4;
    public static int progressColor = 5;
    public static int progressStrokeWith = 6;
    public static int progressTextColor = 7;
    public static int progressTextSize = 8;
    public static int red = 9;
    public static int redRadius = 10;
    public static int startAdAngle = 11;
    public static int[] q = {2130968810, 2130968813, 2130968815, 2130968817, 2130968821};
    public static int r;
    public static int space = 1;
    public static int spaceHorizontal = 2;
    public static int spaceVertical = 3;
    public static int type = 4;
}
