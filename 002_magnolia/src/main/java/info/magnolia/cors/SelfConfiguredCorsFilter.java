/*
 * A CORS filter that is also its own CorsConfiguration: each setter writes into a private
 * DefaultCorsConfiguration and each getter reads from it. The matches method limits the filter to
 * requests whose current aggregation-state URI fits a configured pattern, on top of the base
 * filter's matching. For preflight and CORS requests the base class then runs a CorsResponseFilter
 * built over that same configuration object.
 */
package info.magnolia.cors;

import info.magnolia.cms.filters.MgnlFilter;
import info.magnolia.cms.util.SimpleUrlPattern;
import info.magnolia.context.WebContext;

import java.util.List;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.servlet.http.HttpServletRequest;

/**
 * Self configured CORS filter.
 * <p>
 * Configure this filter with a list of valid URIs. The filter will only be active for those.
 * The Response filter can be found in {@link info.magnolia.cors.CorsResponseFilter}.
 * </p>
 */
public class SelfConfiguredCorsFilter extends AbstractCorsFilter implements CorsConfiguration {

    private final Provider<WebContext> webContextProvider;
    /**
     * The single settings object shared by matching and response handling; setters write into it
     * and every CorsResponseFilter reads it directly, so later changes reach later requests.
     */
    private final DefaultCorsConfiguration corsConfiguration = new DefaultCorsConfiguration();

    @Inject
    public SelfConfiguredCorsFilter(Provider<WebContext> webContextProvider) {
        this.webContextProvider = webContextProvider;
    }


    /**
     * any request for the current {@link AggregationState#getCurrentURI()} that matches the {@link CorsConfiguration#getUris()}.
     *
     */
    @Override
    public boolean matches(HttpServletRequest request) {
        // The URI comes from the web context's aggregation state, not the raw request; with an
        // empty pattern list anyMatch is false, so nothing matches.
        final String uri = webContextProvider.get().getAggregationState().getCurrentURI();
        return super.matches(request) &&
                // current URI matches one of the configured URIs
                corsConfiguration
                        .getUris()
                        .stream()
                        .anyMatch(pattern -> pattern.match(uri));
    }

    @Override
    protected Optional<MgnlFilter> getCorsResponseFilter() {
        // A new response filter is built on each call over the live configuration; the Optional is
        // never empty, so preflight requests never fall through to the chain.
        return Optional.of(new CorsResponseFilter(corsConfiguration));
    }

    @Override
    public List<SimpleUrlPattern> getUris() {
        return corsConfiguration.getUris();
    }

    public void setUris(List<SimpleUrlPattern> uris) {
        corsConfiguration.setUris(uris);
    }

    @Override
    public List<String> getAllowedOrigins() {
        return corsConfiguration.getAllowedOrigins();
    }

    /**
     * Compared with the Origin header by exact string; a "*" entry admits any origin and sends
     * Allow-Origin: *.
     */
    public void setAllowedOrigins(List<String> allowedOrigins) {
        corsConfiguration.setAllowedOrigins(allowedOrigins);
    }

    @Override
    public List<String> getAllowedMethods() {
        return corsConfiguration.getAllowedMethods();
    }

    public void setAllowedMethods(List<String> allowedMethods) {
        corsConfiguration.setAllowedMethods(allowedMethods);
    }

    @Override
    public List<String> getAllowedHeaders() {
        return corsConfiguration.getAllowedHeaders();
    }

    public void setAllowedHeaders(List<String> allowedHeaders) {
        corsConfiguration.setAllowedHeaders(allowedHeaders);
    }

    @Override
    public int getMaxAge() {
        return corsConfiguration.getMaxAge();
    }

    /**
     * Zero or less makes CorsResponseFilter omit Access-Control-Max-Age on preflight responses.
     */
    public void setMaxAge(int maxAge) {
        corsConfiguration.setMaxAge(maxAge);
    }

    @Override
    public boolean isSupportsCredentials() {
        return corsConfiguration.isSupportsCredentials();
    }

    public void setSupportsCredentials(boolean supportsCredentials) {
        corsConfiguration.setSupportsCredentials(supportsCredentials);
    }
}
