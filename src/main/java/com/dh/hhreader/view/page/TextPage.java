/*
 * Holds one catalog entry for the reader; its link also keys the cached chapter text in
 * BookRepository.
 */
package com.dh.hhreader.view.page;

/**
 * 阅读器目录中的一章
 */
public class TextPage {

    private String title;
    private final String link;

    public TextPage(String title, String link) {
        this.title = title;
        this.link = link;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }
}
