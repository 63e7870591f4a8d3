package com.belterix.treeswitch.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

/**
 * The {@link com.bumptech.glide.RequestManager} for your application.
 *
 * <p>This class is responsible for starting Glide's requests. </p>
 *
 * <p>Each method in {@link com.bumptech.glide.RequestManager} that returns a {@link GlideRequest}
 * has a corresponding method in this class.</p>
 */
public class GlideRequests extends RequestManager {
    /**
     * Glide builds one of these per lifecycle scope; every argument goes to RequestManager
     * unchanged.
     */
    public GlideRequests(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
                  @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * Gives access to a set of methods for using uncommon or deprecated options and
     * implementation details for {@link GlideRequest}s.
     *
     * @param resourceClass the type of resource to be loaded.
     * @return a specialized builder with access to lower level options and implementation details.
     */
    @Override
    @NonNull
    @CheckResult
    public <ResourceType> GlideRequest<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
        // The superclass builds its typed requests through as(), so returning GlideRequest here is
        // what makes the casts in the methods below hold.
        return new GlideRequest<>(glide, this, resourceClass, context);
    }

    @Override
    @NonNull
    public GlideRequests applyDefaultRequestOptions(@NonNull RequestOptions toApply) {
        // The superclass returns this, so the cast always holds.
        return (GlideRequests) super.applyDefaultRequestOptions(toApply);
    }

    @NonNull
    @Override
    public GlideRequests setDefaultRequestOptions(@NonNull RequestOptions toSet) {
        // The superclass returns this, so the cast always holds.
        return (GlideRequests) super.setDefaultRequestOptions(toSet);
    }

    @CheckResult
    @Override
    @NonNull
    public GlideRequest<Bitmap> asBitmap() {
        // Safe to cast only because super.asBitmap() goes through the as() override above.
        return (GlideRequest<Bitmap>) super.asBitmap();
    }

    @CheckResult
    @Override
    @NonNull
    public GlideRequest<GifDrawable> asGif() {
        return (GlideRequest<GifDrawable>) super.asGif();
    }

    /**
     * Attempts to always load the resource as a {@link
     * android.graphics.drawable.Drawable} even if it could be a {@link
     * android.graphics.Bitmap} to allow trying fallbacks.
     */
    @CheckResult
    @Override
    @NonNull
    public GlideRequest<Drawable> asDrawable() {
        return (GlideRequest<Drawable>) super.asDrawable();
    }

    /**
     * @see #asDrawable()
     */
    @CheckResult
    @Override
    @NonNull
    public GlideRequest<Drawable> load( @Nullable Bitmap bitmap) {
        // Each load overload goes through asDrawable(), so the result is a GlideRequest of
        // Drawable.
        return (GlideRequest<Drawable>) super.load(bitmap);
    }

    /**
     * @see #asDrawable()
     */
    @CheckResult
    @Override
    @NonNull
    public GlideRequest<Drawable> load( @Nullable Drawable drawable) {
        return (GlideRequest<Drawable>) super.load(drawable);
    }

    /**
     * @see #asDrawable()
     */
    @CheckResult
    @Override
    @NonNull
    public GlideRequest<Drawable> load( @Nullable String string) {
        return (GlideRequest<Drawable>) super.load(string);
    }

    /**
     * @see #asDrawable()
     */
    @SuppressWarnings("ConstantConditions")
    @CheckResult
    @Override
    @NonNull
    public GlideRequest<Drawable> load( @Nullable Uri uri) {
        return (GlideRequest<Drawable>) super.load(uri);
    }

    /**
     * @see #asDrawable()
     */
    @CheckResult
    @Override
    @NonNull
    public GlideRequest<Drawable> load( @Nullable File file) {
        return (GlideRequest<Drawable>) super.load(file);
    }

    /**
     * @see #asDrawable()
     */
    @CheckResult
    @Override
    @NonNull
    public GlideRequest<Drawable> load( @RawRes @DrawableRes @Nullable Integer resourceId) {
        return (GlideRequest<Drawable>) super.load(resourceId);
    }

    @CheckResult
    @Override
    @Deprecated
    public GlideRequest<Drawable> load(@Nullable URL url) {
        return (GlideRequest<Drawable>) super.load(url);
    }

    /**
     * @see #asDrawable()
     */
    @CheckResult
    @Override
    @NonNull
    public GlideRequest<Drawable> load( @Nullable byte[] model) {
        return (GlideRequest<Drawable>) super.load(model);
    }

    /**
     * @see #asDrawable()
     */
    @CheckResult
    @Override
    @NonNull
    public GlideRequest<Drawable> load( @Nullable Object model) {
        return (GlideRequest<Drawable>) super.load(model);
    }

    @CheckResult
    @Override
    @NonNull
    public GlideRequest<File> downloadOnly() {
        // Like the load methods, this relies on as() above to produce a GlideRequest.
        return (GlideRequest<File>) super.downloadOnly();
    }

    /**
     * @see #downloadOnly()
     */
    @CheckResult
    @Override
    @NonNull
    public GlideRequest<File> download(@Nullable Object model) {
        return (GlideRequest<File>) super.download(model);
    }

    @CheckResult
    @Override
    @NonNull
    public GlideRequest<File> asFile() {
        return (GlideRequest<File>) super.asFile();
    }

    // Wraps plain RequestOptions in GlideOptions before handing them to the RequestManager.
    @SuppressWarnings("NullableProblems")
    @Override
    protected void setRequestOptions(@NonNull RequestOptions toSet) {
        // A GlideOptions instance is passed through as is; any other RequestOptions is copied into
        // a new GlideOptions, so the stored options are always GlideOptions.
        if (toSet instanceof GlideOptions) {
            super.setRequestOptions(toSet);
        } else {
            super.setRequestOptions(new GlideOptions().apply(toSet));
        }
    }
}
