package afzkl.development.mVideoPlayer.old;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
