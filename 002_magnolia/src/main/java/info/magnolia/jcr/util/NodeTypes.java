/*
 * Holds the names of mgnl node types and their properties, with static helpers that write or clear
 * the creation, last-modified and activation properties on a node. Each helper writes through
 * node.setProperty, so the changes stay pending in the node's session until it is saved. Removal
 * checks hasProperty first, so absent properties are skipped without failing.
 */
package info.magnolia.jcr.util;

import java.util.Calendar;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

/**
 * The mgnl node types and the properties they carry.
 */
public final class NodeTypes {

    private NodeTypes() {
    }

    /**
     * Nodes that record when and by whom they were created.
     */
    public static final class Created {
        public static final String NAME = "mgnl:created";
        public static final String CREATED_BY = "mgnl:createdBy";

        /**
         * Each call overwrites both properties, and the caller supplies the time as well as the
         * user name.
         */
        public static void set(Node node, String userName, Calendar created) throws RepositoryException {
            node.setProperty(NAME, created);
            node.setProperty(CREATED_BY, userName);
        }
    }

    /**
     * Nodes that record when and by whom they were last changed.
     */
    public static final class LastModified {
        public static final String NAME = "mgnl:lastModified";
        public static final String LAST_MODIFIED_BY = "mgnl:lastModifiedBy";

        /**
         * Both values are overwritten on each call, and the caller chooses the time, for example
         * Calendar.getInstance() for now.
         */
        public static void update(Node node, String userName, Calendar lastModified) throws RepositoryException {
            node.setProperty(NAME, lastModified);
            node.setProperty(LAST_MODIFIED_BY, userName);
        }

        public static void remove(Node node) throws RepositoryException {
            removeProperties(node, NAME, LAST_MODIFIED_BY);
        }
    }

    /**
     * Nodes that record their activation.
     */
    public static final class Activatable {
        public static final String NAME = "mgnl:activatable";
        public static final String LAST_ACTIVATED = "mgnl:lastActivated";
        public static final String LAST_ACTIVATED_BY = "mgnl:lastActivatedBy";
        public static final String ACTIVATION_STATUS = "mgnl:activationStatus";

        public static void update(Node node, String userName, boolean isActivation) throws RepositoryException {
            // Unlike the other setters, this one takes the current moment as the time. It stores
            // the isActivation flag as a boolean status.
            node.setProperty(LAST_ACTIVATED, Calendar.getInstance());
            node.setProperty(LAST_ACTIVATED_BY, userName);
            node.setProperty(ACTIVATION_STATUS, isActivation);
        }

        public static void remove(Node node) throws RepositoryException {
            // Clears the three properties written by update; NAME is a type name, not a property,
            // so it is not among them.
            removeProperties(node, LAST_ACTIVATED, LAST_ACTIVATED_BY, ACTIVATION_STATUS);
        }
    }

    public static final class MetaData {
        public static final String NAME = "mgnl:metaData";
    }

    public static final class Content {
        public static final String NAME = "mgnl:content";
    }

    public static final class Folder {
        public static final String NAME = "mgnl:folder";
    }

    /**
     * Names the node lacks are skipped, so a second removal, or one on a fresh node, does nothing.
     * For example, a node that has only mgnl:lastModified loses it, and the absent
     * mgnl:lastModifiedBy is passed over.
     */
    private static void removeProperties(Node node, String... names) throws RepositoryException {
        for (String name : names) {
            if (node.hasProperty(name)) {
                node.getProperty(name).remove();
            }
        }
    }
}
