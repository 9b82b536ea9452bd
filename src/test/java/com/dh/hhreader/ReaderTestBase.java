/*
 * Shared harness for the reader tests. A book server runs as a separate JVM process for each test
 * class, and before every test the app's server_url setting is reset to that server; serverDown
 * swaps in a dead address. The helpers open ReadActivity the way other screens do and then drive
 * the main looper by hand. They poll for page text, idle while drawing so animations advance, and
 * feed raw touch sequences, because the app's loading partly runs off the main thread.
 */
package com.dh.hhreader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dh.commonutilslib.SpUtil;
import com.dh.hhreader.activity.ReadActivity;
import com.dh.hhreader.bean.CollBookBean;
import com.dh.hhreader.view.page.PageLoader;
import com.dh.hhreader.view.page.PageView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.concurrent.Callable;

import xyz.tongxiao.txsc.R;

/**
 * Starts the stub book server (stubs/BookServer.java) and points the app's setting at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ReaderTestBase {

    private static Process sServer;
    private static String sServerUrl;

    @BeforeClass
    public static void startServer() throws Exception {
        // Uses the same java executable as the test JVM, or java on the PATH if that is unknown,
        // and runs the .java source file without a separate compile step.
        String java = ProcessHandle.current().info().command().orElse("java");
        // Port 0 lets the server choose a free port; the relative path needs the project root as
        // the working directory.
        sServer = new ProcessBuilder(java, "stubs/BookServer.java", "0").start();
        // Blocks until the server prints its first line, whose last word is the port; the server
        // prints it only after start, so it is already listening.
        String line = new BufferedReader(new InputStreamReader(sServer.getInputStream())).readLine();
        sServerUrl = "http://localhost:" + line.substring(line.lastIndexOf(' ') + 1);
    }

    @AfterClass
    public static void stopServer() {
        sServer.destroy();
    }

    @Before
    public void serverUp() {
        // Runs before every test, so each test starts with the live address even after an earlier
        // test called serverDown.
        SpUtil.getInstance().putString("server_url", sServerUrl);
    }

    /**
     * Points the app at an address where no server listens
     */
    protected static void serverDown() {
        // Requests then fail when they try to connect, instead of getting an HTTP error answer.
        SpUtil.getInstance().putString("server_url", "http://localhost:1");
    }

    protected static CollBookBean book() {
        // Id "1" must match the book folder the server serves; every test uses this one book.
        return new CollBookBean("1", "山间小镇", "林白", "连载中", "1.png");
    }

    /**
     * Starts ReadActivity from another screen through startReadActivity(AtPosition).
     */
    protected static ActivityController<ReadActivity> open(boolean collected, int position) {
        // A plain Activity acts as the caller, so the real start methods run unchanged and the
        // Intent they start is captured for ReadActivity.
        Activity caller = Robolectric.setupActivity(Activity.class);
        if (position < 0) {
            ReadActivity.startReadActivity(caller, book(), collected);
        } else {
            ReadActivity.startReadActivityAtPosition(caller, book(), collected, position);
        }
        return Robolectric.buildActivity(ReadActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup();
    }

    protected static PageLoader loader(Activity activity) {
        // The page engine behind the PageView; tests read its rendered text and status from it.
        return ((PageView) activity.findViewById(R.id.read_pv_page)).getPageLoader(null);
    }

    /**
     * Waits until the page shows all the given texts.
     */
    protected static void waitForPage(Activity activity, String... texts) {
        waitFor(() -> {
            for (String text : texts) {
                if (!loader(activity).getPageText().contains(text)) {
                    return false;
                }
            }
            return true;
        });
    }

    /**
     * Runs the main looper until the condition holds, while background work goes on.
     */
    protected static void waitFor(Callable<Boolean> condition) {
        try {
            // At most 500 polls 20ms apart, roughly ten seconds; idling the main looper in each
            // round delivers results posted from background threads.
            for (int i = 0; i < 500 && !condition.call(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // One last check after the loop, so a condition that becomes true in the final round
            // still passes.
            assertTrue("condition not met in time", condition.call());
        } catch (Exception e) {
            // Checked exceptions from the condition become test failures. A failed assertion is an
            // Error, not an Exception, so it passes through unchanged.
            throw new AssertionError(e);
        }
    }

    /**
     * Clicks and lets animations run: Robolectric draws nothing by itself, and the drawer moves
     * only while it is drawn.
     */
    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle(activity);
    }

    protected static void settle(Activity activity) {
        // A 1×1 bitmap is enough, because the draws are needed for their effect on the views and
        // not for the pixels.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // 40 rounds of 20ms advance the clock by 800ms, drawing the window once per round so
        // animations can step.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * A finger put down at x0 and lifted at x1: a tap when both are the same.
     */
    protected static void touch(View view, float x0, float x1) {
        long t = SystemClock.uptimeMillis();
        // y stays at mid-height, so only x decides between a tap and a drag.
        float y = view.getHeight() / 2f;
        // All three events share one timestamp; the move to x1 is what turns a tap into a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x1, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y, 0));
        // Runs what the touch posted to the main thread before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
