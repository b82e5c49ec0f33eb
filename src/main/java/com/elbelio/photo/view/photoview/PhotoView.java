/*
 * Zoomable image view whose drawn matrix is a fit-center base matrix followed by a user matrix.
 * The base is recomputed when the drawable or size changes; the user matrix collects pinch,
 * double-tap and drag changes. Every change goes through applyMatrix, which rebuilds the combined
 * matrix via getDisplayRect, corrects the translation and installs the result. Touches feed a
 * scale detector and then a gesture detector, and the view switches whether its parent may
 * intercept, so a paging parent can still swipe when the image sits at an edge.
 */
package com.elbelio.photo.view.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * 可缩放图片：双指缩放、双击在最小/中等/最大倍数间切换、放大后拖动。
 * 显示矩阵 = 居中适配的基础矩阵 + 用户缩放平移矩阵
 */
public class PhotoView extends ImageView {
    /**
     * Tolerance for comparing the current scale with the preset levels, since repeated postScale
     * calls leave small float errors.
     */
    private static final float EPSILON = 0.01f;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    /**
     * Written only by getDisplayRect, so getDisplayRect must run right before setImageMatrix.
     */
    private final Matrix drawMatrix = new Matrix();
    private final RectF displayRect = new RectF();
    /**
     * Scratch array reused by getScale.
     */
    private final float[] values = new float[9];
    private float minScale = 1f;
    private float midScale = 1.75f;
    private float maxScale = 3f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private PhotoViewAttacher.TapListener tapListener;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                float factor = detector.getScaleFactor();
                // The factor is clamped so the result lands exactly on the limit; for example,
                // scale 2.5 with factor 1.5 and max 3 becomes factor 1.2.
                if (scale * factor > maxScale) {
                    factor = maxScale / scale;
                } else if (scale * factor < minScale) {
                    factor = minScale / scale;
                }
                suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Scrolls are ignored during a pinch, so moving the two-finger focus is not also
                // applied as a drag.
                if (scaleDetector.isInProgress()) {
                    return false;
                }
                // Scroll distances are previous minus current position, so they are negated to
                // move the image with the finger.
                suppMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                // 拖到左右边缘后继续同向拖动时，交给ViewPager翻页
                RectF rect = getDisplayRect();
                ViewParent parent = getParent();
                // rect.left >= 0 means the left edge is already visible, so a further drag to the
                // right (distanceX < 0) shows nothing new and the parent may intercept and page;
                // the right edge mirrors this.
                if (rect != null && parent != null
                        && ((rect.left >= 0 && distanceX < 0) || (rect.right <= getWidth() && distanceX > 0))) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float scale = getScale();
                float target;
                // Cycles through the levels: below mid goes to mid, below max goes to max,
                // otherwise back to min; with the defaults, 1 goes to 1.75, then to 3, then back
                // to 1.
                if (scale < midScale - EPSILON) {
                    target = midScale;
                } else if (scale < maxScale - EPSILON) {
                    target = maxScale;
                } else {
                    target = minScale;
                }
                zoomTo(target, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (tapListener == null) {
                    return false;
                }
                RectF rect = getDisplayRect();
                if (rect != null && rect.contains(e.getX(), e.getY())) {
                    tapListener.onViewTap(PhotoView.this);
                } else {
                    tapListener.onOutsideTap(PhotoView.this);
                }
                // 未放大时单击退出
                if (getScale() <= minScale + EPSILON) {
                    tapListener.onExit();
                }
                return true;
            }
        });
    }

    public void setMinScale(float minScale) {
        this.minScale = minScale;
    }

    public void setMidScale(float midScale) {
        this.midScale = midScale;
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    public void setOnSingleTapConfirmed(PhotoViewAttacher.TapListener listener) {
        this.tapListener = listener;
    }

    /**
     * 以(focalX, focalY)为中心缩放到scale倍（相对居中适配的大小）
     */
    public void zoomTo(float scale, float focalX, float focalY) {
        // The factor is relative to the current user scale; for example, going from 1.75 to 3
        // gives about 1.714.
        float factor = scale / getScale();
        suppMatrix.postScale(factor, factor, focalX, focalY);
        applyMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView的构造过程中也会调用这里，此时字段还未初始化
        if (baseMatrix != null) {
            updateBaseMatrix();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBaseMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        ViewParent parent = getParent();
        if (parent != null) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // 图片比视图宽（可左右拖动）时先不让ViewPager拦截
                RectF rect = getDisplayRect();
                // On down, the parent is blocked only when the image is more than one pixel wider
                // than the view and can therefore be dragged sideways; otherwise the parent can
                // swipe at once.
                parent.requestDisallowInterceptTouchEvent(rect != null && rect.width() > getWidth() + 1);
            } else if (ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                // A second finger always blocks the parent so the pinch is not taken over.
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
        scaleDetector.onTouchEvent(ev);
        gestureDetector.onTouchEvent(ev);
        // Always true, so this view keeps receiving the whole gesture.
        return true;
    }

    private float getScale() {
        // The user matrix only receives uniform postScale and translations, so its X scale is the
        // zoom relative to fit-center.
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private void updateBaseMatrix() {
        Drawable d = getDrawable();
        if (d == null || getWidth() == 0 || getHeight() == 0
                || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        // CENTER scales uniformly to fit and centers; the user matrix is kept, so the current zoom
        // is reapplied on top of the new base.
        baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        applyMatrix();
    }

    /**
     * 修正平移（图片小于视图时居中，大于视图时不留空边），再设置到ImageView
     */
    private void applyMatrix() {
        RectF rect = getDisplayRect();
        if (rect != null && getWidth() > 0) {
            float dx = fixOffset(rect.left, rect.right, getWidth());
            float dy = fixOffset(rect.top, rect.bottom, getHeight());
            // The correction goes into the user matrix; the second getDisplayRect call rebuilds
            // drawMatrix with it before it is installed.
            suppMatrix.postTranslate(dx, dy);
            getDisplayRect();
        }
        setImageMatrix(drawMatrix);
    }

    /**
     * Examples in a 500-pixel view: image span 0..300 gives 100 (centered); 50..850 gives -50 (no
     * gap at the start); -400..400 gives 100 (no gap at the end).
     */
    private static float fixOffset(float start, float end, int viewSize) {
        if (end - start <= viewSize) {
            return (viewSize - (end - start)) / 2 - start;
        } else if (start > 0) {
            return -start;
        } else if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }

    /**
     * 图片当前在视图中的显示区域；同时刷新drawMatrix
     */
    private RectF getDisplayRect() {
        // drawMatrix is rebuilt even when there is no drawable; the returned rectangle is a shared
        // object overwritten by the next call.
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        Drawable d = getDrawable();
        if (d == null) {
            return null;
        }
        displayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        drawMatrix.mapRect(displayRect);
        return displayRect;
    }
}
