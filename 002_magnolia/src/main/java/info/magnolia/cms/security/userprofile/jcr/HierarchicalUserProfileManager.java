/*
 * Stores and loads per-user profile sections in the "profiles" JCR workspace, handing each section
 * type to the injected contributor that supports it. A read or save first resolves the user's base
 * path through the path resolver, then appends the contributor's root path as a child node name.
 * It then reads that node, or writes into it and creates it if needed on save. Sessions come from
 * the system context on every call, so access does not depend on who is logged in, and repository
 * errors are logged and rethrown unchecked.
 */
package info.magnolia.cms.security.userprofile.jcr;

import info.magnolia.cms.security.User;
import info.magnolia.cms.security.userprofile.ProfileBean;
import info.magnolia.cms.security.userprofile.UserProfileManager;
import info.magnolia.context.SystemContext;
import info.magnolia.jcr.RuntimeRepositoryException;
import info.magnolia.jcr.util.NodeUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapts the functionality of the {@link JcrProfileContributor} by
 * offering a service to get and save user profile data.
 */
public class HierarchicalUserProfileManager implements UserProfileManager {

    private static final Logger log = LoggerFactory.getLogger(HierarchicalUserProfileManager.class);

    /**
     * The constructor guarantees that no two contributors here share a root path, so each section
     * lives in its own child node.
     */
    private final Set<JcrProfileContributor> profileContributors;
    private final Provider<SystemContext> systemContextProvider;
    private final ProfilePathResolver profileLocator;

    /**
     * Fails at construction, before any profile access, if the contributor set contains duplicate
     * root paths.
     */
    @Inject
    public HierarchicalUserProfileManager(Set<JcrProfileContributor> profileContributors, Provider<SystemContext> systemContextProvider, ProfilePathResolver profileResolver) {
        this.profileContributors = validateContributors(profileContributors);
        this.systemContextProvider = systemContextProvider;
        this.profileLocator = profileResolver;
    }

    /**
     * Returns the same set unchanged and only checks it. If two contributors both return
     * "userAudit", the second add() returns false and this throws, since both would otherwise read
     * and write the same node.
     */
    private Set<JcrProfileContributor> validateContributors(Set<JcrProfileContributor> contributors) {
        Set<String> ids = new HashSet<>();
        for (JcrProfileContributor<? extends ProfileBean> contributor : contributors) {
            if (!ids.add(contributor.getRootPath())) {
                throw new IllegalArgumentException("Duplicate JcrProfileContributor with rootPath '" + contributor.getRootPath() + "'");
            }
        }
        return contributors;
    }

    @Override
    public <T extends ProfileBean> T getUserProfile(User user, Class<T> profileType) {
        // A null user is rejected here, before any session is opened.
        doValidate(user);
        try {
            // Using SystemContext to access profiles independently of the current user
            return getUserProfile(systemContextProvider.get().getJCRSession("profiles"), user, profileType);
        } catch (RepositoryException e) {
            log.error("Could not retrieve user profile with name: {} ({})", user.getName(), user.getIdentifier());
            // A checked RepositoryException from the session or the contributor becomes the
            // unchecked RuntimeRepositoryException, so the interface methods need no throws
            // clause.
            throw new RuntimeRepositoryException(e);
        }
    }

    @Override
    public <T extends ProfileBean> void saveUserProfile(User user, T profile) {
        doValidate(user);
        try {
            // Using SystemContext to access profiles independently of the current user
            saveUserProfile(systemContextProvider.get().getJCRSession("profiles"), user, profile);
        } catch (RepositoryException e) {
            log.error("Could not save user profile with name: {} ({})", user.getName(), user.getIdentifier());
            throw new RuntimeRepositoryException(e);
        }
    }

    /**
     * Precondition hook shared by both public methods; a subclass can override it to add further
     * checks.
     */
    protected void doValidate(User user) {
        if (user == null) {
            throw new IllegalArgumentException("User must not be null.");
        }
    }

    /**
     * Reports the name of every direct child of the profiles workspace root, in the repository's
     * iteration order. With a hierarchical resolver these are the source segments, but any other
     * top-level node is listed too.
     */
    @Override
    public List<String> sources() {
        List<String> sources = new ArrayList<>();

        try {
            Session session = systemContextProvider.get().getJCRSession("profiles");
            // The iterator is untyped, hence the cast. A checked exception cannot leave the
            // lambda, so it is rethrown unchecked. That ends the iteration and propagates past the
            // outer catch, which only handles RepositoryException.
            session.getRootNode().getNodes().forEachRemaining(node -> {
                try {
                    sources.add(((Node) node).getName());
                } catch (RepositoryException e) {
                    log.error("Cannot get user profile sources.", e);
                    throw new RuntimeException(e);
                }
            });

        } catch (RepositoryException e) {
            log.error("Cannot get user profile sources.", e);
            throw new RuntimeException(e);
        }

        return sources;
    }

    /**
     * Get user profile from the repository.
     * The profile section is read from the node below the user's profile path named after the contributor's root path.
     * If no such node exists, a new instance of the requested type is returned.
     *
     * @param session the JCR session to use
     * @param user the user whose profile is read
     * @param type type of the profile element
     *
     * @return instance of the requested type
     */
    protected <T extends ProfileBean> T getUserProfile(Session session, User user, Class<T> type) throws RepositoryException {
        try {
            // Throws IllegalArgumentException when no contributor supports the type; the catch
            // below wraps it.
            JcrProfileContributor<? extends ProfileBean> contributor = getProfileContributor(type);
            String basePath = profileLocator.getProfilePath(user);
            // Example: base path "/ext/ab/cd/ef/01/{id}" and root path "userAudit" give
            // "/ext/ab/cd/ef/01/{id}/userAudit".
            String profilePath = NodeUtil.combinePathAndName(basePath, contributor.getRootPath());
            Optional<Node> profileNode = acquireProfileNode(session, profilePath, false);
            if (profileNode.isPresent()) {
                // The unchecked cast relies on the contributor returning an instance of the type
                // it reported as supported.
                return (T) contributor.readProfile(profileNode.get());
            }

            // With no stored section, an empty bean is built from the public no-argument
            // constructor, and no node is created. A type without such a constructor fails here
            // with NoSuchMethodException, which is wrapped below.
            Constructor<T> constructor = type.getConstructor();
            return constructor.newInstance();
        } catch (RuntimeException | NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
            log.error(String.format("Cannot get user profile with section type [%s]", type), e);
            throw new RuntimeException(e);
        }

    }

    protected <T extends ProfileBean> void saveUserProfile(Session session, User user, T profile) throws RepositoryException {
        try {
            // The lookup uses the bean's runtime class. With contributors that compare classes by
            // identity, a subclass instance finds no contributor. A null profile fails here with
            // NullPointerException, which is logged and rethrown below.
            JcrProfileContributor<T> contributor = (JcrProfileContributor<T>) getProfileContributor(profile.getClass());
            String basePath = profileLocator.getProfilePath(user);
            String profilePath = NodeUtil.combinePathAndName(basePath, contributor.getRootPath());
            // With creation enabled, Optional.of is used, so the Optional is never empty and
            // orElseThrow does not fire.
            Node profileNode = acquireProfileNode(session, profilePath, true).orElseThrow(RuntimeException::new);
            contributor.writeProfile(profileNode, profile);

            // Saves the whole session, persisting both any newly created path nodes and the
            // properties just written.
            session.save();
        } catch (RuntimeException e) {
            log.error(String.format("Cannot save user profile with given data [%s]", profile), e);
            // Runtime failures are logged and rethrown unchanged; RepositoryException bypasses
            // this catch and is wrapped by the public method.
            throw e;
        }
    }

    /**
     * Only PathNotFoundException counts as absence; any other repository error propagates. When
     * creating, missing ancestors are created too, all with the mgnl:content type.
     */
    private Optional<Node> acquireProfileNode(Session session, String path, boolean createIfNotExist) throws RepositoryException {
        try {
            return Optional.of(session.getNode(path));

        } catch (PathNotFoundException e) {
            // fall through
        }
        if (createIfNotExist) {
            return Optional.of(NodeUtil.createPath(session.getRootNode(), path, "mgnl:content"));
        }
        return Optional.empty();
    }

    protected JcrProfileContributor<? extends ProfileBean> getProfileContributor(Class<? extends ProfileBean> sectionType) {
        return findProfileContributor(sectionType).orElseThrow(() -> new IllegalArgumentException("No contributor found for type " + sectionType));
    }

    /**
     * Returns the first contributor whose supports() accepts the type. If several accept it, the
     * winner depends on the set's iteration order. The generic T lets callers receive a
     * specifically typed contributor through an unchecked cast.
     */
    protected <T extends JcrProfileContributor<? extends ProfileBean>> Optional<T> findProfileContributor(Class<? extends ProfileBean> sectionType) {
        for (JcrProfileContributor<? extends ProfileBean> contributor : this.profileContributors) {
            if (contributor.supports(sectionType)) {
                return Optional.of((T) contributor);
            }
        }
        return Optional.empty();
    }

}
