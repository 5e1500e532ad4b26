/*
 * Shows a Java 3D scene inside a Swing panel. The constructor builds a live scene root holding a
 * black background, two lights and one shared TransformGroup, `sceneRotate`. Mouse and key
 * behaviors and every object added through `addBranchGroup` are children of that group, so moving
 * it moves all of them together. Capabilities are set before each branch goes live, so it can
 * still be changed afterwards. `getSnapshot` briefly attaches an off-screen canvas to the same
 * View and copies out one rendered frame.
 */
package simple3D;

import com.sun.j3d.utils.behaviors.keyboard.KeyNavigatorBehavior;
import com.sun.j3d.utils.behaviors.mouse.MouseRotate;
import com.sun.j3d.utils.behaviors.mouse.MouseTranslate;
import com.sun.j3d.utils.behaviors.mouse.MouseWheelZoom;
import com.sun.j3d.utils.geometry.Sphere;
import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.util.ArrayList;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.PointLight;
import javax.media.j3d.Screen3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

public class Viewer extends JPanel{
    /**
     * Holds the branch groups passed to addBranchGroup, and drops them again in removeBranchGroup.
     */
    private ArrayList<BranchGroup> objects;
    /**
     * Both the mouse or key behaviors and transform() write this group's transform, and every
     * added object is its child.
     */
    private TransformGroup sceneRotate;
    private Background backg;
    /**
     * A sphere of radius 100 at the origin. It is set as the background's application bounds, the
     * lights' influence and the behaviors' scheduling bounds, so nothing takes effect outside it.
     */
    private BoundingSphere bounds;
    private SimpleUniverse u;
    
    
    /**
     * Demo: adds the move, zoom and rotate behaviors, then a sphere of radius 0.5 at the origin.
     */
    public static void main(String args[]){
        JOptionPane.showMessageDialog(null,"This is to simplify Java3D");
        
        JFrame app=new JFrame();
        app.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        app.setSize(500, 500);
        
        Viewer v=new Viewer();
        v.addMove();
        v.addZoom();
        v.addRotate();
        
        Sphere s=new Sphere(0.5f);
        BranchGroup b=new BranchGroup();
        b.addChild(s);
        v.addBranchGroup(b);
        
        app.add(v);
        
        app.setVisible(true);
    }
    
    
    public Viewer(){
        
        setLayout(new BorderLayout());
        
        GraphicsConfiguration config=SimpleUniverse.getPreferredConfiguration();
        Canvas3D canvas3D=new Canvas3D(config);
        add("Center",canvas3D);
        
        u = new SimpleUniverse(canvas3D);
        // Moves the viewer back along +z so that objects of about unit size at the origin fill the
        // view.
        u.getViewingPlatform().setNominalViewingTransform();
        // The scene becomes live here, so setUpScene must set all capabilities before it returns.
        u.addBranchGraph(setUpScene());
        
        objects=new ArrayList<>();
       
    }
    
    private BranchGroup setUpScene(){
        BranchGroup b=new BranchGroup();
        // ALLOW_CHILDREN_EXTEND, ALLOW_CHILDREN_WRITE and ALLOW_DETACH are set here because
        // capabilities cannot be set once the node is live.
        b.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        b.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        b.setCapability(BranchGroup.ALLOW_DETACH);


        bounds=new BoundingSphere(new Point3d(0.0,0.0,0.0),100.0);
        backg=new Background(0.0f,0.0f,0.0f);
        // setBackgroundColor needs this once the scene is live; without it, setColor throws
        // CapabilityNotSetException.
        backg.setCapability(Background.ALLOW_COLOR_WRITE);
        backg.setApplicationBounds(bounds);
        b.addChild(backg);
        
            // Create the transform group node and initialize it to the
        // identity. Add it to the root of the subgraph.
        sceneRotate = new TransformGroup();
        // Lets the mouse and key behaviors and transform() write the transform of the live group.
        sceneRotate.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        // The write and extend rights on children let the add and remove methods change this group
        // after it is live.
        sceneRotate.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
        sceneRotate.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);

        b.addChild(sceneRotate);
        
        createLights(b,bounds);
        
        return b;
    }
    
    
    private void createLights(BranchGroup b,BoundingSphere bounds){
        // The point light uses its default white color, placed at (1,1,1), up and to the right in
        // front of the scene.
        Point3f lightPosition = new Point3f(1.0f, 1.0f, 1.0f);

        // Set up the lights
        PointLight myLight = new PointLight();
        myLight.setPosition(lightPosition);
        myLight.setInfluencingBounds(bounds);
        

        // Set up the ambient light
        Color3f ambientColor = new Color3f(0.3f, 0.3f, 0.3f);
        AmbientLight ambientLightNode = new AmbientLight(ambientColor);
        ambientLightNode.setInfluencingBounds(bounds);
        ambientLightNode.setInfluencingBounds(bounds);
        // Add the lights to the BranchGroup
        b.addChild(ambientLightNode);
        b.addChild(myLight);
    }

    /**
     * A live group accepts only BranchGroups as new children, so each behavior is wrapped in one
     * first.
     */
    public void addKeyBehavior(){
        KeyNavigatorBehavior keyNavigatorBehaviour = new KeyNavigatorBehavior(sceneRotate);
        keyNavigatorBehaviour.setSchedulingBounds(bounds);
        
        BranchGroup g=new BranchGroup();
        g.addChild(keyNavigatorBehaviour);
        
        sceneRotate.addChild(g);
    }
    
    public void addZoom(){
        // The wheel zooms by changing sceneRotate's transform, not by moving the view.
        MouseWheelZoom  mZoom = new MouseWheelZoom (sceneRotate);
        mZoom.setSchedulingBounds(bounds);
        
        BranchGroup b=new BranchGroup();
        b.addChild(mZoom);
        
        sceneRotate.addChild(b);        
    }
    
	
    
    public void addRotate(){
         // Create and scheduling bounds rotation behavior node.
         MouseRotate mouseRotate = new MouseRotate(sceneRotate);
         mouseRotate.setSchedulingBounds(bounds);
        
         BranchGroup b=new BranchGroup();
         b.addChild(mouseRotate);
        
         // Add the rotation node to the transform group.
         sceneRotate.addChild(b);        
    }
    
    public void addMove(){
         // Create and scheduling bounds translation behavior node.
         MouseTranslate mouseTranslate = new MouseTranslate(sceneRotate);
         mouseTranslate.setSchedulingBounds(bounds);
        
         BranchGroup b=new BranchGroup();
         b.addChild(mouseTranslate);
        
         // Add the translation node to the transform group.
         sceneRotate.addChild(b);        
    }    
    
    
    /**
     * The capabilities must come before compile(), since a compiled or live node rejects
     * setCapability. ALLOW_DETACH is what lets removeBranchGroup take the branch out of the live
     * scene. The caller must pass a branch that is not yet live or compiled.
     */
    public void addBranchGroup(BranchGroup b){
        b.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        b.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        b.setCapability(BranchGroup.ALLOW_DETACH);
        b.compile();
        
        sceneRotate.addChild(b);
        objects.add(b);
    }
    
    
    public void removeBranchGroup(BranchGroup b){
        objects.remove(b);
        sceneRotate.removeChild(b);
    }
    
    public void setBackgroundColor(Color c){
        // The Color3f(Color) constructor scales each channel from 0–255 to 0–1, so red 255 becomes
        // 1.0f.
        Color3f d=new Color3f(c);
        backg.setColor(d);
    }

    public Color getBackgroundColor(){
        Color3f d=new Color3f();
        backg.getColor(d);
        return d.get();
    }    
    
    public Image getSnapshot(int width, int height){
        // The image size sets the snapshot's pixel size, independent of the on-screen canvas.
        BufferedImage im=new BufferedImage(width,height,BufferedImage.TYPE_3BYTE_BGR);
        ImageComponent2D buf = new ImageComponent2D(ImageComponent.FORMAT_RGB, (RenderedImage)im);
        buf.setCapability(ImageComponent2D.ALLOW_IMAGE_READ);
        
        GraphicsConfigTemplate3D config=new GraphicsConfigTemplate3D();
        // Double buffering is marked unnecessary because an off-screen canvas draws straight into
        // its buffer.
        config.setDoubleBuffer(GraphicsConfigTemplate3D.UNNECESSARY);
  
        GraphicsConfiguration gCfg= GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getBestConfiguration(config);
        // The true flag makes this canvas off-screen; it is never shown.
        Canvas3D offScreenCanvas= new Canvas3D(gCfg,true);
        // The off-screen screen takes the on-screen one's size, so the View frames it the same way,
        // and the canvas joins the View so that the scene is drawn into it.
        Screen3D onScreen=u.getCanvas().getScreen3D();
        Screen3D offScreen=offScreenCanvas.getScreen3D();
        offScreen.setSize(onScreen.getSize());
        offScreen.setPhysicalScreenWidth(onScreen.getPhysicalScreenWidth());
        offScreen.setPhysicalScreenHeight(onScreen.getPhysicalScreenHeight());
        View view=u.getViewer().getView();
        // Joining the View makes the canvas render with the same viewer position and scene as the
        // screen.
        view.addCanvas3D(offScreenCanvas);
            
        offScreenCanvas.setOffScreenBuffer(buf);
        // renderOffScreenBuffer only starts rendering, so the wait is required. Reading the buffer
        // before it returns could give an incomplete frame.
        offScreenCanvas.renderOffScreenBuffer();
        offScreenCanvas.waitForOffScreenRendering();
        
        BufferedImage bi = offScreenCanvas.getOffScreenBuffer().getImage();         
        // Taking the canvas off the View stops later frames from also being drawn into it.
        view.removeCanvas3D(offScreenCanvas);
        return bi;
    }
    
    /**
     * Replaces the whole transform, which discards any rotation, zoom or translation the mouse
     * behaviors had built up.
     */
    public void transform(Transform3D t3d){
        sceneRotate.setTransform(t3d);
    }
}
