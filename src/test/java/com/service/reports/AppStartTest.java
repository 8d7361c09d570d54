/*
 * Starts the app the way the launcher does and checks the main screen. The test resolves the
 * launcher intent against the manifest and builds MainActivity with it, then checks the pager's
 * two pages, their titles and that the second page is shown first. It draws the window, plus each
 * dialog still showing, into a PNG in the target folder. The screen size comes from the
 * qualifiers, and native graphics mode makes the draw produce real pixels.
 */
package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: the app from its manifest, the launcher's intent, the first screen as a person sees
 * it (with any dialog the first run shows) saved to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    @Test
    public void theLauncherOpensTheMainScreenWithBothPages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The application class comes from the manifest, so its type shows the manifest was used.
        assertTrue(app instanceof MyApplication);

        // Limited to the app's own package, so exactly one launcher activity must match.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        assertEquals(1, found.size());
        assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);
        // Makes the intent explicit to that activity, as the launcher does when it starts it.
        launch.setClassName(app, found.get(0).activityInfo.name);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Runs the work posted to the main looper during setup, such as fragment attachment,
        // before the screen is inspected.
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = activity.findViewById(R.id.report_view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(activity.getString(R.string.title_history), pager.getAdapter().getPageTitle(0));
        assertEquals(activity.getString(R.string.title_summary), pager.getAdapter().getPageTitle(1));
        // Index 1 is the summary page, so it is shown first.
        assertEquals(1, pager.getCurrentItem());
        List<Class<?>> pages = new ArrayList<>();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Only fragments with a view count as pages on screen.
            if (fragment.getView() != null) {
                pages.add(fragment.getClass());
            }
        }
        assertTrue(pages.contains(ReportFragment.class));
        assertTrue(pages.contains(ReportCardsFragment.class));

        View root = activity.getWindow().getDecorView();
        // 360 × 640 dp at xhdpi, which is 2 px per dp, gives a 720 × 1280 px bitmap.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        root.draw(canvas);
        // Dialogs have windows of their own: each one shown is drawn dimmed over the screen, centred.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View window = dialog.getWindow().getDecorView();
                // Black at alpha 150 of 255 dims the screen by about 59% under each dialog.
                canvas.drawColor(Color.argb(150, 0, 0, 0));
                canvas.save();
                // Centring offset: for example a 600 px wide dialog on 720 px moves right by (720
                // − 600) / 2 = 60 px.
                canvas.translate((shot.getWidth() - window.getWidth()) / 2f, (shot.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restore();
            }
        }
        // The path is relative to the working directory, and the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertNotNull(activity.getSupportActionBar());
    }
}
