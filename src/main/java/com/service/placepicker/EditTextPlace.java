/*
 * Builds a vertical form of a street field, a row with the city field and a position button, and a
 * line showing the centre of the saved box. A screen loads a record Bundle with setText, asks
 * hasChanged against the same Bundle, and writes the edits with putValues. The position button
 * either opens Toolmaps at once or first offers a popup menu, and the box that comes back passes
 * through handleResult. readBounds is the one parser for records and results. The view saves and
 * restores the inner fields itself.
 */
package com.service.placepicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.PopupMenu;

import com.service.common.widgets.ButtonContact;
import com.service.reports.R;

import java.util.Arrays;
import java.util.Locale;

import util.StringUtils;

/**
 * Address editor: street, city and an optional position. The position is the bounding box of
 * the place (north-east and south-west corners) and comes from the Toolmaps app, which is opened
 * for result 627 with the current address and box under the database column names and answers
 * with the new box under the same names. The host passes that result to handleResult.
 */
public class EditTextPlace extends LinearLayout {
    /**
     * The order is fixed: NE latitude, NE longitude, SW latitude, SW longitude. showPosition
     * averages indices 0 and 2 and indices 1 and 3, and the same names are used as record keys,
     * intent extras and ContentValues columns.
     */
    static final String[] BOUND_KEYS = {"dbl_NE_Latitude", "dbl_NE_Longitude", "dbl_SW_Latitude", "dbl_SW_Longitude"};
    private static final String TOOLMAPS = "com.service.fullscreenmaps";
    private static final int REQUEST_PLACE = 627;

    private final EditText streetInput;
    private final EditText cityInput;
    private final TextView positionView;
    /**
     * Null means no position; otherwise four values in BOUND_KEYS order. The array is only ever
     * replaced as a whole, never changed element by element.
     */
    private double[] bounds;

    public EditTextPlace(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        streetInput = new AppCompatEditText(context);
        streetInput.setHint(R.string.com_street);
        addView(streetInput, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        cityInput = new AppCompatEditText(context);
        cityInput.setHint(R.string.com_city);
        row.addView(cityInput, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        ImageButton gpsButton = new AppCompatImageButton(context);
        gpsButton.setImageResource(android.R.drawable.ic_menu_mylocation);
        gpsButton.setContentDescription(context.getString(R.string.gps_position));
        gpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPositionClick(v);
            }
        });
        row.addView(gpsButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        positionView = new TextView(context);
        addView(positionView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // bounds is still null here, so this hides the position line until a record or result
        // supplies a box.
        showPosition();
    }

    /**
     * The box of a record or result; null unless all four corners are there and not all zero.
     */
    static double[] readBounds(Bundle values) {
        if (values == null) {
            return null;
        }
        double[] box = new double[BOUND_KEYS.length];
        boolean any = false;
        for (int i = 0; i < box.length; i++) {
            // A missing key gives null and a non-numeric value fails the instanceof test; either
            // way the whole box is rejected rather than partly filled.
            Object value = values.get(BOUND_KEYS[i]);
            if (!(value instanceof Number)) {
                return null;
            }
            box[i] = ((Number) value).doubleValue();
            // Marks whether any corner is non-zero. A box of four 0.0 values is therefore reported
            // as no position, so a record storing zeros shows no coordinates line.
            any |= box[i] != 0;
        }
        return any ? box : null;
    }

    public void setText(Bundle record) {
        streetInput.setText(record.getString("Street"));
        cityInput.setText(record.getString("City"));
        bounds = readBounds(record);
        showPosition();
    }

    public boolean hasChanged(Bundle original) {
        // Arrays.equals treats two nulls as equal, so a record without a position and a field
        // without one count as unchanged.
        return !StringUtils.isSameText(streetInput.getText(), original.getString("Street"))
                || !StringUtils.isSameText(cityInput.getText(), original.getString("City"))
                || !Arrays.equals(bounds, readBounds(original));
    }

    /**
     * Same rule as the other contact fields: the contact's address fills the fields it has;
     * a field the contact lacks goes into "to".
     */
    public void updateFromContact(ButtonContact.ContactInfo from, ButtonContact.ContactInfo to) {
        // A null field in from means the contact lacks it; the text typed here is then handed over
        // in to, but only when it is non-empty.
        if (from.street != null) {
            streetInput.setText(from.street);
        } else if (streetInput.length() > 0) {
            to.street = streetInput.getText().toString();
        }
        if (from.city != null) {
            cityInput.setText(from.city);
        } else if (cityInput.length() > 0) {
            to.city = cityInput.getText().toString();
        }
    }

    /**
     * The answer of Toolmaps (request 627); anything but RESULT_OK keeps the position.
     */
    public void handleResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            // getExtras may be null, which readBounds answers with null. An incomplete or all-zero
            // answer leaves the old position and shows no toast.
            double[] box = readBounds(data.getExtras());
            if (box != null) {
                bounds = box;
                showPosition();
                Toast.makeText(getContext(), R.string.gps_position_set, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Writes Street, City and the four corners (null without a position) for the database.
     */
    public void putValues(ContentValues values) {
        values.put("Street", streetInput.getText().toString());
        values.put("City", cityInput.getText().toString());
        for (int i = 0; i < BOUND_KEYS.length; i++) {
            // Each column is written as an explicit null when there is no position, so an update
            // clears a box stored earlier instead of leaving it in place.
            if (bounds == null) {
                values.putNull(BOUND_KEYS[i]);
            } else {
                values.put(BOUND_KEYS[i], bounds[i]);
            }
        }
    }

    private void showPosition() {
        if (bounds == null) {
            positionView.setVisibility(GONE);
            return;
        }
        // Shows the centre of the box. For NE 48.2, 16.4 and SW 48.0, 16.2 this gives "48.10000,
        // 16.30000". Locale.US keeps the decimal point whatever the device language.
        positionView.setText(getContext().getString(R.string.gps_coordinates) + ": " + String.format(Locale.US,
                "%.5f, %.5f", (bounds[0] + bounds[2]) / 2, (bounds[1] + bounds[3]) / 2));
        positionView.setVisibility(VISIBLE);
    }

    private void onPositionClick(View anchor) {
        // With no position there is nothing to clear, so the menu is skipped. Otherwise item 1
        // reopens Toolmaps and item 2 clears the box.
        if (bounds == null) {
            openToolmaps();
            return;
        }
        PopupMenu menu = new PopupMenu(getContext(), anchor);
        menu.getMenu().add(0, 1, 0, R.string.gps_useToolmaps);
        menu.getMenu().add(0, 2, 1, R.string.gps_position_clear);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 1) {
                    openToolmaps();
                } else {
                    bounds = null;
                    showPosition();
                    Toast.makeText(getContext(), R.string.gps_position_cleared, Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });
        menu.show();
    }

    private void openToolmaps() {
        final Activity activity = findActivity(getContext());
        // The package manager returns null when the Toolmaps package has no launchable activity on
        // the device, which leads to the install prompt below.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(TOOLMAPS);
        if (intent == null) {
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.gps_Toolmaps_install)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The market: link needs a store app; without one the same page is
                            // opened as a web address.
                            try {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + TOOLMAPS)));
                            } catch (ActivityNotFoundException e) {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=" + TOOLMAPS)));
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            return;
        }
        intent.putExtra("Street", streetInput.getText().toString());
        intent.putExtra("City", cityInput.getText().toString());
        // The corners are sent only when a box exists, so Toolmaps receives no box keys for a new
        // place.
        if (bounds != null) {
            for (int i = 0; i < BOUND_KEYS.length; i++) {
                intent.putExtra(BOUND_KEYS[i], bounds[i]);
            }
        }
        // The request is started on the activity, so the answer arrives in that activity's
        // onActivityResult under REQUEST_PLACE and never reaches this view directly.
        activity.startActivityForResult(intent, REQUEST_PLACE);
    }

    private static Activity findActivity(Context context) {
        // Walks down the wrapper chain until it reaches an Activity. The view must therefore sit
        // in a context backed by an Activity for the cast below to succeed.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }

    /**
     * The inner fields have no ids of their own, so this view keeps their values across
     * recreation under its own id.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        // The framework's own state is nested under "super" so that onRestoreInstanceState can
        // hand it back unchanged.
        state.putParcelable("super", super.onSaveInstanceState());
        state.putString("Street", streetInput.getText().toString());
        state.putString("City", cityInput.getText().toString());
        // A null box is stored as null and read back as null, so a field without a position stays
        // without one after recreation.
        state.putDoubleArray("bounds", bounds);
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast relies on the state being the Bundle built in onSaveInstanceState.
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("super"));
        streetInput.setText(bundle.getString("Street"));
        cityInput.setText(bundle.getString("City"));
        bounds = bundle.getDoubleArray("bounds");
        showPosition();
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Only this view's own onSaveInstanceState runs; the inner fields are skipped because
        // their values already travel in this view's Bundle. As with any view, that state is kept
        // only when this view has an id.
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        // Mirrors the save step, so the inner fields are restored only through
        // onRestoreInstanceState.
        dispatchThawSelfOnly(container);
    }
}
