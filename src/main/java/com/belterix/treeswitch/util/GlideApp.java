package com.belterix.treeswitch.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;

/**
 * Entry point for the app's Glide requests: {@code GlideApp.with(fragment).load(url)...}.
 *
 * <p>No annotation processor runs on MyGlideApp, so Glide's own retriever would hand out plain
 * RequestManagers. This retriever builds GlideRequests instead, tied to the fragment's lifecycle
 * the same way Glide.with does.</p>
 */
public final class GlideApp {

    private static final RequestManagerRetriever retriever = new RequestManagerRetriever(
            new RequestManagerRetriever.RequestManagerFactory() {
                @NonNull
                @Override
                public RequestManager build(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
                                            @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
                    return new GlideRequests(glide, lifecycle, treeNode, context);
                }
            });

    private GlideApp() {
    }

    /**
     * The requests follow the fragment: they pause while it is stopped and are cleared when it is
     * destroyed.
     */
    @NonNull
    public static GlideRequests with(@NonNull Fragment fragment) {
        // Every RequestManager of this retriever comes from the factory above, so the cast holds.
        return (GlideRequests) retriever.get(fragment);
    }
}
