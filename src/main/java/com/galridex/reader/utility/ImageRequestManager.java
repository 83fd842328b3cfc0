package com.galridex.reader.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.File;

/**
 * Glide request manager that hands out ImageRequestBuilder instances, so loads started from it get
 * the narrowed builder type.
 */
public class ImageRequestManager extends com.bumptech.glide.l_2
{
    public ImageRequestManager(com.bumptech.glide.c_2 glide, j7.l_2 treeNode, j7.q_2 requestTreeNode, Context context) {
        super(glide, treeNode, requestTreeNode, context);
    }

    /**
     * Every typed load entry point below funnels through here, which is why their casts to
     * ImageRequestBuilder hold.
     */
    @Override
    public ImageRequestBuilder a(Class clazz) {
        return new ImageRequestBuilder(u, this, clazz, v);
    }

    @Override
    public ImageRequestBuilder b() {
        return (ImageRequestBuilder) super.b();
    }

    @Override
    public ImageRequestBuilder c() {
        return (ImageRequestBuilder) super.c();
    }

    @Override
    public ImageRequestBuilder d() {
        return (ImageRequestBuilder) super.d();
    }

    @Override
    public ImageRequestBuilder g() {
        return (ImageRequestBuilder) super.g();
    }

    @Override
    public ImageRequestBuilder k(Bitmap bitmap) {
        return (ImageRequestBuilder) super.k(bitmap);
    }

    @Override
    public ImageRequestBuilder l(Drawable drawable) {
        return (ImageRequestBuilder) super.l(drawable);
    }

    @Override
    public ImageRequestBuilder m(Uri uri) {
        return (ImageRequestBuilder) super.m(uri);
    }

    @Override
    public ImageRequestBuilder n(File file) {
        return (ImageRequestBuilder) super.n(file);
    }

    @Override
    public ImageRequestBuilder o(Integer resourceId) {
        return (ImageRequestBuilder) super.o(resourceId);
    }

    @Override
    public ImageRequestBuilder p(String string) {
        return (ImageRequestBuilder) super.p(string);
    }

    @Override
    public synchronized ImageRequestManager u(m7.h_2 options) {
        return (ImageRequestManager) super.u(options);
    }

    /**
     * Options that are not already an ImageRequestListener are first wrapped by passing them to
     * ImageRequestListener.a. The base class therefore always receives that type, and wrapping is
     * not repeated.
     */
    @Override
    protected void v(m7.h_2 options) {
        if (!(options instanceof ImageRequestListener)) {
            super.v(new ImageRequestListener().a(options));
        } else {
            super.v(options);
        }
    }
}
