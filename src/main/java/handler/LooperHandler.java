package handler;

import android.os.Handler;
import android.os.Looper;

/**
 * A Handler bound to the given Looper; every message and runnable posted to it runs on that
 * Looper's thread.
 */
public class LooperHandler extends Handler {

    public LooperHandler(Looper looper) {
        super(looper);
    }
}
