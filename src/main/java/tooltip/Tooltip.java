/*
 * Shows a dark, rounded text bubble in a PopupWindow, centred on an anchor view and placed either
 * above or below it. The Builder collects the settings. The constructor then creates the bubble
 * view and the window once. show() records that the tip is wanted and either places it now or
 * posts a retry to the anchor until the anchor has a window token and a width. dismiss() clears
 * the wanted flag, so a retry that is still pending does nothing.
 */
package tooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A text bubble beside an anchor view, shown in a PopupWindow. Gravity.TOP puts it above the
 * anchor, anything else below it. A dismissible tip also closes on a touch outside it.
 */
public class Tooltip {
    private final View anchor;
    private final int gravity;
    private final PopupWindow window;
    /**
     * True from show() until dismiss(). The posted retry checks it, so a dismiss() that comes
     * before the anchor is laid out cancels the deferred show.
     */
    private boolean wanted = false;

    private Tooltip(Builder builder) {
        anchor = builder.anchor;
        gravity = builder.gravity;

        Context context = builder.context;
        TextView bubble = new TextView(context);
        int padding = dp(context, 12);
        bubble.setPadding(padding, padding, padding, padding);
        bubble.setText(builder.textRes);
        bubble.setTextColor(Color.WHITE);
        bubble.setMaxWidth(dp(context, 260));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xEE323232);
        background.setCornerRadius(dp(context, 8));
        bubble.setBackground(background);
        bubble.setOnClickListener(builder.clickListener);

        window = new PopupWindow(bubble, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background is needed for the outside touch to reach the window.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Outside touches close the window only for a dismissible tip; otherwise only dismiss()
        // removes it.
        window.setOutsideTouchable(builder.dismissible);
    }

    /**
     * Converts dp to pixels for the current display and rounds the result. For example, at density
     * 1.5, 8 dp becomes 12 px.
     */
    private static int dp(Context context, int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()));
    }

    public void show() {
        wanted = true;
        // A repeated show() while the tip is visible only marks it as wanted.
        if (window.isShowing()) {
            return;
        }
        // Before the anchor is laid out there is no window to attach to, so wait for it.
        if (anchor.getWindowToken() == null || anchor.getWidth() == 0) {
            // The retry runs once, after the queued layout work. If the anchor still has no window
            // token by then, nothing is shown.
            anchor.post(new Runnable() {
                @Override
                public void run() {
                    if (wanted && !window.isShowing() && anchor.getWindowToken() != null) {
                        showAtAnchor();
                    }
                }
            });
            return;
        }
        showAtAnchor();
    }

    private void showAtAnchor() {
        View content = window.getContentView();
        // Measures the bubble up front, with its width capped at the root view's width and its
        // height unconstrained, because the position below needs the bubble's size before the
        // window is shown.
        content.measure(View.MeasureSpec.makeMeasureSpec(anchor.getRootView().getWidth(), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int[] location = new int[2];
        anchor.getLocationInWindow(location);

        // Centres the bubble on the anchor. For an anchor at x=100 that is 40 wide and a bubble
        // 120 wide: 100 + 20 - 60 = 60.
        int x = location[0] + anchor.getWidth() / 2 - content.getMeasuredWidth() / 2;
        // Keeps the bubble inside the root width. With a root width of 360 and a bubble 120 wide,
        // x=300 becomes 240 and x=-20 becomes 0.
        x = Math.max(0, Math.min(x, anchor.getRootView().getWidth() - content.getMeasuredWidth()));
        // With TOP, the bubble's bottom edge meets the anchor's top edge; otherwise, its top edge
        // meets the anchor's bottom edge. A negative y is raised to 0 when the window is shown.
        int y = gravity == Gravity.TOP
                ? location[1] - content.getMeasuredHeight()
                : location[1] + anchor.getHeight();
        window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, Math.max(0, y));
    }

    public void dismiss() {
        // The flag is cleared so that a pending retry from show() will not reopen the window.
        wanted = false;
        window.dismiss();
    }

    public static class Builder {
        private final Context context;
        private View anchor;
        private int textRes;
        private int gravity = Gravity.BOTTOM;
        private boolean dismissible = false;
        private View.OnClickListener clickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchor(View anchor) {
            this.anchor = anchor;
            return this;
        }

        /**
         * A string resource id, passed to TextView.setText(int).
         */
        public Builder setText(int textRes) {
            this.textRes = textRes;
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setDismissible(boolean dismissible) {
            this.dismissible = dismissible;
            return this;
        }

        public Builder setOnClickListener(View.OnClickListener listener) {
            this.clickListener = listener;
            return this;
        }

        /**
         * Creates the bubble and the window at once; nothing appears until show().
         */
        public Tooltip build() {
            return new Tooltip(this);
        }
    }
}
