package com.calrenia.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int riti_botanical = 2130837510;
    public static int riti_canvas = 2130837511;
    public static int riti_crimson = 2130837512;
    public static int riti_cyan = 2130837513;
    public static int riti_leaf_vein = 2130837514;
    public static int riti_platform_accent = 2130837515;
    public static int riti_platform_secondary_text = 2130837516;
    public static int riti_platform_surface = 2130837517;
    public static int riti_platform_tertiary_text = 2130837518;
    public static int riti_platform_text = 2130837519;
    public static int riti_surface_2 = 2130837520;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher = 2130968583;
    public static int ic_stat_alert = 2130968584;
  }

  public static final class font {
    private font() {}

    public static int inter = 2131034112;
    public static int inter_variable = 2131034113;
    public static int jetbrains_mono_variable = 2131034114;
  }

  public static final class raw {
    private raw() {}

    public static int fonts_license = 2131296256;
    public static int keep = 2131296257;
  }

  public static final class style {
    private style() {}

    public static int Theme_CalreNia = 2131427338;
    public static int Theme_CalreNia_Api27 = 2131427339;
    public static int Theme_CalreNia_Api29 = 2131427340;
    public static int Theme_CalreNia_Base = 2131427341;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 2131558400;
    public static int file_paths = 2131558401;
    public static int network_security_config = 2131558402;
  }
}
