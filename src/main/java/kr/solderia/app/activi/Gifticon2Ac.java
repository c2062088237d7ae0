package kr.solderia.app.activi;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kr.solderia.app.MainAc;
import kr.solderia.app.R;
import kr.solderia.app.tool.App2Function;

// 기프티콘 (서버의 게시판 페이지)
public class Gifticon2Ac extends Base2Ac {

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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_contents);

        TextView txt_page_title = (TextView) findViewById(R.id.txt_page_title);
        txt_page_title.setText("기프티콘");

        RelativeLayout lay_back = (RelativeLayout) findViewById(R.id.lay_back);
        lay_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Web2Contents.loadPage((WebView) findViewById(R.id.webView),
                App2Function.getServerUrl(this, "app2") + "/chat/web_g5_one.php?bo_table=gifticon&wr_id=1");
    }
}
