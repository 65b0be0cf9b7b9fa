package com.facebook.compat;

public final class R {

    public static final class string {
        public static final int facebook_app_id = 0x7f0d0063;

        private string() {}
    }

    private R() {}
}
