/*
 * Stores downloaded font files in a fonts folder inside the app's private files directory. init
 * must run before any other method, because every path is built from sDir.
 */
package com.dh.hhreader.manager;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 下载的字体文件，存放在应用目录 fonts 下，使用前在 Application 中 init
 */
public class FontFiles {

    private static File sDir;

    public static void init(Context context) {
        sDir = new File(context.getFilesDir(), "fonts");
    }

    /**
     * Checks by name only; a file saved under the same name counts as present whatever its
     * contents.
     */
    public static boolean exists(String name) {
        return new File(sDir, name).exists();
    }

    public static String getPath(String name) {
        return new File(sDir, name).getPath();
    }

    public static void save(String name, byte[] data) throws IOException {
        // Creates the folder on first save; exists and getPath work whether or not the folder
        // exists yet.
        sDir.mkdirs();
        // A file that already has this name is overwritten.
        try (FileOutputStream out = new FileOutputStream(new File(sDir, name))) {
            out.write(data);
        }
    }
}
