package info.magnolia.context;

import info.magnolia.cms.security.SimpleUser;
import info.magnolia.cms.security.User;

import java.util.Objects;

import javax.jcr.Session;
import javax.servlet.http.HttpServletRequest;

/**
 * The web context of a request, served for the anonymous user. Its aggregation state holds the request's
 * decoded URI within the context path.
 */
public class RequestWebContext implements WebContext {

    private static final User ANONYMOUS = new SimpleUser("anonymous", "", "public");

    private final AggregationState aggregationState;

    public RequestWebContext(HttpServletRequest request) {
        this.aggregationState = new AggregationState(Objects.toString(request.getServletPath(), "") + Objects.toString(request.getPathInfo(), ""));
    }

    @Override
    public AggregationState getAggregationState() {
        return aggregationState;
    }

    @Override
    public User getUser() {
        return ANONYMOUS;
    }

    /**
     * Requests have no repository sessions of their own; code that needs one runs in the system context.
     */
    @Override
    public Session getJCRSession(String workspaceName) {
        throw new UnsupportedOperationException("No repository session for a request, workspace " + workspaceName);
    }
}
