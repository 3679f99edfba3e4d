/*
 * Hooks the decorator into changes made through a node. Each overridden mutator (addNode,
 * setProperty, orderBefore, remove) first runs the forwarded call and only then notifies the
 * decorator with a workspace name or raw session plus a path, so a failing repository call reports
 * nothing. The getters for children, parent, ancestor, primary item, properties, references,
 * shared set and session pass their results through the decorator's wrap methods. This keeps
 * callers inside the decoration while they navigate. Notices use the raw session from
 * super.getSession, while the public getSession hands out the wrapped one.
 */
package info.magnolia.jcr.wrapper;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Calendar;

import javax.jcr.Binary;
import javax.jcr.Item;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

/**
 * A node of a session decorated by {@link MgnlPropertySettingContentDecorator}: it reports added nodes,
 * property changes, reordering and its own removal to the decorator, and hands out its children,
 * properties and session decorated.
 */
public class MgnlPropertySettingNodeWrapper extends DelegateNodeWrapper {

    /**
     * Receives every change notice from this node and builds the wrappers for what this node hands
     * out.
     */
    private final MgnlPropertySettingContentDecorator contentDecorator;

    /**
     * The base class stores the node and forwards to it; the decorator is kept for notices and
     * wrapping.
     */
    public MgnlPropertySettingNodeWrapper(Node node, MgnlPropertySettingContentDecorator contentDecorator) {
        super(node);
        this.contentDecorator = contentDecorator;
    }

    @Override
    public Node addNode(String relPath) throws RepositoryException {
        // The child is created first, and nodeAdded then reports its path and returns it wrapped,
        // so the caller never holds the raw new node.
        return nodeAdded(super.addNode(relPath));
    }

    @Override
    public Node addNode(String relPath, String primaryNodeTypeName) throws RepositoryException {
        return nodeAdded(super.addNode(relPath, primaryNodeTypeName));
    }

    @Override
    public void orderBefore(String srcChildRelPath, String destChildRelPath) throws RepositoryException {
        super.orderBefore(srcChildRelPath, destChildRelPath);
        // The decorator is notified only after the reorder succeeds, and it gets this node's path
        // because the order of its children changed. super.getSession supplies the raw session,
        // while this class's getSession would return a wrapped one.
        contentDecorator.updateLastModified(super.getSession(), getPath());
    }

    @Override
    public Property setProperty(String name, Value value) throws RepositoryException {
        // Every setProperty overload follows this pattern: store through the inner node, then
        // report the name through propertySet. If the store throws, nothing is reported.
        return propertySet(name, super.setProperty(name, value));
    }

    @Override
    public Property setProperty(String name, Value value, int type) throws RepositoryException {
        return propertySet(name, super.setProperty(name, value, type));
    }

    @Override
    public Property setProperty(String name, Value[] values) throws RepositoryException {
        return propertySet(name, super.setProperty(name, values));
    }

    @Override
    public Property setProperty(String name, Value[] values, int type) throws RepositoryException {
        return propertySet(name, super.setProperty(name, values, type));
    }

    @Override
    public Property setProperty(String name, String[] values) throws RepositoryException {
        return propertySet(name, super.setProperty(name, values));
    }

    @Override
    public Property setProperty(String name, String[] values, int type) throws RepositoryException {
        return propertySet(name, super.setProperty(name, values, type));
    }

    @Override
    public Property setProperty(String name, String value) throws RepositoryException {
        return propertySet(name, super.setProperty(name, value));
    }

    @Override
    public Property setProperty(String name, String value, int type) throws RepositoryException {
        return propertySet(name, super.setProperty(name, value, type));
    }

    @Override
    @Deprecated
    public Property setProperty(String name, InputStream value) throws RepositoryException {
        // The deprecated stream overload is reported the same way as the others.
        return propertySet(name, super.setProperty(name, value));
    }

    @Override
    public Property setProperty(String name, Binary value) throws RepositoryException {
        return propertySet(name, super.setProperty(name, value));
    }

    @Override
    public Property setProperty(String name, boolean value) throws RepositoryException {
        return propertySet(name, super.setProperty(name, value));
    }

    @Override
    public Property setProperty(String name, double value) throws RepositoryException {
        return propertySet(name, super.setProperty(name, value));
    }

    @Override
    public Property setProperty(String name, BigDecimal value) throws RepositoryException {
        return propertySet(name, super.setProperty(name, value));
    }

    @Override
    public Property setProperty(String name, long value) throws RepositoryException {
        return propertySet(name, super.setProperty(name, value));
    }

    @Override
    public Property setProperty(String name, Calendar value) throws RepositoryException {
        return propertySet(name, super.setProperty(name, value));
    }

    @Override
    public Property setProperty(String name, Node value) throws RepositoryException {
        return propertySet(name, super.setProperty(name, value));
    }

    @Override
    public void remove() throws RepositoryException {
        // The parent path and the session can no longer be read once the node is removed.
        final String parentPath = super.getParent().getPath();
        final Session session = super.getSession();
        super.remove();
        // The decorator is notified only after the removal succeeds, and the notice names the
        // parent, not the removed node.
        contentDecorator.updateLastModified(session, parentPath);
    }

    @Override
    public Node getNode(String relPath) throws RepositoryException {
        // A child reached by navigation comes back through wrapNode, so it stays within the
        // decorator's wrapping.
        return contentDecorator.wrapNode(super.getNode(relPath));
    }

    @Override
    public NodeIterator getNodes() throws RepositoryException {
        // The iterator is wrapped as a whole, so each node comes out of it through the decorator.
        return contentDecorator.wrapNodeIterator(super.getNodes());
    }

    @Override
    public NodeIterator getNodes(String namePattern) throws RepositoryException {
        return contentDecorator.wrapNodeIterator(super.getNodes(namePattern));
    }

    @Override
    public NodeIterator getNodes(String[] nameGlobs) throws RepositoryException {
        return contentDecorator.wrapNodeIterator(super.getNodes(nameGlobs));
    }

    @Override
    public Property getProperty(String relPath) throws RepositoryException {
        // Single properties go through wrapProperty, iterators through wrapPropertyIterator.
        return contentDecorator.wrapProperty(super.getProperty(relPath));
    }

    @Override
    public PropertyIterator getProperties() throws RepositoryException {
        return contentDecorator.wrapPropertyIterator(super.getProperties());
    }

    @Override
    public PropertyIterator getProperties(String namePattern) throws RepositoryException {
        return contentDecorator.wrapPropertyIterator(super.getProperties(namePattern));
    }

    @Override
    public PropertyIterator getProperties(String[] nameGlobs) throws RepositoryException {
        return contentDecorator.wrapPropertyIterator(super.getProperties(nameGlobs));
    }

    @Override
    public Item getPrimaryItem() throws RepositoryException {
        // The primary item may be a node or a property, hence the generic wrapItem.
        return contentDecorator.wrapItem(super.getPrimaryItem());
    }

    @Override
    public PropertyIterator getReferences() throws RepositoryException {
        // Referring properties belong to other nodes but are wrapped the same way.
        return contentDecorator.wrapPropertyIterator(super.getReferences());
    }

    @Override
    public PropertyIterator getReferences(String name) throws RepositoryException {
        return contentDecorator.wrapPropertyIterator(super.getReferences(name));
    }

    @Override
    public PropertyIterator getWeakReferences() throws RepositoryException {
        return contentDecorator.wrapPropertyIterator(super.getWeakReferences());
    }

    @Override
    public PropertyIterator getWeakReferences(String name) throws RepositoryException {
        return contentDecorator.wrapPropertyIterator(super.getWeakReferences(name));
    }

    @Override
    public NodeIterator getSharedSet() throws RepositoryException {
        return contentDecorator.wrapNodeIterator(super.getSharedSet());
    }

    @Override
    public Item getAncestor(int depth) throws RepositoryException {
        // The ancestor at the given depth counted from the root is a node, yet it is handed to
        // wrapItem because getAncestor returns an Item.
        return contentDecorator.wrapItem(super.getAncestor(depth));
    }

    @Override
    public Node getParent() throws RepositoryException {
        // For the root node the inner getParent throws under the JCR contract, before anything is
        // wrapped.
        return contentDecorator.wrapNode(super.getParent());
    }

    @Override
    public Session getSession() throws RepositoryException {
        // Callers get the decorated session, so NodeUtil.renameNode and moveNode move this node
        // through whatever wrapSession returned.
        return contentDecorator.wrapSession(super.getSession());
    }

    private Node nodeAdded(Node node) throws RepositoryException {
        // Reports the workspace name and the new node's path. Here node is still the raw child, so
        // getPath reads it directly.
        contentDecorator.setCreatedDate(super.getSession().getWorkspace().getName(), node.getPath());
        return contentDecorator.wrapNode(node);
    }

    /**
     * Ignored property names are filtered by the decorator.
     */
    private Property propertySet(String name, Property property) throws RepositoryException {
        // Reports this node's path together with the property's own name before returning. A null
        // property from the inner call comes back as null without passing through wrapProperty.
        contentDecorator.updateLastModifiedProperty(super.getSession().getWorkspace().getName(), name, getPath());
        return property == null ? null : contentDecorator.wrapProperty(property);
    }
}
