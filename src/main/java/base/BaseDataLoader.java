package base;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Loader for a result that is not a cursor. The last result is kept and delivered again when the
 * loader restarts; a load runs only when there is none.
 */
public abstract class BaseDataLoader extends AsyncTaskLoader<Object> {
    private Object data;

    public BaseDataLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(Object result) {
        data = result;
        if (isStarted())
            super.deliverResult(result);
    }

    @Override
    protected void onStartLoading() {
        if (data != null)
            deliverResult(data);
        if (takeContentChanged() || data == null)
            forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        data = null;
    }
}
