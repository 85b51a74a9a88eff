/*
 * Renders triangles through gl4java by recording them during a scene and replaying them when the
 * canvas displays. Between beginScene and endScene, setRenderState and drawFace append command
 * words to an int array and floats to a paired float array. endScene then swaps the two buffer
 * pairs, so display replays the finished frame while the next one is written. Texture handles
 * index a table whose pixels are scaled by setTextureImage but uploaded, or freed, only inside
 * display, where the GL context is current. display clears, applies fog, draws an optional
 * background quad, replays the commands and, while keyHash is false, overlays the logo.
 */
package a3dAPI;

import gl4java.awt.GLCanvas;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.util.Enumeration;
import java.util.Vector;

public class a3dGL4J extends GLCanvas implements a3dRender {
  boolean textureReady;
  
  /**
   * Result of a3dCORE.verifyLicense from setKeyCode; while false, display draws the logo quad over
   * every frame.
   */
  private boolean keyHash=false;

  // Vertex format
  private boolean vertexColors;
  
  private boolean fogActive=false;
  private float fogStart;
  private float fogEnd;
  private float[] fogColor=new float[4];
  /**
   * Write-side buffers for the scene being built, pointing at either the A or the B arrays as
   * endScene alternates them. Each command word keeps its kind in the top byte (0 render state, 1
   * face) and a texture handle in the low 24 bits.
   */
  private int[] commands;
  private float[] vertexData;
  /**
   * Fixed capacity of 10000 commands and 100000 floats per frame. A face takes 24 floats and a
   * state command one, so at most about 4166 faces fit; writing past either end throws
   * ArrayIndexOutOfBoundsException.
   */
  private int[] commandsA=new int[10000];
  private float[] vertexDataA=new float[100000];
  private int[] commandsB=new int[10000];
  private float[] vertexDataB=new float[100000];
  private int commandCount;
  private int vertexCount;
  /**
   * The frame display replays, set by endScene to the buffer pair just filled. Its float count is
   * not stored; renderCommands finds it by walking the commands.
   */
  private int frameCommandCount;
  private int[] frameCommands;
  private float[] frameVertexData;
  /**
   * True while new commands go to the B arrays, false while they go to A.
   */
  private boolean bufferToggle;
  private float nearPlane;
  private float farPlane;
  private float fieldOfView;
  private float viewHeightScale;
  private float clearRed=0;
  private float clearGreen=0;
  private float clearBlue=0;
  /**
   * Set when pixels change outside the GL context and cleared by display once it has uploaded
   * them.
   */
  private boolean texturesDirty=false;
  private boolean backgroundDirty=false;
  private int[] backgroundPixels;
  /**
   * A one-element array because glGenTextures fills an array; init generates the name.
   */
  private int[] backgroundTexture=new int[1];
  private int backgroundWidth;
  private int backgroundHeight;
  /**
   * Stays equal to textures.length, since both start at zero in resetDevice and grow together in
   * createTexture.
   */
  private int textureCounter=0;
  /**
   * Per handle, a two-row record, or null for a free slot. Row 0 is [alpha flag, width, height, GL
   * texture name or -1, bilinear flag]; row 1 holds scaled ARGB pixels awaiting upload or, once
   * uploaded, a one-element array with the GL name.
   */
  private int[][][] textures;
  /**
   * Records of deleted handles that already own a GL name; display frees them.
   */
  private Vector deletedTextures=new Vector();
  /**
   * Holds the logo's 256x256 ARGB pixels until init uploads them, then the one-element array with
   * its GL texture name.
   */
  private int[] logoTexture;

  /**
   * Appends a face command plus 24 floats, eight per vertex in the order u, v, r, g, b, x, y, z,
   * read from vertex indices 9-10, 6-8 and 0-2, so each array needs at least 11 elements. When the
   * latest setRenderState turned vertex colours off, white is written. inRenderState is not read;
   * the face uses whichever state command precedes it.
   */
  public void drawFace(float[] inVertexA,float[] inVertexB,
                       float[] inVertexC,int inRenderState) {
    // Equals 1 << 24: kind 1 in the top byte marks a face.
    commands[commandCount++]=16777216;
    // FirstVertex
    vertexData[vertexCount++]=inVertexA[9];
    vertexData[vertexCount++]=inVertexA[10];
    if (vertexColors) {
      vertexData[vertexCount++]=inVertexA[6];
      vertexData[vertexCount++]=inVertexA[7];
      vertexData[vertexCount++]=inVertexA[8];
    }
    else {
      vertexData[vertexCount++]=1;
      vertexData[vertexCount++]=1;
      vertexData[vertexCount++]=1;
    }
    vertexData[vertexCount++]=inVertexA[0];
    vertexData[vertexCount++]=inVertexA[1];
    vertexData[vertexCount++]=inVertexA[2];
    // SecondVertex
    vertexData[vertexCount++]=inVertexB[9];
    vertexData[vertexCount++]=inVertexB[10];
    if (vertexColors) {
      vertexData[vertexCount++]=inVertexB[6];
      vertexData[vertexCount++]=inVertexB[7];
      vertexData[vertexCount++]=inVertexB[8];
    }
    else {
      vertexData[vertexCount++]=1;
      vertexData[vertexCount++]=1;
      vertexData[vertexCount++]=1;
    }
    vertexData[vertexCount++]=inVertexB[0];
    vertexData[vertexCount++]=inVertexB[1];
    vertexData[vertexCount++]=inVertexB[2];
    // ThirdVertex
    vertexData[vertexCount++]=inVertexC[9];
    vertexData[vertexCount++]=inVertexC[10];
    if (vertexColors) {
      vertexData[vertexCount++]=inVertexC[6];
      vertexData[vertexCount++]=inVertexC[7];
      vertexData[vertexCount++]=inVertexC[8];
    }
    else {
      vertexData[vertexCount++]=1;
      vertexData[vertexCount++]=1;
      vertexData[vertexCount++]=1;
    }
    vertexData[vertexCount++]=inVertexC[0];
    vertexData[vertexCount++]=inVertexC[1];
    vertexData[vertexCount++]=inVertexC[2];
  }
  /**
   * Only the stored flag changes. uploadTexture reads it, so it applies from the next upload of
   * this handle's pixels after setTextureImage.
   */
  public void setTextureBilinear(int inTextureHandle,boolean inBilinear) {
    textures[inTextureHandle][0][4]=(inBilinear ? 1 : 0);
  }
  // *******************************************************************
  //  Class access methods
  // *******************************************************************
  public void setPerspective(float inFieldOfView,float inViewHeightScale,
                             float inNearPlane,float inFarPlane) {
    // Only stored; display rebuilds the projection from these every frame, and viewHeightScale
    // also sizes the background and logo quads.
    nearPlane=inNearPlane;
    farPlane=inFarPlane;
    fieldOfView=inFieldOfView;
    viewHeightScale=inViewHeightScale;
  }
  /**
   * Uses its arguments as viewport width and height but takes the aspect ratio from getSize();
   * display sets the same projection again before each frame.
   */
  public void reshape(int x, int y) {
    super.gl.glViewport(0, 0, x, y);
    super.gl.glMatrixMode(5889); // GL_PROJECTION
    super.gl.glLoadIdentity();
    super.glu.gluPerspective(fieldOfView,(float)getSize().width / (float)getSize().height,nearPlane,farPlane);
    super.gl.glMatrixMode(5888); // GL_MODELVIEW
  } 
  /**
   * Always resamples to 256x256 whatever the input, so a 640x480 picture is squeezed into a
   * square. The upload waits for display, which skips the background quad until then.
   */
  public void setBackgroundImage(int[] inPixels,int inWidth,int inHeight) {
    backgroundWidth=256;
    backgroundHeight=256;
    int[] tmpPixelBuffer=new int[backgroundWidth*backgroundHeight];
    scaleImage(inPixels,inWidth,inHeight,tmpPixelBuffer,backgroundWidth,backgroundHeight);
    backgroundPixels=tmpPixelBuffer;
    backgroundDirty=true;
  } 
  /**
   * Picks a square power-of-two size from the larger side: above 256 gives 512 (bigger images
   * shrink), 129-256 gives 256, 65-128 gives 128, 33-64 gives 64, and 32 or less gives 32. For
   * example 100x60 has a larger side of 100 and is stretched to 128x128. The handle must be a live
   * one from createTexture.
   */
  public void setTextureImage(int inHandle,int[] inPixels,int inWidth,int inHeight) {
    int tmpScaleWidth=0;
    int tmpScaleHeight=0;
    int tmpAlphaFlag=0;
    if (Math.max(inWidth,inHeight)>256) {
      tmpScaleWidth=512;
      tmpScaleHeight=512;
    }
    else
    if (Math.max(inWidth,inHeight)>128) {
      tmpScaleWidth=256;
      tmpScaleHeight=256;
    }
    else
    if (Math.max(inWidth,inHeight)>64) {
      tmpScaleWidth=128;
      tmpScaleHeight=128;
    }
    else
    if (Math.max(inWidth,inHeight)>32) {
      tmpScaleWidth=64;
      tmpScaleHeight=64;
    }
    else {
      tmpScaleWidth=32;
      tmpScaleHeight=32;
    } 
    int[] tmpPixelBuffer=new int[tmpScaleWidth*tmpScaleHeight];
    scaleImage(inPixels,inWidth,inHeight,tmpPixelBuffer,tmpScaleWidth,tmpScaleHeight);
    // ANDs the pixels together, so the top byte stays 0xFF only if every pixel is fully opaque.
    // Otherwise the texture is uploaded with an alpha channel.
    int tmpAlpha=0xFFFFFFFF;
    int tmpPixelIndex=tmpScaleWidth*tmpScaleHeight;
    while (--tmpPixelIndex>=0) {
      tmpAlpha&=tmpPixelBuffer[tmpPixelIndex];
    }
    if ((tmpAlpha&0xFF000000)!=0xFF000000) {
      tmpAlphaFlag=1;
    } 
    // Setting texturesDirty makes the next display upload these pixels, reusing the handle's GL
    // name if it already has one.
    textures[inHandle][0][0]=tmpAlphaFlag;
    textures[inHandle][0][1]=tmpScaleWidth;
    textures[inHandle][0][2]=tmpScaleHeight;
    textures[inHandle][1]=tmpPixelBuffer;
    texturesDirty=true;
  } 
  /**
   * Nearest-neighbour resample. Widening 100 to 128 maps target x=127 to source x=127*100/128=99.
   */
  private void scaleImage(int[] inSourceImage,int inSourceWidth,int inSourceHeight,int[] outScaledImage,int inScaledWidth,int inScaledHeight) {
    // Equal sizes: a straight copy, which needs the source to hold width*height pixels.
    if ((inSourceWidth == inScaledWidth)&&(inSourceHeight==inScaledHeight)) {
      System.arraycopy(inSourceImage,0,outScaledImage,0,inSourceWidth*inSourceHeight);
    }
    else {
      for (int tmpScanY=0;tmpScanY<inScaledHeight;tmpScanY++) {
        for (int tmpScanX=0;tmpScanX<inScaledWidth;tmpScanX++) {
          // Rows are picked the same way: widening 60 rows to 128, target row 127 reads source row
          // 127*60/128 = 59. Integer division floors, so source indices stay below the source
          // size.
          outScaledImage[(tmpScanY*inScaledWidth)+tmpScanX]=inSourceImage[((tmpScanY*inSourceHeight)/inScaledHeight)*inSourceWidth+((tmpScanX*inSourceWidth)/inScaledWidth)];
        }
      }
    }
  }
  /**
   * The low 24 bits hold the handle, so a handle of -1 becomes 0xFFFFFF and draws untextured. The
   * pushed float is the opacity: 0.25 transparent gives alpha 0.75. The vertex colour choice
   * applies to drawFace calls made after this one.
   */
  public void setRenderState(int inTextureHandle,boolean inUseVertexColors,float inTransparentAmount) {
    commands[commandCount++]=inTextureHandle&0xFFFFFF;
    vertexData[vertexCount++]=1-inTransparentAmount;
    vertexColors=inUseVertexColors;
  }
  /**
   * Reuses the lowest free slot, otherwise grows the table by one and takes the new last index. A
   * fresh record has no pixels, GL name -1 and bilinear off.
   */
  public int createTexture() {
    int tmpHandle=-1;
    for (int tmpScan=0;tmpScan<textures.length;tmpScan++) {
      if (textures[tmpScan]==null) {
        tmpHandle=tmpScan;
        break;
      } 
    }
    if (tmpHandle==-1) {
      tmpHandle=textureCounter++;
      textures=grow(textures);
    } 
    textures[tmpHandle]=new int[2][];
    textures[tmpHandle][0]=new int[5];
    textures[tmpHandle][1]=null;
    textures[tmpHandle][0][3]=-1;
    textures[tmpHandle][0][4]=0;
    return tmpHandle;
  } 
  public final void setKeyCode(String inKeyFile) {
    keyHash=a3dCORE.verifyLicense(inKeyFile);
  }
  /**
   * Starts as a 32x32 canvas. resetDevice must run before any drawFace so that commands,
   * vertexData and textures exist.
   */
  public a3dGL4J() {
    super(32,32);
    loadLogo();
    resetDevice();
  }
  /**
   * Requests a double-buffered, non-stereo context, which the gljSwap at the end of display relies
   * on.
   */
  public void preInit() {
    super.doubleBuffer=true;
    super.stereoView=false;
  }
  public void setFilter(int inFilterIndex) {
  } 
  /**
   * Replays frameCommands in order while consuming frameVertexData in step: one float per state
   * command, 24 per face. The opacity from the latest state command becomes the alpha of every
   * following vertex.
   */
  private void renderCommands() {
    int tmpVertexDataCount=0;
    float tmpTransparentAmount=1;
    // Needed because the background and logo quads turn depth testing off.
    super.gl.glEnable(2929); // GL_DEPTH_TEST
    for (int tmpCommandCount=0;tmpCommandCount<frameCommandCount;tmpCommandCount++) {
      int tmpCommandWord=frameCommands[tmpCommandCount];
      switch (((tmpCommandWord>>>24)&0xff)) {
        case 0:
          // Only handle 0xFFFFFF turns into -1 here. A texture deleted since the frame was built
          // draws untextured too.
          if ((tmpCommandWord|0xFF000000)==-1 || textures[tmpCommandWord]==null) {
            super.gl.glDisable(3553); // GL_TEXTURE_2D
          } else {
            super.gl.glBindTexture(3553,textures[tmpCommandWord][0][3]);
            super.gl.glEnable(3553);
          } 
          // Exactly 1 means opaque. Any lower opacity stops depth writes, so a translucent face
          // does not hide faces drawn behind it later; the mask is restored after the loop.
          tmpTransparentAmount=frameVertexData[tmpVertexDataCount++];
          if (tmpTransparentAmount==1) {
            super.gl.glDepthMask(true);
          } else {
            super.gl.glDepthMask(false);
          } 
          break;
        case 1:
          // Java evaluates arguments left to right, so each call below reads the float stream in
          // the recorded order u, v, r, g, b, x, y, z.
          super.gl.glBegin(9); // GL_POLYGON
          // First Vertex
          super.gl.glTexCoord2f(frameVertexData[tmpVertexDataCount++],frameVertexData[tmpVertexDataCount++]);
          super.gl.glColor4f(frameVertexData[tmpVertexDataCount++],frameVertexData[tmpVertexDataCount++],frameVertexData[tmpVertexDataCount++],tmpTransparentAmount);
          super.gl.glVertex3f(frameVertexData[tmpVertexDataCount++],frameVertexData[tmpVertexDataCount++],frameVertexData[tmpVertexDataCount++]);
          // Second Vertex
          super.gl.glTexCoord2f(frameVertexData[tmpVertexDataCount++],frameVertexData[tmpVertexDataCount++]);
          super.gl.glColor4f(frameVertexData[tmpVertexDataCount++],frameVertexData[tmpVertexDataCount++],frameVertexData[tmpVertexDataCount++],tmpTransparentAmount);
          super.gl.glVertex3f(frameVertexData[tmpVertexDataCount++],frameVertexData[tmpVertexDataCount++],frameVertexData[tmpVertexDataCount++]);
          // Third Vertex
          super.gl.glTexCoord2f(frameVertexData[tmpVertexDataCount++],frameVertexData[tmpVertexDataCount++]);
          super.gl.glColor4f(frameVertexData[tmpVertexDataCount++],frameVertexData[tmpVertexDataCount++],frameVertexData[tmpVertexDataCount++],tmpTransparentAmount);
          super.gl.glVertex3f(frameVertexData[tmpVertexDataCount++],frameVertexData[tmpVertexDataCount++],frameVertexData[tmpVertexDataCount++]);
          super.gl.glEnd();
      } 
    } 
    super.gl.glDepthMask(true);
  } 
  /**
   * Rewinds only the write buffers; the frame display shows is unchanged until endScene.
   */
  public void beginScene() {
    commandCount=0;
    vertexCount=0;
  } 
  public Component getComponent() {
    return this;
  } 
  public void setBackgroundColor(float inRed,float inGreen,float inBlue) {
    clearRed=inRed;
    clearGreen=inGreen;
    clearBlue=inBlue;
  }
  /**
   * Schedules an AWT repaint without touching the command buffers.
   */
  public void update() {
    this.repaint();
  } 
  /**
   * The slot is freed at once so createTexture can reuse it. A GL name can only be deleted with
   * the context current, so the record is queued for display. A state command already recorded
   * with this handle then draws untextured.
   */
  public void deleteTexture(int inHandle) {
    if (textures[inHandle][0][3]!=-1) {
      deletedTextures.addElement(textures[inHandle]);
    } 
    textures[inHandle]=null;
  } 
  public void setFogActive(boolean inState) {
    fogActive=inState;
  } 
  public void destroyDevice() {
    this.cvsDispose();
  }
  public int getHeight() {
    return getSize().height;
  } 
  public void setBilinear(boolean inState) {
  } 
  /**
   * Also switches fog on. While fog is active, display uses this colour as the clear colour too.
   */
  public void setFogLinear(float inStartDistance,float inEndDistance,float inRed,float inGreen,float inBlue) {
    fogActive=true;
    fogStart=inStartDistance;
    fogEnd=inEndDistance;
    fogColor[0]=inRed;
    fogColor[1]=inGreen;
    fogColor[2]=inBlue;
    fogColor[3]=0;
  } 
  /**
   * Copies into an array one element longer, whose new last slot is null.
   */
  public int[][][] grow(int[][][] inOldElements) {
    int[][][] tmpCombinedNewOld=new int[inOldElements.length+1][][];
    System.arraycopy(inOldElements,0,tmpCombinedNewOld,0,inOldElements.length);
    return tmpCombinedNewOld;
  } 
  /**
   * Gives display the buffer pair just filled and points writing at the other pair: from
   * resetDevice, the first call shows A and writes B, the second shows B and writes A. Being
   * synchronized with display, the swap cannot happen mid-replay. It then paints at once through
   * getGraphics; with no graphics available, nothing is drawn.
   */
  public synchronized void endScene() {
    // Captured here because the next beginScene resets commandCount.
    frameCommandCount=commandCount;
    int[] tmpActiveCommands;
    float[] tmpActiveVertexData;
    if (bufferToggle) {
      commands=commandsA;
      vertexData=vertexDataA;
      tmpActiveCommands=commandsB;
      tmpActiveVertexData=vertexDataB;
      bufferToggle=false;
    } else {
      commands=commandsB;
      vertexData=vertexDataB;
      tmpActiveCommands=commandsA;
      tmpActiveVertexData=vertexDataA;
      bufferToggle=true;
    } 
    frameCommands=tmpActiveCommands;
    frameVertexData=tmpActiveVertexData;
    Graphics tmpGraphics=this.getGraphics();
    if (tmpGraphics!=null) {
      this.paint(tmpGraphics);
      tmpGraphics.dispose();
    }
  }
  /**
   * Unpacks the first 83 ints of a3dCORE.hashTable into 332 bytes, most significant byte first,
   * and has the AWT toolkit decode them as an image. It then waits for loading, grabs the pixels
   * and resamples them to 256x256. Any exception is caught and ignored, leaving logoTexture null.
   */
  private void loadLogo() {
    try {
      int tmpSlice;
      int tmpPixelData;
      int tmpPixels[];
      int tmpSize[];
      byte[] tmpImageData;
      Image tmpImage;
      tmpImageData=new byte[0x14C];
      tmpSize=new int[2];
      tmpSlice=0;
      tmpPixelData=0;
      do {
        tmpImageData[tmpSlice++]=(byte)((
          a3dCORE.hashTable[tmpPixelData]>>>24
        )&0xff);
        tmpImageData[tmpSlice++]=(byte)((
          a3dCORE.hashTable[tmpPixelData]>>>16
        )&0xff);
        tmpImageData[tmpSlice++]=(byte)((
          a3dCORE.hashTable[tmpPixelData]>>>8
        )&0xff);
        tmpImageData[tmpSlice++]=(byte)((
          a3dCORE.hashTable[tmpPixelData]>>>0
        )&0xff);
        tmpPixelData++;
      } while (tmpPixelData<83);
      tmpImage=getToolkit().createImage(tmpImageData);
      a3dUTIL.imgWait(tmpImage,this);
      tmpPixels=a3dUTIL.imgGrabber(tmpImage,tmpSize);
      logoTexture=new int[256*256];
      scaleImage(tmpPixels,tmpSize[0],tmpSize[1],logoTexture,256,256);
    } catch (Exception tmpFinally) {
    }
  }

  /**
   * Runs with the GL context current, so the logo is uploaded here. The background name is only
   * generated here and filled later in display. Source-alpha blending makes per-vertex opacity and
   * transparent texels see-through.
   */
  public void init() {
    int[] tmpTextureHandles=new int[1];
    super.gl.glGenTextures(1,tmpTextureHandles);
    uploadTexture(tmpTextureHandles[0],logoTexture,256,256,false,false);
    logoTexture=tmpTextureHandles;
    super.gl.glGenTextures(1,backgroundTexture);
    super.gl.glClearColor(0,0,0,0);
    super.gl.glClearDepth(1);
    super.gl.glDepthFunc(513); // GL_LESS
    super.gl.glEnable(2929); // GL_DEPTH_TEST
    super.gl.glShadeModel(7425); // GL_SMOOTH
    super.gl.glEnable(3042); // GL_BLEND
    super.gl.glBlendFunc(770,771); // GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA
  } 
  /**
   * Frees queued textures and uploads pending pixels before drawing, because those GL calls need
   * the context this method makes current.
   */
  public synchronized void display()
    {
    // Without a current context nothing happens; queued deletions and uploads wait for the next
    // call.
    if(!super.glj.gljMakeCurrent()) return;

    if (!deletedTextures.isEmpty()) {
      Enumeration tmpDeleted=deletedTextures.elements();
      while (tmpDeleted.hasMoreElements()) {
        int[][] tmpDeletedTextureData=(int[][])tmpDeleted.nextElement();
        if (tmpDeletedTextureData[0][3]!=-1) {
          super.gl.glDeleteTextures(1,new int[] {tmpDeletedTextureData[0][3]});
        }
 
      } 
      deletedTextures.removeAllElements();
    }
    // The background is uploaded with linear filtering and no alpha channel.
    if (backgroundDirty) {
      uploadTexture(backgroundTexture[0],backgroundPixels,backgroundWidth,backgroundHeight,true,false);
      backgroundDirty=false;
    }
    // Cleared before the loop. A record whose pixel row has length 1 was already uploaded and is
    // skipped; scaled images are at least 32x32, so a pending buffer never has length 1.
    if (texturesDirty) {
      texturesDirty=false;
      for (int tmpTextureLoop=0;tmpTextureLoop<textures.length;tmpTextureLoop++) {
        // Slots freed by deleteTexture are null
        if (textures[tmpTextureLoop]==null) {
          continue;
        }
        int[] tmpTextureData=textures[tmpTextureLoop][1];
        if ((tmpTextureData!=null)&&(tmpTextureData.length!=1)) {
          // The one-element array drops the pixels, marks the texture as uploaded and gives
          // glGenTextures an array to fill.
          textures[tmpTextureLoop][1]=new int[1];
          if (textures[tmpTextureLoop][0][3]==-1) {
            super.gl.glGenTextures(1,textures[tmpTextureLoop][1]);
            textures[tmpTextureLoop][0][3]=textures[tmpTextureLoop][1][0];
          } else {
            // The existing GL name is reused, so the handle keeps its texture object when its
            // pixels are replaced.
            textures[tmpTextureLoop][1][0]=textures[tmpTextureLoop][0][3];
          }
          uploadTexture(
            textures[tmpTextureLoop][1][0],
            tmpTextureData,
            textures[tmpTextureLoop][0][1],
            textures[tmpTextureLoop][0][2],
            textures[tmpTextureLoop][0][4]!=0,
            textures[tmpTextureLoop][0][0]==1);
        }
      }
    }
    // Rebuilt every frame, so setPerspective changes apply without a reshape.
    super.gl.glMatrixMode(5889); // GL_PROJECTION
    super.gl.glLoadIdentity();
    super.glu.gluPerspective(fieldOfView,(float)getSize().width / (float)getSize().height,nearPlane,farPlane);
    super.gl.glMatrixMode(5888); // GL_MODELVIEW
    super.gl.glLoadIdentity();
    // With fog on, the cleared background takes the fog colour so distant faces fade into it.
    if (fogActive) {
      super.gl.glClearColor(fogColor[0],fogColor[1],fogColor[2],0);
    } else {
      super.gl.glClearColor(clearRed,clearGreen,clearBlue,0);
    } 
    super.gl.glClear(16640); // GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT
   if (fogActive) {
      super.gl.glEnable(2912); // GL_FOG
      super.gl.glFogi(2917,9729); // GL_FOG_MODE, GL_LINEAR
      super.gl.glFogfv(2918,fogColor); // GL_FOG_COLOR
      super.gl.glFogf(2915,fogStart); // GL_FOG_START
      super.gl.glFogf(2916,fogEnd); // GL_FOG_END
    } else {
      super.gl.glDisable(2912);
    } 
   // Skipped while the upload is pending or fog is on. With near 1, far 101, viewHeightScale 240
   // and a 640x480 view, depth is 50 and the half extents are 50*640/480 = 66.7 and 50*480/480 =
   // 50. With depth testing off the quad writes no depth, so every scene face draws over it.
   if (backgroundPixels!=null && (!backgroundDirty&&!fogActive)) {
      float tmpViewWidth=this.getWidth();
      float tmpViewHeight=this.getHeight();
      float tmpMaxDepth=(farPlane-nearPlane)/2;
      float tmpMaxWidth=tmpMaxDepth*tmpViewWidth/(2*viewHeightScale);
      float tmpMaxHeight=tmpMaxDepth*tmpViewHeight/(2*viewHeightScale);
      super.gl.glDisable(2929); // GL_DEPTH_TEST
      super.gl.glEnable(3553); // GL_TEXTURE_2D
      super.gl.glBindTexture(3553,backgroundTexture[0]);
      super.gl.glBegin(9); // GL_POLYGON
      // First Vertex
      super.gl.glColor3f(1,1,1);
      // u runs from 1 at the left edge to 0 at the right, v from 1 at the top to 0 at the bottom.
      super.gl.glTexCoord2f(1,1);
      super.gl.glVertex3f(-tmpMaxWidth,tmpMaxHeight,-tmpMaxDepth);
      super.gl.glTexCoord2f(0,1);
      super.gl.glVertex3f(tmpMaxWidth,tmpMaxHeight,-tmpMaxDepth);
      // Third Vertex
      super.gl.glTexCoord2f(0,0);
      super.gl.glVertex3f(tmpMaxWidth,-tmpMaxHeight,-tmpMaxDepth);
      // Fourth Vertex
      super.gl.glTexCoord2f(1,0);
      super.gl.glVertex3f(-tmpMaxWidth,-tmpMaxHeight,-tmpMaxDepth);
      super.gl.glEnd();
    }
    renderCommands();
    // Without a valid key the logo is drawn over the scene
    if (!keyHash) {
      int tmpViewWidth=this.getWidth();
      int tmpViewHeight=this.getHeight();
      float tmpMaxDepth=(farPlane-nearPlane)/2;
      // Negated here. In the same 640x480 example they are -66.7 and -50, giving a quad centred at
      // (33.1, 37.5) with half sizes 8.75 by 1.25 at depth -50, right of and above the view
      // centre.
      float tmpMaxWidth=-tmpMaxDepth*tmpViewWidth/(2*viewHeightScale);
      float tmpMaxHeight=-tmpMaxDepth*tmpViewHeight/(2*viewHeightScale);
      float tmpYOffset=-tmpMaxHeight*(tmpViewHeight*3/4)/tmpViewHeight;
      float tmpXOffset=-tmpMaxWidth*(tmpViewWidth-4.0F)/2/tmpViewWidth;
      float tmpHalfWidth=tmpMaxWidth*84/tmpViewWidth;
      float tmpHalfHeight=tmpMaxHeight*12/tmpViewHeight;
      super.gl.glDisable(2929); // GL_DEPTH_TEST
      super.gl.glEnable(3553); // GL_TEXTURE_2D
      super.gl.glBindTexture(3553,logoTexture[0]);
      super.gl.glBegin(9); // GL_POLYGON
      // First Vertex
      super.gl.glColor3f(1,1,1);
      super.gl.glTexCoord2f(0,0);
      super.gl.glVertex3f(-tmpHalfWidth+tmpXOffset,tmpHalfHeight+tmpYOffset,-tmpMaxDepth);
      super.gl.glTexCoord2f(1,0);
      super.gl.glVertex3f(tmpHalfWidth+tmpXOffset,tmpHalfHeight+tmpYOffset,-tmpMaxDepth);
      // Third Vertex
      super.gl.glTexCoord2f(1,1);
      super.gl.glVertex3f(tmpHalfWidth+tmpXOffset,-tmpHalfHeight+tmpYOffset,-tmpMaxDepth);
      // Fourth Vertex
      super.gl.glTexCoord2f(0,1);
      super.gl.glVertex3f(-tmpHalfWidth+tmpXOffset,-tmpHalfHeight+tmpYOffset,-tmpMaxDepth);
      super.gl.glEnd();
    }    
    // gljSwap presents the back buffer and gljFree releases the context taken by gljMakeCurrent.
    super.glj.gljSwap();
    super.glj.gljFree();
  } 
  public int getWidth() {
    return getSize().width;
  } 
  /**
   * Binds inHandle, sets both filters to linear or nearest and uploads the pixels as RGBA bytes.
   * inTransparency chooses 4 stored components or 3, which drops alpha. Every caller passes square
   * power-of-two sizes from 32 to 512.
   */
  private final void uploadTexture(int inHandle,int[] inPixels,int inWidth,int inHeight,boolean inBilinear,boolean inTransparency) {
    byte[] tmpTexture;
    int tmpByteIndex;
    int tmpPixel;
    int tmpPixelIndex;
    // Four bytes per pixel, so tmpPixelIndex is the pixel count: 1024 for a 32x32 image.
    tmpPixelIndex=(tmpTexture=new byte[inPixels.length<<2]).length>>2;
    // ARGB pixels to RGBA bytes
    for (int tmpUploadLoop=0;tmpUploadLoop<tmpPixelIndex;tmpUploadLoop++) {
      tmpByteIndex=(tmpUploadLoop<<2)+0;
      tmpPixel=inPixels[tmpUploadLoop];
      tmpTexture[tmpByteIndex+0]=(byte)(tmpPixel>>16&0xFF);
      tmpTexture[tmpByteIndex+1]=(byte)(tmpPixel>>8&0xFF);
      tmpTexture[tmpByteIndex+2]=(byte)(tmpPixel>>0&0xFF);
      tmpTexture[tmpByteIndex+3]=(byte)(tmpPixel>>>24&0xFF);
    }
    super.gl.glBindTexture(3553,inHandle); // GL_TEXTURE_2D
    if (inBilinear) {
      super.gl.glTexParameteri(3553,10240,9729); // GL_TEXTURE_MAG_FILTER, GL_LINEAR
      super.gl.glTexParameteri(3553,10241,9729); // GL_TEXTURE_MIN_FILTER, GL_LINEAR
    } else {
      super.gl.glTexParameteri(3553,10240,9728); // GL_TEXTURE_MAG_FILTER, GL_NEAREST
      super.gl.glTexParameteri(3553,10241,9728); // GL_TEXTURE_MIN_FILTER, GL_NEAREST
    } 
      super.gl.glTexImage2D(
        3553,0,inTransparency ? 4 : 3,inWidth,inHeight,0,
        6408,5121,tmpTexture); // GL_RGBA, GL_UNSIGNED_BYTE
  }
  /**
   * Forgets all handles, so numbering restarts at 0, and points writing at the A buffers with
   * bufferToggle false, the pairing endScene expects.
   */
  public void resetDevice() {
    textureCounter=0;
    textures=new int[0][][];
    commands=commandsA;
    vertexData=vertexDataA;
    bufferToggle=false;
  }
}
