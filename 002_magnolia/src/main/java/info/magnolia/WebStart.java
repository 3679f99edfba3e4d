package info.magnolia;

import info.magnolia.cms.util.SimpleUrlPattern;
import info.magnolia.context.Context;
import info.magnolia.context.MgnlContext;
import info.magnolia.context.RequestWebContext;
import info.magnolia.cors.SelfConfiguredCorsFilter;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import com.google.inject.Injector;

/**
 * Serves the part over HTTP: an embedded Jetty on 127.0.0.1 with the CORS filter in front of a plain servlet.
 */
public final class WebStart {

    /**
     * The setting that names the port to serve on.
     */
    public static final String PORT = "magnolia.cors.port";

    private WebStart() {
    }

    /**
     * The CORS filter made by the injector, configured for the URIs under /api/.
     */
    public static SelfConfiguredCorsFilter corsFilter(Injector injector) {
        final SelfConfiguredCorsFilter filter = injector.getInstance(SelfConfiguredCorsFilter.class);
        filter.setUris(List.of(new SimpleUrlPattern("/api/*")));
        filter.setAllowedOrigins(List.of("https://app.example.org"));
        filter.setAllowedMethods(List.of("GET", "POST"));
        filter.setAllowedHeaders(List.of("content-type", "x-requested-with"));
        filter.setMaxAge(600);
        filter.setSupportsCredentials(true);
        return filter;
    }

    /**
     * Starts Jetty on 127.0.0.1 at the port (0 takes a free one). Each request gets its web context as the
     * current context, then passes the CORS filter on its way to the servlet.
     */
    public static Server serve(Filter corsFilter, int port) throws Exception {
        final ServletContextHandler context = new ServletContextHandler();
        context.addFilter(new FilterHolder((Filter) WebStart::inWebContext), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addFilter(new FilterHolder(corsFilter), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new HelloServlet()), "/*");
        final Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        server.setHandler(context);
        server.start();
        return server;
    }

    private static void inWebContext(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        final Context previous = MgnlContext.getInstance();
        MgnlContext.setInstance(new RequestWebContext((HttpServletRequest) request));
        try {
            chain.doFilter(request, response);
        } finally {
            MgnlContext.setInstance(previous);
        }
    }

    private static class HelloServlet extends HttpServlet {

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            response.setContentType("text/plain");
            response.getWriter().println("hello");
        }
    }
}
