package app.gms.common;

/**
 * Entry points of the common service API.
 */
public abstract class GmsCommon {
    
    /** Key of the common service client. */
    public static final m0.a_2.g_2 clientKey
        = new m0.a_2.g_2();
    
    /** Builds the common service client. */
    private static final m0.a_2.a_3 clientBuilder
        = new CommonClientFactory();
    
    /** The common API, built from the client builder and key above. */
    public static final m0.a_2 apiInstance
        = new m0.a_2("Common.API", clientBuilder, clientKey);
    
    /** Default implementation of the common API call. */
    public static final CommonApiCall commonApi
        = new CommonApiCallImpl();
    
}
