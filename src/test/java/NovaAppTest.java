/*
 * Runs the viewer end to end: each test sets its settings as system properties, calls
 * NovaApp.main, then takes the app from the newest frame and watches its canvas, angles and zoom.
 * Model files come from Model3dz in a temporary folder and go in as paths. modelShows polls the
 * software canvas until its centre pixel differs from BACKGROUND, and spinning polls ytheta. Mouse
 * input is sent straight to the engine's canvas as AWT events. close clears the properties and
 * stops the app, so the next test starts fresh.
 */
import static a3dAPI.EngineTest.within;
import static org.junit.Assert.*;

import a3dAPI.a3dSWH;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Robot;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalsario.Model3dz;

/** Starts the viewer through main, as its README command does, with parameters as system properties. */
public class NovaAppTest {

  /**
   * System properties are shared by the whole JVM, so close clears each of these keys to keep one
   * test's files out of the next.
   */
  static final String[] PARAMETERS = {"geometry01", "geometry01prop", "geometry02", "texture01"};
  /**
   * Any centre pixel of another colour counts as the model showing.
   */
  static final int BACKGROUND = 0x3d51a3;

  @Rule public TemporaryFolder dir = new TemporaryFolder();

  Frame frame;
  NovaApp app;

  void start(String... keyValues) throws Exception {
    // Moves the real pointer to the screen corner, away from the window, so no real enter event
    // stops the spin that the tests watch.
    new Robot().mouseMove(0, 0);
    // Arguments come as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
    // the missing value.
    for (int j = 0; j < keyValues.length; j += 2) System.setProperty(keyValues[j], keyValues[j + 1]);
    NovaApp.main(new String[0]);
    Frame[] frames = Frame.getFrames();
    // Takes the last frame listed, counting on it being the one main just opened.
    frame = frames[frames.length - 1];
    app = (NovaApp) frame.getComponent(0);
  }

  @After
  public void close() throws InterruptedException {
    for (String key : PARAMETERS) System.clearProperty(key);
    if (app != null) app.stop();
    Thread.sleep(100);
    if (frame != null) frame.dispose();
  }

  String file(String name, byte[] data) throws Exception {
    // The path string becomes the value of a geometry property.
    return Model3dz.write(dir.getRoot(), name, data).getPath();
  }

  String texture() throws Exception {
    BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
    // j walks the 16 pixels row by row, for example j = 5 gives (1, 1), so the whole 4x4 image is
    // yellow.
    for (int j = 0; j < 16; j++) image.setRGB(j % 4, j / 4, 0xffff00);
    File file = new File(dir.getRoot(), "texture.png");
    ImageIO.write(image, "png", file);
    return file.getPath();
  }

  boolean modelShows() throws InterruptedException {
    a3dSWH canvas = (a3dSWH) app.engine.getComponent();
    return within(5000, () -> {
      int[] screen = canvas.extGetScreen();
      int w = canvas.getSize().width, h = canvas.getSize().height;
      // Row h/2, column w/2 of the row-major screen: on a 400x200 canvas that is 100 * 400 + 200 =
      // 40200. The mask drops the alpha byte.
      return screen != null && w > 0 && screen.length == w * h && (screen[h / 2 * w + w / 2] & 0xffffff) != BACKGROUND;
    });
  }

  boolean spinning() throws InterruptedException {
    float before = app.ytheta;
    return within(1000, () -> app.ytheta != before);
  }

  void mouse(int id, int x, int y) {
    Component canvas = app.engine.getComponent();
    // No modifiers, one click, button 1, and no Robot, so the real pointer plays no part.
    canvas.dispatchEvent(new MouseEvent(canvas, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
  }

  @Test
  public void mainShowsTheTexturedModelAndSkipsAFileThatIsNot3dz() throws Exception {
    start("geometry01", file("disc.3dz", Model3dz.disc(100)), "texture01", texture(),
        "geometry02", file("notes.3dz", "not a model".getBytes()));
    assertTrue(app.getSize().height > 0);
    assertEquals(app.getSize().height, app.engine.getComponent().getSize().height);
    assertTrue(modelShows());
    // The text file under geometry02 is refused, while the first model still draws.
    assertFalse(app.PlaneGeometry02Loaded);
  }

  @Test
  public void propWithFewFacesKeepsTheViewerRunning() throws Exception {
    start("geometry01", file("disc.3dz", Model3dz.disc(100)), "geometry01prop", file("prop.3dz", Model3dz.quad(20)),
        "texture01", texture());
    assertTrue(app.PlaneGeometry01PropLoaded);
    assertTrue(modelShows());
  }

  @Test
  public void omittedTextureFallsBackToTheRamp() throws Exception {
    start("geometry01", file("quad.3dz", Model3dz.quad(100)));
    assertTrue(modelShows());
  }

  @Test
  public void textureNameThatMakesNoUrlFallsBackToTheRamp() throws Exception {
    start("geometry01", file("quad.3dz", Model3dz.quad(100)), "texture01", "c:\\texture.png");
    assertTrue(modelShows());
  }

  @Test
  public void mouseTurnsZoomsStopsAndRestartsTheModel() throws Exception {
    start("geometry01", file("quad.3dz", Model3dz.quad(100)), "texture01", texture());
    // Entering the canvas stops the spin: ytheta stays put for 100 ms.
    mouse(MouseEvent.MOUSE_ENTERED, 200, 100);
    float stopped = app.ytheta;
    Thread.sleep(100);
    assertEquals(stopped, app.ytheta, 0f);

    float x = app.xtheta;
    mouse(MouseEvent.MOUSE_PRESSED, 200, 100);
    // Dragging down 20 and right 30 must lower both xtheta and ytheta.
    mouse(MouseEvent.MOUSE_DRAGGED, 200, 120);
    mouse(MouseEvent.MOUSE_DRAGGED, 230, 120);
    mouse(MouseEvent.MOUSE_RELEASED, 230, 120);
    assertTrue(app.xtheta < x);
    assertTrue(app.ytheta < stopped);

    // A press near the top-left corner turns zoom on, and z grows while the button is held.
    mouse(MouseEvent.MOUSE_PRESSED, 10, 5);
    assertTrue(app.zoom);
    assertTrue(within(1000, () -> app.z > 0));
    mouse(MouseEvent.MOUSE_RELEASED, 10, 5);
    float z = app.z;
    Thread.sleep(100);
    assertEquals(z, app.z, 0f);

    // Leaving the canvas starts the spin again.
    mouse(MouseEvent.MOUSE_EXITED, 500, 500);
    assertTrue(spinning());
  }
}
