// Stand-in for the ad service behind the guide screen (an ad service, not rebuilt here): it hands out
// one ad, a plain placeholder picture that ships with the app's resources, linking to the app's backend.
package com.elbelio.photo.ad;

import android.content.ContentResolver;
import android.content.Context;

import com.elbelio.photo.R;
import com.elbelio.photo.iutil.HttpUtils;

public class AdService {

    /** 广告图片地址，Glide 的 load(String) 可直接加载 */
    public static String picture(Context context) {
        return ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + R.drawable.adv_default;
    }

    /** 广告跳转的网页地址 */
    public static String page() {
        return HttpUtils.baseUrl();
    }
}
