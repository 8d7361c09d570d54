package app.gms.common;

/**
 * Enqueues a {@link CommonNotifyTask} on the client and returns
 * its pending result.
 * 
 * @see CommonApiCall
 * @see com.google.android.gms.common.api.PendingResult
 */
public final class CommonApiCallImpl implements CommonApiCall {
    
    @Override
    public final com.google.android.gms.common.api.PendingResult execute(com.google.android.gms.common.api.GoogleApiClient client) {
        // Every call builds a new task bound to the same client it is enqueued on.
        return client.execute(new CommonNotifyTask(this, client));
    }
    
}
