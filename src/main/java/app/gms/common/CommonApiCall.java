package app.gms.common;

/**
 * Issues the common service call through a connected client.
 * 
 * @see #execute(m0.f_2)
 * 
 */
public interface CommonApiCall {
    
    /** Enqueues the call on the given client and returns its pending result. */
    m0.g_2 execute(m0.f_2 client);
    
}
