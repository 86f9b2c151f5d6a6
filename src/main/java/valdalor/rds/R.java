package valdalor.rds;

public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static int defaults = 0x7f030000;

    public static int pref_array_dies = 0x7f030001;

    public static int pref_batec_titles = 0x7f030002;

    public static int pref_batec_values = 0x7f030003;

    public static int pref_dies_values = 0x7f030004;

    public static int pref_image_time_titles = 0x7f030005;

    public static int pref_image_time_values = 0x7f030006;

    public static int pref_restart_titles = 0x7f030007;

    public static int pref_restart_values = 0x7f030008;

    public static int pref_sync_frequency_titles = 0x7f030009;

    public static int pref_sync_frequency_values = 0x7f03000a;

    public static int pref_sync_playlist_titles = 0x7f03000b;

    public static int pref_sync_playlist_values = 0x7f03000c;

    public static int pref_video_mode_titles = 0x7f03000d;

    public static int pref_video_mode_values = 0x7f03000e;

    public static int screen_orientation_entries = 0x7f03000f;
  }

  public static final class color {
    private color() {}

    public static int colorAccent = 0x7f06002f;

    public static int colorBackground = 0x7f060030;

    public static int colorBlue = 0x7f060031;

    public static int colorBrand = 0x7f060032;

    public static int colorGreen = 0x7f060033;

    public static int colorPrimary = 0x7f060034;

    public static int colorPrimaryDark = 0x7f060035;

    public static int colorRed = 0x7f060036;

    public static int colorSurface = 0x7f060037;

    public static int colorTextSecondary = 0x7f060038;
  }

  public static final class dimen {
    private dimen() {}

    public static int activity_horizontal_margin = 0x7f070051;

    public static int activity_vertical_margin = 0x7f070052;

    public static int fab_margin = 0x7f070092;

    public static int welcome_card_width = 0x7f070326;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_corner_button = 0x7f080079;

    public static int bg_kiosk_return_overlay = 0x7f08007a;

    public static int bg_passcode_card = 0x7f08007b;

    public static int bg_passcode_input = 0x7f08007c;

    public static int fons = 0x7f08008a;

    public static int ic_background = 0x7f08008c;

    public static int ic_estat_pend = 0x7f080095;

    public static int ic_info_black_24dp = 0x7f080096;

    public static int ic_info_black_32dp = 0x7f080097;

    public static int ic_info_black_48dp = 0x7f080098;

    public static int ic_king_root = 0x7f08009a;

    public static int ic_kingroot = 0x7f08009b;

    public static int ic_nav_back = 0x7f0800a3;

    public static int ic_nav_home = 0x7f0800a4;

    public static int ic_nav_reload = 0x7f0800a5;

    public static int ic_notifications_black_24dp = 0x7f0800a6;

    public static int ic_notifications_black_32dp = 0x7f0800a7;

    public static int ic_notifications_black_48dp = 0x7f0800a8;

    public static int ic_playlist_black = 0x7f0800a9;

    public static int ic_settings_white = 0x7f0800ab;

    public static int ic_sync_black_24dp = 0x7f0800ac;

    public static int ic_sync_black_32dp = 0x7f0800ad;

    public static int ic_sync_black_48dp = 0x7f0800ae;

    public static int ic_video_black = 0x7f0800af;

    public static int logo_rds = 0x7f0800b1;

    public static int logo_rds_lockup = 0x7f0800b2;

    public static int logo_rds_resized = 0x7f0800b3;

    public static int sat = 0x7f0800fc;

    public static int settings = 0x7f0800fd;

    public static int tv_banner = 0x7f080101;
  }

  public static final class font {
    private font() {}

    public static int poppinsregular = 0x7f090000;
  }

  public static final class id {
    private id() {}

    public static int action_exit = 0x7f0a003a;

    public static int action_gps = 0x7f0a003b;

    public static int action_player = 0x7f0a0042;

    public static int action_settings = 0x7f0a0043;

    public static int actvBatec = 0x7f0a0047;

    public static int actvImageTime = 0x7f0a0048;

    public static int actvOfflineSource = 0x7f0a0049;

    public static int actvSyncPlaylist = 0x7f0a004a;

    public static int benvingut = 0x7f0a005d;

    public static int boto0 = 0x7f0a005f;

    public static int boto0R = 0x7f0a0060;

    public static int boto1 = 0x7f0a0061;

    public static int boto1R = 0x7f0a0062;

    public static int boto2 = 0x7f0a0063;

    public static int boto2R = 0x7f0a0064;

    public static int boto3 = 0x7f0a0065;

    public static int boto3R = 0x7f0a0066;

    public static int boto4 = 0x7f0a0067;

    public static int boto4R = 0x7f0a0068;

    public static int boto5 = 0x7f0a0069;

    public static int boto5R = 0x7f0a006a;

    public static int boto6 = 0x7f0a006b;

    public static int boto6R = 0x7f0a006c;

    public static int boto7 = 0x7f0a006d;

    public static int boto7R = 0x7f0a006e;

    public static int boto8 = 0x7f0a006f;

    public static int boto8R = 0x7f0a0070;

    public static int boto9 = 0x7f0a0071;

    public static int boto9R = 0x7f0a0072;

    public static int botoClear = 0x7f0a0073;

    public static int botoClearR = 0x7f0a0074;

    public static int botoDelete = 0x7f0a0075;

    public static int botoDeleteR = 0x7f0a0076;

    public static int btnCancel = 0x7f0a0079;

    public static int btnCancelar = 0x7f0a007a;

    public static int btnChangeAdminPwd = 0x7f0a007b;

    public static int btnChangeUserPwd = 0x7f0a007c;

    public static int btnClean = 0x7f0a007d;

    public static int btnClearLogs = 0x7f0a007e;

    public static int btnCloseLogs = 0x7f0a007f;

    public static int btnConfigureWifi = 0x7f0a0080;

    public static int btnCopyLogs = 0x7f0a0081;

    public static int btnDays = 0x7f0a0082;

    public static int btnDismiss = 0x7f0a0083;

    public static int btnExitApp = 0x7f0a0084;

    public static int btnGuardar = 0x7f0a0085;

    public static int btnKioskFullLockdown = 0x7f0a0086;

    public static int btnKioskOffline = 0x7f0a0087;

    public static int btnKioskPlaylist = 0x7f0a0088;

    public static int btnKioskWeb = 0x7f0a0089;

    public static int btnLogs = 0x7f0a008a;

    public static int btnManualEntry = 0x7f0a008b;

    public static int btnMenu = 0x7f0a008c;

    public static int btnPairQr = 0x7f0a008d;

    public static int btnSave = 0x7f0a008e;

    public static int btnStopCancel = 0x7f0a008f;

    public static int btnStopConfirm = 0x7f0a0090;

    public static int btnTime = 0x7f0a0091;

    public static int btnUsbProvision = 0x7f0a0092;

    public static int btnUsbRemoveKey = 0x7f0a0093;

    public static int btnVerify = 0x7f0a0094;

    public static int btnWelcomeOk = 0x7f0a0095;

    public static int btnWifi = 0x7f0a0096;

    public static int button_save = 0x7f0a0098;

    public static int buttons = 0x7f0a0099;

    public static int buttons2 = 0x7f0a009a;

    public static int buttons2Relative = 0x7f0a009b;

    public static int cancel_button = 0x7f0a009c;

    public static int cancelbutton2 = 0x7f0a009d;

    public static int cancelbutton2Relative = 0x7f0a009e;

    public static int edit_estic_viu = 0x7f0a00d9;

    public static int edit_serie = 0x7f0a00db;

    public static int edit_url = 0x7f0a00dd;

    public static int etDeviceId = 0x7f0a00e5;

    public static int etFolder = 0x7f0a00e6;

    public static int etIdDisp = 0x7f0a00e7;

    public static int etInicio = 0x7f0a00e8;

    public static int etInicioSettings = 0x7f0a00e9;

    public static int etKioskHomeUrl = 0x7f0a00ea;

    public static int etKioskWhitelist = 0x7f0a00eb;

    public static int etPwdSet = 0x7f0a00ec;

    public static int etStopPasscode = 0x7f0a00ed;

    public static int etUrl = 0x7f0a00ee;

    public static int etUsbEmpresa = 0x7f0a00ef;

    public static int etUsbKey = 0x7f0a00f0;

    public static int etUser = 0x7f0a00f1;

    public static int etUsuario = 0x7f0a00f2;

    public static int exit_video = 0x7f0a00f4;

    public static int exit_videoRelative = 0x7f0a00f5;

    public static int imageView = 0x7f0a011b;

    public static int ivDiscServ = 0x7f0a0122;

    public static int ivPending = 0x7f0a0123;

    public static int ivQr = 0x7f0a0124;

    public static int kioskBtnBack = 0x7f0a0127;

    public static int kioskBtnCancel = 0x7f0a0128;

    public static int kioskBtnEnter = 0x7f0a0129;

    public static int kioskBtnHome = 0x7f0a012a;

    public static int kioskBtnReload = 0x7f0a012b;

    public static int kioskConnecting = 0x7f0a012c;

    public static int kioskNavBar = 0x7f0a012d;

    public static int kioskOverlay = 0x7f0a012e;

    public static int kioskPassword = 0x7f0a012f;

    public static int kioskWebFields = 0x7f0a0130;

    public static int kioskWebView = 0x7f0a0131;

    public static int pairRoot = 0x7f0a0198;

    public static int pairTextCol = 0x7f0a0199;

    public static int passcodeSeekVolume = 0x7f0a019f;

    public static int passcodeTvVolumeValue = 0x7f0a01a0;

    public static int passcodeVolumeRow = 0x7f0a01a1;

    public static int passwordedittext = 0x7f0a01a3;

    public static int passwordvideo = 0x7f0a01a4;

    public static int passwordvideoRelative = 0x7f0a01a5;

    public static int rds_sync_badge_hide = 0x7f0a01b2;

    public static int rowUsbSyncLocal = 0x7f0a01bb;

    public static int scrollLogs = 0x7f0a01c5;

    public static int sliderVolume = 0x7f0a01dc;

    public static int spOrientation = 0x7f0a01e1;

    public static int spinnerLang = 0x7f0a01e4;

    public static int stopRoot = 0x7f0a01f5;

    public static int submitbutton = 0x7f0a01f9;

    public static int submitbutton2 = 0x7f0a01fa;

    public static int submitbutton2Relative = 0x7f0a01fb;

    public static int svWelcome = 0x7f0a01fc;

    public static int swAdjust = 0x7f0a01fd;

    public static int swAutostartOnBoot = 0x7f0a01fe;

    public static int swImageFitScreen = 0x7f0a01ff;

    public static int swKioskAllowSubresources = 0x7f0a0200;

    public static int swKioskLockdown = 0x7f0a0201;

    public static int swPasscodeVolume = 0x7f0a0202;

    public static int swRestart = 0x7f0a0203;

    public static int swUsbSyncLocal = 0x7f0a0204;

    public static int teclat_numeric = 0x7f0a0213;

    public static int teclat_numericR = 0x7f0a0214;

    public static int textView = 0x7f0a021c;

    public static int text_estic_viu = 0x7f0a021d;

    public static int text_serie = 0x7f0a0221;

    public static int text_url = 0x7f0a0222;

    public static int textpantallapassword = 0x7f0a0229;

    public static int textpantallapassword2 = 0x7f0a022a;

    public static int textpantallapassword2Relative = 0x7f0a022b;

    public static int tilBatec = 0x7f0a022c;

    public static int tilOfflineSource = 0x7f0a022d;

    public static int tilSyncPlaylist = 0x7f0a022e;

    public static int toolbar2 = 0x7f0a0234;

    public static int touchInterceptor = 0x7f0a0237;

    public static int tvDaysValue = 0x7f0a0244;

    public static int tvDeviceInfo = 0x7f0a0245;

    public static int tvInternet = 0x7f0a0246;

    public static int tvKioskLicenseExpired = 0x7f0a0247;

    public static int tvKioskLockdownLabel = 0x7f0a0248;

    public static int tvKioskLockdownMethod = 0x7f0a0249;

    public static int tvKioskManagedByServer = 0x7f0a024a;

    public static int tvKioskOfflineHint = 0x7f0a024b;

    public static int tvLogs = 0x7f0a024c;

    public static int tvMessage = 0x7f0a024d;

    public static int tvPairInstructions = 0x7f0a024e;

    public static int tvPairStatus = 0x7f0a024f;

    public static int tvPairTitle = 0x7f0a0250;

    public static int tvPairUrl = 0x7f0a0251;

    public static int tvRestartManagedByServer = 0x7f0a0252;

    public static int tvServidor = 0x7f0a0253;

    public static int tvTimeValue = 0x7f0a0254;

    public static int tvTitle = 0x7f0a0255;

    public static int tvUsbKeyStatus = 0x7f0a0256;

    public static int tvUserCode = 0x7f0a0257;

    public static int tvVolumeValue = 0x7f0a0258;

    public static int tvWebViewOutdated = 0x7f0a0259;

    public static int tvWelcomeNotif = 0x7f0a025a;

    public static int tvWelcomePairCode = 0x7f0a025b;

    public static int tvWelcomeWebView = 0x7f0a025c;

    public static int tv_focus_installed = 0x7f0a025d;

    public static int tv_focus_saved = 0x7f0a025e;

    public static int version = 0x7f0a0264;

    public static int veure_num_serie = 0x7f0a0265;

    public static int videoView = 0x7f0a0266;

    public static int videoViewRelative = 0x7f0a0267;

    public static int welcomeCardColumn = 0x7f0a026f;

    public static int welcomePairStrip = 0x7f0a0270;
  }

  public static final class integer {
    private integer() {}

    public static int pref_default_volum = 0x7f0b0042;

    public static int pref_max_volum = 0x7f0b0043;

    public static int pref_stop_player = 0x7f0b0044;
  }

  public static final class layout {
    private layout() {}

    public static int activity_kiosk_browser = 0x7f0d001c;

    public static int activity_license_expired = 0x7f0d001d;

    public static int activity_logs = 0x7f0d001e;

    public static int activity_main = 0x7f0d001f;

    public static int activity_pairing = 0x7f0d0020;

    public static int activity_pairing_compact = 0x7f0d0021;

    public static int activity_settings = 0x7f0d0022;

    public static int activity_stop = 0x7f0d0023;

    public static int activity_welcome = 0x7f0d0024;

    public static int content_main = 0x7f0d0025;

    public static int dropdown_item = 0x7f0d0036;

    public static int player_content = 0x7f0d0072;

    public static int protected_content = 0x7f0d0073;

    public static int relative_layout_video = 0x7f0d0074;

    public static int settings_layout = 0x7f0d0078;

    public static int settings_user = 0x7f0d0079;
  }

  public static final class menu {
    private menu() {}

    public static int menu_main = 0x7f0f0000;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_estat_offline = 0x7f100000;

    public static int ic_estat_online = 0x7f100001;

    public static int ic_imatge_promo = 0x7f100002;

    public static int ic_launcher = 0x7f100003;

    public static int ic_launcher_root = 0x7f100004;

    public static int ic_logo_valdalor = 0x7f100005;
  }

  public static final class raw {
    private raw() {}

    public static int playlist = 0x7f120000;

    public static int video1 = 0x7f120001;
  }

  public static final class string {
    private string() {}

    public static int access_prompt_body = 0x7f13001b;

    public static int access_prompt_open_settings = 0x7f13001c;

    public static int access_prompt_title = 0x7f13001d;

    public static int account = 0x7f13001e;

    public static int action_exit = 0x7f13001f;

    public static int action_gps = 0x7f130020;

    public static int action_player = 0x7f130021;

    public static int action_settings = 0x7f130022;

    public static int app_name = 0x7f130024;

    public static int autostart_allow_hint = 0x7f130026;

    public static int autostart_body = 0x7f130027;

    public static int autostart_on_boot_label = 0x7f130028;

    public static int bienvenido = 0x7f130029;

    public static int cadena_settings = 0x7f130030;

    public static int cambio_contraseña = 0x7f130038;

    public static int cancel = 0x7f130039;

    public static int cancelar = 0x7f13003a;

    public static int clean_folder = 0x7f13003e;

    public static int conexion_internet = 0x7f130040;

    public static int confirm = 0x7f130041;

    public static int connection_error = 0x7f130042;

    public static int connection_error_toast = 0x7f130043;

    public static int connection_ok_toast = 0x7f130044;

    public static int contraUser_info = 0x7f130045;

    public static int contraseña = 0x7f130046;

    public static int contrassenya_antiga = 0x7f130047;

    public static int control_panel = 0x7f130048;

    public static int create_user = 0x7f130049;

    public static int delete_playlist_fail = 0x7f13004a;

    public static int delete_playlist_ok = 0x7f13004b;

    public static int desc_imatge = 0x7f13004c;

    public static int device_admin_disable_warning = 0x7f13004d;

    public static int device_info_fullFmt = 0x7f13004e;

    public static int device_info_root_no = 0x7f13004f;

    public static int device_info_root_yes = 0x7f130050;

    public static int device_info_versionFmt = 0x7f130051;

    public static int dispo_fail = 0x7f130052;

    public static int dispo_no_autorizado = 0x7f130053;

    public static int dispo_ok = 0x7f130054;

    public static int downloadAgain = 0x7f130055;

    public static int downloadCompleted = 0x7f130056;

    public static int downloadFailed = 0x7f130057;

    public static int downloadStarted = 0x7f130058;

    public static int download_Doc = 0x7f130059;

    public static int download_Pdf = 0x7f13005a;

    public static int download_mp3 = 0x7f13005b;

    public static int download_video = 0x7f13005c;

    public static int download_zip = 0x7f13005d;

    public static int entrar = 0x7f13005e;

    public static int error_invalid_token = 0x7f130061;

    public static int error_user_pass = 0x7f130062;

    public static int estic_viu = 0x7f130063;

    public static int exit_app = 0x7f130064;

    public static int exit_app_choose_launcher = 0x7f130065;

    public static int exit_app_clear_defaults_hint_legacy = 0x7f130066;

    public static int exit_app_clear_defaults_legacy = 0x7f130067;

    public static int exit_app_confirm_body = 0x7f130068;

    public static int exit_app_confirm_title = 0x7f130069;

    public static int exit_app_launch_failed = 0x7f13006a;

    public static int exit_app_no_other_launcher = 0x7f13006b;

    public static int exit_app_open_home_settings = 0x7f13006c;

    public static int folder_settings = 0x7f130070;

    public static int guardar = 0x7f130071;

    public static int guardar_y_salir = 0x7f130072;

    public static int home_prompt_body = 0x7f130074;

    public static int home_prompt_later = 0x7f130075;

    public static int home_prompt_open_settings = 0x7f130076;

    public static int home_prompt_title = 0x7f130077;

    public static int id_device = 0x7f130079;

    public static int id_vacio = 0x7f13007a;

    public static int image_fit_screen_label = 0x7f13007b;

    public static int kiosk_allow_subresources_hint = 0x7f13007d;

    public static int kiosk_allow_subresources_label = 0x7f13007e;

    public static int kiosk_btn_offline = 0x7f13007f;

    public static int kiosk_btn_playlist = 0x7f130080;

    public static int kiosk_btn_web = 0x7f130081;

    public static int kiosk_card_title = 0x7f130082;

    public static int kiosk_connecting = 0x7f130083;

    public static int kiosk_full_lockdown_disable = 0x7f130084;

    public static int kiosk_full_lockdown_disable_msg = 0x7f130085;

    public static int kiosk_full_lockdown_disable_title = 0x7f130086;

    public static int kiosk_full_lockdown_enable = 0x7f130087;

    public static int kiosk_full_lockdown_reboot_later = 0x7f130088;

    public static int kiosk_full_lockdown_reboot_msg = 0x7f130089;

    public static int kiosk_full_lockdown_reboot_now = 0x7f13008a;

    public static int kiosk_full_lockdown_reboot_title = 0x7f13008b;

    public static int kiosk_full_lockdown_root_required = 0x7f13008c;

    public static int kiosk_full_lockdown_title = 0x7f13008d;

    public static int kiosk_full_lockdown_warning = 0x7f13008e;

    public static int kiosk_home_url_hint = 0x7f13008f;

    public static int kiosk_license_expired_banner = 0x7f130090;

    public static int kiosk_lockdown_label = 0x7f130091;

    public static int kiosk_lockdown_method_locked = 0x7f130092;

    public static int kiosk_lockdown_method_none = 0x7f130093;

    public static int kiosk_lockdown_method_owner = 0x7f130094;

    public static int kiosk_lockdown_method_root = 0x7f130095;

    public static int kiosk_lockdown_needs_root = 0x7f130096;

    public static int kiosk_managed_by_server = 0x7f130097;

    public static int kiosk_offline_grant_access = 0x7f130098;

    public static int kiosk_offline_hint = 0x7f130099;

    public static int kiosk_offline_no_media = 0x7f13009a;

    public static int kiosk_offline_usb_added = 0x7f13009b;

    public static int kiosk_offline_usb_mounted = 0x7f13009c;

    public static int kiosk_offline_usb_removed = 0x7f13009d;

    public static int kiosk_overlay_perm_required = 0x7f13009e;

    public static int kiosk_return_overlay_desc = 0x7f13009f;

    public static int kiosk_whitelist_hint = 0x7f1300a0;

    public static int lang_restart_required = 0x7f1300a1;

    public static int license_expired_continue = 0x7f1300a2;

    public static int license_expired_messageFmt = 0x7f1300a3;

    public static int license_expired_title = 0x7f1300a4;

    public static int logs_clear = 0x7f1300a5;

    public static int logs_close = 0x7f1300a6;

    public static int logs_copied = 0x7f1300a7;

    public static int logs_copy = 0x7f1300a8;

    public static int logs_empty = 0x7f1300a9;

    public static int logs_title = 0x7f1300aa;

    public static int media_access_body = 0x7f1300d1;

    public static int media_access_continue = 0x7f1300d2;

    public static int media_access_denied = 0x7f1300d3;

    public static int media_access_hint = 0x7f1300d4;

    public static int media_access_title = 0x7f1300d5;

    public static int media_unsupported_skip = 0x7f1300d6;

    public static int menu_settings = 0x7f1300d7;

    public static int menu_test = 0x7f1300d8;

    public static int notif_action_stop = 0x7f130117;

    public static int notif_allow_hint = 0x7f130118;

    public static int notif_channel_playing = 0x7f130119;

    public static int notif_channel_playing_desc = 0x7f13011a;

    public static int notif_last_sync = 0x7f13011b;

    public static int notif_last_sync_named = 0x7f13011c;

    public static int notif_paused_title = 0x7f13011d;

    public static int notif_playing_title = 0x7f13011e;

    public static int notif_unpaired_title = 0x7f13011f;

    public static int notif_waiting_sync = 0x7f130120;

    public static int num_serie = 0x7f130121;

    public static int offline_source_label = 0x7f130122;

    public static int openFolder = 0x7f130123;

    public static int ota_perm_button = 0x7f130124;

    public static int ota_perm_button_waiting = 0x7f130125;

    public static int ota_perm_toast = 0x7f130126;

    public static int pair_code_label = 0x7f130127;

    public static int pair_enter_manually = 0x7f130128;

    public static int pair_instructions = 0x7f130129;

    public static int pair_short_url = 0x7f13012a;

    public static int pair_status_connecting = 0x7f13012b;

    public static int pair_status_error = 0x7f13012c;

    public static int pair_status_paired = 0x7f13012d;

    public static int pair_status_retry = 0x7f13012e;

    public static int pair_status_waiting = 0x7f13012f;

    public static int pair_title = 0x7f130130;

    public static int pair_with_qr = 0x7f130131;

    public static int pass_vacio = 0x7f130132;

    public static int passcode_default_hint = 0x7f130133;

    public static int passcode_locked = 0x7f130134;

    public static int passcode_show_volume = 0x7f130135;

    public static int password_incorrect = 0x7f130136;

    public static int periodicidad = 0x7f13013c;

    public static int player = 0x7f13013d;

    public static int pref_adjust_default = 0x7f13013e;

    public static int pref_default_contraUser_settings = 0x7f13013f;

    public static int pref_default_contrassenya = 0x7f130140;

    public static int pref_default_contrassenya_settings = 0x7f130141;

    public static int pref_default_download_kingroot = 0x7f130142;

    public static int pref_default_execute_kingroot = 0x7f130143;

    public static int pref_default_folder = 0x7f130144;

    public static int pref_default_image_time = 0x7f130145;

    public static int pref_default_inicio = 0x7f130146;

    public static int pref_default_inicio_settings = 0x7f130147;

    public static int pref_default_num_serie = 0x7f130148;

    public static int pref_default_periode_batec = 0x7f130149;

    public static int pref_default_restart = 0x7f13014a;

    public static int pref_default_sync_playlist = 0x7f13014b;

    public static int pref_default_time = 0x7f13014c;

    public static int pref_default_url_servidor = 0x7f13014d;

    public static int pref_default_usuari = 0x7f13014e;

    public static int pref_default_video_mode = 0x7f13014f;

    public static int pref_description_contraUser_settings = 0x7f130150;

    public static int pref_description_contrassenya = 0x7f130151;

    public static int pref_description_contrassenya_settings = 0x7f130152;

    public static int pref_description_dies = 0x7f130153;

    public static int pref_description_folder_settings = 0x7f130154;

    public static int pref_description_gps = 0x7f130155;

    public static int pref_description_image_time = 0x7f130156;

    public static int pref_description_inicio = 0x7f130157;

    public static int pref_description_inicio_settings = 0x7f130158;

    public static int pref_description_num_serie = 0x7f130159;

    public static int pref_description_periode_batec = 0x7f13015a;

    public static int pref_description_restart = 0x7f13015b;

    public static int pref_description_sync_playlist = 0x7f13015c;

    public static int pref_description_url_servidor = 0x7f13015d;

    public static int pref_description_usuari = 0x7f13015e;

    public static int pref_description_video_mode = 0x7f13015f;

    public static int pref_header_data_sync = 0x7f130160;

    public static int pref_header_general = 0x7f130161;

    public static int pref_header_kingroot = 0x7f130162;

    public static int pref_header_login = 0x7f130163;

    public static int pref_header_notifications = 0x7f130164;

    public static int pref_header_player = 0x7f130165;

    public static int pref_id_device = 0x7f130166;

    public static int pref_language = 0x7f130167;

    public static int pref_ringtone_silent = 0x7f130168;

    public static int pref_title_adjust = 0x7f130169;

    public static int pref_title_contraUser_settings = 0x7f13016a;

    public static int pref_title_contrassenya = 0x7f13016b;

    public static int pref_title_contrassenya_settings = 0x7f13016c;

    public static int pref_title_dies = 0x7f13016d;

    public static int pref_title_download_kingroot = 0x7f13016e;

    public static int pref_title_execute_kingroot = 0x7f13016f;

    public static int pref_title_gps = 0x7f130170;

    public static int pref_title_hora = 0x7f130171;

    public static int pref_title_image_time = 0x7f130172;

    public static int pref_title_inicio = 0x7f130173;

    public static int pref_title_inicio_settings = 0x7f130174;

    public static int pref_title_new_message_notifications = 0x7f130175;

    public static int pref_title_num_serie = 0x7f130176;

    public static int pref_title_periode_batec = 0x7f130177;

    public static int pref_title_restart = 0x7f130178;

    public static int pref_title_ringtone = 0x7f130179;

    public static int pref_title_sync_frequency = 0x7f13017a;

    public static int pref_title_sync_playlist = 0x7f13017b;

    public static int pref_title_system_sync_settings = 0x7f13017c;

    public static int pref_title_url_servidor = 0x7f13017d;

    public static int pref_title_usuari = 0x7f13017e;

    public static int pref_title_vibrate = 0x7f13017f;

    public static int pref_title_video_mode = 0x7f130180;

    public static int pref_user_email = 0x7f130181;

    public static int pref_user_password = 0x7f130182;

    public static int pref_verify_internet = 0x7f130183;

    public static int pref_verify_server = 0x7f130184;

    public static int restart_managed_by_server = 0x7f130185;

    public static int screen_orientation_label = 0x7f130186;

    public static int screenshot_accessibility_description = 0x7f130187;

    public static int screenshot_accessibility_summary = 0x7f130188;

    public static int serie = 0x7f13018d;

    public static int server_conexion = 0x7f13018e;

    public static int server_error_toast = 0x7f13018f;

    public static int servidor = 0x7f130190;

    public static int settings_player = 0x7f130191;

    public static int setup_subtitle = 0x7f130192;

    public static int setup_title = 0x7f130193;

    public static int status = 0x7f130196;

    public static int stop_body = 0x7f130198;

    public static int stop_passcode_hint = 0x7f130199;

    public static int stop_title = 0x7f13019a;

    public static int sync_status_running = 0x7f13019b;

    public static int sync_status_running_named = 0x7f13019c;

    public static int sync_status_stopped = 0x7f13019d;

    public static int sync_status_waiting = 0x7f13019e;

    public static int text_delete_playlist_folder = 0x7f13019f;

    public static int text_delete_playlist_folder2 = 0x7f1301a0;

    public static int tv_autostart_body = 0x7f1301a1;

    public static int tv_autostart_open = 0x7f1301a2;

    public static int tv_autostart_title = 0x7f1301a3;

    public static int url = 0x7f1301a4;

    public static int usb_empresa_hint = 0x7f1301a5;

    public static int usb_import_needs_key = 0x7f1301a6;

    public static int usb_key_absent = 0x7f1301a7;

    public static int usb_key_hint = 0x7f1301a8;

    public static int usb_key_invalid = 0x7f1301a9;

    public static int usb_key_present = 0x7f1301aa;

    public static int usb_key_removed = 0x7f1301ab;

    public static int usb_provision_btn = 0x7f1301ac;

    public static int usb_provisioned = 0x7f1301ad;

    public static int usb_remove_confirm_msg = 0x7f1301ae;

    public static int usb_remove_confirm_title = 0x7f1301af;

    public static int usb_remove_key_btn = 0x7f1301b0;

    public static int usb_security_title = 0x7f1301b1;

    public static int usb_sync_complete_fmt = 0x7f1301b2;

    public static int usb_sync_local_label = 0x7f1301b3;

    public static int user_error = 0x7f1301b4;

    public static int user_vacio = 0x7f1301b5;

    public static int usuario = 0x7f1301b6;

    public static int vaciar_carpeta = 0x7f1301b7;

    public static int verificación_conexion = 0x7f1301b8;

    public static int version_label_fmt = 0x7f1301b9;

    public static int webview_outdated_warn = 0x7f1301ba;

    public static int welcome_body = 0x7f1301bb;

    public static int welcome_got_it = 0x7f1301bc;

    public static int welcome_notif_reason = 0x7f1301bd;

    public static int welcome_title = 0x7f1301be;

    public static int wifi_configure = 0x7f1301bf;

    public static int wifi_configure_err = 0x7f1301c0;

    public static int wifi_configure_ok = 0x7f1301c1;

    public static int wifi_configure_password = 0x7f1301c2;

    public static int wifi_configure_ssid = 0x7f1301c3;

    public static int wifi_settings = 0x7f1301c4;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f14000b;

    public static int AppTheme_AppBarOverlay = 0x7f14000c;

    public static int AppTheme_NoActionBar = 0x7f14000d;

    public static int AppTheme_PopupOverlay = 0x7f14000e;

    public static int AppTheme_Translucent = 0x7f14000f;

    public static int customfontstyle = 0x7f14046b;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f160000;

    public static int device_admin = 0x7f160001;

    public static int network_security_config = 0x7f160002;

    public static int screenshot_accessibility_config = 0x7f160003;
  }
}
