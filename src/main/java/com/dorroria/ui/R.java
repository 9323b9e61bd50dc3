package com.dorroria.ui;

public final class R {
    private R() {
    }

    public static final class anim {
        public static final int dialog_enter_sdk = 2130771996;
        public static final int dialog_exit_sdk = 2130771997;
        public static final int rotate_animation_sdk = 2130772012;

        private anim() {
        }
    }

    public static final class color {
        public static final int BgColor = 2131034112;
        public static final int TextColorBlack = 2131034113;
        public static final int TextColorWhite = 2131034114;
        public static final int TitleColor = 2131034115;
        public static final int background_color = 2131034145;
        public static final int black = 2131034150;
        public static final int like_color = 2131034243;
        public static final int select_false = 2131034884;
        public static final int select_true = 2131034885;
        public static final int text_color = 2131034893;
        public static final int un_like_color = 2131034896;
        public static final int white = 2131034897;

        private color() {
        }
    }

    public static final class drawable {
        public static final int account_login_btn = 2131165303;
        public static final int backloginbtn = 2131165308;
        public static final int delete_account_current_btn = 2131165359;
        public static final int dialog_loading_img = 2131165365;
        public static final int fb_login_btn = 2131165366;
        public static final int gameback = 2131165367;
        public static final int loading_bg = 2131165382;
        public static final int popup_bg = 2131165463;
        public static final int shenyu_dialog_bg_main_shape_rechange_white = 2131165464;
        public static final int shenyu_dialog_loading_animated = 2131165465;
        public static final int shenyu_input_edit = 2131165466;
        public static final int shenyu_input_edit_background = 2131165467;
        public static final int shenyu_login_bg_alpag = 2131165468;
        public static final int shenyu_login_button_style = 2131165469;
        public static final int shenyu_sdk_login_reg_bg = 2131165470;
        public static final int shenyu_white_dialog_background = 2131165471;
        public static final int vistorlogin = 2131165475;

        private drawable() {
        }
    }

    public static final class id {
        public static final int LinearLayout = 2131230725;
        public static final int btn_cancel = 2131230829;
        public static final int btn_confirm = 2131230830;
        public static final int btn_login_reg = 2131230831;
        public static final int btn_login_reg_confirm = 2131230832;
        public static final int content = 2131230873;
        public static final int delete_account_btn = 2131230891;
        public static final int dialog_loading_view = 2131230900;
        public static final int edt_general_name = 2131230924;
        public static final int edt_psw = 2131230925;
        public static final int fb_login = 2131230937;
        public static final int game_privacy = 2131230955;
        public static final int layout_login_name = 2131230991;
        public static final int layout_login_reg = 2131230992;
        public static final int load_view = 2131231002;
        public static final int login_back_id = 2131231003;
        public static final int login_bg = 2131231004;
        public static final int message = 2131231032;
        public static final int progressBar1 = 2131231109;
        public static final int quick_login = 2131231113;
        public static final int reg_edt_general_name = 2131231117;
        public static final int reg_edt_psw = 2131231118;
        public static final int sdk_login_account = 2131231136;
        public static final int tipTextView = 2131231235;
        public static final int title = 2131231236;
        public static final int user_service = 2131231258;

        private id() {
        }
    }

    public static final class layout {
        public static final int twsdk_account_dialog_layout_ui = 2131427456;
        public static final int twsdk_confirm_unspport_dialog_ui = 2131427457;
        public static final int twsdk_layout_loading_msg = 2131427458;
        public static final int twsdk_layout_login_ui_account = 2131427459;
        public static final int twsdk_layout_privacy_ui = 2131427460;

        private layout() {
        }
    }

    public static final class string {
        public static final int twsdk_account_reg_text_confirm = 2131755218;
        public static final int twsdk_delete_exit_text = 2131755219;
        public static final int twsdk_game_login_method_text = 2131755220;
        public static final int twsdk_loading_tips_msg_name = 2131755221;
        public static final int twsdk_login_delete_msg_text = 2131755222;
        public static final int twsdk_login_title_text_msg = 2131755223;
        public static final int twsdk_msg_account_login_text = 2131755224;
        public static final int twsdk_msg_account_reg_text = 2131755225;
        public static final int twsdk_msg_google_confirm_text = 2131755226;
        public static final int twsdk_msg_google_tips_text = 2131755227;
        public static final int twsdk_msg_login_button_text = 2131755228;
        public static final int twsdk_msg_login_password_text = 2131755229;
        public static final int twsdk_msg_password_tips_text = 2131755230;
        public static final int twsdk_msg_privacy_text = 2131755231;
        public static final int twsdk_msg_quick_login_text = 2131755232;
        public static final int twsdk_msg_user_desc_text = 2131755233;
        public static final int twsdk_msg_username_text = 2131755234;
        public static final int twsdk_tips_text = 2131755235;
        public static final int twsdk_username_tips_text = 2131755236;
        public static final int twskds_delete_cancel_text = 2131755237;

        private string() {
        }
    }

    public static final class style {
        public static final int AppBaseTheme = 2131820553;
        public static final int AppTheme = 2131820554;
        public static final int BlackScreenTheme = 2131820828;
        public static final int Dialog = 2131820832;
        public static final int Dialog_Fullscreen = 2131820833;
        public static final int Dialog_Ingot = 2131820834;
        public static final int Dialog_cancel = 2131820835;
        public static final int Mdialog = 2131820856;
        public static final int MyDialogStyle = 2131820871;
        public static final int PopWindowAnimStyle = 2131820886;
        public static final int TransDialogStyle = 2131821301;
        public static final int WhiteDialogStyle = 2131821304;
        public static final int custom_dialog = 2131821687;
        public static final int dialogAnim = 2131821688;
        public static final int loading_dialog = 2131821689;

        private style() {
        }
    }
}
