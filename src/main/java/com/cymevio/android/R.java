package com.cymevio.android;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2131034114;

        public static int white = 2131034121;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_pattern = 2131165185;

        public static int bubble_tail = 2131165186;

        public static int ic_add = 2131165190;

        public static int ic_arrow_down = 2131165191;

        public static int ic_arrow_left = 2131165192;

        public static int ic_back = 2131165263;

        public static int ic_call_calling = 2131165197;

        public static int ic_close = 2131165200;

        public static int ic_file_archive = 2131165201;

        public static int ic_file_audio = 2131165202;

        public static int ic_file_generic = 2131165203;

        public static int ic_file_image = 2131165204;

        public static int ic_file_pdf = 2131165205;

        public static int ic_file_video = 2131165206;

        public static int ic_launcher_background = 2131165207;

        public static int ic_launcher_foreground = 2131165208;

        public static int ic_message_tick = 2131165209;

        public static int ic_mic = 2131165210;

        public static int ic_more = 2131165211;

        public static int ic_pin = 2131165212;

        public static int ic_profile_2user = 2131165213;

        public static int ic_refresh = 2131165214;

        public static int ic_selection_checked = 2131165215;

        public static int ic_send_arrow = 2131165216;

        public static int ic_setting = 2131165217;

        public static int ic_sf_arrow_counterclockwise = 2131165218;

        public static int ic_sf_arrow_triangle_2_circlepath = 2131165219;

        public static int ic_sf_bubble_left_fill = 2131165220;

        public static int ic_sf_chevron_left = 2131165221;

        public static int ic_sf_chevron_right = 2131165222;

        public static int ic_sf_chevron_up_chevron_down = 2131165223;

        public static int ic_sf_clock = 2131165224;

        public static int ic_sf_exclamationmark_shield_fill = 2131165225;

        public static int ic_sf_exclamationmark_triangle_fill = 2131165226;

        public static int ic_sf_info_circle = 2131165227;

        public static int ic_sf_internaldrive_fill = 2131165228;

        public static int ic_sf_key_fill = 2131165229;

        public static int ic_sf_lock_shield_fill = 2131165230;

        public static int ic_sf_message_fill = 2131165231;

        public static int ic_sf_person_fill = 2131165232;

        public static int ic_sf_square_and_arrow_up = 2131165233;

        public static int ic_sf_timer = 2131165234;

        public static int ic_sf_trash_fill = 2131165235;

        public static int ic_sf_xmark = 2131165236;

        public static int ic_tick_circle = 2131165237;

        public static int ic_tick_circle_bold = 2131165238;

        public static int ic_tick_circle_broken = 2131165239;

        public static int ic_trash = 2131165240;

        public static int ic_video = 2131165241;

        public static int ic_video_call = 2131165242;

        public static int ic_volume_cross = 2131165243;

        public static int ic_volume_cross_bold = 2131165244;

        public static int ic_volume_high = 2131165245;

        public static int ic_warning_unverified = 2131165246;

        public static int prvc_app_icon = 2131165261;

        public static int prvc_logo = 2131165262;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131427328;

        public static int ic_launcher_foreground = 2131427329;

        public static int ic_launcher_round = 2131427330;
    }

    public static final class plurals {
        private plurals() {}

        public static int failed_messages_banner = 2131492864;

        public static int login_lockout_seconds = 2131492865;

        public static int new_messages_content_description = 2131492866;
    }

    public static final class string {
        private string() {}

        public static int a11y_call_unavailable_unverified = 2131558400;

        public static int a11y_call_unavailable_validation_failed = 2131558401;

        public static int add_contact = 2131558402;

        public static int add_contact_title_bold = 2131558403;

        public static int add_contact_title_prefix = 2131558404;

        public static int add_first_contact_bold = 2131558405;

        public static int add_first_contact_prefix = 2131558406;

        public static int app_name = 2131558408;

        public static int attach_camera = 2131558409;

        public static int attach_caption_placeholder = 2131558410;

        public static int attach_documents = 2131558411;

        public static int attach_photos = 2131558412;

        public static int attach_preview_cancel = 2131558413;

        public static int attach_preview_send = 2131558414;

        public static int attach_standard_quality = 2131558415;

        public static int attach_voice = 2131558416;

        public static int auditor_age_days = 2131558417;

        public static int auditor_age_hours = 2131558418;

        public static int auditor_age_minutes = 2131558419;

        public static int auditor_age_seconds = 2131558420;

        public static int auditor_buffer_preview_count = 2131558421;

        public static int auditor_buffer_preview_dismiss = 2131558422;

        public static int auditor_buffer_preview_empty = 2131558423;

        public static int auditor_buffer_preview_oldest = 2131558424;

        public static int auditor_buffer_preview_title = 2131558425;

        public static int auditor_chooser_title = 2131558426;

        public static int auditor_confirm_message = 2131558427;

        public static int auditor_confirm_title = 2131558428;

        public static int auditor_confirm_yes = 2131558429;

        public static int auditor_diagnostics_row_title = 2131558430;

        public static int auditor_no_data_message = 2131558431;

        public static int auditor_no_mail_app_message = 2131558432;

        public static int auditor_preparing = 2131558433;

        public static int auditor_recipient_not_configured_message = 2131558434;

        public static int auditor_serialization_failed_message = 2131558435;

        public static int call_unavailable_offline = 2131558443;

        public static int call_unavailable_unknown = 2131558444;

        public static int call_unavailable_unverified = 2131558445;

        public static int cancel = 2131558446;

        public static int chat_attach_file = 2131558447;

        public static int chat_back = 2131558720;

        public static int chat_badge_connection_status = 2131558448;

        public static int chat_badge_remote = 2131558449;

        public static int chat_connection_connected = 2131558450;

        public static int chat_connection_offline = 2131558451;

        public static int chat_date_today = 2131558452;

        public static int chat_date_yesterday = 2131558453;

        public static int chat_decrypting = 2131558454;

        public static int chat_edited = 2131558455;

        public static int chat_expires_in = 2131558456;

        public static int chat_failed_delete = 2131558721;

        public static int chat_failed_retry = 2131558722;

        public static int chat_file_open_failed = 2131558457;

        public static int chat_navigate_back = 2131558458;

        public static int chat_placeholder_your_message = 2131558459;

        public static int chat_retry = 2131558460;

        public static int chat_scroll_to_bottom = 2131558461;

        public static int chat_scroll_to_bottom_unread = 2131558462;

        public static int chat_status_offline = 2131558463;

        public static int chat_status_online = 2131558464;

        public static int chat_video_call = 2131558465;

        public static int chat_voice_call = 2131558466;

        public static int chat_voice_input = 2131558467;

        public static int code_copied = 2131558470;

        public static int confirm = 2131558471;

        public static int connect_alias_label = 2131558723;

        public static int connect_code_hint = 2131558724;

        public static int connect_code_label = 2131558725;

        public static int connection_status_connected = 2131558472;

        public static int connection_status_connecting = 2131558473;

        public static int connection_status_disconnected = 2131558474;

        public static int contact_details_alias = 2131558475;

        public static int contact_details_alias_placeholder = 2131558476;

        public static int contact_details_block = 2131558477;

        public static int contact_details_block_message = 2131558478;

        public static int contact_details_block_title = 2131558479;

        public static int contact_details_call = 2131558480;

        public static int contact_details_chat = 2131558481;

        public static int contact_details_danger_zone = 2131558482;

        public static int contact_details_delete_message = 2131558483;

        public static int contact_details_delete_title = 2131558484;

        public static int contact_details_deleting = 2131558485;

        public static int contact_details_edit_alias = 2131558486;

        public static int contact_details_go_back = 2131558487;

        public static int contact_details_info = 2131558488;

        public static int contact_details_message_count = 2131558489;

        public static int contact_details_messages = 2131558490;

        public static int contact_details_navigate_back = 2131558491;

        public static int contact_details_not_found = 2131558492;

        public static int contact_details_not_trusted_description = 2131558493;

        public static int contact_details_offline = 2131558494;

        public static int contact_details_online = 2131558495;

        public static int contact_details_public_key = 2131558496;

        public static int contact_details_re_verify = 2131558497;

        public static int contact_details_security = 2131558498;

        public static int contact_details_title = 2131558499;

        public static int contact_details_trusted = 2131558500;

        public static int contact_details_trusted_description = 2131558501;

        public static int contact_details_video = 2131558502;

        public static int contact_unverified_subtitle = 2131558503;

        public static int contact_validation_error_badge = 2131558504;

        public static int contact_validation_error_subtitle = 2131558505;

        public static int contacts = 2131558506;

        public static int create_group = 2131558507;

        public static int delete = 2131558510;

        public static int delete_contact = 2131558511;

        public static int discovery_health_degraded = 2131558512;

        public static int edit_contact_sheet_action_reverify = 2131558514;

        public static int edit_contact_sheet_code_invalid = 2131558515;

        public static int edit_contact_sheet_code_label = 2131558516;

        public static int edit_contact_sheet_desc_edit_code = 2131558517;

        public static int edit_contact_sheet_desc_edit_name = 2131558518;

        public static int edit_contact_sheet_desc_reverify = 2131558519;

        public static int edit_contact_sheet_name_label = 2131558520;

        public static int edit_contact_sheet_refresh_code_button = 2131558726;

        public static int edit_contact_sheet_title_edit = 2131558521;

        public static int edit_contact_sheet_title_reverify = 2131558522;

        public static int error_generic = 2131558523;

        public static int error_trust_update_failed = 2131558524;

        public static int failed_message_delete = 2131558525;

        public static int failed_message_generic = 2131558526;

        public static int failed_message_retry = 2131558527;

        public static int failed_message_tooltip = 2131558528;

        public static int inline_add_code_hint = 2131558531;

        public static int inline_add_code_hint_bold = 2131558532;

        public static int inline_add_name_hint = 2131558533;

        public static int login_confirm_hint = 2131558727;

        public static int login_confirm_passcode = 2131558534;

        public static int login_create_passcode = 2131558535;

        public static int login_device_locked = 2131558536;

        public static int login_enter_passcode = 2131558537;

        public static int login_error_loading_count = 2131558728;

        public static int login_lockout_try_again = 2131558538;

        public static int login_passcode_hint = 2131558539;

        public static int login_subtitle_count = 2131558729;

        public static int login_subtitle_preview = 2131558730;

        public static int login_title = 2131558731;

        public static int longpress_close = 2131558540;

        public static int longpress_delete = 2131558541;

        public static int longpress_delete_message = 2131558542;

        public static int longpress_delete_title = 2131558543;

        public static int longpress_mute = 2131558544;

        public static int longpress_pin = 2131558545;

        public static int message_hint = 2131558603;

        public static int message_status_delivered = 2131558604;

        public static int message_status_failed = 2131558605;

        public static int message_status_read = 2131558606;

        public static int message_status_sending = 2131558607;

        public static int message_status_sent = 2131558608;

        public static int my_code = 2131558609;

        public static int new_message_singular = 2131558611;

        public static int new_messages_plural = 2131558612;

        public static int no_contacts_subtitle = 2131558613;

        public static int no_contacts_title = 2131558614;

        public static int no_messages = 2131558615;

        public static int no_messages_hint = 2131558616;

        public static int not_enough_space_confirm = 2131558732;

        public static int not_enough_space_message = 2131558733;

        public static int not_enough_space_title = 2131558734;

        public static int notification_new_message = 2131558618;

        public static int ok = 2131558619;

        public static int overwrite_contact_confirm = 2131558620;

        public static int overwrite_contact_message = 2131558621;

        public static int overwrite_contact_title = 2131558622;

        public static int permission_allow = 2131558623;

        public static int permission_audio_call_message = 2131558624;

        public static int permission_audio_call_title = 2131558625;

        public static int permission_camera_message = 2131558626;

        public static int permission_camera_title = 2131558627;

        public static int permission_cancel = 2131558628;

        public static int permission_continue = 2131558629;

        public static int permission_denied_audio_message = 2131558630;

        public static int permission_denied_title = 2131558631;

        public static int permission_denied_video_message = 2131558632;

        public static int permission_not_now = 2131558633;

        public static int permission_open_settings = 2131558634;

        public static int permission_video_call_message = 2131558635;

        public static int permission_video_call_title = 2131558636;

        public static int profile_friend_code = 2131558637;

        public static int profile_friend_code_description = 2131558638;

        public static int profile_identity = 2131558639;

        public static int profile_navigate_back = 2131558640;

        public static int profile_title = 2131558641;

        public static int profile_user_hash = 2131558642;

        public static int refresh = 2131558645;

        public static int save = 2131558735;

        public static int search_alias = 2131558646;

        public static int search_clear = 2131558647;

        public static int search_no_results_subtitle = 2131558648;

        public static int search_no_results_title = 2131558649;

        public static int selection_delete = 2131558651;

        public static int selection_delete_message = 2131558652;

        public static int selection_delete_title = 2131558653;

        public static int selection_mark_all_as_read = 2131558654;

        public static int selection_mark_as_read = 2131558655;

        public static int send_message = 2131558656;

        public static int send_unavailable_unverified = 2131558657;

        public static int settings = 2131558658;

        public static int settings_about = 2131558659;

        public static int settings_about_copyright = 2131558660;

        public static int settings_account = 2131558661;

        public static int settings_born = 2131558662;

        public static int settings_change_panic_pin = 2131558663;

        public static int settings_change_passcode = 2131558664;

        public static int settings_chunk_size = 2131558665;

        public static int settings_compress_images = 2131558666;

        public static int settings_confirm_panic_pin = 2131558667;

        public static int settings_connection_lifetime = 2131558668;

        public static int settings_copy = 2131558669;

        public static int settings_data_storage = 2131558670;

        public static int settings_disappearing_messages = 2131558671;

        public static int settings_image_quality = 2131558672;

        public static int settings_instance_id = 2131558673;

        public static int settings_messages = 2131558674;

        public static int settings_navigate_back = 2131558675;

        public static int settings_not_available = 2131558676;

        public static int settings_not_set = 2131558677;

        public static int settings_panic_pin = 2131558678;

        public static int settings_panic_pin_description = 2131558679;

        public static int settings_panic_pin_mismatch = 2131558680;

        public static int settings_panic_pin_warning = 2131558681;

        public static int settings_passcode_mismatch = 2131558682;

        public static int settings_performance_score = 2131558683;

        public static int settings_public_key = 2131558684;

        public static int settings_remove_panic_pin = 2131558685;

        public static int settings_reset_identity = 2131558686;

        public static int settings_reset_identity_confirm_message = 2131558687;

        public static int settings_reset_identity_confirm_title = 2131558688;

        public static int settings_reset_passcode = 2131558689;

        public static int settings_save = 2131558690;

        public static int settings_search_provider = 2131558691;

        public static int settings_security = 2131558692;

        public static int settings_set = 2131558693;

        public static int settings_set_panic_pin = 2131558694;

        public static int settings_share_credentials = 2131558695;

        public static int settings_typing_indicators = 2131558696;

        public static int settings_username = 2131558697;

        public static int share = 2131558698;

        public static int share_code = 2131558699;

        public static int share_code_message = 2131558700;

        public static int voice_recorder_cancel = 2131558736;

        public static int voice_recorder_discard = 2131558710;

        public static int voice_recorder_permission_cancel = 2131558737;

        public static int voice_recorder_permission_message = 2131558711;

        public static int voice_recorder_permission_settings = 2131558738;

        public static int voice_recorder_permission_title = 2131558712;

        public static int voice_recorder_preview = 2131558739;

        public static int voice_recorder_recording = 2131558713;

        public static int voice_recorder_send = 2131558714;

        public static int voice_recorder_start = 2131558715;

        public static int voice_recorder_stop = 2131558716;

        public static int voice_recorder_tap_send = 2131558717;

        public static int voice_recorder_tap_start = 2131558718;

        public static int voice_recorder_tap_to_start = 2131558740;

        public static int voice_recorder_title = 2131558719;
    }

    public static final class style {
        private style() {}

        public static int Theme_PRVC_Chat_Android = 2131623954;

        public static int Theme_PRVC_Splash = 2131623953;
    }

    public static final class xml {
        private xml() {}

        public static int auditor_paths = 2131755008;

        public static int data_extraction_rules = 2131755009;

        public static int file_paths = 2131755010;

        public static int network_security_config = 2131755011;
    }
}
