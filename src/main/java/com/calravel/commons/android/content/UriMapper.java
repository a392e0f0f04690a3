package com.calravel.commons.android.content;

import android.net.Uri;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Maps URIs to values by path templates. A URI matches when it has the base URI's scheme and
 * authority, starts with its path, and the rest of its path fits a template segment by segment;
 * a template segment "{name}" fits any one segment. The template with most literal segments wins.
 */
public class UriMapper<T> {

    /**
     * When null, any scheme and authority match and the whole path is compared with the templates.
     */
    @Nullable
    private final Uri baseUri;
    private final List<String[]> templates;
    private final List<T> values;

    private UriMapper(@Nullable Uri baseUri, List<String[]> templates, List<T> values) {
        this.baseUri = baseUri;
        this.templates = templates;
        this.values = values;
    }

    @Nullable
    public T match(Uri uri) {
        // The segments are decoded, so template literals are compared with decoded text.
        List<String> path = uri.getPathSegments();
        if (baseUri != null) {
            List<String> base = baseUri.getPathSegments();
            // Objects.equals lets two null schemes or authorities match, as in relative URIs.
            if (!Objects.equals(baseUri.getScheme(), uri.getScheme())
                    || !Objects.equals(baseUri.getAuthority(), uri.getAuthority())
                    || path.size() < base.size()
                    || !path.subList(0, base.size()).equals(base)) {
                return null;
            }
            path = path.subList(base.size(), path.size());
        }
        T best = null;
        // Starts at -1 so that a template of variables only, with 0 literals, can still win.
        int bestLiterals = -1;
        for (int i = 0; i < templates.size(); i++) {
            int literals = literalsMatched(templates.get(i), path);
            // Strictly greater, so on a tie the template added first wins. For "/stations/{id}"
            // and "/stations/top", the path "stations/top" scores 1 and 2, so "top" wins.
            if (literals > bestLiterals) {
                best = values.get(i);
                bestLiterals = literals;
            }
        }
        // Null when no template fits.
        return best;
    }

    /** The number of literal segments when the path fits the template, else -1. */
    private static int literalsMatched(String[] template, List<String> path) {
        // Segment counts must be equal, so extra or missing segments never fit.
        if (template.length != path.size()) return -1;
        int literals = 0;
        for (int i = 0; i < template.length; i++) {
            if (isVariable(template[i])) continue;
            if (!template[i].equals(path.get(i))) return -1;
            literals++;
        }
        return literals;
    }

    public static boolean isVariable(String templateSegment) {
        return templateSegment.startsWith("{") && templateSegment.endsWith("}");
    }

    /** The non-empty segments of a path template, e.g. "/stations/{id}" gives [stations, {id}]. */
    public static String[] segments(String pathTemplate) {
        List<String> segments = new ArrayList<>();
        // Leading, trailing and doubled slashes give no segment: "/a//b/" gives [a, b].
        for (String s : pathTemplate.split("/")) {
            if (!s.isEmpty()) segments.add(s);
        }
        return segments.toArray(new String[0]);
    }

    public static class Builder<T> {
        private final List<String[]> templates = new ArrayList<>();
        private final List<T> values = new ArrayList<>();
        @Nullable
        private Uri baseUri;

        public Builder<T> addPath(String pathTemplate, T value) {
            templates.add(segments(pathTemplate));
            values.add(value);
            return this;
        }

        public Builder<T> baseUri(Uri baseUri) {
            this.baseUri = baseUri;
            return this;
        }

        public UriMapper<T> build() {
            // Copies are taken, so later addPath calls on the builder do not change a built
            // mapper.
            return new UriMapper<>(baseUri, new ArrayList<>(templates), new ArrayList<>(values));
        }
    }
}
