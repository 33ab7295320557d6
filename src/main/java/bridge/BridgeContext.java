package bridge;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

/**
 * What every bridge shares: the WebView that hosts the page and the main thread it runs on.
 */
public class BridgeContext {

    private final WebView webView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BridgeContext(WebView webView) {
        this.webView = webView;
    }

    public WebView getWebView() {
        return webView;
    }

    public void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /** Runs the script in the page; the WebView is touched only on the main thread. */
    public void evaluate(final String script) {
        post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }
}
