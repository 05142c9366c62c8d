package com.android.common.push.demo;

public final class R {
    private R() {
    }

    public static final class color {
        public static int push_orange = 0x7f030011;
        public static int push_text_primary = 0x7f030012;
        public static int push_text_secondary = 0x7f030013;
        public static int push_white = 0x7f030014;
        public static int resident_control = 0x7f030015;
        public static int resident_playback_fill = 0x7f030016;
        public static int resident_playback_track = 0x7f030017;
        public static int resident_progress_end = 0x7f030018;
        public static int resident_progress_start = 0x7f030019;
        public static int resident_progress_track = 0x7f03001a;
        public static int resident_secondary = 0x7f03001b;
        public static int resident_title_color = 0x7f03001c;

        private color() {
        }
    }

    public static final class drawable {
        public static int dialog_background = 0x7f050013;
        public static int ic_notification = 0x7f05001c;
        public static int push_cta_background = 0x7f05002a;
        public static int push_icon_check_in = 0x7f05002b;
        public static int push_icon_reminder = 0x7f05002c;
        public static int push_icon_treasure_chest = 0x7f05002d;
        public static int push_icon_withdraw = 0x7f05002e;
        public static int push_type_check_in = 0x7f05002f;
        public static int push_type_new_episodes = 0x7f050030;
        public static int push_type_reminder = 0x7f050031;
        public static int push_type_retention = 0x7f050032;
        public static int push_type_treasure_chest = 0x7f050033;
        public static int push_type_withdraw = 0x7f050034;
        public static int resident_wallet = 0x7f050035;
        public static int resident_wallet_background = 0x7f050036;
        public static int resident_withdraw_progress = 0x7f050037;

        private drawable() {
        }
    }

    public static final class layout {
        public static int push_notification_big = 0x7f080009;
        public static int push_notification_heads_up = 0x7f08000a;
        public static int push_notification_small = 0x7f08000b;
        public static int resident_progress = 0x7f08000c;
        public static int resident_progress_expanded = 0x7f08000d;

        private layout() {
        }
    }

    public static final class style {
        public static int DemoDialogTheme = 0x7f0b0000;
        public static int DemoTheme = 0x7f0b0001;

        private style() {
        }
    }

    public static final class id {
        public static int push_root = 0x7f060043;
        public static int push_icon = 0x7f060042;
        public static int push_title = 0x7f060044;
        public static int push_body = 0x7f06003e;
        public static int push_cta = 0x7f060041;
        public static int push_compact_body = 0x7f06003f;
        public static int push_compact_cta = 0x7f060040;
        public static int resident_content = 0x7f060045;
        public static int resident_progress_bar = 0x7f060046;
        public static int resident_progress_text = 0x7f060047;

        private id() {
        }
    }
}
