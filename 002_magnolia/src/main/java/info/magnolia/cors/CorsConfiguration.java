/*
 * Getters for CORS settings: URL patterns, allowed origins, methods and headers, preflight max
 * age, and credential support.
 */
package info.magnolia.cors;

import info.magnolia.cms.util.SimpleUrlPattern;

import java.util.List;

public interface CorsConfiguration {
    public List<SimpleUrlPattern> getUris();

    public List<String> getAllowedOrigins();

    public List<String> getAllowedMethods();

    public List<String> getAllowedHeaders();

    public int getMaxAge();

    public boolean isSupportsCredentials();
}
