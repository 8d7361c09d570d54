/*
 * Checks both ends of the common-service client: first directly, by wrapping a local Binder and
 * sending one connect call through it, then through the public GoogleApiClient builder. The fake
 * service reads the callbacks binder out of the incoming Parcel and answers it at once with a
 * fixed status code. Because that reply happens inside the connect call, the assertions can run
 * straight after connect returns. The second half only needs some connection failure to reach the
 * listener. The main looper is idled in a loop so callbacks posted to it can run.
 */
package app.gms.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.common.internal.ClientSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommonServiceClientTest {

    /** A remote service: it answers every connect call with the given code through the callbacks. */
    static final class FakeRemoteService extends Binder {
        /**
         * Status code written back to every callbacks binder; the test uses 16 and expects it
         * unchanged in the delivered Status.
         */
        private final int answer;
        /**
         * Counts handled connect transactions (code 1 only), so the test can require exactly one.
         */
        int calls;

        FakeRemoteService(int answer) {
            this.answer = answer;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only code 1 is the connect call; every other code goes to Binder's own handling.
            if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException if the proxy wrote a different interface token, so a
            // wrongly built request fails loudly rather than being misread.
            data.enforceInterface("com.google.android.gms.common.internal.service.ICommonService");
            // The proxy writes the callbacks binder right after the token, so it is read in that
            // order.
            IBinder callbacks = data.readStrongBinder();
            calls++;
            Parcel out = Parcel.obtain();
            Parcel back = Parcel.obtain();
            try {
                out.writeInterfaceToken("com.google.android.gms.common.internal.service.ICommonCallbacks");
                out.writeInt(answer);
                // Mirrors the proxy's format on the way back: the token, then the status int, sent
                // as code 1 to the callbacks.
                callbacks.transact(1, out, back, 0);
            } finally {
                out.recycle();
                back.recycle();
            }
            return true;
        }
    }

    @Test
    public void serviceStatusReachesTheCaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CommonServiceClient client = new CommonServiceClient(app, Looper.getMainLooper(),
                ClientSettings.createDefault(app),
                new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle hint) {
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                    }
                }, result -> { });
        FakeRemoteService remote = new FakeRemoteService(16);

        // The wrapper must keep the very binder it was given, which the identity check below
        // proves.
        IInterface service = client.createServiceInterface(remote);
        assertTrue(service instanceof CommonService);
        assertTrue(service.asBinder() == remote);

        final Status[] received = new Status[1];
        ((CommonService) service).connect(new StatusCallback(new BaseImplementation.ResultHolder<Status>() {
            @Override
            public void setResult(Status status) {
                received[0] = status;
            }

            @Override
            public void setFailedResult(Status status) {
            }
        }));

        // One transaction and a filled result right after connect show the whole round trip ran
        // synchronously.
        assertEquals(1, remote.calls);
        assertNotNull(received[0]);
        assertEquals(16, received[0].getStatusCode());

        // Built as the API's callers build it, the client reaches Play services (absent here).
        final ConnectionResult[] failed = new ConnectionResult[1];
        // Goes through GmsCommon.apiInstance as callers do; with Play services missing, the
        // failure listener is the expected outcome.
        new GoogleApiClient.Builder(app).addApi(GmsCommon.apiInstance)
                .addOnConnectionFailedListener(result -> failed[0] = result).build().connect();
        // Polls at most 500 times at 10 ms each, about five seconds, idling the main looper each
        // time so posted failure callbacks run.
        for (int wait = 0; wait < 500 && failed[0] == null; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(failed[0]);
    }
}
