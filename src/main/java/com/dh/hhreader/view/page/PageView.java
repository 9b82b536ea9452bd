/*
 * Shows the page that PageLoader draws into an off-screen bitmap, and animates turns between two
 * bitmaps. A drag past the touch slop starts a turn that follows the finger, and on release a
 * Scroller carries it to the end. computeScroll feeds each step into mEdge, and onDraw composites
 * the bitmaps for the chosen mode. The loader moves before any animation starts, so no turn ever
 * begins at either end of the book.
 */
package com.dh.hhreader.view.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.dh.hhreader.bean.CollBookBean;

/**
 * 阅读页：点击左右三分之一或横向滑动翻页，点击中间呼出菜单
 */
public class PageView extends View {

    public interface TouchListener {
        boolean allowTouch();

        void onCenterClick();

        void onPrePage();

        void onNextPage();

        void onCancel();
    }

    private PageLoader mPageLoader;
    private TouchListener mTouchListener;
    private PageMode mPageMode = PageMode.SIMULATION;
    private final Scroller mScroller;
    private final int mTouchSlop;
    private final Paint mShadowPaint = new Paint();
    // 当前页，以及翻页时翻走的那一页
    private Bitmap mCurBitmap;
    private Bitmap mPrevBitmap;
    private boolean mTurning;
    /**
     * True when the running turn goes forward; decides which bitmap is lifted and where mEdge
     * starts and ends.
     */
    private boolean mNext;
    private boolean mMoved;
    /**
     * Set for the rest of a gesture when the listener blocks touch or the loader has no page in
     * the drag direction.
     */
    private boolean mIgnoreTouch;
    private int mStartX;
    // 翻起那一页的外边缘：从宽度（平放）到负宽度（翻过）
    private float mEdge;

    public PageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public PageLoader getPageLoader(CollBookBean collBook) {
        // Created once; later calls return the same loader and ignore collBook.
        if (mPageLoader == null) {
            mPageLoader = new PageLoader(this, collBook);
        }
        return mPageLoader;
    }

    public void setTouchListener(TouchListener touchListener) {
        mTouchListener = touchListener;
    }

    void setPageMode(PageMode pageMode) {
        mPageMode = pageMode;
    }

    void drawCurPage() {
        if (mCurBitmap != null) {
            mPageLoader.drawPage(mCurBitmap);
        }
        invalidate();
    }

    void turnPage(boolean next) {
        abortTurn();
        if (startTurn(next)) {
            finishTurn();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Both buffers follow the view size; RGB_565 has no alpha, which suits opaque pages.
        mCurBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        mPrevBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        if (mPageLoader != null) {
            mPageLoader.prepareDisplay(w, h);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int w = getWidth();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                abortTurn();
                mStartX = x;
                mMoved = false;
                mIgnoreTouch = mTouchListener != null && !mTouchListener.allowTouch();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mIgnoreTouch && !mMoved && Math.abs(x - mStartX) > mTouchSlop) {
                    mMoved = true;
                    // A leftward drag turns forward; if the loader cannot move, the rest of the
                    // gesture is ignored.
                    mIgnoreTouch = !startTurn(x < mStartX);
                }
                if (!mIgnoreTouch && mMoved) {
                    // The edge moves twice as fast as the finger and is clamped to plus or minus
                    // the width; for example, width 1080 and a forward drag of 300 px left give
                    // 1080 - 600 = 480.
                    mEdge = Math.max(-w, Math.min(w, (mNext ? w : -w) + 2 * (x - mStartX)));
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mIgnoreTouch) {
                    break;
                }
                if (mMoved) {
                    // Release always animates the turn to completion from wherever the edge is.
                    finishTurn();
                } else if (x > w * 2 / 3) {
                    turnPage(true);
                } else if (x < w / 3) {
                    turnPage(false);
                } else if (mTouchListener != null) {
                    mTouchListener.onCenterClick();
                }
                break;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            mEdge = mScroller.getCurrX();
            mTurning = !mScroller.isFinished();
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mCurBitmap == null) {
            return;
        }
        if (!mTurning) {
            canvas.drawBitmap(mCurBitmap, 0, 0, null);
            return;
        }
        int w = getWidth();
        int h = getHeight();
        // 翻起的一页在上：翻下一页时是旧页，翻上一页时是新页
        Bitmap top = mNext ? mPrevBitmap : mCurBitmap;
        Bitmap bottom = mNext ? mCurBitmap : mPrevBitmap;
        if (mPageMode == PageMode.SLIDE) {
            // The top page shifts by half the edge travel, which equals the finger travel; edge
            // 480 on width 1080 gives left -300, with the next page starting at 780.
            float left = (mEdge - w) / 2;
            canvas.drawBitmap(top, left, 0, null);
            canvas.drawBitmap(bottom, left + w, 0, null);
            return;
        }
        // 仿真：外边缘拉到 mEdge，页面沿边缘与右端中间的竖线折起，背面是折起部分的镜像
        float fold = (mEdge + w) / 2;
        canvas.drawBitmap(bottom, 0, 0, null);
        canvas.save();
        canvas.clipRect(0, 0, fold, h);
        canvas.drawBitmap(top, 0, 0, null);
        // clipRect intersects with the earlier clip, leaving only the flap area for the
        // grey-tinted mirrored back side.
        canvas.clipRect(mEdge, 0, fold, h);
        canvas.scale(-1, 1, fold, 0);
        canvas.drawBitmap(top, 0, 0, null);
        canvas.drawColor(0x55888888);
        canvas.restore();
        // A 30 px gradient to the right of the fold fades a shadow onto the page underneath.
        mShadowPaint.setShader(new LinearGradient(fold, 0, fold + 30, 0, 0x44000000, 0,
                Shader.TileMode.CLAMP));
        canvas.drawRect(fold, 0, fold + 30, h, mShadowPaint);
    }

    /**
     * 开始翻页：旧页留作动画，加载器翻到新页；书的首页或末页不翻
     */
    private boolean startTurn(boolean next) {
        Bitmap old = mCurBitmap;
        // Buffers are swapped before asking the loader, because next and prev redraw through
        // drawCurPage into mCurBitmap; this keeps the old page in mPrevBitmap for the animation.
        mCurBitmap = mPrevBitmap;
        mPrevBitmap = old;
        if (!(next ? mPageLoader.next() : mPageLoader.prev())) {
            // On failure the loader drew nothing, so swapping back restores the original page.
            mPrevBitmap = mCurBitmap;
            mCurBitmap = old;
            return false;
        }
        mNext = next;
        mTurning = true;
        // A forward turn starts flat at the width; a backward turn starts with the new page fully
        // turned away at minus the width.
        mEdge = next ? getWidth() : -getWidth();
        return true;
    }

    private void finishTurn() {
        int target = mNext ? -getWidth() : getWidth();
        mScroller.startScroll((int) mEdge, 0, target - (int) mEdge, 0, 400);
        invalidate();
    }

    private void abortTurn() {
        // Stopping the scroller and clearing mTurning snaps to the current page, so a new gesture
        // never starts half-turned.
        mScroller.abortAnimation();
        mTurning = false;
    }
}
