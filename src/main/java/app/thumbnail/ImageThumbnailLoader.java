package app.thumbnail;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import loader.LoaderRegistry;
import loader.ModelLoader;
import loader.ModelLoaderFactory;

import fetcher.ThumbnailFetcher;

import util.UriUtils;

import key.UriKey;

import java.io.InputStream;

import options.LoadOptions;

/**
 * Loads small thumbnails of MediaStore images through the content resolver instead of decoding
 * full images.
 */
public final class ImageThumbnailLoader implements ModelLoader {
    public final Context context;

    public static final class ImageThumbnailFactory implements ModelLoaderFactory<Uri, InputStream> {
        public final Context context;

        public ImageThumbnailFactory(Context context) {
            this.context = context;
        }

        @Override
        @NonNull
        public final ModelLoader<Uri, InputStream> build(LoaderRegistry loaderRegistry) {
            return new ImageThumbnailLoader(this.context);
        }
    }

    @Override
    public final boolean handles(@NonNull Object model) {
        Uri uri = (Uri) model;
        // Any path segment "video" excludes the URI; VideoThumbnailLoader takes those.
        return UriUtils.isMediaStoreUri(uri) && !uri.getPathSegments().contains("video");
    }

    @Override
    public final ModelLoader.LoadData buildLoadData(@NonNull Object model, int width, int height, @NonNull LoadOptions loadOptions) {
        Uri uri = (Uri) model;
        // Returns null, declining the load, when a dimension is Integer.MIN_VALUE or the request
        // exceeds 512x384. Larger requests go to other loaders, since a stored thumbnail would be
        // too small.
        if (width == Integer.MIN_VALUE || height == Integer.MIN_VALUE || width > 512 || height > 384) {
            return null;
        }
        return new ModelLoader.LoadData<>(new UriKey(uri), ThumbnailFetcher.create(this.context, uri, new ThumbnailFetcher.ImageThumbnailQuery(this.context.getContentResolver())));
    }

    public ImageThumbnailLoader(Context context) {
        // Holds the application context so an activity context is not kept alive by a long-lived
        // loader.
        this.context = context.getApplicationContext();
    }
}
