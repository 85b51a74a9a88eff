/*
 * Declares a handle-based 3D rendering interface: the create methods return int handles for
 * meshes, transforms, lights, cameras, materials and textures, and the other methods take those
 * handles to set properties, link nodes, pick, or remove objects through delete. Scene-wide
 * settings such as ambient and background colour, fog, bilinear filtering and the filter method
 * take no handle, and setSceneRoot and setSceneCamera choose which handles the scene uses.
 */
package a3dAPI;

import java.awt.Component;

/**
 * Interface of the 3D rendering API.
 */
public interface anfy3dAPI
{

	public void setMaterialEmissive(int hmaterial, float red,
			float green,
			float blue);

	public void setMaterialDiffuse(int hmaterial, float red,
			float green,
			float blue);

	public void setMeshTexture(int hmesh, int htexture);

	public void setMeshMaterial(int hmesh, int hmaterial);

	public void setCameraFov(int hcamera, float scalev);

	public void setCameraPlanes(int hcamera, float zmin, float zmax);

	/**
	 * The axis (x, y, z) followed by an angle has the same layout as the four floats
	 * a3dUTIL.quatToAngleAxis writes, so a slerped quaternion can be turned into these arguments.
	 */
	public void setCameraOrientation(int hcamera, float x,
			float y, float z,
			float angle);

	public void setCameraPosition(int hcamera, float x,
			float y,
			float z);

	public void setCameraMatrix(int hcamera, float[] matrix);

	public void setCameraLookAt(int hcamera, float dirx,
			float diry,
			float dirz,
			float upx,
			float upy,
			float upz);

	public void setMaterialTransparency(int hmaterial, float transparency);

	public void setBilinear(boolean bilinear);

	public void setTextureBilinear(int htexture, boolean bilinear);

	public void setMeshMap(int hmesh, float[] mapa);

	/**
	 * a3dUTIL.transformMatrix and concatenateMatrix build 3x4 matrices as 12 floats, with rotation
	 * and scale in indices 0 to 8 and translation in 9 to 11.
	 */
	public void setTransformMatrix(int htransform, float[] matr);

	public void setMeshNormal(int hmesh, float[] array);

	public void setMeshColor(int hmesh, float[] array);

	public void setMeshVertex(int hmesh, float[] array);

	/**
	 * Each attribute comes as a value array plus an index array; a3dUTIL.getNormal and getNormalI
	 * split the generateNormals result into the allnormal and inormal pair, and
	 * a3dUTIL.convertToTri can turn -1-terminated polygons into triangle indices for ivertex.
	 */
	public int createMesh(float[] allvertex, int[] ivertex,
			float[] allcolor, int[] icolor, float[] alluv,
			int[] iuv, float[] allnormal, int[] inormal,
			int[] faceMaterials, int[] faceTextures);

	public String getAuthor();

	public String getVersion();

	public String getSystem();

	public Component getComponent();

	public void setMeshActive(int hmesh, boolean active);

	public void setBackgroundImage(int[] pix, int Rx, int Ry);

	/**
	 * a3dUTIL.imgLoad returns the int pixel array and writes width and height into its wh array,
	 * which fit dat, Rx and Ry here.
	 */
	public void setTextureImage(int htexture, int[] dat, int Rx, int Ry);

	public void delete(int hs);

	public void setSceneCamera(int hcamera);

	public void setSceneRoot(int hroot);

	public void setKeyCode(String code);

	public float[] getMeshVertexTransformed(int hmesh, int slot);

	public float[] getMeshNormalTransformed(int hmesh, int slot);

	public int createTransform();

	public int createLightDirectional();

	public int createLightOmni();

	public int createCamera();

	public int createMaterial();

	public int createTexture();

	public void setLightColor(int hlight, float red, float green, float blue);

	public void setLightIntensity(int hlight, float intensity);

	public void setLightPosition(int hlight, float x, float y, float z);

	public void setLightRadius(int hlight, float radius);

	public void setLightActive(int hlight, boolean active);

	public void setLightAttenuation(int hlight, float constant, float linear, float quadratic);

	public void setLightDirection(int hlight, float nx, float ny, float nz);

	public void clearScene();

	public void beginScene();

	public void endScene();

	public void render();

	public void setAmbientColor(float red, float green, float blue);

	public void setBackgroundColor(float red, float green, float blue);

	public void setFogLinear(float start,
			float end,
			float red,
			float green,
			float blue);

	public void setFogActive(boolean active);

	public void setFilter(int imeth);

	/**
	 * remChild takes the same parent and child handles to undo the link.
	 */
	public int addChild(int hparent, int hchild);

	public void remChild(int hparent, int hchild);

	/**
	 * This overload casts a ray from an origin (x,y,z) along direction (dx,dy,dz). The second
	 * overload casts it through a pixel of the view.
	 */
	public int pick(float x, float y, float z,
			float dx, float dy, float dz, float[] hitPoint,
			int[] hitIds, float[] hitUV,
			float[] hitNormal);

	public int pick(int screenX, int screenY, float[] hitPoint, int[] hitIds,
			float[] hitUV, float[] hitNormal);


}
