/*
 * Gives decorator subclasses what they need so that every item reached from a decorated node comes
 * back decorated. Single items and both kinds of iterator are routed through the decorator's own
 * wrapNode and wrapProperty.
 */
package info.magnolia.jcr.wrapper;

import info.magnolia.jcr.decoration.ContentDecorator;

import java.util.Iterator;

import javax.jcr.Item;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;

import org.apache.jackrabbit.commons.iterator.NodeIteratorAdapter;
import org.apache.jackrabbit.commons.iterator.PropertyIteratorAdapter;

import com.google.common.collect.Iterators;

/**
 * A content decorator whose nodes hand out their children, properties and other items decorated as
 * well.
 */
public abstract class PropertyAndChildWrappingContentDecorator implements ContentDecorator {

    protected Item wrapItem(Item item) {
        // A JCR item that is not a node is a property, so the cast cannot miss.
        return item.isNode() ? wrapNode((Node) item) : wrapProperty((Property) item);
    }

    protected NodeIterator wrapNodeIterator(NodeIterator nodes) {
        // Wrapping is lazy, one node per next(). The source's size is passed on, so getSize still
        // reports the original count.
        return new NodeIteratorAdapter(Iterators.transform((Iterator<?>) nodes, node -> wrapNode((Node) node)), nodes.getSize());
    }

    protected PropertyIterator wrapPropertyIterator(PropertyIterator properties) {
        return new PropertyIteratorAdapter(Iterators.transform((Iterator<?>) properties, property -> wrapProperty((Property) property)), properties.getSize());
    }
}
