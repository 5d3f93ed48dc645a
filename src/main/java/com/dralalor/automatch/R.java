package com.dralalor.automatch;

/** Recursos mínimos del envolvente (el app en sí vive en assets/www). */
public final class R {
    private R() {}
    public static final class mipmap    { public static int ic_launcher = 0x7F020000; private mipmap() {} }
    public static final class drawable  { public static int ic_noti = 0x7F040000;     private drawable() {} }
    public static final class string    { public static int app_name = 0x7F030000, canal = 0x7F030001; private string() {} }
}
