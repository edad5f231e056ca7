package com.Calvitor.PriviMex;

public final class R {
  private R() { }

  public static final class mipmap {
    public static int app_icon = 0x7f0c0000;
    public static int ic_launcher_background = 0x7f0c0001;
    public static int ic_launcher_foreground = 0x7f0c0002;
    private mipmap() { }
  }

  public static final class string {
    public static int app_name = 0x7f0d0021;
    private string() { }
  }
}
