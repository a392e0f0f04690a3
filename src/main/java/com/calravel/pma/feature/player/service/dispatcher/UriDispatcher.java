/*
 * Maps string IDs, parsed as URIs, to methods of an interface implementation. The constructor
 * registers a path template for each backend method that ServiceMethod accepts, bound to a call on
 * impl. dispatch matches the URI, runs the handler on the io scheduler under a timeout, and
 * delivers the result or error on the main thread.
 */
package com.calravel.pma.feature.player.service.dispatcher;

import android.net.Uri;
import android.util.Log;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.calravel.commons.android.content.UriMapper;
import com.calravel.commons.func.Function;
import com.calravel.commons.lang.LangUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

class UriDispatcher {

    private static final String TAG = UriDispatcher.class.getSimpleName();

    private final UriMapper<Function<Uri, ?>> router;
    /**
     * A handler that runs longer than 9 seconds ends the Maybe with a timeout error.
     */
    public static final int REQUEST_TIMEOUT_SECONDS = 9;

    public <T> UriDispatcher(Class<T> backend, T impl, Uri baseUri) {
        // Only an interface's methods are scanned, so a class type is rejected here.
        LangUtils.require(backend.isInterface(), backend + " is not interface");
        // Methods for which fromMethod yields an empty Optional are skipped. Each remaining method
        // becomes a function wrapped by LangUtils.uncheck that invokes it on impl with the matched
        // URI.
        UriMapper.Builder<Function<Uri, ?>> router = Stream.of(backend.getMethods())
                .map(ServiceMethod::fromMethod)
                .flatMap(Optional::stream)
                .reduce(new UriMapper.Builder<>(), (b, method) -> b.addPath(method.uriPathTemplate, LangUtils.uncheck(uri -> method.apply(impl, uri))));
        this.router = router.baseUri(baseUri).build();
    }

    protected Maybe<?> dispatch(String id) {
        Uri uri = Uri.parse(id);
        // A URI with no match turns into an error Maybe instead of null. Both that error and
        // handler errors are logged by onError before reaching the subscriber.
        return Optional.ofNullable(router.match( uri))
            .map( s -> Maybe.fromCallable(() -> s.apply(uri))
                .subscribeOn(Schedulers.io())
                    .timeout(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            )
            .orElseGet(() -> Maybe.error(() -> LangUtils.error("Can't find service method for URI:" + uri)))
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError(e -> onError(id, e));
    }

    private void onError(String id, Throwable e) {
        Log.e(TAG, "Can't work with id: " + id, e);
    }
}
