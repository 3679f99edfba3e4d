/*
 * Builds on DelegateSessionWrapper, which keeps the session in wrapped. It overrides only the
 * methods that hand out a workspace, node or property, and passes each result through the
 * decorator. Every other call is handled as the base class handles it. Callers therefore reach
 * decorated content from the root, by path, by identifier, or through the workspace.
 */
package info.magnolia.jcr.decoration;

import info.magnolia.jcr.wrapper.DelegateSessionWrapper;

import javax.jcr.Item;
import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Workspace;

/**
 * A session whose workspace, nodes and properties are handed out through the content decorator.
 *
 * @param <D> the content decorator
 */
public class ContentDecoratorSessionWrapper<D extends ContentDecorator> extends DelegateSessionWrapper {

    private final D contentDecorator;

    public ContentDecoratorSessionWrapper(Session session, D contentDecorator) {
        super(session);
        this.contentDecorator = contentDecorator;
    }

    @Override
    public Workspace getWorkspace() {
        // Nothing is cached here, so each call asks the decorator to wrap the workspace again.
        return contentDecorator.wrapWorkspace(wrapped.getWorkspace());
    }

    @Override
    public Node getRootNode() throws RepositoryException {
        return contentDecorator.wrapNode(wrapped.getRootNode());
    }

    @Override
    @Deprecated
    public Node getNodeByUUID(String uuid) throws RepositoryException {
        // The deprecated lookup is wrapped too, so callers that use it still get decorated nodes.
        return contentDecorator.wrapNode(wrapped.getNodeByUUID(uuid));
    }

    @Override
    public Node getNodeByIdentifier(String id) throws RepositoryException {
        return contentDecorator.wrapNode(wrapped.getNodeByIdentifier(id));
    }

    @Override
    public Item getItem(String absPath) throws RepositoryException {
        final Item item = wrapped.getItem(absPath);
        // An absolute path can name either kind of item. For example, a path that resolves to a
        // property goes through wrapProperty, and one that resolves to a node goes through
        // wrapNode.
        return item.isNode() ? contentDecorator.wrapNode((Node) item) : contentDecorator.wrapProperty((Property) item);
    }

    @Override
    public Node getNode(String absPath) throws RepositoryException {
        return contentDecorator.wrapNode(wrapped.getNode(absPath));
    }

    @Override
    public Property getProperty(String absPath) throws RepositoryException {
        return contentDecorator.wrapProperty(wrapped.getProperty(absPath));
    }
}
