package com.service.reports;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.service.common.AppUtils;
import com.service.common.CommonUtils;
import com.service.common.CommonUtils.DateValue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The main screen as a person uses it in the report tests: a publisher with service days, the
 * start through the launcher, the report card's menu, the floating menu and the dialogs.
 */
final class ReportScreen {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private ReportScreen() {
    }

    /** A publisher; the days are recorded as the editor records them. */
    static ReportDatabase addPublisher(String first, String last) {
        ReportDatabase db = new ReportDatabase(app(), false);
        db.withVersionUpgrade();
        long id = db.insertPublisher(db.buildContactValues(first, last, null, null, 0, ""));
        db.close();
        db = new ReportDatabase(app(), false, new ReportUtils.PublisherInfo(id, first + " " + last, true));
        db.withVersionUpgrade();
        return db;
    }

    /** A pioneer's month: ten hours, two of credit, two studies and a note. */
    static DateValue pioneerMonth() {
        ReportDatabase db = addPublisher("Ann", "Lee");
        DateValue day = thisMonth(3);
        db.saveGoalRecord(day.year, day.month, 50, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, null);
        db.insertService(day, 10, 0, 2, 0, 0, 0, 0, 0, 2, null);
        db.saveServiceNote("Door to door", day.year, day.month);
        db.close();
        return day;
    }

    static DateValue thisMonth(int day) {
        DateValue today = CommonUtils.now();
        return new DateValue(today.year, today.month, day);
    }

    // FileProvider keeps the folders it serves in a static cache, and each test gets new ones.
    private static void forgetServedFolders() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A file as a document picker or another app hands it over: a content Uri. */
    static Uri contentUri(File file) {
        forgetServedFolders();
        return FileProvider.getUriForFile(app(), "com.service.reports.fileprovider", file);
    }

    static MainActivity start() {
        forgetServedFolders();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle();
        return activity;
    }

    /** Runs what is posted until the loaders' worker threads have been quiet for a while. */
    static void idle() {
        ThreadPoolExecutor loaders;
        try {
            Field pool = Class.forName("androidx.loader.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
            pool.setAccessible(true);
            loaders = (ThreadPoolExecutor) pool.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        for (int quiet = 0, i = 0; quiet < 3 && i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = loaders.getActiveCount() > 0 || !loaders.getQueue().isEmpty() ? 0 : quiet + 1;
            pause();
        }
    }

    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            pause();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void pause() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static CardReport card(MainActivity activity) {
        return activity.findViewById(R.id.card_report);
    }

    static String shown(MainActivity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    /** The floating menu's first entry sends the report. */
    static void send(MainActivity activity) {
        ViewGroup menu = (ViewGroup) ((FrameLayout) activity.findViewById(R.id.report_menu)).getChildAt(0);
        menu.getChildAt(menu.getChildCount() - 1).performClick();
        ((ViewGroup) menu.getChildAt(0)).getChildAt(1).performClick();
        idle();
    }

    /** Opens the report card's menu and taps the entry with this id. */
    static void cardMenu(MainActivity activity, int itemId) {
        card(activity).findViewById(R.id.card_btn_menu).performClick();
        popupItem(activity, itemId);
    }

    /** Taps the entry with this id in the popup menu just opened. */
    static void popupItem(android.app.Activity activity, int itemId) {
        idle();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        pick(find(windows.get(windows.size() - 1), ListView.class), itemId);
    }

    /** Taps the entry of the latest dialog's list that has this label (or this title). */
    static void choose(int labelRes) {
        pick(ShadowAlertDialog.getLatestAlertDialog().getListView(), labelRes);
    }

    private static void pick(ListView list, int id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof MenuItem ? ((MenuItem) item).getItemId() == id
                    : item instanceof AppUtils.ListItem ? ((AppUtils.ListItem) item).getLabelRes() == id : app().getString(id).equals(String.valueOf(item))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no entry " + id);
    }

    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
