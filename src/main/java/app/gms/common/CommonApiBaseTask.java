package app.gms.common;

/**
 * Base class for calls made through the common API.
 */
abstract class CommonApiBaseTask extends com.google.android.gms.common.api.internal.BaseImplementation.ApiMethodImpl {
    
    public CommonApiBaseTask(com.google.android.gms.common.api.GoogleApiClient client) {
        // Every task built from this base is tied to the single GmsCommon.apiInstance.
        super(GmsCommon.apiInstance, client);
    }
    
}
