/*
 * Runs the reader's data work through HttpUtils.async and reports results to the attached
 * ReadContract.View. Catalogs are parsed from the server's chapters JSON or read from
 * BookRepository. Chapter text is fetched and stored in BookRepository, keyed by link. Every
 * view-facing callback checks mView first, so results that arrive after detachView are dropped,
 * and a null job result is read as failure. The static fetchChapter and cacheChapter are also used
 * by DownloadActivity and need BookRepository to be initialized.
 */
package com.dh.hhreader.presenter;

import com.dh.commonlibrary.base.mvp.BasePresenter;
import com.dh.hhreader.bean.BookChapterBean;
import com.dh.hhreader.bean.CollBookBean;
import com.dh.hhreader.repository.BookRepository;
import com.dh.hhreader.utils.HttpUtils;
import com.dh.hhreader.utils.UrlUtils;
import com.dh.hhreader.view.page.TextPage;
import com.dh.mysharelib.callback.Callback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 阅读界面的数据：目录与章节内容来自书城服务器，书架书籍的目录来自数据库
 */
public class ReadPresenter extends BasePresenter<ReadContract.View> {

    /**
     * Fetches the catalog from the server and reports it through onChapterListLoaded.
     */
    public void loadCategory(String bookId) {
        loadCatalog(bookId, false);
    }

    /**
     * Makes the same fetch as loadCategory but reports the list through onChaptersReceived.
     */
    public void loadCategoryAtPosition(String bookId) {
        loadCatalog(bookId, true);
    }

    /**
     * atPosition only decides which view callback gets the list; the request is the same either
     * way.
     */
    private void loadCatalog(final String bookId, final boolean atPosition) {
        HttpUtils.async(new HttpUtils.Job<List<BookChapterBean>>() {
            @Override
            public List<BookChapterBean> run() throws Exception {
                return fetchCatalog(bookId);
            }
        }, new Callback<List<BookChapterBean>>() {
            @Override
            public void onResult(List<BookChapterBean> chapters) {
                // The view may have been detached while the request ran, so the result is dropped.
                if (mView == null) {
                    return;
                }
                if (chapters == null) {
                    // Failures pass -1 as the status code together with a fixed message.
                    mView.onChapterListLoadError(-1, "目录加载失败");
                } else if (atPosition) {
                    mView.onChaptersReceived(chapters);
                } else {
                    mView.onChapterListLoaded(chapters);
                }
            }
        });
    }

    /**
     * 书架书籍的目录取自数据库，数据库中没有时从服务器加载
     */
    public void loadCollectedCategory(final String bookId) {
        HttpUtils.async(new HttpUtils.Job<List<BookChapterBean>>() {
            @Override
            public List<BookChapterBean> run() {
                List<BookChapterBean> chapters = BookRepository.getInstance().getBookChapters(bookId);
                // An empty stored catalog is turned into null, so the callback falls back to the
                // server.
                return chapters.isEmpty() ? null : chapters;
            }
        }, new Callback<List<BookChapterBean>>() {
            @Override
            public void onResult(List<BookChapterBean> chapters) {
                // Null covers both an empty store and a failed read; in either case loadCategory
                // fetches from the server and reports through onChapterListLoaded.
                if (chapters == null) {
                    loadCategory(bookId);
                } else if (mView != null) {
                    mView.onChapterListLoadedFromCache(chapters);
                }
            }
        });
    }

    /**
     * 加载尚未缓存的章节内容
     */
    public void loadChapters(String bookId, final List<TextPage> pages) {
        HttpUtils.async(new HttpUtils.Job<Boolean>() {
            @Override
            public Boolean run() throws Exception {
                // Pages are cached in order: cacheChapter skips any that are already stored, and
                // the first IOException ends the loop.
                for (TextPage page : pages) {
                    cacheChapter(page.getLink());
                }
                return true;
            }
        }, new Callback<Boolean>() {
            @Override
            public void onResult(Boolean loaded) {
                if (mView == null) {
                    return;
                }
                if (loaded != null) {
                    // The view is only told the chapters are stored; it reads their content from
                    // the repository itself.
                    mView.onChaptersLoaded();
                } else {
                    mView.onChaptersLoadFailed();
                }
            }
        });
    }

    public void refreshChapter(String bookId, final String link, String title) {
        HttpUtils.async(new HttpUtils.Job<Boolean>() {
            @Override
            public Boolean run() throws Exception {
                // Calls fetchChapter rather than cacheChapter, so the server is asked even when
                // the chapter is already cached.
                fetchChapter(link);
                return true;
            }
        }, new Callback<Boolean>() {
            @Override
            public void onResult(Boolean loaded) {
                if (mView == null) {
                    return;
                }
                if (loaded != null) {
                    mView.onChapterRefreshed();
                } else {
                    mView.onChapterRefreshFailed(-1, "章节加载失败");
                }
            }
        });
    }

    public void addToBookShelf(final CollBookBean collBook) {
        HttpUtils.async(new HttpUtils.Job<Boolean>() {
            @Override
            public Boolean run() {
                // The book is saved before its chapters, and both saves run in the same job.
                BookRepository.getInstance().saveCollBook(collBook);
                BookRepository.getInstance().saveBookChapters(collBook.getBookChapters());
                return true;
            }
        }, new Callback<Boolean>() {
            @Override
            public void onResult(Boolean saved) {
                if (mView != null) {
                    // A non-null result, meaning the job returned true, is reported as success
                    // along with the book.
                    mView.onBookCollected(saved != null, collBook);
                }
            }
        });
    }

    /**
     * Builds one BookChapterBean per array element, each tagged with bookId; a missing name or
     * link makes getString throw JSONException.
     */
    private static List<BookChapterBean> fetchCatalog(String bookId)
            throws IOException, JSONException {
        JSONArray array = new JSONArray(
                HttpUtils.getString(UrlUtils.getUrl("/book/" + bookId + "/chapters")));
        List<BookChapterBean> chapters = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject chapter = array.getJSONObject(i);
            chapters.add(new BookChapterBean(bookId, chapter.getString("name"),
                    chapter.getString("link")));
        }
        return chapters;
    }

    /**
     * 从服务器取章节内容，存入章节缓存
     */
    public static void fetchChapter(String link) throws IOException {
        // The link is appended to /chapter/ for the request and also serves as the key the text is
        // stored under.
        BookRepository.getInstance().saveChapterContent(link,
                HttpUtils.getString(UrlUtils.getUrl("/chapter/" + link)));
    }

    /**
     * 章节缓存中没有时才从服务器取
     */
    public static void cacheChapter(String link) throws IOException {
        // Only a null lookup starts a download, so repeated calls fetch each chapter at most once
        // while it stays stored.
        if (BookRepository.getInstance().getChapterContent(link) == null) {
            fetchChapter(link);
        }
    }
}
