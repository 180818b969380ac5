package com.welvanix.media2;

public final class R {

    private R() {}

    public static final class drawable {
        public static final int baseline_close_black_36 = 2131230809;
        public static final int baseline_repeat_black_36 = 2131230810;
        public static final int baseline_repeat_on_black_36 = 2131230811;
        public static final int baseline_repeat_one_black_36 = 2131230812;
        public static final int baseline_repeat_one_on_black_36 = 2131230813;
        public static final int baseline_shuffle_black_36 = 2131230814;
        public static final int baseline_shuffle_on_black_36 = 2131230815;
        public static final int ic_fast_forward_black_36dp = 2131230956;
        public static final int ic_fast_rewind_black_36dp = 2131230957;
        public static final int ic_pause_black_36dp = 2131230962;
        public static final int ic_play_arrow_black_36dp = 2131230963;
        public static final int ic_skip_next_black_36dp = 2131230964;
        public static final int ic_skip_previous_black_36dp = 2131230965;
        public static final int ic_stop_black_36dp = 2131230966;

        private drawable() {}
    }

    public static final class mipmap {
        public static final int small_icon = 2131755012;

        private mipmap() {}
    }

    public static final class string {
        public static final int ChannelDescription = 2131951616;
        public static final int ChannelName = 2131951617;

        private string() {}
    }
}
