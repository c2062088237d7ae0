/*
 * Shows one image from the image_url extra in full and closes on a tap.
 */
package kr.solderia.app.activi;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import kr.solderia.app.MainAc;
import kr.solderia.app.R;

// 사진 크게 보기 (image_url). 터치하면 닫힘
public class Photo2ViewAc extends Base2Ac {

    @Override
    protected void onPause() {
        super.onPause();
        MainAc.another = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // MainAc.another is true only between this screen's onResume and onPause.
        MainAc.another = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_view);

        ImageView imgPhoto = (ImageView) findViewById(R.id.imgPhoto);
        // Picasso loads in the background, so the view stays empty until the download finishes.
        Picasso.with(this).load(getIntent().getStringExtra("image_url")).into(imgPhoto);
        imgPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
