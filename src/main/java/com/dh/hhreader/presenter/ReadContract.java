package com.dh.hhreader.presenter;

import com.dh.hhreader.bean.BookChapterBean;
import com.dh.hhreader.bean.CollBookBean;

import java.util.List;

public interface ReadContract {

    interface View {
        void onTextUpdate(String title, String content);

        void onChapterListLoaded(List<BookChapterBean> chapters);

        void onChapterLoadError(int statusCode, String statusText);

        void onPageChanged();

        void onPageRefreshNeeded();

        void onChapterListLoadedFromCache(List<BookChapterBean> chapterList);

        void onBookCollected(boolean isSuccess, CollBookBean collBook);

        void onChapterRefreshed();

        void onChapterLoadFailed(int statusCode, String statusText);

        void onChaptersReceived(List<BookChapterBean> chapterList);
    }
}
