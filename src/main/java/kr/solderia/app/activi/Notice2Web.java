/*
 * Builds a board URL from the bo_table and wr_id extras and passes it, with a fixed title, to
 * Web2Contents through the same intent.
 */
package kr.solderia.app.activi;

import android.os.Bundle;

import kr.solderia.app.tool.App2Function;

// 공지사항 (bo_table, wr_id). wr_id 가 없으면 게시판 목록
public class Notice2Web extends Web2Contents {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String wr_id = getIntent().getStringExtra("wr_id");
        // A missing wr_id becomes empty, so the URL ends in "wr_id=" rather than "wr_id=null".
        if (wr_id == null) { wr_id = ""; }
        getIntent().putExtra("goTitle", "공지사항");
        getIntent().putExtra("goUrl", App2Function.getServerUrl(this, "app2") + "/chat/web_g5_one.php?bo_table="
                + getIntent().getStringExtra("bo_table") + "&wr_id=" + wr_id);
        super.onCreate(savedInstanceState);
    }
}
