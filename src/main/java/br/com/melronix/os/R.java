package br.com.melronix.os;

/** Recursos do app. */
public final class R {
  private R() {}

  public static final class color {
    public static final int brand = 0x7f010000;
    private color() {}
  }

  public static final class drawable {
    public static final int ic_launcher_foreground = 0x7f020000;
    public static final int splash_icone = 0x7f020001;
    public static final int splash_logo = 0x7f020002;
    private drawable() {}
  }

  public static final class mipmap {
    public static final int ic_launcher = 0x7f030000;
    private mipmap() {}
  }

  public static final class string {
    public static final int app_name = 0x7f040000;
    private string() {}
  }
}
