package com.dh.hhreader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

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

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;

import xyz.tongxiao.txsc.R;

/**
 * Starts the stub book server (stubs/BookServer.java) and points the app's server setting at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ReaderTestBase {

    private static Process sServer;
    private static String sServerUrl;

    @BeforeClass
    public static void startServer() throws Exception {
        String java = ProcessHandle.current().info().command().orElse("java");
        sServer = new ProcessBuilder(java, "stubs/BookServer.java", "0").start();
        String line = new BufferedReader(new InputStreamReader(sServer.getInputStream())).readLine();
        sServerUrl = "http://localhost:" + line.substring(line.lastIndexOf(' ') + 1);
    }

    @AfterClass
    public static void stopServer() {
        sServer.destroy();
    }

    @Before
    public void pointAtServer() {
        setServer(sServerUrl);
    }

    /**
     * An address where no server listens.
     */
    protected static void stopServerSetting() {
        setServer("http://localhost:1");
    }

    private static void setServer(String url) {
        SpUtil.getInstance().putString("server_url", url);
    }

    protected static CollBookBean book(String id) {
        return new CollBookBean(id, "山间小镇", "林白", "连载中", "1.png");
    }

    /**
     * Starts ReadActivity the way startReadActivity's Intent does, and waits for its catalog.
     */
    protected static ActivityController<ReadActivity> open(CollBookBean book, boolean collected,
                                                           int position) {
        Activity caller = Robolectric.setupActivity(Activity.class);
        if (position < 0) {
            ReadActivity.startReadActivity(caller, book, collected);
        } else {
            ReadActivity.startReadActivityAtPosition(caller, book, collected, position);
        }
        return Robolectric.buildActivity(ReadActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup();
    }

    protected static PageLoader loader(Activity activity) {
        return ((PageView) activity.findViewById(R.id.read_pv_page)).getPageLoader(null);
    }

    /**
     * Waits until the page shows text, running the main looper meanwhile.
     */
    protected static String waitForPage(final Activity activity, final String expected) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loader(activity).getPageText().contains(expected);
            }
        });
        return loader(activity).getPageText();
    }

    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertTrue("condition not met in time", condition.call());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
