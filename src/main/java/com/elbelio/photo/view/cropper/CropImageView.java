/*
 * Shows an image scaled to fit and centered, with a crop frame of fixed aspect ratio over it. The
 * frame is stored in image pixel coordinates and is converted with scale and offset only for
 * drawing and hit testing. setDrawable records the source size and clears the frame; layoutFrame
 * then recomputes the fit transform and, once the view has a size, places a centered frame. A
 * touch-down picks a corner or the interior, and each move resizes the frame about the opposite
 * corner or moves it, always clamped to the image. getCropImage cuts the frame region out of the
 * source at full resolution.
 */
package com.elbelio.photo.view.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elbelio.photo.R;

/**
 * 图片裁剪控件：图片居中适配显示，上面是固定宽高比的裁剪框，
 * 拖动框内移动裁剪框，拖动四角等比缩放。裁剪框以图片自身的像素坐标保存。
 */
public class CropImageView extends View {
    /**
     * Corner modes are 0 to 3, in the order of hitTest's corner array, so MOVE must stay above 3
     * and NONE below 0 for the range checks in onTouchEvent to hold.
     */
    private static final int NONE = -1;
    private static final int MOVE = 4;

    private final Paint maskPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Half-width of the square hit area around each corner, in view pixels; a quarter of it is the
     * half-size of the drawn corner handles.
     */
    private final float touchRadius;
    /**
     * Minimum length, in view pixels, of the frame's shorter side; resizeFrame converts it to
     * image pixels.
     */
    private final float minFrameSize;

    private Drawable drawable;
    private int srcWidth;
    private int srcHeight;
    private int cropWidth;
    private int cropHeight;
    // 适配变换：视图坐标 = 图片坐标 * scale + offset
    private float scale;
    private float offsetX;
    private float offsetY;
    // 裁剪框（图片坐标），布局完成前为null
    private RectF frame;

    // 拖动状态：0左上 1右上 2右下 3左下 为拖角，MOVE为移动
    private int mode = NONE;
    private float lastX;
    private float lastY;
    /**
     * Dragged corner position in image coordinates, accumulated from raw finger movement rather
     * than read back from the clamped frame, so the finger can go past a limit and the frame
     * follows again once it comes back.
     */
    private float cornerX;
    private float cornerY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        touchRadius = 24 * density;
        minFrameSize = 48 * density;
        maskPaint.setColor(getResources().getColor(R.color.mask_dark));
        framePaint.setColor(getResources().getColor(R.color.white));
        framePaint.setStrokeWidth(2 * density);
    }

    /**
     * 设置要裁剪的图片和裁剪宽高（决定裁剪框的比例和初始大小，放不下时等比缩小）
     */
    public void setDrawable(Drawable d, int cropWidth, int cropHeight) {
        drawable = d;
        // Bitmap pixel size is preferred because a BitmapDrawable's intrinsic size is scaled for
        // screen density, while the frame and the crop must use real bitmap pixels.
        if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
            srcWidth = ((BitmapDrawable) d).getBitmap().getWidth();
            srcHeight = ((BitmapDrawable) d).getBitmap().getHeight();
        } else {
            srcWidth = d.getIntrinsicWidth();
            srcHeight = d.getIntrinsicHeight();
        }
        // Bounds equal to the source size, so the canvas transforms in onDraw and getCropImage map
        // image pixel coordinates directly.
        d.setBounds(0, 0, srcWidth, srcHeight);
        this.cropWidth = cropWidth;
        this.cropHeight = cropHeight;
        // A null frame makes layoutFrame place a new centered frame for this image and ratio; if
        // the view has no size yet, this happens on the first onSizeChanged.
        frame = null;
        layoutFrame();
        invalidate();
    }

    /**
     * 取裁剪框内的图片（图片自身分辨率）；可在后台线程调用
     */
    public Bitmap getCropImage() {
        Drawable d = drawable;
        if (d == null) {
            return null;
        }
        Rect r = new Rect();
        // Drawable and frame are read into locals once, so the rest of the method works with a
        // single reference to each.
        RectF f = frame;
        if (f != null && getWidth() > 0) {
            // Rounds the frame to whole pixels and clips it to the image bounds.
            new RectF(f).round(r);
            r.intersect(0, 0, srcWidth, srcHeight);
        } else {
            // 还没布局：按裁剪比例取中间最大的一块
            float ratio = (float) cropWidth / cropHeight;
            int w = srcWidth;
            int h = srcHeight;
            // For example, a 4000x3000 source with a 1:1 crop is wider than the ratio, so w
            // becomes 3000 and the region is (500, 0, 3500, 3000).
            if ((float) srcWidth / srcHeight > ratio) {
                w = Math.round(srcHeight * ratio);
            } else {
                h = Math.round(srcWidth / ratio);
            }
            r.set((srcWidth - w) / 2, (srcHeight - h) / 2, (srcWidth - w) / 2 + w, (srcHeight - h) / 2 + h);
        }
        // An empty region returns null instead of asking Bitmap.createBitmap for a zero-size
        // bitmap, which it rejects.
        if (r.width() <= 0 || r.height() <= 0) {
            return null;
        }
        if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
            // Bitmap drawables are cut straight from their bitmap; other drawables are rendered
            // into a new ARGB bitmap, shifted so that the region's top-left corner lands at the
            // origin.
            return Bitmap.createBitmap(((BitmapDrawable) d).getBitmap(), r.left, r.top, r.width(), r.height());
        }
        Bitmap out = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.translate(-r.left, -r.top);
        d.draw(canvas);
        return out;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutFrame();
    }

    /**
     * 计算适配变换；第一次布局时把裁剪框放在图片中间
     */
    private void layoutFrame() {
        // Does nothing until both the view and the image have a positive size; setDrawable and
        // onSizeChanged both call it, so whichever runs last does the work.
        if (drawable == null || getWidth() == 0 || getHeight() == 0 || srcWidth <= 0 || srcHeight <= 0) {
            return;
        }
        // Fit-center transform: a 1000x500 view and a 4000x3000 image give scale min(0.25, 0.1667)
        // = 0.1667, a displayed size of 666.7x500, offsetX 166.7 and offsetY 0.
        scale = Math.min((float) getWidth() / srcWidth, (float) getHeight() / srcHeight);
        offsetX = (getWidth() - srcWidth * scale) / 2;
        offsetY = (getHeight() - srcHeight * scale) / 2;
        // An existing frame is kept across size changes because it is in image coordinates; only
        // the transform changes.
        if (frame == null) {
            // k shrinks the requested crop size, taken as view pixels, until it fits the displayed
            // image, and never enlarges it. With scale 0.1667 and a 600x600 crop, k = min(1, 1.11,
            // 0.833) = 0.833, so fw = fh = 3000 image pixels, centered.
            float k = Math.min(1f, Math.min(srcWidth * scale / cropWidth, srcHeight * scale / cropHeight));
            float fw = cropWidth * k / scale;
            float fh = cropHeight * k / scale;
            frame = new RectF((srcWidth - fw) / 2, (srcHeight - fh) / 2, (srcWidth + fw) / 2, (srcHeight + fh) / 2);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawable == null || frame == null) {
            return;
        }
        canvas.save();
        // The fit transform is applied to the canvas, so the drawable's image-pixel bounds land
        // where the image is shown.
        canvas.translate(offsetX, offsetY);
        canvas.scale(scale, scale);
        drawable.draw(canvas);
        canvas.restore();

        RectF v = toView(frame);
        // 框外半透明遮罩
        canvas.drawRect(0, 0, getWidth(), v.top, maskPaint);
        canvas.drawRect(0, v.bottom, getWidth(), getHeight(), maskPaint);
        canvas.drawRect(0, v.top, v.left, v.bottom, maskPaint);
        canvas.drawRect(v.right, v.top, getWidth(), v.bottom, maskPaint);
        // 边框和四角
        framePaint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(v, framePaint);
        framePaint.setStyle(Paint.Style.FILL);
        float c = touchRadius / 4;
        canvas.drawRect(v.left - c, v.top - c, v.left + c, v.top + c, framePaint);
        canvas.drawRect(v.right - c, v.top - c, v.right + c, v.top + c, framePaint);
        canvas.drawRect(v.right - c, v.bottom - c, v.right + c, v.bottom + c, framePaint);
        canvas.drawRect(v.left - c, v.bottom - c, v.left + c, v.bottom + c, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (frame == null) {
            // Before layout no gesture is consumed, so the parent receives it.
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // When nothing is hit, returning false on down means this view gets no further
                // events of the gesture.
                mode = hitTest(x, y);
                lastX = x;
                lastY = y;
                if (mode >= 0 && mode < MOVE) {
                    cornerX = (mode == 1 || mode == 2) ? frame.right : frame.left;
                    cornerY = (mode == 2 || mode == 3) ? frame.bottom : frame.top;
                }
                return mode != NONE;
            case MotionEvent.ACTION_MOVE:
                // Finger movement converted from view pixels to image pixels.
                float dx = (x - lastX) / scale;
                float dy = (y - lastY) / scale;
                lastX = x;
                lastY = y;
                if (mode == MOVE) {
                    moveFrame(dx, dy);
                } else if (mode != NONE) {
                    cornerX += dx;
                    cornerY += dy;
                    resizeFrame();
                }
                invalidate();
                return true;
            // Up, cancel and any other action, including a second finger going down, end the drag.
            default:
                mode = NONE;
                return true;
        }
    }

    private int hitTest(float x, float y) {
        RectF v = toView(frame);
        // Corner order matches the mode numbering (0 top-left, 1 top-right, 2 bottom-right, 3
        // bottom-left); corners are tested before the interior, so a touch near a corner inside
        // the frame resizes instead of moving.
        float[][] corners = {{v.left, v.top}, {v.right, v.top}, {v.right, v.bottom}, {v.left, v.bottom}};
        for (int i = 0; i < 4; i++) {
            if (Math.abs(x - corners[i][0]) <= touchRadius && Math.abs(y - corners[i][1]) <= touchRadius) {
                return i;
            }
        }
        return v.contains(x, y) ? MOVE : NONE;
    }

    private void moveFrame(float dx, float dy) {
        // The delta is clamped so the frame stays inside the image; for example, with frame.left
        // 10 and dx -30, dx becomes -10.
        dx = Math.max(-frame.left, Math.min(dx, srcWidth - frame.right));
        dy = Math.max(-frame.top, Math.min(dy, srcHeight - frame.bottom));
        frame.offset(dx, dy);
    }

    /**
     * 以对角为固定点，按拖动的角的位置等比缩放裁剪框，不超出图片
     */
    private void resizeFrame() {
        // Width is the larger of the horizontal drag distance and the vertical distance times the
        // ratio, so dragging along either axis grows the frame. It is then clamped between a
        // minimum and the room left from the anchor to the image edges. For example, with ratio 2,
        // anchor (100, 100), corner (250, 200) and a 1000x600 image: w = max(150, 200) = 200, maxW
        // = min(900, 1000), h = 100.
        boolean right = mode == 1 || mode == 2;
        boolean bottom = mode == 2 || mode == 3;
        float anchorX = right ? frame.left : frame.right;
        float anchorY = bottom ? frame.top : frame.bottom;
        float ratio = (float) cropWidth / cropHeight;
        float w = Math.max(right ? cornerX - anchorX : anchorX - cornerX,
                (bottom ? cornerY - anchorY : anchorY - cornerY) * ratio);
        float maxW = Math.min(right ? srcWidth - anchorX : anchorX,
                (bottom ? srcHeight - anchorY : anchorY) * ratio);
        // The minimum is capped at maxW, so near an image edge the width never exceeds the room
        // that is left.
        float minW = Math.min(minFrameSize / scale * Math.max(1f, ratio), maxW);
        w = Math.max(minW, Math.min(w, maxW));
        float h = w / ratio;
        frame.set(right ? anchorX : anchorX - w, bottom ? anchorY : anchorY - h,
                right ? anchorX + w : anchorX, bottom ? anchorY + h : anchorY);
    }

    /**
     * Returns a new rectangle each time, leaving the frame in image coordinates.
     */
    private RectF toView(RectF f) {
        return new RectF(f.left * scale + offsetX, f.top * scale + offsetY,
                f.right * scale + offsetX, f.bottom * scale + offsetY);
    }
}
