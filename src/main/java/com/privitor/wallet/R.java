package com.privitor.wallet;

public final class R {
    private R() {}
    public static final class color { private color() {} public static int bg = 2131099681; public static int red = 2131099736; }
    public static final class drawable { private drawable() {} public static int ic_stat_adaq = 2131230836; }
    public static final class mipmap { private mipmap() {} public static int ic_launcher = 2131558400; }
    public static final class style { private style() {} public static int Theme_Privitor = 2131689738; }
    public static final class xml { private xml() {} public static int no_backup = 2131820544; }
}
