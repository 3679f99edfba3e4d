package info.magnolia.cms.security.userprofile.jcr;

import info.magnolia.cms.security.User;
import info.magnolia.cms.util.PathUtil;
import info.magnolia.context.SystemContext;
import info.magnolia.jcr.util.NodeUtil;
import info.magnolia.objectfactory.Components;

import java.util.Base64;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves the profile path for a given user in a hierarchical structure.
 * This resolver generates the profile path by using the user's source (if available)
 * and ID, by computing a four-level hierarchy based on the ID's hash code.
 */
public class HierarchicalProfilePathResolver implements ProfilePathResolver {

    private static final Logger log = LoggerFactory.getLogger(HierarchicalProfilePathResolver.class);

    /**
     * Retrieves the profile path for a given user.
     *
     * The path is constructed using the following structure: {source}/{four-level hash-based structure}/{encoded-id}.
     * - The 'source' is included only if it is present.
     * - The hash code of the user's ID is used to create a four-level directory structure, with two characters per level.
     * - The final part of the path includes the original user's ID, encoded in Base64.
     *
     * @param user the user for which the profile path is to be generated
     * @return the generated profile path as a string
     */
    @Override
    public String getProfilePath(User user) {
        return getProfilePath(user.getSource(), getUserIdentifier(user));
    }

    /**
     * Builds the profile path based on the user's source and ID.
     *
     * @param source the user's source (may be blank)
     * @param id the user's unique identifier
     * @return the resolved profile path
     */
    private String getProfilePath(String source, String id) {
        // A blank source collapses to "", so the path starts directly with the hash levels. For
        // example, a hash of "00001a2b" gives "/00/00/1a/2b/{encoded id}".
        String profileRootPath = StringUtils.isBlank(source) ? "" : source;

        // hashCode can be negative. toHexString then yields all 8 two's-complement digits, for
        // example -1 gives "ffffffff".
        String hexHash = Integer.toHexString(id.hashCode());
        // Padding to exactly 8 characters keeps the four two-character slices in range, for
        // example 0x1a2b becomes "00001a2b".
        hexHash = StringUtils.leftPad(hexHash, 8, '0');

        StringBuilder path = new StringBuilder();
        // Different ids with the same hash share the four bucket levels and are told apart only by
        // the encoded-id leaf.
        path.append(profileRootPath).append("/")
                .append(hexHash.subSequence(0, 2))
                .append("/")
                .append(hexHash.subSequence(2, 4))
                .append("/")
                .append(hexHash.subSequence(4, 6))
                .append("/")
                .append(hexHash.subSequence(6, 8))
                .append("/")
                .append(Base64.getEncoder().encodeToString(id.getBytes()));

        // With source "admin" the built string is "admin/..."; this adds the leading slash. A
        // blank source already starts with "/".
        return PathUtil.addLeadingSlash(path.toString());
    }

    /**
     * Retrieve an user identifier which is a trusted source and hence can be used as a file path.
     * For such a file path we have to avoid .(dots), spaces and such special characters in the path.
     */
    private String getUserIdentifier(User currentUser) {
        String id;
        try {
            if (StringUtils.isNotBlank(currentUser.getIdentifier())) {
                id = currentUser.getIdentifier();
                // Runs on every resolution for a user with an identifier, so each path lookup may
                // read and modify the profiles workspace before the identifier path is used.
                migrateProfileNodeFromNameToIdentifier(currentUser);
            } else {
                log.warn("User '{}' does not have an identifier. Returning user#getName() as fallback.", currentUser);
                id = currentUser.getName();
            }
        } catch (UnsupportedOperationException e) {
            // some user implementations do not provide user#getIdentifier()
            log.debug("User '{}' does not have an identifier. Returning user#getName() as fallback.", currentUser);
            // Falls back to the name when the user implementation throws on getIdentifier().
            id = currentUser.getName();
        }
        // A blank name in the fallback ends here as well.
        if (StringUtils.isBlank(id)) {
            throw new IllegalArgumentException("User must have either a name or an identifier.");
        }
        return id;
    }

    /**
     * This is required for the migration from user names to user identifiers.
     * If the user has the identifier, check if a profile node corresponding to the name is available.
     * If so, check whether a profile node corresponding to the identifier is available.
     * If so remove the profile node corresponding to the name, otherwise transform it into a profile node corresponding to the identifier.
     */
    @Deprecated
    private void migrateProfileNodeFromNameToIdentifier(User currentUser) {
        try {
            // Using SystemContext to access the profiles without the current logged in user context.
            Session session = Components.getComponent(SystemContext.class).getJCRSession("profiles");
            String profilePathWithName = getProfilePath(currentUser.getSource(), currentUser.getName());
            String profilePathWithId = getProfilePath(currentUser.getSource(), currentUser.getIdentifier());
            // Equal paths mean the name and the identifier produce the same node, so nothing is
            // moved onto itself.
            if (StringUtils.equals(profilePathWithName, profilePathWithId)) {
                // no change in response to an identifier
                return;
            }
            // delete existing profile node with name if one exists for id
            if (session.nodeExists(profilePathWithName) && session.nodeExists(profilePathWithId)) {
                // The identifier-based node wins, and the data under the name-based node is
                // discarded.
                session.removeItem(profilePathWithName);
                session.save();
            }
            // otherwise move profile node corresponding to name to id's path
            else if (session.nodeExists(profilePathWithName)) {
                // parent path of the identifier-based profile node
                String newParentPath = StringUtils.substringBeforeLast(profilePathWithId, "/");
                // name of the identifier-based profile node
                String newNodeName = StringUtils.substringAfterLast(profilePathWithId, "/");

                Node oldNode = session.getNode(profilePathWithName);
                // Renamed before the move so that the node arrives under its Base64-encoded
                // identifier name.
                NodeUtil.renameNode(oldNode, newNodeName);

                // create the new parent path if needed and move the node there
                NodeUtil.moveNode(oldNode, NodeUtil.createPath(session.getRootNode(), newParentPath, "mgnl:content"));
                // createPath has created any missing hash levels as mgnl:content; the rename and
                // the move persist only with this save.
                session.save();
            }
        } catch (RepositoryException e) {
            // A repository failure during migration makes path resolution itself fail with an
            // unchecked exception.
            throw new RuntimeException(e);
        }
    }
}
