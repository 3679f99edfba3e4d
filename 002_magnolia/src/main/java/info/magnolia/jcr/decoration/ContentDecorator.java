package info.magnolia.jcr.decoration;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.Session;
import javax.jcr.Workspace;

/**
 * Wraps the sessions, workspaces, nodes and properties of a repository to add behaviour to them.
 */
public interface ContentDecorator {

    Session wrapSession(Session session);

    Workspace wrapWorkspace(Workspace workspace);

    Node wrapNode(Node node);

    Property wrapProperty(Property property);
}
