package app.gms.common;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Remote interface of the common service.
 */
public interface CommonService extends IInterface {
    
    /**
     * Calls the service, which reports back through the given callbacks.
     */
    void connect(CommonCallbacks callbacks)
            throws RemoteException;
    
}
