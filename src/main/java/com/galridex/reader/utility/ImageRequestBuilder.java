/*
 * Extends Glide's RequestBuilder so that each chained option and load call returns
 * ImageRequestBuilder instead of the base type. Each override calls the same base method and casts
 * its result; the cast holds because Glide's builder methods return the builder itself or a clone
 * of it, and cloning keeps the runtime class. Raw generic types are used throughout, so the
 * compiler does not check the resource type here.
 */
package com.galridex.reader.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.File;

import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

/**
 * Declares Cloneable, so clone below can return a copy of the same class.
 */
public class ImageRequestBuilder extends com.bumptech.glide.RequestBuilder implements Cloneable
{

    /**
     * Package-private, so builders come only from ImageRequestManager.as in this package.
     */
    ImageRequestBuilder(com.bumptech.glide.Glide glide, com.bumptech.glide.RequestManager requestManager, Class transcodeClass, Context context) {
        // Passes all four values to the base builder unchanged; transcodeClass is the type the
        // request finally yields.
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public ImageRequestBuilder skipMemoryCache(boolean retain) {
        // True makes this load bypass Glide's memory cache.
        return (ImageRequestBuilder) super.skipMemoryCache(retain);
    }

    @Override
    public ImageRequestBuilder thumbnail(float multiplier) {
        // Loads a smaller copy first, sized as a fraction of the target, so 0.25 gives a
        // quarter-size thumbnail.
        return (ImageRequestBuilder) super.thumbnail(multiplier);
    }

    @Override
    public ImageRequestBuilder transform(com.bumptech.glide.load.Transformation transformation) {
        return (ImageRequestBuilder) super.transform(transformation);
    }

    @Override
    public ImageRequestBuilder transition(com.bumptech.glide.TransitionOptions priority) {
        return (ImageRequestBuilder) super.transition(priority);
    }

    @Override
    public ImageRequestBuilder useAnimationPool(boolean isRequired) {
        return (ImageRequestBuilder) super.useAnimationPool(isRequired);
    }

    @Override
    public ImageRequestBuilder addListener(RequestListener listener) {
        return (ImageRequestBuilder) super.addListener(listener);
    }

    @Override
    public ImageRequestBuilder apply(BaseRequestOptions other) {
        return (ImageRequestBuilder) super.apply(other);
    }

    @Override
    public ImageRequestBuilder clone() {
        // Object.clone keeps the runtime class, so the copy is an ImageRequestBuilder and the cast
        // holds.
        return (ImageRequestBuilder) super.clone();
    }

    @Override
    public ImageRequestBuilder decode(Class requestManager) {
        return (ImageRequestBuilder) super.decode(requestManager);
    }

    /**
     * Chooses which of the source data and the decoded resource Glide writes to and reads from its
     * disk cache for this request.
     */
    @Override
    public ImageRequestBuilder diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy expandedSet) {
        return (ImageRequestBuilder) super.diskCacheStrategy(expandedSet);
    }

    @Override
    public ImageRequestBuilder dontAnimate() {
        return (ImageRequestBuilder) super.dontAnimate();
    }

    @Override
    public ImageRequestBuilder dontTransform() {
        return (ImageRequestBuilder) super.dontTransform();
    }

    @Override
    public ImageRequestBuilder downsample(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy resourceClass) {
        return (ImageRequestBuilder) super.downsample(resourceClass);
    }

    /**
     * The three error overloads set what appears when the load fails: a resource id, a Drawable,
     * or a second request that runs on failure.
     */
    @Override
    public ImageRequestBuilder error(int resourceId) {
        return (ImageRequestBuilder) super.error(resourceId);
    }

    @Override
    public ImageRequestBuilder error(Drawable drawable) {
        return (ImageRequestBuilder) super.error(drawable);
    }

    @Override
    public ImageRequestBuilder error(com.bumptech.glide.RequestBuilder thumbnailRequestBuilder) {
        return (ImageRequestBuilder) super.error(thumbnailRequestBuilder);
    }

    /**
     * The fallback resource appears when the model passed to load is null, apart from the error
     * case.
     */
    @Override
    public ImageRequestBuilder fallback(int errorId) {
        return (ImageRequestBuilder) super.fallback(errorId);
    }

    @Override
    public ImageRequestBuilder fitCenter() {
        return (ImageRequestBuilder) super.fitCenter();
    }

    @Override
    public ImageRequestBuilder listener(RequestListener requestListener) {
        return (ImageRequestBuilder) super.listener(requestListener);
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

    /**
     * Accepts any model Glide has a loader for; the typed overloads cover the common model types.
     */
    @Override
    public ImageRequestBuilder load(Object model) {
        return (ImageRequestBuilder) super.load(model);
    }

    @Override
    public ImageRequestBuilder load(String string) {
        return (ImageRequestBuilder) super.load(string);
    }

    @Override
    public ImageRequestBuilder optionalCenterCrop() {
        return (ImageRequestBuilder) super.optionalCenterCrop();
    }

    @Override
    public ImageRequestBuilder optionalCenterInside() {
        return (ImageRequestBuilder) super.optionalCenterInside();
    }

    @Override
    public ImageRequestBuilder optionalCircleCrop() {
        return (ImageRequestBuilder) super.optionalCircleCrop();
    }

    @Override
    public ImageRequestBuilder optionalFitCenter() {
        return (ImageRequestBuilder) super.optionalFitCenter();
    }

    /**
     * A single int sets both width and height to that size.
     */
    @Override
    public ImageRequestBuilder override(int priority) {
        return (ImageRequestBuilder) super.override(priority);
    }

    /**
     * The two ints go to the base method in its width, height order, so the second is the height.
     */
    @Override
    public ImageRequestBuilder override(int factor, int height) {
        return (ImageRequestBuilder) super.override(factor, height);
    }

    /**
     * The placeholder appears while the load is in progress.
     */
    @Override
    public ImageRequestBuilder placeholder(int resourceId) {
        return (ImageRequestBuilder) super.placeholder(resourceId);
    }

    @Override
    public ImageRequestBuilder placeholder(Drawable drawable) {
        return (ImageRequestBuilder) super.placeholder(drawable);
    }

    @Override
    public ImageRequestBuilder priority(com.bumptech.glide.Priority priority) {
        return (ImageRequestBuilder) super.priority(priority);
    }

    /**
     * Sets one request option by key; the value must match the option's type.
     */
    @Override
    public ImageRequestBuilder set(com.bumptech.glide.load.Option key, Object o) {
        return (ImageRequestBuilder) super.set(key, o);
    }

    @Override
    public ImageRequestBuilder signature(com.bumptech.glide.load.Key expandedSet) {
        return (ImageRequestBuilder) super.signature(expandedSet);
    }

    /**
     * Scales the loaded size by the given fraction of the target size.
     */
    @Override
    public ImageRequestBuilder sizeMultiplier(float expandedSet) {
        return (ImageRequestBuilder) super.sizeMultiplier(expandedSet);
    }
}
