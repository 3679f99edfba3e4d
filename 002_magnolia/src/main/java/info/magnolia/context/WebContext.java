package info.magnolia.context;

/**
 * The context of the request being served.
 */
public interface WebContext extends Context {

    AggregationState getAggregationState();
}
