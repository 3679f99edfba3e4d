/*
 * Serves as a base for session decorators by implementing javax.jcr.Session and forwarding each
 * overridden method to the session in the wrapped field, returning its result unchanged. Nodes,
 * items, properties, workspaces and impersonated sessions that come back belong to the inner
 * session and are not wrapped. Wrappers can be nested: getWrappedSession peels off one layer, and
 * deepUnwrap searches the whole chain for a given wrapper class.
 */
package info.magnolia.jcr.wrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.jcr.Credentials;
import javax.jcr.Item;
import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.ValueFactory;
import javax.jcr.Workspace;
import javax.jcr.retention.RetentionManager;
import javax.jcr.security.AccessControlManager;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * A session that hands every call to the session it wraps.
 */
public abstract class DelegateSessionWrapper implements Session {

    /**
     * Unlike the node wrapper's field, this one is protected and not final, so subclasses can read
     * it directly and replace it. Every forwarding method, getWrappedSession and deepUnwrap use
     * whatever it holds at the moment of the call.
     */
    protected Session wrapped;

    /**
     * Stored as given; passing another DelegateSessionWrapper nests the decorations.
     */
    protected DelegateSessionWrapper(Session wrapped) {
        this.wrapped = wrapped;
    }

    /**
     * Peels off a single layer only, so the result may itself be a wrapper.
     */
    public Session getWrappedSession() {
        return wrapped;
    }

    /**
     * Unwraps until a wrapper of the given class is found and returns the session beneath it; this
     * session when there is no such wrapper.
     */
    public Session deepUnwrap(Class<? extends DelegateSessionWrapper> wrapper) {
        // The walk starts at this wrapper itself. Example: with S1 wrapping S2 wrapping repository
        // session R, deepUnwrap(S2's class) checks S1, steps to S2, matches, and returns R.
        Session session = this;
        while (session instanceof DelegateSessionWrapper) {
            final DelegateSessionWrapper delegate = (DelegateSessionWrapper) session;
            // isInstance accepts subclasses of the requested class too, so the outermost such
            // wrapper wins.
            if (wrapper.isInstance(delegate)) {
                return delegate.wrapped;
            }
            session = delegate.wrapped;
        }
        // When nothing matches, the outermost session (this) is returned, not the innermost one
        // the loop reached.
        return this;
    }

    @Override
    public Repository getRepository() {
        return wrapped.getRepository();
    }

    @Override
    public String getUserID() {
        return wrapped.getUserID();
    }

    @Override
    public String[] getAttributeNames() {
        return wrapped.getAttributeNames();
    }

    @Override
    public Object getAttribute(String name) {
        return wrapped.getAttribute(name);
    }

    @Override
    public Workspace getWorkspace() {
        return wrapped.getWorkspace();
    }

    @Override
    public Node getRootNode() throws RepositoryException {
        // The root node, and nodes and items looked up by path or identifier below, are the inner
        // session's objects, unwrapped.
        return wrapped.getRootNode();
    }

    @Override
    public Session impersonate(Credentials credentials) throws RepositoryException {
        // The impersonated session is a new inner session and is not wrapped by this class.
        return wrapped.impersonate(credentials);
    }

    @Override
    @Deprecated
    public Node getNodeByUUID(String uuid) throws RepositoryException {
        return wrapped.getNodeByUUID(uuid);
    }

    @Override
    public Node getNodeByIdentifier(String id) throws RepositoryException {
        return wrapped.getNodeByIdentifier(id);
    }

    @Override
    public Item getItem(String absPath) throws RepositoryException {
        return wrapped.getItem(absPath);
    }

    @Override
    public Node getNode(String absPath) throws RepositoryException {
        return wrapped.getNode(absPath);
    }

    @Override
    public Property getProperty(String absPath) throws RepositoryException {
        return wrapped.getProperty(absPath);
    }

    @Override
    public boolean itemExists(String absPath) throws RepositoryException {
        return wrapped.itemExists(absPath);
    }

    @Override
    public boolean nodeExists(String absPath) throws RepositoryException {
        return wrapped.nodeExists(absPath);
    }

    @Override
    public boolean propertyExists(String absPath) throws RepositoryException {
        return wrapped.propertyExists(absPath);
    }

    @Override
    public void move(String srcAbsPath, String destAbsPath) throws RepositoryException {
        // Moves, removals and save go straight to the inner session. A subclass that must observe
        // them has to override these methods.
        wrapped.move(srcAbsPath, destAbsPath);
    }

    @Override
    public void removeItem(String absPath) throws RepositoryException {
        wrapped.removeItem(absPath);
    }

    @Override
    public void save() throws RepositoryException {
        wrapped.save();
    }

    @Override
    public void refresh(boolean keepChanges) throws RepositoryException {
        wrapped.refresh(keepChanges);
    }

    @Override
    public boolean hasPendingChanges() throws RepositoryException {
        return wrapped.hasPendingChanges();
    }

    @Override
    public ValueFactory getValueFactory() throws RepositoryException {
        return wrapped.getValueFactory();
    }

    @Override
    public boolean hasPermission(String absPath, String actions) throws RepositoryException {
        return wrapped.hasPermission(absPath, actions);
    }

    @Override
    public void checkPermission(String absPath, String actions) throws RepositoryException {
        wrapped.checkPermission(absPath, actions);
    }

    @Override
    public boolean hasCapability(String methodName, Object target, Object[] arguments) throws RepositoryException {
        return wrapped.hasCapability(methodName, target, arguments);
    }

    @Override
    public ContentHandler getImportContentHandler(String parentAbsPath, int uuidBehavior) throws RepositoryException {
        // The import handler and the XML import below write through the inner session, so no
        // wrapper code sees the imported nodes.
        return wrapped.getImportContentHandler(parentAbsPath, uuidBehavior);
    }

    @Override
    public void importXML(String parentAbsPath, InputStream in, int uuidBehavior) throws IOException, RepositoryException {
        wrapped.importXML(parentAbsPath, in, uuidBehavior);
    }

    @Override
    public void exportSystemView(String absPath, ContentHandler contentHandler, boolean skipBinary, boolean noRecurse) throws SAXException, RepositoryException {
        // Export overloads read through the inner session; the handler or stream is passed on as
        // given.
        wrapped.exportSystemView(absPath, contentHandler, skipBinary, noRecurse);
    }

    @Override
    public void exportSystemView(String absPath, OutputStream out, boolean skipBinary, boolean noRecurse) throws IOException, RepositoryException {
        wrapped.exportSystemView(absPath, out, skipBinary, noRecurse);
    }

    @Override
    public void exportDocumentView(String absPath, ContentHandler contentHandler, boolean skipBinary, boolean noRecurse) throws SAXException, RepositoryException {
        wrapped.exportDocumentView(absPath, contentHandler, skipBinary, noRecurse);
    }

    @Override
    public void exportDocumentView(String absPath, OutputStream out, boolean skipBinary, boolean noRecurse) throws IOException, RepositoryException {
        wrapped.exportDocumentView(absPath, out, skipBinary, noRecurse);
    }

    @Override
    public void setNamespacePrefix(String prefix, String uri) throws RepositoryException {
        wrapped.setNamespacePrefix(prefix, uri);
    }

    @Override
    public String[] getNamespacePrefixes() throws RepositoryException {
        return wrapped.getNamespacePrefixes();
    }

    @Override
    public String getNamespaceURI(String prefix) throws RepositoryException {
        return wrapped.getNamespaceURI(prefix);
    }

    @Override
    public String getNamespacePrefix(String uri) throws RepositoryException {
        return wrapped.getNamespacePrefix(uri);
    }

    @Override
    public void logout() {
        // Ends the inner session. The wrapper keeps its reference, and isLive afterwards reports
        // the inner session's state.
        wrapped.logout();
    }

    @Override
    public boolean isLive() {
        return wrapped.isLive();
    }

    @Override
    @Deprecated
    public void addLockToken(String lt) {
        wrapped.addLockToken(lt);
    }

    @Override
    @Deprecated
    public String[] getLockTokens() {
        return wrapped.getLockTokens();
    }

    @Override
    @Deprecated
    public void removeLockToken(String lt) {
        wrapped.removeLockToken(lt);
    }

    @Override
    public AccessControlManager getAccessControlManager() throws RepositoryException {
        // The access control and retention managers are the inner session's own, returned
        // unwrapped.
        return wrapped.getAccessControlManager();
    }

    @Override
    public RetentionManager getRetentionManager() throws RepositoryException {
        return wrapped.getRetentionManager();
    }
}
