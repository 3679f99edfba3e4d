package info.magnolia.context;

/**
 * State of the request being served.
 */
public class AggregationState {

    private final String currentURI;

    public AggregationState(String currentURI) {
        this.currentURI = currentURI;
    }

    /**
     * The request URI within the context path.
     */
    public String getCurrentURI() {
        return currentURI;
    }
}
