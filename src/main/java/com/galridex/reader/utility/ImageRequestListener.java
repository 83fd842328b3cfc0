/*
 * A subclass of Glide's RequestOptions that narrows the return type of apply, so chained calls
 * stay typed as this class; the cast relies on super.apply returning an instance of this class.
 */
package com.galridex.reader.utility;

import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/** The request options that ImageRequestManager gives its requests (Glide's options type of the app). */
public final class ImageRequestListener extends RequestOptions {

    @Override
    public ImageRequestListener apply(BaseRequestOptions<?> options) {
        return (ImageRequestListener) super.apply(options);
    }
}
