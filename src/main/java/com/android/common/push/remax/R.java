package com.android.common.push.remax;

public final class R {
    private R() {
    }
}
