/*
 * Routes media-browser and playback requests through the URI dispatcher it extends. An ID or
 * search text becomes a URI, and the routed handler's value is cast to a media-item list or to a
 * Runnable. Results and errors arrive on the main thread.
 */
package com.calravel.pma.feature.player.service.dispatcher;

import android.net.Uri;
import android.support.v4.media.MediaBrowserCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.calravel.commons.func.Function;

import java.util.List;

public class MediaUriDispatcher extends UriDispatcher {

    private static final String TAG = MediaUriDispatcher.class.getSimpleName();

    private final Function<String, Uri> searchUriFun;

    public <T> MediaUriDispatcher(Class<T> backend, T impl, Uri baseUri, Function<String, Uri> searchUriFun) {
        super(backend, impl, baseUri);
        this.searchUriFun = searchUriFun;
    }

    public void requestMediaItems( String parentId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        // detach() comes before the asynchronous dispatch so the browser service waits for
        // sendResult instead of expecting an answer when this method returns.
        result.detach();
        // An empty Maybe completes without a value, so completion answers with null, just as the
        // error path does.
        dispatch(parentId)
                .map(it -> (List<MediaBrowserCompat.MediaItem>) it)
                .subscribe(result::sendResult, e -> onError(result, e), () -> result.sendResult(null));
    }


    private void onError(MediaBrowserServiceCompat.Result<?> result, Throwable e) {
        result.sendResult(null);
    }

    public void requestPlaybackForId(String id, java.util.function.Consumer<? super Throwable> onError) {
        // The routed value must be a Runnable, and it runs on the main thread because dispatch
        // observes there; an empty result runs nothing and calls neither callback.
        dispatch(id).map(it -> (Runnable) it).subscribe(Runnable::run, onError::accept);
    }

    public void requestPlaybackForSearch(String searchText, java.util.function.Consumer<? super Throwable> onError) {
        // searchUriFun builds the URI, whose string form is routed like any ID.
        requestPlaybackForId(searchUri(searchText).toString(), onError);
    }

    private Uri searchUri(String searchText){
        return searchUriFun.apply(searchText);
    }
}
