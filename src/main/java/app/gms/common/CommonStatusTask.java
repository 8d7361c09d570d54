package app.gms.common;

import com.google.android.gms.common.api.Status;

/**
 * A call whose result is the Status itself.
 * 
 * @see CommonApiBaseTask
 * @see m0.j_2
 */
abstract class CommonStatusTask extends CommonApiBaseTask {
    
    public CommonStatusTask(m0.f_2 client) {
        super(client);
    }
    
    @Override
    public m0.j_2 h(Status status) {
        // The Status passed in is returned unchanged as the result object.
        return status;
    }
    
}
