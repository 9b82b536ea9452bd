/*
 * Selects how PageView animates a turn: SIMULATION folds the page over, while SLIDE shifts both
 * pages sideways.
 */
package com.dh.hhreader.view.page;

/**
 * 翻页动画：仿真、滑动
 */
public enum PageMode {
    SIMULATION, SLIDE
}
