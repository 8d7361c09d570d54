package app.gms.common;

import android.os.RemoteException;

/**
 * Task that calls the common service and reports its status.
 */
final class CommonNotifyTask extends CommonStatusTask {
    
    /**
     * The caller argument is not stored. r requires a CommonServiceClient whose E() result is a
     * CommonService, or the casts throw.
     */
    CommonNotifyTask(CommonApiCallImpl commonApiCallImpl, m0.f_2 client) {
        super(client);
    }
    
    /**
     * Passes a callback to the service that sets this task's status.
     */
    @Override
    protected final void r(m0.a_2.b_2 client)
            throws RemoteException
    {
        ((CommonService) ((CommonServiceClient) client).E())
            .connect(new StatusCallback(this));
    }
    
}
