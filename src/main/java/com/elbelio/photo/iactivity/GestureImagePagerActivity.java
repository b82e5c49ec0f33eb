/*
 * Full-screen pager for the image paths passed in intent_images. It starts at intent_position,
 * shows a circle indicator for the current page, and closes on the back key.
 */
package com.elbelio.photo.iactivity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.elbelio.photo.R;
import com.elbelio.photo.adapter.PhotoPagerAdapter;
import com.elbelio.photo.view.viewpagerindicator.CirclePageIndicator;
import com.elbelio.photo.view.viewpagerindicator.HackyViewPager;

public class GestureImagePagerActivity extends BaseActivityForPrivacy {

	private HackyViewPager viewPager;
	private boolean canOperate;

	private CirclePageIndicator indicator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The full-screen window flag is added before the layout is set.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_gesture_img_paper);
		Bundle bundle = getIntent().getExtras();
		String[] urls = bundle.getStringArray("intent_images");
		canOperate = bundle.getBoolean("intent_is_can_operation", false);
		// The position is not checked against the array.
		int pos = bundle.getInt("intent_position", 0);
		viewPager = (HackyViewPager) findViewById(R.id.pager);
		PhotoPagerAdapter adapter = new PhotoPagerAdapter(urls,GestureImagePagerActivity.this);
		viewPager.setAdapter(adapter);
		// The start page is applied to both the pager and the indicator so they begin on the same
		// page.
		viewPager.setCurrentItem(pos);
		indicator = (CirclePageIndicator)findViewById(R.id.indicator);
		indicator.setViewPager(viewPager);
		indicator.setCurrentItem(pos);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back key-down finishes the activity; repeats from a held key fall through
		// to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
