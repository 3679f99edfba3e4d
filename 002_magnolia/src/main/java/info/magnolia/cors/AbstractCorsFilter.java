package info.magnolia.cors;

import com.machinezoo.noexception.Exceptions;

import info.magnolia.cms.filters.MgnlFilter;
import info.magnolia.cms.filters.OncePerRequestAbstractMgnlFilter;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for CORS filters.
 *
 * <p>
 * For a CORS filter to know on which requests it should be applied to, implement {@link #matches(HttpServletRequest)}.
 * </p>
 *
 * <p>
 * To perform the filtering on the response, implement {@link #getCorsResponseFilter()}.
 * </p>
 */
public abstract class AbstractCorsFilter extends OncePerRequestAbstractMgnlFilter {

    /**
     * Compared case-sensitively with the request method, so a lower-case "options" request is
     * never treated as a preflight.
     */
    public static final String OPTIONS_METHOD = "OPTIONS";

    private static final Logger log = LoggerFactory.getLogger(AbstractCorsFilter.class);


    /**
     * Header names used both to read request headers and to write response headers.
     */
    public enum Headers {
        ACCESS_CONTROL_REQUEST_METHOD("Access-Control-Request-Method"),
        ACCESS_CONTROL_REQUEST_HEADERS("Access-Control-Request-Headers"),
        ACCESS_CONTROL_ALLOW_ORIGIN("Access-Control-Allow-Origin"),
        ACCESS_CONTROL_ALLOW_CREDENTIALS("Access-Control-Allow-Credentials"),
        ACCESS_CONTROL_MAX_AGE("Access-Control-Max-Age"),
        ACCESS_CONTROL_ALLOW_METHODS("Access-Control-Allow-Methods"),
        ACCESS_CONTROL_ALLOW_HEADERS("Access-Control-Allow-Headers"),
        ORIGIN("Origin"),
        VARY("Vary");

        private final String headerName;

        Headers(String headerName) {
            this.headerName = headerName;
        }

        public String getName() {
            return headerName;
        }

    }

    public enum RequestType {
        CORS,
        PRE_FLIGHT,
        NOT_CORS,
        INVALID_CORS;

        /**
         * Determine the type of the CORS request.
         *
         * @param currentHost current host
         * @param request     the http request
         * @return one of the {@link RequestType}s
         * <ul>
         * <li>{@link #NOT_CORS} in case the request is not a CORS request, i.e. not having the Origin header.</li>
         * <li>{@link #CORS} in case this is not a preflight request.</li>
         * <li>{@link #INVALID_CORS} invalid request.</li>
         * </ul>
         */
        public static RequestType from(String currentHost, HttpServletRequest request) {
            String origin = request.getHeader(Headers.ORIGIN.getName());

            if (origin == null) {
                return NOT_CORS;
            }
            // An Origin header that is present but empty, contains '%', or lacks a scheme is
            // rejected outright. The literal "null" origin has no scheme, so it ends up
            // INVALID_CORS.
            if (origin.isEmpty() || !isValidOrigin(origin)) {
                // origin is not a valid origin string
                return INVALID_CORS;
            }
            if (isSameOrigin(currentHost, origin)) {
                return NOT_CORS;
            }
            // Check request method
            final String method = request.getMethod();
            // Checked here so the response filter can call toUpperCase() on the method without a
            // null check.
            if (method == null) {
                return INVALID_CORS;
            }
            // A non-blank Access-Control-Request-Method makes this a preflight, and an empty one
            // is invalid. A whitespace-only value falls through to CORS, and the response filter
            // then rejects it as blank.
            if (OPTIONS_METHOD.equals(method)) {
                final String accessControlRequestMethodHeader = request.getHeader(Headers.ACCESS_CONTROL_REQUEST_METHOD.getName());
                if (StringUtils.isNotBlank(accessControlRequestMethodHeader)) {
                    return PRE_FLIGHT;
                } else if (accessControlRequestMethodHeader != null && accessControlRequestMethodHeader.isEmpty()) {
                    // invalid preflight
                    return INVALID_CORS;
                }
            }
            return CORS;
        }

        private static boolean isValidOrigin(String origin) {
            if (StringUtils.contains(origin, '%')) {
                return false;
            }
            URI uri;
            try {
                uri = new URI(origin);
            } catch (URISyntaxException e) {
                return false;
            }
            return uri.getScheme() != null;
        }

        private static boolean isSameOrigin(String currentUri, String origin) {
            return currentUri.equals(origin);
        }

    }

    /**
     * Check every request if it is not a CORS one ( {@link info.magnolia.cors.AbstractCorsFilter.RequestType#NOT_CORS}) or if
     * it is a preflight request ( {@link info.magnolia.cors.AbstractCorsFilter.RequestType#PRE_FLIGHT}) or if it should be
     * CORS filtered ( {@link info.magnolia.cors.AbstractCorsFilter.RequestType#CORS}).
     * For a CORS filtered request, the CORS response filter is executed and the chain continues.
     * For a NON CORS request, the filters chain continues.
     *
     * {@inheritDoc}
     */
    @Override
    public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws IOException, ServletException {
    // NOTE filterChain.doFilter is the LAST executed method
        final String current = currentHost(request);
        // currentHost can throw MalformedURLException, which leaves doFilter as an IOException.
        final RequestType requestType = RequestType.from(current, request);
        try {
            switch (requestType) {
                case NOT_CORS:
                    filterChain.doFilter(request, response);
                    break;
                case PRE_FLIGHT:
                    Optional<MgnlFilter> corsResponseFilter = getCorsResponseFilter();
                    if (corsResponseFilter.isPresent()) {

                        // CorsResponseFilter never calls the chain, so with it a preflight ends
                        // with its 204 response and never reaches the resource.
                        corsResponseFilter.get().doFilter(request, response, filterChain);

                    } else {
                        // In case this filter is used without the CORS response filter
                        filterChain.doFilter(request, response);
                    }
                    break;
                case CORS:
                    // The response filter runs first so that the CORS headers are in place before
                    // the chain writes the body. Exceptions.wrap() lets the checked
                    // IOException/ServletException pass through the lambda.
                    getCorsResponseFilter()
                            .ifPresent(Exceptions.wrap().consumer(filter -> filter.doFilter(request, response, filterChain)));

                    // Not reached if the response filter threw CorsException, so a rejected
                    // request never hits the resource.
                    filterChain.doFilter(request, response);
                    break;
                // Only INVALID_CORS reaches here.
                default:
                    // RequestType.INVALID_CORS
                    handleInvalid(response);
                    break;
            }
        } catch (CorsException e) {
            // Origin, method or header rejections from the response filter end as 403, like an
            // invalid request.
            log.warn("CORS failed due to: {}", e.getMessage());
            handleInvalid(response);
        }

    }

    /**
     * An empty result makes preflights pass through and CORS requests continue without any CORS
     * headers.
     */
    protected abstract Optional<MgnlFilter> getCorsResponseFilter();


    private String currentHost(HttpServletRequest request) throws MalformedURLException {
        URL url = new URL(request.getRequestURL().toString());
        final String protocol = url.getProtocol();
        final String authority = url.getAuthority();
        return String.format("%s://%s", protocol, authority);
    }

    /**
     * resetBuffer drops any buffered body but keeps status and headers. It throws
     * IllegalStateException if the response is already committed.
     */
    private void handleInvalid(HttpServletResponse response) {
        response.setContentType("text/plain");
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        response.resetBuffer();
    }


}
