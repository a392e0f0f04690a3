package com.calravel.pma.feature.player.service.dispatcher;

import android.net.Uri;

import com.annimon.stream.Optional;
import com.calravel.commons.android.content.UriMapper;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/** A backend method reachable by URI: its {@link UriPath} template and {@link UriVar} parameters. */
public final class ServiceMethod {

    public final String uriPathTemplate;
    private final Method method;
    private final List<String> template;
    private final String[] varNames;

    private ServiceMethod(String uriPathTemplate, Method method, String[] varNames) {
        this.uriPathTemplate = uriPathTemplate;
        this.method = method;
        // Template segments are compared with URI path segments in apply.
        this.template = Arrays.asList(UriMapper.segments(uriPathTemplate));
        this.varNames = varNames;
    }

    /** Empty for methods without {@link UriPath}; every parameter must carry {@link UriVar}. */
    public static Optional<ServiceMethod> fromMethod(Method method) {
        UriPath path = method.getAnnotation(UriPath.class);
        if (path == null) return Optional.empty();
        Annotation[][] annotations = method.getParameterAnnotations();
        // One name per parameter in declaration order; apply builds its arguments in the same
        // order.
        String[] names = new String[annotations.length];
        for (int i = 0; i < annotations.length; i++) {
            for (Annotation a : annotations[i]) {
                if (a instanceof UriVar) names[i] = ((UriVar) a).value();
            }
            // Fails when the method is registered, not later when a URI reaches it.
            if (names[i] == null) {
                throw new IllegalArgumentException(method + ": parameter " + i + " has no @UriVar");
            }
        }
        return Optional.of(new ServiceMethod(path.value(), method, names));
    }

    /**
     * Calls the method on impl with the variables read from a URI that matched the template. The
     * template fits the last segments of the URI path; a variable not in the path is read from the
     * query.
     */
    public Object apply(Object impl, Uri uri) throws Exception {
        List<String> path = uri.getPathSegments();
        // This aligns the end of the template with the end of the path. Path [programs, 3,
        // segments, 7] against template [programs, {programId}, segments, {segmentId}] gives
        // offset 0, and {segmentId} reads "7".
        int offset = path.size() - template.size();
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[varNames.length];
        for (int i = 0; i < args.length; i++) {
            int index = template.indexOf("{" + varNames[i] + "}");
            // A variable missing from both the path and the query gives null. For an int
            // parameter, that null or any non-numeric text throws NumberFormatException.
            String value = index >= 0 ? path.get(offset + index) : uri.getQueryParameter(varNames[i]);
            // Only int and Integer are converted; any other parameter type receives the raw
            // String.
            args[i] = types[i] == int.class || types[i] == Integer.class ? Integer.valueOf(value) : value;
        }
        try {
            return method.invoke(impl, args);
        } catch (InvocationTargetException e) {
            // Unwraps the exception so callers see the backend's own one, such as
            // NoSuchElementException. An Error cause stays wrapped.
            Throwable cause = e.getCause();
            throw cause instanceof Exception ? (Exception) cause : e;
        }
    }
}
