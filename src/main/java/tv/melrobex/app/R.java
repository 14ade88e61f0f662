package tv.melrobex.app;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int assets_idlestill = 2131230799;
    public static int banner = 2131230801;
    public static int branding_out_logo_mark1024 = 2131230802;
    public static int ic_launcher = 2131230899;
    public static int rn_edit_text_material = 2131230995;
    public static int src_assets_brand_lockupondark = 2131230996;
    public static int src_assets_brand_mark256 = 2131230997;
    public static int src_sting_end = 2131230998;
    public static int sting_launch = 2131230999;
    public static int sting_splash_icon = 2131231000;
    public static int sting_start = 2131231001;
  }

  public static final class font {
    private font() {}

    public static int inter = 2131296256;
    public static int inter_400 = 2131296257;
    public static int inter_500 = 2131296258;
    public static int inter_600 = 2131296259;
    public static int inter_700 = 2131296260;
    public static int outfit = 2131296261;
    public static int outfit_500 = 2131296262;
    public static int outfit_600 = 2131296263;
    public static int outfit_700 = 2131296264;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131427334;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;
    public static int ic_launcher_background = 2131623937;
    public static int ic_launcher_foreground = 2131623938;
    public static int ic_launcher_round = 2131623939;
  }

  public static final class raw {
    private raw() {}

    public static int assets_clip = 2131755008;
    public static int assets_idle = 2131755009;
    public static int keep = 2131755010;
    public static int src_sting_chime = 2131755011;
    public static int src_sting_sting = 2131755012;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131820573;
    public static int react_native_dev_server_ip = 2131820714;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131886087;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 2132017152;
    public static int update_paths = 2132017154;
  }
}
