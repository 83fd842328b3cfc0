package com.galridex.reader.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.File;

import m7.a_2;
import m7.g_2;

/**
 * Subclass of the Glide request builder whose overrides only narrow the return type to
 * ImageRequestBuilder. Chained calls then keep this type and need no casts at call sites. Every
 * override delegates unchanged to super. The casts hold because the builder methods return this or
 * a copy of the same class.
 */
public class ImageRequestBuilder extends com.bumptech.glide.k_2 implements Cloneable
{

    /**
     * Package-private, so builders come only from ImageRequestManager.a in this package.
     */
    ImageRequestBuilder(com.bumptech.glide.c_2 glide, com.bumptech.glide.l_2 requestManager, Class transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public ImageRequestBuilder l0(boolean retain) {
        return (ImageRequestBuilder) super.l0(retain);
    }

    @Override
    public ImageRequestBuilder R0(float multiplier) {
        return (ImageRequestBuilder) super.R0(multiplier);
    }

    @Override
    public ImageRequestBuilder o0(u6.l_2 transformation) {
        return (ImageRequestBuilder) super.o0(transformation);
    }

    @Override
    public ImageRequestBuilder S0(com.bumptech.glide.m_2 priority) {
        return (ImageRequestBuilder) super.S0(priority);
    }

    @Override
    public ImageRequestBuilder q0(boolean isRequired) {
        return (ImageRequestBuilder) super.q0(isRequired);
    }

    @Override
    public ImageRequestBuilder r0(g_2 listener) {
        return (ImageRequestBuilder) super.r0(listener);
    }

    @Override
    public ImageRequestBuilder a(a_2 other) {
        return (ImageRequestBuilder) super.a(other);
    }

    /**
     * Narrows the clone result. The superclass clone produces an instance of the runtime class, so
     * the cast holds for copies made before the request is changed.
     */
    @Override
    public ImageRequestBuilder clone() {
        return (ImageRequestBuilder) super.clone();
    }

    @Override
    public ImageRequestBuilder g(Class requestManager) {
        return (ImageRequestBuilder) super.g(requestManager);
    }

    @Override
    public ImageRequestBuilder h(w6.j_2 expandedSet) {
        return (ImageRequestBuilder) super.h(expandedSet);
    }

    @Override
    public ImageRequestBuilder i() {
        return (ImageRequestBuilder) super.i();
    }

    @Override
    public ImageRequestBuilder j() {
        return (ImageRequestBuilder) super.j();
    }

    @Override
    public ImageRequestBuilder k(d7.o_2 resourceClass) {
        return (ImageRequestBuilder) super.k(resourceClass);
    }

    @Override
    public ImageRequestBuilder l(int resourceId) {
        return (ImageRequestBuilder) super.l(resourceId);
    }

    @Override
    public ImageRequestBuilder m(Drawable drawable) {
        return (ImageRequestBuilder) super.m(drawable);
    }

    /**
     * Takes the base builder type, so a thumbnail request from a plain manager is accepted too.
     * Only the returned builder is narrowed.
     */
    @Override
    public ImageRequestBuilder x0(com.bumptech.glide.k_2 thumbnailRequestBuilder) {
        return (ImageRequestBuilder) super.x0(thumbnailRequestBuilder);
    }

    @Override
    public ImageRequestBuilder n(int errorId) {
        return (ImageRequestBuilder) super.n(errorId);
    }

    @Override
    public ImageRequestBuilder o() {
        return (ImageRequestBuilder) super.o();
    }

    @Override
    public ImageRequestBuilder F0(g_2 requestListener) {
        return (ImageRequestBuilder) super.F0(requestListener);
    }

    @Override
    public ImageRequestBuilder G0(Bitmap bitmap) {
        return (ImageRequestBuilder) super.G0(bitmap);
    }

    @Override
    public ImageRequestBuilder H0(Drawable drawable) {
        return (ImageRequestBuilder) super.H0(drawable);
    }

    @Override
    public ImageRequestBuilder I0(Uri uri) {
        return (ImageRequestBuilder) super.I0(uri);
    }

    @Override
    public ImageRequestBuilder J0(File file) {
        return (ImageRequestBuilder) super.J0(file);
    }

    @Override
    public ImageRequestBuilder K0(Integer resourceId) {
        return (ImageRequestBuilder) super.K0(resourceId);
    }

    /**
     * Generic model entry point. The typed overloads around it narrow their return types in the
     * same way, so a new overload on the superclass needs a matching override here, or chains
     * through it fall back to the base type.
     */
    @Override
    public ImageRequestBuilder L0(Object model) {
        return (ImageRequestBuilder) super.L0(model);
    }

    @Override
    public ImageRequestBuilder M0(String string) {
        return (ImageRequestBuilder) super.M0(string);
    }

    @Override
    public ImageRequestBuilder T() {
        return (ImageRequestBuilder) super.T();
    }

    @Override
    public ImageRequestBuilder U() {
        return (ImageRequestBuilder) super.U();
    }

    @Override
    public ImageRequestBuilder V() {
        return (ImageRequestBuilder) super.V();
    }

    @Override
    public ImageRequestBuilder W() {
        return (ImageRequestBuilder) super.W();
    }

    @Override
    public ImageRequestBuilder Z(int priority) {
        return (ImageRequestBuilder) super.Z(priority);
    }

    @Override
    public ImageRequestBuilder a0(int factor, int height) {
        return (ImageRequestBuilder) super.a0(factor, height);
    }

    @Override
    public ImageRequestBuilder b0(int resourceId) {
        return (ImageRequestBuilder) super.b0(resourceId);
    }

    @Override
    public ImageRequestBuilder c0(Drawable drawable) {
        return (ImageRequestBuilder) super.c0(drawable);
    }

    @Override
    public ImageRequestBuilder d0(com.bumptech.glide.h_2 priority) {
        return (ImageRequestBuilder) super.d0(priority);
    }

    @Override
    public ImageRequestBuilder i0(u6.g_2 key, Object o) {
        return (ImageRequestBuilder) super.i0(key, o);
    }

    @Override
    public ImageRequestBuilder j0(u6.f_2 expandedSet) {
        return (ImageRequestBuilder) super.j0(expandedSet);
    }

    @Override
    public ImageRequestBuilder k0(float expandedSet) {
        return (ImageRequestBuilder) super.k0(expandedSet);
    }
}
