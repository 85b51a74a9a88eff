/*
 * Checks a3dUTIL's math: flat and smooth normals from an index list, 3x4 matrices against their
 * inverses, and quaternion slerp.
 */
package a3dAPI;

import static org.junit.Assert.*;

import org.junit.Test;

public class UtilTest {

  /** Two triangles of a square, meeting at a right angle along the x axis. */
  static final float[] VERTICES = {0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1};
  /**
   * Face 0 lies in z = 0 and face 1 in y = 0; they share vertices 0 and 1.
   */
  static final int[] INDICES = {0, 1, 2, 1, 0, 3};

  @Test
  public void generateNormalsFlatAndSmooth() {
    Object flat = a3dUTIL.generateNormals(VERTICES, INDICES, 0f);
    assertArrayEquals(new float[] {0, 0, -1, 0, -1, 0}, a3dUTIL.getNormal(flat), 1e-6f);
    assertArrayEquals(new int[] {0, 0, 0, 1, 1, 1}, a3dUTIL.getNormalI(flat));

    // With angle 1, vertex 0 takes both faces' normals averaged to (0, -r, -r), vertex 2 keeps
    // face 0's (0, 0, -1), and normal indices match vertex indices.
    Object smooth = a3dUTIL.generateNormals(VERTICES, INDICES, 1f);
    float[] normals = a3dUTIL.getNormal(smooth);
    float r = (float) Math.sqrt(0.5);
    assertArrayEquals(new float[] {0, -r, -r}, java.util.Arrays.copyOf(normals, 3), 1e-6f);
    assertArrayEquals(new float[] {0, 0, -1}, java.util.Arrays.copyOfRange(normals, 6, 9), 1e-6f);
    assertArrayEquals(INDICES, a3dUTIL.getNormalI(smooth));
  }

  @Test
  public void matrixTimesItsInverseIsTheUnitMatrix() {
    float[] m = new float[12], step = new float[12], inverse = new float[12], unit = new float[12];
    a3dUTIL.rotxMatrix(0.7f, m);
    a3dUTIL.rotyMatrix(-1.2f, step);
    a3dUTIL.concatenateMatrix(m, step, m);
    a3dUTIL.positionMatrix(3, -4, 5, step);
    a3dUTIL.concatenateMatrix(m, step, m);
    a3dUTIL.invertMatrix(m, inverse);
    a3dUTIL.concatenateMatrix(m, inverse, m);
    a3dUTIL.unitMatrix(unit);
    assertArrayEquals(unit, m, 1e-5f);

    // An all-zero matrix, which has no inverse, gives the unit matrix exactly.
    a3dUTIL.invertMatrix(new float[12], inverse);
    assertArrayEquals(unit, inverse, 0f);
  }

  @Test
  public void slerpTakesTheShorterArc() {
    float s = (float) Math.sin(Math.PI / 4), c = (float) Math.cos(Math.PI / 4);
    float[] half = new float[4];
    // A quarter turn about z, halved, is an eighth turn: sin and cos of pi/8.
    a3dUTIL.slerp(new float[] {0, 0, 0, 1}, new float[] {0, 0, s, c}, 0.5f, half);
    float[] expected = {0, 0, (float) Math.sin(Math.PI / 8), (float) Math.cos(Math.PI / 8)};
    assertArrayEquals(expected, half, 1e-6f);
    // The negated quaternion is the same rotation, so the shorter arc gives the same answer.
    a3dUTIL.slerp(new float[] {0, 0, 0, 1}, new float[] {0, 0, -s, -c}, 0.5f, half);
    assertArrayEquals(expected, half, 1e-6f);
    a3dUTIL.slerp(new float[] {0, 0, s, c}, new float[] {0, 0, s, c}, 0.25f, half);
    assertArrayEquals(new float[] {0, 0, s, c}, half, 1e-6f);
  }
}
