package app.gms.common;

import android.os.Parcel;

/**
 * Binder stub that unpacks incoming transactions into {@link CommonCallbacks} calls.
 */
public abstract class CommonCallbacksStub extends z0.b_2 implements CommonCallbacks {
    
    /**
     * Registers the callbacks interface descriptor.
     */
    public CommonCallbacksStub() {
        super("com.google.android.gms.common.internal.service.ICommonCallbacks");
    }
    
    @Override
    protected boolean M(int code, Parcel data, Parcel reply, int flags) {
        switch (code) {
            // Transaction 1 carries one int, which goes to onResult before the empty reply is
            // written.
            case 1:
                onResult(data.readInt());
                reply.writeNoException();
                return true;
            // Unknown codes return false and are not consumed here.
            default:
                return false;
        }
    }
    
}
