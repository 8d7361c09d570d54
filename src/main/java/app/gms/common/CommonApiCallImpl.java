package app.gms.common;

/**
 * Enqueues a {@link CommonNotifyTask} on the client and returns
 * its pending result.
 * 
 * @see CommonApiCall
 * @see m0.g_2
 */
public final class CommonApiCallImpl implements CommonApiCall {
    
    @Override
    public final m0.g_2 execute(m0.f_2 client) {
        // Every call builds a new task bound to the same client it is enqueued on.
        return client.j(new CommonNotifyTask(this, client));
    }
    
}
