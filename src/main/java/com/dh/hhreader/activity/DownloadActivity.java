/*
 * Caches every chapter of the book passed in the intent, one at a time on a background thread, and
 * shows progress in a single TextView. Chapters that are already cached are skipped by
 * cacheChapter but still counted, so the counter reaches the total.
 */
package com.dh.hhreader.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.dh.commonutilslib.DisplayUtil;
import com.dh.hhreader.bean.BookChapterBean;
import com.dh.hhreader.bean.CollBookBean;
import com.dh.hhreader.presenter.ReadPresenter;

import java.io.IOException;
import java.util.List;

/**
 * 缓存全书：依次下载尚未缓存的章节
 */
public class DownloadActivity extends AppCompatActivity {

    private TextView mTvProgress;

    /**
     * CollBookBean is Serializable, so the whole book, chapter list included, travels in the
     * intent extra.
     */
    public static void start(Context context, CollBookBean collBook) {
        context.startActivity(new Intent(context, DownloadActivity.class)
                .putExtra("extra_coll_book", collBook));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTvProgress = new TextView(this);
        int padding = DisplayUtil.dp2px(this, 16);
        mTvProgress.setPadding(padding, padding, padding, padding);
        setContentView(mTvProgress);

        CollBookBean collBook = (CollBookBean) getIntent().getSerializableExtra("extra_coll_book");
        final String title = collBook.getTitle();
        // The chapter list comes from the bean as passed in, so only chapters set on it before
        // start are downloaded.
        final List<BookChapterBean> chapters = collBook.getBookChapters();
        showProgress(title + "\n准备下载");
        new Thread() {
            @Override
            public void run() {
                int done = 0;
                try {
                    // Runs in order; the first IOException stops the loop, and later chapters are
                    // not attempted.
                    for (BookChapterBean chapter : chapters) {
                        ReadPresenter.cacheChapter(chapter.getLink());
                        done++;
                        // After the 3rd of 10 chapters, for example, the counter reads 3/10.
                        showProgress(title + "\n下载中 " + done + "/" + chapters.size());
                    }
                    showProgress(title + "\n下载完成 " + done + "/" + chapters.size());
                } catch (IOException e) {
                    // done counts the chapters finished before the failing one, so a failure on
                    // the 4th of 10 reports 3/10 along with the exception text.
                    showProgress(title + "\n下载失败 " + done + "/" + chapters.size() + "\n" + e);
                }
            }
        }.start();
    }

    private void showProgress(final String text) {
        // Posted to the UI thread because the download loop runs on a worker thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTvProgress.setText(text);
            }
        });
    }
}
