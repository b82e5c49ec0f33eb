/*
 * Shows a full-screen ad image and then closes itself. The picture URL and the target URL arrive
 * as intent extras. Glide loads the picture sized to the screen. If the load fails, the activity
 * closes at once. If it succeeds, a fade-in starts, and its end also closes the activity. Taps are
 * wired only once the image is ready: tapping the picture closes the page and opens
 * WebViewActivity with the target URL, and tapping the skip area just closes it. Every exit goes
 * through finishGuide, and every key is swallowed while the page is shown.
 */
package com.elbelio.photo.iactivity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elbelio.photo.R;
import com.elbelio.photo.iutil.DialogUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * 引导页
 */
public class GuideActivity extends BaseActivityForPrivacy {

    private ImageView guideImage;
    private LinearLayout skipLayout;
    // 广告图片地址和跳转网页地址
    private String advPicUrl;
    /**
     * Read once in onCreate and used later only by the image click handler, so it must be set
     * before the image finishes loading.
     */
    private String targetUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 全屏（去除状态栏）
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // 布局不受屏幕边界限制
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // Both window flags are added before the layout is inflated, so the first layout pass
        // already uses the whole screen.
        setContentView(R.layout.activity_guide);

        guideImage = (ImageView) findViewById(R.id.iv_guide);
        skipLayout = (LinearLayout) findViewById(R.id.ll_skip_adv);

        // 获取图片地址以及网页地址
        advPicUrl = getIntent().getStringExtra("intent_adv_pic");
        targetUrl = getIntent().getStringExtra("intent_url");
        // Skips the image request when the activity is already finishing, so no load listener can
        // fire on a page that is closing.
        if (!isFinishing()) {
            // The bitmap is capped at the screen width and height reported by DialogUtils and
            // scaled with fitCenter, so the whole image fits while keeping its aspect ratio.
            Glide.with(mContext)
                    .load(advPicUrl)
                    .asBitmap()
                    .fitCenter()
                    .dontAnimate()
                    .override(DialogUtils.getScreenWidth(mContext), DialogUtils.getScreenHeight(mContext))
                    .listener(new RequestListener<String, Bitmap>() {
                        @Override
                        public boolean onException(Exception e,
                                                   String model,
                                                   Target<Bitmap> target,
                                                   boolean isFirstResource) {
                            // 图片加载失败就直接结束Activity
                            finishGuide();
                            // Returning false leaves Glide's own failure handling for the target
                            // in place after the activity has been asked to finish.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource,
                                                       String model,
                                                       Target<Bitmap> target,
                                                       boolean isFromMemoryCache,
                                                       boolean isFirstResource) {
                            // 图片加载完成后开启渐显动画，动画结束后退出
                            startFadeIn();
                            // 添加图片点击事件
                            guideImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finishGuide();
                                    // finishGuide runs first and WebViewActivity is then started
                                    // from the finishing activity; targetUrl is passed through
                                    // unchanged, including when the extra was absent.
                                    Intent intent = new Intent(mContext, WebViewActivity.class);
                                    // 跳转对应的url
                                    intent.putExtra("intent_url", targetUrl);
                                    startActivity(intent);
                                }
                            });

                            // 添加点击“跳过”的事件
                            skipLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finishGuide();
                                }
                            });
                            // Returning false lets Glide still set the bitmap into guideImage, the
                            // same view whose fade-in was just started.
                            return false;
                        }
                    })
                    .into(guideImage);
        }
    }

    /**
     * 屏蔽按键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 屏蔽所有按键
        return true;
    }

    /**
     * 图片显示的渐变动画
     */
    private void startFadeIn() {
        // The listener is attached right after startAnimation and still receives the end, because
        // the animation only advances on later frames.
        Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.guide_fade_in);
        guideImage.startAnimation(fadeInAnimation);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // 动画结束后退出
                finishGuide();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * 退出引导页
     */
    private void finishGuide() {
        // overridePendingTransition(0, 0) right after finish removes the exit animation, so the
        // guide disappears without a transition.
        finish();
        overridePendingTransition(0, 0);
    }
}
