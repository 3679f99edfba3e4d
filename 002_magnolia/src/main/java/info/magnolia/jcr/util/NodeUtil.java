package info.magnolia.jcr.util;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.nodetype.NodeType;

import org.apache.commons.lang3.StringUtils;

/**
 * Operations on JCR nodes.
 */
public final class NodeUtil {

    private NodeUtil() {
    }

    /**
     * Returns the node at the path below the parent, creating each missing level with the given type.
     */
    public static Node createPath(Node parent, String relPath, String primaryNodeTypeName) throws RepositoryException {
        Node node = parent;
        for (String name : StringUtils.split(relPath, '/')) {
            node = node.hasNode(name) ? node.getNode(name) : node.addNode(name, primaryNodeTypeName);
        }
        return node;
    }

    public static void renameNode(Node node, String newName) throws RepositoryException {
        node.getSession().move(node.getPath(), combinePathAndName(node.getParent().getPath(), newName));
    }

    public static void moveNode(Node node, Node newParent) throws RepositoryException {
        node.getSession().move(node.getPath(), combinePathAndName(newParent.getPath(), node.getName()));
    }

    public static String combinePathAndName(String path, String name) {
        return "/".equals(path) ? "/" + name : path + "/" + name;
    }

    public static boolean isNodeType(Node node, String type) throws RepositoryException {
        return node.isNodeType(type);
    }

    public static boolean hasMixin(Node node, String mixinName) throws RepositoryException {
        for (NodeType mixin : node.getMixinNodeTypes()) {
            if (mixin.getName().equals(mixinName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hands the node and then each of its descendants, depth first, to the visitor.
     */
    public static void visit(Node node, NodeVisitor visitor) throws RepositoryException {
        visitor.visit(node);
        for (NodeIterator children = node.getNodes(); children.hasNext(); ) {
            visit(children.nextNode(), visitor);
        }
    }

    /**
     * Called for each node of a visited tree.
     */
    public interface NodeVisitor {
        void visit(Node node) throws RepositoryException;
    }
}
