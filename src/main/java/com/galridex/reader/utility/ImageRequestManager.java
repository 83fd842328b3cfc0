/*
 * A Glide RequestManager subclass that hands out ImageRequestBuilder instances and sends its
 * default options through ImageRequestListener. as creates the builders directly. The other as and
 * load overrides call the base method and cast the result, which holds because Glide's
 * RequestManager builds those requests through as.
 */
package com.galridex.reader.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.File;

public class ImageRequestManager extends com.bumptech.glide.RequestManager
{
    public ImageRequestManager(com.bumptech.glide.Glide glide, com.bumptech.glide.manager.Lifecycle treeNode, com.bumptech.glide.manager.RequestManagerTreeNode requestTreeNode, Context context) {
        super(glide, treeNode, requestTreeNode, context);
    }

    @Override
    public ImageRequestBuilder as(Class clazz) {
        // The single place builders are created; each cast in this class depends on it returning
        // the subclass.
        return new ImageRequestBuilder(glide, this, clazz, context);
    }

    @Override
    public ImageRequestBuilder asBitmap() {
        return (ImageRequestBuilder) super.asBitmap();
    }

    @Override
    public ImageRequestBuilder asDrawable() {
        return (ImageRequestBuilder) super.asDrawable();
    }

    @Override
    public ImageRequestBuilder asFile() {
        return (ImageRequestBuilder) super.asFile();
    }

    @Override
    public ImageRequestBuilder downloadOnly() {
        return (ImageRequestBuilder) super.downloadOnly();
    }

    @Override
    public ImageRequestBuilder load(Bitmap bitmap) {
        return (ImageRequestBuilder) super.load(bitmap);
    }

    @Override
    public ImageRequestBuilder load(Drawable drawable) {
        return (ImageRequestBuilder) super.load(drawable);
    }

    @Override
    public ImageRequestBuilder load(Uri uri) {
        return (ImageRequestBuilder) super.load(uri);
    }

    @Override
    public ImageRequestBuilder load(File file) {
        return (ImageRequestBuilder) super.load(file);
    }

    @Override
    public ImageRequestBuilder load(Integer resourceId) {
        return (ImageRequestBuilder) super.load(resourceId);
    }

    @Override
    public ImageRequestBuilder load(String string) {
        return (ImageRequestBuilder) super.load(string);
    }

    @Override
    public synchronized ImageRequestManager setDefaultRequestOptions(com.bumptech.glide.request.RequestOptions options) {
        // The base method returns this manager, so the cast keeps chaining typed, and it hands the
        // options to setRequestOptions below, so they are wrapped there as well.
        return (ImageRequestManager) super.setDefaultRequestOptions(options);
    }

    /**
     * Options that are not already an ImageRequestListener are first wrapped by passing them to
     * ImageRequestListener.apply. The base class therefore always receives that type, and wrapping is
     * not repeated.
     */
    @Override
    protected void setRequestOptions(com.bumptech.glide.request.RequestOptions options) {
        if (!(options instanceof ImageRequestListener)) {
            super.setRequestOptions(new ImageRequestListener().apply(options));
        } else {
            super.setRequestOptions(options);
        }
    }
}
