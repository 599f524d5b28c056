/*
 * Stand-in for the Umeng share SDK's UMImage: an image to share, from a URL, a resource or a
 * bitmap.
 */
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

public class UMImage extends BaseMediaObject {
    /**
     * Each constructor keeps only its source and never uses the context; the SDK's UMImage can
     * turn the source into image bytes for the share.
     */
    final Object source;

    public UMImage(Context context, String url) {
        source = url;
    }

    public UMImage(Context context, int resId) {
        source = resId;
    }

    public UMImage(Context context, Bitmap bitmap) {
        source = bitmap;
    }
}
