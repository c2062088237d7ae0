/*
 * Pages through a list of image URLs passed as imgArray, starting at imgPosition. The adapter
 * builds one ImageView per page on demand and removes it when the pager discards that page, with
 * each view serving as its own page key. Like the other viewer screens, it keeps MainAc.another
 * true while resumed.
 */
package kr.solderia.app.activi;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import kr.solderia.app.MainAc;
import kr.solderia.app.R;

// 사진 여러장 넘겨 보기 (imgArray, imgPosition)
public class Photo2ViewPager extends Base2Ac {

    private ArrayList<String> imgArray;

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
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_view_pager);

        // The extra must be a serialized ArrayList of URL strings; the cast is unchecked, so a
        // wrong element type fails only when that page is loaded.
        imgArray = (ArrayList<String>) getIntent().getSerializableExtra("imgArray");

        ViewPager photoPager = (ViewPager) findViewById(R.id.photoPager);
        photoPager.setAdapter(new PhotoAdapter());
        // Called after setAdapter so the position applies to a filled pager; e.g. imgPosition 2
        // with five images opens on the third.
        photoPager.setCurrentItem(getIntent().getIntExtra("imgPosition", 0));
    }

    private class PhotoAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return imgArray.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the key, so an identity comparison is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(Photo2ViewPager.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Picasso.with(Photo2ViewPager.this).load(imgArray.get(position)).into(imageView);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the ImageView made in instantiateItem, so removing it frees that page.
            container.removeView((View) object);
        }
    }
}
