/*
 * Builder that the Api object uses to create its client. buildClient hands the context, looper,
 * settings and both connection listeners to a new CommonServiceClient.
 */
package app.gms.common;

import android.content.Context;
import android.os.Looper;

/**
 * Builds the client that binds to the common service.
 */
final class CommonClientFactory extends com.google.android.gms.common.api.Api.AbstractClientBuilder {
    
    @Override
    public final com.google.android.gms.common.api.Api.Client buildClient(
            Context ctx, 
            Looper looper, 
            com.google.android.gms.common.internal.ClientSettings settings,
            Object extra,
            com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks onConnectedListener, 
            com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener onConnectionFailed)
    {
        // The extra options argument is not passed on, so any options given with the Api are
        // ignored here.
        return new CommonServiceClient(ctx, 
                looper, 
                settings, 
                onConnectedListener, 
                onConnectionFailed);
    }
    
}
