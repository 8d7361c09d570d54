/*
 * Builds a vertical speed-dial in which the main button always stays the last child, and addItem
 * inserts each entry row just above it. A single expanded flag drives the view state: setExpanded
 * shows or hides every row and rotates the main button, and new rows take the current state. Entry
 * buttons copy the main button's colours when they are added, and setBackgroundColorId later
 * recolours all of them together.
 */
package floatingmenu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.getbase.floatingactionbutton.AddFloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Speed-dial menu: a main button that opens a column of labelled mini buttons above it. A tap on
 * an entry closes the menu and reports the entry; a second tap on the main button closes it.
 */
public class FloatingMenu extends LinearLayout {
    public interface OnMenuItemSelectedListener {
        void onMenuItemSelected(FloatingMenuItem item);
    }

    private final AddFloatingActionButton mainButton;
    /**
     * Rows are shown and hidden by setExpanded, while itemButtons holds only the mini buttons so
     * that they can be recoloured.
     */
    private final List<View> rows = new ArrayList<>();
    private final List<FloatingActionButton> itemButtons = new ArrayList<>();
    private OnMenuItemSelectedListener listener;
    private boolean expanded = false;

    public FloatingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END);

        mainButton = new AddFloatingActionButton(context);
        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setExpanded(!expanded);
            }
        });
        addView(mainButton);
    }

    public void setOnMenuItemSelectedListener(OnMenuItemSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Entries are stacked in the order added, the first one at the top.
     */
    public void addItem(int id, int titleRes, int iconRes) {
        final FloatingMenuItem item = new FloatingMenuItem(id);
        Context context = getContext();

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        // A row added while the menu is open appears at once; otherwise it stays hidden until the
        // next opening.
        row.setVisibility(expanded ? VISIBLE : GONE);

        TextView label = new TextView(context);
        label.setText(titleRes);
        label.setTextColor(Color.WHITE);
        int padding = dp(6);
        label.setPadding(padding * 2, padding, padding * 2, padding);
        GradientDrawable labelBackground = new GradientDrawable();
        labelBackground.setColor(0xCC323232);
        labelBackground.setCornerRadius(dp(4));
        label.setBackground(labelBackground);

        FloatingActionButton button = new FloatingActionButton(context);
        button.setSize(FloatingActionButton.SIZE_MINI);
        button.setIcon(iconRes);
        // The colours are copied at this moment, so the pressed colour of an entry keeps the main
        // button's value from the time of adding.
        button.setColorNormal(mainButton.getColorNormal());
        button.setColorPressed(mainButton.getColorPressed());
        // The mini button is narrower than the main one, so it is centred over it.
        LayoutParams buttonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        buttonParams.setMarginEnd(dp(8));
        buttonParams.setMarginStart(dp(8));
        row.addView(label);
        row.addView(button, buttonParams);

        // The label and the button share this listener, so a tap on either one closes the menu
        // first; with no listener set, the tap only closes it.
        View.OnClickListener select = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setExpanded(false);
                if (listener != null) {
                    listener.onMenuItemSelected(item);
                }
            }
        };
        label.setOnClickListener(select);
        button.setOnClickListener(select);

        rows.add(row);
        itemButtons.add(button);
        // The index getChildCount() - 1 is the main button's slot. With two rows already present,
        // the children are row1, row2, main, so the count is 3 and the new row goes in at index 2,
        // before main.
        addView(row, getChildCount() - 1);
    }

    /**
     * The colour of the main button and of every entry button.
     */
    public void setBackgroundColorId(int colorRes) {
        mainButton.setColorNormalResId(colorRes);
        for (FloatingActionButton button : itemButtons) {
            button.setColorNormalResId(colorRes);
        }
    }

    /**
     * The parameter shadows the field, and storing it lets the next tap on the main button toggle
     * from the new state.
     */
    private void setExpanded(boolean expanded) {
        this.expanded = expanded;
        for (View row : rows) {
            row.setVisibility(expanded ? VISIBLE : GONE);
        }
        mainButton.setRotation(expanded ? 45f : 0f);
    }

    /**
     * Converts density-independent pixels to pixels, rounded to the nearest value; for example,
     * dp(6) at a density of 2.0 gives 12.
     */
    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }
}
