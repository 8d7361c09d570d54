package boot;

import android.content.Context;

/**
 * Start-up step run from Application.attachBaseContext.
 */
public final class BootHelper {

    private BootHelper() {
    }

    /**
     * Loading secondary dex files is the only step such a hook takes. From API 21, the minimum
     * here, the platform loads them itself, so there is nothing left to do.
     */
    public static void install(Context context) {
    }
}
