package com.bridera.streambridge;

// StreamBridge 模块的 R 文件，维护应用运行需要的各类资源 id。
public final class R {
  // color 标签：引用布局或控件使用的颜色资源。
  public static final class color {
    public static int black = 2131034145;

    public static int onPrimary = 2131034862;

    public static int onPrimaryContainer = 2131034863;

    public static int onSecondary = 2131034864;

    public static int onSecondaryContainer = 2131034865;

    public static int onSurface = 2131034866;

    public static int onSurfaceVariant = 2131034867;

    public static int outline = 2131034868;

    public static int primary = 2131034869;

    public static int primaryContainer = 2131034870;

    public static int purple_500 = 2131034879;

    public static int purple_700 = 2131034880;

    public static int secondary = 2131034883;

    public static int secondaryContainer = 2131034884;

    public static int surface = 2131034889;

    public static int surfaceVariant = 2131034890;

    public static int teal_200 = 2131034897;

    public static int teal_700 = 2131034898;

    public static int white = 2131034901;

    private color() {}
  }

  // drawable 标签：声明图标等 Drawable 资源的 id。
  public static final class drawable {
    public static int app_icon = 2131165303;

    public static int ic_check_circle = 2131165326;

    public static int ic_coffee = 2131165329;

    public static int ic_error_circle = 2131165330;

    public static int ic_forward_10 = 2131165331;

    public static int ic_forward_30 = 2131165332;

    public static int ic_forward_45 = 2131165333;

    public static int ic_launcher_foreground = 2131165335;

    public static int ic_replay_10 = 2131165343;

    public static int ic_replay_15 = 2131165344;

    public static int ic_replay_30 = 2131165345;

    private drawable() {}
  }

  // id 标签：这里汇总 StreamBridge 使用的视图 id，方便定位控件。
  public static final class id {
    public static int app_icon = 2131230795;

    public static int app_name = 2131230796;

    public static int auto_resume_switch = 2131230804;

    public static int block_switch = 2131230809;

    public static int car_buttons_mode_button = 2131230816;

    public static int jump_preset_group = 2131230930;

    public static int kofi_button = 2131230931;

    public static int permission_button = 2131231046;

    public static int preset_0 = 2131231050;

    public static int preset_1 = 2131231051;

    public static int preset_2 = 2131231052;

    public static int preset_3 = 2131231053;

    public static int recycler_view = 2131231060;

    public static int settings_arrow = 2131231092;

    public static int settings_card = 2131231093;

    public static int settings_content = 2131231094;

    public static int settings_header = 2131231095;

    public static int status_card = 2131231125;

    public static int status_icon = 2131231126;

    public static int status_text = 2131231127;

    public static int toolbar = 2131231167;

    private id() {}
  }

  // layout 标签：保存模块的布局资源。
  public static final class layout {
    public static int activity_main = 2131427356;

    public static int item_session = 2131427375;

    private layout() {}
  }

  // mipmap 标签：图标资源，与 Android 应用图标相关。
  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    public static int ic_launcher_round = 2131558401;

    private mipmap() {}
  }

  // string 标签：保存固定字符串 id，这里包含应用和服务的名称。
  public static final class string {
    public static int app_name = 2131689500;

    public static int service_name = 2131689636;

    private string() {}
  }

  // style 标签：主题和样式资源，定义 StreamBridge 的外观。
  public static final class style {
    public static int Theme_StreamBridge = 2131755638;

    private style() {}
  }

  // xml 标签：引用车载应用描述等 XML 资源。
  public static final class xml {
    public static int automotive_app_desc = 2131886080;

    private xml() {}
  }

  private R() {}
}
