package app.gms.common;

import android.content.Context;
import android.os.Looper;

/**
 * Builds the client that binds to the common service.
 */
final class CommonClientFactory extends m0.a_2.a_3 {
    
    /**
     * The extra argument is ignored; only the context, looper, settings and both listeners reach
     * the client.
     */
    @Override
    public final m0.a_2.f_2 c(
            Context ctx, 
            Looper looper, 
            o0.d_2 settings,
            Object extra,
            m0.f_2.b_2 onConnectedListener, 
            m0.f_2.c_2 onConnectionFailed)
    {
        return new CommonServiceClient(ctx, 
                looper, 
                settings, 
                onConnectedListener, 
                onConnectionFailed);
    }
    
}
