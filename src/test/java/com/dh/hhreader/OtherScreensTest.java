/*
 * Drives the launcher, download and comment screens under Robolectric: each test starts from the
 * screen that leads to the one under test and builds the next activity from the Intent the
 * previous one started. The download test passes through the reading screen, a network check and a
 * confirmation dialog before it builds DownloadActivity. It then takes the server down to show
 * that chapters come from what was downloaded.
 */
package com.dh.hhreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.dh.commonutilslib.SpUtil;
import com.dh.hhreader.activity.CommentActivity;
import com.dh.hhreader.activity.DownloadActivity;
import com.dh.hhreader.activity.MainActivity;
import com.dh.hhreader.activity.ReadActivity;
import com.dh.hhreader.bean.CollBookBean;
import com.dh.hhreader.repository.BookRepository;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import xyz.tongxiao.txsc.R;

/**
 * The launcher, and the download and comment screens that ReadActivity opens.
 */
public class OtherScreensTest extends ReaderTestBase {

    /**
     * The tests reach each screen's views by their child position under this frame, so reordering
     * a layout breaks them.
     */
    private static ViewGroup content(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    @Test
    public void launcherOpensChosenBookWithShelfState() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView books = (ListView) content(main).getChildAt(0);
        // The list fills asynchronously from the server's book list; waiting for its one entry
        // keeps the click from landing on an empty list.
        waitFor(() -> books.getCount() == 1);
        // Saved before the click so that the launcher finds book "1" on the shelf and passes
        // extra_is_collected as true.
        BookRepository.getInstance().saveCollBook(book());
        books.performItemClick(null, 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ReadActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("林白",
                ((CollBookBean) intent.getSerializableExtra("extra_coll_book")).getAuthor());
        assertTrue(intent.getBooleanExtra("extra_is_collected", false));
    }

    @Test
    public void downloadCachesEveryChapter() {
        ReadActivity activity = open(false, -1).get();
        waitForPage(activity, "1/3");
        ShadowConnectivityManager network =
                shadowOf(activity.getSystemService(ConnectivityManager.class));
        // With no active network, the download button only shows a toast and starts nothing.
        network.setActiveNetworkInfo(null);
        click(activity, R.id.iv_download);
        assertEquals("当前网络未连接", ShadowToast.getTextOfLatestToast());
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.CONNECTED));
        click(activity, R.id.iv_download);
        // Confirming the dialog stores download_setting as 1 and starts DownloadActivity.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(1, SpUtil.getInstance().getInt("download_setting"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), intent.getComponent().getClassName());
        // The download also puts book "1" on the shelf, but not necessarily before the click
        // returns, so the test polls for it.
        waitFor(() -> BookRepository.getInstance().isCollected("1"));

        DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class, intent)
                .setup().get();
        TextView progress = (TextView) content(download).getChildAt(0);
        // The progress text reaches 3/3 only once all three chapters are stored.
        waitFor(() -> progress.getText().toString().equals("山间小镇\n下载完成 3/3"));
        // With the server unreachable, the third chapter (index 2) can only come from the
        // downloaded copy.
        serverDown();
        loader(activity).skipToChapter(2);
        waitForPage(activity, "放学的时候，雾已经散了。");
    }

    @Test
    public void commentsOfTheBook() {
        ReadActivity activity = open(false, -1).get();
        click(activity, R.id.iv_comment);
        ViewGroup layout = (ViewGroup) content(Robolectric.buildActivity(CommentActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get()).getChildAt(0);
        // Child 1 is the header with the title and author on two lines. Child 2 is the count,
        // filled once the comments arrive. Child 3 is the list.
        assertEquals("山间小镇\n林白", ((TextView) layout.getChildAt(1)).getText().toString());
        waitFor(() -> "3 条评论".contentEquals(((TextView) layout.getChildAt(2)).getText()));
        // Item 1 is the second comment: the user, a full-width colon, then the content.
        assertTrue(((ListView) layout.getChildAt(3)).getAdapter().getItem(1).toString()
                .startsWith("小雨：喜欢阿禾和外婆"));
    }
}
