package base;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager of tabs given as (title, id) pairs. getItem and onFragmentInstantiated receive the tab id
 * given to addTab, not the page position, and the fragment tag is built from that id, so a
 * fragment the FragmentManager restores is handed to onFragmentInstantiated as well.
 */
public abstract class TabPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

    /**
     * Arguments: the previous tab id, the new tab id, whether the user changed the page, and
     * whether the pager is still scrolling.
     */
    public interface OnTabChangedListener {
        void onTabChanged(int oldTabId, int newTabId, boolean byUser, boolean scrolling);
    }

    protected AppCompatActivity activity;
    protected Bundle arguments;
    private ViewPager pager;
    private final List<CharSequence> titles = new ArrayList<>();
    private final List<Integer> ids = new ArrayList<>();
    private int currentPosition = 0;
    private OnTabChangedListener tabListener;

    public TabPagerAdapter(AppCompatActivity activity, ViewPager pager) {
        super(activity.getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.activity = activity;
        this.pager = pager;
        pager.setAdapter(this);
        pager.addOnPageChangeListener(this);
    }

    // Creates the fragment of a tab id.
    @Override
    public abstract Fragment getItem(int tabId);

    // Runs for every fragment the pager hands over, created or restored.
    protected void onFragmentInstantiated(Fragment fragment, int tabId) {
    }

    public void restoreState(Bundle state) {
        arguments = state;
    }

    public void restoreAdapterState(Bundle state) {
        restoreState(state);
    }

    public void setFragmentArguments(Bundle state) {
        restoreState(state);
    }

    public void init(Bundle state) {
        restoreState(state);
    }

    public void addTab(int titleRes, int tabId) {
        addTab(activity.getString(titleRes), tabId);
    }

    public void addTab(String title, int tabId) {
        titles.add(title);
        ids.add(tabId);
        notifyDataSetChanged();
    }

    public void addPage(int titleRes, int tabId) {
        addTab(titleRes, tabId);
    }

    public void setCurrentItem(int position) {
        setCurrentItem(position, false);
    }

    public void setCurrentItem(int position, boolean smooth) {
        currentPosition = position;
        if (pager != null)
            pager.setCurrentItem(position, smooth);
    }

    public void setCurrentPage(int position) {
        setCurrentItem(position);
    }

    public void selectPage(int position) {
        setCurrentItem(position);
    }

    public void selectTab(int position) {
        setCurrentItem(position);
    }

    public void showPage(int position) {
        setCurrentItem(position);
    }

    public void initTabs(int position) {
        setCurrentItem(position);
    }

    public void setSectionMask(int position) {
        setCurrentItem(position);
    }

    // The tab id of the current page, -1 without tabs.
    public int getCurrentTab() {
        return tabIdAt(pager != null ? pager.getCurrentItem() : currentPosition);
    }

    public int currentPosition() {
        return getCurrentTab();
    }

    public int getCurrentPosition() {
        return getCurrentTab();
    }

    public int getCurrentPage() {
        return getCurrentTab();
    }

    public CharSequence getTitle() {
        return getPageTitle(pager != null ? pager.getCurrentItem() : currentPosition);
    }

    public void setOnTabChangedListener(OnTabChangedListener listener) {
        tabListener = listener;
    }

    // Detaches the pager and drops the listener.
    public void release() {
        if (pager != null)
            pager.removeOnPageChangeListener(this);
        pager = null;
        tabListener = null;
    }

    private int tabIdAt(int position) {
        return position >= 0 && position < ids.size() ? ids.get(position) : -1;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        int tabId = tabIdAt(position);
        Fragment fragment = (Fragment) super.instantiateItem(container, tabId);
        onFragmentInstantiated(fragment, tabId);
        return fragment;
    }

    @Override
    public int getCount() {
        return ids.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return position >= 0 && position < titles.size() ? titles.get(position) : null;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_UNCHANGED;
    }

    @Override
    public void onPageSelected(int position) {
        int oldTab = tabIdAt(currentPosition);
        currentPosition = position;
        if (tabListener != null)
            tabListener.onTabChanged(oldTab, tabIdAt(position), true, false);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
