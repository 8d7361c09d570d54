/*
 * Receives result calls from the bound service over Binder. onTransact checks the interface token
 * and hands call codes to dispatchTransaction, which turns code 1 into onResult with the int read
 * from the parcel. Subclasses supply onResult.
 */
package app.gms.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder stub that unpacks incoming transactions into {@link CommonCallbacks} calls.
 */
public abstract class CommonCallbacksStub extends Binder implements CommonCallbacks {
    
    private static final String DESCRIPTOR = "com.google.android.gms.common.internal.service.ICommonCallbacks";
    
    /**
     * Registers the callbacks interface descriptor.
     */
    public CommonCallbacksStub() {
        attachInterface(this, DESCRIPTOR);
    }
    
    @Override
    public IBinder asBinder() {
        return this;
    }
    
    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above LAST_CALL_TRANSACTION are system transactions, such as interface queries,
        // and are left to Binder.
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        // Throws SecurityException if the token the caller wrote does not match DESCRIPTOR, so no
        // call is dispatched.
        data.enforceInterface(DESCRIPTOR);
        return dispatchTransaction(code, data, reply, flags);
    }
    
    protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        switch (code) {
            case 1:
                onResult(data.readInt());
                reply.writeNoException();
                return true;
            default:
                // Unknown codes return false, which Binder reports as not handled.
                return false;
        }
    }
    
}
