// Stand-in for the GL4Java utility library, which no registry serves: the one call a3dGL4J makes,
// which sets nothing up.
package gl4java;

public class GLUFunc {
  public void gluPerspective(double fovy,double aspect,double zNear,double zFar) {}
}
