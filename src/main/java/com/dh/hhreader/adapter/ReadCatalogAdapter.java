/*
 * Adapts a list of TextPage chapters to plain TextView rows for the reader's catalog. The selected
 * chapter gets a fixed highlight color and the others get the page style's font color. Each setter
 * stores its value and calls notifyDataSetChanged, so the list redraws.
 */
package com.dh.hhreader.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dh.commonutilslib.DisplayUtil;
import com.dh.hhreader.view.page.PageStyle;
import com.dh.hhreader.view.page.TextPage;

import java.util.ArrayList;
import java.util.List;

/**
 * 阅读界面目录，当前章节以强调色标出
 */
public class ReadCatalogAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Replaced by setChapters without copying, so the adapter reads the caller's list directly.
     */
    private List<TextPage> mChapters = new ArrayList<>();
    /**
     * An index into mChapters; a value outside 0 to count-1 highlights no row.
     */
    private int mSelectedChapter;
    /**
     * Defaults to WHITE, so rows have a font color before setPageStyle is called.
     */
    private PageStyle mPageStyle = PageStyle.WHITE;

    public ReadCatalogAdapter(Context context) {
        mContext = context;
    }

    public void setChapters(List<TextPage> chapters) {
        mChapters = chapters;
        notifyDataSetChanged();
    }

    public void setSelectedChapter(int selectedChapter) {
        mSelectedChapter = selectedChapter;
        notifyDataSetChanged();
    }

    public void setPageStyle(PageStyle pageStyle) {
        mPageStyle = pageStyle;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mChapters.size();
    }

    @Override
    public TextPage getItem(int position) {
        return mChapters.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when the chapter list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast holds because getView only ever creates TextViews, so recycled rows are always
        // TextViews.
        TextView textView = (TextView) convertView;
        if (textView == null) {
            textView = new TextView(mContext);
            int padding = DisplayUtil.dp2px(mContext, 12);
            textView.setPadding(padding, padding, padding, padding);
        }
        textView.setText(getItem(position).getTitle());
        // The color is set on every bind, so a recycled row that was highlighted is reset to the
        // style color.
        textView.setTextColor(position == mSelectedChapter ? 0xFFE85C41
                : mPageStyle.getFontColor());
        return textView;
    }
}
