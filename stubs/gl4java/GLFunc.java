// Stand-in for the GL4Java OpenGL binding, which no registry serves: it holds only the calls
// a3dGL4J makes. Drawing calls draw nothing; glGenTextures hands out fresh texture names.
package gl4java;

public class GLFunc {
  private int lastName=0;

  public void glGenTextures(int n,int[] names) {
    for (int i=0;i<n;i++) names[i]=++lastName;
  }
  public void glBegin(int mode) {}
  public void glEnd() {}
  public void glBindTexture(int target,int name) {}
  public void glBlendFunc(int src,int dst) {}
  public void glClear(int mask) {}
  public void glClearColor(float r,float g,float b,float a) {}
  public void glClearDepth(double depth) {}
  public void glColor3f(float r,float g,float b) {}
  public void glColor4f(float r,float g,float b,float a) {}
  /**
   * Frees nothing, and lastName only grows, so no name is reused; OpenGL frees deleted names for
   * reuse by glGenTextures.
   */
  public void glDeleteTextures(int n,int[] names) {}
  public void glDepthFunc(int func) {}
  public void glDepthMask(boolean flag) {}
  public void glDisable(int cap) {}
  public void glEnable(int cap) {}
  public void glFogf(int pname,float param) {}
  public void glFogfv(int pname,float[] params) {}
  public void glFogi(int pname,int param) {}
  public void glLoadIdentity() {}
  public void glMatrixMode(int mode) {}
  public void glShadeModel(int mode) {}
  public void glTexCoord2f(float s,float t) {}
  public void glTexImage2D(int target,int level,int components,int width,int height,int border,int format,int type,byte[] pixels) {}
  public void glTexParameteri(int target,int pname,int param) {}
  public void glVertex3f(float x,float y,float z) {}
  public void glViewport(int x,int y,int width,int height) {}
}
