package com.welrazo.driver;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 2131099698;

    public static int iconBackground = 2131099770;

    public static int splashscreen_background = 2131100613;
  }

  public static final class drawable {
    private drawable() {}

    public static int assets_monsterdriver_mydriver_car_transparent = 2131230841;

    public static int ic_launcher_background = 2131230976;

    public static int rn_edit_text_material = 2131231143;

    public static int splashscreen_logo = 2131231144;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131427400;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131755008;

    public static int ic_launcher_foreground = 2131755009;

    public static int ic_launcher_monochrome = 2131755010;

    public static int ic_launcher_round = 2131755011;
  }

  public static final class raw {
    private raw() {}

    public static int assets_go_stop_click = 2131886080;

    public static int assets_job_offer_ping = 2131886081;

    public static int job_offer_ping = 2131886083;

    public static int keep = 2131886084;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131951645;

    public static int expo_runtime_version = 2131951795;

    public static int react_native_dev_server_ip = 2131951948;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2132017165;

    public static int Theme_App_SplashScreen = 2132017791;
  }
}
