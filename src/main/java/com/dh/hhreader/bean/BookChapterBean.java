/*
 * Serializable chapter entry that holds its book id, display name and the link used to fetch and
 * cache its content.
 */
package com.dh.hhreader.bean;

import java.io.Serializable;

/**
 * 目录中的一章
 */
public class BookChapterBean implements Serializable {

    private String bookId;
    private String name;
    private String link;

    public BookChapterBean(String bookId, String name, String link) {
        this.bookId = bookId;
        this.name = name;
        this.link = link;
    }

    public String getBookId() {
        return bookId;
    }

    public String getName() {
        return name;
    }

    public String getLink() {
        return link;
    }
}
