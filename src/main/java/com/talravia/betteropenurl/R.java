package com.talravia.betteropenurl;

public final class R {
    private R() {}

    public static final class anim {
        public static int close_to_bottom = 2130771992;
        public static int crouch_down = 2130771993;
        public static int open_from_bottom = 2130771995;
        public static int pull_from_back = 2130771996;
        public static int pull_to_front = 2130771997;
        public static int push_from_front = 2130771998;
        public static int push_to_back = 2130771999;
        public static int stand_up = 2130772000;

        private anim() {}
    }
}
