package com.mivetix.core.sharedcore;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * NetworkingLayer - Client networking abstraction for the MiveTix platform.
 *
 * <p>HTTP client that sends requests and returns the server's status and body, with
 * timeout and retry settings, base URL resolution, and default header management.</p>
 */
public class NetworkingLayer {

    /**
     * The headers here are the merged request headers, not anything returned by a server.
     */
    public record HttpResponse(
            int statusCode,
            String body,
            Map<String, String> headers
    ) {}

    private static final Logger log = LoggerFactory.getLogger(NetworkingLayer.class);

    private volatile String baseUrl = "";
    /**
     * Volatile so setter writes are seen by other threads. maxRetries and backoffMs are written
     * separately, so a reader can briefly see a new count with an old backoff.
     */
    private volatile int timeoutMs = 30000;
    private volatile int maxRetries = 0;
    private volatile long backoffMs = 1000;
    private final Map<String, String> defaultHeaders = new ConcurrentHashMap<>();
    private final HttpClient client = HttpClient.newHttpClient();

    /**
     * Creates a new NetworkingLayer instance with default configuration.
     */
    public NetworkingLayer() {
    }

    /**
     * Sends an HTTP GET request, retrying per the retry policy when it cannot be sent.
     *
     * @param url     the request URL (relative to base URL if configured)
     * @param headers additional request headers
     * @return the server's status and body
     * @throws UncheckedIOException when no attempt reached the server
     */
    public HttpResponse get(String url, Map<String, String> headers) {
        String resolvedUrl = resolveUrl(url);
        log.info("GET {}", resolvedUrl);
        return send("GET", resolvedUrl, null, headers);
    }

    /**
     * Sends an HTTP POST request, retrying per the retry policy when it cannot be sent.
     *
     * @param url     the request URL (relative to base URL if configured)
     * @param body    the request body
     * @param headers additional request headers
     * @return the server's status and body
     * @throws UncheckedIOException when no attempt reached the server
     */
    public HttpResponse post(String url, String body, Map<String, String> headers) {
        String resolvedUrl = resolveUrl(url);
        // The full request body goes to the log.
        log.info("POST {} body={}", resolvedUrl, body);
        return send("POST", resolvedUrl, body, headers);
    }

    /**
     * Sends an HTTP PUT request, retrying per the retry policy when it cannot be sent.
     *
     * @param url     the request URL (relative to base URL if configured)
     * @param body    the request body
     * @param headers additional request headers
     * @return the server's status and body
     * @throws UncheckedIOException when no attempt reached the server
     */
    public HttpResponse put(String url, String body, Map<String, String> headers) {
        String resolvedUrl = resolveUrl(url);
        log.info("PUT {} body={}", resolvedUrl, body);
        return send("PUT", resolvedUrl, body, headers);
    }

    /**
     * Sends an HTTP DELETE request, retrying per the retry policy when it cannot be sent.
     *
     * @param url     the request URL (relative to base URL if configured)
     * @param headers additional request headers
     * @return the server's status and body
     * @throws UncheckedIOException when no attempt reached the server
     */
    public HttpResponse delete(String url, Map<String, String> headers) {
        String resolvedUrl = resolveUrl(url);
        log.info("DELETE {}", resolvedUrl);
        return send("DELETE", resolvedUrl, null, headers);
    }

    /**
     * Sets the base URL for resolving relative request URLs.
     *
     * @param url the base URL
     */
    public void setBaseUrl(String url) {
        this.baseUrl = url;
        log.info("Base URL set to: {}", url);
    }

    /**
     * Sets the request timeout in milliseconds.
     *
     * @param ms timeout in milliseconds
     */
    public void setTimeout(int ms) {
        this.timeoutMs = ms;
        log.info("Timeout set to: {}ms", ms);
    }

    /**
     * Sets the retry policy values.
     *
     * @param maxRetries maximum number of retries
     * @param backoffMs  backoff delay between retries in milliseconds
     */
    public void setRetryPolicy(int maxRetries, long backoffMs) {
        this.maxRetries = maxRetries;
        this.backoffMs = backoffMs;
        log.info("Retry policy set: maxRetries={}, backoffMs={}", maxRetries, backoffMs);
    }

    private HttpResponse send(String method, String url, String body, Map<String, String> headers) {
        Map<String, String> merged = mergeHeaders(headers);
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofMillis(timeoutMs))
                .method(method, body != null ? HttpRequest.BodyPublishers.ofString(body)
                        : HttpRequest.BodyPublishers.noBody());
        merged.forEach(request::header);
        IOException failure = null;
        // One attempt plus maxRetries more, with backoffMs between them.
        for (int attempt = 0; attempt <= maxRetries; attempt++) {
            try {
                if (attempt > 0) Thread.sleep(backoffMs);
                var response = client.send(request.build(), java.net.http.HttpResponse.BodyHandlers.ofString());
                return new HttpResponse(response.statusCode(), response.body(), merged);
            } catch (IOException e) {
                failure = e;
                log.warn("{} {} failed (attempt {}): {}", method, url, attempt + 1, e.getMessage());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                failure = new IOException("Interrupted", e);
                break;
            }
        }
        throw new UncheckedIOException(failure);
    }

    private String resolveUrl(String url) {
        // Any url starting with "http", including "https", is taken as absolute and the base URL
        // is ignored.
        if (url != null && url.startsWith("http")) {
            return url;
        }
        // Plain concatenation with no separator: base "/v1" plus "items" gives "/v1items", so one
        // side must supply the slash. A null url resolves to the base URL alone.
        return baseUrl + (url != null ? url : "");
    }

    private Map<String, String> mergeHeaders(Map<String, String> headers) {
        // Per-call headers override defaults with the same key. The new map leaves both sources
        // unchanged.
        Map<String, String> merged = new HashMap<>(defaultHeaders);
        if (headers != null) {
            merged.putAll(headers);
        }
        return merged;
    }
}
