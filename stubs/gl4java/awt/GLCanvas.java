// Stand-in for the GL4Java AWT canvas, which no registry serves: a plain AWT Canvas that draws
// nothing itself. On its first paint it runs the subclass's preInit and init, and on every paint
// its display, so that the subclass's own code runs when the canvas is shown.
package gl4java.awt;

import gl4java.GLContext;
import gl4java.GLFunc;
import gl4java.GLUFunc;

import java.awt.Canvas;
import java.awt.Graphics;

public class GLCanvas extends Canvas {
  protected GLFunc gl=new GLFunc();
  protected GLUFunc glu=new GLUFunc();
  protected GLContext glj=new GLContext();
  protected boolean doubleBuffer;
  protected boolean stereoView;
  private boolean initialized=false;

  public GLCanvas(int width,int height) {
    setSize(width,height);
  }
  public void preInit() {}
  public void init() {}
  public void display() {}
  public void paint(Graphics g) {
    if (!initialized) {
      initialized=true;
      preInit();
      init();
    }
    display();
  }
  public void cvsDispose() {}
}
