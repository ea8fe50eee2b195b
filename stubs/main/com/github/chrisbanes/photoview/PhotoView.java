// Stand-in for PhotoView (com.github.chrisbanes.photoview), a zoomable ImageView no registry here
// serves. The app only sets its image, so it is a plain ImageView.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
