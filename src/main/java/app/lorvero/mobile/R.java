package app.lorvero.mobile;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int assets_appicons_lorvero = 0x7f08007b;
    public static int assets_appicons_calendar = 0x7f080078;
    public static int assets_appicons_clock = 0x7f080079;
    public static int assets_appicons_weather = 0x7f08007d;
    public static int assets_appicons_notes = 0x7f08007c;
    public static int assets_appicons_files = 0x7f08007a;
    public static int assets_appicons_calculator = 0x7f080077;
    public static int assets_brandwordmark = 0x7f08007e;
    public static int assets_googleglogo = 0x7f08007f;
    public static int assets_premiumhero = 0x7f080080;
    public static int assets_welcomeheromobile = 0x7f080081;
    public static int splashscreen_logo = 0x7f0801ba;
    public static int notification_icon = 0x7f0801a9;
    public static int ic_launcher_background = 0x7f080108;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f08019e;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f08019f;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f0801a0;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f08019d;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f0801a1;
    public static int rn_edit_text_material = 0x7f0801b4;
  }

  public static final class color {
    private color() {}
    public static int splashscreen_background = 0x7f060326;
    public static int ic_launcher_alt_clock_background = 0x7f060081;
    public static int ic_launcher_alt_weather_background = 0x7f060084;
    public static int ic_launcher_alt_notes_background = 0x7f060083;
    public static int ic_launcher_alt_files_background = 0x7f060082;
    public static int ic_launcher_alt_calendar_background = 0x7f060080;
    public static int ic_launcher_alt_calculator_background = 0x7f06007f;
    public static int notification_icon_color = 0x7f060316;
    public static int colorPrimaryDark = 0x7f060037;
    public static int colorPrimary = 0x7f060036;
    public static int iconBackground = 0x7f060085;
  }

  public static final class style {
    private style() {}
    public static int AppTheme = 0x7f14000d;
    public static int Theme_App_SplashScreen = 0x7f140249;
  }

  public static final class string {
    private string() {}

    public static int expo_splash_screen_resize_mode = 0x7f1300bd;
    public static int expo_splash_screen_status_bar_translucent = 0x7f1300be;
    public static int app_name = 0x7f130023;
    public static int expo_runtime_version = 0x7f1300bc;
    public static int app_icon_label_calendar = 0x7f13001e;
    public static int app_icon_label_clock = 0x7f13001f;
    public static int app_icon_label_weather = 0x7f130022;
    public static int app_icon_label_notes = 0x7f130021;
    public static int app_icon_label_files = 0x7f130020;
    public static int app_icon_label_calculator = 0x7f13001d;
    public static int gcm_defaultSenderId = 0x7f1300d2;
    public static int google_api_key = 0x7f1300d6;
    public static int google_app_id = 0x7f1300d7;
    public static int google_crash_reporting_api_key = 0x7f1300d8;
    public static int google_storage_bucket = 0x7f1300d9;
    public static int project_id = 0x7f130162;
    public static int react_native_dev_server_ip = 0x7f130166;
  }

  public static final class raw {
    private raw() {}
    public static int assets_fonts_dmsans_400regular = 0x7f120000;
    public static int assets_fonts_dmsans_500medium = 0x7f120001;
    public static int assets_fonts_dmsans_700bold = 0x7f120002;
    public static int assets_fonts_instrumentserif_400regular = 0x7f120003;
    public static int keep = 0x7f120007;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 0x7f120008;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 0x7f120009;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 0x7f12000a;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 0x7f12000b;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 0x7f12000c;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 0x7f12000d;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 0x7f12000e;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 0x7f12000f;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 0x7f120010;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 0x7f120011;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 0x7f120012;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 0x7f120013;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 0x7f120014;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 0x7f120015;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 0x7f120016;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 0x7f120017;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 0x7f120018;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 0x7f120019;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 0x7f12001a;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f100000;
    public static int ic_launcher_foreground = 0x7f100013;
    public static int ic_launcher_alt_calculator_foreground = 0x7f100002;
    public static int ic_launcher_alt_calculator_round = 0x7f100003;
    public static int ic_launcher_alt_calendar_foreground = 0x7f100005;
    public static int ic_launcher_alt_calendar_round = 0x7f100006;
    public static int ic_launcher_alt_clock_foreground = 0x7f100008;
    public static int ic_launcher_alt_calculator = 0x7f100001;
    public static int ic_launcher_alt_notes = 0x7f10000d;
    public static int ic_launcher_alt_weather_round = 0x7f100012;
    public static int ic_launcher_alt_weather = 0x7f100010;
    public static int ic_launcher_alt_notes_round = 0x7f10000f;
    public static int ic_launcher_round = 0x7f100014;
    public static int ic_launcher_alt_files = 0x7f10000a;
    public static int ic_launcher_alt_calendar = 0x7f100004;
    public static int ic_launcher_alt_files_round = 0x7f10000c;
    public static int ic_launcher_alt_clock = 0x7f100007;
    public static int ic_launcher_alt_files_foreground = 0x7f10000b;
    public static int ic_launcher_alt_clock_round = 0x7f100009;
    public static int ic_launcher_alt_notes_foreground = 0x7f10000e;
    public static int ic_launcher_alt_weather_foreground = 0x7f100011;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0b0046;
  }
}
