/*
 * Declares a filter whose filtering step takes HTTP request and response types directly, so its
 * implementations need no casts of their own.
 */
package info.magnolia.cms.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet filter that works on HTTP requests.
 */
public interface MgnlFilter extends Filter {

    /**
     * OncePerRequestAbstractMgnlFilter calls this after casting, at most once per request it
     * matches.
     */
    void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException;
}
