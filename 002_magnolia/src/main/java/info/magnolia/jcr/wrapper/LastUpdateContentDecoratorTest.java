package info.magnolia.jcr.wrapper;

import static org.mockito.Mockito.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.same;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import info.magnolia.context.MgnlContext;
import info.magnolia.context.SystemContext;
import info.magnolia.test.ComponentsTestUtil;

import java.util.Calendar;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.nodetype.NodeType;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class LastUpdateContentDecoratorTest {

    private SystemContext ctx;
    private LastUpdateContentDecorator decorator;

    @Before
    public void setUp() {
        ctx = mock(SystemContext.class);
        // The op reads its session through the static context, so the mock must be installed
        // before it runs.
        MgnlContext.setInstance(ctx);
        decorator = new LastUpdateContentDecorator();
    }

    @After
    public void tearDown() {
        ComponentsTestUtil.clear();
        // Clears the static context so this mock cannot leak into other tests.
        MgnlContext.setInstance(null);
    }

    @Test
    public void testLastUpdateDateOpResolveUser() throws RepositoryException {

        String workspaceName = "users";
        String username = "jim-beam";
        String destAbsPath = "/admin/jim-beam/groups";
        Calendar newValue = Calendar.getInstance();
        boolean recursive = false;

        Session session = mock(Session.class);
        when(ctx.getJCRSession(workspaceName)).thenReturn(session);


        // The path points at a mgnl:content node one level below a mgnl:user node, and the test
        // expects the timestamp to land on that parent user node rather than on the node at the
        // given path.
        Node groupNode = mock(Node.class);
        when(session.getNode("/admin/jim-beam/groups")).thenReturn(groupNode);
        when(session.itemExists("/admin/jim-beam/groups")).thenReturn(true);
        when(groupNode.getDepth()).thenReturn(3);
        NodeType mgnlContentNT = mock(NodeType.class);
        when(groupNode.getPrimaryNodeType()).thenReturn(mgnlContentNT);
        when(groupNode.getSession()).thenReturn(session);
        when(mgnlContentNT.getName()).thenReturn("mgnl:content");
        Node jimBeamNode = mock(Node.class);
        when(jimBeamNode.getSession()).thenReturn(session);
        when(groupNode.getParent()).thenReturn(jimBeamNode);
        when(jimBeamNode.getDepth()).thenReturn(2);
        NodeType mgnlUserNT = mock(NodeType.class);
        when(mgnlUserNT.getName()).thenReturn("mgnl:user");
        when(jimBeamNode.getPrimaryNodeType()).thenReturn(mgnlUserNT);
        when(jimBeamNode.isNodeType("mgnl:lastModified")).thenReturn(true);

        LastUpdateContentDecorator.ChangeLastUpdateDateOp op = decorator.new ChangeLastUpdateDateOp(workspaceName, username, destAbsPath, newValue, recursive);

        op.exec();

        // The author written is "not available", not the username handed to the op.
        verify(jimBeamNode).setProperty("mgnl:lastModifiedBy", "not available");
        // The timestamp is matched with any Calendar, so the test does not depend on which
        // instance the op writes.
        verify(jimBeamNode).setProperty(same("mgnl:lastModified"), any(Calendar.class));


    }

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
     * Unlike other mgnl: properties, a template change counts as an update.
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
