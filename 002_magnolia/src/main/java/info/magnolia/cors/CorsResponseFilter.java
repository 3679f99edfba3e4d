package info.magnolia.cors;

import com.google.common.base.Joiner;

import info.magnolia.cms.filters.OncePerRequestAbstractMgnlFilter;
import info.magnolia.cors.AbstractCorsFilter.Headers;
import info.magnolia.util.EscapeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * Filter handling CORS (prepare response, handle preflight, revalidate).
 * <p>
 * For proper use of this filter it should be configured as a response filter.
 * </p>
 */
public class CorsResponseFilter extends OncePerRequestAbstractMgnlFilter {
    /**
     * When present in the configured origins, methods or headers, this allows any value.
     */
    private static final String WILDCARD = "*";
    private static final String COMMA = ",";

    private final CorsConfiguration configuration;

    @Inject
    public CorsResponseFilter(CorsConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        final String origin = request.getHeader(AbstractCorsFilter.Headers.ORIGIN.getName());
        // A missing or empty Origin is always rejected, even when "*" is configured.
        if (!isOriginAllowed(origin)) {
            throw new CorsException(String.format("Origin [%s] not allowed", origin));
        }
        // Only requires the header to be present, unlike RequestType.from. A blank value therefore
        // lands here and is rejected below.
        if (isPreflightRequest(request)) {
            String requestMethod = request.getHeader(Headers.ACCESS_CONTROL_REQUEST_METHOD.getName());
            if (StringUtils.isBlank(requestMethod)) {
                throw new CorsException(String.format("Header [%s] value must not be null or empty", Headers.ACCESS_CONTROL_REQUEST_METHOD.getName()));
            }
            // Case-sensitive match against the configured methods. Upper-casing is only for the
            // message.
            if (!isMethodAllowed(requestMethod)) {
                throw new CorsException(String.format("Method [%s] is not allowed", requestMethod.toUpperCase()));
            }
            // Names are lower-cased, so configured allowed headers must be lower-case to match
            // unless "*" is used.
            Set<String> requestHeaders = accessControlRequestHeaders(request);
            if (!areHeadersAllowed(requestHeaders)) {
                // Mutates the set so that the message lists only the rejected names.
                requestHeaders.removeAll(configuration.getAllowedHeaders());
                throw new CorsException(String.format("Some of the request headers %s are not allowed", requestHeaders));
            }

            // The preflight answer depends on these request headers, so caches must key on them.
            setVaryHeader(response, Headers.ACCESS_CONTROL_REQUEST_METHOD.getName());
            setVaryHeader(response, Headers.ACCESS_CONTROL_REQUEST_HEADERS.getName());

            // A max age of 0 or less omits the header and leaves caching to the browser default.
            if (configuration.getMaxAge() > 0) {
                response.setHeader(Headers.ACCESS_CONTROL_MAX_AGE.getName(), String.valueOf(configuration.getMaxAge()));
            }
            // Joined without spaces, e.g. "GET,POST". A configured "*" is sent as-is.
            response.setHeader(Headers.ACCESS_CONTROL_ALLOW_METHODS.getName(), Joiner.on(COMMA).join(configuration.getAllowedMethods()));
            response.setHeader(Headers.ACCESS_CONTROL_ALLOW_HEADERS.getName(), Joiner.on(COMMA).join(configuration.getAllowedHeaders()));
            // The chain is not invoked, so this 204 with headers is the whole preflight response.
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);

        } else {
            String method = request.getMethod();
            // RequestType.from has already rejected a null method, so toUpperCase is not reached
            // with null.
            if (!isMethodAllowed(method)) {
                throw new CorsException(String.format("Method [%s] is not allowed", method.toUpperCase()));
            }
        }

        // Runs only when no check above threw, for preflight and actual requests alike.
        addStandardHeaders(request, response);
    }


    private boolean isPreflightRequest(HttpServletRequest request) {
        final String method = request.getMethod();
        final String requestMethodHeader = request.getHeader(Headers.ACCESS_CONTROL_REQUEST_METHOD.getName());
        return AbstractCorsFilter.OPTIONS_METHOD.equals(method) && requestMethodHeader != null;
    }


    private boolean isMethodAllowed(String requestMethod) {
        if (configuration.getAllowedMethods().contains(WILDCARD)) {
            return true;
        } else {
            return configuration.getAllowedMethods().contains(requestMethod);
        }
    }

    private Set<String> accessControlRequestHeaders(HttpServletRequest request) {
        Set<String> result = new HashSet<>();
        final Enumeration<String> headers = request.getHeaders(AbstractCorsFilter.Headers.ACCESS_CONTROL_REQUEST_HEADERS.getName());
        while (headers.hasMoreElements()) {
            final String header = headers.nextElement();
            // "X-Foo, Content-Type" yields {"x-foo", "content-type"}. Repeated header lines are
            // merged into one set.
            final List<String> headerNames = Arrays.stream(header.toLowerCase().split(COMMA)).map(String::trim).collect(Collectors.toList());
            result.addAll(headerNames);
        }
        return result;
    }

    private boolean areHeadersAllowed(Set<String> requestHeaders) {
        if (configuration.getAllowedHeaders().contains(WILDCARD)) {
            return true;
        } else {
            return configuration.getAllowedHeaders().containsAll(requestHeaders);
        }
    }

    /**
     * Set the headers that are always sent on the response regardless if this is a "preflight" or a successive CORS
     * request.
     * <p>
     * For wildcard origin {@value info.magnolia.cors.CorsResponseFilter#WILDCARD},
     * the {@code Access-Control-Allow-Origin: *} is set.
     * Other wise the actual value is set as {@link Headers#ACCESS_CONTROL_ALLOW_ORIGIN} and {@link AbstractCorsFilter.Headers#VARY} is added.
     * </p>
     * <p>
     * Finally - in case credentials are supported - set {@code Access-Control-Allow-Credentials: true}.
     * </p>
     */
    private void addStandardHeaders(HttpServletRequest request, HttpServletResponse response) {
        final String origin = request.getHeader(AbstractCorsFilter.Headers.ORIGIN.getName());
        boolean anyOriginAllowed = configuration.getAllowedOrigins().contains(WILDCARD);
        // An echoed origin differs per request, so caches must vary on Origin. With "*" the value
        // is constant.
        if (!anyOriginAllowed) {
            setVaryHeader(response, Headers.ORIGIN.getName());
        }
        if (anyOriginAllowed) {
            response.setHeader(Headers.ACCESS_CONTROL_ALLOW_ORIGIN.getName(), WILDCARD);
        } else {
            // The origin comes from the client. CR/LF are escaped before it is written into a
            // header.
            response.setHeader(Headers.ACCESS_CONTROL_ALLOW_ORIGIN.getName(), EscapeUtil.escapeCrlf(origin));
        }
        if (configuration.isSupportsCredentials()) {
            response.setHeader(Headers.ACCESS_CONTROL_ALLOW_CREDENTIALS.getName(), "true");
        }
    }


    private boolean isOriginAllowed(String origin) {
        if (origin == null || origin.isEmpty()) {
            return false;
        } else if (configuration.getAllowedOrigins().contains(WILDCARD)) {
            return true;
        } else {
            return configuration.getAllowedOrigins().contains(origin);
        }
    }

    /**
     * Inspect the {@link Headers#VARY} collection of values.
     * <p>
     * If the response does not contain values for {@link Headers#VARY} or it has several values but not the wildcard, set
     * the given value.
     * </p>
     *
     * @param response http response
     * @param name     header name
     */
    private void setVaryHeader(HttpServletResponse response, String name) {
        final Collection<String> varyHeaders = response.getHeaders(Headers.VARY.getName());
        String headerName = name.trim();
        // A lone "*" already means "varies on everything", so nothing is added.
        if (varyHeaders.size() == 1 && varyHeaders.stream().anyMatch(WILDCARD::equals)) {
            // this wildcard for vary values supersedes any other vary header values
            return;
        }
        if (varyHeaders.size() == 0) {
            // no vary headers exist
            response.addHeader(Headers.VARY.getName(), headerName);
            return;
        }
        // Adding "*" replaces all existing values with the single wildcard.
        if (WILDCARD.equals(headerName)) {
            response.setHeader(Headers.VARY.getName(), WILDCARD);
            return;
        }
        // Compared per header entry after trimming. A value already present is not appended twice.
        if (varyHeaders.stream().map(String::trim).anyMatch(headerName::equals)) {
            // value exists so does not need to be set again
            return;
        }
        // no wildcard value in 'Vary' and there are other VARY values, so add the new VARY value
        final ArrayList<String> headerValues = new ArrayList<>(varyHeaders);
        headerValues.add(headerName);
        // Collapses all existing Vary entries into one comma-joined line, e.g. "Accept-Encoding"
        // plus "Origin" gives "Accept-Encoding,Origin".
        response.setHeader(Headers.VARY.getName(), Joiner.on(COMMA).join(headerValues));
    }

}
