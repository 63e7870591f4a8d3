package com.belterix.treeswitch.util;

import com.bumptech.glide.module.AppGlideModule;

/**
 * Basic initialization for our {@link com.bumptech.glide.module.AppGlideModule}.
 */
public final class MyGlideApp extends AppGlideModule {}
