package app.setup;

/**
 * Holds only static int ids for strings and is abstract, so it is never instantiated. The fields
 * are not final, so they are not compile-time constants: every read takes the current value, and
 * any code can reassign one.
 */
public abstract class StringRes {
    /**
     * Ids rise in field-name order but are not contiguous, so never derive one by adding an offset
     * to a neighbour.
     */
    public static int acc_ts_step4_desc = 2131755035;
    public static int acc_ts_step4_title = 2131755036;
    public static int acc_ts_steps = 2131755037;
    public static int acc_ts_title = 2131755038;
    public static int accessibility_description = 2131755039;
    public static int accessibility_instruction_1 = 2131755040;
    public static int accessibility_instruction_2 = 2131755041;
    public static int accessibility_instruction_3 = 2131755042;
    public static int accessibility_instruction_4 = 2131755043;
    public static int accessibility_tap_instruction_1 = 2131755044;
    public static int accessibility_tap_instruction_2 = 2131755045;
    public static int accessibility_tap_instruction_3 = 2131755046;
    public static int accessibility_tap_instruction_4 = 2131755047;
    /**
     * The sequence skips a value here: accessibility_tap_instruction_4 is 2131755047 and app_name
     * is 2131755049.
     */
    public static int app_name = 2131755049;
    public static int audio_force_incall_desc = 2131755051;
    public static int audio_force_incall_title = 2131755052;
    /**
     * In this group each _desc id is exactly one above its title. The same does not hold for the
     * step_* entries below.
     */
    public static int audio_mode_a = 2131755053;
    public static int audio_mode_a_desc = 2131755054;
    public static int audio_mode_b = 2131755055;
    public static int audio_mode_b_desc = 2131755056;
    public static int audio_mode_c = 2131755057;
    public static int audio_mode_c_desc = 2131755058;
    public static int audio_mode_d = 2131755059;
    public static int audio_mode_d_desc = 2131755060;
    public static int audio_settings_back = 2131755061;
    public static int audio_settings_device = 2131755062;
    public static int audio_settings_tip_body = 2131755063;
    public static int audio_settings_tip_title = 2131755064;
    public static int audio_settings_title = 2131755065;
    public static int audio_source_auto = 2131755066;
    public static int audio_source_mic = 2131755067;
    public static int audio_source_mic_desc = 2131755068;
    public static int audio_source_recommended = 2131755069;
    public static int audio_source_recommended_desc = 2131755070;
    public static int audio_source_voice_call = 2131755071;
    public static int audio_source_voice_call_desc = 2131755072;
    public static int audio_source_voice_comm = 2131755073;
    public static int audio_source_voice_comm_desc = 2131755074;
    public static int audio_source_voice_recog = 2131755075;
    public static int audio_source_voice_recog_desc = 2131755076;
    public static int audio_troubleshooting_desc = 2131755077;
    public static int audio_troubleshooting_title = 2131755078;
    public static int audio_voip_boost_desc = 2131755079;
    public static int audio_voip_boost_title = 2131755080;
    /**
     * The sequence jumps from 2131755080 to 2131755087 here.
     */
    public static int btn_audio_settings = 2131755087;
    public static int btn_back = 2131755088;
    public static int btn_disable_optimization = 2131755089;
    public static int btn_grant_all_permissions = 2131755090;
    public static int btn_grant_permission = 2131755091;
    public static int btn_next = 2131755092;
    public static int btn_open_accessibility_settings = 2131755093;
    public static int btn_open_app_info = 2131755094;
    public static int btn_open_callrecap = 2131755095;
    public static int btn_open_settings = 2131755096;
    public static int btn_skip = 2131755097;
    public static int call_volume_boost_desc = 2131755105;
    public static int call_volume_boost_off = 2131755106;
    public static int call_volume_boost_on = 2131755107;
    public static int call_volume_boost_title = 2131755108;
    public static int call_volume_section = 2131755109;
    public static int callrecap_not_installed = 2131755110;
    public static int disclosure_checkbox = 2131755115;
    public static int disclosure_h_how = 2131755116;
    public static int disclosure_h_notdo = 2131755117;
    public static int disclosure_h_what = 2131755118;
    public static int disclosure_h_where = 2131755119;
    public static int disclosure_how = 2131755120;
    public static int disclosure_intro = 2131755121;
    public static int disclosure_notdo = 2131755122;
    public static int disclosure_title = 2131755123;
    public static int disclosure_what = 2131755124;
    public static int disclosure_where = 2131755125;
    public static int done_description = 2131755126;
    public static int done_description_incomplete = 2131755127;
    public static int done_subtitle = 2131755128;
    public static int done_subtitle_incomplete = 2131755129;
    public static int done_title = 2131755130;
    public static int done_title_incomplete = 2131755131;
    public static int restricted_instruction_1 = 2131755245;
    public static int restricted_instruction_2 = 2131755246;
    public static int restricted_instruction_3 = 2131755247;
    public static int restricted_instruction_4 = 2131755248;
    public static int restricted_note = 2131755249;
    public static int revoke_consent_confirm = 2131755250;
    public static int revoke_consent_message = 2131755251;
    public static int revoke_consent_title = 2131755252;
    public static int setup_acc_step1_confirm = 2131755257;
    public static int setup_acc_step1_desc = 2131755258;
    public static int setup_acc_step1_retry = 2131755259;
    public static int setup_acc_step1_title = 2131755260;
    public static int setup_acc_step1_yes = 2131755261;
    public static int setup_acc_step2_confirm = 2131755262;
    public static int setup_acc_step2_desc = 2131755263;
    public static int setup_acc_step2_retry = 2131755264;
    public static int setup_acc_step2_title = 2131755265;
    public static int setup_acc_step2_yes = 2131755266;
    public static int setup_acc_step3_desc = 2131755267;
    public static int setup_acc_step3_title = 2131755268;
    public static int setup_accessibility_subtitle = 2131755269;
    public static int setup_accessibility_title = 2131755270;
    public static int setup_allow_all = 2131755271;
    public static int setup_allow_autostart = 2131755272;
    public static int setup_autostart_hint = 2131755273;
    public static int setup_autostart_hint_honor = 2131755274;
    public static int setup_autostart_hint_manual = 2131755275;
    public static int setup_battery_title = 2131755276;
    public static int setup_battery_warn_body = 2131755277;
    public static int setup_battery_warn_continue = 2131755278;
    public static int setup_battery_warn_grant = 2131755279;
    public static int setup_battery_warn_title = 2131755280;
    public static int setup_complete_body = 2131755281;
    public static int setup_complete_ok = 2131755282;
    public static int setup_complete_title = 2131755283;
    public static int setup_consent_recording = 2131755284;
    public static int setup_consent_terms = 2131755285;
    public static int setup_guide_battery = 2131755286;
    public static int setup_guide_battery_honor = 2131755287;
    public static int setup_guide_lead = 2131755288;
    public static int setup_guide_permissions = 2131755289;
    public static int setup_keep_active = 2131755290;
    public static int setup_keep_active_title = 2131755291;
    public static int setup_keepalive_subtitle = 2131755292;
    public static int setup_keepalive_title = 2131755293;
    public static int setup_open_accessibility = 2131755294;
    public static int setup_open_app_settings = 2131755295;
    public static int setup_open_apps = 2131755296;
    public static int setup_optimize_battery = 2131755297;
    public static int setup_permissions_battery_title = 2131755298;
    public static int setup_welcome_desc_v2 = 2131755299;
    public static int setup_welcome_title_v2 = 2131755300;
    /**
     * status_allowed is 2131755303 and status_disabled is 2131755305, so no status id sits between
     * them.
     */
    public static int status_allowed = 2131755303;
    public static int status_disabled = 2131755305;
    public static int status_enabled = 2131755306;
    public static int status_granted = 2131755307;
    public static int status_optimized = 2131755308;
    public static int status_optional = 2131755309;
    public static int status_required = 2131755310;
    public static int status_restricted = 2131755311;
    public static int status_unrestricted = 2131755312;
    /**
     * Here the _desc id comes first and is not adjacent to its _title (2131755313 vs 2131755316),
     * so a title cannot be reached from its description by arithmetic.
     */
    public static int step_accessibility_desc = 2131755313;
    public static int step_accessibility_tap_desc = 2131755314;
    public static int step_accessibility_tap_title = 2131755315;
    public static int step_accessibility_title = 2131755316;
    public static int step_battery_desc = 2131755317;
    public static int step_battery_title = 2131755318;
    public static int step_calllog_desc = 2131755319;
    public static int step_calllog_title = 2131755320;
    public static int step_contacts_desc = 2131755321;
    public static int step_contacts_title = 2131755322;
    public static int step_label_access = 2131755323;
    public static int step_label_battery = 2131755324;
    public static int step_label_contacts = 2131755325;
    public static int step_label_done = 2131755326;
    public static int step_label_mic = 2131755327;
    public static int step_label_notif = 2131755328;
    public static int step_label_phone = 2131755329;
    public static int step_label_welcome = 2131755330;
    /**
     * step_microphone_title, step_phone_title, step_calllog_title and step_notifications_title are
     * PermissionRow labels in PermissionsProvider. Reassigning one before rows are built changes
     * their label, equals and hashCode.
     */
    public static int step_microphone_desc = 2131755331;
    public static int step_microphone_title = 2131755332;
    public static int step_notifications_desc = 2131755333;
    public static int step_notifications_title = 2131755334;
    public static int step_permissions_desc = 2131755335;
    public static int step_permissions_title = 2131755336;
    public static int step_phone_desc = 2131755337;
    public static int step_phone_title = 2131755338;
    public static int step_restricted_desc = 2131755339;
    public static int step_restricted_title = 2131755340;
    public static int welcome_button = 2131755341;
    public static int welcome_description = 2131755342;
    public static int welcome_subtitle = 2131755343;
    public static int welcome_title = 2131755344;
}
