/*
 * Launch screen that loads the book list from the /books endpoint through HttpUtils.async and
 * keeps the parsed books in mBooks. It shows one title-and-author row per book. Tapping a row
 * opens the reader for that book and tells it whether the book is already on the shelf.
 */
package com.dh.hhreader.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dh.commonutilslib.ToastUtil;
import com.dh.hhreader.bean.CollBookBean;
import com.dh.hhreader.repository.BookRepository;
import com.dh.hhreader.utils.HttpUtils;
import com.dh.hhreader.utils.UrlUtils;
import com.dh.mysharelib.callback.Callback;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 启动界面：书城的书籍列表，点击打开阅读
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Kept parallel to the adapter's rows, so index i in both refers to the same book; the click
     * handler relies on this.
     */
    private final List<CollBookBean> mBooks = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        final ArrayAdapter<String> adapter =
                new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        setContentView(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes mBooks directly, which only works while rows and books are
                // appended together in the same order.
                CollBookBean book = mBooks.get(position);
                // Shelf state is looked up at tap time, so it reflects books collected after the
                // list loaded.
                ReadActivity.startReadActivity(MainActivity.this, book,
                        BookRepository.getInstance().isCollected(book.get_id()));
            }
        });

        HttpUtils.async(new HttpUtils.Job<List<CollBookBean>>() {
            @Override
            public List<CollBookBean> run() throws Exception {
                JSONArray array = new JSONArray(HttpUtils.getString(UrlUtils.getUrl("/books")));
                List<CollBookBean> books = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject book = array.getJSONObject(i);
                    // Only these five fields come from the server; the chapter list is left empty
                    // and chapter count stays 0.
                    books.add(new CollBookBean(book.getString("_id"), book.getString("title"),
                            book.getString("author"), book.getString("bookStatus"),
                            book.getString("cover")));
                }
                return books;
            }
        }, new Callback<List<CollBookBean>>() {
            @Override
            public void onResult(List<CollBookBean> books) {
                // A null result is treated as a failed request, and the list then stays empty.
                if (books == null) {
                    ToastUtil.show(MainActivity.this, "书籍加载失败");
                    return;
                }
                // Books are appended to mBooks before their rows are added, which keeps positions
                // aligned.
                mBooks.addAll(books);
                for (CollBookBean book : books) {
                    // Title and author are separated by two spaces in each row.
                    adapter.add(book.getTitle() + "  " + book.getAuthor());
                }
            }
        });
    }
}
