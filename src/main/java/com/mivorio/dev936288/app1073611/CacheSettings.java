package com.mivorio.dev936288.app1073611;

/** Where downloaded audio is kept, and whether downloads are kept and made in the background. */
public class CacheSettings {
    /** The cache folder; set by AudioCacheService when it starts. */
    static volatile String directory;

    public static boolean isCacheAvailable() {
        return directory != null;
    }

    public static boolean isSaveEnabled() {
        return true;
    }

    public static boolean isBackgroundDownloadEnabled() {
        return true;
    }

    /** Whether queued downloads are cancelled instead of resumed: off. */
    public static boolean isDeleteOnComplete() {
        return false;
    }
}
