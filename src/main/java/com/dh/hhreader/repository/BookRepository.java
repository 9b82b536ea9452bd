/*
 * Stores the bookshelf, each book's chapter list, the last reading position and downloaded chapter
 * text in one SQLite database with four tables, behind a process-wide singleton. Writes to keyed
 * tables go through replace, so saving the same key again overwrites the row instead of failing.
 * The chapter list has no key, so it is rewritten as a whole inside a transaction. getInstance
 * returns null until init has run, and the page loader calls it to read records and cached chapter
 * content.
 */
package com.dh.hhreader.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dh.hhreader.bean.BookChapterBean;
import com.dh.hhreader.bean.CollBookBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 书架、目录、阅读记录与章节内容缓存，使用前在 Application 中 init
 */
public class BookRepository extends SQLiteOpenHelper {

    /**
     * Set only by init; each init call builds a new helper and replaces the old reference.
     */
    private static BookRepository sInstance;

    private BookRepository(Context context) {
        super(context, "books.db", null, 1);
    }

    public static void init(Context context) {
        sInstance = new BookRepository(context);
    }

    public static BookRepository getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Keys decide what replace overwrites: books by _id, records by book_id and contents by
        // chapter link. Chapters has no key, so only the delete in saveBookChapters keeps
        // duplicates out.
        db.execSQL("CREATE TABLE books (_id TEXT PRIMARY KEY, title TEXT, author TEXT,"
                + " status TEXT, cover TEXT, read_time TEXT)");
        db.execSQL("CREATE TABLE chapters (book_id TEXT, position INTEGER, name TEXT, link TEXT)");
        db.execSQL("CREATE TABLE records (book_id TEXT PRIMARY KEY, chapter INTEGER, page INTEGER)");
        db.execSQL("CREATE TABLE contents (link TEXT PRIMARY KEY, content TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void saveCollBook(CollBookBean book) {
        ContentValues values = new ContentValues();
        values.put("_id", book.get_id());
        values.put("title", book.getTitle());
        values.put("author", book.getAuthor());
        values.put("status", book.getBookStatus());
        values.put("cover", book.getCover());
        values.put("read_time", book.getReadTime());
        replace("books", values);
    }

    public boolean isCollected(String bookId) {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "books", "_id = ?",
                new String[]{bookId}) > 0;
    }

    /**
     * Expects every chapter in the list to belong to one book, since only the first one's book id
     * is cleared; an empty list returns early and leaves stored chapters untouched.
     */
    public void saveBookChapters(List<BookChapterBean> chapters) {
        if (chapters.isEmpty()) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Delete and inserts share one transaction, so if an insert throws, endTransaction
            // runs without setTransactionSuccessful and the old list stays in place.
            db.delete("chapters", "book_id = ?", new String[]{chapters.get(0).getBookId()});
            for (int i = 0; i < chapters.size(); i++) {
                ContentValues values = new ContentValues();
                values.put("book_id", chapters.get(i).getBookId());
                // The list index is stored as position, and getBookChapters orders by it, so
                // chapters come back in the order they were saved.
                values.put("position", i);
                values.put("name", chapters.get(i).getName());
                values.put("link", chapters.get(i).getLink());
                db.insert("chapters", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<BookChapterBean> getBookChapters(String bookId) {
        List<BookChapterBean> chapters = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("chapters", new String[]{"name", "link"},
                "book_id = ?", new String[]{bookId}, null, null, "position")) {
            while (c.moveToNext()) {
                chapters.add(new BookChapterBean(bookId, c.getString(0), c.getString(1)));
            }
        }
        return chapters;
    }

    /**
     * Overwrites the previous record for the book, so each book keeps exactly one position.
     */
    public void saveRecord(String bookId, int chapter, int page) {
        ContentValues values = new ContentValues();
        values.put("book_id", bookId);
        values.put("chapter", chapter);
        values.put("page", page);
        replace("records", values);
    }

    /**
     * 阅读记录 {章节, 页}，没有记录时为 null
     */
    public int[] getRecord(String bookId) {
        try (Cursor c = getReadableDatabase().query("records", new String[]{"chapter", "page"},
                "book_id = ?", new String[]{bookId}, null, null, null)) {
            return c.moveToFirst() ? new int[]{c.getInt(0), c.getInt(1)} : null;
        }
    }

    public void saveChapterContent(String link, String content) {
        ContentValues values = new ContentValues();
        values.put("link", link);
        values.put("content", content);
        replace("contents", values);
    }

    /**
     * 缓存的章节内容，未缓存时为 null
     */
    public String getChapterContent(String link) {
        try (Cursor c = getReadableDatabase().query("contents", new String[]{"content"},
                "link = ?", new String[]{link}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Insert that replaces any row with the same primary key, so the save methods work for both
     * new and existing rows.
     */
    private void replace(String table, ContentValues values) {
        getWritableDatabase().insertWithOnConflict(table, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }
}
