package com.belterix.treeswitch.util;

import com.bumptech.glide.request.RequestOptions;

/**
 * The type {@link GlideRequests} stores its default request options as. It adds no options of its
 * own: every option the app uses is one of RequestOptions.
 */
public final class GlideOptions extends RequestOptions {
}
