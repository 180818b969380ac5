package com.fennelio.colyandroidmusic;

public final class R {

    private R() {
    }
}
