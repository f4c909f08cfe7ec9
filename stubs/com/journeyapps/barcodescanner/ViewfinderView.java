// Stand-in for com.journeyapps.barcodescanner.ViewfinderView (zxing-android-embedded): the frame drawn over the preview.
package com.journeyapps.barcodescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The scan frame overlay (draws nothing here).
 */
public class ViewfinderView extends View {
    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
