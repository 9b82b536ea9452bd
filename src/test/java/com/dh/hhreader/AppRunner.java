/*
 * Opens the first book from the launcher's list and prints the loaded reading page, driving both
 * activities by hand under Robolectric.
 */
package com.dh.hhreader;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dh.hhreader.activity.MainActivity;
import com.dh.hhreader.activity.ReadActivity;
import com.dh.hhreader.view.page.PageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import xyz.tongxiao.txsc.R;

/**
 * Not a test: runs the app in Robolectric against the book server at the app's default address
 * (java stubs/BookServer.java). The launcher opens its first book and the reading screen is
 * printed. Run: mvn test -Dtest=AppRunner
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    @Test
    public void run() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Takes the book list to be the first child of the activity's content view.
        ListView books = (ListView) ((ViewGroup) main.findViewById(android.R.id.content))
                .getChildAt(0);
        ReaderTestBase.waitFor(() -> books.getCount() > 0);
        books.performItemClick(null, 0, 0);
        // The intent launched by the click is passed to the built activity, so ReadActivity starts
        // with the same intent.
        ReadActivity read = Robolectric.buildActivity(ReadActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Waits until the current chapter is laid out, since only then does getPageText contain
        // body lines.
        ReaderTestBase.waitFor(() ->
                ReaderTestBase.loader(read).getPageStatus() == PageLoader.STATUS_FINISH);
        System.out.println("书籍：" + ((TextView) read.findViewById(R.id.tv_book_name)).getText()
                + "\n章节：" + ((TextView) read.findViewById(R.id.tv_current_chapter)).getText()
                + "\n" + ReaderTestBase.loader(read).getPageText());
    }
}
