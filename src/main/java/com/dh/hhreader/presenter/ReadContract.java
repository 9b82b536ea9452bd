/*
 * Declares the callbacks the reader screen implements for ReadPresenter. They cover catalog loads
 * from the server or the local store, loading and refreshing chapter content, and adding a book to
 * the shelf. The error callbacks carry a status code and a status text.
 */
package com.dh.hhreader.presenter;

import com.dh.hhreader.bean.BookChapterBean;
import com.dh.hhreader.bean.CollBookBean;

import java.util.List;

public interface ReadContract {

    interface View {
        void onTextUpdate(String title, String content);

        void onChapterListLoaded(List<BookChapterBean> chapters);

        void onChapterListLoadError(int statusCode, String statusText);

        void onChaptersLoaded();

        void onChaptersLoadFailed();

        void onChapterListLoadedFromCache(List<BookChapterBean> chapterList);

        void onBookCollected(boolean isSuccess, CollBookBean collBook);

        void onChapterRefreshed();

        void onChapterRefreshFailed(int statusCode, String statusText);

        void onChaptersReceived(List<BookChapterBean> chapterList);
    }
}
