package base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

/**
 * Fragment that fills its views from loader 0. Subclasses set loaderCallbacks in onCreate and
 * keep their own state through saveState/restoreState.
 */
public abstract class BaseLoaderFragment extends Fragment {
    // null until the fragment is attached
    protected Context context;
    protected LoaderManager.LoaderCallbacks loaderCallbacks;

    public abstract void saveState(Bundle outState);

    public abstract void restoreState(Bundle savedInstanceState);

    protected Bundle buildState() {
        Bundle state = new Bundle();
        saveState(state);
        return state;
    }

    /**
     * Starts loader 0 with the state, or reconnects to the running one. Nothing happens before
     * loaderCallbacks is set.
     */
    @SuppressWarnings("unchecked")
    protected void loadData(Bundle state) {
        if (loaderCallbacks != null)
            LoaderManager.getInstance(this).initLoader(0, state, loaderCallbacks);
    }

    // Drops the current result and loads again with the new state.
    @SuppressWarnings("unchecked")
    protected void reloadData(Bundle state) {
        if (loaderCallbacks != null)
            LoaderManager.getInstance(this).restartLoader(0, state, loaderCallbacks);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        if (savedInstanceState != null)
            restoreState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState(outState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
    }
}
