package info.magnolia.jcr.util;

import java.util.Calendar;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes properties of JCR nodes.
 */
public final class PropertyUtil {

    private static final Logger log = LoggerFactory.getLogger(PropertyUtil.class);

    private PropertyUtil() {
    }

    /**
     * The property's value as a string, or null when it is absent or cannot be read.
     */
    public static String getString(Node node, String name) {
        try {
            return node.hasProperty(name) ? node.getProperty(name).getString() : null;
        } catch (RepositoryException e) {
            log.error("Cannot read property {}", name, e);
            return null;
        }
    }

    /**
     * The property's value as a date, or null when it is absent or cannot be read.
     */
    public static Calendar getDate(Node node, String name) {
        try {
            return node.hasProperty(name) ? node.getProperty(name).getDate() : null;
        } catch (RepositoryException e) {
            log.error("Cannot read property {}", name, e);
            return null;
        }
    }

    /**
     * Sets a string or date value; null removes the property.
     */
    public static void setProperty(Node node, String name, Object value) throws RepositoryException {
        if (value == null) {
            if (node.hasProperty(name)) {
                node.getProperty(name).remove();
            }
        } else if (value instanceof Calendar) {
            node.setProperty(name, (Calendar) value);
        } else {
            node.setProperty(name, value.toString());
        }
    }
}
