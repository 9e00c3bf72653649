/*
 * Holds integer resource ids for the views and layouts of the analytics screens, grouped into
 * nested Id and Layout classes. Each constant is a static final int. Some are set where they are
 * declared, others in a static initializer, and one takes its value from the package's R.id class.
 * Callers only read these fields.
 */
package com.renlenex.analytics;

/**
 * Resource ids of the analytics library.
 */
public final class AnalyticsResources {
  /**
   * View ids. Fields given a literal where they are declared are constant variables and can serve
   * as switch case labels. Fields assigned in the static block below are set when the class
   * initializes and cannot serve as case labels.
   */
  public static final class Id {
    public static final int activity_analytics_settings = 2131361819;
    public static final int adjust_height = 2131361823;
    public static final int adjust_width = 2131361824;
    public static final int advertising_id;
    public static final int analytics_enabled_checkbox;
    public static final int auto = 2131361836;
    public static final int center = 2131361944;
    public static final int country_code;
    public static final int dark = 2131361973;
    public static final int debug_mode_checkbox;
    public static final int device_id;
    public static final int direct_send_mode_checkbox;
    public static final int events_flush_button;
    public static final int experiment = 2131362003;
    public static final int experiment_id;
    public static final int experiment_name;
    public static final int experiment_variant;
    public static final int experiments_button;
    public static final int experiments_count;
    public static final int experiments_list;
    public static final int icon_only = 2131362059;
    public static final int lib_version;
    public static final int light = 2131362087;
    public static final int network_monitoing_flush_button;
    public static final int network_monitoring_enabled_checkbox;
    public static final int none = 2131362117;
    public static final int normal = 2131362118;
    /**
     * Takes its value from R.id.progressBar instead of a literal, so it always holds whatever that
     * class holds.
     */
    public static final int progressBar = com.renlenex.analytics.R.id.progressBar;
    public static final int radio = 2131362164;
    public static final int request_debug_mode_checkbox;
    public static final int reset;
    public static final int search;
    public static final int segments;
    public static final int settings_preprod;
    public static final int settings_submit_button;
    public static final int settings_url;
    public static final int standard = 2131362257;
    public static final int text = 2131362267;
    public static final int text2 = 2131362268;
    public static final int toolbar = 2131362292;
    public static final int user_id;
    public static final int variants_list;
    public static final int wide = 2131362325;
    public static final int wrap_content = 2131362327;

    static {
      // Each blank final declared above must be assigned exactly once here before the class
      // finishes initializing; leaving one out will not compile.
      advertising_id = 2131361825;
      analytics_enabled_checkbox = 2131361831;
      country_code = 2131361967;
      debug_mode_checkbox = 2131361975;
      device_id = 2131361984;
      direct_send_mode_checkbox = 2131361985;
      events_flush_button = 2131361999;
      experiment_id = 2131362004;
      experiment_name = 2131362005;
      experiment_variant = 2131362006;
      experiments_button = 2131362007;
      experiments_count = 2131362008;
      experiments_list = 2131362009;
      lib_version = 2131362086;
      network_monitoing_flush_button = 2131362113;
      network_monitoring_enabled_checkbox = 2131362114;
      request_debug_mode_checkbox = 2131362172;
      reset = 2131362173;
      search = 2131362199;
      segments = 2131362213;
      settings_preprod = 2131362219;
      settings_submit_button = 2131362220;
      settings_url = 2131362221;
      user_id = 2131362311;
      variants_list = 2131362313;
    }
  }

  /**
   * Layout ids. All four are blank finals assigned in the static block below, so none of them is a
   * compile-time constant.
   */
  public static final class Layout {
    public static final int activity_analytics_settings;
    public static final int activity_experiments;
    public static final int activity_select_variant;
    public static final int experiment_item;

    static {
      // Other classes read these values when the class is initialized; they are not copied into
      // the callers as constants are.
      activity_analytics_settings = 2131492891;
      activity_experiments = 2131492894;
      activity_select_variant = 2131492898;
      experiment_item = 2131492918;
    }
  }
}
