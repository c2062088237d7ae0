/*
 * Shows an event page in a WebView, filled by posting the event number and member number to the
 * server's web_event.php, with a progress bar for loading. It offers a close button and a "never
 * show again" button. The never button stores "Y" under pref_event_<eventSno> in the chat_event
 * preferences and appears only when eventPush is 0. Back goes to the previous screen when MainAc
 * is active; otherwise it launches MainAc and finishes. Pages can call android.callAndroid to
 * close the screen or, from a page on the app2 server's scheme and host, open an Activity class by
 * name.
 */
package kr.solderia.app.activi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import kr.solderia.app.MainAc;
import kr.solderia.app.R;
import kr.solderia.app.tool.App2Function;
import kr.solderia.app.tool.App2Log;
import kr.solderia.app.tool.AppProgress2Dialog;

import org.apache.http.util.EncodingUtils;

public class Event2Popup extends Base2Ac {
    private String mInputUrl;
    private String eventSno;
    /**
     * Defaults to 0 when the extra is missing, which keeps the never button visible.
     */
    private int eventPush;
    private WebView mWeb;
    private ProgressBar progressBar;
    private Context context;
    private RelativeLayout layNever;


    private WebView mWebView;
    private WebSettings mWebSettings;
    private AppProgress2Dialog progressDialog;
    private ProgressBar mProgressBar;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from the
     * JavaScript bridge run on that thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onPause() {
        super.onPause();
        MainAc.another = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        MainAc.another = true;
    }

    @Override
    public void onBackPressed() {
        // When MainAc is not active, this screen would otherwise be the last one, so the main
        // screen is started before finishing.
        if (MainAc.active) {
            super.onBackPressed();
        } else {
            Intent intent = new Intent(this, MainAc.class);
            startActivity(intent);
            finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_ac);
        context = this;

        Intent intent = getIntent();

        eventSno = intent.getStringExtra("eventSno");
        eventPush = intent.getIntExtra("eventPush", 0);

        mWeb = (WebView) findViewById(R.id.web1);
        progressBar = (ProgressBar) findViewById(R.id.pro);

        WebSettings set = mWeb.getSettings();
        set.setJavaScriptEnabled(true);
        set.setBuiltInZoomControls(false);

        mWeb.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWeb.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Toast.makeText(Event2Popup.this, "Loading Error ... " + description, Toast.LENGTH_SHORT).show();
            }
        });
        mWeb.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                progressBar.setProgress(newProgress);
            }
        });


        String usersno = App2Function.getMember(context, "user_sno");
        // The body is form-encoded as sno and user_sno, then sent as UTF-8 bytes with postUrl.
        String postDatas = "sno=" + eventSno + "&user_sno=" + usersno;
        mWeb.postUrl(App2Function.getServerUrl(context, "app2") + "/chat/web_event.php", EncodingUtils.getBytes(postDatas, "UTF-8"));

        mWeb.addJavascriptInterface(new AndroidBridge(), "android");

        // On Lollipop and later, HTTP content inside an HTTPS page is blocked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWeb.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        Button btnClose = (Button) findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Button btnNever = (Button) findViewById(R.id.btnNever);
        btnNever.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One key per event number, so hiding one event does not affect others.
                String option = "pref_event_" + eventSno;
                SharedPreferences.Editor editor = getSharedPreferences("chat_event", MODE_PRIVATE).edit();
                editor.putString(option, "Y");
                editor.commit();
                App2Log.i("saved");

                onBackPressed();

            }
        });
        if (eventPush == 0) btnNever.setVisibility(View.VISIBLE);
        else
            btnNever.setVisibility(View.GONE);


    }

    private class AndroidBridge {
        @JavascriptInterface
        public void callAndroid(final String arg) { // must be final
            handler.post(new Runnable() {
                public void run() {
                    // Every branch ends in finish(). A class is loaded only when the argument
                    // contains ".this" and the current page passes isServerPage. A class that is
                    // not an Activity subclass is not started.
                    if (arg.equals("FINISH")) {
                        finish();
                    } else if (arg.contains(".this") && isServerPage(mWeb.getUrl())) {
                        try {
                            Class<?> cls = Class.forName(arg);
                            if (Activity.class.isAssignableFrom(cls)) {
                                Intent intent = new Intent(context, cls);
                                context.startActivity(intent);
                            }

                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }

                        finish();
                    } else
                        finish();
                }
            });
        }
    }

    /**
     * Compares only host and scheme, both case-insensitively, against the app2 base URL; port and
     * path are ignored. A null URL or base, or a page URL without a host or scheme, returns false.
     */
    private boolean isServerPage(String url) {
        String base = App2Function.getServerUrl(context, "app2");
        if (url == null || base == null) return false;
        Uri page = Uri.parse(url);
        Uri server = Uri.parse(base);
        return page.getHost() != null && page.getScheme() != null
                && page.getHost().equalsIgnoreCase(server.getHost())
                && page.getScheme().equalsIgnoreCase(server.getScheme());
    }

    /**
     * Below 100 it updates the bar. At 100 it hides the bar and collapses it to 0x0, and
     * shouldOverrideUrlLoading later restores it.
     */
    private class webViewChrome extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (newProgress < 100) {
                mProgressBar.setProgress(newProgress);

            } else {
                mProgressBar.setVisibility(View.INVISIBLE);
                mProgressBar.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
            }
        }
    }

    class webViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            mWeb.loadData("<!doctype html><html lang=\"ko\"> <head><meta charset=\"UTF-8\"></head>" + "<body>" + getString(R.string.web_error) + "</body></html>", "text/html; charset=UTF-8", null);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            mProgressBar.setVisibility(View.VISIBLE);
            // Full width and 3 pixels high, which restores the bar after webViewChrome collapsed
            // it.
            mProgressBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3));
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // Turns JavaScript back on after each finished page and closes progressDialog if one
            // was created.
            mWebSettings.setJavaScriptEnabled(true);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            super.onPageFinished(view, url);
        }

    }


}
