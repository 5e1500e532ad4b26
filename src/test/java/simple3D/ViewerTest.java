/*
 * Tests Viewer by running it as a real Swing component in a shown frame and checking the Java 3D
 * scene it builds. Each test builds a Viewer with shown(), adds any behaviors, then adds a probe
 * group. Synthetic mouse or key events go straight to the Canvas3D, and the probe's world
 * transform is read back as a translation and a rotation. The order matters: behaviors are added
 * before the probe, and every read follows a short sleep so the renderer and behaviors can catch
 * up.
 */
package simple3D;

import static org.junit.Assert.*;

import com.sun.j3d.utils.geometry.Sphere;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.Node;
import javax.media.j3d.Transform3D;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

import org.junit.After;
import org.junit.Test;

/** Runs each job of Viewer in a shown window, as main does; needs a display (xvfb-run). */
public class ViewerTest {

    /**
     * Disposes every window after each test, so find never returns a frame or dialog left over
     * from an earlier test.
     */
    @After
    public void closeWindows() {
        for (Window w : Window.getWindows()) {
            w.dispose();
        }
    }

    /**
     * The frame is built and shown on the event dispatch thread. The one-second sleep after
     * invokeAndWait gives the Canvas3D time to appear before the test adds anything.
     */
    private static Viewer shown() throws Exception {
        Viewer v = new Viewer();
        SwingUtilities.invokeAndWait(() -> {
            JFrame app = new JFrame();
            app.setSize(500, 500);
            app.add(v);
            app.setVisible(true);
        });
        Thread.sleep(1000);
        return v;
    }

    /** Adds an object whose place in the world tells the scene's transform, and lets behaviors start. */
    private static BranchGroup probe(Viewer v) throws Exception {
        BranchGroup b = new BranchGroup();
        // Without this capability, getLocalToVworld on the live group throws
        // CapabilityNotSetException.
        b.setCapability(Node.ALLOW_LOCAL_TO_VWORLD_READ);
        v.addBranchGroup(b);
        Thread.sleep(500);
        return b;
    }

    /**
     * The probe is empty and sits under the scene's transform groups, so its local-to-world
     * transform is their product; the 300 ms wait lets pending behavior updates land first.
     */
    private static Transform3D scene(BranchGroup probe) throws Exception {
        Thread.sleep(300);
        Transform3D t = new Transform3D();
        probe.getLocalToVworld(t);
        return t;
    }

    private static Vector3d move(Transform3D t) {
        Vector3d d = new Vector3d();
        t.get(d);
        return d;
    }

    private static Matrix3d turn(Transform3D t) {
        Matrix3d m = new Matrix3d();
        t.getRotationScale(m);
        return m;
    }

    private static void post(Component c, MouseEvent e) throws Exception {
        c.dispatchEvent(e);
        Thread.sleep(150);
    }

    /**
     * Presses at (200,200), drags through x = 210 to 260 in six 10-pixel steps at y = 220, then
     * releases, for a net motion of 60 pixels right and 20 down.
     */
    private static void drag(Component c, int modifiers) throws Exception {
        long now = System.currentTimeMillis();
        post(c, new MouseEvent(c, MouseEvent.MOUSE_PRESSED, now, modifiers, 200, 200, 1, false));
        for (int x = 210; x <= 260; x += 10) {
            post(c, new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, now, modifiers, x, 220, 0, false));
        }
        post(c, new MouseEvent(c, MouseEvent.MOUSE_RELEASED, now, modifiers, 260, 220, 1, false));
    }

    /**
     * Polls up to 100 times, 100 ms apart, about ten seconds in all, and returns null if no
     * showing window of that type appears.
     */
    private static <T> T find(Class<T> type) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    return type.cast(w);
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void mainShowsTheDialogThenTheViewerWindow() throws Exception {
        // Runs main on its own thread so this thread can keep looking for its windows.
        new Thread(() -> Viewer.main(new String[0])).start();
        JDialog dialog = find(JDialog.class);
        assertNotNull("the message dialog is shown", dialog);
        Thread.sleep(500);
        // While the dialog is up, no JFrame may be showing.
        for (Window w : Window.getWindows()) {
            assertFalse(w instanceof JFrame && w.isShowing());
        }
        // Hiding the dialog lets main go on and show the viewer frame.
        dialog.setVisible(false);
        JFrame app = find(JFrame.class);
        assertNotNull("the frame is shown once the dialog is gone", app);
        assertTrue(app.getContentPane().getComponent(0) instanceof Viewer);
    }

    @Test
    public void objectsAreAddedToAndRemovedFromTheScene() throws Exception {
        Viewer v = shown();
        BranchGroup b = new BranchGroup();
        b.addChild(new Sphere(0.5f));
        v.addBranchGroup(b);
        assertTrue(b.isLive());
        v.removeBranchGroup(b);
        assertFalse(b.isLive());
    }

    @Test
    public void backgroundColorIsSetAndReadBack() throws Exception {
        Viewer v = shown();
        v.setBackgroundColor(Color.BLUE);
        assertEquals(Color.BLUE, v.getBackgroundColor());
    }

    @Test
    public void transformReplacesTheSceneTransform() throws Exception {
        Viewer v = shown();
        BranchGroup probe = probe(v);
        Transform3D t = new Transform3D();
        t.rotY(0.5);
        t.setTranslation(new Vector3d(0.1, 0.2, 0.3));
        v.transform(t);
        // The probe's transform must equal t itself, not t combined with an earlier transform.
        assertTrue(scene(probe).epsilonEquals(t, 1e-6));
    }

    @Test
    public void mouseRotatesZoomsAndMovesTheScene() throws Exception {
        Viewer v = shown();
        v.addRotate();
        v.addZoom();
        v.addMove();
        BranchGroup probe = probe(v);
        Canvas3D c = (Canvas3D) v.getComponent(0);

        drag(c, InputEvent.BUTTON1_DOWN_MASK);
        Transform3D rotated = scene(probe);
        // A rotation-only drag must change the rotation part away from the identity while the
        // translation stays zero.
        assertFalse("a left drag rotates", turn(rotated).epsilonEquals(new Matrix3d(1, 0, 0, 0, 1, 0, 0, 0, 1), 1e-6));
        assertEquals(0, move(rotated).length(), 1e-9);

        // Four wheel notches, each one unit with a rotation of 1; afterwards only z may differ and
        // the rotation must match the one after the drag.
        for (int i = 0; i < 4; i++) {
            post(c, new MouseWheelEvent(c, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0, 200, 200, 0, false,
                    MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1));
        }
        Transform3D zoomed = scene(probe);
        assertTrue("the wheel moves the scene along z", move(zoomed).z != 0);
        assertEquals(0, move(zoomed).x, 1e-9);
        assertTrue(turn(zoomed).epsilonEquals(turn(rotated), 1e-6));

        // Button 1 with Meta held makes the move drag; it must change x while keeping the z and
        // the rotation left by the zoom.
        drag(c, InputEvent.BUTTON1_DOWN_MASK | InputEvent.META_DOWN_MASK);
        Transform3D moved = scene(probe);
        assertTrue("a Meta drag moves the scene sideways", move(moved).x != move(zoomed).x);
        assertEquals(move(zoomed).z, move(moved).z, 1e-9);
        assertTrue(turn(moved).epsilonEquals(turn(rotated), 1e-6));
    }

    @Test
    public void arrowKeyNavigatesTheScene() throws Exception {
        Viewer v = shown();
        v.addKeyBehavior();
        BranchGroup probe = probe(v);
        Canvas3D c = (Canvas3D) v.getComponent(0);
        SwingUtilities.invokeAndWait(c::requestFocusInWindow);
        Thread.sleep(300);
        long now = System.currentTimeMillis();
        // The key is held for 500 ms before the release, whose timestamp is 500 later to match.
        c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, now, 0, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED));
        Thread.sleep(500);
        c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, now + 500, 0, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED));
        assertNotEquals(0, move(scene(probe)).length(), 1e-9);
    }

    @Test
    public void snapshotShowsTheScene() throws Exception {
        Viewer v = shown();
        v.setBackgroundColor(Color.BLUE);
        BranchGroup b = new BranchGroup();
        b.addChild(new Sphere(0.5f));
        v.addBranchGroup(b);
        Thread.sleep(500);
        BufferedImage im = (BufferedImage) v.getSnapshot(100, 80);
        assertEquals(100, im.getWidth());
        assertEquals(80, im.getHeight());
        // Pixel (0,0) lies outside the sphere of radius 0.5 and shows the background, while
        // (50,40), the centre of the 100 by 80 image, is covered by the sphere.
        assertEquals(Color.BLUE.getRGB(), im.getRGB(0, 0));
        assertNotEquals(Color.BLUE.getRGB(), im.getRGB(50, 40));
    }
}
