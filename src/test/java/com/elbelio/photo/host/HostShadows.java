/*
 * Registers Robolectric shadows so the host's tab screens run on real framework code. The TabHost,
 * TabSpec, ActivityGroup and TabActivity shadows declare no methods of their own beyond the shadow
 * classes they extend. ActivityShadow lets getParent fall back to the real Activity's mParent
 * field. The sandbox-authority shadow answers false for every intent.
 */
package com.elbelio.photo.host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's set-up: Robolectric's own shadows fake TabActivity, TabHost and ActivityGroup, so the
 * main tabs' child activities would never be created. These pass-through shadows (registered in
 * robolectric.properties) let the real framework code run.
 */
public class HostShadows {

    @Implements(TabHost.class)
    public static class TabHostShadow extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class TabSpecShadow {
    }

    @Implements(Activity.class)
    public static class ActivityShadow extends ShadowActivity {
        @RealObject
        private Activity real;

        @Implementation
        protected Activity getParent() {
            Activity parent = super.getParent();
            // When ShadowActivity reports no parent, the real Activity's private mParent field is
            // read instead. Framework code fills that field for an activity started inside an
            // ActivityGroup, so a top-level activity still gets null.
            return parent != null ? parent : (Activity) ReflectionHelpers.getField(real, "mParent");
        }
    }

    @Implements(ActivityGroup.class)
    public static class ActivityGroupShadow extends ActivityShadow {
    }

    @Implements(TabActivity.class)
    public static class TabActivityShadow extends ActivityGroupShadow {
    }

    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class SandboxAuthorityShadow {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }
}
