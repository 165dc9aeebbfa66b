package app.architect.android;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2131034183;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2131165301;

    public static int ic_launcher_foreground = 2131165302;

    public static int ic_sc_event = 2131165303;

    public static int ic_sc_note = 2131165304;

    public static int ic_sc_plan = 2131165305;

    public static int ic_sc_sketch = 2131165306;

    public static int ic_sc_task = 2131165307;

    public static int ic_stat_architect = 2131165308;

    public static int ic_w_calendar = 2131165310;

    public static int ic_w_check = 2131165311;

    public static int ic_w_chevron = 2131165312;

    public static int ic_w_edit = 2131165313;

    public static int ic_w_event = 2131165314;

    public static int ic_w_find = 2131165315;

    public static int ic_w_goal = 2131165316;

    public static int ic_w_habit = 2131165317;

    public static int ic_w_inbox = 2131165318;

    public static int ic_w_list = 2131165319;

    public static int ic_w_lock = 2131165320;

    public static int ic_w_note = 2131165321;

    public static int ic_w_notebook = 2131165322;

    public static int ic_w_notes = 2131165323;

    public static int ic_w_pillars = 2131165324;

    public static int ic_w_pin = 2131165325;

    public static int ic_w_plan = 2131165326;

    public static int ic_w_plus = 2131165327;

    public static int ic_w_sketch = 2131165328;

    public static int ic_w_tag = 2131165329;

    public static int ic_w_task = 2131165330;

    public static int ic_w_tasks = 2131165331;

    public static int ic_w_today = 2131165332;

    public static int ic_w_view = 2131165333;

    public static int ic_w_vision = 2131165334;

    public static int ic_w_week = 2131165335;

    public static int splash = 2131165350;

    public static int widget_allday = 2131165354;

    public static int widget_bar_bg = 2131165355;

    public static int widget_bg = 2131165356;

    public static int widget_box = 2131165357;

    public static int widget_cell_today = 2131165358;

    public static int widget_circle = 2131165359;

    public static int widget_pill = 2131165360;

    public static int widget_preview_actions = 2131165361;

    public static int widget_preview_calendar = 2131165362;

    public static int widget_preview_note = 2131165363;

    public static int widget_preview_schedule = 2131165364;

    public static int widget_preview_tasks = 2131165365;

    public static int widget_preview_week = 2131165366;

    public static int widget_ring = 2131165367;

    public static int widget_tile = 2131165368;
  }

  public static final class id {
    private id() {}

    public static int b_icon = 2131230786;

    public static int b_label = 2131230787;

    public static int b_root = 2131230788;

    public static int b_tile = 2131230789;

    public static int b_tile_box = 2131230790;

    public static int c_bg = 2131230800;

    public static int c_dot1 = 2131230801;

    public static int c_dot2 = 2131230802;

    public static int c_dot3 = 2131230803;

    public static int c_dow = 2131230804;

    public static int c_num = 2131230805;

    public static int c_root = 2131230806;

    public static int r_bar = 2131230866;

    public static int r_check = 2131230867;

    public static int r_dot = 2131230868;

    public static int r_fill = 2131230869;

    public static int r_label = 2131230870;

    public static int r_line = 2131230871;

    public static int r_meta = 2131230872;

    public static int r_pin = 2131230873;

    public static int r_ring = 2131230874;

    public static int r_root = 2131230875;

    public static int r_text = 2131230876;

    public static int r_text2 = 2131230877;

    public static int r_tick = 2131230878;

    public static int r_time = 2131230879;

    public static int r_time2 = 2131230880;

    public static int r_title = 2131230881;

    public static int r_title2 = 2131230882;

    public static int t_cell = 2131230918;

    public static int t_gutter = 2131230919;

    public static int w_add = 2131230954;

    public static int w_add_bg = 2131230955;

    public static int w_add_icon = 2131230956;

    public static int w_bg = 2131230957;

    public static int w_buttons_end = 2131230958;

    public static int w_buttons_fill = 2131230959;

    public static int w_chevron = 2131230960;

    public static int w_empty = 2131230961;

    public static int w_grida = 2131230962;

    public static int w_grida_box = 2131230963;

    public static int w_gridb = 2131230964;

    public static int w_gridb_box = 2131230965;

    public static int w_head = 2131230966;

    public static int w_line = 2131230967;

    public static int w_line_bg = 2131230968;

    public static int w_line_dot = 2131230969;

    public static int w_line_plus = 2131230970;

    public static int w_line_text = 2131230971;

    public static int w_list = 2131230972;

    public static int w_lock_btn = 2131230973;

    public static int w_lock_btn_bg = 2131230974;

    public static int w_lock_btn_text = 2131230975;

    public static int w_lock_icon = 2131230976;

    public static int w_lock_title = 2131230977;

    public static int w_locked = 2131230978;

    public static int w_logo = 2131230979;

    public static int w_main = 2131230980;

    public static int w_root = 2131230981;

    public static int w_tapsa = 2131230982;

    public static int w_tapsb = 2131230983;

    public static int w_tasks = 2131230984;

    public static int w_title = 2131230985;

    public static int w_title_tap = 2131230986;

    public static int w_top = 2131230987;

    public static int wk_row = 2131230991;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131427356;

    public static int widget_action_button = 2131427376;

    public static int widget_actions = 2131427377;

    public static int widget_cell = 2131427378;

    public static int widget_grid = 2131427379;

    public static int widget_list = 2131427380;

    public static int widget_loading = 2131427381;

    public static int widget_row_event = 2131427382;

    public static int widget_row_group = 2131427383;

    public static int widget_row_line = 2131427384;

    public static int widget_row_more = 2131427385;

    public static int widget_row_task = 2131427386;

    public static int widget_tap_cell = 2131427387;

    public static int widget_tap_gutter = 2131427388;

    public static int widget_week_row = 2131427389;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131492864;

    public static int ic_launcher_aurora = 2131492865;
    public static int ic_launcher_aurora_background = 2131492866;
    public static int ic_launcher_aurora_foreground = 2131492867;
    public static int ic_launcher_aurora_round = 2131492868;

    public static int ic_launcher_background = 2131492869;

    public static int ic_launcher_dark = 2131492870;
    public static int ic_launcher_dark_background = 2131492871;
    public static int ic_launcher_dark_foreground = 2131492872;
    public static int ic_launcher_dark_round = 2131492873;

    public static int ic_launcher_executive = 2131492874;
    public static int ic_launcher_executive_background = 2131492875;
    public static int ic_launcher_executive_dark = 2131492876;
    public static int ic_launcher_executive_dark_background = 2131492877;
    public static int ic_launcher_executive_dark_foreground = 2131492878;
    public static int ic_launcher_executive_dark_round = 2131492879;
    public static int ic_launcher_executive_foreground = 2131492880;
    public static int ic_launcher_executive_round = 2131492881;

    public static int ic_launcher_foreground = 2131492882;

    public static int ic_launcher_frost = 2131492883;
    public static int ic_launcher_frost_background = 2131492884;
    public static int ic_launcher_frost_foreground = 2131492885;
    public static int ic_launcher_frost_round = 2131492886;

    public static int ic_launcher_glow = 2131492887;
    public static int ic_launcher_glow_background = 2131492888;
    public static int ic_launcher_glow_foreground = 2131492889;
    public static int ic_launcher_glow_round = 2131492890;

    public static int ic_launcher_mono = 2131492891;
    public static int ic_launcher_mono_background = 2131492892;
    public static int ic_launcher_mono_foreground = 2131492893;
    public static int ic_launcher_mono_round = 2131492894;

    public static int ic_launcher_monochrome = 2131492895;

    public static int ic_launcher_paper = 2131492896;
    public static int ic_launcher_paper_background = 2131492897;
    public static int ic_launcher_paper_foreground = 2131492898;
    public static int ic_launcher_paper_round = 2131492899;

    public static int ic_launcher_reverse = 2131492900;
    public static int ic_launcher_reverse_background = 2131492901;
    public static int ic_launcher_reverse_foreground = 2131492902;
    public static int ic_launcher_reverse_round = 2131492903;

    public static int ic_launcher_round = 2131492904;

    public static int ic_launcher_sky = 2131492905;
    public static int ic_launcher_sky_background = 2131492906;
    public static int ic_launcher_sky_foreground = 2131492907;
    public static int ic_launcher_sky_round = 2131492908;

    public static int ic_launcher_slate = 2131492909;
    public static int ic_launcher_slate_background = 2131492910;
    public static int ic_launcher_slate_foreground = 2131492911;
    public static int ic_launcher_slate_round = 2131492912;

    public static int ic_launcher_steel = 2131492913;
    public static int ic_launcher_steel_background = 2131492914;
    public static int ic_launcher_steel_foreground = 2131492915;
    public static int ic_launcher_steel_round = 2131492916;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131623964;

    public static int custom_url_scheme = 2131623991;

    public static int default_web_client_id = 2131623992;

    public static int gcm_defaultSenderId = 2131623997;

    public static int google_api_key = 2131623998;

    public static int google_app_id = 2131623999;

    public static int google_crash_reporting_api_key = 2131624000;

    public static int google_storage_bucket = 2131624001;

    public static int package_name = 2131624003;

    public static int project_id = 2131624004;

    public static int sc_event_long = 2131624005;

    public static int sc_event_short = 2131624006;

    public static int sc_note_long = 2131624007;

    public static int sc_note_short = 2131624008;

    public static int sc_plan_long = 2131624009;

    public static int sc_plan_short = 2131624010;

    public static int sc_sketch_long = 2131624011;

    public static int sc_sketch_short = 2131624012;

    public static int sc_task_long = 2131624013;

    public static int sc_task_short = 2131624014;

    public static int title_activity_main = 2131624017;

    public static int widget_actions_desc = 2131624018;

    public static int widget_actions_name = 2131624019;

    public static int widget_add = 2131624020;

    public static int widget_add_task = 2131624021;

    public static int widget_calendar_desc = 2131624022;

    public static int widget_calendar_name = 2131624023;

    public static int widget_cancel = 2131624024;

    public static int widget_edit = 2131624025;

    public static int widget_mark_done = 2131624026;

    public static int widget_no_note = 2131624027;

    public static int widget_note_desc = 2131624028;

    public static int widget_note_hint = 2131624029;

    public static int widget_note_name = 2131624030;

    public static int widget_nothing = 2131624031;

    public static int widget_open = 2131624032;

    public static int widget_pinned = 2131624033;

    public static int widget_pro = 2131624034;

    public static int widget_save = 2131624035;

    public static int widget_schedule_desc = 2131624036;

    public static int widget_schedule_name = 2131624037;

    public static int widget_tasks_desc = 2131624038;

    public static int widget_tasks_name = 2131624039;

    public static int widget_title_hint = 2131624040;

    public static int widget_upgrade = 2131624041;

    public static int widget_week_desc = 2131624042;

    public static int widget_week_name = 2131624043;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131689477;

    public static int AppTheme_NoActionBar = 2131689478;

    public static int AppTheme_NoActionBarLaunch = 2131689479;
  }

  public static final class xml {
    private xml() {}

    public static int config = 2131820544;

    public static int file_paths = 2131820545;

    public static int shortcuts = 2131820547;

    public static int widget_actions_info = 2131820548;

    public static int widget_calendar_info = 2131820549;

    public static int widget_note_info = 2131820550;

    public static int widget_schedule_info = 2131820551;

    public static int widget_tasks_info = 2131820552;

    public static int widget_week_info = 2131820553;
  }
}
