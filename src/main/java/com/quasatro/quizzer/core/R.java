package com.quasatro.quizzer.core;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131951893;
        public static int app_name_lib = 2131951896;
    }
}
