package info.magnolia.cms.filters;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Runs {@link #doFilter(HttpServletRequest, HttpServletResponse, FilterChain)} once per request, for the
 * requests it {@link #matches(HttpServletRequest) matches}; any other request goes on down the chain.
 */
public abstract class OncePerRequestAbstractMgnlFilter implements MgnlFilter {

    /**
     * Set on a request once this filter instance has run for it, so that a nested dispatch passes it by.
     */
    private final String filteredAttribute = getClass().getName() + "@" + System.identityHashCode(this) + ".filtered";

    /**
     * Whether this filter applies to the request; all requests by default.
     */
    public boolean matches(HttpServletRequest request) {
        return true;
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        final HttpServletRequest request = (HttpServletRequest) req;
        if (request.getAttribute(filteredAttribute) != null || !matches(request)) {
            chain.doFilter(req, res);
            return;
        }
        request.setAttribute(filteredAttribute, Boolean.TRUE);
        doFilter(request, (HttpServletResponse) res, chain);
    }
}
