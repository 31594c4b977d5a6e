package com.game.client;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * The game's web view. A page's file input opens the system chooser for request 101, whose
 * result GameActivity.onActivityResult hands back through processFileChooser.
 */
public class GameWebView extends WebView
{
    static final int FILE_CHOOSER_RESULTCODE = 101;

    private ValueCallback<Uri[]> mFilePathCallback;

    public GameWebView(final Activity activity) {
        super(activity);
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                mFilePathCallback = filePathCallback;
                Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentIntent.setType("*/*");
                activity.startActivityForResult(Intent.createChooser(contentIntent, null),
                        FILE_CHOOSER_RESULTCODE);
                return true;
            }
        });
    }

    /** The chosen file, or null when the chooser was cancelled, goes to the page once. */
    public void processFileChooser(int resultCode, Intent data) {
        if (mFilePathCallback == null) {
            return;
        }
        Uri uri = (resultCode == Activity.RESULT_OK && data != null) ? data.getData() : null;
        mFilePathCallback.onReceiveValue(uri != null ? new Uri[] {uri} : null);
        mFilePathCallback = null;
    }
}
