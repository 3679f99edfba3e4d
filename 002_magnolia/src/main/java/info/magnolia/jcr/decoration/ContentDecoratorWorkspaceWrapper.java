/*
 * Wraps a Workspace so that its session comes back through the decorator's wrapSession. Every
 * other call, including copy, move, clone, import, and creating or deleting workspaces, goes
 * straight to the wrapped workspace and returns its result unchanged. The query, lock, version,
 * observation and node type managers it returns belong to the wrapped workspace, so nodes reached
 * through them are not decorated here. Unlike the session and property wrappers, it takes any
 * ContentDecorator instead of a type parameter.
 */
package info.magnolia.jcr.decoration;

import java.io.IOException;
import java.io.InputStream;

import javax.jcr.NamespaceRegistry;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Workspace;
import javax.jcr.lock.LockManager;
import javax.jcr.nodetype.NodeTypeManager;
import javax.jcr.observation.ObservationManager;
import javax.jcr.query.QueryManager;
import javax.jcr.version.Version;
import javax.jcr.version.VersionManager;

import org.xml.sax.ContentHandler;

/**
 * A workspace that hands every call to the workspace it wraps; its session is the decorated one.
 */
public class ContentDecoratorWorkspaceWrapper implements Workspace {

    private final Workspace workspace;
    private final ContentDecorator contentDecorator;

    public ContentDecoratorWorkspaceWrapper(Workspace workspace, ContentDecorator contentDecorator) {
        this.workspace = workspace;
        this.contentDecorator = contentDecorator;
    }

    /**
     * Returns the workspace given to the constructor, for callers that need it without the
     * wrapper.
     */
    public Workspace getWrappedWorkspace() {
        return workspace;
    }

    @Override
    public Session getSession() {
        // The wrapped workspace reports its own session, and this is passed through wrapSession on
        // every call. Navigation back from the workspace therefore stays decorated, as in
        // getWorkspace().getSession() on a decorated session.
        return contentDecorator.wrapSession(workspace.getSession());
    }

    @Override
    public String getName() {
        return workspace.getName();
    }

    @Override
    public void copy(String srcAbsPath, String destAbsPath) throws RepositoryException {
        // Copies, moves and clones happen in the repository directly, so the decorator does not
        // see the nodes they create or move.
        workspace.copy(srcAbsPath, destAbsPath);
    }

    @Override
    public void copy(String srcWorkspace, String srcAbsPath, String destAbsPath) throws RepositoryException {
        workspace.copy(srcWorkspace, srcAbsPath, destAbsPath);
    }

    @Override
    public void clone(String srcWorkspace, String srcAbsPath, String destAbsPath, boolean removeExisting) throws RepositoryException {
        workspace.clone(srcWorkspace, srcAbsPath, destAbsPath, removeExisting);
    }

    @Override
    public void move(String srcAbsPath, String destAbsPath) throws RepositoryException {
        workspace.move(srcAbsPath, destAbsPath);
    }

    @Override
    @Deprecated
    public void restore(Version[] versions, boolean removeExisting) throws RepositoryException {
        workspace.restore(versions, removeExisting);
    }

    @Override
    public LockManager getLockManager() throws RepositoryException {
        return workspace.getLockManager();
    }

    @Override
    public QueryManager getQueryManager() throws RepositoryException {
        // Query results come from the wrapped workspace's manager, so the nodes in them are not
        // decorated by this class.
        return workspace.getQueryManager();
    }

    @Override
    public NamespaceRegistry getNamespaceRegistry() throws RepositoryException {
        return workspace.getNamespaceRegistry();
    }

    @Override
    public NodeTypeManager getNodeTypeManager() throws RepositoryException {
        return workspace.getNodeTypeManager();
    }

    @Override
    public ObservationManager getObservationManager() throws RepositoryException {
        return workspace.getObservationManager();
    }

    @Override
    public VersionManager getVersionManager() throws RepositoryException {
        return workspace.getVersionManager();
    }

    @Override
    public String[] getAccessibleWorkspaceNames() throws RepositoryException {
        return workspace.getAccessibleWorkspaceNames();
    }

    @Override
    public ContentHandler getImportContentHandler(String parentAbsPath, int uuidBehavior) throws RepositoryException {
        return workspace.getImportContentHandler(parentAbsPath, uuidBehavior);
    }

    @Override
    public void importXML(String parentAbsPath, InputStream in, int uuidBehavior) throws IOException, RepositoryException {
        workspace.importXML(parentAbsPath, in, uuidBehavior);
    }

    @Override
    public void createWorkspace(String name) throws RepositoryException {
        // Creating and deleting workspaces goes straight through. RepositorySystemContext creates
        // missing workspaces through an undecorated session, not through this class.
        workspace.createWorkspace(name);
    }

    @Override
    public void createWorkspace(String name, String srcWorkspace) throws RepositoryException {
        workspace.createWorkspace(name, srcWorkspace);
    }

    @Override
    public void deleteWorkspace(String name) throws RepositoryException {
        workspace.deleteWorkspace(name);
    }
}
