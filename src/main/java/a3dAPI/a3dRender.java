/*
 * Declares what a rendering device offers: scene bracketing, face submission with render state,
 * integer texture handles that are created, filled, filtered and deleted, background, fog and
 * perspective settings, and device reset and teardown.
 */
package a3dAPI;

public interface a3dRender {

  /**
   * In a3dGL4J, position comes from vertex indices 0-2, colour from 6-8 and texture coordinates
   * from 9-10.
   */
  abstract public void drawFace(
    float inVertexA[],float inVertexB[],float inVertexC[],int inRenderState);
  abstract public void setTextureBilinear(int inTextureHandle,boolean inBilinear);
  abstract public void setPerspective(      
    float inFieldOfView,
    float inWidthAtDepth,
    float inNearPlane,
    float inFarPlane
  );
  abstract public void setBackgroundImage(int inPixels[],int inWidth,int inHeight);
  abstract public void setTextureImage(int inTextureHandle,int inPixels[],int inWidth,int inHeight);
  abstract public void setRenderState(int inTextureHandle,boolean inUseVertexColors,float inTransparentAmount);
  abstract public int createTexture();
  abstract public void setKeyCode(String inKeyFile);
  abstract public void setFilter(int inFilterIndex);
  abstract public void beginScene();
  abstract public void setBackgroundColor(float inRed,float inGreen,float inBlue);
  abstract public void deleteTexture(int inTextureHandle);
  abstract public void setFogActive(boolean inState);
  abstract public void destroyDevice();
  abstract public int getHeight();
  abstract public void setBilinear(boolean inState);
  abstract public void setFogLinear(
    float inStartDistance,float inEndDistance,float inRed,float inGreen,
    float inBlue
  );
  abstract public void endScene();
  abstract public int getWidth();
  abstract public void resetDevice();
};
