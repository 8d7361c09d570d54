/*
 * GmsClient subclass for the remote common service. getStartServiceAction and getServiceDescriptor
 * supply the intent action and interface name the base class works with. Once a binder arrives,
 * createServiceInterface turns it into the CommonService that CommonNotifyTask casts getService()
 * to.
 */
package app.gms.common;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

/**
 * Client bound to the common service.
 */
public final class CommonServiceClient extends com.google.android.gms.common.internal.GmsClient {
    
    
    public CommonServiceClient(
            Context context, 
            Looper looper, 
            com.google.android.gms.common.internal.ClientSettings clientSettings, 
            com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks onConnectedListener,
            com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener)
    {
        super(context, 
                looper, 
                39, 
                clientSettings, 
                onConnectedListener,
                onConnectionFailedListener);
    }
    
    @Override
    protected final String getServiceDescriptor() {
        return "com.google.android.gms.common.internal.service.ICommonService";
    }
    
    @Override
    public final String getStartServiceAction() {
        // Intent action used to locate and bind the service.
        return "com.google.android.gms.common.service.START";
    }
    
    @Override
    protected final IInterface createServiceInterface(IBinder binder) {
        // A null binder gives null instead of a proxy.
        if (binder == null)
            return null;
        else {
            // This descriptor must match the string getServiceDescriptor() returns, character for character.
            IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.common.internal.service.ICommonService");
            // A binder in the same process returns its local CommonService directly; any other
            // binder is wrapped in CommonServiceProxy, which forwards calls across processes.
            return localInterface instanceof CommonService ? (CommonService) localInterface : new CommonServiceProxy(binder);
        }
    }
    
}
