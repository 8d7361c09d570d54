package app.gms.common;

import com.google.android.gms.common.api.Status;

/**
 * Converts the integer received from the service into a Status object
 * and hands it to the result holder.
 */
final class StatusCallback extends CommonCallbackImpl {
    
    private final com.google.android.gms.common.api.internal.BaseImplementation.ResultHolder completionSource;
    
    public StatusCallback(com.google.android.gms.common.api.internal.BaseImplementation.ResultHolder completionSource) {
        this.completionSource = completionSource;
    }
    
    @Override
    public final void onResult(int result) {
        // Any integer the service sends becomes the Status code unchanged; no range check happens
        // here.
        completionSource.setResult(new Status(result));
    }
    
}
