/*
 * Shows the terms page named by the mInputUrl argument in a WebView with JavaScript enabled,
 * keeping link navigation inside the view.
 */
package kr.solderia.app.fragm;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kr.solderia.app.R;

// 약관 페이지 (mInputUrl) 를 WebView 로 보여준다
public class TermsWeb2Fr extends Fragment {

    /**
     * The empty public constructor lets the system recreate the fragment, so the URL has to come
     * through setArguments rather than a constructor.
     */
    public TermsWeb2Fr() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.terms_web_fr, container, false);

        WebView webView = (WebView) rootView.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // The arguments must have been set before the view is created.
        webView.loadUrl(getArguments().getString("mInputUrl"));

        return rootView;
    }
}
