package com.velveza.aifoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OnlineBrowseTest {
    private Application app;
    private TestNas nas;
    private ActivityController<MainActivity> c;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        nas = TestNas.start("Trip/a.jpg", "Trip/b.jpg", "Trip/Day1/d.jpg", "Home/c.jpg");
        c = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("from_launcher", true)
                .putExtra("type_app", 4).putExtra("class", MainActivity.class.getName())).setup();
        nas.signIn(c.get(), "admin", "admin");
    }

    @After
    public void tearDown() {
        nas.stop();
    }

    private RecyclerView grid() {
        return c.get().findViewById(R.id.main_fragment).findViewById(R.id.recycler_view);
    }

    private List<String> titles() {
        List<String> r = new ArrayList<>();
        RecyclerView g = grid();
        for (int i = 0; i < g.getChildCount(); i++) r.add(((TextView) g.getChildAt(i).findViewById(R.id.title)).getText().toString());
        return r;
    }

    private View tile(String title) {
        RecyclerView g = grid();
        for (int i = 0; i < g.getChildCount(); i++)
            if (((TextView) g.getChildAt(i).findViewById(R.id.title)).getText().toString().equals(title)) return g.getChildAt(i);
        throw new AssertionError(title + " not in " + titles());
    }

    @Test
    public void browseFoldersWithThumbnailsAndBreadcrumb() throws Exception {
        TestNas.waitFor(() -> titles().equals(List.of("Home", "Trip")));
        ImageView thumb = tile("Trip").findViewById(R.id.image);
        TestNas.waitFor(() -> thumb.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);

        tile("Trip").findViewById(R.id.image).performClick();
        TestNas.waitFor(() -> titles().equals(List.of("Day1", "a.jpg", "b.jpg")));
        TextView nav1 = c.get().findViewById(R.id.toolbar_nav1), nav2 = c.get().findViewById(R.id.toolbar_nav2);
        assertEquals("Trip", nav2.getText().toString());

        nav1.performClick();
        TestNas.waitFor(() -> titles().equals(List.of("Home", "Trip")));
        assertEquals(View.GONE, nav1.getVisibility());

        SwipeRefreshLayout swipe = c.get().findViewById(R.id.main_fragment).findViewById(R.id.main_list);
        TestNas.waitFor(() -> !swipe.isRefreshing());
        TestNas.jpeg(new File(nas.root, "photos/New/e.jpg"), 64, 48);
        pull(swipe);
        TestNas.waitFor(() -> titles().equals(List.of("Home", "New", "Trip")));
    }

    /** A finger dragging the list down from its top. */
    private static void pull(View v) throws Exception {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 150; y <= 1200; y += 50) v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, 100, 1200, 0));
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { // the host runs no view animation to its end: end the spinner's
            View spinner = ((ViewGroup) v).getChildAt(i);
            if (spinner.getClass().getSimpleName().equals("CircleImageView")) spinner.getClass().getMethod("onAnimationEnd").invoke(spinner);
        }
    }
}
