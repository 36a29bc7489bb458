package com.dallanix.recorder;

public final class R {

    private R() {
    }

    public static final class layout {
        private layout() {
        }

        public static final int activity_main = 0x7f070000;
        public static final int notification_recorder = 0x7f070006;
        public static final int notification_recorder_big = 0x7f070007;
    }

    public static final class id {
        private id() {
        }

        public static final int webview = 0x7f050055;
        public static final int root = 0x7f05003f;
        public static final int notiTitle = 0x7f050038;
        public static final int notiChrono = 0x7f050034;
        public static final int notiSub = 0x7f050037;
        public static final int notiPause = 0x7f050035;
        public static final int notiStop = 0x7f050036;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int ic_launcher_foreground = 0x7f040007;
        public static final int ic_launcher_background = 0x7f040006;
        public static final int ic_stat_rec = 0x7f040008;
        public static final int noti_bg = 0x7f04000a;
        public static final int ic_tile_mic = 0x7f040009;
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 0x7f090004;
        public static final int channel_name = 0x7f09000d;
        public static final int channel_desc = 0x7f09000c;
        public static final int action_pause = 0x7f090000;
        public static final int action_resume = 0x7f090001;
        public static final int action_stop = 0x7f090002;
        public static final int noti_recording = 0x7f09000f;
        public static final int noti_paused = 0x7f09000e;
        public static final int noti_saving = 0x7f090010;
        public static final int noti_preparing = 0x7f090011;
        public static final int tile_label = 0x7f090012;
    }

    public static final class color {
        private color() {
        }

        public static final int ink = 0x7f020004;
        public static final int sand = 0x7f020008;
        public static final int record = 0x7f020007;
    }

    public static final class style {
        private style() {
        }

        public static final int Theme_ShRecorder = 0x7f0a0005;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static final int ic_launcher = 0x7f080000;
        public static final int ic_launcher_round = 0x7f080001;
    }

    public static final class xml {
        private xml() {
        }

        public static final int file_paths = 0x7f0c0000;
    }
}
