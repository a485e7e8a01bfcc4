/*
 * client() builds a fresh OkHttpClient on every call, with one application interceptor. The
 * interceptor reads the property on each request, so a change takes effect on the next request
 * without rebuilding clients. Any value that HttpUrl cannot parse counts as unset.
 */
package com.dallador.zlepseme_cesko.ApiManager;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The one setting that points every API client at another server: the system property
 * {@code zlepseme.api} (for example {@code http://127.0.0.1:8089}). Unset, requests go to the hosts
 * written in the code. Set, the interceptor keeps each request's path and query and replaces its
 * scheme, host and port, naming the original host in {@code X-Original-Host}.
 */
public class LocalApi {

    public static OkHttpClient client() {
        return new OkHttpClient.Builder().addInterceptor(chain -> {
            Request request = chain.request();
            String origin = System.getProperty("zlepseme.api");
            // HttpUrl.parse returns null for anything that is not an http or https URL, for
            // instance a host and port without a scheme, and the request then goes out unchanged.
            HttpUrl target = origin == null ? null : HttpUrl.parse(origin);
            if (target == null) {
                return chain.proceed(request);
            }
            // Only scheme, host and port are swapped: a request to port 443, with a property
            // naming plain http on port 8089, goes out as http to that host on 8089, with the same
            // path and query.
            HttpUrl url = request.url().newBuilder()
                    .scheme(target.scheme()).host(target.host()).port(target.port()).build();
            // header() replaces any X-Original-Host already on the request instead of adding a
            // second one.
            return chain.proceed(request.newBuilder().url(url)
                    .header("X-Original-Host", request.url().host()).build());
        }).build();
    }
}
