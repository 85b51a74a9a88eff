/*
 * Builds 3DZ files with Model3dz, loads them through C3dz from a temporary folder, and checks the
 * faces, vertices, texture coordinates, colours and hardpoints it reports, the files it refuses,
 * and its two text dumps. getNumberAllFaces sizes the arrays that getAllFaces then fills, with the
 * same face filter.
 */
package zalsario;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class C3dzTest {

  /** The viewer's face filter, as NovaApp.init2 passes it. */
  static final int[][] SEL_FF = {{-1, -1}, {150, 0}, {150, 1}, {151, 0}, {151, 1}, {152, 1}, {148, 1},
      {148, 0}, {149, 1}, {149, 0}, {146, 0}, {145, 1}, {145, 0}, {144, 1}, {144, 0}, {143, 1}, {142, 1}, {134, 1},
      {140, 1}};

  /** Two parts: nodes 0 to 3 on part 0, node 4 on part 1, whose insert is offset by (10, 20, 30). */
  static final byte[] MODEL = Model3dz.build(
      new int[][] {{1, 0, 20, 30, 10}},
      new int[][] {{0, 0, 0, 0}, {10, 0, 0, 0}, {10, 10, 0, 0}, {0, 10, 0, 0}, {1, 2, 3, 1}},
      new int[][] {
        {5, 4, 0, 0, 0, 1, 128, 0, 2, 128, 128, 3, 0, 128, 0, 0, 255},
        {3, 3, 0, 1, 2, 7, 255},
        {150, 0, 4, 3, 0, 1, 1, 2, 2, 3, 255},
        {6, 3, 0, 0, 0, 1, 64, 0, 2, 64, 64, 0, 0, 255},
        {147, 1, 3, 3, 0, 1, 2, 5, 255},
        {2, 10, 4, 255}});

  @Rule public TemporaryFolder dir = new TemporaryFolder();

  /**
   * C3dz takes the folder as a URL plus the file name.
   */
  C3dz load(byte[] data) throws Exception {
    File file = Model3dz.write(dir.getRoot(), "model.3dz", data);
    return new C3dz(dir.getRoot().toURI().toURL(), file.getName());
  }

  @Test
  public void readsFacesVerticesAndHardpoints() throws Exception {
    C3dz model = load(MODEL);
    assertTrue(model.LoadOK);

    int faces = model.getNumberAllFaces(SEL_FF);
    // The quad gives two triangles, and the type 3, 4 and 6 elements one each. The face flagged
    // 147, 1 is not counted, while the one flagged 150, 0, a pair in SEL_FF, is; the hardpoint
    // element makes no face.
    assertEquals(5, faces);
    float[] vertex = model.getVertexNodes();
    int[] vertexI = new int[faces * 3], colorI = new int[faces * 3], mapI = new int[faces * 3];
    float[] map = new float[faces * 3 * 2];
    int[] material = new int[faces];
    model.getAllFaces(vertex, vertexI, colorI, map, mapI, material, 0, SEL_FF);

    assertArrayEquals(new int[] {0, 1, 2, 2, 3, 0, 0, 1, 2, 0, 1, 2, 0, 1, 2}, vertexI);
    // Each face's material is its element type.
    assertArrayEquals(new int[] {5, 5, 3, 4, 6}, material);
    // texture coordinates come back stored once each, at the front of map
    assertArrayEquals(new float[] {0, 0, 0.5f, 0, 0.5f, 0.5f, 0, 0.5f, 0.25f, 0, 0.25f, 0.25f}, java.util.Arrays.copyOf(map, 12), 0f);
    assertArrayEquals(new int[] {0, 1, 2, 2, 3, 0}, java.util.Arrays.copyOf(mapI, 6));
    // The fifth face reuses pair 0 at its first corner and adds pairs 4 and 5; a texture byte of
    // 64 gives 64 / 256 = 0.25.
    assertArrayEquals(new int[] {0, 4, 5}, java.util.Arrays.copyOfRange(mapI, 12, 15));
    assertEquals(7, colorI[6]);
    // The Gouraud face gives each corner its own colour, 1, 2, 3, while the flat face's colour 7
    // sits at its first corner.
    assertArrayEquals(new int[] {1, 2, 3}, java.util.Arrays.copyOfRange(colorI, 9, 12));

    // Node 4, (1, 2, 3) on part 1, gets the insert's (10, 20, 30) added and its z negated: (11,
    // 22, -33).
    assertArrayEquals(new float[] {0, 10, 0, 11, 22, -33}, java.util.Arrays.copyOfRange(vertex, 3 * 3, 15), 0f);
    assertEquals(10f, vertex[3], 0f);

    Node[] hardpoints = model.getHardpoint(10);
    assertEquals(2, hardpoints.length);
    // The second hardpoint holds node 4's own coordinates, without the part's offset.
    assertEquals(1f, hardpoints[1].XX, 0f);
    assertEquals(2f, hardpoints[1].YY, 0f);
    assertEquals(3f, hardpoints[1].ZZ, 0f);
    assertEquals(1, model.getHardpoint(11).length);

    // a line element that chains to a polygon: the count takes the chained face
    C3dz chained = load(Model3dz.build(new int[0][], new int[][] {{0, 0, 0, 0}, {10, 0, 0, 0}, {10, 10, 0, 0}},
        new int[][] {{1, 0, 1, 7, 3, 3, 0, 1, 2, 7, 255}}));
    assertEquals(1, chained.getNumberAllFaces(SEL_FF));
  }

  @Test
  public void byteAndTupleHelpersKeepTheirResults() {
    // The first byte is the low one: 0xf0 and 0x12 give 0x12f0.
    assertEquals((short) 0x12f0, stools.byteToShort((byte) 0xf0, (byte) 0x12));
    byte[] bytes = new byte[2];
    stools.intArraytoByteArray(new int[] {200, 5}, bytes);
    assertArrayEquals(new byte[] {(byte) 200, 5}, bytes);
    // The first instance is built only so the second can be checked for carrying none of its data:
    // duplicate tuples are merged.
    new UplaArray(new float[] {1, 2, 3, 4}, new int[] {0, 1, 0}, 2);
    UplaArray second = new UplaArray(new float[] {5, 6}, new int[] {0, 0}, 2);
    assertArrayEquals(new float[] {5, 6}, second.getOptimizedArray(), 0f);
    assertArrayEquals(new int[] {0, 0}, second.getOptimizedIndex());
  }

  @Test
  public void shortOrInconsistentFilesAreRefused() throws Exception {
    // Twenty zero bytes are too short for a model.
    assertFalse(load(new byte[20]).LoadOK);
    byte[] badOffset = MODEL.clone();
    int table = MODEL.length - 62 - 12; // the element table, then 62 bytes of elements
    // The high byte of the first element offset points far beyond the file.
    badOffset[table + 1] = (byte) 0x7f;
    assertFalse(load(badOffset).LoadOK);
    byte[] badOwner = MODEL.clone();
    // The last node's owner becomes part 5, though the model has only two parts.
    badOwner[table - 2] = 5;
    assertFalse(load(badOwner).LoadOK);
    assertFalse(new C3dz(new URL("file:/nonexistent/"), "none.3dz").LoadOK);
  }

  @Test
  public void textDumpsShowEverySection() throws Exception {
    C3dz model = load(MODEL);
    String dump = model.toString();
    assertTrue(dump.contains("\n[HEADER]\nINI= 1\nTEXTURE= plane.pcx"));
    assertTrue(dump.contains("PARTS=  2\nNODES= 5\nELEMENTS= 6\n"));
    assertTrue(dump.contains("I0001=    1   0     20.0     30.0     10.0\n"));
    // Node 4 is printed in file order y, z, x, then its owner: 2.0 3.0 1.0 1.
    assertTrue(dump.contains("P0004=      2.0    3.0    1.0      1\n"));
    assertTrue(dump.contains("E00001=     3    3    0    1    2    7  255\n"));
    assertTrue(dump.contains("S0005=     0    0\n"));
    assertTrue(dump.endsWith("[EOF]\n"));

    String dump2 = model.toString2();
    assertTrue(dump2.contains("P0004=      2.0    3.0    1.0      1\n"));
    assertTrue(dump2.contains("E00000 {  ; Type 5 - Textured Polygon\nType= 5\nNumberNodes= 4\n"));
    // Each textured corner shows the node index, then its two raw texture bytes.
    assertTrue(dump2.contains("Node0002= 2  128 128\n"));
    assertTrue(dump2.contains(" ; Type 3 - Flat Color Polygon \nType= 3\nNumberNodes= 3\n"));
    assertTrue(dump2.contains(" ; Type 4 - Gouraud Color Polygon\nType= 4\nFlag1= 150 ; Right Tailplane - Pacific Air War\nFlag2= 0\n"));
    assertTrue(dump2.contains("Node0001= 1  2\n"));
    assertTrue(dump2.contains(" ; Type 6 - Transparent Textured Polygon\n"));
    assertTrue(dump2.contains("Flag1= 147 ; Unknow Flag1\nFlag2= 1 ; Unknow Flag2\n"));
    assertTrue(dump2.contains(" ; Type 2 - HardPoint Node\nType= 2\nIdentifier= 10\nHardpointNode= 4\n"));
  }
}
