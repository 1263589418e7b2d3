package it.box.android.mp3player;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
