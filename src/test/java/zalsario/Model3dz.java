package zalsario;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Writes small 3DZ files for the tests, in the layout that C3dz reads. */
public class Model3dz {

  /**
   * inserts: {number, code, y, z, x} for parts 1 and up; nodes: {x, y, z, owner}; elements: the
   * bytes of each element. Normals and sequence are left zero.
   */
  public static byte[] build(int[][] inserts, int[][] nodes, int[][] elements) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    short16(out, 1);
    out.writeBytes("plane.pcx\0\0\0\0\0".getBytes());
    short16(out, inserts.length + 1);
    short16(out, nodes.length);
    short16(out, elements.length);
    for (int[] insert : inserts) {
      out.write(insert[0]);
      out.write(insert[1]);
      short16(out, insert[2]);
      short16(out, insert[3]);
      short16(out, insert[4]);
    }
    out.writeBytes(new byte[12 * elements.length + 2 * (elements.length + 1)]);
    for (int[] node : nodes) {
      short16(out, node[1]);
      short16(out, node[2]);
      short16(out, node[0]);
      short16(out, node[3]);
    }
    int offset = out.size() + 2 * elements.length;
    for (int[] element : elements) {
      short16(out, offset);
      offset += element.length;
    }
    for (int[] element : elements) {
      for (int b : element) out.write(b);
    }
    return out.toByteArray();
  }

  /** A textured square (type 5) of side 2*half on the y=0 plane, the wing plane, seen from both sides: four faces. */
  public static byte[] quad(int half) {
    return build(new int[0][],
        new int[][] {{-half, 0, -half, 0}, {half, 0, -half, 0}, {half, 0, half, 0}, {-half, 0, half, 0}},
        new int[][] {{5, 4, 0, 0, 0, 1, 128, 0, 2, 128, 128, 3, 0, 128, 0, 0, 255},
                     {5, 4, 3, 0, 128, 2, 128, 128, 1, 128, 0, 0, 0, 0, 0, 0, 255}});
  }

  /** A flat 14-sided disc (type 3) of the given radius on the y=0 plane, seen from both sides: 24 faces. */
  public static byte[] disc(int radius) {
    int[][] nodes = new int[14][];
    int[][] elements = new int[2][18];
    for (int j = 0; j < 14; j++) {
      double a = j * Math.PI * 2 / 14;
      nodes[j] = new int[] {(int) (radius * Math.cos(a)), 0, (int) (radius * Math.sin(a)), 0};
      elements[0][2 + j] = j;
      elements[1][2 + j] = 13 - j;
    }
    for (int[] element : elements) {
      element[0] = 3;
      element[1] = 14;
      element[16] = 1;
      element[17] = 255;
    }
    return build(new int[0][], nodes, elements);
  }

  public static File write(File dir, String name, byte[] data) throws IOException {
    File file = new File(dir, name);
    try (FileOutputStream stream = new FileOutputStream(file)) {
      stream.write(data);
    }
    return file;
  }

  private static void short16(ByteArrayOutputStream out, int value) {
    out.write(value & 0xff);
    out.write((value >> 8) & 0xff);
  }
}
