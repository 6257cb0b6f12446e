package com.obnotix.thespacepanic;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher_thespace_panic = 2131034143;
    public static int my_gps_camera_icon = 2131034145;
    public static int thespace_panic_hero_v3 = 2131034160;
    public static int thespace_panic_home_v2 = 2131034161;
    public static int thespace_panic_home_v3 = 2131034162;

    private drawable() {}
  }

  public static final class raw {
    public static int ono_inicio = 2131296256;

    private raw() {}
  }

  public static final class style {
    public static int AppTheme = 2131427328;

    private style() {}
  }
}
