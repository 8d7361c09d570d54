package app.gms.common;

import android.os.RemoteException;

/**
 * Task that calls the common service and reports its status.
 */
final class CommonNotifyTask extends CommonStatusTask {
    
    /**
     * The caller argument is not stored. doExecute requires a CommonServiceClient whose getService() result is a
     * CommonService, or the casts throw.
     */
    CommonNotifyTask(CommonApiCallImpl commonApiCallImpl, com.google.android.gms.common.api.GoogleApiClient client) {
        super(client);
    }
    
    /**
     * Passes a callback to the service that sets this task's status.
     */
    @Override
    protected final void doExecute(com.google.android.gms.common.api.Api.AnyClient client)
            throws RemoteException
    {
        ((CommonService) ((CommonServiceClient) client).getService())
            .connect(new StatusCallback(this));
    }
    
}
