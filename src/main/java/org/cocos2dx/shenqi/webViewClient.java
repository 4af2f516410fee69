/*
 * Keeps every link inside the web view by loading it there and reporting the navigation as
 * handled.
 */
package org.cocos2dx.shenqi;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class webViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {// 在webview里浏览，而不是手机or其他浏览器打开。
        view.loadUrl(url);
        return true;
    }
}
