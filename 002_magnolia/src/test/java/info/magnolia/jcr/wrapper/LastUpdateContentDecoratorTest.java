/*
 * Tests MgnlPropertySettingContentDecorator against a mocked SystemContext installed as the
 * current MgnlContext. One test builds a mocked users-workspace session and node, runs a
 * ChangeLastUpdateDateOp, then saves the session wrapped by the same decorator. It checks that the
 * last-modified properties land on the node and that the raw session is saved twice. Three tests
 * feed property names to shouldIgnoreUpdate: jcr:created and mgnl:created must be ignored,
 * mgnl:template must not. setUp installs the context before each test and tearDown clears the
 * components and the context afterwards.
 */
package info.magnolia.jcr.wrapper;

import static org.mockito.Mockito.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.same;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import info.magnolia.context.MgnlContext;
import info.magnolia.context.SystemContext;
import info.magnolia.objectfactory.Components;
import info.magnolia.test.ComponentsTestUtil;

import java.util.Calendar;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Workspace;
import javax.jcr.nodetype.NodeType;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import com.google.inject.Guice;

public class LastUpdateContentDecoratorTest {

    /**
     * The mock acts both as the current context and, through the injector built in the test, as
     * the system context, so stubbing getJCRSession on it covers lookups made through either
     * route.
     */
    private SystemContext ctx;
    /**
     * Created fresh per test; the op is an inner instance of it, and the save goes through
     * wrapSession on this same instance, which is how the queued update reaches the save.
     */
    private MgnlPropertySettingContentDecorator decorator;

    @Before
    public void setUp() {
        ctx = mock(SystemContext.class);
        MgnlContext.setInstance(ctx);
        decorator = new MgnlPropertySettingContentDecorator();
    }

    @After
    public void tearDown() {
        ComponentsTestUtil.clear();
        // Resetting to null keeps the mocked context from leaking into later tests.
        MgnlContext.setInstance(null);
    }

    @Test
    public void testLastUpdateDateOpResolveUser() throws RepositoryException {

        String workspaceName = "users";
        String username = "jim-beam";
        String destAbsPath = "/admin/jim-beam/groups";
        // This exact instance is the value later expected for mgnl:lastModified.
        Calendar newValue = Calendar.getInstance();
        boolean recursive = false;

        Session session = mock(Session.class);
        when(ctx.getJCRSession(workspaceName)).thenReturn(session);
        Workspace workspace = mock(Workspace.class);
        when(session.getWorkspace()).thenReturn(workspace);
        when(workspace.getName()).thenReturn(workspaceName);
        // save() reaches the system context through the components.
        Components.setInjector(Guice.createInjector(binder -> binder.bind(SystemContext.class).toInstance(ctx)));

        // The path points at a mgnl:content node one level below a mgnl:user node. A mgnl:content
        // node ends the upward walk, so the update is queued for the node at the given path and the
        // user node is left alone.
        Node groupNode = mock(Node.class);
        when(session.getNode(destAbsPath)).thenReturn(groupNode);
        when(session.itemExists(destAbsPath)).thenReturn(true);
        when(session.nodeExists(destAbsPath)).thenReturn(true);
        when(groupNode.getPath()).thenReturn(destAbsPath);
        // Depth 3 matches the three segments of destAbsPath.
        when(groupNode.getDepth()).thenReturn(3);
        when(groupNode.getSession()).thenReturn(session);
        when(groupNode.isNodeType("mgnl:content")).thenReturn(true);
        when(groupNode.isNodeType("mgnl:lastModified")).thenReturn(true);
        NodeType mgnlContentNT = mock(NodeType.class);
        when(groupNode.getPrimaryNodeType()).thenReturn(mgnlContentNT);
        when(mgnlContentNT.getName()).thenReturn("mgnl:content");
        Node jimBeamNode = mock(Node.class);
        // The parent is mocked only so verifyNoInteractions can show the user node was never
        // touched.
        when(groupNode.getParent()).thenReturn(jimBeamNode);

        MgnlPropertySettingContentDecorator.ChangeLastUpdateDateOp op = decorator.new ChangeLastUpdateDateOp(workspaceName, username, destAbsPath, newValue, recursive);

        op.exec();

        // The op only queues the update; saving the decorated session applies it.
        verify(groupNode, never()).setProperty(same("mgnl:lastModified"), any(Calendar.class));
        decorator.wrapSession(session).save();

        verify(groupNode).setProperty("mgnl:lastModifiedBy", username);
        verify(groupNode).setProperty("mgnl:lastModified", newValue);
        // Exactly two saves on the raw session are expected across exec and the single wrapped
        // save.
        verify(session, times(2)).save();
        verifyNoInteractions(jimBeamNode);
    }

    /**
     * A jcr:-prefixed name is expected to be ignored.
     */
    @Test
    public void testShouldIgnoreUpdateWithJCRProperty() {
        // GIVEN
        String propertyName = "jcr:created";

        // WHEN
        boolean result = decorator.shouldIgnoreUpdate(propertyName);

        // THEN
        Assert.assertTrue(result);
    }

    @Test
    public void testShouldIgnoreUpdateWithNonTemplateMGNLProperty() {
        // GIVEN
        String propertyName = "mgnl:created";

        // WHEN
        boolean result = decorator.shouldIgnoreUpdate(propertyName);

        // THEN
        Assert.assertTrue(result);
    }

    /**
     * Unlike mgnl:created, mgnl:template is expected to count as an update.
     */
    @Test
    public void testShouldIgnoreUpdateWithMgnlTemplate() {
        // GIVEN
        String propertyName = "mgnl:template";

        // WHEN
        boolean result = decorator.shouldIgnoreUpdate(propertyName);

        // THEN
        Assert.assertFalse(result);
    }

}
