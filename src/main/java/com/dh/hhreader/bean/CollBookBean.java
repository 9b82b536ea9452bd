/*
 * Serializable book record passed between screens in intents. The constructor takes the five
 * fields the book list supplies. Reading progress, chapter count and the chapter list are set
 * later.
 */
package com.dh.hhreader.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 书籍
 */
public class CollBookBean implements Serializable {

    /**
     * The field name matches the _id key read from the server's JSON.
     */
    private String _id;
    private String title;
    private String author;
    private String bookStatus;
    private String cover;
    private String currentChapterName;
    private String readTime;
    /**
     * Set on its own and not derived from bookChapterList, so the two can differ.
     */
    private int chaptersCount;
    /**
     * Starts as an empty list, so getBookChapters returns null only after setBookChapters is given
     * null.
     */
    private List<BookChapterBean> bookChapterList = new ArrayList<>();

    public CollBookBean(String _id, String title, String author, String bookStatus,
                        String cover) {
        this._id = _id;
        this.title = title;
        this.author = author;
        this.bookStatus = bookStatus;
        this.cover = cover;
    }

    public String get_id() {
        return _id;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getBookStatus() {
        return bookStatus;
    }

    public String getCover() {
        return cover;
    }

    public String getCurrentChapterName() {
        return currentChapterName;
    }

    public void setCurrentChapterName(String currentChapterName) {
        this.currentChapterName = currentChapterName;
    }

    public String getReadTime() {
        return readTime;
    }

    public void setReadTime(String readTime) {
        this.readTime = readTime;
    }

    public int getChaptersCount() {
        return chaptersCount;
    }

    public void setChaptersCount(int chaptersCount) {
        this.chaptersCount = chaptersCount;
    }

    public List<BookChapterBean> getBookChapters() {
        return bookChapterList;
    }

    public void setBookChapters(List<BookChapterBean> bookChapterList) {
        // Stores the given list itself, so later changes to that list show through this bean.
        this.bookChapterList = bookChapterList;
    }
}
