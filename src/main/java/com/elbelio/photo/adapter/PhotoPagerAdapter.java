/*
 * Pages through full-screen photos given as an array of paths, one page per path. Each page is
 * inflated when the pager asks for it, and its bitmap is loaded through Glide, scaled to fit the
 * screen. A progress bar is shown while loading and a failure text if the load fails. Images that
 * are taller than the screen at full width get their zoom range raised and are zoomed so the top
 * of the image shows first. The adapter also acts as the photo view's tap listener and finishes
 * the activity when its exit callback fires.
 */
package com.elbelio.photo.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elbelio.photo.R;
import com.elbelio.photo.iutil.DialogUtils;
import com.elbelio.photo.view.photoview.PhotoView;
import com.elbelio.photo.view.photoview.PhotoViewAttacher.TapListener;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;

/**
 * 大图浏览的ViewPager适配器
 */
public class PhotoPagerAdapter extends PagerAdapter implements TapListener {
  /**
   * The page count and the load source for each page both come from this array, so it must not be
   * null.
   */
  private String[] photoPaths;
  private LayoutInflater inflater;
  private Activity activity;

  /**
   * The activity serves as the Glide lifecycle owner, the source of the screen size, and the
   * target of finish on exit.
   */
  public PhotoPagerAdapter(String[] photoPaths, Activity activity) {
    this.photoPaths = photoPaths;
    this.activity = activity;
    inflater = LayoutInflater.from(activity);
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    // The pager passes back the object that instantiateItem returned, which is the page's root
    // layout.
    container.removeView((View) object);
  }

  @Override
  public int getCount() {
    return photoPaths.length;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {

    // The page is inflated against the container for layout params but not attached, because
    // addView below does that.
    View imageLayout = inflater.inflate(
        R.layout.pageritem_gesture_img, container,
        false);
    final TextView tvLoadFailed =(TextView) imageLayout.findViewById(R.id.tv_load_failed);
    final PhotoView imageView = (PhotoView) imageLayout
        .findViewById(R.id.image);
    final ProgressBar progressBar = (ProgressBar) imageLayout
        .findViewById(R.id.loading);
    // Both indicators start hidden; the load callbacks turn them on.
    progressBar.setVisibility(View.GONE);
    tvLoadFailed.setVisibility(View.GONE);

    // No load is started once the activity is finishing, and such a page keeps its indicators
    // hidden and shows no image.
    if (!activity.isFinishing()) {

    // The request is kept in a variable so the disk cache option can be set before asBitmap fixes
    // its type.
    DrawableTypeRequest<String> load = Glide.with(activity).load(photoPaths[position]);
      // 本地文件不使用磁盘缓存
      if(new File(photoPaths[position]).exists()){
        // A path that exists on the device is read straight from disk, so storing another copy in
        // the disk cache is skipped; other paths keep Glide's default caching.
        load.diskCacheStrategy(DiskCacheStrategy.NONE);
      }
       // Capping the decode size at the screen size keeps large photos from producing
       // full-resolution bitmaps.
       load.asBitmap()
               .override(DialogUtils.getScreenWidth(activity), DialogUtils.getScreenHeight(activity))
               .fitCenter()
               .dontAnimate()
               .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                @Override
                public void onStart() {
                  super.onStart();

                }

                @Override
                public void onLoadStarted(Drawable placeholder) {
                  super.onLoadStarted(placeholder);
                  // The spinner appears when Glide begins the request, which may come after the
                  // page is already shown.
                  progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                  super.onLoadFailed(e, errorDrawable);
                  progressBar.setVisibility(View.GONE);
                  // The failure text replaces the spinner; the photo view keeps whatever it showed
                  // before.
                  tvLoadFailed.setVisibility(View.VISIBLE);
                }

                 @SuppressLint("NewApi")
                 @Override
                 public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {

                   // Both indicators are hidden, because a successful load may follow an earlier
                   // failure shown on this page.
                   progressBar.setVisibility(View.GONE);
                   tvLoadFailed.setVisibility(View.GONE);
                   // 先换上图片再缩放，缩放才以这张图片为准（从顶部开始显示）
                   imageView.setImageBitmap(resource);
                   //长图片需要默认放大
                   if(((float) DialogUtils.getScreenWidth(activity)/resource.getWidth() * resource.getHeight()) > DialogUtils.getScreenHeight(activity)){
                       // When the image shown at full screen width is taller than the screen,
                       // scale is its height as a fraction of screen height: with a 1080x1920
                       // screen and a 1000x3000 bitmap, 1080/1000*3000 = 3240 > 1920, so scale =
                       // 3240000/1920000 = 1.6875.
                       float scale = (float)(DialogUtils.getScreenWidth(activity) * resource.getHeight())/(float)(resource.getWidth() * DialogUtils.getScreenHeight(activity));

                         // The zoom steps are set as multiples of scale, from largest to smallest,
                         // so the minimum zoom fills the screen width.
                         imageView.setMaxScale(3.0f * scale);
                         imageView.setMidScale(1.75f * scale);
                         imageView.setMinScale(scale);
                        // Zooming about point 0,0 anchors the top-left corner, so a long image
                        // opens at its top.
                        imageView.zoomTo(scale,0,0);
                   }
                 }
               });
    }


    // The same listener is set on every page, so any page's tap callbacks reach this adapter.
    imageView.setOnSingleTapConfirmed(this);
    // Index 0 puts the new page first among the container's children; the pager arranges the pages
    // itself.
    container.addView(imageLayout, 0);

    return imageLayout;
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    // The page object is the inflated view itself, so the view it was inflated from is the one
    // that matches.
    return view.equals(object);
  }

    @Override
    public void onViewTap(View view) {


    }

  @Override
  public void onOutsideTap(View view) {
  }

  @Override
  public void onExit() {
    // The exit callback closes the whole activity, whichever page is showing.
    activity.finish();
  }

  @Override
  public Parcelable saveState() {
    // Nothing is saved, so after a restore the pager rebuilds its pages from the path array.
    return null;
  }

  @Override
  public void restoreState(Parcelable state, ClassLoader loader) {

  }
}
