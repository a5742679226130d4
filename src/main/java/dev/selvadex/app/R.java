package dev.selvadex.app;

public final class R {
  private R() {
  }

  public static final class mipmap {
    public static int ic_launcher = 2131230720;

    public static int ic_launcher_foreground = 2131230721;

    public static int ic_launcher_monochrome = 2131230722;

    public static int ic_launcher_round = 2131230723;

    private mipmap() {
    }
  }

  public static final class drawable {
    public static int ic_launcher_background = 2130968586;

    public static int ic_launcher_foreground = 2130968587;

    public static int ic_launcher_monochrome = 2130968588;

    public static int splash_background = 2130968602;

    private drawable() {
    }
  }

  public static final class color {
    public static int oby_icon_background = 2130837510;

    public static int oby_splash_background = 2130837511;

    private color() {
    }
  }

  public static final class style {
    public static int Theme_SelvaDex_Starting = 2131361801;

    private style() {
    }
  }

  public static final class xml {
    public static int backup_rules = 2131492864;

    public static int data_extraction_rules = 2131492865;

    public static int file_paths = 2131492866;

    public static int network_security_config = 2131492867;

    private xml() {
    }
  }
}
