package com.dh.hhreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.dh.hhreader.activity.ReadActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import xyz.tongxiao.txsc.R;

public class ReadActivityTest extends ReaderTestBase {

    @Test
    public void opensBookFromServer() {
        ReadActivity activity = open(book("1"), false, -1).get();
        assertEquals("山间小镇", ((TextView) activity.findViewById(R.id.tv_book_name)).getText());
        assertEquals("林白", ((TextView) activity.findViewById(R.id.tv_book_author)).getText());
        assertEquals("连载中", ((TextView) activity.findViewById(R.id.tv_book_status)).getText());
        String page = waitForPage(activity, "清晨，山间起了大雾。");
        System.out.println(page);
    }

    @Test
    public void closesWithoutBook() {
        ActivityController<ReadActivity> controller =
                Robolectric.buildActivity(ReadActivity.class, new Intent()).create();
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }
}
