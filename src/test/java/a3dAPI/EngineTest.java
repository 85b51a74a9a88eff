package a3dAPI;

import static org.junit.Assert.*;

import org.junit.Test;

public class EngineTest {

  /** A camera at z=100 looking at one triangle on the z=0 plane, on a 64x64 canvas. */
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

    int triangle(float[] normals, int material, int texture, float[] uv) {
      float[] v = {-20, -20, 0, 20, -20, 0, 0, 20, 0};
      int[] i = {0, 1, 2};
      int mesh = engine.createMesh(v, i, null, null, uv, null, normals, normals == null ? null : new int[3],
          new int[] {material}, new int[] {texture});
      engine.addChild(root, mesh);
      return mesh;
    }

    int frame() {
      engine.beginScene();
      engine.render();
      engine.endScene();
      return centre();
    }

    int centre() {
      return canvas.extGetScreen()[32 * 64 + 32] & 0xffffff;
    }
  }

  @Test
  public void softwareEngineRendersAMeshOverTheBackground() {
    Scene s = new Scene();
    s.triangle(null, -1, -1, null);
    assertEquals(0xffffff, s.frame());
    assertEquals(0x0000ff, s.canvas.extGetScreen()[0] & 0xffffff);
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
}
