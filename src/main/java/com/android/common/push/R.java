package com.android.common.push;

public final class R {
    private R() {
    }
}
