/*
 * Pairs a text colour with a background colour for each theme; PageLoader paints the background
 * and derives body, title and tip colours from the font colour.
 */
package com.dh.hhreader.view.page;

/**
 * 阅读背景主题
 */
public enum PageStyle {
    WHITE(0xFF333333, 0xFFFFFFFF),
    YELLOW(0xFF3E3A33, 0xFFF5EBD0),
    GREEN(0xFF2E3B30, 0xFFCCE8CF),
    NIGHT(0xFF8A8A8A, 0xFF121212);

    private final int fontColor;
    private final int bgColor;

    PageStyle(int fontColor, int bgColor) {
        this.fontColor = fontColor;
        this.bgColor = bgColor;
    }

    public int getFontColor() {
        return fontColor;
    }

    public int getBgColor() {
        return bgColor;
    }
}
