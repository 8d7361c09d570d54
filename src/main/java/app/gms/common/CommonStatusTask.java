package app.gms.common;

import com.google.android.gms.common.api.Status;

/**
 * A call whose result is the Status itself.
 * 
 * @see CommonApiBaseTask
 * @see com.google.android.gms.common.api.Result
 */
abstract class CommonStatusTask extends CommonApiBaseTask {
    
    public CommonStatusTask(com.google.android.gms.common.api.GoogleApiClient client) {
        super(client);
    }
    
    @Override
    public com.google.android.gms.common.api.Result createFailedResult(Status status) {
        // The Status passed in is returned unchanged as the result object.
        return status;
    }
    
}
