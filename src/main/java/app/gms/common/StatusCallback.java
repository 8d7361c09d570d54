package app.gms.common;

import com.google.android.gms.common.api.Status;

/**
 * Converts the integer received from the service into a Status object
 * and hands it to the result holder.
 */
final class StatusCallback extends CommonCallbackImpl {
    
    private final n0.c_2 completionSource;
    
    public StatusCallback(n0.c_2 completionSource) {
        this.completionSource = completionSource;
    }
    
    @Override
    public final void onResult(int result) {
        // Any integer the service sends becomes the Status code unchanged; no range check happens
        // here.
        completionSource.a(new Status(result));
    }
    
}
