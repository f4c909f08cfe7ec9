package com.fenrivel.halovpnpro.imageloader;

import com.bumptech.glide.module.AppGlideModule;

/**
 * App-wide Glide module.
 */
public class HaloGlideModule extends AppGlideModule {
  /**
   * Glide allows only one AppGlideModule per app.
   */
  @Override
  public boolean isManifestParsingEnabled() {
    // Glide modules declared in the manifest are not loaded
    return false;
  }
}
