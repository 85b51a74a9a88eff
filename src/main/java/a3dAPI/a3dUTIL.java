package a3dAPI;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.PixelGrabber;
import java.net.URL;

/**
 * Static utility functions for matrices, quaternions, normals and images.
 */
public class a3dUTIL
{

	/**
	 * Generates normals according to a list of vertices and indices as
	 * described by the mesh object creation. It is to be remembered that the
	 * mesh vertex and normal may be different, according to the specification.
	 * 
	 * @param vertices
	 *            The vertices array
	 * @param indices
	 *            The triangle vertex indices
	 * @param smoothness
	 *            If > 0 the normals are averaged per vertex, otherwise one
	 *            normal per face is produced.
	 * @return Normal array and normal indices
	 */
	public static final Object generateNormals(float[] vertices,
			int[] indices, float smoothness)
	{
		boolean smooth = smoothness > 0;
		// coordinates of the current vertex A
		float ax = 0, ay = 0, az = 0;
		// current vertex array positions of A, B and C
		int offsetA = 0, offsetB = 0, offsetC = 0;
		// average normal array position
		int offset = 0;
		float flipface = -1;
		int max = indices.length;
		int faces = 0;
		int[] normalindices = new int[max];
		int face = 0;
		float avg[] = null;
		float counts[] = null;
		int vertexCount = vertices.length / 3;
		if (smooth)
		{
			avg = new float[vertices.length];
			counts = new float[vertexCount];
		}
		// one normal (3 floats) per triangle
		float normal[] = new float[(indices.length / 3) * 3];

		// cycle the faces
		for (int k = 0; k < max; k += 3)
		{
			++faces;
			// vertex A reference position start
			offsetA = (indices[k] << 1) + indices[k];
			ax = vertices[offsetA];
			ay = vertices[offsetA + 1];
			az = vertices[offsetA + 2];
			// vertex B reference position start
			offsetB = (indices[k + 1] << 1) + indices[k + 1];
			// vertex C reference position start
			offsetC = (indices[k + 2] << 1) + indices[k + 2];
			float vecx[] = new float[3];
			float vecy[] = new float[3];
			float vecz[] = new float[3];
			// calculate the A->B vector
			vecx[0] = vertices[offsetB] - ax;
			vecy[0] = vertices[offsetB + 1] - ay;
			vecz[0] = vertices[offsetB + 2] - az;
			// calculate the A->C vector
			vecx[1] = vertices[offsetC] - ax;
			vecy[1] = vertices[offsetC + 1] - ay;
			vecz[1] = vertices[offsetC + 2] - az;
			// calculate the normal and store it
			// X
			vecx[2] = vecy[0] * vecz[1] - vecy[1] * vecz[0];
			// y
			vecy[2] = vecz[0] * vecx[1] - vecz[1] * vecx[0];
			// z
			vecz[2] = vecx[0] * vecy[1] - vecx[1] * vecy[0];
			float length = (float) Math.sqrt(vecx[2] * vecx[2] + vecy[2]
					* vecy[2] + vecz[2] * vecz[2]);
			// A zero-area face has a zero cross product. It keeps a zero normal instead of
			// dividing by zero.
			if (length != 0)
			{
				// normalize it and flip the face
				length = flipface / length;
				vecx[2] *= length;
				vecy[2] *= length;
				vecz[2] *= length;
			}
			// store it
			normal[(faces - 1) * 3] = vecx[2];
			normal[(faces - 1) * 3 + 1] = vecy[2];
			normal[(faces - 1) * 3 + 2] = vecz[2];
			// indices for each normal
			normalindices[k] = face;
			normalindices[k + 1] = face;
			normalindices[k + 2] = face;
			if (smooth)
			{

				// assign to the vertex region
				// Vertex 1
				offset = (indices[k] * 3);
				// Each face adds its unit normal to all three of its vertices. A vertex shared by
				// faces with normals (0,0,1) and (1,0,0) sums to (1,0,1) and becomes about (0.707,
				// 0, 0.707).
				avg[offset] += vecx[2];
				avg[offset + 1] += vecy[2];
				avg[offset + 2] += vecz[2];
				counts[(indices[k])]++;
				// Vertex 2
				offset = (indices[k + 1] * 3);
				avg[offset] += vecx[2];
				avg[offset + 1] += vecy[2];
				avg[offset + 2] += vecz[2];
				counts[(indices[k + 1])]++;
				// Vertex 3
				offset = (indices[k + 2] * 3);
				avg[offset] += vecx[2];
				avg[offset + 1] += vecy[2];
				avg[offset + 2] += vecz[2];
				counts[(indices[k + 2])]++;
			}
			++face;
		}
		// need to average and normalise
		// for each vertex
		int vert = 0;
		float scale = 0;
		if (smooth)
		{
			for (vert = 0; vert < vertexCount; vert++)
			{
				ax = avg[vert * 3];
				ay = avg[(vert * 3) + 1];
				az = avg[(vert * 3) + 2];

				// A vertex that no face uses has a count of zero and keeps a zero normal.
				scale = counts[vert];
				if (scale != 0)
				{
					scale = 1 / scale;
					ax *= scale;
					ay *= scale;
					az *= scale;
				}
				scale = (float) Math.sqrt(ax * ax + ay * ay + az * az);
				if (scale != 0)
				{
					scale = 1 / scale;
					ax *= scale;
					ay *= scale;
					az *= scale;
				}
				avg[vert * 3] = ax;
				avg[(vert * 3) + 1] = ay;
				avg[(vert * 3) + 2] = az;
			}
			// smoothed normals share the vertex indices
			System.arraycopy(indices, 0, normalindices, 0, indices.length);
		}
		if (smooth)
			return new Object[]
			{ avg, normalindices };
		else
			return new Object[]
			{ normal, normalindices };
	}

	/**
	 * Returns the normalIndices from the array returned by generateNormals
	 */
	public static final int[] getNormalI(Object normalarray)
	{
		// The cast only succeeds on the Object[] returned by generateNormals.
		return (int[]) (((Object[])normalarray)[1]);
	}

	/**
	 * Returns the Normal array from the array returned by generateNormals
	 */
	public static final float[] getNormal(Object normalarray)
	{

		return (float[])(((Object[])normalarray)[0]);
	}

	/**
	 * Waits until the image is loaded.
	 * 
	 * @return The image, or null if it could not be loaded
	 */
	public static final Image imgWait(Image image, Component component)
	{
		try
		{
			MediaTracker tracker = new MediaTracker(component);
			tracker.addImage(image, 0);
			tracker.waitForID(0);
			// A negative width or height means the load failed. That failure and any exception,
			// including an interrupted wait, all give null.
			if (image.getWidth(null) >= 0 && image.getHeight(null) >= 0)
			{
				return image;
			}
			throw(new Exception());
		}
		catch (Exception e)
		{

		}
		return null;

	}

	/**
	 * Returns the pixels from an URL, waiting until after the image has been
	 * totally downloaded, and returns the image pixels
	 * 
	 * @param url
	 *            Image url
	 * @param wh
	 *            Receives the width and height
	 * @param component
	 * @return The pixel array or null if a failure occoured
	 */
	public static final int[] imgLoad(URL url, int[] wh, Component component)
	{
		// wh must hold at least two elements, because imgGrabber writes the width into wh[0] and
		// the height into wh[1].
		Image image = imgWait(component.getToolkit().getImage(url), component);
		if (image != null)
			return imgGrabber(image, wh);
		else
			return null;
	}

	/**
	 * Returns the pixels from a file, waiting until after the image has been
	 * totally loaded, and returns the image pixels
	 * 
	 * @param path
	 *            Image path
	 * @param wh
	 *            Receives the width and height
	 * @param component
	 * @return The pixel array or null if a failure occoured
	 */
	public static final int[] imgLoad(String path, int[] wh, Component component)
	{
		Image image = imgWait(component.getToolkit().getImage(path), component);
		if (image != null)
			return imgGrabber(image, wh);
		else
			return null;
	}

	/**
	 * Sets a 3x4 unit Matrix
	 */
	public static final void unitMatrix(float[] rf)
	{
		// Layout used throughout: entries 0..8 are the 3x3 part in rows of three, and 9..11 are
		// the translation.
		rf[8] = 1;
		rf[4] = 1;
		rf[0] = 1;
		rf[3] = 0;
		rf[11] = rf[10] = rf[9] = rf[7] = rf[6] = rf[5] = rf[3] = rf[2] = rf[1] = 0;
	}

	/**
	 * Special method to invert a 3x4 homogeneous matrix. A singular matrix
	 * gives the unit matrix.
	 * 
	 * @param matrix
	 *            The 3x4 matrix to invert
	 * @param result
	 *            The 3x4 resulting matrix
	 */
	public static final void invertMatrix(float[] matrix, float[] result)
	{

		// The determinant of the 3x3 part is expanded by cofactors. Only an exact zero counts as
		// singular; nearly singular input is still inverted.
		float m0 = matrix[0], m3 = matrix[3], m6 = matrix[6], m9 = matrix[9], m1 = matrix[1], m4 = matrix[4], m7 = matrix[7], m10 = matrix[10], m2 = matrix[2], m5 = matrix[5], m8 = matrix[8], m11 = matrix[11], r0 = m4
				* m8 - m7 * m5, r1 = m7 * m2 - m1 * m8, r2 = m1
				* m5 - m4 * m2;

		float determinant = m0 * r0 + m3 * r1 + m6 * r2;
		if (determinant == 0)
		{
			result[8] = 1;
			result[4] = 1;
			result[0] = 1;
			result[3] = 0;
			result[11] = result[10] = result[9] = result[7] = result[6] = result[5] = result[3] = result[2] = result[1] = 0;
			return;
		}
		determinant = 1 / determinant;
		// invert it
		result[0] = r0 * determinant;
		result[1] = r1 * determinant;
		result[2] = r2 * determinant;
		// now c2 of the result
		float sm0 = m0 * determinant, sm3 = m3 * determinant, sm6 = m6
				* determinant, sm9 = m9 * determinant;
		result[3] = sm6 * m5 - sm3 * m8;
		result[4] = sm0 * m8 - sm6 * m2;
		result[5] = sm3 * m2 - sm0 * m5;
		// now c3
		float r6 = sm0 * m4 - m1 * sm3, r7 = sm0 * m7 - m1 * sm6, r8 = sm3 * m7
				- m4 * sm6, r9 = sm3 * m10 - m4 * sm9, r10 = sm6 * m10 - m7 * sm9, r11 = sm9
				* m1 - m10 * sm0;

		result[6] = r8;
		result[7] = -r7;
		result[8] = r6;
		// translation X,Y,Z
		result[9] = -(m5 * r10 - m8 * r9 + m11 * r8);
		result[10] = m2 * r10 + m8 * r11 + m11 * r7;
		result[11] = -(m2 * r9 + m5 * r11 + m11 * r6);

	}

	/**
	 * Rotation X 3x4 Matrix transform
	 */
	public static final void rotxMatrix(float delx, float[] rf)
	{
		unitMatrix(rf);
		rf[8] = rf[4] = (float) Math.cos(delx);
		rf[5] = (float) Math.sin(delx);
		rf[7] = -rf[5];
	}

	/**
	 * Rotation of Z 3x4 Matrix
	 */
	public static final void rotzMatrix(float delz, float[] rf)
	{
		unitMatrix(rf);
		rf[4] =rf[0] = (float) Math.cos(delz);
		rf[1] = (float) Math.sin(delz);
		rf[3] = -rf[1];
	}

	/**
	 * Rotation of y 3x4 Matrix
	 */
	public static final void rotyMatrix(float dely, float[] rf)
	{
		unitMatrix(rf);
		rf[8] = rf[0] = (float) Math.cos(dely);
		rf[6] = (float) Math.sin(dely);
		rf[2] = -rf[6];
	}

	/**
	 * Sets the 3x4 translation Matrix by tx, ty ,tz into the matrix passed as
	 * parameter
	 * 
	 * @param tx
	 * @param ty
	 * @param tz
	 * @param resultmatrix
	 *            A 3x4 matrix to hold the translation matrix
	 */
	public static final void positionMatrix(float tx, float ty, float tz,
			float[] resultmatrix)
	{
		unitMatrix(resultmatrix);
		resultmatrix[9] = tx;
		resultmatrix[10] = ty;
		resultmatrix[11] = tz;
	}

	/**
	 * Sets the 3x4 Matrix scaled by tx, ty, tz
	 * 
	 */
	public static final void scaleMatrix(float tx, float ty, float tz, float[] resultmatrix)
	{
		unitMatrix(resultmatrix);

		resultmatrix[0] = tx;
		resultmatrix[4] = ty;
		resultmatrix[8] = tz;

	}

	/**
	 * Puts <code>m1 x m2</code> of the 3x4 Matrices in mat; mat may be one of
	 * the operands.
	 */
	public static final void concatenateMatrix(float[] m1, float[] m2,
			float[] mat)
	{
		// All twelve results go into locals before any write, so mat may be m1 or m2. With row
		// vectors this applies m1 first and then m2, and m1's translation is carried through m2's
		// 3x3 part.
		float vfx = m1[0] * m2[0] + m1[1] * m2[3] + m1[2] * m2[6];
		float vfy = m1[0] * m2[1] + m1[1] * m2[4] + m1[2] * m2[7];
		float vfz = m1[0] * m2[2] + m1[1] * m2[5] + m1[2] * m2[8];
		float vdx = m1[3] * m2[0] + m1[4] * m2[3] + m1[5] * m2[6];
		float vdy = m1[3] * m2[1] + m1[4] * m2[4] + m1[5] * m2[7];
		float vdz = m1[3] * m2[2] + m1[4] * m2[5] + m1[5] * m2[8];
		float vsx = m1[6] * m2[0] + m1[7] * m2[3] + m1[8] * m2[6];
		float vsy = m1[6] * m2[1] + m1[7] * m2[4] + m1[8] * m2[7];
		float vsz = m1[6] * m2[2] + m1[7] * m2[5] + m1[8] * m2[8];
		float vtx = m1[9] * m2[0] + m1[10] * m2[3] + m1[11] * m2[6] + m2[9];
		float vty = m1[9] * m2[1] + m1[10] * m2[4] + m1[11] * m2[7] + m2[10];
		float vtz = m1[9] * m2[2] + m1[10] * m2[5] + m1[11] * m2[8] + m2[11];
		mat[0] = vfx;
		mat[1] = vfy;
		mat[2] = vfz;
		mat[3] = vdx;
		mat[4] = vdy;
		mat[5] = vdz;
		mat[6] = vsx;
		mat[7] = vsy;
		mat[8] = vsz;
		mat[9] = vtx;
		mat[10] = vty;
		mat[11] = vtz;
	}


	/**
	 * Transposes the rotation part of a 3x4 matrix and negates its
	 * translation
	 * 
	 */
	public static final void transposeMatrix(float[] matrix ,  float[] trans)
	{
		// Every value is read before any write, so trans may be the same array as matrix. Negating the
		// translation inverts the whole matrix only when that translation is zero.
		float m0 = matrix[0];
		float m1 = matrix[1];
		float m2 = matrix[2];
		float m3 = matrix[3];
		float m4 = matrix[4];
		float m5 = matrix[5];
		float m6 = matrix[6];
		float m7 = matrix[7];
		float m8 = matrix[8];
		float m9 = matrix[9];
		float m10 = matrix[10];
		float m11 = matrix[11];
		trans[0] = m0;
		trans[1] = m3;
		trans[2] = m6;
		trans[3] = m1;
		trans[4] = m4;
		trans[5] = m7;
		trans[6] = m2;
		trans[7] = m5;
		trans[8] = m8;
		trans[9] = -m9;
		trans[10] = -m10;
		trans[11] = -m11;
	}

	/**
	 * Converts polygon indices into triangle indices (fans).
	 * 
	 * @param polygons
	 *            Polygon indices, each polygon terminated by -1
	 * @param cw
	 *            Clockwise; if false the triangle winding is reversed
	 * @return The converted indices
	 * 
	 */
	public static final int[] convertToTri(int[] polygons, boolean cw)
	{
		// count the triangles
		int start = 0, u = start, count = 0;
		for (; u < polygons.length; u++)
		{

			if (polygons[u] ==  -1)
			{
				// A polygon with n indices gives n-2 triangles.
				count += (u - start - 2); // 5 idx = 3 tri && 3 idx = 1 tri
				start = u + 1;
			}
		}

		int[] indices = new int[count * 3];
		start = 0;
		count = 0;
		// Each polygon becomes a fan around its first index. The input 0 1 2 3 -1 gives (0,1,2)
		// and (0,2,3). Every polygon, the last one included, must end with -1 and have at least
		// three indices.
		for (u = start; u < polygons.length - 1;)
		{
			int first = polygons[u++];
			while (polygons[u + 1] !=  -1)
			{
				indices[count++] = first;
				indices[count++] = polygons[u++];
				indices[count++] = polygons[u];

			}
			// Skips the polygon's last index, already emitted, and its -1 terminator.
			u += 2;
		}
		if (cw)
		{
			return indices;
		}
		// Swapping the first and third index reverses the winding: (0,1,2) becomes (2,1,0).
		u = start;
		for (; u < indices.length; u += 3)
		{
			int swap = indices[u + 2];

			indices[u + 2] = indices[u];
			indices[u] = swap;
		}
		return indices;

	}

	/**
	 * Gets the pixels from an image already totally loaded.
	 * 
	 * @param img
	 *            A total loaded image.
	 * @param wh
	 *            Receives the width and height
	 * @return A pixel array.
	 */
	public static final int[] imgGrabber(Image img, int[] wh)
	{
		// The image must already be fully loaded, so that its width and height are known.
		int w = img.getWidth(null);
		wh[0] = w;
		int h = img.getHeight(null);
		wh[1] = h;
		int pixels[] = new int[w * h];
		// The pixels come back in the default RGB model, in rows of w. If the wait is interrupted,
		// the array may be only partly filled.
		PixelGrabber grabber = new PixelGrabber(img, 0, 0, w, h, pixels, 0, w);
		try
		{
			grabber.grabPixels();
		}
		catch (InterruptedException e)
		{
		}
		return pixels;
	}

	public static final void quatToAngleAxis(float[] quat,  float[] v)
	{
		float qx = quat[0];
		float qy = quat[1];
		float qz = quat[2];
		float w = quat[3];
		// v: x,y,z = normalized rotation axis, angle = rotation in radians
		double norm = Math.sqrt(qx * qx + qy * qy + qz * qz);
		if (norm < 0.000001)
		{

			v[0] = 0;
			v[1] = 0;
			v[2] = 0;
		}
		else
		{
			double invNorm = 1 / norm;
			v[0] = (float) (qx * invNorm);
			v[1] = (float) (qy * invNorm);
			v[2] = (float) (qz * invNorm);
		}
		// atan2 takes the ratio, so the quaternion need not be unit length. The angle lies in [0,
		// 2*pi]. Near the identity the axis becomes (0,0,0).
		v[3] = (float) (2 * Math.atan2(norm, w));
	}

	/**
	 * Converts an Angle/Axis rotation to its correspondent quaternion
	 */
	public static final void angleAxisToQuat(float[] v,  float[] quat)
	{
		// convert axis and angle to quaternion
		float x = v[0];
		float y = v[1];
		float z = v[2];
		float ooang = v[3];
		float norm = (float) Math.sqrt(x * x + y * y + z * z);
		// A zero axis gives the identity quaternion whatever the angle. Axis (0,0,2) with angle pi
		// gives (0,0,1,0).
		if (norm < 0.000001)
		{ // no axis: identity rotation
			quat[0] = 0;
			quat[1] = 0;
			quat[2] = 0;

			quat[3] = 1;
			return;
		}
		norm = 1 / norm;
		float sin = (float) Math.sin(ooang / 2);
		quat[3] = (float) Math.cos(ooang / 2);
		quat[0] = x * norm * sin;
		quat[1] = y * norm * sin;
		quat[2] = z * norm * sin;
	}

	/**
	 * Spherical linear interpolation between two rotation quaternions
	 * 
	 * @param quata
	 *            The first quatern
	 * @param quatb
	 *            The second quatern
	 * @param amt
	 *            The amount to interpolate
	 * @param resultquatern
	 *            The resulting quatern
	 */
	public static final void slerp(float[] quata, float[] quatb, float amt,
			float[] resultquatern)
	{
		float rw, qx, qy, qz, rx, ry, rz, cosHalftheta, coeff1, coeff2;
		boolean bflip;
		rx = quata[0];
		ry = quata[1];
		rz = quata[2];
		rw = quata[3];
		qx = quatb[0];
		qy = quatb[1];
		qz = quatb[2];
		cosHalftheta = rx * qx + ry * qy + rz * qz + rw * quatb[3];
		// A negative dot product means the two quaternions lie on opposite hemispheres. Negating
		// quatb's weight later interpolates along the shorter arc.
		if (bflip = cosHalftheta < 0)
			cosHalftheta = -cosHalftheta;

		// Near-equal quaternions make sinTheta close to zero, so they fall back to linear weights
		// instead of dividing by it.
		if (1.0f - cosHalftheta > 0.00001f)
		{
			float theta = (float) Math.acos(cosHalftheta);
			float sinTheta = (float) Math.sin(theta);
			coeff1 = (float) Math.sin((1 - amt) * theta) / sinTheta;
			coeff2 = (float) Math.sin(amt * theta) / sinTheta;

		}
		else
		{
			// nearly equal: linear interpolation
			coeff1 = 1.0f - amt;
			coeff2 = amt;
		}
		// take the shorter path
		if (bflip)
		{
			coeff2 = -coeff2;
		}
		resultquatern[0] = (coeff1 * rx + coeff2 * quatb[0]);
		resultquatern[1] = (coeff1 * ry + coeff2 * quatb[1]);
		resultquatern[2] = (coeff1 * rz + coeff2 * quatb[2]);
		resultquatern[3] = (coeff1 * rw + coeff2 * quatb[3]);
	}

	/**
	 * Builds a homogeneous 3x4 matrix from position, offset, rotation,
	 * scale and scale orientation.
	 * 
	 * @param postx
	 *            Position
	 * @param dx
	 *            The object's offset (center)
	 * @param diax
	 *            The rotation axis, followed by the angle
	 * @param scx
	 *            The scale
	 * @param sax
	 *            The rotation axis and angle along which to scale
	 * @param resultmatrix
	 *            The 3x4 resulting matrix
	 * @param svmat
	 *            A 3x4 work matrix
	 */
	public static final void transformMatrix(float postx, float posty, float postz,
			float dx, float dy, float dz, float diax, float diay, float diaz,
			float angle,  float scx,
			float scy, float scz, float sax, float say, float saz, float saa,
			float[] resultmatrix,  float[] svmat)
	{

		unitMatrix(resultmatrix);
		// translation
		resultmatrix[9] = postx + dx;
		resultmatrix[10] = posty + dy;
		resultmatrix[11] = postz + dz;
		// rotation
		rotationMatrix(diax, diay, diaz, angle, resultmatrix);

		// Axis (0,0,1) with angle 0 is the only setting that skips the scale orientation. Any
		// other value runs it, including a zero axis, which rotationMatrix turns into identity.
		if (sax != 0 || say != 0 || saz != 1 || saa != 0)
		{
			// prescale
			rotationMatrix(sax, say, saz, saa, svmat);
			// The work matrix must carry no translation, so that the concatenation keeps the
			// position already stored in resultmatrix[9..11].
			svmat[9] = svmat[10] = svmat[11] = 0;
			concatenateMatrix(svmat, resultmatrix, resultmatrix);
		}
		// Scaling row 0 multiplies the input x before the rotation, so the scale acts in the
		// scale-orientation frame set up above.
		if (scx != 1)
		{
			resultmatrix[0] *= scx;
			resultmatrix[1] *= scx;
			resultmatrix[2] *= scx;
		}

		if (scy != 1)
		{
			resultmatrix[3] *= scy;
			resultmatrix[4] *= scy;
			resultmatrix[5] *= scy;
		}

		if (scz != 1)
		{
			resultmatrix[6] *= scz;
			resultmatrix[7] *= scz;
			resultmatrix[8] *= scz;
		}
		// postscale
		if (sax != 0 || say != 0 || saz != 1 || saa != 0)
		{
			// transposeMatrix reads all twelve values before writing, so it may write back into
			// svmat. The transpose of this pure rotation is its inverse, which undoes the
			// pre-rotation after scaling.
			transposeMatrix(svmat, svmat);
			concatenateMatrix(svmat, resultmatrix, resultmatrix);
		}
		// set the center of the base object
		if (!(dx == 0 && dy == 0 && dz == 0))
		{
			// The center offset is applied last: the translation loses d run through the
			// rotate/scale part, so a point p maps to (p - d)*M + pos + d. For example, with pos =
			// (0,0,0) and d = (1,0,0), the point (1,0,0) stays at (1,0,0), so rotation and scale
			// pivot around d.
			resultmatrix[9] -= ((dx)
					* resultmatrix[0] + (dy) * resultmatrix[3] + (dz)
					* resultmatrix[6]);
			resultmatrix[10] -= ((dx) * resultmatrix[1] + (dy)
					* resultmatrix[4] + (dz) * resultmatrix[7]);
			resultmatrix[11] -= ((dx) * resultmatrix[2] + (dy)
					* resultmatrix[5] + (dz) * resultmatrix[8]);
		}
	}

	/**
	 * Sets the rotation part of a 3x4 matrix from an axis and an angle.
	 */
	public static final void rotationMatrix(float axx, float axy, float axz,
			float aw, float[] resultm)
	{
		// Any nonzero axis length works because the axis is normalised. Only entries 0..8 are
		// written, so the translation in 9..11 is kept.
		float len = (float) Math.sqrt(axx * axx + axy * axy + axz * axz);
		if (len < 0.00000001)
		{
			resultm[0] = 1;
			resultm[1] = 0;
			resultm[2] = 0;
			resultm[3] = 0;
			resultm[4] = 1;
			resultm[5] = 0;
			resultm[6] = 0;
			resultm[7] = 0;
			resultm[8] = 1;
		}
		else
		{
			float lm = 1 / len;
			axx *= lm;
			axy *= lm;
			axz *= lm;
			// The angle is negated before the axis-angle formula. For axis (0,0,1) and aw = pi/2
			// this gives row 0 = (0,1,0) and row 1 = (-1,0,0), the same as rotzMatrix(pi/2).
			float sin = (float) Math.sin(-aw);
			float cos = (float) Math.cos(-aw);
			float oneMinusCos = 1 - cos;
			float xz = oneMinusCos * (axx * axz);
			float xy = oneMinusCos * (axx * axy);
			float yz = oneMinusCos * (axy * axz);
			resultm[0] = axx * oneMinusCos * axx + cos;
			resultm[1] = xy - sin * axz;
			resultm[2] = xz + sin * axy;
			resultm[3] = xy + sin * axz;
			resultm[4] = axy * oneMinusCos * axy + cos;
			resultm[5] = yz - sin * axx;
			resultm[6] = xz - sin * axy;
			resultm[7] = yz + sin * axx;
			resultm[8] = axz * oneMinusCos * axz + cos;
		}
	}
	
	
}
