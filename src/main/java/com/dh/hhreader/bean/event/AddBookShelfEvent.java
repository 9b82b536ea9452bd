/*
 * Event that carries the id of a book added to the shelf.
 */
package com.dh.hhreader.bean.event;

/**
 * 书籍加入书架
 */
public class AddBookShelfEvent {

    private String bookId;

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }
}
