package info.magnolia.cms.security;

/**
 * A user of the system.
 */
public interface User {

    String getName();

    /**
     * May be blank, or throw {@link UnsupportedOperationException} where the source keeps none.
     */
    String getIdentifier();

    String getSource();
}
