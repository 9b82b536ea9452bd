/*
 * Creates the app-wide singletons once at process start. This runs before any activity can call
 * their getInstance or static methods.
 */
package com.dh.hhreader;

import android.app.Application;

import com.dh.commonutilslib.SpUtil;
import com.dh.hhreader.manager.FontFiles;
import com.dh.hhreader.manager.ReadSettings;
import com.dh.hhreader.repository.BookRepository;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SpUtil.init(this);
        ReadSettings.init(this);
        BookRepository.init(this);
        FontFiles.init(this);
    }
}
