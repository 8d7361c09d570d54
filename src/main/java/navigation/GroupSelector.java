package navigation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import base.TabPagerAdapter;

import com.service.common.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooser in the action bar: a title, a subtitle and, when there are choices, a list dialog that
 * opens on a tap on the title. The chosen id is kept in the given preferences file; slots keep
 * further ids, one per page or tab.
 */
public class GroupSelector {

    /**
     * initial is true for a selection made by code (a restore or a preset), false for one the
     * user made.
     */
    public interface OnChangeListener {
        void onGroupChanged(int position, long id, boolean initial);
    }

    private static final String SELECTED_KEY = "GroupSelectorId";

    private AppCompatActivity activity;
    private final SharedPreferences prefs;
    private final long defaultId;
    private List items = new ArrayList();
    private int selectedPosition = -1;
    private boolean selectable = true;
    private CharSequence title;
    private CharSequence text;
    private TextView titleView;
    private TextView textView;
    private OnChangeListener listener;

    public GroupSelector(AppCompatActivity activity, TabPagerAdapter pager, long defaultId, String prefsName) {
        this.activity = activity;
        this.defaultId = defaultId;
        this.prefs = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public GroupSelector(AppCompatActivity activity, long defaultId, String prefsName) {
        this(activity, null, defaultId, prefsName);
    }

    public GroupSelector(AppCompatActivity activity, String prefsName) {
        this(activity, null, -2L, prefsName);
    }

    public GroupSelector(AppCompatActivity activity, TabPagerAdapter pager, String prefsName) {
        this(activity, pager, -2L, prefsName);
    }

    public void setOnChangeListener(OnChangeListener listener) {
        this.listener = listener;
    }

    public void setGroups(String title, String subtitle, List items, long selectedId) {
        this.items = items != null ? items : new ArrayList();
        this.title = title;
        this.text = subtitle;
        selectGroup(selectedId, true);
        show();
    }

    public void showSelectionDialog(String title, CharSequence subtitle, List items, long selectedId) {
        setGroups(title, subtitle != null ? subtitle.toString() : null, items, selectedId);
    }

    public void setGroups(String title, List items, long selectedId) {
        setGroups(title, null, items, selectedId);
        setText(getCheckedTitle());
    }

    // Selects the stored id, or the default one when it is not in the list.
    public void setData(String title, List items) {
        setGroups(title, items, getSelectedId());
    }

    public void setItems(String title, List items) {
        setData(title, items);
    }

    // A title without choices.
    public void addHeader(String title, String subtitle, List items) {
        this.items = items != null ? items : new ArrayList();
        this.title = title;
        this.text = subtitle;
        selectedPosition = -1;
        show();
    }

    /**
     * The stored id; before anything was chosen, the default id.
     */
    public long getSelectedId() {
        if (selectedPosition >= 0 && selectedPosition < items.size())
            return ((AppUtils.GroupFilter) items.get(selectedPosition)).groupId;
        return prefs.getLong(SELECTED_KEY, defaultId);
    }

    public AppUtils.GroupFilter getSelected() {
        if (selectedPosition >= 0 && selectedPosition < items.size())
            return (AppUtils.GroupFilter) items.get(selectedPosition);
        return new AppUtils.GroupFilter(getSelectedId());
    }

    // 0 while nothing is selected, so it always indexes a non-empty list.
    public int getSelectedPosition() {
        return Math.max(selectedPosition, 0);
    }

    /**
     * An id that is not in the list selects the first item.
     */
    public void selectGroup(long id, boolean initial) {
        int position = 0;
        for (int i = 0; i < items.size(); i++) {
            if (((AppUtils.GroupFilter) items.get(i)).groupId == id) {
                position = i;
                break;
            }
        }
        setSelectedPosition(position, initial);
    }

    public void setSelected(long id, boolean initial) {
        selectGroup(id, initial);
    }

    public void setSelectedPosition(int position, boolean initial) {
        if (position < 0 || position >= items.size())
            return;
        // a line that named the choice names the new one
        boolean namesChoice = text != null && text.toString().equals(String.valueOf(getCheckedTitle()));
        selectedPosition = position;
        if (namesChoice)
            text = getCheckedTitle();
        long id = ((AppUtils.GroupFilter) items.get(position)).groupId;
        prefs.edit().putLong(SELECTED_KEY, id).apply();
        show();
        if (listener != null)
            listener.onGroupChanged(position, id, initial);
    }

    public long getIdAt(int slot) {
        return prefs.getLong(SELECTED_KEY + slot, defaultId);
    }

    public void setIdAt(int slot, long id) {
        prefs.edit().putLong(SELECTED_KEY + slot, id).apply();
    }

    public void setItemState(int slot, long id) {
        setIdAt(slot, id);
    }

    // The line under the title.
    public void setTitle(String text) {
        setText(text);
    }

    public void setText(CharSequence text) {
        this.text = text;
        show();
    }

    public void setFooterText(String text) {
        setText(text);
    }

    public CharSequence getText() {
        return text != null ? text : "";
    }

    public CharSequence getCheckedTitle() {
        return selectedPosition >= 0 && selectedPosition < items.size() ? items.get(selectedPosition).toString() : title;
    }

    public CharSequence getCheckedSubtitle() {
        if (selectedPosition >= 0 && selectedPosition < items.size())
            return ((AppUtils.GroupFilter) items.get(selectedPosition)).getSubtitle();
        return text;
    }

    public void updateLabel(boolean selectable, String text) {
        this.selectable = selectable;
        setText(text);
    }

    /**
     * Redraws the chooser without reporting the selection again; false keeps the choices shut
     * (the goal editor calls it once a page holds changes that a new choice would reload).
     */
    public void refresh(boolean selectable) {
        this.selectable = selectable;
        show();
    }

    public void clear() {
        items = new ArrayList();
        selectedPosition = -1;
        title = null;
        text = null;
        show();
    }

    /**
     * Opens the list of choices; a choice is reported as made by the user.
     */
    public void showDialog() {
        if (items.isEmpty() || !selectable)
            return;
        CharSequence[] names = new CharSequence[items.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = items.get(i).toString();
        new AlertDialog.Builder(activity).setTitle(title).setSingleChoiceItems(names, selectedPosition, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                setSelectedPosition(which, false);
            }
        }).show();
    }

    private void show() {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar == null) {
            if (title != null)
                activity.setTitle(title);
            return;
        }
        if (titleView == null) {
            // The action bar's themed context gives the title the bar's text colours.
            Context context = actionBar.getThemedContext();
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            titleView = new TextView(context);
            titleView.setTextAppearance(context, androidx.appcompat.R.style.TextAppearance_AppCompat_Widget_ActionBar_Title);
            textView = new TextView(context);
            textView.setTextAppearance(context, androidx.appcompat.R.style.TextAppearance_AppCompat_Widget_ActionBar_Subtitle);
            layout.addView(titleView);
            layout.addView(textView);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialog();
                }
            });
            actionBar.setCustomView(layout);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        titleView.setText(title);
        textView.setText(text);
        textView.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }
}
