/*
 * Stand-in for the maker's Netty HTTP server library (org.obtedex.netty.http), which cannot be had.
 */
package org.obtedex.netty.http.common;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import io.netty.handler.codec.http.QueryStringDecoder;

/**
 * The parameters of a query string: each name with the sorted set of its values.
 */
public class HttpParameters extends LinkedHashMap<String, SortedSet<String>> {

    public static HttpParameters fromUri(String uri) {
        HttpParameters parameters = new HttpParameters();
        for (Map.Entry<String, List<String>> entry : new QueryStringDecoder(uri).parameters().entrySet()) {
            parameters.put(entry.getKey(), new TreeSet<>(entry.getValue()));
        }
        return parameters;
    }
}
