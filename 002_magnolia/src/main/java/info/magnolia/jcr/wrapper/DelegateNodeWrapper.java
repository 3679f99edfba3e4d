/*
 * Serves as a base for node decorators by implementing javax.jcr.Node and forwarding each
 * overridden method to one inner node, with the same arguments and its result unchanged. Nodes,
 * properties, items, iterators and sessions that come back belong to the inner node and carry no
 * decoration. A subclass that must keep callers inside its decoration has to override those
 * getters and wrap what they return, as MgnlPropertySettingNodeWrapper does. Wrappers can be
 * nested by wrapping another wrapper, and deepUnwrap walks that chain from the outside in.
 */
package info.magnolia.jcr.wrapper;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Calendar;

import javax.jcr.Binary;
import javax.jcr.Item;
import javax.jcr.ItemVisitor;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.lock.Lock;
import javax.jcr.nodetype.NodeDefinition;
import javax.jcr.nodetype.NodeType;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;

/**
 * A node that hands every call to the node it wraps.
 */
public abstract class DelegateNodeWrapper implements Node {

    /**
     * Set once at construction and the only target of forwarding. Because it is private,
     * subclasses reach it only through the super methods. deepUnwrap can still read it on other
     * wrapper instances, since Java checks private access per class.
     */
    private final Node wrapped;

    /**
     * The node is stored as given; passing another DelegateNodeWrapper here forms the chain that
     * deepUnwrap walks.
     */
    protected DelegateNodeWrapper(Node wrapped) {
        this.wrapped = wrapped;
    }

    /**
     * Unwraps until a wrapper of the given class is found and returns the node beneath it; this node
     * when there is no such wrapper.
     */
    public Node deepUnwrap(Class<? extends DelegateNodeWrapper> wrapper) {
        // The search starts at this wrapper itself, so asking for this wrapper's own class returns
        // its direct inner node. Example: for A wrapping B wrapping repository node R,
        // deepUnwrap(B.class) checks A, steps to B, matches, and returns R.
        Node node = this;
        // The walk ends at the first node that is not a DelegateNodeWrapper, which is the
        // innermost node of the chain.
        while (node instanceof DelegateNodeWrapper) {
            final DelegateNodeWrapper delegate = (DelegateNodeWrapper) node;
            // isInstance also matches subclasses of the requested class, so the outermost wrapper
            // of that class or of any subclass decides the result.
            if (wrapper.isInstance(delegate)) {
                return delegate.wrapped;
            }
            node = delegate.wrapped;
        }
        // When nothing matches, the outermost wrapper is returned, not the innermost node reached.
        // With A wrapping R, asking for a class absent from the chain gives A back, still fully
        // decorated.
        return this;
    }

    @Override
    public Node addNode(String relPath) throws RepositoryException {
        // The new child is returned as the inner node created it, without this wrapper around it.
        return wrapped.addNode(relPath);
    }

    @Override
    public Node addNode(String relPath, String primaryNodeTypeName) throws RepositoryException {
        return wrapped.addNode(relPath, primaryNodeTypeName);
    }

    @Override
    public void orderBefore(String srcChildRelPath, String destChildRelPath) throws RepositoryException {
        // Reordering is forwarded as is; a subclass that wants to record it must override this
        // method.
        wrapped.orderBefore(srcChildRelPath, destChildRelPath);
    }

    @Override
    public Property setProperty(String name, Value value) throws RepositoryException {
        // This and every setProperty overload below store through the inner node and return the
        // inner node's Property object unwrapped.
        return wrapped.setProperty(name, value);
    }

    @Override
    public Property setProperty(String name, Value value, int type) throws RepositoryException {
        return wrapped.setProperty(name, value, type);
    }

    @Override
    public Property setProperty(String name, Value[] values) throws RepositoryException {
        return wrapped.setProperty(name, values);
    }

    @Override
    public Property setProperty(String name, Value[] values, int type) throws RepositoryException {
        return wrapped.setProperty(name, values, type);
    }

    @Override
    public Property setProperty(String name, String[] values) throws RepositoryException {
        return wrapped.setProperty(name, values);
    }

    @Override
    public Property setProperty(String name, String[] values, int type) throws RepositoryException {
        return wrapped.setProperty(name, values, type);
    }

    @Override
    public Property setProperty(String name, String value) throws RepositoryException {
        return wrapped.setProperty(name, value);
    }

    @Override
    public Property setProperty(String name, String value, int type) throws RepositoryException {
        return wrapped.setProperty(name, value, type);
    }

    @Override
    @Deprecated
    public Property setProperty(String name, InputStream value) throws RepositoryException {
        // The deprecated overloads are forwarded too, so the wrapper serves every Node call it
        // overrides.
        return wrapped.setProperty(name, value);
    }

    @Override
    public Property setProperty(String name, Binary value) throws RepositoryException {
        return wrapped.setProperty(name, value);
    }

    @Override
    public Property setProperty(String name, boolean value) throws RepositoryException {
        return wrapped.setProperty(name, value);
    }

    @Override
    public Property setProperty(String name, double value) throws RepositoryException {
        return wrapped.setProperty(name, value);
    }

    @Override
    public Property setProperty(String name, BigDecimal value) throws RepositoryException {
        return wrapped.setProperty(name, value);
    }

    @Override
    public Property setProperty(String name, long value) throws RepositoryException {
        return wrapped.setProperty(name, value);
    }

    @Override
    public Property setProperty(String name, Calendar value) throws RepositoryException {
        return wrapped.setProperty(name, value);
    }

    @Override
    public Property setProperty(String name, Node value) throws RepositoryException {
        return wrapped.setProperty(name, value);
    }

    @Override
    public Node getNode(String relPath) throws RepositoryException {
        // Child lookups return the inner node's children unwrapped; the iterator variants that
        // follow behave the same way.
        return wrapped.getNode(relPath);
    }

    @Override
    public NodeIterator getNodes() throws RepositoryException {
        return wrapped.getNodes();
    }

    @Override
    public NodeIterator getNodes(String namePattern) throws RepositoryException {
        return wrapped.getNodes(namePattern);
    }

    @Override
    public NodeIterator getNodes(String[] nameGlobs) throws RepositoryException {
        return wrapped.getNodes(nameGlobs);
    }

    @Override
    public Property getProperty(String relPath) throws RepositoryException {
        // Properties found by path or pattern come from the inner node and are not wrapped.
        return wrapped.getProperty(relPath);
    }

    @Override
    public PropertyIterator getProperties() throws RepositoryException {
        return wrapped.getProperties();
    }

    @Override
    public PropertyIterator getProperties(String namePattern) throws RepositoryException {
        return wrapped.getProperties(namePattern);
    }

    @Override
    public PropertyIterator getProperties(String[] nameGlobs) throws RepositoryException {
        return wrapped.getProperties(nameGlobs);
    }

    @Override
    public Item getPrimaryItem() throws RepositoryException {
        // The primary item can be a node or a property of the inner tree and is returned
        // unwrapped.
        return wrapped.getPrimaryItem();
    }

    @Override
    @Deprecated
    public String getUUID() throws RepositoryException {
        return wrapped.getUUID();
    }

    @Override
    public String getIdentifier() throws RepositoryException {
        // Identity is the inner node's, so a wrapper and the node it wraps report the same
        // identifier; getPath and getName below do the same.
        return wrapped.getIdentifier();
    }

    @Override
    public int getIndex() throws RepositoryException {
        return wrapped.getIndex();
    }

    @Override
    public PropertyIterator getReferences() throws RepositoryException {
        // The referring properties belong to other nodes and are returned as the inner node yields
        // them.
        return wrapped.getReferences();
    }

    @Override
    public PropertyIterator getReferences(String name) throws RepositoryException {
        return wrapped.getReferences(name);
    }

    @Override
    public PropertyIterator getWeakReferences() throws RepositoryException {
        return wrapped.getWeakReferences();
    }

    @Override
    public PropertyIterator getWeakReferences(String name) throws RepositoryException {
        return wrapped.getWeakReferences(name);
    }

    @Override
    public boolean hasNode(String relPath) throws RepositoryException {
        return wrapped.hasNode(relPath);
    }

    @Override
    public boolean hasProperty(String relPath) throws RepositoryException {
        return wrapped.hasProperty(relPath);
    }

    @Override
    public boolean hasNodes() throws RepositoryException {
        return wrapped.hasNodes();
    }

    @Override
    public boolean hasProperties() throws RepositoryException {
        return wrapped.hasProperties();
    }

    @Override
    public NodeType getPrimaryNodeType() throws RepositoryException {
        return wrapped.getPrimaryNodeType();
    }

    @Override
    public NodeType[] getMixinNodeTypes() throws RepositoryException {
        // Type checks see the inner node's types, so NodeUtil.isNodeType and hasMixin give the
        // same answer for a wrapper and the node beneath it.
        return wrapped.getMixinNodeTypes();
    }

    @Override
    public boolean isNodeType(String nodeTypeName) throws RepositoryException {
        return wrapped.isNodeType(nodeTypeName);
    }

    @Override
    public void setPrimaryType(String nodeTypeName) throws RepositoryException {
        wrapped.setPrimaryType(nodeTypeName);
    }

    @Override
    public void addMixin(String mixinName) throws RepositoryException {
        wrapped.addMixin(mixinName);
    }

    @Override
    public void removeMixin(String mixinName) throws RepositoryException {
        wrapped.removeMixin(mixinName);
    }

    @Override
    public boolean canAddMixin(String mixinName) throws RepositoryException {
        return wrapped.canAddMixin(mixinName);
    }

    @Override
    public NodeDefinition getDefinition() throws RepositoryException {
        return wrapped.getDefinition();
    }

    @Override
    @Deprecated
    public Version checkin() throws RepositoryException {
        // Versioning calls act on the inner node directly, and the Version and VersionHistory
        // objects they return are not wrapped.
        return wrapped.checkin();
    }

    @Override
    @Deprecated
    public void checkout() throws RepositoryException {
        wrapped.checkout();
    }

    @Override
    @Deprecated
    public void doneMerge(Version version) throws RepositoryException {
        wrapped.doneMerge(version);
    }

    @Override
    @Deprecated
    public void cancelMerge(Version version) throws RepositoryException {
        wrapped.cancelMerge(version);
    }

    @Override
    public void update(String srcWorkspace) throws RepositoryException {
        wrapped.update(srcWorkspace);
    }

    @Override
    @Deprecated
    public NodeIterator merge(String srcWorkspace, boolean bestEffort) throws RepositoryException {
        return wrapped.merge(srcWorkspace, bestEffort);
    }

    @Override
    public String getCorrespondingNodePath(String workspaceName) throws RepositoryException {
        return wrapped.getCorrespondingNodePath(workspaceName);
    }

    @Override
    public NodeIterator getSharedSet() throws RepositoryException {
        return wrapped.getSharedSet();
    }

    @Override
    public void removeSharedSet() throws RepositoryException {
        wrapped.removeSharedSet();
    }

    @Override
    public void removeShare() throws RepositoryException {
        wrapped.removeShare();
    }

    @Override
    public boolean isCheckedOut() throws RepositoryException {
        return wrapped.isCheckedOut();
    }

    @Override
    @Deprecated
    public void restore(String versionName, boolean removeExisting) throws RepositoryException {
        wrapped.restore(versionName, removeExisting);
    }

    @Override
    @Deprecated
    public void restore(Version version, boolean removeExisting) throws RepositoryException {
        wrapped.restore(version, removeExisting);
    }

    @Override
    @Deprecated
    public void restore(Version version, String relPath, boolean removeExisting) throws RepositoryException {
        wrapped.restore(version, relPath, removeExisting);
    }

    @Override
    @Deprecated
    public void restoreByLabel(String versionLabel, boolean removeExisting) throws RepositoryException {
        wrapped.restoreByLabel(versionLabel, removeExisting);
    }

    @Override
    @Deprecated
    public VersionHistory getVersionHistory() throws RepositoryException {
        return wrapped.getVersionHistory();
    }

    @Override
    @Deprecated
    public Version getBaseVersion() throws RepositoryException {
        return wrapped.getBaseVersion();
    }

    @Override
    @Deprecated
    public Lock lock(boolean isDeep, boolean isSessionScoped) throws RepositoryException {
        // Locking is forwarded unchanged, and the returned Lock is the inner node's.
        return wrapped.lock(isDeep, isSessionScoped);
    }

    @Override
    @Deprecated
    public Lock getLock() throws RepositoryException {
        return wrapped.getLock();
    }

    @Override
    @Deprecated
    public void unlock() throws RepositoryException {
        wrapped.unlock();
    }

    @Override
    @Deprecated
    public boolean holdsLock() throws RepositoryException {
        return wrapped.holdsLock();
    }

    @Override
    public boolean isLocked() throws RepositoryException {
        return wrapped.isLocked();
    }

    @Override
    public void followLifecycleTransition(String transition) throws RepositoryException {
        wrapped.followLifecycleTransition(transition);
    }

    @Override
    public String[] getAllowedLifecycleTransistions() throws RepositoryException {
        return wrapped.getAllowedLifecycleTransistions();
    }

    @Override
    public String getPath() throws RepositoryException {
        return wrapped.getPath();
    }

    @Override
    public String getName() throws RepositoryException {
        return wrapped.getName();
    }

    @Override
    public Item getAncestor(int depth) throws RepositoryException {
        return wrapped.getAncestor(depth);
    }

    @Override
    public Node getParent() throws RepositoryException {
        // The parent is the inner node's parent, unwrapped.
        return wrapped.getParent();
    }

    @Override
    public int getDepth() throws RepositoryException {
        return wrapped.getDepth();
    }

    @Override
    public Session getSession() throws RepositoryException {
        // The session is the inner node's own. NodeUtil.renameNode and moveNode called on a plain
        // DelegateNodeWrapper therefore move through that session directly.
        return wrapped.getSession();
    }

    @Override
    public boolean isNode() {
        return wrapped.isNode();
    }

    @Override
    public boolean isNew() {
        return wrapped.isNew();
    }

    @Override
    public boolean isModified() {
        return wrapped.isModified();
    }

    @Override
    public boolean isSame(Item otherItem) throws RepositoryException {
        // otherItem is passed on exactly as given. Whether a wrapper counts as the same item as
        // its inner node is therefore decided by the inner implementation.
        return wrapped.isSame(otherItem);
    }

    @Override
    public void accept(ItemVisitor visitor) throws RepositoryException {
        // The inner node calls the visitor, so under the JCR contract the visitor receives that
        // node instead of this wrapper. NodeUtil.visit does not take this path, because it calls
        // its visitor itself.
        wrapped.accept(visitor);
    }

    @Override
    @Deprecated
    public void save() throws RepositoryException {
        // The deprecated item-level save goes to the inner node without any extra step.
        wrapped.save();
    }

    @Override
    public void refresh(boolean keepChanges) throws RepositoryException {
        wrapped.refresh(keepChanges);
    }

    @Override
    public void remove() throws RepositoryException {
        // Once this returns, the inner node is gone, and its path or session may no longer be
        // readable. Overrides that need either value must read it before calling super.remove.
        wrapped.remove();
    }
}
