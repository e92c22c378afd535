package app.thumbnail;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import loader.LoaderRegistry;
import loader.ModelLoader;
import loader.ModelLoaderFactory;

import fetcher.ThumbnailFetcher;

import util.UriUtils;

import media.MediaOptions;

import key.UriKey;

import java.io.InputStream;

import options.LoadOptions;

/**
 * Counterpart of ImageThumbnailLoader for MediaStore video URIs.
 */
public final class VideoThumbnailLoader implements ModelLoader {
    public final Context context;

    public static final class VideoThumbnailFactory implements ModelLoaderFactory<Uri, InputStream> {
        public final Context context;

        public VideoThumbnailFactory(Context context) {
            this.context = context;
        }

        @Override
        @NonNull
        public final ModelLoader<Uri, InputStream> build(LoaderRegistry loaderRegistry) {
            return new VideoThumbnailLoader(this.context);
        }
    }

    @Override
    public final boolean handles(@NonNull Object model) {
        Uri uri = (Uri) model;
        return UriUtils.isMediaStoreUri(uri) && uri.getPathSegments().contains("video");
    }

    @Override
    @Nullable
    public final ModelLoader.LoadData buildLoadData(@NonNull Object model, int width, int height, @NonNull LoadOptions loadOptions) {
        Uri uri = (Uri) model;
        // Same 512x384 limit as for images.
        if (width == Integer.MIN_VALUE || height == Integer.MIN_VALUE || width > 512 || height > 384) {
            return null;
        }
        Long frameTime = loadOptions.get(MediaOptions.FRAME_TIME);
        // Only handles requests whose FRAME_TIME option is present and exactly -1. Any specific
        // frame time, or none, returns null so another loader extracts the frame.
        if (frameTime == null || frameTime.longValue() != -1) {
            return null;
        }
        return new ModelLoader.LoadData<>(new UriKey(uri), ThumbnailFetcher.create(this.context, uri, new ThumbnailFetcher.VideoThumbnailQuery(this.context.getContentResolver())));
    }

    public VideoThumbnailLoader(Context context) {
        this.context = context.getApplicationContext();
    }
}
