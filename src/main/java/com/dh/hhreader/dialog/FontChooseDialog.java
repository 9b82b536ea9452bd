/*
 * Shows a single-choice list of fonts and reports the chosen key through the callback. The system
 * font is reported at once. Other fonts are reported only once their file exists locally; if it is
 * missing, it is first downloaded from the server under a loading dialog.
 */
package com.dh.hhreader.dialog;

import android.content.Context;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dh.commonlibrary.utils.LoadingDialogUtil;
import com.dh.commonutilslib.ToastUtil;
import com.dh.hhreader.manager.FontFiles;
import com.dh.hhreader.manager.ReadSettings;
import com.dh.hhreader.utils.HttpUtils;
import com.dh.hhreader.utils.UrlUtils;
import com.dh.mysharelib.callback.Callback;

import java.util.Arrays;

/**
 * 选择字体，字体文件不在本地时先从服务器下载
 */
public class FontChooseDialog {

    /**
     * NAMES and KEYS are parallel arrays: the index of the tapped name picks the key at the same
     * index.
     */
    private static final String[] NAMES = {"系统字体", "思源宋体", "思源黑体"};
    private static final String[] KEYS = {"system", "fontSYST", "fontSYHT"};

    private final Context mContext;
    private Callback<String> mCallback;

    public FontChooseDialog(Context context) {
        mContext = context;
    }

    public void setCallback(Callback<String> callback) {
        mCallback = callback;
    }

    public void show() {
        // indexOf gives -1 when the stored font key is not in KEYS.
        int selected = Arrays.asList(KEYS).indexOf(ReadSettings.getInstance().getFontType());
        new MaterialDialog.Builder(mContext)
                .title("选择字体")
                .items(NAMES)
                .itemsCallbackSingleChoice(selected, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which,
                                               CharSequence text) {
                        choose(KEYS[which]);
                        // Returning true lets the tapped item become the checked one.
                        return true;
                    }
                })
                .show();
    }

    private void choose(final String key) {
        // The local file name is the key with a txsc prefix, and the same name is used in the
        // download path.
        final String file = "txsc" + key;
        // The system font needs no file, so only the other keys can start a download.
        if ("system".equals(key) || FontFiles.exists(file)) {
            mCallback.onResult(key);
            return;
        }
        // Shown before the request and dismissed in the callback for both outcomes.
        LoadingDialogUtil.show(mContext);
        HttpUtils.async(new HttpUtils.Job<Boolean>() {
            @Override
            public Boolean run() throws Exception {
                FontFiles.save(file, HttpUtils.get(UrlUtils.getUrl("/fonts/" + file)));
                return true;
            }
        }, new Callback<Boolean>() {
            @Override
            public void onResult(Boolean saved) {
                LoadingDialogUtil.dismiss();
                // The job returns true only after the save completes, so a null result means the
                // download or the write failed and the font is not applied.
                if (saved != null) {
                    mCallback.onResult(key);
                } else {
                    ToastUtil.show(mContext, "字体下载失败");
                }
            }
        });
    }
}
