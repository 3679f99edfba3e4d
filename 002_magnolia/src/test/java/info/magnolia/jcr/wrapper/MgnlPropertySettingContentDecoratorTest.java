/*
 * Starts the program once in a temporary home and checks which changes make the decorator stamp
 * mgnl:created, mgnl:lastModified and the by-user properties. Most checks run on system-context
 * sessions. Where a named user matters, the current MgnlContext is swapped for a small fake, and
 * the system context is put back in finally. Timing is checked against clock readings from tick(),
 * and modified() gives -1 for a node that was never stamped.
 */
package info.magnolia.jcr.wrapper;

import static org.junit.Assert.*;

import info.magnolia.MagnoliaStart;
import info.magnolia.cms.security.SimpleUser;
import info.magnolia.cms.security.User;
import info.magnolia.context.Context;
import info.magnolia.context.MgnlContext;
import info.magnolia.context.SystemContext;
import info.magnolia.jcr.util.NodeUtil;
import info.magnolia.jcr.util.PropertyUtil;
import info.magnolia.test.ComponentsTestUtil;

import java.util.Calendar;

import javax.jcr.Node;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.jcr.Workspace;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.inject.Injector;

public class MgnlPropertySettingContentDecoratorTest {

    @ClassRule
    public static final TemporaryFolder HOME = new TemporaryFolder();

    private static Injector injector;
    private static SystemContext sys;

    @BeforeClass
    public static void start() throws Exception {
        injector = MagnoliaStart.start(HOME.getRoot().getPath());
        sys = injector.getInstance(SystemContext.class);
    }

    @AfterClass
    public static void clear() {
        // Static component and context state is cleared so it cannot leak into later test classes.
        ComponentsTestUtil.clear();
        MgnlContext.setInstance(null);
    }

    @Test
    public void addSetRemoveAndOrderAreRecordedOnSave() throws Exception {
        Session s = sys.getJCRSession("website");
        Node page = NodeUtil.createPath(s.getRootNode(), "t/p", "mgnl:page");
        // Sessions from the system context are decorated, so creation is stamped with the user
        // system.
        assertEquals("system", PropertyUtil.getString(page, "mgnl:createdBy"));
        page.addNode("q", "mgnl:page");
        page.addNode("r", "mgnl:page");
        s.save();
        long t = tick();
        page.setProperty("mgnl:foo", "ignored");
        s.save();
        // A property in the mgnl namespace is not a content change, so there is still no stamp.
        assertEquals(-1, modified(page));
        page.setProperty("title", "T");
        // Stamps are written on save, not when a property is set.
        assertEquals(-1, modified(page));
        s.save();
        assertTrue(modified(page) >= t);
        // The parent gets the very same timestamp.
        assertEquals(modified(page), modified(page.getParent()));
        t = tick();
        page.getProperty("title").remove();
        s.save();
        assertTrue(modified(page) >= t);
        t = tick();
        page.orderBefore("r", "q");
        s.save();
        assertTrue(modified(page) >= t);
        t = tick();
        page.getNode("q").remove();
        s.save();
        assertTrue(modified(page) >= t);
        // The removed child's sibling stays unstamped.
        assertEquals(-1, modified(page.getNode("r")));
    }

    @Test
    public void workspaceMoveUpdatesDescendantsAndCopyGetsFreshData() throws Exception {
        Session s = sys.getJCRSession("website");
        Node b = NodeUtil.createPath(s.getRootNode(), "w/a/b/c", "mgnl:page").getParent();
        s.getNode("/w").addNode("x", "mgnl:page");
        b.addMixin("mgnl:hasVersion");
        b.setProperty("mgnl:activationStatus", true);
        b.setProperty("title", "B");
        s.save();
        long t = tick();
        Workspace ws = s.getWorkspace();
        // A workspace move acts on stored content directly, yet the descendant c is restamped all
        // the same.
        ws.move("/w/a/b", "/w/x/b");
        s.save();
        assertTrue(modified(s.getNode("/w/x/b/c")) >= t);

        ws.copy("/w/x/b", "/w/b2");
        Node copy = s.getNode("/w/b2");
        // A workspace copy gets a fresh creation date all the way down and no last-modified date.
        // It also loses the activation status and the version mixin set on the source.
        assertTrue(PropertyUtil.getDate(copy.getNode("c"), "mgnl:created").getTimeInMillis() >= t);
        assertEquals(-1, modified(copy));
        assertNull(PropertyUtil.getString(copy, "mgnl:activationStatus"));
        assertFalse(NodeUtil.hasMixin(copy, "mgnl:hasVersion"));
        // The decorator's changes to the copy leave nothing pending in the session.
        assertFalse(s.hasPendingChanges());

        Session config = sys.getJCRSession("config");
        config.getWorkspace().copy("website", "/w/x/b", "/b3");
        assertEquals(-1, modified(config.getNode("/b3")));
        // Unlike a copy, a clone into another workspace keeps the source's created and
        // last-modified dates.
        config.getWorkspace().clone("website", "/w/x/b", "/b4", false);
        Calendar created = PropertyUtil.getDate(s.getNode("/w/x/b"), "mgnl:created");
        assertEquals(created, PropertyUtil.getDate(config.getNode("/b4"), "mgnl:created"));
        assertEquals(modified(s.getNode("/w/x/b")), modified(config.getNode("/b4")));
    }

    @Test
    public void sessionMoveRebasesQueuedPaths() throws Exception {
        Session s = sys.getJCRSession("website");
        NodeUtil.createPath(s.getRootNode(), "r/p", "mgnl:page").addNode("comp", "mgnl:content");
        s.save();
        Repository repository = injector.getInstance(Repository.class);
        // A raw login is wrapped by hand, so the user stamped is whoever the current MgnlContext
        // names, here editor.
        Session own = new MgnlPropertySettingContentDecorator().wrapSession(repository.login(new SimpleCredentials("admin", "admin".toCharArray()), "website"));
        MgnlContext.setInstance(context("editor", own));
        try {
            own.getNode("/r/p/comp").setProperty("title", "C");
            // The move comes before the save, so the change queued at /r/p/comp must be stamped at
            // /r/q/comp.
            own.move("/r/p", "/r/q");
            own.save();
        } finally {
            // The system context is put back before logout, even on failure, so other tests keep
            // it.
            MgnlContext.setInstance(sys);
            own.logout();
        }
        assertEquals("editor", PropertyUtil.getString(s.getNode("/r/q/comp"), "mgnl:lastModifiedBy"));
    }

    @Test
    public void systemContextRunForAnotherUserIsNamedAfterThem() throws Exception {
        MgnlContext.setInstance(context("editor", sys.getJCRSession("users")));
        try {
            // Run as system on behalf of editor, the stamps read System [editor].
            MgnlContext.doInSystemContext(new MgnlContext.RepositoryOp() {
                @Override
                public void doExec() throws RepositoryException {
                    Session users = MgnlContext.getJCRSession("users");
                    users.getRootNode().addNode("admin", "mgnl:folder").addNode("ed", "mgnl:user").setProperty("email", "ed@example.org");
                    users.save();
                }
            });
        } finally {
            MgnlContext.setInstance(sys);
        }
        Node ed = sys.getJCRSession("users").getNode("/admin/ed");
        assertEquals("System [editor]", PropertyUtil.getString(ed, "mgnl:createdBy"));
        assertEquals("System [editor]", PropertyUtil.getString(ed, "mgnl:lastModifiedBy"));
    }

    private static Context context(String userName, Session session) {
        // Fake context: getUser names the given user, and every workspace name yields the one
        // given session.
        return new Context() {
            @Override
            public User getUser() {
                return new SimpleUser(userName, "", "admin");
            }

            @Override
            public Session getJCRSession(String workspaceName) {
                return session;
            }
        };
    }

    private static long tick() throws InterruptedException {
        // A short sleep puts t after any earlier stamp, so a stamp at or after t came from a later
        // save.
        Thread.sleep(3);
        return System.currentTimeMillis();
    }

    private static long modified(Node node) {
        final Calendar date = PropertyUtil.getDate(node, "mgnl:lastModified");
        // -1 stands for a missing mgnl:lastModified property.
        return date == null ? -1 : date.getTimeInMillis();
    }
}
