package app.gms.common;

/**
 * Entry points of the common service API.
 */
public abstract class GmsCommon {
    
    /** Key of the common service client. */
    public static final com.google.android.gms.common.api.Api.ClientKey clientKey
        = new com.google.android.gms.common.api.Api.ClientKey();
    
    /** Builds the common service client. */
    private static final com.google.android.gms.common.api.Api.AbstractClientBuilder clientBuilder
        = new CommonClientFactory();
    
    /** The common API, built from the client builder and key above. */
    public static final com.google.android.gms.common.api.Api apiInstance
        = new com.google.android.gms.common.api.Api("Common.API", clientBuilder, clientKey);
    
    /** Default implementation of the common API call. */
    public static final CommonApiCall commonApi
        = new CommonApiCallImpl();
    
}
