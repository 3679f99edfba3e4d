/*
 * Wraps JCR sessions, workspaces, nodes and properties so that content changes record who changed
 * or created content, and when. Property writes and removals, session moves and workspace moves
 * each run a ChangeLastUpdateDateOp in the system context. That op works out which nodes should
 * get a new last-modified stamp and appends them as DirtyOp entries (path, user, date) to the
 * decorator's shared dirtyOps queue. Nothing is written until
 * MgnlPropertySettingSessionWrapper.save() succeeds; it then drains the queue into a system
 * session and saves that session. Workspace copies work differently: they stamp the created date
 * on the copied tree at once, strip modification, activation and version metadata, and save.
 */
package info.magnolia.jcr.wrapper;

import com.google.common.collect.ImmutableList;

import info.magnolia.cms.security.JCRSessionOp;
import info.magnolia.context.Context;
import info.magnolia.context.MgnlContext;
import info.magnolia.context.SystemContext;
import info.magnolia.jcr.decoration.ContentDecorator;
import info.magnolia.jcr.decoration.ContentDecoratorPropertyWrapper;
import info.magnolia.jcr.decoration.ContentDecoratorSessionWrapper;
import info.magnolia.jcr.decoration.ContentDecoratorWorkspaceWrapper;
import info.magnolia.jcr.util.NodeTypes;
import info.magnolia.jcr.util.NodeUtil;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import javax.jcr.AccessDeniedException;
import javax.jcr.Binary;
import javax.jcr.InvalidItemStateException;
import javax.jcr.ItemExistsException;
import javax.jcr.NoSuchWorkspaceException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.ReferentialIntegrityException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFormatException;
import javax.jcr.Workspace;
import javax.jcr.lock.LockException;
import javax.jcr.nodetype.ConstraintViolationException;
import javax.jcr.nodetype.NoSuchNodeTypeException;
import javax.jcr.version.VersionException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A content decorator that set modification-related properties when changes are performed on the session.
 */
public class MgnlPropertySettingContentDecorator extends PropertyAndChildWrappingContentDecorator implements ContentDecorator {

    private static final Logger log = LoggerFactory.getLogger(MgnlPropertySettingContentDecorator.class);

    /**
     * Property names starting with "mgnl:" normally count as bookkeeping and are ignored. These
     * four are exceptions: changing them still marks the parent node as modified.
     */
    private static final ImmutableList<String> SPECIAL_PROPERTY_NAMES = ImmutableList.of(
        "mgnl:variantTitle", "mgnl:variationOf", "mgnl:assignedSegments", "mgnl:template");


    /**
     * Queue of pending last-modified updates. ChangeLastUpdateDateOp appends to it, Session.move
     * rewrites its paths in place, and applyPendingChanges drains it in insertion order after a
     * save. The wrapper classes are inner classes, so every wrapper created by one decorator
     * instance shares this one list.
     */
    protected List<DirtyOp> dirtyOps = new LinkedList<>();

    /**
     * The returned wrapper's move() queues updates and its save() applies them, so changes only
     * take effect for sessions wrapped here.
     */
    @Override
    public Session wrapSession(Session session) {
        return new MgnlPropertySettingSessionWrapper(session, this);
    }

    @Override
    public Workspace wrapWorkspace(Workspace workspace) {
        return new MgnlPropertySettingWorkspaceWrapper(workspace, this);
    }

    @Override
    public Node wrapNode(Node node) {
        return new MgnlPropertySettingNodeWrapper(node, this);
    }

    /**
     * Every property handed out is wrapped, so its setValue and remove calls queue a last-modified
     * update for the property's parent node.
     */
    @Override
    public Property wrapProperty(Property property) {
        return new LastUpdatePropertyWrapper(property, this);
    }

    void updateLastModified(Session session, String destAbsPath, boolean recursiveDown) throws RepositoryException, PathNotFoundException {
        updateLastModified(session.getWorkspace().getName(), destAbsPath, recursiveDown);
    }

    /**
     * A non-recursive call on the root path returns before doing anything. The timestamp is taken
     * once here, so every DirtyOp produced by one call carries the same date. The user name is
     * read before switching to the system context, so the stamp records the acting user rather
     * than the system user.
     */
    void updateLastModified(String workspaceName, String destAbsPath, boolean recursiveDown) throws RepositoryException, PathNotFoundException {
        if("/".equals(destAbsPath) && !recursiveDown) {
            return;
        }
        final Calendar updateDate = Calendar.getInstance();
        MgnlContext.<Void, RepositoryException> doInSystemContext(new ChangeLastUpdateDateOp(workspaceName, getCurrentUserName(), destAbsPath, updateDate, recursiveDown));
    }

    void updateLastModified(String workspaceName, String destAbsPath) throws RepositoryException, PathNotFoundException {
        updateLastModified(workspaceName, destAbsPath, false);
    }

    void updateLastModified(Session session, String destAbsPath) throws RepositoryException, PathNotFoundException {
        updateLastModified(session, destAbsPath, false);
    }

    /**
     * Example: setting "title" on a property of /a/b queues an update starting from /a/b. Setting
     * "jcr:title" or "mgnl:lastModified" queues nothing, while "mgnl:template" is still handled.
     */
    void updateLastModifiedProperty(final String workspaceName, String propertyName, final String parentPath) throws RepositoryException {
        if(shouldIgnoreUpdate(propertyName)) {
            return;
        }
        updateLastModified(workspaceName, parentPath);
    }

    void setCreatedDate(String workspaceName, String absPath) throws RepositoryException {
        setCreatedDate(workspaceName, absPath, false);
    }

    /**
     * Unlike last-modified updates, created dates are written immediately on the current context's
     * session and are not queued. A missing path only produces a log entry, guarded by the debug
     * level. The root node, at depth 0, is never stamped.
     */
    void setCreatedDate(String workspaceName, String absPath, boolean recursiveDown) throws RepositoryException {
        Session session = MgnlContext.getJCRSession(workspaceName);
        if (!session.itemExists(absPath)) {
            if (log.isDebugEnabled()) {
                log.warn("Can't update {}. Path {}:{} does not exist.", NodeTypes.Created.NAME, workspaceName, absPath);
            }
            return;
        }
        Node node = session.getNode(absPath);
        if (node == null) {
            return;
        }
        if (node.getDepth() == 0) {
            return;
        }
        // Removes this decorator's node wrapper layers, so the created-date writes go to the node
        // beneath them.
        if (node instanceof DelegateNodeWrapper) {
            node = ((DelegateNodeWrapper) node).deepUnwrap(MgnlPropertySettingNodeWrapper.class);
        }
        final String user = getCurrentUserName();
        final Calendar now = Calendar.getInstance();
        // Only nodes of the Created type are stamped. Other nodes are left untouched, but with
        // recursiveDown their children are still visited.
        if (node.isNodeType(NodeTypes.Created.NAME)) {
            log.debug("Setting {} on {} from {}:{}", NodeTypes.Created.NAME, node.getPath(), node.getSession().toString(), Thread.currentThread().getName());
            NodeTypes.Created.set(node, user, now);
        }
        // Walks the subtree breadth-first, one level per pass. Example: a node with children c1
        // and c2, each holding one grandchild. Pass 1 stamps c1 and c2 and returns two iterators.
        // Pass 2 stamps both grandchildren and returns two empty iterators. Pass 3 finds no nodes
        // and returns an empty list, which ends the loop.
        if (recursiveDown) {
            List<NodeIterator> iters = new ArrayList<>();
            iters.add(node.getNodes());
            while (!iters.isEmpty()) {
                final List<NodeIterator> tmp = updateChildren(iters, user, now);
                iters.clear();
                iters.addAll(tmp);
            }
        }
    }

    private void updateActivationStatus(Node node, String userName) throws RepositoryException {
        if (NodeUtil.isNodeType(node, NodeTypes.Activatable.NAME)) {
            NodeTypes.Activatable.update(node, userName, false);
        }
    }

    /**
     * Stamps every node reachable through the given iterators and returns one iterator per visited
     * node for the next level. If a node throws, the error is logged and that node's subtree is
     * not descended, but its siblings continue.
     */
    private List<NodeIterator> updateChildren(List<NodeIterator> iters, String user, Calendar updateDate) {
        final List<NodeIterator> tmp = new ArrayList<>();
        for (NodeIterator iterator : iters) {
            while (iterator.hasNext()) {
                Node node = iterator.nextNode();
                try {
                    if (node.isNodeType(NodeTypes.Created.NAME)) {
                        NodeTypes.Created.set(node, user, updateDate);
                    }
                    tmp.add(node.getNodes());
                } catch (RepositoryException e) {
                    log.error("Failed to set created date of {} with {}", node, e.getMessage(), e);
                }
            }
        }
        return tmp;
    }

    /**
     * A null name throws NullPointerException. Any "jcr:" name is ignored, and so is any "mgnl:"
     * name outside SPECIAL_PROPERTY_NAMES.
     */
    protected boolean shouldIgnoreUpdate(String propertyName) {
        return propertyName.startsWith("jcr:") || (propertyName.startsWith("mgnl:") && !SPECIAL_PROPERTY_NAMES.contains(propertyName));
    }

    /**
     * Outside the system context this is simply the current user's name. Inside it, if the
     * original context had a user X whose name differs from the system user's, the result is
     * "System [X]". That way stamps made on a user's behalf still identify that user.
     */
    protected String getCurrentUserName() {
        String userName = MgnlContext.getUser().getName();
        if (MgnlContext.isSystemInstance()) {
            final Context ctx = ((SystemContext) MgnlContext.getInstance()).getOriginalContext();
            if (ctx != null && ctx.getUser() != null && !userName.equals(ctx.getUser().getName())) {
                userName = "System [" + ctx.getUser().getName() + "]";
            }
        }
        return userName;
    }

    /**
     * One pending last-modified update. The path is mutable because a transient Session.move has
     * to redirect already-queued entries to the node's new location.
     */
    private class DirtyOp {
        private String path;
        private String userName;
        private Calendar updateDate;

        public DirtyOp(String path, String userName, Calendar updateDate) {
            this.path = path;
            this.userName = userName;
            this.updateDate = updateDate;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getUserName() {
            return userName;
        }

        public Calendar getUpdateDate() {
            return updateDate;
        }
    }

    /**
     * Runs inside MgnlContext.doInSystemContext, so getJCRSession below resolves against the
     * system context. It only appends to dirtyOps and never writes properties itself.
     */
    final class ChangeLastUpdateDateOp extends MgnlContext.RepositoryOp {

        private final String workspaceName;
        private final String userName;
        private final String destAbsPath;
        private final Calendar updateDate;
        private final boolean recursiveDown;

        // workspaces in which old-style mgnl:content parents are treated as folders
        private final Set<String> MGNL_CONTENT_FOLDERS_WORKSPACES = new HashSet<>(Arrays.asList(
                "config", "website", "groovy", "campaigns"
        ));

        ChangeLastUpdateDateOp(String workspaceName, String userName, String destAbsPath, Calendar updateDate, boolean recursiveDown) {
            this.workspaceName = workspaceName;
            this.userName = userName;
            this.destAbsPath = destAbsPath;
            this.updateDate = updateDate;
            this.recursiveDown = recursiveDown;
        }

        @Override
        public void doExec() throws RepositoryException {
            Session sysSession = MgnlContext.getJCRSession(workspaceName);
            // The path may no longer exist by the time this runs, for example after a removal. In
            // that case nothing is queued.
            if (!sysSession.itemExists(destAbsPath)) {
                if (log.isDebugEnabled()) {
                    log.warn("Can't update {}. Path {}:{} doesn't exist anymore.", NodeTypes.LastModified.NAME, workspaceName, destAbsPath);
                }
                return;
            }
            // The path the repository reports for the node found at destAbsPath. It is compared
            // with the requested string below to map resolved ancestors back onto the requested
            // form.
            final String srcAbsPath = sysSession.getNode(destAbsPath).getPath();
            // The stack holds the changed node at the bottom and the ancestor where the upward
            // walk stopped at the top. The pop below therefore takes that topmost ancestor first.
            final Stack<Node> nodes = resolveNodesToModify(destAbsPath, sysSession);
            final Node node;
            if (!nodes.isEmpty()) {
                node = nodes.pop();
            } else {
                node = sysSession.getNode(destAbsPath);
            }
            // A metadata node aborts the whole operation, including the recursive pass.
            if (node.isNodeType(NodeTypes.MetaData.NAME)) {
                return;
            }
            // The root is never stamped. Returning here also skips the recursive pass for a root
            // path.
            if (node.getDepth() == 0) {
                return;
            }
            final Node nodeToModify;
            if (node instanceof DelegateNodeWrapper) {
                nodeToModify = ((DelegateNodeWrapper) node).deepUnwrap(MgnlPropertySettingNodeWrapper.class);
            } else {
                nodeToModify = node;
            }
            log.debug("LUD on {} from {}:{}", nodeToModify.getPath(), nodeToModify.getSession().toString(), Thread.currentThread().getName());
            // Example: srcAbsPath "/a/b/c", destAbsPath "/p/b/c", resolvedPath "/a". None of the
            // three paths are equal, and "/a/b/c" starts with "/a", so the leftover part is
            // "/b/c". destAbsPath ends with "/b/c", so the ancestor is queued as "/p". If
            // srcAbsPath does not start with resolvedPath, destAbsPath itself is queued instead.
            if (nodeToModify.isNodeType(NodeTypes.LastModified.NAME)) {
                String resolvedPath = nodeToModify.getPath();
                // taking into account that @param destAbsPath do not exactly match a path of an item in a workspace
                if (!(destAbsPath.equals(srcAbsPath) || resolvedPath.equals(srcAbsPath) || resolvedPath.equals(destAbsPath))) {
                    if (srcAbsPath.startsWith(resolvedPath)) {
                        String hunk = StringUtils.substringAfter(srcAbsPath, resolvedPath);
                        if (destAbsPath.endsWith(hunk)) {
                            resolvedPath = StringUtils.substringBefore(destAbsPath, hunk);
                        }
                    } else {
                        resolvedPath = destAbsPath;
                    }
                }
                dirtyOps.add(new DirtyOp(resolvedPath, userName, updateDate));
            }
            // The remaining entries run from just below the top ancestor down to the changed node.
            // Each is queued under its own reported path, without the remapping above.
            while (!nodes.isEmpty()) {
                Node child = nodes.pop();
                if (child.isNodeType(NodeTypes.LastModified.NAME)) {
                    dirtyOps.add(new DirtyOp(child.getPath(), userName, updateDate));
                }
            }
            // Descendants are queued breadth-first, in the same pass scheme as setCreatedDate.
            // Their paths are rebased from srcAbsPath onto destAbsPath.
            if (recursiveDown) {
                List<NodeIterator> iters = new ArrayList<>();
                iters.add(sysSession.getNode(destAbsPath).getNodes());
                while (!iters.isEmpty()) {
                    final List<NodeIterator> tmp = updateChildren(srcAbsPath, destAbsPath, iters, updateDate);
                    iters.clear();
                    iters.addAll(tmp);
                }
            }
        }

        /**
         * Example in the website workspace: changing /folder/page/area/component. The component
         * and the area both pass shouldIncludeNode and are pushed. The page's parent is a folder,
         * so the walk stops there and the page is pushed last. The stack is therefore [component,
         * area, page], and the whole chain gets stamped.
         */
        private Stack<Node> resolveNodesToModify(String destAbsPath, Session sysSession) throws RepositoryException {
            Stack<Node> nodeStack = new Stack<>();
            Node node = sysSession.getNode(destAbsPath);
            while (shouldIncludeNode(node)) {
                nodeStack.add(node);
                node = node.getParent();
            }
            nodeStack.add(node);
            return nodeStack;
        }

        /**
         * The depth test runs before isFolder, so isFolder is never reached for the root, which
         * has no parent. Nodes at depth 1 always end the walk.
         */
        private boolean shouldIncludeNode(Node node) throws RepositoryException {
            return node != null && node.getDepth() > 1 && isNotOldFolderType(node) && !isFolder(node);
        }

        /**
         * isNodeType follows type inheritance, so any mgnl:content node or subtype ends the walk.
         * The exception is a node whose primary type is exactly mgnl:componentVariants.
         */
        private boolean isNotOldFolderType(Node node) throws RepositoryException {
            return !node.isNodeType(NodeTypes.Content.NAME)
                    || node.getPrimaryNodeType().getName().equals("mgnl:componentVariants");
        }

        /**
         * This tests the parent's primary type, not the node's own. A node directly under a folder
         * is where the walk stops. An mgnl:content parent counts as a folder only in the
         * workspaces listed above.
         */
        private boolean isFolder(Node node) throws RepositoryException {
            final String parentNodeType = node.getParent().getPrimaryNodeType().getName();
            return parentNodeType.equals(NodeTypes.Folder.NAME)
                    || (parentNodeType.equals(NodeTypes.Content.NAME)
                        && MGNL_CONTENT_FOLDERS_WORKSPACES.contains(workspaceName));
        }

        /**
         * Child paths are rebased onto destAbsPath. Example: node "/a/b/c/d", srcAbsPath "/a/b/c",
         * destAbsPath "/q/c" gives "/q/c/d".
         */
        private List<NodeIterator> updateChildren(String srcAbsPath, String destAbsPath, List<NodeIterator> iters, Calendar updateDate) {
            final List<NodeIterator> tmp = new ArrayList<>();
            for (NodeIterator iter : iters) {
                while (iter.hasNext()) {
                    Node node = iter.nextNode();
                    try {
                        // The continue also skips adding the node's children. Descendants of a
                        // skipped or metadata node are therefore never visited.
                        if (skipTypeInWorkspace(workspaceName, node.getPrimaryNodeType().getName()) || node.isNodeType(NodeTypes.MetaData.NAME)) {
                            continue;
                        }
                        if (node.isNodeType(NodeTypes.LastModified.NAME)) {
                            dirtyOps.add(new DirtyOp(destAbsPath + StringUtils.removeStart(node.getPath(), srcAbsPath), userName, updateDate));
                        }
                        tmp.add(node.getNodes());
                    } catch (RepositoryException e) {
                        log.error("Failed to update last modified date of {} with {}", node, e.getMessage(), e);
                    }
                }
            }
            return tmp;
        }

        // in the userroles workspace only roles and folders are updated
        private boolean skipTypeInWorkspace(String workspaceName, String name) {
            // This compares exact primary type names. A node whose primary type only inherits from
            // an allowed type is still skipped.
            if ("userroles".equals(workspaceName)) {
                return !"mgnl:role".equals(name) && !"mgnl:folder".equals(name);
            }
            // in the website workspace only pages are updated
            if ("website".equals(workspaceName)) {
                return !"mgnl:page".equals(name);
            }
            // Other workspaces filter nothing by type here. Metadata nodes are still excluded by
            // the caller.
            return false;
        }
    }

    /**
     * Adding support to store modification date for content nodes particularly for content tree where creation
     * and modification nodes exist.
     */
    @Deprecated
    public class LastUpdateSessionWrapper extends MgnlPropertySettingSessionWrapper {
        public LastUpdateSessionWrapper(Session session, MgnlPropertySettingContentDecorator contentDecorator) {
            super(session, contentDecorator);
        }
    }

    /**
     * Session wrapper that queues updates when nodes are moved and applies the queue after a
     * successful save.
     */
    public class MgnlPropertySettingSessionWrapper extends ContentDecoratorSessionWrapper<MgnlPropertySettingContentDecorator> implements Session {
        public MgnlPropertySettingSessionWrapper(Session session, MgnlPropertySettingContentDecorator contentDecorator) {
            super(session, contentDecorator);
        }

        /**
         * In JCR, a session move stays transient until saved, and other sessions still see the
         * node at srcAbsPath. If a system-context session can still find the source, the op
         * resolves nodes there. The queued paths under srcAbsPath are then rewritten to the
         * destination.
         */
        @Override
        public void move(final String srcAbsPath, final String destAbsPath) throws ItemExistsException, PathNotFoundException, VersionException, ConstraintViolationException, LockException, RepositoryException {
            super.move(srcAbsPath, destAbsPath);
            final boolean onSourcePath = MgnlContext.doInSystemContext(new JCRSessionOp<Boolean>(getWrappedSession().getWorkspace().getName()) {
                @Override
                public Boolean exec(Session session) throws RepositoryException {
                    return session.itemExists(srcAbsPath);
                }
            });
            final String aPath = onSourcePath ? srcAbsPath : destAbsPath;
            updateLastModified(getWrappedSession(), aPath, true);
            if (onSourcePath) {
                for (DirtyOp op : dirtyOps) {
                    // The "/" suffix stops sibling paths from matching. Example: with source
                    // "/a/b" and destination "/c/b", the queued path "/a/b/x" becomes "/c/b/x",
                    // but "/a/bb" stays unchanged. Queued ancestors of the source keep their
                    // paths.
                    if (op.getPath().equals(srcAbsPath) || op.getPath().startsWith(srcAbsPath + "/")) {
                        op.setPath(destAbsPath + StringUtils.substringAfter(op.getPath(),srcAbsPath));
                    }
                }
            }
        }

        // Pending last-modified updates are only applied after the session itself was saved.
        @Override
        public void save() throws AccessDeniedException, ItemExistsException, ReferentialIntegrityException, ConstraintViolationException, InvalidItemStateException, VersionException, LockException, NoSuchNodeTypeException, RepositoryException {
            final String workspaceName = wrapped.getWorkspace().getName();
            try {
                log.debug("saving session: {}::{}::sys:{}::{}", wrapped.toString(), workspaceName, MgnlContext.isSystemInstance(), Thread.currentThread().getName());
                // On any exception from this save, dirtyOps is left untouched. Its entries stay
                // queued for a later successful save.
                super.save();
            } catch (InvalidItemStateException e) {
                log.error("Failed to update LUD for session: {}::{}", wrapped.toString(), workspaceName, e);
                throw e;
            }

            // If we saved and had pending transient operations, actually apply those operations
            if (!dirtyOps.isEmpty()) {
                // Removes this decorator's session wrapper layers. The last-modified writes and
                // the save below then go to the session beneath, not back through this wrapper's
                // save().
                Session sysSession = MgnlContext.getSystemContext().getJCRSession(workspaceName);
                if (sysSession instanceof DelegateSessionWrapper) {
                    sysSession = ((DelegateSessionWrapper) sysSession).deepUnwrap(MgnlPropertySettingSessionWrapper.class);
                }
                applyPendingChanges(sysSession);
                // One save covers all the updates applied from the queue.
                sysSession.save();
            }
        }

        /**
         * Entries are taken from the head, oldest first, and each is applied separately even when
         * paths repeat. Paths that no longer exist are dropped and only logged at debug level. If
         * an update throws, the entry being handled is lost, and the ones behind it stay queued.
         */
        protected void applyPendingChanges(Session session) throws RepositoryException, PathNotFoundException {
            while (!dirtyOps.isEmpty()) {
                DirtyOp dirty = dirtyOps.remove(0);
                if (session.nodeExists(dirty.getPath())) {
                    log.debug("Updating {} with {}", dirty.getPath(), dirty.getUpdateDate());
                    NodeTypes.LastModified.update(session.getNode(dirty.getPath()), dirty.getUserName(), dirty.getUpdateDate());
                } else if (log.isDebugEnabled()){
                    log.warn("wanted to update {}:{} modified by:{} at {} but it's gone now.", session.getWorkspace().getName(), dirty.getPath(), dirty.getUserName(), dirty.getUpdateDate());
                }
            }
        }
    }

    @Deprecated
    public class LastUpdateWorkspaceWrapper extends MgnlPropertySettingWorkspaceWrapper {
        protected LastUpdateWorkspaceWrapper(Workspace workspace, ContentDecorator contentDecorator) {
            super(workspace, contentDecorator);
        }
    }

    /**
     * Workspace-level move and copy are written to the repository straight away. Their follow-up
     * metadata work therefore runs right after the delegate call.
     */
    public class MgnlPropertySettingWorkspaceWrapper extends ContentDecoratorWorkspaceWrapper implements Workspace {

        protected MgnlPropertySettingWorkspaceWrapper(Workspace workspace, ContentDecorator contentDecorator) {
            super(workspace, contentDecorator);
        }

        @Override
        public void move(String srcAbsPath, String destAbsPath) throws ConstraintViolationException, VersionException, AccessDeniedException, PathNotFoundException, ItemExistsException, LockException, RepositoryException {
            super.move(srcAbsPath, destAbsPath);
            // destAbsPath already exists once the workspace move completes. Any entries this
            // queues wait for the next save through one of this decorator's session wrappers.
            updateLastModified(super.getWrappedWorkspace().getSession(), destAbsPath, true);
        }

        @Override
        public void copy(String srcAbsPath, String destAbsPath) throws ConstraintViolationException, VersionException, AccessDeniedException, PathNotFoundException, ItemExistsException, LockException, RepositoryException {
            // Order of steps: stamp created dates on the whole copied tree, strip modification,
            // activation and version metadata node by node, then save. The copy queues no
            // last-modified update.
            super.copy(srcAbsPath, destAbsPath);
            String workspaceName = super.getWrappedWorkspace().getName();
            setCreatedDate(workspaceName, destAbsPath, true);
            NodeUtil.visit(getSession().getNode(destAbsPath), this::removeActivationAndModificationMetadata);
            getSession().save();
        }

        /**
         * Per-node callback for NodeUtil.visit. The mixin check comes first because JCR
         * removeMixin throws NoSuchNodeTypeException when the mixin is absent.
         */
        private void removeActivationAndModificationMetadata(Node node) throws RepositoryException {
            if (NodeUtil.hasMixin(node, "mgnl:hasVersion")) {
                node.removeMixin("mgnl:hasVersion");
            }
            NodeTypes.LastModified.remove(node);
            NodeTypes.Activatable.remove(node);
            log.debug("Stripped activation and modification metadata successfully.");
        }

        @Override
        public void copy(String srcWorkspace, String srcAbsPath, String destAbsPath) throws NoSuchWorkspaceException, ConstraintViolationException, VersionException, AccessDeniedException, PathNotFoundException, ItemExistsException, LockException, RepositoryException {
            // The created dates and stripped metadata apply in this, the destination, workspace,
            // whichever workspace the source came from.
            super.copy(srcWorkspace, srcAbsPath, destAbsPath);
            String workspaceName = super.getWrappedWorkspace().getName();
            setCreatedDate(workspaceName, destAbsPath, true);
            NodeUtil.visit(getSession().getNode(destAbsPath), this::removeActivationAndModificationMetadata);
            getSession().save();
        }

        @Override
        public void clone(String srcWorkspace, String srcAbsPath, String destAbsPath, boolean removeExisting) throws NoSuchWorkspaceException, ConstraintViolationException, VersionException, AccessDeniedException, PathNotFoundException, ItemExistsException, LockException, RepositoryException {
            // Clone passes straight through. No created, modified or activation metadata is
            // touched.
            super.clone(srcWorkspace, srcAbsPath, destAbsPath, removeExisting);
        }
    }

    /**
     * Every setValue overload and remove follow the same order. They read the parent path and
     * name, delegate, then queue an update for the parent unless the name is ignored.
     */
    public class LastUpdatePropertyWrapper extends ContentDecoratorPropertyWrapper<MgnlPropertySettingContentDecorator> implements Property {
        public LastUpdatePropertyWrapper(Property property, MgnlPropertySettingContentDecorator contentDecorator) {
            super(property, contentDecorator);
        }

        /**
         * The parent path and name are read before the delegate call. In JCR, setting a null value
         * removes the property, and a removed item can no longer report its parent or name.
         */
        @Override
        public void setValue(BigDecimal value) throws ValueFormatException, VersionException, LockException, ConstraintViolationException, RepositoryException {
            final String parentPath = getParent().getPath();
            final String propertyName = getName();
            super.setValue(value);
            updateLastModifiedProperty(propertyName, parentPath);
        }

        @Override
        public void setValue(Binary value) throws ValueFormatException, VersionException, LockException, ConstraintViolationException, RepositoryException {
            final String parentPath = getParent().getPath();
            final String propertyName = getName();
            super.setValue(value);
            updateLastModifiedProperty(propertyName, parentPath);
        }

        @Override
        public void setValue(boolean value) throws ValueFormatException, VersionException, LockException, ConstraintViolationException, RepositoryException {
            final String parentPath = getParent().getPath();
            final String propertyName = getName();
            super.setValue(value);
            updateLastModifiedProperty(propertyName, parentPath);
        }

        @Override
        public void setValue(Calendar value) throws ValueFormatException, VersionException, LockException, ConstraintViolationException, RepositoryException {
            final String parentPath = getParent().getPath();
            final String propertyName = getName();
            super.setValue(value);
            updateLastModifiedProperty(propertyName, parentPath);
        }

        @Override
        public void setValue(double value) throws ValueFormatException, VersionException, LockException, ConstraintViolationException, RepositoryException {
            final String parentPath = getParent().getPath();
            final String propertyName = getName();
            super.setValue(value);
            updateLastModifiedProperty(propertyName, parentPath);
        }

        @Override
        public void setValue(InputStream value) throws ValueFormatException, VersionException, LockException, ConstraintViolationException, RepositoryException {
            final String parentPath = getParent().getPath();
            final String propertyName = getName();
            super.setValue(value);
            updateLastModifiedProperty(propertyName, parentPath);
        }

        @Override
        public void setValue(long value) throws ValueFormatException, VersionException, LockException, ConstraintViolationException, RepositoryException {
            final String parentPath = getParent().getPath();
            final String propertyName = getName();
            super.setValue(value);
            updateLastModifiedProperty(propertyName, parentPath);

        }

        @Override
        public void setValue(Node value) throws ValueFormatException, VersionException, LockException, ConstraintViolationException, RepositoryException {
            final String parentPath = getParent().getPath();
            final String propertyName = getName();
            super.setValue(value);
            updateLastModifiedProperty(propertyName, parentPath);

        }

        @Override
        public void setValue(String value) throws ValueFormatException, VersionException, LockException, ConstraintViolationException, RepositoryException {
            final String parentPath = getParent().getPath();
            final String propertyName = getName();
            super.setValue(value);
            updateLastModifiedProperty(propertyName, parentPath);

        }

        /**
         * For a multi-valued property, the whole array replaces the old values and the parent is
         * queued once.
         */
        @Override
        public void setValue(String[] values) throws ValueFormatException, VersionException, LockException, ConstraintViolationException, RepositoryException {
            final String parentPath = getParent().getPath();
            final String propertyName = getName();
            super.setValue(values);
            updateLastModifiedProperty(propertyName, parentPath);

        }

        @Override
        public void setValue(Value value) throws ValueFormatException, VersionException, LockException, ConstraintViolationException, RepositoryException {
            final String parentPath = getParent().getPath();
            final String propertyName = getName();
            super.setValue(value);
            updateLastModifiedProperty(propertyName, parentPath);

        }

        @Override
        public void setValue(Value[] values) throws ValueFormatException, VersionException, LockException, ConstraintViolationException, RepositoryException {
            final String parentPath = getParent().getPath();
            final String propertyName = getName();
            super.setValue(values);
            updateLastModifiedProperty(propertyName, parentPath);
        }

        /**
         * The path and name must be read before removal. After super.remove() the item is gone and
         * getParent() would fail.
         */
        @Override
        public void remove() throws VersionException, LockException, ConstraintViolationException, AccessDeniedException, RepositoryException {
            final String parentPath = getParent().getPath();
            final String propertyName = getName();
            super.remove();
            updateLastModifiedProperty(propertyName, parentPath);
        }

        /**
         * Uses the workspace of this property's own session. The decorator then drops ignored
         * names and queues the rest for the parent path.
         */
        private void updateLastModifiedProperty(String propertyName, final String parentPath) throws RepositoryException {
            getContentDecorator().updateLastModifiedProperty(getSession().getWorkspace().getName(), propertyName, parentPath);
        }
    }
}
