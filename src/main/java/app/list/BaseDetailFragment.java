package app.list;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Base of the detail and edit fragments. The arguments carry the record id under "_id"; no id
 * means a new record.
 */
public abstract class BaseDetailFragment extends Fragment {
    protected Activity activity;
    protected Context context;
    protected Bundle arguments;
    protected Bundle detailArgs;
    protected Bundle data;
    protected Bundle detailBundle;
    public long recordId;

    // Loads the record and fills the views. Runs again when refreshById changes the record.
    protected abstract void refreshData();

    /**
     * Called before the fragment is attached; the arguments also become the fragment's own.
     */
    public void applyArguments(Bundle args) {
        setArguments(args);
        readArguments(args);
    }

    public void setInitialArgs(Bundle args) {
        applyArguments(args);
    }

    public void refreshById(long id) {
        recordId = id;
        if (getView() != null)
            refreshData();
    }

    protected boolean isNewRecord() {
        return recordId <= 0;
    }

    private void readArguments(Bundle args) {
        arguments = args;
        detailArgs = args;
        recordId = args != null ? args.getLong("_id", 0) : 0;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        this.context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        context = activity;
        if (arguments == null)
            readArguments(getArguments());
    }
}
