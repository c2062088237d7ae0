/*
 * Shows the goTitle extra in the title bar and loads goUrl in a WebView. Subclasses set both
 * extras before calling super.onCreate. The back area closes the screen.
 */
package kr.solderia.app.activi;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kr.solderia.app.MainAc;
import kr.solderia.app.R;

// 웹 페이지 보기 (goTitle, goUrl)
public class Web2Contents extends Base2Ac {

    @Override
    protected void onPause() {
        super.onPause();
        MainAc.another = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // MainAc.another is true only between onResume and onPause, the same as on the other
        // screens.
        MainAc.another = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_contents);

        TextView txt_page_title = (TextView) findViewById(R.id.txt_page_title);
        // A missing goTitle leaves the title blank.
        txt_page_title.setText(getIntent().getStringExtra("goTitle"));

        RelativeLayout lay_back = (RelativeLayout) findViewById(R.id.lay_back);
        lay_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 링크를 앱 안에서 열도록 WebViewClient 를 붙여서 로드
        WebView webView = (WebView) findViewById(R.id.webView);
        // JavaScript is enabled for every page loaded here.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("goUrl"));
    }
}
