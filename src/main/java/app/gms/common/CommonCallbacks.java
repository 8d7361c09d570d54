package app.gms.common;

import android.os.IInterface;

/**
 * Callbacks through which the service returns its result.
 */
public interface CommonCallbacks extends IInterface {
    
    /** Receives the status code sent by the service. */
    void onResult(int responseCode);
    
}
