package com.zalroria.epubreader;

/**
 * Application resource identifiers.
 */
public final class R {
  private R() {}

  /**
   * Color resource identifiers.
   */
  public static final class color {
    public static int card_background = 0x7f060029;
    public static int ic_launcher_background = 0x7f060064;

    private color() {}
  }

  /**
   * Drawable resource identifiers.
   */
  public static final class drawable {
    public static int card_background = 0x7f080082;
    public static int help_facebook = 0x7f080088;
    public static int help_reddit = 0x7f080089;
    public static int ic_launcher_foreground = 0x7f0800a4;
    public static int lunar_icon = 0x7f0800b4;
    public static int outline_back = 0x7f0800fc;
    public static int outline_bookmark = 0x7f0800fd;
    public static int outline_chevron_back = 0x7f0800ff;
    public static int outline_close = 0x7f080101;
    public static int outline_delete = 0x7f080103;
    public static int outline_directory_sync = 0x7f080104;
    public static int outline_format_list = 0x7f080107;
    public static int outline_format_size = 0x7f080108;
    public static int outline_upgrade_icon = 0x7f08010a;
    public static int round_manage_accounts = 0x7f08010c;
    public static int widget_background = 0x7f080110;

    private drawable() {}
  }

  /**
   * ID resource identifiers.
   */
  public static final class id {
    public static int book_add_bookmark = 0x7f090058;
    public static int book_back = 0x7f090059;
    public static int book_bookmark_list = 0x7f09005a;
    public static int book_contents = 0x7f09005b;
    public static int book_hide_menu = 0x7f09005c;
    public static int book_list = 0x7f09005d;
    public static int book_menu_bar = 0x7f09005e;
    public static int book_scroll = 0x7f09005f;
    public static int book_status = 0x7f090060;
    public static int book_sync = 0x7f090061;
    public static int book_text_size = 0x7f090062;
    public static int book_view_root = 0x7f090063;
    public static int book_webview = 0x7f090064;
    public static int customOverflowButtonId = 0x7f090096;
    public static int empty_text = 0x7f0900bb;
    public static int fragment_other_settings = 0x7f0900d4;
    public static int import_button = 0x7f0900fe;
    public static int information_build_date = 0x7f090101;
    public static int information_developer = 0x7f090102;
    public static int information_toolbar = 0x7f090103;
    public static int information_update_link = 0x7f090104;
    public static int information_update_status = 0x7f090105;
    public static int information_version = 0x7f090106;
    public static int information_website = 0x7f090107;
    public static int library_button = 0x7f090113;
    public static int library_panel = 0x7f090114;
    public static int nav_help = 0x7f090165;
    public static int nav_information = 0x7f090166;
    public static int nav_language = 0x7f090167;
    public static int nav_profile = 0x7f090168;
    public static int nav_settings = 0x7f090169;
    public static int nav_sync = 0x7f09016a;
    public static int nav_update = 0x7f09016b;
    public static int page_root = 0x7f090180;
    public static int reading_refresh = 0x7f090198;
    public static int recent_button = 0x7f090199;
    public static int settings_toolbar = 0x7f0901cd;
    public static int status_text = 0x7f0901ee;
    public static int toolbar = 0x7f090224;

    private id() {}
  }

  /**
   * Layout resource identifiers.
   */
  public static final class layout {
    public static int activity_book_view = 0x7f0c001c;
    public static int activity_information = 0x7f0c001d;
    public static int activity_main = 0x7f0c001e;
    public static int activity_settings = 0x7f0c001f;
    public static int book_cache_delete_button = 0x7f0c0022;

    private layout() {}
  }

  /**
   * Menu resource identifiers.
   */
  public static final class menu {
    public static int navigation_menu = 0x7f0e0002;

    private menu() {}
  }

  /**
   * Mipmap resource identifiers.
   */
  public static final class mipmap {
    public static int ic_launcher = 0x7f0f0001;
    public static int ic_launcher_foreground = 0x7f0f0002;
    public static int ic_launcher_round = 0x7f0f0003;

    private mipmap() {}
  }

  /**
   * Raw resource identifiers.
   */
  public static final class raw {
    public static int isrg_root_x1 = 0x7f110000;

    private raw() {}
  }

  /**
   * String resource identifiers.
   */
  public static final class string {
    public static int app_name = 0x7f12001d;
    public static int app_up_to_date = 0x7f12001e;
    public static int app_version = 0x7f12001f;
    public static int back = 0x7f120021;
    public static int book_cache_cleared = 0x7f120026;
    public static int book_cache_path_invalid = 0x7f120027;
    public static int book_hash_mismatch = 0x7f120028;
    public static int browser_open_failed = 0x7f12002f;
    public static int build_date = 0x7f120032;
    public static int cancel = 0x7f120033;
    public static int change_password = 0x7f120037;
    public static int check_updates = 0x7f12003b;
    public static int checking_updates = 0x7f12003c;
    public static int choose_file = 0x7f12003d;
    public static int clear_book_cache = 0x7f12003f;
    public static int clear_book_cache_failed = 0x7f120040;
    public static int clear_book_cache_named = 0x7f120041;
    public static int clearing_book_cache = 0x7f120043;
    public static int confirm_password = 0x7f120049;
    public static int contents = 0x7f12004b;
    public static int continue_label = 0x7f12004c;
    public static int copied_to_clipboard = 0x7f12004d;
    public static int create_password = 0x7f120052;
    public static int current_password = 0x7f120053;
    public static int delete = 0x7f120055;
    public static int developed_by = 0x7f120056;
    public static int email = 0x7f120057;
    public static int email_subject = 0x7f120058;
    public static int empty_recent = 0x7f120059;
    public static int facebook_group = 0x7f120060;
    public static int follow_page = 0x7f120062;
    public static int help = 0x7f120066;
    public static int import_book = 0x7f1200a5;
    public static int information = 0x7f1200a6;
    public static int library_folder_not_set = 0x7f1200ad;
    public static int library_title = 0x7f1200ae;
    public static int menu_help = 0x7f1200ec;
    public static int menu_information = 0x7f1200ed;
    public static int menu_language = 0x7f1200ee;
    public static int menu_settings = 0x7f1200ef;
    public static int messenger_copy = 0x7f1200f0;
    public static int msg_acra_comment_prompt = 0x7f1200f2;
    public static int new_password = 0x7f120132;
    public static int new_update = 0x7f120133;
    public static int no_epub_files = 0x7f120135;
    public static int not_signed_in = 0x7f120137;
    public static int open = 0x7f120139;
    public static int open_update_page = 0x7f12013a;
    public static int opening_book = 0x7f12013b;
    public static int password_note = 0x7f12013c;
    public static int password_optional = 0x7f12013d;
    public static int pin_hint = 0x7f120143;
    public static int profile = 0x7f120146;
    public static int recent_title = 0x7f120147;
    public static int resend = 0x7f120149;
    public static int save = 0x7f12014a;
    public static int select_folder = 0x7f120152;
    public static int send_pin = 0x7f120154;
    public static int settings_library = 0x7f120155;
    public static int settings_page_turning = 0x7f120156;
    public static int settings_page_turning_controls = 0x7f120157;
    public static int settings_page_turning_summary = 0x7f120158;
    public static int settings_theme = 0x7f120159;
    public static int sign_out = 0x7f12015c;
    public static int storage_app_settings = 0x7f12015f;
    public static int storage_empty_folder = 0x7f120160;
    public static int storage_file_unreadable = 0x7f120161;
    public static int storage_folder_unreadable = 0x7f120162;
    public static int storage_loading = 0x7f120163;
    public static int storage_locations = 0x7f120164;
    public static int storage_open_path = 0x7f120165;
    public static int storage_permission_required = 0x7f120166;
    public static int sync = 0x7f120169;
    public static int sync_done = 0x7f12016a;
    public static int telegram_copy = 0x7f12016b;
    public static int update = 0x7f12016d;
    public static int update_check_failed = 0x7f120170;
    public static int use_theme_white = 0x7f120173;
    public static int use_theme_white_instead_auto_day_night = 0x7f120174;
    public static int verify = 0x7f120177;

    private string() {}
  }

  /**
   * Style resource identifiers.
   */
  public static final class style {
    public static int Theme_App = 0x7f13022e;
    public static int customOverflowButtonStyle = 0x7f13047b;

    private style() {}
  }

  /**
   * XML resource identifiers.
   */
  public static final class xml {
    public static int locales_config = 0x7f150004;
    public static int settings_preferences = 0x7f150008;

    private xml() {}
  }
}
