/*
 * Lays out one chapter at a time into lines and pages, tracks chapter, page and loading status,
 * and draws into the bitmap PageView supplies. refreshChapterList builds the catalog and restores
 * the saved position. After that, every chapter change goes through changeChapter and openChapter,
 * which read text from the BookRepository cache or ask the listener to fetch it. Layout needs the
 * size from prepareDisplay, and font changes repaginate while keeping the page index. PageView
 * turns pages with next and prev, and relies on their false result at either end of the book.
 */
package com.dh.hhreader.view.page;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.dh.commonutilslib.DisplayUtil;
import com.dh.hhreader.bean.BookChapterBean;
import com.dh.hhreader.bean.CollBookBean;
import com.dh.hhreader.manager.ReadSettings;
import com.dh.hhreader.repository.BookRepository;
import com.dh.hhreader.utils.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 分页、翻页与绘制：章节内容取自章节缓存，未缓存时请求加载
 */
public class PageLoader {

    /**
     * Only STATUS_FINISH has pages to show; every other status draws a centred tip instead.
     */
    public static final int STATUS_LOADING = 1;
    public static final int STATUS_FINISH = 2;
    public static final int STATUS_ERROR = 3;
    public static final int STATUS_EMPTY = 4;

    public interface PageListener {
        void onChapterChange(int chapterIndex);

        void onPageCountChanged(int pageCount);

        void onRequestChapters(List<TextPage> pages);

        void onCatalogLoaded(List<TextPage> pages);

        void onPageIndexChanged(int pageIndex);
    }

    private final PageView mPageView;
    private final CollBookBean mCollBook;
    private PageListener mPageListener;
    private final List<TextPage> mChapterList = new ArrayList<>();
    /**
     * Set on the first refreshChapterList so the reading record is applied only once, and so
     * prepareDisplay opens nothing before the catalog exists.
     */
    private boolean mChapterListLoaded;
    // 当前章节每页的行，第一页以章节标题开头
    private List<List<String>> mPages = new ArrayList<>();
    /**
     * Count of lines at the start of page 0 that belong to the title and use the title paint.
     */
    private int mTitleLines;
    private int mChapterPos;
    private int mPagePos;
    // 章节打开时显示的页，Integer.MAX_VALUE 为最后一页
    private int mStartPage;
    private int mStatus = STATUS_LOADING;
    private int mBattery = 100;
    private int mWidth;
    private int mHeight;
    private final int mMargin;
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PageStyle mPageStyle = PageStyle.WHITE;

    PageLoader(PageView pageView, CollBookBean collBook) {
        mPageView = pageView;
        mCollBook = collBook;
        mMargin = DisplayUtil.dp2px(pageView.getContext(), 15);
        mTipPaint.setTextSize(DisplayUtil.dp2px(pageView.getContext(), 12));
        mTitlePaint.setFakeBoldText(true);
    }

    public void setPageListener(PageListener pageListener) {
        mPageListener = pageListener;
    }

    public CollBookBean getCollBook() {
        return mCollBook;
    }

    public void setTypeface(Typeface typeface) {
        mTextPaint.setTypeface(typeface);
        mTitlePaint.setTypeface(typeface);
        // Glyph widths change with the typeface, so line breaks must be recomputed.
        repaginate();
    }

    public void changeTypeface(Typeface typeface, String fontKey) {
        ReadSettings.getInstance().setFontType(fontKey);
        setTypeface(typeface);
    }

    public void setTextSize(int textSize) {
        ReadSettings.getInstance().setTextSize(textSize);
        mTextPaint.setTextSize(textSize);
        // The title is 20% larger than body text; for example a 40 px body gives a 48 px title.
        mTitlePaint.setTextSize(textSize * 1.2f);
        repaginate();
    }

    public void setPageStyle(PageStyle pageStyle) {
        ReadSettings.getInstance().setPageStyle(pageStyle);
        mPageStyle = pageStyle;
        mTextPaint.setColor(pageStyle.getFontColor());
        mTitlePaint.setColor(pageStyle.getFontColor());
        // Masking sets the alpha of an opaque font colour to 0x99, so tips draw as a translucent
        // version of the text colour.
        mTipPaint.setColor(pageStyle.getFontColor() & 0x99FFFFFF);
        mPageView.drawCurPage();
    }

    public void setPageMode(PageMode pageMode) {
        ReadSettings.getInstance().setPageMode(pageMode);
        mPageView.setPageMode(pageMode);
    }

    public void updateBattery(int level) {
        mBattery = level;
        mPageView.drawCurPage();
    }

    public void updateTime() {
        mPageView.drawCurPage();
    }

    public int getPageStatus() {
        return mStatus;
    }

    public int getChapterIndex() {
        return mChapterPos;
    }

    public TextPage getCurrentTextPage() {
        return mChapterList.isEmpty() ? null : mChapterList.get(mChapterPos);
    }

    /**
     * 书籍的目录已更新：首次加载时从阅读记录的位置打开
     */
    public void refreshChapterList() {
        mChapterList.clear();
        for (BookChapterBean chapter : mCollBook.getBookChapters()) {
            mChapterList.add(new TextPage(chapter.getName(), chapter.getLink()));
        }
        if (mPageListener != null) {
            mPageListener.onCatalogLoaded(mChapterList);
        }
        if (!mChapterListLoaded) {
            mChapterListLoaded = true;
            int[] record = BookRepository.getInstance().getRecord(mCollBook.get_id());
            if (record != null) {
                // The record holds {chapter, page}; openChapter later clamps the page if the
                // chapter now has fewer pages.
                mChapterPos = record[0];
                mStartPage = record[1];
            }
        }
        // A position past the end, for example after the catalog shrank, falls back to the first
        // chapter.
        if (mChapterPos >= mChapterList.size()) {
            mChapterPos = 0;
        }
        // With the position clamped above, changeChapter fails when the catalog is empty, and
        // openChapter then sets STATUS_EMPTY.
        if (!changeChapter(mChapterPos, mStartPage)) {
            openChapter(false);
        }
    }

    /**
     * 打开当前章节：keepPage 时保留当前页，否则显示章节打开时的页
     */
    public void openChapter(boolean keepPage) {
        if (mChapterList.isEmpty()) {
            mStatus = STATUS_EMPTY;
        } else {
            TextPage chapter = mChapterList.get(mChapterPos);
            mCollBook.setCurrentChapterName(chapter.getTitle());
            String content = BookRepository.getInstance().getChapterContent(chapter.getLink());
            // A cache miss shows the loading tip and asks the listener for this chapter.
            // openChapter must run again once the text is cached; chapterError reports a failure.
            if (content == null) {
                mStatus = STATUS_LOADING;
                if (mPageListener != null) {
                    mPageListener.onRequestChapters(Collections.singletonList(chapter));
                }
            } else if (mWidth > 0) {
                // The page is kept only if pages already existed; otherwise mStartPage is used.
                // Integer.MAX_VALUE becomes the last page through the clamp below, for example
                // index 6 of 7 pages.
                int page = keepPage && mStatus == STATUS_FINISH ? mPagePos : mStartPage;
                paginate(chapter.getTitle(), content);
                mPagePos = Math.min(page, mPages.size() - 1);
                mStatus = STATUS_FINISH;
            }
        }
        mPageView.drawCurPage();
    }

    public void chapterError() {
        mStatus = STATUS_ERROR;
        mPageView.drawCurPage();
    }

    public void skipToChapter(int pos) {
        changeChapter(pos, 0);
    }

    public void skipPreChapter() {
        changeChapter(mChapterPos - 1, 0);
    }

    public void skipNextChapter() {
        changeChapter(mChapterPos + 1, 0);
    }

    public void skipToNextPage() {
        mPageView.turnPage(true);
    }

    public void skipToPrePage() {
        mPageView.turnPage(false);
    }

    public void saveRecord() {
        // Nothing is saved while the catalog is empty, so an earlier record is not overwritten
        // with position 0.
        if (!mChapterList.isEmpty()) {
            BookRepository.getInstance().saveRecord(mCollBook.get_id(), mChapterPos, mPagePos);
        }
    }

    public void closeBook() {
        mPageListener = null;
        mChapterList.clear();
        mPages.clear();
    }

    /**
     * 翻到下一页，章节末尾打开下一章；书的最后一页返回 false
     */
    boolean next() {
        // Inside a laid-out chapter this only moves the page index; while loading, failed or
        // empty, a forward turn goes straight to the next chapter.
        if (mStatus == STATUS_FINISH && mPagePos < mPages.size() - 1) {
            turnTo(mPagePos + 1);
            return true;
        }
        return changeChapter(mChapterPos + 1, 0);
    }

    /**
     * 翻到上一页，章节开头打开上一章的最后一页；书的第一页返回 false
     */
    boolean prev() {
        if (mStatus == STATUS_FINISH && mPagePos > 0) {
            turnTo(mPagePos - 1);
            return true;
        }
        // Opening the previous chapter at Integer.MAX_VALUE lands on its last page once it is laid
        // out.
        return changeChapter(mChapterPos - 1, Integer.MAX_VALUE);
    }

    void prepareDisplay(int width, int height) {
        mWidth = width;
        mHeight = height;
        if (mChapterListLoaded) {
            // After a size change the current page index is kept only if the chapter was already
            // laid out.
            openChapter(mStatus == STATUS_FINISH);
        }
    }

    private void repaginate() {
        if (mStatus == STATUS_FINISH) {
            openChapter(true);
        }
    }

    private void turnTo(int page) {
        mPagePos = page;
        mPageView.drawCurPage();
    }

    private boolean changeChapter(int pos, int startPage) {
        // This false result is what next and prev return at either end of the book, and PageView
        // then cancels the turn.
        if (pos < 0 || pos >= mChapterList.size()) {
            return false;
        }
        mChapterPos = pos;
        mStartPage = startPage;
        openChapter(false);
        if (mPageListener != null) {
            mPageListener.onChapterChange(pos);
        }
        return true;
    }

    private float lineHeight(Paint paint) {
        return paint.getTextSize() * 1.5f;
    }

    private void paginate(String title, String content) {
        List<String> lines = new ArrayList<>();
        breakLines(title, mTitlePaint, lines);
        mTitleLines = lines.size();
        // Blank lines are dropped; each paragraph is trimmed and indented with two ideographic
        // spaces.
        for (String paragraph : content.split("\n")) {
            if (!paragraph.trim().isEmpty()) {
                breakLines("\u3000\u3000" + paragraph.trim(), mTextPaint, lines);
            }
        }
        // Height left after the top and bottom tip rows and four margins. For example, height
        // 1920, margin 45 and tip size 36 leave 1668, which fits 23 lines of 72 px for a 48 px
        // font.
        float height = mHeight - 4 * mMargin - 2 * mTipPaint.getTextSize();
        mPages = new ArrayList<>();
        List<String> page = new ArrayList<>();
        float used = 0;
        for (int i = 0; i < lines.size(); i++) {
            float lineHeight = lineHeight(i < mTitleLines ? mTitlePaint : mTextPaint);
            // A line that does not fit starts a new page, but an empty page always takes one line,
            // so an oversized line gets a page to itself.
            if (used + lineHeight > height && !page.isEmpty()) {
                mPages.add(page);
                page = new ArrayList<>();
                used = 0;
            }
            page.add(lines.get(i));
            used += lineHeight;
        }
        // The last page is always added, so mPages is never empty and mPages.size() - 1 in
        // openChapter is at least 0.
        mPages.add(page);
    }

    private void breakLines(String text, Paint paint, List<String> lines) {
        while (!text.isEmpty()) {
            // breakText counts the characters that fit the text width; forcing at least 1 keeps
            // the loop moving when one character is wider than the line.
            int count = Math.max(1, paint.breakText(text, true, mWidth - 2 * mMargin, null));
            lines.add(text.substring(0, count));
            text = text.substring(count);
        }
    }

    void drawPage(Bitmap bitmap) {
        draw(new Canvas(bitmap), null);
    }

    /**
     * 当前页上绘制的文字，一行一项
     */
    public String getPageText() {
        StringBuilder text = new StringBuilder();
        draw(null, text);
        return text.toString();
    }

    /**
     * With a canvas this paints; without one, drawText appends each string and a newline to text,
     * so getPageText returns what would be drawn, in drawing order.
     */
    private void draw(Canvas canvas, StringBuilder text) {
        if (canvas != null) {
            canvas.drawColor(mPageStyle.getBgColor());
        }
        float tipSize = mTipPaint.getTextSize();
        TextPage chapter = getCurrentTextPage();
        if (chapter != null) {
            drawText(canvas, text, chapter.getTitle(), mMargin, mMargin + tipSize, mTipPaint);
        }
        if (mStatus == STATUS_FINISH) {
            List<String> lines = mPages.get(mPagePos);
            // Body starts below the top tip. Each line advances 1.5 times its size, and its
            // baseline sits half a text size above the slot bottom; a 48 px font gives a 72 px
            // slot with the baseline 48 px down.
            float y = 2 * mMargin + tipSize;
            for (int i = 0; i < lines.size(); i++) {
                Paint paint = mPagePos == 0 && i < mTitleLines ? mTitlePaint : mTextPaint;
                y += lineHeight(paint);
                drawText(canvas, text, lines.get(i), mMargin, y - paint.getTextSize() / 2, paint);
            }
            String pageTip = (mPagePos + 1) + "/" + mPages.size();
            drawText(canvas, text, pageTip, mWidth - mMargin - mTipPaint.measureText(pageTip),
                    mHeight - mMargin, mTipPaint);
        } else {
            String tip = mStatus == STATUS_LOADING ? "正在拼命加载中..."
                    : mStatus == STATUS_ERROR ? "加载失败" : "暂无章节";
            drawText(canvas, text, tip, (mWidth - mTextPaint.measureText(tip)) / 2, mHeight / 2f,
                    mTextPaint);
        }
        drawText(canvas, text, "电量 " + mBattery + "%  "
                        + DateUtils.formatTime(System.currentTimeMillis(), "HH:mm"),
                mMargin, mHeight - mMargin, mTipPaint);
    }

    private static void drawText(Canvas canvas, StringBuilder text, String s, float x, float y,
                                 Paint paint) {
        if (canvas != null) {
            canvas.drawText(s, x, y, paint);
        } else {
            text.append(s).append('\n');
        }
    }
}
