/*
 * Holds only the tap callback interface that PhotoView reports single taps through; the private
 * constructor prevents instances.
 */
package com.elbelio.photo.view.photoview;

import android.view.View;

/**
 * 大图浏览的点击回调定义；缩放、拖动的矩阵计算都在PhotoView里完成
 */
public final class PhotoViewAttacher {

    private PhotoViewAttacher() {
    }

    public interface TapListener {
        /** 单击在图片显示区域内 */
        void onViewTap(View view);

        /** 单击在图片显示区域外 */
        void onOutsideTap(View view);

        /** 未放大时单击：退出浏览 */
        void onExit();
    }
}
