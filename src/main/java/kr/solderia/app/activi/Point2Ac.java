/*
 * Hosts the coin-history list fragment under a title bar whose back area closes the screen.
 * MainAc.another is true while it is resumed.
 */
package kr.solderia.app.activi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kr.solderia.app.MainAc;
import kr.solderia.app.R;
import kr.solderia.app.fragm.Fragment2PointList;

// 코인 내역
public class Point2Ac extends Base2Ac {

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
        setContentView(R.layout.point_ac);

        TextView txt_page_title = (TextView) findViewById(R.id.txt_page_title);
        txt_page_title.setText("코인 내역");

        RelativeLayout lay_back = (RelativeLayout) findViewById(R.id.lay_back);
        lay_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragmentContainer);
        // After recreation the fragment manager restores the existing fragment into
        // fragmentContainer, so a new one is added only on first creation; adding it every time
        // would stack two lists.
        if (fragment == null) {
            fragment = new Fragment2PointList();
            fm.beginTransaction()
                    .add(R.id.fragmentContainer, fragment)
                    .commit();
        }
    }
}
