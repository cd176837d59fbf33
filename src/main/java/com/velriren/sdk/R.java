package com.velriren.sdk;

public final class R {
    private R() {}
    public static final class drawable {
        public static int velriren_res_btn_black_bg = 2131165525;
        public static int velriren_res_btn_close = 2131165526;
        public static int velriren_res_btn_red_bg = 2131165527;
        public static int velriren_res_login_btn_fb = 2131165528;
        public static int velriren_res_login_btn_gg = 2131165529;
        public static int velriren_res_login_btn_gp = 2131165530;
        public static int velriren_res_login_btn_guest = 2131165531;
        public static int velriren_res_login_cb_check = 2131165532;
        public static int velriren_res_login_cb_selector = 2131165533;
        public static int velriren_res_login_cb_uncheck = 2131165534;
        public static int velriren_res_mudi_store_guide2_img_bg = 2131165535;
        public static int velriren_res_mudi_store_guide_close_btn = 2131165536;
        public static int velriren_res_mudi_store_guide_copy_btn = 2131165537;
        public static int velriren_res_mudi_store_guide_img_bg = 2131165538;
        public static int velriren_res_toyo_list_dialog_btn_bg = 2131165539;
        public static int velriren_res_web_textview_bg = 2131165540;
        private drawable() {}
    }
    public static final class string {
        public static int app_id = 2131689506;
        public static int facebook_app_id = 2131689641;
        public static int facebook_client_token = 2131689642;
        public static int fb_login_protocol_scheme = 2131689646;
        public static int velriren_res_text_account_account_format_error = 2131689654;
        public static int velriren_res_text_account_already_exists = 2131689655;
        public static int velriren_res_text_account_center_bind_bind = 2131689656;
        public static int velriren_res_text_account_center_bind_title = 2131689657;
        public static int velriren_res_text_account_center_bind_unbind = 2131689658;
        public static int velriren_res_text_account_center_del_delete = 2131689659;
        public static int velriren_res_text_account_center_del_tips1 = 2131689660;
        public static int velriren_res_text_account_center_del_tips2 = 2131689661;
        public static int velriren_res_text_account_center_del_title = 2131689662;
        public static int velriren_res_text_account_center_main_close = 2131689663;
        public static int velriren_res_text_account_center_main_del_account = 2131689664;
        public static int velriren_res_text_account_center_main_logout = 2131689665;
        public static int velriren_res_text_account_center_main_recovery = 2131689666;
        public static int velriren_res_text_account_center_main_title = 2131689667;
        public static int velriren_res_text_account_center_main_transfer = 2131689668;
        public static int velriren_res_text_account_pwd_empty = 2131689669;
        public static int velriren_res_text_account_pwd_format_error = 2131689670;
        public static int velriren_res_text_ad_app_open_stop = 2131689671;
        public static int velriren_res_text_ad_fail = 2131689672;
        public static int velriren_res_text_ad_reward_fail = 2131689673;
        public static int velriren_res_text_ban_contact_us = 2131689674;
        public static int velriren_res_text_charge_not_item_restore = 2131689675;
        public static int velriren_res_text_charge_notify_delay = 2131689676;
        public static int velriren_res_text_charge_order_fail = 2131689677;
        public static int velriren_res_text_charge_product_error = 2131689678;
        public static int velriren_res_text_charge_product_fail = 2131689679;
        public static int velriren_res_text_charge_transaction_cancel = 2131689680;
        public static int velriren_res_text_charge_transaction_fail = 2131689681;
        public static int velriren_res_text_charge_transaction_invalid = 2131689682;
        public static int velriren_res_text_charge_transaction_owned = 2131689683;
        public static int velriren_res_text_charge_transaction_pending = 2131689684;
        public static int velriren_res_text_fail = 2131689685;
        public static int velriren_res_text_fail_with_retry = 2131689686;
        public static int velriren_res_text_link_already = 2131689687;
        public static int velriren_res_text_link_type_invalid = 2131689688;
        public static int velriren_res_text_login_cancel = 2131689689;
        public static int velriren_res_text_login_fail = 2131689690;
        public static int velriren_res_text_login_fail_not_exist = 2131689691;
        public static int velriren_res_text_not_ready = 2131689692;
        public static int velriren_res_text_not_support = 2131689693;
        public static int velriren_res_text_params_error = 2131689694;
        public static int velriren_res_text_success = 2131689695;
        public static int velriren_res_text_time_out = 2131689696;
        public static int velriren_res_text_transfer_data_invalid = 2131689697;
        public static int velriren_res_text_transfer_data_not_found = 2131689698;
        public static int velriren_res_text_ui_button_cancel = 2131689699;
        public static int velriren_res_text_ui_button_ok = 2131689700;
        public static int velriren_res_text_ui_download_from_app_store = 2131689701;
        public static int velriren_res_text_ui_downloaded = 2131689702;
        public static int velriren_res_text_ui_exit_content = 2131689703;
        public static int velriren_res_text_ui_exit_title = 2131689704;
        public static int velriren_res_text_ui_login_checkbox_confirmed = 2131689705;
        public static int velriren_res_text_ui_login_checkbox_privacy_agreement = 2131689706;
        public static int velriren_res_text_ui_login_checkbox_user_agreement = 2131689707;
        public static int velriren_res_text_ui_login_confirm_tips = 2131689708;
        public static int velriren_res_text_ui_login_fb = 2131689709;
        public static int velriren_res_text_ui_login_gg = 2131689710;
        public static int velriren_res_text_ui_login_gp = 2131689711;
        public static int velriren_res_text_ui_login_guest = 2131689712;
        public static int velriren_res_text_ui_login_huawei = 2131689713;
        public static int velriren_res_text_ui_notice_title = 2131689714;
        public static int velriren_res_text_ui_update_content = 2131689715;
        public static int velriren_res_text_ui_update_title = 2131689716;
        public static int velriren_res_text_unknown = 2131689717;
        public static int package_name = 2131689782;
        public static int solar_channel = 2131689792;
        private string() {}
    }
    public static final class layout {
        public static int velriren_res_amount_dialog = 2131427523;
        public static int velriren_res_login_dialog = 2131427524;
        public static int velriren_res_mudi_store_guide1_dialog = 2131427525;
        public static int velriren_res_mudi_store_guide2_dialog = 2131427526;
        public static int velriren_res_toyo_dialog = 2131427527;
        public static int velriren_res_toyo_list_dialog = 2131427528;
        private layout() {}
    }
    public static final class id {
        public static int btn_amount_close = 2131230875;
        public static int btn_store_guide1_close = 2131230879;
        public static int btn_store_guide1_copy = 2131230880;
        public static int btn_store_guide2_close = 2131230881;
        public static int btn_toyo_list_dialog_close = 2131230882;
        public static int velriren_res_login_agree_def = 2131230946;
        public static int velriren_res_login_agree_ja = 2131230947;
        public static int velriren_res_login_button_cancel = 2131230948;
        public static int velriren_res_login_button_fb = 2131230949;
        public static int velriren_res_login_button_gg = 2131230950;
        public static int velriren_res_login_button_gp = 2131230951;
        public static int velriren_res_login_button_guest = 2131230952;
        public static int velriren_res_login_button_huawei = 2131230953;
        public static int velriren_res_login_button_huawei_res = 2131230954;
        public static int velriren_res_login_cb_def = 2131230955;
        public static int velriren_res_login_cb_ja = 2131230956;
        public static int velriren_res_login_text_agreement_def = 2131230957;
        public static int velriren_res_login_text_agreement_ja = 2131230958;
        public static int velriren_res_login_text_confirmed_and_def = 2131230959;
        public static int velriren_res_login_text_confirmed_and_ja = 2131230960;
        public static int velriren_res_login_text_confirmed_def = 2131230961;
        public static int velriren_res_login_text_confirmed_ja = 2131230962;
        public static int velriren_res_login_text_privacy_def = 2131230963;
        public static int velriren_res_login_text_privacy_ja = 2131230964;
        public static int img_toyo_list_red = 2131230977;
        public static int iv_amount_bg = 2131231189;
        public static int iv_image_1 = 2131231193;
        public static int iv_image_2 = 2131231194;
        public static int ly_toyo_list_title_layout = 2131231212;
        public static int re_velriren_notice_bg_view = 2131231436;
        public static int rel_amount_layout = 2131231437;
        public static int rel_btn1 = 2131231438;
        public static int rel_btn2 = 2131231439;
        public static int rel_toyo_list_dialog_btn_layout = 2131231440;
        public static int tv_btn1_text = 2131231515;
        public static int tv_btn2_text = 2131231516;
        public static int tv_store_guide1_text = 2131231519;
        public static int tv_toyo_list_content_text = 2131231520;
        public static int tv_toyo_list_dialog_title = 2131231521;
        public static int ty_wv_main = 2131231522;
        private id() {}
    }
    public static final class xml {
        public static int data_extraction_rules = 2131886084;
        public static int network_security_config = 2131886086;
        private xml() {}
    }
}
