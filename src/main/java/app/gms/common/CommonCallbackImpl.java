package app.gms.common;

/**
 * Base class for the callbacks that receive the service's result code.
 */
public abstract class CommonCallbackImpl extends CommonCallbacksStub {
    
}
