package com.service.common.security;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import com.service.common.NavigationDrawerFragment;

/**
 * Base of the browse screens: loader helpers and the extras of a child screen's result. While a
 * navigation drawer shows its toggle, the home button belongs to the drawer, so subclasses that
 * ask super.onOptionsItemSelected first never see it.
 */
public class SecureActivity extends AppCompatActivity {

    /**
     * Both force a load, so the loader runs at once (the screens' loaders don't start themselves).
     */
    protected void initLoader(int id, Bundle args, LoaderManager.LoaderCallbacks callbacks) {
        LoaderManager.getInstance(this).restartLoader(id, args, callbacks).forceLoad();
    }

    protected void restartLoader(int id, Bundle args, LoaderManager.LoaderCallbacks callbacks) {
        LoaderManager.getInstance(this).restartLoader(id, args, callbacks).forceLoad();
    }

    protected void destroyLoader(int id) {
        LoaderManager.getInstance(this).destroyLoader(id);
    }

    /**
     * Never null: a missing intent or one without extras gives an empty bundle.
     */
    protected Bundle getReturnExtras(Intent data) {
        Bundle extras = data != null ? data.getExtras() : null;
        return extras != null ? extras : new Bundle();
    }

    /**
     * The "_id" extra of a result, 0 when there is none.
     */
    protected long getReturnExtraId(Intent data) {
        return getReturnExtras(data).getLong("_id", 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof NavigationDrawerFragment
                        && ((NavigationDrawerFragment) fragment).onOptionsItemSelected(item)) {
                    return true;
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
