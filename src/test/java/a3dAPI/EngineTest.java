/*
 * Renders small scenes with the software engine and checks single pixels. Scene builds a camera at
 * z = 100 under a root transform on a 64x64 canvas, and frame runs beginScene, render and
 * endScene, then reads the centre pixel from extGetScreen. Further tests cover picking, lights,
 * fog, filters, background images and child removal. One test drives the OpenGL renderer without a
 * scene. within is a polling helper, also used by NovaAppTest.
 */
package a3dAPI;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;

public class EngineTest {

  /**
   * A triangle in the z = 0 plane around the origin, so it covers the canvas centre and leaves the
   * corners as background.
   */
  static final float[] TRIANGLE = {-20, -20, 0, 20, -20, 0, 0, 20, 0};

  /** A camera at z=100 looking down -z at the origin, on a 64x64 software canvas with a blue background. */
  static class Scene {
    final a3dCORE engine = new a3dCORE("software");
    final a3dSWH canvas = (a3dSWH) engine.getComponent();
    /**
     * The engine hands out int handles; the camera must be a child of the root and be set as scene
     * camera before anything renders.
     */
    final int root = engine.createTransform();
    final int camera = engine.createCamera();

    Scene() {
      canvas.setSize(64, 64);
      engine.setCameraPosition(camera, 0, 0, 100);
      engine.addChild(root, camera);
      engine.setSceneRoot(root);
      engine.setSceneCamera(camera);
      engine.setBackgroundColor(0, 0, 1);
    }

    /** A mesh under the root, with a material and texture per face and, when lit, normals as the viewer makes them. */
    int mesh(float[] vertices, int[] indices, float[] colors, float[] uv, boolean lit, int[] materials, int[] textures) {
      // An angle of 0 gives one flat normal per face, as UtilTest shows.
      Object normals = lit ? a3dUTIL.generateNormals(vertices, indices, 0f) : null;
      int mesh = engine.createMesh(vertices, indices, colors, null, uv, null,
          lit ? a3dUTIL.getNormal(normals) : null, lit ? a3dUTIL.getNormalI(normals) : null, materials, textures);
      engine.addChild(root, mesh);
      return mesh;
    }

    int material(float r, float g, float b) {
      int material = engine.createMaterial();
      engine.setMaterialDiffuse(material, r, g, b);
      return material;
    }

    int frame() {
      engine.beginScene();
      engine.render();
      engine.endScene();
      return pixel(canvas.getSize().width / 2, canvas.getSize().height / 2);
    }

    int pixel(int x, int y) {
      // Row-major index y * width + x, with the alpha byte masked off.
      return canvas.extGetScreen()[y * canvas.getSize().width + x] & 0xffffff;
    }
  }

  @Test
  public void softwareEngineRendersAMeshOverTheBackground() {
    Scene s = new Scene();
    s.mesh(TRIANGLE, new int[] {0, 1, 2}, null, null, false, null, null);
    // An unlit mesh with no material or colours draws white; the corner stays blue.
    assertEquals(0xffffff, s.frame());
    assertEquals(0x0000ff, s.pixel(0, 0));
  }

  @Test
  public void anyKeyCodeLeavesTheKeyRefused() throws Exception {
    assertFalse(a3dCORE.verifyLicense(""));
    assertFalse(a3dCORE.verifyLicense("AQIBAQA="));
    Scene s = new Scene();
    s.engine.setKeyCode("AQIBAQA=");
    // keyValid is private, so reflection reads it.
    java.lang.reflect.Field valid = a3dSWH.class.getDeclaredField("keyValid");
    valid.setAccessible(true);
    assertFalse(valid.getBoolean(s.canvas));
  }

  @Test
  public void backgroundImageFollowsResizeAndGivesWayToAColour() {
    Scene s = new Scene();
    s.engine.setBackgroundImage(new int[] {0x00ff00, 0x00ff00, 0x00ff00, 0x00ff00}, 2, 2);
    assertEquals(0x00ff00, s.frame());
    s.canvas.setSize(80, 80);
    assertEquals(0x00ff00, s.frame());
    // After a resize to 80x80 the 2x2 image still fills the far corner.
    assertEquals(0x00ff00, s.pixel(79, 79));
    s.engine.setBackgroundColor(1, 0, 0);
    assertEquals(0xff0000, s.frame());
  }

  @Test
  public void emissiveMaterialShowsOnALitMesh() {
    Scene s = new Scene();
    int light = s.engine.createLightDirectional();
    s.engine.addChild(s.root, light);
    int glow = s.engine.createMaterial();
    s.engine.setMaterialEmissive(glow, 1, 0, 0);
    s.mesh(TRIANGLE, new int[] {0, 1, 2}, null, null, true, new int[] {glow}, null);
    // Even under a white directional light, the emissive red alone brings the red channel to 0xff.
    assertEquals(0xff, s.frame() >> 16);
  }

  @Test
  public void faceWithoutMaterialIsOpaqueAfterATransparentOne() {
    Scene s = new Scene();
    int glass = s.material(1, 1, 1);
    s.engine.setMaterialTransparency(glass, 0.5f);
    int white = s.engine.createTexture();
    int[] texels = new int[32 * 32];
    java.util.Arrays.fill(texels, 0xffffffff);
    s.engine.setTextureImage(white, texels, 32, 32);
    float[] v = {-30, 20, 0, -20, 20, 0, -25, 30, 0, -20, -20, 0, 20, -20, 0, 0, 20, 0};
    float[] colors = new float[18];
    java.util.Arrays.fill(colors, 1f);
    // The first face, near the top-left, uses the half-transparent material; the second, over the
    // centre, has material -1. Its red above 0xf0 shows it is not blended with the blue
    // background. The twelve uv values are two per vertex.
    s.mesh(v, new int[] {0, 1, 2, 3, 4, 5}, colors, new float[12], false, new int[] {glass, -1}, new int[] {white, white});
    assertTrue((s.frame() >> 16) > 0xf0);
  }

  @Test
  public void pickReturnsTheTextureCoordinatesOfTheHit() {
    Scene s = new Scene();
    float[] v = {0, 0, 0, 10, 0, 0, 0, 10, 0};
    int textured = s.mesh(v, new int[] {0, 1, 2}, null, new float[] {0, 0, 1, 0, 0, 1}, false, null, null);
    s.frame();
    float[] uv = new float[2];
    // A ray from (2, 6, 10) along -z hits (2, 6, 0). Against corners (0,0), (10,0) and (0,10) with
    // uv equal to position / 10, that gives (0.2, 0.6).
    assertEquals(textured, s.engine.pick(2f, 6f, 10f, 0f, 0f, -1f, null, null, uv, null));
    assertEquals(0.2f, uv[0], 1e-4f);
    assertEquals(0.6f, uv[1], 1e-4f);

    Scene plain = new Scene();
    int untextured = plain.mesh(v, new int[] {0, 1, 2}, null, null, false, null, null);
    plain.frame();
    // Without texture coordinates the same two values come back for the hit.
    assertEquals(untextured, plain.engine.pick(2f, 6f, 10f, 0f, 0f, -1f, null, null, uv, null));
    assertEquals(0.2f, uv[0], 1e-4f);
    assertEquals(0.6f, uv[1], 1e-4f);
  }

  @Test
  public void pickTakesTheRootTransformOnce() {
    Scene s = new Scene();
    // The last three entries shift the root by 100 along x. The ray at x = 102 hits only if that
    // shift is applied once; twice would put the mesh at x = 200 and miss.
    s.engine.setTransformMatrix(s.root, new float[] {1, 0, 0, 0, 1, 0, 0, 0, 1, 100, 0, 0});
    int mesh = s.mesh(new float[] {0, 0, 0, 10, 0, 0, 0, 10, 0}, new int[] {0, 1, 2}, null, null, false, null, null);
    s.frame();
    assertEquals(mesh, s.engine.pick(102f, 6f, 10f, 0f, 0f, -1f, null, null, null, null));
  }

  /** The OpenGL renderer replays its last frame on each display, after a texture of it was deleted too. */
  @Test
  public void glFrameReplaysAfterItsTextureIsDeleted() {
    a3dGL4J gl = new a3dGL4J();
    int texture = gl.createTexture();
    gl.setTextureImage(texture, new int[32 * 32], 32, 32);
    gl.beginScene();
    gl.setRenderState(texture, false, 0);
    gl.endScene();
    gl.display();
    gl.deleteTexture(texture);
    // The test passes when neither display throws; here GL4Java is the stub library, which draws
    // nothing.
    gl.display();
  }

  @Test
  public void directionalAndOmniLightsColourALitMesh() {
    Scene s = new Scene();
    s.mesh(TRIANGLE, new int[] {0, 1, 2}, null, null, true, new int[] {s.material(1, 1, 1)}, null);
    // With no light, the lit white mesh shows 0x02 in each channel.
    assertEquals(0x020202, s.frame());

    int sun = s.engine.createLightDirectional();
    s.engine.setLightColor(sun, 1, 0, 0);
    s.engine.addChild(s.root, sun);
    assertEquals(0xff0202, s.frame());

    s.engine.setLightActive(sun, false);
    int lamp = s.engine.createLightOmni();
    s.engine.setLightColor(lamp, 0, 0, 1);
    s.engine.setLightPosition(lamp, 0, 0, 20);
    s.engine.addChild(s.root, lamp);
    int lit = s.frame();
    // The sun is off, and the blue lamp 20 units in front of the triangle raises only the blue
    // channel.
    assertEquals(0x0202, lit >> 8);
    assertTrue((lit & 0xff) > 0x40);
    // A radius of 10 is shorter than the lamp's distance of 20, so the mesh drops back to its
    // unlit colour.
    s.engine.setLightRadius(lamp, 10);
    assertEquals(0x020202, s.frame());
  }

  @Test
  public void remChildTakesAMeshOutAndTransformedVerticesFollowTheCamera() {
    Scene s = new Scene();
    int mesh = s.engine.createMesh(TRIANGLE, new int[] {0, 1, 2}, null, null, null, null, null, null, null, null);
    int slot = s.engine.addChild(s.root, mesh);
    assertEquals(0xffffff, s.frame());
    // The slot returned by addChild selects the instance; with the camera at z = 100 each vertex
    // moves to z = -100 and keeps x and y.
    assertArrayEquals(new float[] {-20, -20, -100, 20, -20, -100, 0, 20, -100},
        Arrays.copyOf(s.engine.getMeshVertexTransformed(mesh, slot), 9), 1e-3f);
    s.engine.remChild(s.root, mesh);
    assertEquals(0x0000ff, s.frame());
  }

  public static boolean within(long millis, BooleanSupplier condition) throws InterruptedException {
    // Checks, then sleeps 5 ms after each failure, until the deadline passes; with millis of 0 the
    // condition is never checked and the result is false.
    for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(5)) {
      if (condition.getAsBoolean()) return true;
    }
    return false;
  }

  /** The centre of the picture that the canvas paints. */
  static int shown(a3dSWH canvas) {
    int w = canvas.getSize().width, h = canvas.getSize().height;
    BufferedImage picture = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    // Unlike extGetScreen, this reads what paint draws, which is where filters show.
    canvas.paint(picture.getGraphics());
    return picture.getRGB(w / 2, h / 2) & 0xffffff;
  }

  /** Fog and filters work on a canvas that is shown, as the viewer's is. */
  @Test
  public void fogAndFiltersChangeTheShownPicture() throws Exception {
    Scene s = new Scene();
    Frame window = new Frame();
    window.add(s.canvas);
    window.setSize(120, 120);
    window.setVisible(true);
    try {
      s.mesh(TRIANGLE, new int[] {0, 1, 2}, null, null, false, null, null);
      assertEquals(0xffffff, s.frame());
      // Painting can lag behind rendering, so the test renders again until the painted centre is
      // white.
      assertTrue(within(2000, () -> { s.frame(); return shown(s.canvas) == 0xffffff; }));
      for (int filter = 1; filter <= 2; filter++) {
        s.engine.setFilter(filter);
        // The rendered buffer stays white while the painted picture changes.
        assertEquals(0xffffff, s.frame());
        assertNotEquals(0xffffff, shown(s.canvas));
      }
      s.engine.setFilter(0);

      s.engine.setFogLinear(50, 150, 1, 0, 0);
      // The triangle lies 100 from the camera, halfway between 50 and 150, so its green and blue
      // fall near the midpoint, between 0x40 and 0xc0. White and red both keep red at 0xff, and
      // the background beyond 150 turns fully red.
      int fogged = s.frame();
      assertEquals(0xff, fogged >> 16);
      assertTrue((fogged & 0xff) > 0x40 && (fogged & 0xff) < 0xc0);
      assertEquals(0xff0000, s.pixel(0, 0));
      s.engine.setFogActive(false);
      assertEquals(0xffffff, s.frame());
    } finally {
      window.dispose();
    }
  }
}
