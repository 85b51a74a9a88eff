package a3dAPI;

import static org.junit.Assert.*;

import org.junit.Test;

public class EngineTest {

  static final float[] TRIANGLE = {-20, -20, 0, 20, -20, 0, 0, 20, 0};

  /** A camera at z=100 looking down -z at the origin, on a 64x64 software canvas with a blue background. */
  static class Scene {
    final a3dCORE engine = new a3dCORE("software");
    final a3dSWH canvas = (a3dSWH) engine.getComponent();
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
      return pixel(32, 32);
    }

    int pixel(int x, int y) {
      return canvas.extGetScreen()[y * canvas.getSize().width + x] & 0xffffff;
    }
  }

  @Test
  public void softwareEngineRendersAMeshOverTheBackground() {
    Scene s = new Scene();
    s.mesh(TRIANGLE, new int[] {0, 1, 2}, null, null, false, null, null);
    assertEquals(0xffffff, s.frame());
    assertEquals(0x0000ff, s.pixel(0, 0));
  }

  @Test
  public void anyKeyCodeLeavesTheKeyRefused() throws Exception {
    assertFalse(a3dCORE.verifyLicense(""));
    assertFalse(a3dCORE.verifyLicense("AQIBAQA="));
    Scene s = new Scene();
    s.engine.setKeyCode("AQIBAQA=");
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
    assertEquals(textured, s.engine.pick(2f, 6f, 10f, 0f, 0f, -1f, null, null, uv, null));
    assertEquals(0.2f, uv[0], 1e-4f);
    assertEquals(0.6f, uv[1], 1e-4f);

    Scene plain = new Scene();
    int untextured = plain.mesh(v, new int[] {0, 1, 2}, null, null, false, null, null);
    plain.frame();
    assertEquals(untextured, plain.engine.pick(2f, 6f, 10f, 0f, 0f, -1f, null, null, uv, null));
    assertEquals(0.2f, uv[0], 1e-4f);
    assertEquals(0.6f, uv[1], 1e-4f);
  }
}
