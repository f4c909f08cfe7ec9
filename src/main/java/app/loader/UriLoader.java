/*
 * Adapts http and https Uri models to the ModelLoader registered for RemoteUrl to InputStream.
 * handles checks the Uri's scheme. buildLoadData wraps the Uri's string form in a RemoteUrl and
 * returns the delegate's LoadData as is. The Factory looks up the delegate in the registry when it
 * builds the loader.
 */
package app.loader;

import android.net.Uri;

import load.LoadOptions;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A {@link ModelLoader} for http and https {@link android.net.Uri}s that delegates
 * to the loader for {@link RemoteUrl}.
 */
public class UriLoader implements ModelLoader {
    /**
     * The scheme match is exact and case-sensitive, so "HTTP", or a Uri with no scheme, is not
     * handled.
     */
    public static final Set ALLOWED_SCHEMES =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList("http", "https")));
    public final ModelLoader loader;

    @Override
    public boolean handles(Object model) {
        // The cast is unchecked, so a model that is not a Uri throws ClassCastException.
        return isSupportedUri((Uri) model);
    }

    @Override
    public ModelLoader.LoadData buildLoadData(Object model, int width, int height, LoadOptions options) {
        return buildUriLoadData((Uri) model, width, height, options);
    }

    public boolean isSupportedUri(Uri uri) {
        return ALLOWED_SCHEMES.contains(uri.getScheme());
    }

    public ModelLoader.LoadData buildUriLoadData(Uri uri, int width, int height, LoadOptions options) {
        RemoteUrl remoteUrl = new RemoteUrl(uri.toString());
        return loader.buildLoadData(remoteUrl, width, height, options);
    }

    public static class Factory implements ModelLoaderFactory {
        @Override
        public ModelLoader build(ModelLoaderRegistry registry) {
            return new UriLoader(registry.getModelLoader(RemoteUrl.class, InputStream.class));
        }
    }
    public UriLoader(ModelLoader loader) {
        this.loader = loader;
    }
}
