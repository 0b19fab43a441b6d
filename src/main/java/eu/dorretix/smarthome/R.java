package eu.dorretix.smarthome;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int im_dark = 0x7f03000b;
    public static int im_gold = 0x7f03000c;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f050057;
    public static int im_logo = 0x7f050058;
    public static int im_mark = 0x7f050059;
    public static int web_background = 0x7f050067;
  }

  public static final class font {
    private font() {}

    public static int geometos = 0x7f060000;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0a0000;
  }

  public static final class raw {
    private raw() {}

    public static int burglar_alarm = 0x7f0c0000;
    public static int door_window_open = 0x7f0c0001;
    public static int leak_alarm = 0x7f0c0002;
    public static int notify_beep = 0x7f0c0003;
  }

  public static final class string {
    private string() {}

    public static int account_device = 0x7f0d0000;
    public static int account_email = 0x7f0d0001;
    public static int account_gateway = 0x7f0d0002;
    public static int account_name = 0x7f0d0003;
    public static int account_paired = 0x7f0d0004;
    public static int account_role = 0x7f0d0005;
    public static int account_web = 0x7f0d0006;
    public static int account_web_hint = 0x7f0d0007;
    public static int alarm_alarm = 0x7f0d0008;
    public static int alarm_armed = 0x7f0d0009;
    public static int alarm_disarmed = 0x7f0d000a;
    public static int alarm_entry_delay = 0x7f0d000b;
    public static int alarm_exit_delay = 0x7f0d000c;
    public static int alarm_kind_co = 0x7f0d000d;
    public static int alarm_kind_leak = 0x7f0d000e;
    public static int alarm_kind_smoke = 0x7f0d000f;
    public static int alarm_test_banner = 0x7f0d0010;
    public static int alarm_test_device = 0x7f0d0011;
    public static int all_devices = 0x7f0d0012;
    public static int all_levels = 0x7f0d0013;
    public static int all_levels_long = 0x7f0d0014;
    public static int all_rooms = 0x7f0d0015;
    public static int app_name = 0x7f0d0017;
    public static int app_version = 0x7f0d0018;
    public static int apps_empty = 0x7f0d0019;
    public static int apps_hint = 0x7f0d001a;
    public static int apps_launcher = 0x7f0d001b;
    public static int apps_title = 0x7f0d001c;
    public static int arm_anyway = 0x7f0d001d;
    public static int arm_away = 0x7f0d001e;
    public static int arm_choose = 0x7f0d001f;
    public static int arm_home = 0x7f0d0020;
    public static int arm_open_speech = 0x7f0d0021;
    public static int arm_title = 0x7f0d0022;
    public static int back = 0x7f0d0023;
    public static int back_home_in = 0x7f0d0024;
    public static int battery_pct = 0x7f0d0025;
    public static int blocked_text = 0x7f0d0026;
    public static int blocked_title = 0x7f0d0027;
    public static int cameras_close = 0x7f0d002f;
    public static int cameras_empty = 0x7f0d0030;
    public static int cameras_grid = 0x7f0d0031;
    public static int cameras_grid_hint = 0x7f0d0032;
    public static int cameras_next = 0x7f0d0033;
    public static int cameras_no_preview = 0x7f0d0034;
    public static int cameras_offline = 0x7f0d0035;
    public static int cameras_page = 0x7f0d0036;
    public static int cameras_prev = 0x7f0d0037;
    public static int cameras_stream = 0x7f0d0038;
    public static int cameras_stream_hint = 0x7f0d0039;
    public static int cameras_stream_unsupported = 0x7f0d003a;
    public static int cameras_title = 0x7f0d003b;
    public static int cancel = 0x7f0d003c;
    public static int cloud_badge = 0x7f0d003f;
    public static int co_alarm_text = 0x7f0d0040;
    public static int co_alarm_title = 0x7f0d0041;
    public static int command_failed = 0x7f0d0042;
    public static int connect = 0x7f0d0043;
    public static int control_none = 0x7f0d0044;
    public static int disarm = 0x7f0d0047;
    public static int enter_pin = 0x7f0d0049;
    public static int error_connection = 0x7f0d004a;
    public static int exit_confirm = 0x7f0d004b;
    public static int exit_text = 0x7f0d004c;
    public static int exit_title = 0x7f0d004d;
    public static int found_gateways = 0x7f0d0082;
    public static int home_add = 0x7f0d0083;
    public static int home_edit_done = 0x7f0d0084;
    public static int home_edit_hint = 0x7f0d0085;
    public static int home_edit_hint_phone = 0x7f0d0086;
    public static int home_edit_save = 0x7f0d0087;
    public static int home_long_press = 0x7f0d0088;
    public static int home_none_left = 0x7f0d0089;
    public static int home_search = 0x7f0d008a;
    public static int humidity = 0x7f0d008b;
    public static int kind_cameras = 0x7f0d008e;
    public static int kind_climate = 0x7f0d008f;
    public static int kind_covers = 0x7f0d0090;
    public static int kind_curtains = 0x7f0d0091;
    public static int kind_displays = 0x7f0d0092;
    public static int kind_irrigation = 0x7f0d0093;
    public static int kind_lighting = 0x7f0d0094;
    public static int kind_multimedia = 0x7f0d0095;
    public static int kind_other = 0x7f0d0096;
    public static int kind_security = 0x7f0d0097;
    public static int kind_sensors = 0x7f0d0098;
    public static int kind_sockets = 0x7f0d0099;
    public static int kind_switches = 0x7f0d009a;
    public static int last_seen = 0x7f0d009b;
    public static int leak_alarm_close = 0x7f0d009c;
    public static int leak_alarm_mute = 0x7f0d009d;
    public static int leak_alarm_muted = 0x7f0d009e;
    public static int leak_alarm_offline = 0x7f0d009f;
    public static int leak_alarm_text = 0x7f0d00a0;
    public static int leak_alarm_title = 0x7f0d00a1;
    public static int leak_alarm_unmute = 0x7f0d00a2;
    public static int level_unassigned = 0x7f0d00a3;
    public static int light_close = 0x7f0d00a4;
    public static int light_cold = 0x7f0d00a5;
    public static int light_hue = 0x7f0d00a6;
    public static int light_mode_colour = 0x7f0d00a7;
    public static int light_mode_white = 0x7f0d00a8;
    public static int light_open = 0x7f0d00a9;
    public static int light_presets = 0x7f0d00aa;
    public static int light_saturation = 0x7f0d00ab;
    public static int light_type_colour = 0x7f0d00ac;
    public static int light_type_white = 0x7f0d00ad;
    public static int light_warm = 0x7f0d00ae;
    public static int light_white_tone = 0x7f0d00af;
    public static int lock_change_pin = 0x7f0d00b0;
    public static int lock_device = 0x7f0d00b1;
    public static int lock_device_failed = 0x7f0d00b2;
    public static int lock_enter_pin = 0x7f0d00b3;
    public static int lock_err_format = 0x7f0d00b4;
    public static int lock_err_old = 0x7f0d00b5;
    public static int lock_err_wait = 0x7f0d00b6;
    public static int lock_forgot = 0x7f0d00b7;
    public static int lock_mismatch = 0x7f0d00b8;
    public static int lock_mode_device = 0x7f0d00b9;
    public static int lock_mode_pin = 0x7f0d00ba;
    public static int lock_new_label = 0x7f0d00bb;
    public static int lock_new_pin = 0x7f0d00bc;
    public static int lock_old_label = 0x7f0d00bd;
    public static int lock_old_pin = 0x7f0d00be;
    public static int lock_pin_none = 0x7f0d00bf;
    public static int lock_pin_rules = 0x7f0d00c0;
    public static int lock_pin_set = 0x7f0d00c1;
    public static int lock_prompt_sub = 0x7f0d00c2;
    public static int lock_prompt_title = 0x7f0d00c3;
    public static int lock_remove_pin = 0x7f0d00c4;
    public static int lock_removed = 0x7f0d00c5;
    public static int lock_repeat_label = 0x7f0d00c6;
    public static int lock_repeat_pin = 0x7f0d00c7;
    public static int lock_reset_done = 0x7f0d00c8;
    public static int lock_saved = 0x7f0d00c9;
    public static int lock_set_pin = 0x7f0d00ca;
    public static int lock_setup_hint = 0x7f0d00cb;
    public static int lock_setup_title = 0x7f0d00cc;
    public static int lock_title = 0x7f0d00cd;
    public static int lock_wrong = 0x7f0d00ce;
    public static int maintenance_text = 0x7f0d0108;
    public static int maintenance_title = 0x7f0d0109;
    public static int manual_ip = 0x7f0d010a;
    public static int manual_ip_hint = 0x7f0d010b;
    public static int menu_account = 0x7f0d010c;
    public static int menu_exit = 0x7f0d010d;
    public static int menu_settings = 0x7f0d010e;
    public static int mode_away = 0x7f0d010f;
    public static int mode_home = 0x7f0d0110;
    public static int move_down = 0x7f0d0111;
    public static int move_up = 0x7f0d0112;
    public static int nav_apps = 0x7f0d0113;
    public static int nav_control = 0x7f0d0114;
    public static int nav_notifications = 0x7f0d0115;
    public static int nav_scenes = 0x7f0d0116;
    public static int nav_security = 0x7f0d0117;
    public static int nav_start = 0x7f0d0118;
    public static int net_check = 0x7f0d011a;
    public static int net_none_text = 0x7f0d011b;
    public static int net_none_title = 0x7f0d011c;
    public static int no_room = 0x7f0d011d;
    public static int not_a_gateway = 0x7f0d011e;
    public static int notify_done = 0x7f0d0120;
    public static int notify_error = 0x7f0d0121;
    public static int notify_info = 0x7f0d0122;
    public static int notify_none = 0x7f0d0123;
    public static int notify_read_all = 0x7f0d0124;
    public static int notify_read_level = 0x7f0d0125;
    public static int offline = 0x7f0d0126;
    public static int offline_mode = 0x7f0d0127;
    public static int offline_short = 0x7f0d0128;
    public static int online_now = 0x7f0d0129;
    public static int open_pct = 0x7f0d012a;
    public static int open_sensors = 0x7f0d012b;
    public static int pairing_blocked = 0x7f0d012c;
    public static int pairing_code_hint = 0x7f0d012d;
    public static int pairing_expired = 0x7f0d012e;
    public static int pairing_expires = 0x7f0d012f;
    public static int pairing_new_code = 0x7f0d0130;
    public static int pairing_title = 0x7f0d0131;
    public static int pairing_waiting = 0x7f0d0132;
    public static int phone_code = 0x7f0d0133;
    public static int phone_code_hint = 0x7f0d0134;
    public static int phone_connect = 0x7f0d0135;
    public static int phone_email = 0x7f0d0136;
    public static int phone_email_hint = 0x7f0d0137;
    public static int phone_err_code = 0x7f0d0138;
    public static int phone_err_email = 0x7f0d0139;
    public static int phone_err_expired = 0x7f0d013a;
    public static int phone_err_locked = 0x7f0d013b;
    public static int phone_err_mail = 0x7f0d013c;
    public static int phone_err_old_gateway = 0x7f0d013d;
    public static int phone_err_slow = 0x7f0d013e;
    public static int phone_err_throttled = 0x7f0d013f;
    public static int phone_new_code = 0x7f0d0140;
    public static int phone_other_gateway = 0x7f0d0141;
    public static int phone_send_code = 0x7f0d0142;
    public static int phone_title = 0x7f0d0143;
    public static int pin_locked = 0x7f0d0144;
    public static int pin_locked_for = 0x7f0d0145;
    public static int pin_wrong = 0x7f0d0146;
    public static int rain_forecast = 0x7f0d0147;
    public static int rain_future = 0x7f0d0148;
    public static int rain_none = 0x7f0d0149;
    public static int rain_past = 0x7f0d014a;
    public static int rescue_choose = 0x7f0d014d;
    public static int rescue_current = 0x7f0d014e;
    public static int rescue_found = 0x7f0d014f;
    public static int rescue_searching = 0x7f0d0150;
    public static int retry = 0x7f0d0151;
    public static int role_admin = 0x7f0d0152;
    public static int role_user = 0x7f0d0153;
    public static int scene_confirm = 0x7f0d0154;
    public static int scene_started = 0x7f0d0155;
    public static int scene_tap_to_start = 0x7f0d0156;
    public static int scenes_empty = 0x7f0d0157;
    public static int searching = 0x7f0d0158;
    public static int searching_hint = 0x7f0d0159;
    public static int sec_alarm = 0x7f0d015a;
    public static int sec_clock = 0x7f0d015b;
    public static int sec_clock_fixed = 0x7f0d015c;
    public static int sec_devices = 0x7f0d015d;
    public static int sec_devices_hint = 0x7f0d015e;
    public static int sec_scenes = 0x7f0d015f;
    public static int sec_waste = 0x7f0d0160;
    public static int sec_weather = 0x7f0d0161;
    public static int security_alarm = 0x7f0d0162;
    public static int sensor = 0x7f0d0164;
    public static int settings_display = 0x7f0d0165;
    public static int settings_lock = 0x7f0d0166;
    public static int settings_pairing = 0x7f0d0167;
    public static int settings_scale = 0x7f0d0168;
    public static int settings_start = 0x7f0d0169;
    public static int settings_start_hint = 0x7f0d016a;
    public static int smoke_alarm_text = 0x7f0d016b;
    public static int smoke_alarm_title = 0x7f0d016c;
    public static int state_clear = 0x7f0d016d;
    public static int state_closed = 0x7f0d016e;
    public static int state_closing = 0x7f0d016f;
    public static int state_down = 0x7f0d0170;
    public static int state_dry = 0x7f0d0171;
    public static int state_leak = 0x7f0d0173;
    public static int state_motion = 0x7f0d0174;
    public static int state_off = 0x7f0d0175;
    public static int state_on = 0x7f0d0176;
    public static int state_open = 0x7f0d0177;
    public static int state_opening = 0x7f0d0178;
    public static int state_smoke_alarm = 0x7f0d0179;
    public static int state_smoke_ok = 0x7f0d017a;
    public static int state_stop = 0x7f0d017b;
    public static int state_up = 0x7f0d017c;
    public static int sunrise = 0x7f0d017e;
    public static int sunset = 0x7f0d017f;
    public static int tab_devices = 0x7f0d0182;
    public static int tab_levels = 0x7f0d0183;
    public static int today = 0x7f0d0185;
    public static int tomorrow = 0x7f0d0186;
    public static int unknown = 0x7f0d0189;
    public static int unpair = 0x7f0d018a;
    public static int unpair_failed = 0x7f0d018b;
    public static int unpair_hint = 0x7f0d018c;
    public static int unpair_title = 0x7f0d018d;
    public static int update_busy = 0x7f0d018e;
    public static int update_checking = 0x7f0d018f;
    public static int update_close = 0x7f0d0190;
    public static int update_current = 0x7f0d0191;
    public static int update_done = 0x7f0d0192;
    public static int update_failed = 0x7f0d0193;
    public static int update_gateway_error = 0x7f0d0194;
    public static int update_installed = 0x7f0d0195;
    public static int update_installing = 0x7f0d0196;
    public static int update_no_app = 0x7f0d0197;
    public static int update_not_owner = 0x7f0d0198;
    public static int update_offline = 0x7f0d0199;
    public static int update_running_text = 0x7f0d019a;
    public static int update_running_title = 0x7f0d019b;
    public static int update_title = 0x7f0d019c;
    public static int w_clear = 0x7f0d019d;
    public static int w_cloudy = 0x7f0d019e;
    public static int w_drizzle = 0x7f0d019f;
    public static int w_fog = 0x7f0d01a0;
    public static int w_partly = 0x7f0d01a1;
    public static int w_rain = 0x7f0d01a2;
    public static int w_showers = 0x7f0d01a3;
    public static int w_snow = 0x7f0d01a4;
    public static int w_storm = 0x7f0d01a5;
    public static int waste_in_days = 0x7f0d01a6;
    public static int waste_title = 0x7f0d01a7;
    public static int waste_today = 0x7f0d01a8;
    public static int waste_tomorrow = 0x7f0d01a9;
    public static int weather_from = 0x7f0d01aa;
    public static int wifi_available = 0x7f0d01ab;
    public static int wifi_back = 0x7f0d01ac;
    public static int wifi_connected = 0x7f0d01ad;
    public static int wifi_current = 0x7f0d01ae;
    public static int wifi_failed = 0x7f0d01af;
    public static int wifi_none = 0x7f0d01b0;
    public static int wifi_not_connected = 0x7f0d01b1;
    public static int wifi_off_hint = 0x7f0d01b2;
    public static int wifi_open_net = 0x7f0d01b3;
    public static int wifi_password = 0x7f0d01b4;
    public static int wifi_rescan = 0x7f0d01b5;
    public static int wifi_save_back = 0x7f0d01b6;
    public static int wifi_switch = 0x7f0d01b7;
    public static int wifi_title = 0x7f0d01b8;
    public static int wind = 0x7f0d01b9;
    public static int yesterday = 0x7f0d01ba;
  }

  public static final class style {
    private style() {}

    public static int Theme_ImSmartHome = 0x7f0e002f;
  }

  public static final class xml {
    private xml() {}

    public static int device_admin = 0x7f100000;
    public static int network_security = 0x7f100001;
  }
}
