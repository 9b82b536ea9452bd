/*
 * Builds a comment screen in code: a cover thumbnail, the book name and author, a status line and
 * a list. It reads cover, bookName, author and bookId from the launching intent. It then starts
 * the cover download and fetches the book's comments as a JSON array through HttpUtils.async. The
 * list is filled when the callback delivers the parsed rows.
 */
package com.dh.hhreader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dh.commonutilslib.DisplayUtil;
import com.dh.commonutilslib.ImageLoader;
import com.dh.hhreader.utils.HttpUtils;
import com.dh.hhreader.utils.UrlUtils;
import com.dh.mysharelib.callback.Callback;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import xyz.tongxiao.txsc.R;

/**
 * 书籍评论
 */
public class CommentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // All sizes are given in dp and converted to pixels, so the layout scales with screen
        // density.
        int padding = DisplayUtil.dp2px(this, 16);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        ImageView ivCover = new ImageView(this);
        // The cover box is 45 by 60 dp, a 3:4 portrait shape that matches the rounded 3dp corners
        // applied below.
        layout.addView(ivCover, new LinearLayout.LayoutParams(DisplayUtil.dp2px(this, 45),
                DisplayUtil.dp2px(this, 60)));
        // Shows default_mask until the download finishes; the cover extra is turned into a full
        // address by UrlUtils.getImageUrl.
        ImageLoader.loadRoundImage(this, UrlUtils.getImageUrl(intent.getStringExtra("cover")),
                ivCover, DisplayUtil.dp2px(this, 3), R.mipmap.default_mask);
        TextView tvBook = new TextView(this);
        // Name and author sit on two lines of one TextView; a missing extra shows up as the text
        // null.
        tvBook.setText(intent.getStringExtra("bookName") + "\n" + intent.getStringExtra("author"));
        layout.addView(tvBook);
        // Final so the callback can replace the loading text with the result or an error.
        final TextView tvTip = new TextView(this);
        tvTip.setText("评论加载中...");
        layout.addView(tvTip);
        final ArrayAdapter<String> adapter =
                new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView lvComments = new ListView(this);
        lvComments.setAdapter(adapter);
        layout.addView(lvComments);
        setContentView(layout);

        // getIntExtra returns 0 when the extra is missing, and the path then becomes
        // /book/0/comments.
        final int bookId = intent.getIntExtra("bookId", 0);
        HttpUtils.async(new HttpUtils.Job<List<String>>() {
            @Override
            public List<String> run() throws Exception {
                JSONArray array = new JSONArray(HttpUtils.getString(
                        UrlUtils.getUrl("/book/" + bookId + "/comments")));
                List<String> comments = new ArrayList<>();
                // Each entry becomes one row: the user, a full-width colon and the content, then
                // the time on its own line. A missing field makes getString throw out of run, so
                // no partial list is returned.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject comment = array.getJSONObject(i);
                    comments.add(comment.getString("user") + "：" + comment.getString("content")
                            + "\n" + comment.getString("time"));
                }
                return comments;
            }
        }, new Callback<List<String>>() {
            @Override
            public void onResult(List<String> comments) {
                // A null result is treated as a failed load, and the list stays empty.
                if (comments == null) {
                    tvTip.setText("评论加载失败");
                } else {
                    // An empty array shows the no-comments text instead of a count; three comments
                    // show 3 followed by the count label.
                    tvTip.setText(comments.isEmpty() ? "暂无评论" : comments.size() + " 条评论");
                    adapter.addAll(comments);
                }
            }
        });
    }
}
