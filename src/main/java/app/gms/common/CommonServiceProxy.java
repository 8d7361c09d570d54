package app.gms.common;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Proxy for a remote common service: each call is written into a one-way transaction.
 */
final class CommonServiceProxy implements CommonService {
    
    private final IBinder remote;
    
    CommonServiceProxy(IBinder remote) {
        this.remote = remote;
    }
    
    @Override
    public IBinder asBinder() {
        return remote;
    }
    
    @Override
    public void connect(CommonCallbacks callbacks)
            throws RemoteException
    {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.google.android.gms.common.internal.service.ICommonService");
            data.writeStrongBinder(callbacks == null ? null : callbacks.asBinder());
            // Transaction 1 carries only the callbacks binder; the service answers through them.
            remote.transact(1, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }
    
}
