/*
 * Boots the program, puts its CORS filter in front of a servlet in embedded Jetty, and sends real
 * HTTP requests to it. The filter instance is shared by all tests, so the one test that widens its
 * origins puts back just APP in finally. Responses are judged by status, body and headers. The
 * servlet's hello body and a Content-Type show that a request got through, while 204 or 403 with
 * no body shows that the filter answered alone.
 */
package info.magnolia.cors;

import static org.junit.Assert.*;

import info.magnolia.MagnoliaStart;
import info.magnolia.WebStart;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SelfConfiguredCorsFilterTest {

    private static final String APP = "https://app.example.org";
    private static final String EVIL = "https://evil.example.net";
    /**
     * HTTP/1.1 is pinned so plain-http requests go out without an HTTP/2 upgrade attempt.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @ClassRule
    public static final TemporaryFolder HOME = new TemporaryFolder();

    private static SelfConfiguredCorsFilter filter;
    private static Server server;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        filter = WebStart.corsFilter(MagnoliaStart.start(HOME.getRoot().getPath()));
        // Port 0 lets the OS choose a free port; the real port is read back from the server URI.
        server = WebStart.serve(filter, 0);
        base = "http://127.0.0.1:" + server.getURI().getPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static HttpResponse<String> send(String method, String path, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).method(method, HttpRequest.BodyPublishers.noBody());
        // headers() takes name/value pairs and refuses an empty list, hence the guard.
        if (headers.length > 0) {
            request.headers(headers);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String header(HttpResponse<?> response, String name) {
        return response.headers().firstValue(name).orElse(null);
    }

    /**
     * The servlet was reached and there is no CORS reply at all, not even Vary.
     */
    private static void assertServedWithoutCors(HttpResponse<String> response) {
        assertEquals(200, response.statusCode());
        assertEquals("hello", response.body().trim());
        assertNull(header(response, "Access-Control-Allow-Origin"));
        assertNull(header(response, "Vary"));
    }

    @Test
    public void actualRequestFromAllowedOriginGetsCorsHeadersAndBody() throws Exception {
        HttpResponse<String> response = send("GET", "/api/items", "Origin", APP);
        assertEquals(200, response.statusCode());
        assertEquals("hello", response.body().trim());
        assertEquals(APP, header(response, "Access-Control-Allow-Origin"));
        assertEquals("true", header(response, "Access-Control-Allow-Credentials"));
        // The reply depends on Origin, so caches must keep one copy per origin.
        assertEquals("Origin", header(response, "Vary"));
    }

    @Test
    public void wildcardOriginIsAnsweredWithStarAndNoVary() throws Exception {
        filter.setAllowedOrigins(List.of("*"));
        try {
            HttpResponse<String> response = send("POST", "/api/items", "Origin", EVIL);
            assertEquals(200, response.statusCode());
            assertEquals("*", header(response, "Access-Control-Allow-Origin"));
            // A star answers every origin alike, so nothing varies.
            assertNull(header(response, "Vary"));
        } finally {
            filter.setAllowedOrigins(List.of(APP));
        }
    }

    @Test
    public void requestsWithoutOriginOrFromOwnOriginPassUnchanged() throws Exception {
        assertServedWithoutCors(send("GET", "/api/items"));
        // The server's own address as Origin counts as same-origin.
        assertServedWithoutCors(send("GET", "/api/items", "Origin", base));
    }

    @Test
    public void uriOutsideThePatternsIsNotFiltered() throws Exception {
        // Even a refused method and origin pass on a path outside the filter's patterns.
        assertServedWithoutCors(send("PUT", "/other", "Origin", EVIL));
    }

    @Test
    public void preflightIsAnsweredWithoutReachingTheServlet() throws Exception {
        HttpResponse<String> response = send("OPTIONS", "/api/items", "Origin", APP,
                "Access-Control-Request-Method", "POST", "Access-Control-Request-Headers", "X-Requested-With, Content-Type");
        assertEquals(204, response.statusCode());
        // the servlet would have set its content type
        assertNull(header(response, "Content-Type"));
        assertEquals("GET,POST", header(response, "Access-Control-Allow-Methods"));
        // Requested headers come back lowercased and sorted: "X-Requested-With, Content-Type"
        // gives content-type,x-requested-with.
        assertEquals("content-type,x-requested-with", header(response, "Access-Control-Allow-Headers"));
        assertEquals("600", header(response, "Access-Control-Max-Age"));
        assertEquals(APP, header(response, "Access-Control-Allow-Origin"));
        assertEquals("true", header(response, "Access-Control-Allow-Credentials"));
        assertEquals("Access-Control-Request-Method,Access-Control-Request-Headers,Origin", header(response, "Vary"));
    }

    @Test
    public void invalidOrDisallowedRequestsAreRefused() throws Exception {
        // Each row is a method followed by header pairs. The cases are a literal null origin, a
        // foreign origin, a method the origin may not use, and preflights that ask for DELETE or
        // for an unlisted header.
        String[][] requests = {
            {"GET", "Origin", "null"},
            {"GET", "Origin", EVIL},
            {"PUT", "Origin", APP},
            {"OPTIONS", "Origin", APP, "Access-Control-Request-Method", "DELETE"},
            {"OPTIONS", "Origin", APP, "Access-Control-Request-Method", "GET", "Access-Control-Request-Headers", "X-Secret"},
        };
        for (String[] request : requests) {
            HttpResponse<String> response = send(request[0], "/api/items", Arrays.copyOfRange(request, 1, request.length));
            // The row itself is the assertion message, so a failure names its case.
            assertEquals(Arrays.toString(request), 403, response.statusCode());
            // An empty body shows that the servlet was never reached.
            assertEquals("", response.body());
            assertNull(header(response, "Access-Control-Allow-Origin"));
        }
    }
}
