/*
 * Converts between px and dp using the system display density from Resources.getSystem(), not the
 * density of an app or activity context. With density 2.0, 10 dp gives 20 px and 30 px gives 15
 * dp.
 */
package com.tormevex.base.util;

import android.content.res.Resources;
import android.util.TypedValue;

public final class DensityUtilKt {
    
    public static final float getPx2dp(final int px) {
        return getPx2dp((float) px);
    }
    
    public static final float getPx2dp(final float px) {
        return px / Resources.getSystem().getDisplayMetrics().density;
    }
    
    public static final float getDp2px(final float dp) {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics()
        );
    }
    
    public static final float getDp2px(final int dp) {
        return getDp2px((float) dp);
    }
    
    public static final float getDp2px(final double dp) {
        return getDp2px((float) dp);
    }
}
