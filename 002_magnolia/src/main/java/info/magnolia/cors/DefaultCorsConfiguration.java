/*
 * Holds CORS settings that callers write through the setters and read back through the
 * CorsConfiguration getters. Each list setter stores the list object it receives, with a null
 * replaced by a new empty list. Each getter returns that stored list itself, so a change made to
 * it by the caller or the reader shows in this configuration.
 */
package info.magnolia.cors;

import info.magnolia.cms.util.SimpleUrlPattern;

import java.util.ArrayList;
import java.util.List;

/**
 * The CORS settings as plain properties. The lists are empty until set and never null; the max age is 0
 * and credentials are not supported until set.
 */
public class DefaultCorsConfiguration implements CorsConfiguration {

    private List<SimpleUrlPattern> uris = new ArrayList<>();
    private List<String> allowedOrigins = new ArrayList<>();
    private List<String> allowedMethods = new ArrayList<>();
    private List<String> allowedHeaders = new ArrayList<>();
    /**
     * No range check is made, so setMaxAge keeps any int it is given, negatives included.
     */
    private int maxAge;
    private boolean supportsCredentials;

    @Override
    public List<SimpleUrlPattern> getUris() {
        return uris;
    }

    public void setUris(List<SimpleUrlPattern> uris) {
        // For example, setUris(null) followed by getUris() gives an empty list, not null.
        this.uris = orEmpty(uris);
    }

    @Override
    public List<String> getAllowedOrigins() {
        return allowedOrigins;
    }

    public void setAllowedOrigins(List<String> allowedOrigins) {
        this.allowedOrigins = orEmpty(allowedOrigins);
    }

    @Override
    public List<String> getAllowedMethods() {
        return allowedMethods;
    }

    public void setAllowedMethods(List<String> allowedMethods) {
        this.allowedMethods = orEmpty(allowedMethods);
    }

    @Override
    public List<String> getAllowedHeaders() {
        return allowedHeaders;
    }

    public void setAllowedHeaders(List<String> allowedHeaders) {
        this.allowedHeaders = orEmpty(allowedHeaders);
    }

    @Override
    public int getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }

    @Override
    public boolean isSupportsCredentials() {
        return supportsCredentials;
    }

    public void setSupportsCredentials(boolean supportsCredentials) {
        this.supportsCredentials = supportsCredentials;
    }

    /**
     * Each null gets its own new list, so two properties set to null never share one list.
     */
    private static <T> List<T> orEmpty(List<T> list) {
        return list != null ? list : new ArrayList<>();
    }
}
