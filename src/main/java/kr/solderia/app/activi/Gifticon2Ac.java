/*
 * Puts goTitle and goUrl into its own intent before super.onCreate, where Web2Contents reads them,
 * so the shared web screen opens one fixed board post.
 */
package kr.solderia.app.activi;

import android.os.Bundle;

import kr.solderia.app.tool.App2Function;

// 기프티콘 (서버의 게시판 페이지)
public class Gifticon2Ac extends Web2Contents {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("goTitle", "기프티콘");
        getIntent().putExtra("goUrl", App2Function.getServerUrl(this, "app2") + "/chat/web_g5_one.php?bo_table=gifticon&wr_id=1");
        super.onCreate(savedInstanceState);
    }
}
