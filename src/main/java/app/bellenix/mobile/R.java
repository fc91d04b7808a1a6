package app.bellenix.mobile;

public final class R {
    public static final class drawable {
        public static final int icon = 0x7f010000;
    }

    public static final class string {
        public static final int exo_download_completed = 0x7f020000;
        public static final int exo_download_description = 0x7f020001;
        public static final int exo_download_downloading = 0x7f020002;
        public static final int exo_download_failed = 0x7f020003;
        public static final int exo_download_notification_channel_name = 0x7f020004;
        public static final int exo_download_paused = 0x7f020005;
        public static final int exo_download_paused_for_network = 0x7f020006;
        public static final int exo_download_paused_for_wifi = 0x7f020007;
        public static final int exo_download_removing = 0x7f020008;
    }
}
