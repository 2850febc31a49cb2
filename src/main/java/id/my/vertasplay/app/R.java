package id.my.vertasplay.app;

public final class R {
    public static final class drawable {
        public static final int ch_announce=0x7f020002, ch_cabinet=0x7f020003, ch_card=0x7f020004, ch_chat=0x7f020005,
            ch_inbox=0x7f020006, ch_news=0x7f020007, ch_phone=0x7f020008, ch_players=0x7f020009,
            ch_report=0x7f02000a, ch_rules=0x7f02000b, ch_siren=0x7f02000c,
            ic_activity=0x7f02000d, ic_announce=0x7f02000e, ic_arrow=0x7f02000f, ic_back=0x7f020010,
            ic_bell=0x7f020011, ic_bell_fill=0x7f020012, ic_bell_off=0x7f020013, ic_block=0x7f020014,
            ic_briefcase=0x7f020015, ic_bubbles=0x7f020016, ic_cake=0x7f020017, ic_camera=0x7f020018,
            ic_chat=0x7f020019, ic_check=0x7f02001a, ic_chevron_down=0x7f02001b, ic_chevron_right=0x7f02001c,
            ic_chevron_up=0x7f02001d, ic_clock=0x7f02001e, ic_close=0x7f02001f, ic_contrast=0x7f020020,
            ic_copy=0x7f020021, ic_dd_ban=0x7f020022,
            ic_dd_bill=0x7f020023, ic_dd_block=0x7f020024, ic_dd_blockman=0x7f020025,
            ic_dd_bundle=0x7f020026, ic_dd_camera=0x7f020027, ic_dd_card=0x7f020028,
            ic_dd_chain=0x7f020029, ic_dd_chat_alert=0x7f02002a, ic_dd_check_circle=0x7f02002b,
            ic_dd_checklist=0x7f02002c, ic_dd_clipboard=0x7f02002d, ic_dd_coins=0x7f02002e,
            ic_dd_controller=0x7f02002f, ic_dd_dollar=0x7f020030, ic_dd_film=0x7f020031,
            ic_dd_fingerprint=0x7f020032, ic_dd_flag2=0x7f020033, ic_dd_flymoney=0x7f020034,
            ic_dd_gavel=0x7f020035, ic_dd_gem=0x7f020036, ic_dd_handcuffs=0x7f020037,
            ic_dd_magnifier=0x7f020038, ic_dd_map=0x7f020039, ic_dd_megaphone=0x7f02003a,
            ic_dd_moneybag=0x7f02003b, ic_dd_paperclip=0x7f02003c, ic_dd_pickaxe=0x7f02003d,
            ic_dd_piggy=0x7f02003e, ic_dd_portal=0x7f02003f, ic_dd_rp=0x7f020040,
            ic_dd_scale=0x7f020041, ic_dd_shield_check=0x7f020042, ic_dd_siren=0x7f020043,
            ic_dd_sword=0x7f020044, ic_dd_tent=0x7f020045, ic_dd_torch=0x7f020046,
            ic_dd_tree=0x7f020047, ic_dd_unlock=0x7f020048, ic_dd_wallet=0x7f020049,
            ic_dd_warning=0x7f02004a,
            ic_discord=0x7f02004b, ic_edit=0x7f02004c, ic_external=0x7f02004d, ic_eye=0x7f02004e,
            ic_eye_off=0x7f02004f, ic_facebook=0x7f020050, ic_faith=0x7f020051, ic_feedback=0x7f020052,
            ic_file=0x7f020053, ic_flag=0x7f020054, ic_forward=0x7f020055, ic_gallery=0x7f020056,
            ic_gender=0x7f020057, ic_gift=0x7f020058, ic_globe=0x7f020059, ic_headphones=0x7f02005a,
            ic_headphones_off=0x7f02005b, ic_heart=0x7f02005c, ic_help=0x7f02005d, ic_home=0x7f02005e,
            ic_home_fill=0x7f02005f, ic_image=0x7f020060, ic_info=0x7f020061, ic_instagram=0x7f020062,
            ic_key=0x7f020063, ic_launcher=0x7f020064, ic_launcher_bg=0x7f020065, ic_launcher_fg=0x7f020066,
            ic_link=0x7f020067, ic_location=0x7f020068, ic_lock=0x7f020069, ic_logo=0x7f02006a,
            ic_logo_full=0x7f02006b, ic_logout=0x7f02006c, ic_mail=0x7f02006d, ic_mic=0x7f02006e,
            ic_mic_fill=0x7f02006f, ic_mic_off=0x7f020070, ic_moon=0x7f020071, ic_more=0x7f020072,
            ic_music=0x7f020073, ic_notification=0x7f020074, ic_palette=0x7f020075, ic_phone=0x7f020076,
            ic_phone_off=0x7f020077, ic_pin=0x7f020078, ic_plus=0x7f020079, ic_private_chat=0x7f02007a,
            ic_private_chat_fill=0x7f02007b, ic_qr=0x7f02007c, ic_refresh=0x7f02007d, ic_reply=0x7f02007e,
            ic_school=0x7f02007f, ic_scroll=0x7f020080, ic_search=0x7f020081, ic_send=0x7f020082,
            ic_settings=0x7f020083, ic_settings_fill=0x7f020084, ic_share=0x7f020085, ic_shield=0x7f020086,
            ic_shield_check=0x7f020087, ic_signal=0x7f020088, ic_star=0x7f020089, ic_tiktok=0x7f02008a,
            ic_timer=0x7f02008b, ic_translate=0x7f02008c, ic_trash=0x7f02008d, ic_twitch=0x7f02008e,
            ic_update=0x7f02008f, ic_upload=0x7f020090, ic_user=0x7f020091, ic_user_fill=0x7f020092,
            ic_user_plus=0x7f020093, ic_users=0x7f020094, ic_vibrate=0x7f020095, ic_volume=0x7f020096,
            ic_vote=0x7f020097, ic_whatsapp=0x7f020098, ic_wifi_off=0x7f020099, ic_x=0x7f02009a,
            ic_youtube=0x7f02009b;
    }
    public static final class raw {
        public static final int vp_nada_tetes = 0x7f040000, vp_nada_ting = 0x7f040001;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
    }
    public static final class style { public static final int AppTheme = 0x7f050000; }
}
