package com.velnovik.global.resources;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {}

        public static final int fp__gcm_icon = 0x7f08014e;
    }
}
