package app.gms.common;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

/**
 * Client bound to the common service.
 */
public final class CommonServiceClient extends o0.i_2 {
    
    
    public CommonServiceClient(
            Context context, 
            Looper looper, 
            o0.d_2 clientSettings, 
            m0.f_2.b_2 onConnectedListener,
            m0.f_2.c_2 onConnectionFailedListener)
    {
        super(context, 
                looper, 
                39, 
                clientSettings, 
                onConnectedListener,
                onConnectionFailedListener);
    }
    
    @Override
    protected final String F() {
        return "com.google.android.gms.common.internal.service.ICommonService";
    }
    
    @Override
    public final String G() {
        return "com.google.android.gms.common.service.START";
    }
    
    @Override
    protected final IInterface v(IBinder binder) {
        // A null binder gives a null interface rather than a proxy.
        if (binder == null)
            return null;
        else {
            // This descriptor must match the string F() returns, character for character.
            IInterface speaker = binder.queryLocalInterface("com.google.android.gms.common.internal.service.ICommonService");
            // A local object implementing CommonService is used directly; any other binder is
            // wrapped in a CommonServiceProxy.
            return speaker instanceof CommonService ? (CommonService) speaker : new CommonServiceProxy(binder);
        }
    }
    
}
