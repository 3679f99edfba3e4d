/*
 * Forwards each Property call to the wrapped property and returns its result unchanged, except
 * where the result is an item. getNode, getProperty, getParent and getAncestor pass what they
 * receive through the decorator's wrapNode or wrapProperty, so navigation from a decorated
 * property stays within decorated content. Writes, value reads, type and length queries, and
 * lifecycle calls such as save, refresh and remove go straight through with nothing added.
 * Exceptions from the wrapped property reach the caller as thrown.
 */
package info.magnolia.jcr.decoration;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Calendar;

import javax.jcr.Binary;
import javax.jcr.Item;
import javax.jcr.ItemVisitor;
import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.nodetype.PropertyDefinition;

/**
 * A property that hands every call to the property it wraps; the nodes and properties it hands out
 * go through the content decorator.
 *
 * @param <D> the content decorator
 */
public class ContentDecoratorPropertyWrapper<D extends ContentDecorator> implements Property {

    private final Property property;
    private final D contentDecorator;

    public ContentDecoratorPropertyWrapper(Property property, D contentDecorator) {
        this.property = property;
        this.contentDecorator = contentDecorator;
    }

    /**
     * Returns the decorator given to the constructor, so code holding this wrapper can reach it.
     */
    public D getContentDecorator() {
        return contentDecorator;
    }

    @Override
    public void setValue(Value value) throws RepositoryException {
        // Every setValue overload writes to the wrapped property as given, and the decorator takes
        // no part in writes made here.
        property.setValue(value);
    }

    @Override
    public void setValue(Value[] values) throws RepositoryException {
        property.setValue(values);
    }

    @Override
    public void setValue(String value) throws RepositoryException {
        property.setValue(value);
    }

    @Override
    public void setValue(String[] values) throws RepositoryException {
        property.setValue(values);
    }

    @Override
    @Deprecated
    public void setValue(InputStream value) throws RepositoryException {
        property.setValue(value);
    }

    @Override
    public void setValue(Binary value) throws RepositoryException {
        property.setValue(value);
    }

    @Override
    public void setValue(long value) throws RepositoryException {
        property.setValue(value);
    }

    @Override
    public void setValue(double value) throws RepositoryException {
        property.setValue(value);
    }

    @Override
    public void setValue(BigDecimal value) throws RepositoryException {
        property.setValue(value);
    }

    @Override
    public void setValue(Calendar value) throws RepositoryException {
        property.setValue(value);
    }

    @Override
    public void setValue(boolean value) throws RepositoryException {
        property.setValue(value);
    }

    @Override
    public void setValue(Node value) throws RepositoryException {
        // The node is handed on as given, even when it is itself a wrapper.
        property.setValue(value);
    }

    @Override
    public Value getValue() throws RepositoryException {
        // Values come back as the wrapped property gives them, including those of reference
        // properties; only node and property results are wrapped.
        return property.getValue();
    }

    @Override
    public Value[] getValues() throws RepositoryException {
        return property.getValues();
    }

    @Override
    public String getString() throws RepositoryException {
        return property.getString();
    }

    @Override
    @Deprecated
    public InputStream getStream() throws RepositoryException {
        return property.getStream();
    }

    @Override
    public Binary getBinary() throws RepositoryException {
        return property.getBinary();
    }

    @Override
    public long getLong() throws RepositoryException {
        return property.getLong();
    }

    @Override
    public double getDouble() throws RepositoryException {
        return property.getDouble();
    }

    @Override
    public BigDecimal getDecimal() throws RepositoryException {
        return property.getDecimal();
    }

    @Override
    public Calendar getDate() throws RepositoryException {
        return property.getDate();
    }

    @Override
    public boolean getBoolean() throws RepositoryException {
        return property.getBoolean();
    }

    @Override
    public Node getNode() throws RepositoryException {
        // The wrapped property finds the node it refers to, and that node is then wrapped, so
        // callers get a decorated node.
        return contentDecorator.wrapNode(property.getNode());
    }

    @Override
    public Property getProperty() throws RepositoryException {
        // The property this one refers to is looked up by the wrapped property and wrapped before
        // it is returned.
        return contentDecorator.wrapProperty(property.getProperty());
    }

    @Override
    public long getLength() throws RepositoryException {
        return property.getLength();
    }

    @Override
    public long[] getLengths() throws RepositoryException {
        return property.getLengths();
    }

    @Override
    public PropertyDefinition getDefinition() throws RepositoryException {
        return property.getDefinition();
    }

    @Override
    public int getType() throws RepositoryException {
        return property.getType();
    }

    @Override
    public boolean isMultiple() throws RepositoryException {
        return property.isMultiple();
    }

    @Override
    public String getPath() throws RepositoryException {
        return property.getPath();
    }

    @Override
    public String getName() throws RepositoryException {
        return property.getName();
    }

    @Override
    public Item getAncestor(int depth) throws RepositoryException {
        // getAncestor can return either kind of item, so isNode picks the matching wrapper. For
        // example, depth 0 gives the root node, which goes through wrapNode. A depth equal to
        // getDepth gives this property itself, which wrapProperty wraps anew.
        final Item item = property.getAncestor(depth);
        return item.isNode() ? contentDecorator.wrapNode((Node) item) : contentDecorator.wrapProperty((Property) item);
    }

    @Override
    public Node getParent() throws RepositoryException {
        // A property's parent is always a node, so wrapNode is used with no check.
        return contentDecorator.wrapNode(property.getParent());
    }

    @Override
    public int getDepth() throws RepositoryException {
        return property.getDepth();
    }

    @Override
    public Session getSession() throws RepositoryException {
        // Unlike node and property results, the session is returned as the wrapped property
        // reports it, without going through wrapSession.
        return property.getSession();
    }

    @Override
    public boolean isNode() {
        return property.isNode();
    }

    @Override
    public boolean isNew() {
        return property.isNew();
    }

    @Override
    public boolean isModified() {
        return property.isModified();
    }

    @Override
    public boolean isSame(Item otherItem) throws RepositoryException {
        // The wrapped property is compared with otherItem exactly as passed, and otherItem is not
        // unwrapped first.
        return property.isSame(otherItem);
    }

    @Override
    public void accept(ItemVisitor visitor) throws RepositoryException {
        // The wrapped property receives the visitor and passes itself to it, not this wrapper.
        property.accept(visitor);
    }

    @Override
    @Deprecated
    public void save() throws RepositoryException {
        property.save();
    }

    @Override
    public void refresh(boolean keepChanges) throws RepositoryException {
        property.refresh(keepChanges);
    }

    @Override
    public void remove() throws RepositoryException {
        // Removal acts directly on the wrapped property, as refresh and save do.
        property.remove();
    }
}
