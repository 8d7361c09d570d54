package app.gms.common;

/**
 * Issues the common service call through a connected client.
 * 
 * @see #execute(com.google.android.gms.common.api.GoogleApiClient)
 * 
 */
public interface CommonApiCall {
    
    /** Enqueues the call on the given client and returns its pending result. */
    com.google.android.gms.common.api.PendingResult execute(com.google.android.gms.common.api.GoogleApiClient client);
    
}
