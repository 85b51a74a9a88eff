// Stand-in for the GL4Java context, which no registry serves: there is no OpenGL context, so
// making it current always succeeds and swapping or freeing it does nothing.
package gl4java;

public class GLContext {
  public boolean gljMakeCurrent() { return true; }
  public void gljSwap() {}
  public void gljFree() {}
}
