/*
 * Empty AppGlideModule that lets Glide's annotation processor generate the app's API.
 */
package com.velletor.gebecertnfctool.utils;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public class AppGlideModul extends AppGlideModule {
}
