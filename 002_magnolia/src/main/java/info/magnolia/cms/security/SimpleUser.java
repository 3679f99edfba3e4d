/*
 * An immutable user value: the getters return the three strings given to the constructor
 * unchanged, and the name alone serves as the string form.
 */
package info.magnolia.cms.security;

/**
 * A user known by name, identifier and source.
 */
public class SimpleUser implements User {

    private final String name;
    private final String identifier;
    private final String source;

    public SimpleUser(String name, String identifier, String source) {
        this.name = name;
        this.identifier = identifier;
        this.source = source;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public String getSource() {
        return source;
    }

    @Override
    public String toString() {
        // Only the name is shown, so users with the same name print alike.
        return name;
    }
}
