/*
 * Keeps a 3D scene in parallel arrays and turns it into triangles for a pluggable renderer.
 * Objects are reached through integer handles: the top byte names the kind (transform node,
 * material, texture, mesh, light, camera) and the low 24 bits index that kind's arrays. A render
 * call walks the node tree twice. The first pass composes world matrices and sets up the chosen
 * camera. The second pass, under a lock on this object, turns each matrix into camera space,
 * gathers lights and culls, transforms, projects and queues meshes; after the lock every queued
 * face is shaded and passed to the renderer. Picking casts a ray against the queues left by the
 * last render, so render must have run first. Many helpers return results through shared scratch
 * fields such as tx, ty, tz, so callers copy them before the next helper call.
 */
package a3dAPI;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.math.BigInteger;
import java.util.Base64;

/**
 * Every handle from a create method is a TYPE_ constant plus an array index. The handle-taking
 * setters other than setTextureBilinear compare the type byte and silently ignore a handle of the
 * wrong kind. Objects exist independently of the tree and are only rendered once they are
 * reachable from the scene root through addChild pairs.
 */
public class a3dCORE
    implements anfy3dAPI
{
// region Constants

    protected static final int TYPE_NODE          = 0x01000000;
    protected static final int TYPE_MATERIAL      = 0x02000000;
    protected static final int TYPE_TEXTURE       = 0x03000000;
    protected static final int TYPE_MESH          = 0x04000000;
    protected static final int TYPE_LIGHT         = 0x05000000;
    protected static final int TYPE_CAMERA        = 0x06000000;
    /**
     * A handle splits into kind and index with these masks. For example, a mesh stored at index 5
     * has handle 0x04000005: (h & TYPE_MASK) == TYPE_MESH and (h & ID_MASK) == 5. Indices
     * therefore have 24 bits available.
     */
    protected static final int TYPE_MASK        = 0xff000000;
    protected static final int ID_MASK          = 0x00ffffff;

    /**
     * Light kinds are stored as floats in row element 0 of lights and compared after an (int)
     * cast, so only these two exact values select a lighting path in updateLight.
     */
    protected static final int LIGHT_TYPE_DIRECTIONAL = 0;
    protected static final int LIGHT_TYPE_OMNI        = 1;

// endregion Constants

// region Attributes

    private String      version;
    private final String    ACONT             = decodeString( "" );
    private       String    system;
    /**
     * Ambient light is the starting sum for every vertex that lightVertex shades. The default is
     * black, so until setAmbientColor is called, faces with normals get only directional, omni and
     * emissive light.
     */
    protected float ambientRed        = 0f;
    protected float ambientGreen      = 0f;
    protected float ambientBlue       = 0f;

    /**
     * Diffuse, emissive and transparency are filled by loadMaterial for the mesh or face currently
     * being drawn. drawMeshFaces copies the diffuse values into vertex colours and lightVertex
     * adds the emissive values, so they must be reloaded whenever the material changes, which the
     * per-face path does.
     */
    private float diffuseRed;
    private float diffuseGreen;
    private float diffuseBlue;
    private float emissiveRed;
    private float emissiveGreen;
    private float emissiveBlue;
    private float materialTransparency;
    /**
     * Three reusable vertex records are handed to renderer.drawFace for every face. This class
     * writes, per row: camera-space position at 0-2; screen x, screen y and focal/z at 3-5; colour
     * at 6-8; texture u, v at 9-10. The same three arrays are refilled for each face rather than
     * allocated.
     */
    private float[][] scratchTriangle = new float[3][17];

    /**
     * This is the normalised ray of the current pick call in camera space. testMesh reads these
     * fields instead of taking the ray as parameters, so they must be set before any testMesh
     * call.
     */
    float rayOriginX;
    float rayOriginY;
    float rayOriginZ;
    float rayDirX;
    float rayDirY;
    float rayDirZ;
    /**
     * These are the outputs of the latest rayTriangleHit call. hitDistance is written before the
     * barycentric checks, so it holds a value even after a rejected hit, and the fields are
     * meaningful only after a true result.
     */
    float hitX;
    float hitY;
    float hitZ;
    float hitNormalX;
    float hitNormalY;
    float hitNormalZ;
    float hitBaryU;
    float hitBaryV;
    float hitDistance;

    /**
     * These fields hold the nearest hit found so far in one pick call. testMesh overwrites them
     * whenever a triangle is closer than pickBestDistance; pickMesh stays -1 when nothing is hit.
     * pickFace is the triangle number inside pickMesh, used to look up per-face materials and
     * texture coordinates.
     */
    float pickPointX;
    float pickPointY;
    float pickPointZ;
    float pickNormalX;
    float pickNormalY;
    float pickNormalZ;
    int pickMesh;
    float pickBestDistance;
    float pickU;
    float pickV;
    int pickFace;

// endregion Attributes

// region Renderer

    a3dRender renderer;

// endregion Renderer

// region Scene data


    private int         sceneRoot;
    // the root's parent: the root's own transform is applied once, below it
    private static final float[] IDENTITY = { 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0 };
    /**
     * The camera is -1 until setSceneCamera is called, and render returns immediately while either
     * the root or the camera is -1.
     */
    private int         sceneCamera;

    /**
     * setupCamera copies these planes from the scene camera as positive distances. Camera space
     * looks down negative z, so visible points satisfy -farPlane <= z <= -nearPlane. focalLength
     * is negative, which makes focalLength / z positive for those points.
     */
    protected float nearPlane;
    protected float farPlane;
    protected float focalLength;
    /**
     * While fog is on, setupCamera replaces the camera's far plane with fogEnd, so geometry beyond
     * the fog end receives the far-plane outcode.
     */
    private boolean fogActive = false;
    private float fogEnd = -1.0f;

    /**
     * The viewport size is read from the renderer at the start of every render. Before the first
     * render it is -1, which makes the screen-coordinate pick reject every pixel.
     */
    protected int           viewportWidth   = -1;
    protected int           viewportHeight  = -1;

// endregion Scene data

// region Temp data

    protected float centerX;
    /**
     * The centre is an integer half of the viewport size: a 641-pixel width gives centerX 320.
     * Projected coordinates are offsets from these values, and pick subtracts them again.
     */
    protected float centerY;
    /**
     * setupCamera rebuilds this world-to-camera matrix each render. renderNode folds it into every
     * node matrix, and a world-space pick maps its ray through it.
     */
    private float[]         viewMatrix      = new float[12];
    /**
     * This holds the inverted camera parent while setupCamera builds viewMatrix. It is then
     * overwritten with the inverse of viewMatrix, so pick can map hit points and normals back to
     * world space.
     */
    private float[]         viewScratch     = new float[12];

    /**
     * transformPoint and transformDirection both write their results here, and computeClipCode
     * reads them. Each call overwrites them, so callers copy the values out before transforming
     * the next point.
     */
    float tx;
    float ty;
    float tz;
    /**
     * computeClipCode writes these for the last point in front of the near plane. Within this
     * class only its returned outcode is read.
     */
    float screenX;
    float screenY;
    float screenScale;
    /**
     * The draw queue holds pairs of (mesh index, instance slot) for meshes that survived culling
     * this frame, with opaque meshes at the front and transparent ones at the back. render draws
     * them in that order, and the screen pick tests only these.
     */
    protected int[]   drawQueue;
    /**
     * drawQueueSize counts ints, not meshes, so it is twice the number of queued instances.
     */
    protected int     drawQueueSize;

    /**
     * The pick queue holds quadruples of (mesh index, instance slot, owning node handle, node
     * slot) for every active mesh reached this frame, culled or not. This lets a world-space pick
     * hit meshes that were outside the view.
     */
    private int[]     pickQueue;
    private int       pickQueueSize;
    /**
     * updateLight rebuilds these per-frame caches. Directional rows hold r, g, b, intensity and
     * the unit camera-space direction. Omni rows hold r, g, b, intensity, the three attenuation
     * terms, the camera-space position and the range squared. Rows are reused between frames, and
     * render resets the counts.
     */
    private float[][] directionalLights;
    private int       directionalLightCount;
    private float[][] omniLights;
    private int       omniLightCount;

    /**
     * This is the subset of omni rows within range of the mesh being drawn. collectNearbyLights
     * fills it and lightVertex reads it; entries refer to rows of omniLights rather than copies.
     */
    private float[][]           nearbyLights = new float[10][];
    private int                 nearbyLightCount;

// endregion Temp data

// region Node data

    // Node
    private float[][]           transforms;
    /**
     * Each node has a flat list of (child handle, slot) pairs. The slot chooses which instance
     * buffers of the child this parent edge uses, so a mesh or node placed under two parents keeps
     * two independent sets of transformed data.
     */
    private int[][]             children;
    /**
     * Each node has one 12-float matrix per instance slot. computeNodeMatrices writes the world
     * matrix there, and renderNode then turns it into a camera-space matrix in place, so after
     * render these hold camera-space values, which testMesh relies on.
     */
    private float[][][]         nodeMatrices;

    // Material
    protected float[][]         materials;

    // Mesh
    private float[][]           meshVertices;
    /**
     * meshIndices holds three vertex numbers per triangle, so face count is length / 3. The
     * colour, UV and normal index arrays run parallel to it, one entry per triangle corner. They
     * point into their own value arrays: three floats per colour or normal, two per UV.
     */
    protected int[][]           meshIndices;
    protected float[][]         meshColors;
    protected int[][]           meshColorIndices;
    protected float[][]         meshUVs;
    protected int[][]           meshUVIndices;
    protected float[][]         meshNormals;
    protected int[][]           meshNormalIndices;
    /**
     * meshFlags holds three ints per mesh: active (1 or 0), the material handle or -1, and the
     * texture handle or -1.
     */
    protected int[][]           meshFlags;
    /**
     * meshBounds holds the local-space box as minX, maxX, minY, maxY, minZ, maxZ, filled by
     * updateMeshBounds.
     */
    private float[][]           meshBounds;
    /**
     * meshFaceMaterials is either null or two ints per face: a material handle, then a texture
     * handle, with -1 meaning none. When present, these replace the mesh-level material and
     * texture face by face while drawing and picking.
     */
    protected int[][]           meshFaceMaterials;
    /**
     * For each mesh and instance slot there are camera-space vertices, unit camera-space normals
     * and projected triples (screen x, screen y, focal/z). allocateSubSlot sizes each of them when
     * the slot is created.
     */
    protected float[][][]       meshVerticesTransformed;
    protected float[][][]       meshNormalsTransformed;
    /**
     * One short array per instance carries three overlapping meanings. Indexed by vertex, it holds
     * bit 1 (used by a front face) and the clip bits 2 to 64 from projectVertices. Indexed by
     * face, it holds 0x80 (front facing). Indexed by normal number, it holds 256 (normal needed).
     */
    protected short[][][]        meshFaceFlags;
    protected float[][][]       meshVerticesProjected;
    /**
     * Each instance has 25 floats here: the eight camera-space box corners as x, y, z triples,
     * then a flag at 24. The flag is 1 once this frame's vertices have been transformed and 0
     * after computeOutcodes resets it.
     */
    private float[][][]         meshBoundsTransformed;

    // Camera
    private float[][]           cameras;

    // Light
    private float[][]           lights;

// endregion  Node data

// region Helpers

    // packed GIF image bytes
    protected static final int[] hashTable = new int[] {
        1195984440, 962679808, 201368064, 3158064,
        -218959134, -488472191, -2117942590, 1077952767,
        -65536, 2226436, 0, 2883584,
        21504, 201326595, -8865060, -21987000,
        -1413613558, 870585925, 1669618025, 1721971460,
        -1071609628, -921640496, 218398168, 2067722556,
        92299280, 1954950082, -2128076684, 1979957316,
        273687635, 194507216, 172269886, 1657239856,
        1416879074, -770353809, -1377926655, 547844580,
        -1238761285, -1182726568, 125334021, 1292174383,
        73294464, 757072163, 1584143227, 87567987,
        -2124384506, 174336291, 772507436, 1870739467,
        -1789103260, -1469774469, 1312398769, 944013830,
        1313690969, 1906089501, 691559217, 480653625,
        -1452037241, 927641351, 462842577, -1581708656,
        769098347, -1425837376, -797783095, 1915570816,
        557132875, -2059966514, 180532252, 1893660283,
        501248514, 2111888764, -1642757516, -2071284609,
        1141030080, -1264200397, 1295129676, -1342128117,
        -2088131808, 1214320675, 279070474, 358579228,
        1236419083, -1943721180, 15104,
    };

    /**
     * The constructor chooses the renderer from the system name. Three decoded names select the
     * built-in a3dSWH modes 1 to 3, one loads a renderer class by reflection, and anything else
     * gets mode 0. It then builds the version text, prints it and the system name to standard
     * output, and calls clearScene so that every table exists before the first create call.
     */
    public a3dCORE( String system )
    {
        if ( system.equals( decodeString( "" ) ) )
        {
            renderer = new a3dSWH( 1 );
        }
        else if ( system.equals( decodeString( "" ) ) )
        {
            renderer = new a3dSWH( 2 );
        }
        else if ( system.equals( decodeString( "" ) ) )
        {
            renderer = new a3dSWH( 3 );
        }
        else if ( system.equals( decodeString( "" ) ) )
        {
            try
            {
                // Class.newInstance needs an accessible no-argument constructor. Any failure,
                // including a loaded class that is not an a3dRender, lands in the catch below,
                // which swaps in mode 0 and a different system name.
                renderer = (a3dRender) Class.forName( decodeString( "" ) ).newInstance();
            }
            catch ( Throwable e )
            {
                system = decodeString( "" );
                renderer = new a3dSWH( 0 );
            }
        }
        else
        {
            renderer = new a3dSWH( 0 );
        }

        // The system name is stored after the catch block may have replaced it, so getSystem
        // reports the renderer actually created.
        this.system = system;
        version = new StringBuffer().append( decodeString( "" ) ).append( 1 ).append( "" ).append( 2 ).toString();
        System.out.println( new StringBuffer().append( decodeString( "" ) ).append( version ).append( decodeString( "" ) )
                .append( decodeString( "" ) )
                .toString() );
        System.out.println( new StringBuffer().append( decodeString( "" ) ).append( system ).toString() );
        clearScene();
    }

    public final void setBackgroundImage( int[] map, int width, int height )
    {
        renderer.setBackgroundImage( map, width, height );
    }

    /**
     * Texture handles are renderer ids with TYPE_TEXTURE ORed in by createTexture, so masking with
     * ID_MASK hands the renderer its own id back.
     */
    public void setTextureImage( int texture, int[] bitmap, int width, int height )
    {
        if ( (texture & TYPE_MASK) != TYPE_TEXTURE )
        {
            return;
        }

        renderer.setTextureImage( texture & ID_MASK, bitmap, width, height );
    }

    public String getVersion()
    {
        return version;
    }

    public String getSystem()
    {
        return system;
    }

    /**
     * Sets the terms lightVertex combines as constant + linear * d + quadratic * d * d for an omni
     * light; directional lights are ignored. With the defaults 1, 0, 0 the sum is 1, which is not
     * above 1, so lightVertex divides only by the distance and brightness follows the angle alone.
     */
    public final void setLightAttenuation(
        int     light,
        float   constant,
        float   linear,
        float   quadratic )
    {
        if ( (light & TYPE_MASK) != TYPE_LIGHT )
        {
            return;
        }

        if ( lights[light & ID_MASK][0] != LIGHT_TYPE_OMNI )
        {
            return;
        }

        lights[light & ID_MASK][ 6] = constant;
        lights[light & ID_MASK][ 7] = linear;
        lights[light & ID_MASK][ 8] = quadratic;
    }

    /**
     * updateLight squares the radius, so 100 becomes 10000. lightVertex then skips vertices
     * farther away, and collectNearbyLights skips meshes whose box corners are all outside that
     * range. A negative radius squares to the same value as its positive counterpart.
     */
    public final void setLightRadius(
        int     light,
        float   radius )
    {
        if ( (light & TYPE_MASK) != TYPE_LIGHT )
        {
            return;
        }

        if ( lights[light & ID_MASK][0] != LIGHT_TYPE_OMNI )
        {
            return;
        }

        lights[light & ID_MASK][12] = radius;
    }

    /**
     * Texture coordinates are replaced in place only when the new array has exactly the stored
     * length. An array of any other length is ignored without notice, and the index arrays are
     * left unchanged either way.
     */
    public final void setMeshMap(
        int     mesh,
        float[] textureCoords )
    {
        if ( (mesh & TYPE_MASK) != TYPE_MESH )
        {
            return;
        }

        if ( textureCoords.length == meshUVs[mesh & ID_MASK].length )
        {
            System.arraycopy( textureCoords, 0, meshUVs[mesh & ID_MASK], 0, textureCoords.length );
        }
    }

    /**
     * Scans x, y, z triples starting from the first vertex, so the mesh needs at least one vertex.
     * For example, vertices (0,0,0) and (2,-1,5) give bounds 0, 2, -1, 0, 0, 5. computeOutcodes
     * culls with this box, so every vertex edit must be followed by this call.
     */
    private void updateMeshBounds( int mesh )
    {
        float[] vertex = meshVertices[mesh & ID_MASK];
        float[] bounds = meshBounds[mesh & ID_MASK];

        int vertexLength = vertex.length;
        int i = 3;
        float left;
        float right;
        float bottom;
        float top;
        float near;
        float far;
        left = right = vertex[0];
        bottom = top = vertex[1];
        near = far = vertex[2];
        float value;
        for ( ; i < vertexLength; ) { value = vertex[i++]; if ( value > right) right = value; if ( value < left ) left = value;
                                      value = vertex[i++]; if ( value > top  ) top  = value; if ( value < bottom) bottom= value;
                                      value = vertex[i++]; if ( value > far  ) far  = value; if ( value < near ) near = value; }

        bounds[0] = left;
        bounds[1] =right;
        bounds[2] =bottom;
        bounds[3]=top;
        bounds[4]=near;
        bounds[5]=far;
    }

    /**
     * Draws one frame. computeNodeMatrices must run first because it calls setupCamera, which
     * builds the viewMatrix that renderNode multiplies into every node. The queue rebuild holds
     * the object lock so pick cannot run while queues are half filled; face drawing happens after
     * the lock is released.
     */
    public final void render()
    {
        viewportWidth  = renderer.getWidth();
        viewportHeight = renderer.getHeight();

        centerX = viewportWidth >> 1;
        centerY = viewportHeight >> 1;

        if ( sceneRoot == -1 || sceneCamera == -1 )
        {
            return;
        }

        // The root is always evaluated at instance slot 0 and composed with the identity as its
        // parent.
        computeNodeMatrices( sceneRoot, 0, IDENTITY );

        synchronized ( this )
        {
            drawQueueSize = 0;
            pickQueueSize = 0;
            directionalLightCount = 0;
            omniLightCount = 0;

            renderNode( sceneRoot, 0  );
        }

        // Draw queue entries are (mesh index, slot) pairs, so the loop advances by two per
        // instance.
        for ( int i = 0; i < drawQueueSize; )
        {
            drawMeshFaces( drawQueue[i++], drawQueue[i++] );
        }
    }

    /**
     * Casts the renderer, so this works only with renderers that are AWT components; any other
     * renderer makes the cast throw ClassCastException.
     */
    public Component getComponent()
    {
        return (Component) renderer;
    }

    /**
     * The planes are stored as given and read by setupCamera at the next render. A far value of -1
     * selects 10000, and active fog overrides far entirely.
     */
    public final void setCameraPlanes(
        int     camera,
        float   near,
        float   far )
    {
        if ( (camera & TYPE_MASK) != TYPE_CAMERA )
        {
            return;
        }

        cameras[camera & ID_MASK][13] = near;
        cameras[camera & ID_MASK][14] = far;
    }


    /**
     * Stores the position and recomputes the view translation as minus the position expressed in
     * the camera axes, which maps the position to the origin. With identity rotation, position
     * (0,0,10) gives translation (0,0,-10), the createCamera default. setCameraOrientation and
     * setCameraLookAt recompute this from the stored position too, so calling order between them
     * does not matter.
     */
    public final void setCameraPosition(
        int     camera,
        float   x,
        float   y,
        float   z )
    {
        if ( (camera & TYPE_MASK) != TYPE_CAMERA )
        {
            return;
        }

        int index = camera & ID_MASK;

        cameras[index][15] = x;
        cameras[index][16] = y;
        cameras[index][17] = z;
        float[] cameraArray = cameras[index];
        cameraArray[9] = -x * cameraArray[0] - y * cameraArray[3] - z * cameraArray[6];
        cameraArray[10] = -x * cameraArray[1] - y * cameraArray[4] - z * cameraArray[7];
        cameraArray[11] = -x * cameraArray[2] - y * cameraArray[5] - z * cameraArray[8];
    }

    public final void setBackgroundColor( float red, float green, float blue )
    {
        renderer.setBackgroundColor( red, green, blue );
    }


    public void setFilter( int quality )
    {
        renderer.setFilter( quality );
    }

    public void setBilinear( boolean bilinear )
    {
        renderer.setBilinear( bilinear );
    }

    public void setTextureBilinear( int texture, boolean bilinear )
    {
        renderer.setTextureBilinear( texture & ID_MASK, bilinear );
    }

    /**
     * Besides passing the fog settings to the renderer, this remembers fogEnd so setupCamera uses
     * it as the far plane. Calling it switches fog on even after setFogActive(false).
     */
    public void setFogLinear(
        float   fogStart,
        float   fogEnd,
        float   fogRed,
        float   fogGreen,
        float   fogBlue )
    {
        renderer.setFogLinear( fogStart, fogEnd, fogRed, fogGreen, fogBlue );
        fogActive = true;
        this.fogEnd = fogEnd;
    }

    /**
     * Only the flag changes; the last fogEnd stays stored and applies again when fog is
     * re-enabled.
     */
    public void setFogActive( boolean active )
    {
        renderer.setFogActive( active );
        fogActive = active;
    }

    // projects the last transformed point and returns its frustum outcode
    private int computeClipCode()
    {
        // Valid only right after transformPoint has filled tx, ty, tz. For example, with focal
        // -240, centre (320,240) and point (-20,0,-10), the scale is 24 and screenX is -480 + 320
        // = -160, giving bit 1. Points nearer than the near plane skip projection, avoiding a
        // division by a z near zero, and return 16. These bit values differ from those in
        // projectVertices; only computeOutcodes consumes them.
        if ( tz <= -nearPlane )
        {
            screenScale = focalLength / tz;
            screenX = tx * screenScale + centerX;
            screenY = -ty * screenScale + centerY;

            int code = 0;

            if ( screenX < 0 )
            {
                code |= 1;
            }
            else if ( screenX > viewportWidth )
            {
                code |= 2;
            }

            if ( screenY < 0 )
            {
                code |= 4;
            }
            else if ( screenY > viewportHeight )
            {
                code |= 8;
            }

            if ( tz > -nearPlane )
            {
                code |= 0x10;
            }
            else if ( tz < -farPlane )
            {
                code |= 0x20;
            }

            return code;
        }

        return 16;
    }

    /**
     * Transforms the eight local box corners into camera space and stores them in corners 0-23,
     * with x varying fastest, then y, then z. It ANDs the corner outcodes: a nonzero result means
     * every corner is outside the same plane, for example all eight left of the screen with bit 1,
     * and false culls the mesh. The stored corners are reused by picking and by the light range
     * test.
     */
    private boolean computeOutcodes(
        float[]  bounds,
        float[]  corners,
        float[]  transform )
    {
        final int MIN_X = 0;
        final int MAX_X = 1;
        final int MIN_Y = 2;
        final int MAX_Y = 3;
        final int MIN_Z = 4;
        final int MAX_Z = 5;


        // Marks this instance's vertices as not transformed this frame. transformVertices sets the
        // flag to 1, and testMesh checks it before picking a culled mesh.
        corners[24] = 0;
        transformPoint( bounds[MIN_X], bounds[MIN_Y], bounds[MIN_Z], transform );
        corners[0] = tx;
        corners[1] = ty;
        corners[2] = tz;
        int outcode = computeClipCode();

        transformPoint( bounds[MAX_X], bounds[MIN_Y], bounds[MIN_Z], transform );
        corners[3] = tx;
        corners[4] = ty;
        corners[5] = tz;
        outcode &= computeClipCode();

        transformPoint( bounds[MIN_X], bounds[MAX_Y], bounds[MIN_Z], transform );
        corners[6] = tx;
        corners[7] = ty;
        corners[8] = tz;
        outcode &= computeClipCode();

        transformPoint( bounds[MAX_X], bounds[MAX_Y], bounds[MIN_Z], transform );
        corners[9] = tx;
        corners[10] = ty;
        corners[11] = tz;
        outcode &= computeClipCode();

        transformPoint( bounds[MIN_X], bounds[MIN_Y], bounds[MAX_Z], transform );
        corners[12] = tx;
        corners[13] = ty;
        corners[14] = tz;
        outcode &= computeClipCode();

        transformPoint( bounds[MAX_X], bounds[MIN_Y], bounds[MAX_Z], transform );
        corners[15] = tx;
        corners[16] = ty;
        corners[17] = tz;
        outcode &= computeClipCode();

        transformPoint( bounds[MIN_X], bounds[MAX_Y], bounds[MAX_Z], transform );
        corners[18] = tx;
        corners[19] = ty;
        corners[20] = tz;
        outcode &= computeClipCode();

        transformPoint( bounds[MAX_X], bounds[MAX_Y], bounds[MAX_Z], transform );
        corners[21] = tx;
        corners[22] = ty;
        corners[23] = tz;
        return ( (outcode & computeClipCode()) == 0 );
    }

    /**
     * For faces using this material without vertex colours, the diffuse colour replaces white as
     * the base vertex colour, and lightVertex multiplies it by the summed light.
     */
    public final void setMaterialDiffuse(
        int     material,
        float   red,
        float   green,
        float   blue )
    {
        if ( (material & TYPE_MASK) != TYPE_MATERIAL )
        {
            return;
        }

        int index = material & ID_MASK;

        materials[index][0] = red;
        materials[index][1] = green;
        materials[index][2] = blue;
    }

    /**
     * lightVertex adds the emissive colour after the light product, so it shows even with no
     * lights and black ambient. It is applied only to meshes that have normals, because
     * lightVertex runs only for those.
     */
    public final void setMaterialEmissive(
        int     material,
        float   red,
        float   green,
        float   blue )
    {
        if ( (material & TYPE_MASK) != TYPE_MATERIAL )
        {
            return;
        }

        int index = material & ID_MASK;

        materials[index][3] = red;
        materials[index][4] = green;
        materials[index][5] = blue;
    }

    /**
     * A value above 0 sends meshes that use this as their mesh-level material to the back of the
     * draw queue. The value is also passed to the renderer with every render state, including for
     * per-face materials.
     */
    public final void setMaterialTransparency(
        int     material,
        float   transparency )
    {
        if ( (material & TYPE_MASK) != TYPE_MATERIAL )
        {
            return;
        }

        materials[material & ID_MASK][6] = transparency;
    }

    public void setKeyCode( String keyCode )
    {
        renderer.setKeyCode( keyCode );
    }

    /**
     * Adding a child that is already listed returns its existing slot instead of adding a second
     * edge. Otherwise the pair list grows by two and the child gets a fresh instance slot. For
     * example, a mesh already under node A that is now added to node B gets slot 1 for B. Returns
     * -1 when the parent handle is not a transform.
     */
    public final int addChild(
        int node,
        int child )
    {
        if ( (node & TYPE_MASK) != TYPE_NODE )
        {
            return -1;
        }

        // Pairs are scanned two at a time; only even positions hold child handles, so a slot
        // number can never be mistaken for a child.
        for ( int i = 0; i < children[node & ID_MASK].length; i += 2 )
        {
            if ( children[node & ID_MASK][i] == child )
            {
                return children[node & ID_MASK][i + 1];
            }
        }

        int length = children[node & ID_MASK].length;
        int[] temp = new int[length + 2];

        System.arraycopy( children[node & ID_MASK], 0, temp, 0, length );
        temp[length] = child;

        temp[length + 1] =  allocateSubSlot( child );
        children[node & ID_MASK] = temp;
        return temp[length + 1];
    }

    /**
     * Only records the handle. setupCamera runs for this camera only when the tree walk finds it
     * as a child of some node under the root.
     */
    public final void setSceneCamera( int camera )
    {
        if ( (camera & TYPE_MASK) != TYPE_CAMERA )
        {
            return;
        }

        sceneCamera = camera;
    }

    /**
     * Frees the child's instance slot for this edge so a later addChild can reuse it, then
     * rebuilds the pair list without that child. The first loop only checks presence, so shrinking
     * by exactly two is correct; addChild prevents duplicate pairs.
     */
    public final void remChild(
        int node,
        int child )
    {
        if ( (node & TYPE_MASK) != TYPE_NODE )
        {
            return;
        }

        boolean childExists = false;

        for ( int i = 0; i < children[node & ID_MASK].length; i += 2 )
        {
            if ( children[node & ID_MASK][i] == child )
            {
                childExists = true;
            }
        }

        if ( !childExists )
        {
            return;
        }

        int length = children[node & ID_MASK].length;
        int[] shrunk = new int[length - 2];
        int j = 0;

        for ( int i = 0; i < length; i += 2 )
        {
            if ( children[node & ID_MASK][i] == child )
            {
                freeSlot( child, children[node & ID_MASK][i + 1] );
            }
            else
            {
                shrunk[j++] = children[node & ID_MASK][i];
                shrunk[j++] = children[node & ID_MASK][i + 1];
            }
        }

        children[node & ID_MASK] = shrunk;
    }


    /**
     * Allocates an instance slot for the root. render always evaluates the root at slot 0, which
     * is the slot a node gets when it had none before.
     */
    public final void setSceneRoot( int node )
    {
        if ( (node & TYPE_MASK) != TYPE_NODE )
        {
            return;
        }

        sceneRoot = node;
        allocateSubSlot( sceneRoot );
    }

    /**
     * Finds the first empty instance slot of the object, or grows its arrays by one, then fills
     * the slot with fresh buffers. A node gets a 12-float matrix. A mesh gets transformed and
     * projected vertex arrays sized like its vertices, normals sized like its normals, a flag
     * array and a 25-float corner block. Other kinds need no per-instance data and get slot 0.
     */
    private int allocateSubSlot( int node )
    {
        int index = node & ID_MASK;
        int type = node & TYPE_MASK;

        if ( type == TYPE_NODE )
        {
            int emptySlot = -1;

            for ( int i = 0; i < nodeMatrices[index].length; ++i )
            {
                if ( nodeMatrices[index][i] == null )
                {
                    emptySlot = i;
                    break;
                }
            }

            if ( emptySlot == -1 )
            {
                nodeMatrices[index] = growFloat2( nodeMatrices[index] );
                emptySlot = nodeMatrices[index].length - 1;
            }

            nodeMatrices[index][emptySlot] = new float[12];

            return emptySlot;
        }
        else if ( type == TYPE_MESH )
        {
            int emptySlot = -1;

            for ( int i = 0; i < meshVerticesTransformed[index].length; ++i )
            {
                if ( meshVerticesTransformed[index][i] == null )
                {
                    emptySlot = i;
                    break;
                }
            }

            if ( emptySlot == -1 )
            {
                // All five per-instance mesh arrays grow together, so one slot number indexes each
                // of them.
                meshVerticesTransformed[index] = growFloat2(  meshVerticesTransformed[index] );
                meshNormalsTransformed[index] = growFloat2(  meshNormalsTransformed[index] );
                meshFaceFlags[index] = growShort2(  meshFaceFlags[index] );
                meshVerticesProjected[index] = growFloat2(  meshVerticesProjected[index] );
                meshBoundsTransformed[index] = growFloat2(  meshBoundsTransformed[index] );

                emptySlot = meshVerticesTransformed[index].length - 1;
            }

            meshVerticesTransformed[index][emptySlot] = new float[meshVertices[index].length];

            if ( meshNormals[index] != null )
            {
                meshNormalsTransformed[index][emptySlot] = new float[meshNormals[index].length];
            }

            // The flag array must cover both vertex numbers and face numbers: for example, 8
            // vertices and 12 triangles give 12 shorts.
            int faceCount = Math.max( meshVertices[index].length / 3, meshIndices[index].length / 3 );
            meshFaceFlags[index][emptySlot] = new short[faceCount];
            meshVerticesProjected[index][emptySlot] = new float[meshVertices[index].length];
            meshBoundsTransformed[index][emptySlot] = new float[25];
            return emptySlot;
        }

        return 0;
    }

    /**
     * Returns the camera-space array of that instance as the last render or pick left it. It is
     * current only for instances that were not culled, or that a world-space pick has since
     * transformed.
     */
    public final float[] getMeshVertexTransformed(
        int     mesh,
        int     slot )
    {
        if ( (mesh & TYPE_MASK) != TYPE_MESH )
        {
            return null;
        }


        return meshVerticesTransformed[mesh & ID_MASK][slot];
    }

    public final float[] getMeshNormalTransformed(
        int     mesh,
        int     slot )
    {
        if ( (mesh & TYPE_MASK) != TYPE_MESH )
        {
            return null;
        }

        return meshNormalsTransformed[mesh & ID_MASK][slot];
    }

    /**
     * -1 means no material and yields zero colours and zero transparency. Any other handle copies
     * its row into the fields the shading code reads.
     */
    private void loadMaterial( int material )
    {
        if ( material == -1 )
        {
            diffuseRed = 0f;
            diffuseGreen = 0f;
            diffuseBlue = 0f;
            emissiveRed = 0f;
            emissiveGreen = 0f;
            emissiveBlue = 0f;
            materialTransparency = 0f;
            return;
        }

        float[] temp = materials[material & ID_MASK];
        diffuseRed = temp[0];
        diffuseGreen = temp[1];
        diffuseBlue = temp[2];

        emissiveRed = temp[3];
        emissiveGreen = temp[4];
        emissiveBlue = temp[5];

        materialTransparency = temp[6];
    }

    /**
     * Overwrites the view rotation and translation directly with the first 12 values. The stored
     * position at 15-17 is untouched, so a later setCameraOrientation or setCameraLookAt
     * recomputes the translation from that older position.
     */
    public final void setCameraMatrix(
        int     camera,
        float[] matrix )
    {
        if ( (camera & TYPE_MASK) != TYPE_CAMERA )
        {
            return;
        }

        System.arraycopy( matrix, 0, cameras[camera & ID_MASK], 0, 12 );
    }

    /**
     * Inverts an affine 12-float matrix using the 3x3 cofactors and determinant, writing rotation
     * then translation to out. All inputs are read into locals first, so out may be the same
     * array. For example, identity rotation with translation (1,2,3) yields identity rotation with
     * translation (-1,-2,-3).
     */
    private final void invertMatrix(
        float[] matrix,
        float[] out )
    {
        final float m0  = matrix[0], m1  = matrix[1], m2  = matrix[2];
        final float m3  = matrix[3], m4  = matrix[4], m5  = matrix[5];
        final float m6  = matrix[6], m7  = matrix[7], m8  = matrix[8];
        final float m9  = matrix[9], m10 = matrix[10],m11 = matrix[11];

        // Rotation
        final float r0 = m4 * m8 - m7 * m5;
        final float r1 = m7 * m2 - m1 * m8;
        final float r2 = m1 * m5 - m4 * m2;

        float det = m0 * r0 +
                    m3 * r1 +
                    m6 * r2;

        // singular matrix: fall back to identity
        if ( det == 0 )
        {
            out[0] = 1;
            out[1] = 0;
            out[2] = 0;
            out[3] = 0;
            out[4] = 1;
            out[5] = 0;
            out[6] = 0;
            out[7] = 0;
            out[8] = 1;
            out[9] = 0;
            out[10] = 0;
            out[11] = 0;
            return;
        }

        det = 1f / det;

        out[0] = r0 * det;
        out[1] = r1 * det;
        out[2] = r2 * det;

        final float sm0 = m0 * det;
        final float sm3 = m3 * det;
        final float sm6 = m6 * det;
        final float sm9 = m9 * det;

        out[3] =
                sm6 * m5 -
                sm3 * m8;

        out[4] =
             (
                sm0 * m8 -
                sm6 * m2
             );

        out[5] =
                sm3 * m2 -
                sm0 * m5;

        final float r6 = sm0 * m4 - m1 * sm3;
        final float r7 = sm0 * m7 - m1 * sm6;
        final float r8 = sm3 * m7 - m4 * sm6;

        final float r9  = sm3 * m10 - m4 * sm9;
        final float r10 = sm6 * m10 - m7 * sm9;
        final float r11 = sm9 * m1 - m10 * sm0;

        out[6] = r8;
        out[7] = -r7;
        out[8] = r6;

        out[9] = -(m5 * r10 - m8 * r9 + m11 * r8);
        out[10] = m2 * r10 + m8 * r11 + m11 * r7;
        out[11] = -(m2 * r9 + m5 * r11 + m11 * r6);
    }

    /**
     * The position is in the local space of the node the light hangs under; updateLight moves it
     * into camera space every frame. Directional lights ignore this call.
     */
    public final void setLightPosition(
        int     light,
        float   x,
        float   y,
        float   z )
    {
        if ( (light & TYPE_MASK) != TYPE_LIGHT )
        {
            return;
        }

        if ( lights[light & ID_MASK][0] != LIGHT_TYPE_OMNI )
        {
            return;
        }

        lights[light & ID_MASK][ 9] = x;
        lights[light & ID_MASK][10] = y;
        lights[light & ID_MASK][11] = z;
    }

    /**
     * The direction is local to the parent node and is rotated and normalised each frame, so its
     * length does not matter. lightVertex lights a vertex in proportion to its normal dotted with
     * this vector, so surfaces whose normals point the same way are lit. Omni lights ignore this
     * call.
     */
    public final void setLightDirection(
        int     light,
        float   x,
        float   y,
        float   z )
    {
        if ( (light & TYPE_MASK) != TYPE_LIGHT )
        {
            return;
        }

        if ( lights[light & ID_MASK][0] != LIGHT_TYPE_DIRECTIONAL )
        {
            return;
        }

        lights[light & ID_MASK][6] = x;
        lights[light & ID_MASK][7] = y;
        lights[light & ID_MASK][8] = z;
    }

    /**
     * renderNode calls this with the parent node's camera-space matrix, and it appends one cache
     * entry per active light. Inactive lights are skipped entirely, and the number of lights is
     * not capped because both caches double when full.
     */
    private void updateLight( int light, float[] transform )
    {
        float[] lightArray = lights[light & ID_MASK];

        if ( (int)lightArray[1] == 0 )
        {
            return;
        }

        // 0 - Type
        // 1 - Active
        // 2 - Light Red
        // 3 - Light Green
        // 4 - Light Blue
        // 5 - Intensity
        // Directional: 6..8 - Direction
        // Omni: 6..8 - Attenuation, 9..11 - Position, 12 - Range

        switch ( (int)lightArray[0] )
        {
            case LIGHT_TYPE_DIRECTIONAL:
            {
                if ( directionalLights.length == directionalLightCount )
                {
                    // Doubling allocates fresh rows for the new half, so every row exists before
                    // it is written below: 10 rows become 20 with the first 10 copied across.
                    float[][] temp = new float[directionalLightCount << 1][7];
                    System.arraycopy( directionalLights, 0, temp, 0, directionalLightCount );
                    directionalLights = temp;
                }

                float[] entry = directionalLights[directionalLightCount++];
                entry[0] = lightArray[2]; // r
                entry[1] = lightArray[3]; // g
                entry[2] = lightArray[4]; // b
                entry[3] = lightArray[5]; // intensity

                transformDirection( lightArray[6], lightArray[7], lightArray[8], transform );
                entry[4] = tx;
                entry[5] = ty;
                entry[6] = tz;
            }
            break;

            case LIGHT_TYPE_OMNI:
            {
                if ( omniLights.length == omniLightCount )
                {
                    float[][] temp = new float[omniLightCount << 1][11];
                    System.arraycopy( omniLights, 0, temp, 0, omniLightCount );
                    omniLights = temp;
                }

                float[] entry = omniLights[omniLightCount++];
                entry[0] = lightArray[2]; // r
                entry[1] = lightArray[3]; // g
                entry[2] = lightArray[4]; // b
                entry[3] = lightArray[5]; // intensity

                entry[4] = lightArray[6]; // constant
                entry[5] = lightArray[7]; // linear
                entry[6] = lightArray[8]; // quadratic

                transformPoint( lightArray[9], lightArray[10], lightArray[11], transform );

                entry[7] = tx;
                entry[8] = ty;
                entry[9] = tz;

                entry[10] = lightArray[12] * lightArray[12]; // range squared
            }
            break;
        }
    }

    /**
     * Applies the full affine matrix to every vertex regardless of visibility, and sets bounds[24]
     * to 1 to mark the instance as transformed. Input and output are separate arrays of the same
     * length.
     */
    private void transformVertices(
        float[]     vertices,
        float[]     transformed,
        float[]     transform,
        float[]     bounds )
    {
        bounds[24] = 1;

        final float
            m00 = transform[0], m01 = transform[1], m02 = transform[2],
            m10 = transform[3], m11 = transform[4], m12 = transform[5],
            m20 = transform[6], m21 = transform[7], m22 = transform[8],
            m30 = transform[9], m31 = transform[10],m32 = transform[11];

        float x, y, z;

        final int vertexLength = vertices.length;

        for ( int i = 0; i < vertexLength; i += 3 )
        {
            x = vertices[i + 0];
            y = vertices[i + 1];
            z = vertices[i + 2];

            transformed[i + 0] = x * m00 + y * m10 + z * m20 + m30;
            transformed[i + 1] = x * m01 + y * m11 + z * m21 + m31;
            transformed[i + 2] = x * m02 + y * m12 + z * m22 + m32;
        }
    }

    /**
     * Applies only the 3x3 part, so translation is ignored, then normalises the result. A zero
     * vector stays zero. The result goes to tx, ty, tz.
     */
    private void transformDirection(
        float   x,
        float   y,
        float   z,
        float[] matrix )
    {
        tx = x * matrix[0] + y * matrix[3] + z * matrix[6];
        ty = x * matrix[1] + y * matrix[4] + z * matrix[7];
        tz = x * matrix[2] + y * matrix[5] + z * matrix[8];
        double vecLen = Math.sqrt( tx * tx + ty * ty + tz * tz );

        if ( vecLen > 0 )
        {
            vecLen = 1 / vecLen;
            tx = (float) (tx * vecLen);
            ty = (float) (ty * vecLen);
            tz = (float) (tz * vecLen);
        }
    }

    /**
     * Builds the view rotation from an axis and an angle in radians. The angle is negated here and
     * negated again inside setRotationMatrix. The view translation is then recomputed from the
     * stored position, so the camera turns in place.
     */
    public final void setCameraOrientation(
        int     camera,
        float   x1,
        float   y1,
        float   z1,
        float   angle )
    {
        if ( (camera & TYPE_MASK) != TYPE_CAMERA )
        {
            return;
        }

        float[] cameraArr = cameras[camera & ID_MASK];

        setRotationMatrix( x1, y1, z1, -angle, cameraArr );

        // inverted location
        float x = cameraArr[15];
        float y = cameraArr[16];
        float z = cameraArr[17];

        cameraArr[9] =
            -x * cameraArr[0] - y *
             cameraArr[3] - z *
             cameraArr[6];

        cameraArr[10] =
            -x * cameraArr[1] - y *
            cameraArr[4] - z *
            cameraArr[7];

        cameraArr[11] =
            -x * cameraArr[2] - y *
            cameraArr[5] - z *
            cameraArr[8];
    }

    // rotation around an axis; a degenerate axis gives the identity
    private final void setRotationMatrix(
        float   x1,
        float   y1,
        float   z1,
        float   angle,
        float[] matrix )
    {
        float length = (float) Math.sqrt( x1 * x1 + y1 * y1 + z1 * z1 );

        if ( length < 1e-8 )
        {
            matrix[0] = 1;
            matrix[1] = 0;
            matrix[2] = 0;
            matrix[3] = 0;
            matrix[4] = 1;
            matrix[5] = 0;
            matrix[6] = 0;
            matrix[7] = 0;
            matrix[8] = 1;
            return;
        }
        length = 1 / length;

        // The axis is normalised first, so (0,0,2) and (0,0,1) give the same matrix. Only entries
        // 0-8 are written, which leaves the caller's translation intact.
        x1 *= length;
        y1 *= length;
        z1 *= length;

        final float sin = (float) Math.sin( -angle );
        final float cos = (float) Math.cos( -angle );
        final float oneMinusCos = 1 - cos;

        final float xz = x1 * z1;
        final float xy = x1 * y1;
        final float yz = y1 * z1;

        matrix[0] = oneMinusCos * x1 * x1 + cos;
        matrix[1] = oneMinusCos * xy - sin * z1;
        matrix[2] = oneMinusCos * xz + sin * y1;

        matrix[3] = oneMinusCos * xy + sin * z1;
        matrix[4] = oneMinusCos * y1 * y1 + cos;
        matrix[5] = oneMinusCos * yz - sin * x1;

        matrix[6] = oneMinusCos * xz - sin * y1;
        matrix[7] = oneMinusCos * yz + sin * x1;
        matrix[8] = oneMinusCos * z1 * z1 + cos;
    }

    /**
     * Turns a pixel into a camera-space ray and tests only the meshes drawn last frame; results
     * stay in camera space. The origin is the near-plane point that projects to the pixel, and a
     * point 10 units deeper fixes the direction. For example, with focal -240, near 0.1 and a
     * pixel 120 right of centre, mul is 2400 and the origin x is 0.05. At depth 10.1, x is about
     * 5.05, giving direction (5.0, 0, -10), a slope of 120/240.
     */
    public final int pick(
        int         screenX,
        int         screenY,
        float[]     hitPoint,
        int[]       hitIds,
        float[]     hitUV,
        float[]     hitNormal )
    {
        if (
            screenX < 0 ||
            screenX >= viewportWidth ||
            screenY < 0 ||
            screenY >= viewportHeight
        )
        {
            return -1;
        }

        float xOff = screenX - centerX;
        float yOff = screenY - centerY;

        // mul is the projection scale at depth -nearPlane; dividing pixel offsets by it recovers
        // camera-space x and y. y is negated because screen y grows downward.
        float mul = focalLength / -nearPlane;
        float x1 = xOff / mul;
        float y1 = -yOff / mul;

        mul = focalLength / -(nearPlane + 10);

        float tx1 = xOff / mul;

        return pick(
            x1,
            y1,
            -nearPlane,
            tx1 - x1,
            -yOff / mul - y1,
            -10,
            hitPoint,
            hitIds,
            hitUV,
            hitNormal,
            false );
    }


    /**
     * Casts a world-space ray. It is mapped into camera space with the last render's view matrix
     * and tested against every active mesh the last render reached, culled ones included. Hit
     * point and normal are mapped back to world space. Returns the mesh handle or -1. hitPoint
     * takes four floats (distance, x, y, z), hitIds two, hitUV two and hitNormal three; each may
     * be null.
     */
    public int pick(
        float       x,
        float       y,
        float       z,
        float       dRX,
        float       dRY,
        float       dRZ,
        float[]     hitPoint,
        int[]       hitIds,
        float[]     hitUV,
        float[]     hitNormal )
    {
        return pick( x, y, z, dRX, dRY, dRZ, hitPoint, hitIds, hitUV, hitNormal, true );
    }

    /**
     * Shared by both entry points and run under the object lock, so render cannot rebuild the
     * queues midway. The direction is normalised, so distances are measured along a unit direction
     * in camera space.
     */
    private int pick(
        float       rayX,
        float       rayY,
        float       rayZ,
        float       dX,
        float       dY,
        float       dZ,
        float[]     hitPoint,
        int[]       hitIds,
        float[]     hitUV,
        float[]     hitNormal,
        boolean transform )
    {
        synchronized ( this )
        {
            if ( transform )
            {
                // The origin gets the full transform; the direction gets only the rotation part.
                transformPoint( rayX, rayY, rayZ, viewMatrix );
                rayX = tx;
                rayY = ty;
                rayZ = tz;

                transformDirection( dX, dY, dZ, viewMatrix );
                dX = tx;
                dY = ty;
                dZ = tz;
            }

            pickMesh = -1;
            pickBestDistance = Float.MAX_VALUE;

            rayOriginX = rayX;
            rayOriginY = rayY;
            rayOriginZ = rayZ;

            rayDirX = dX;
            rayDirY = dY;
            rayDirZ = dZ;


            float len = (float)Math.sqrt(rayDirX*rayDirX + rayDirY*rayDirY + rayDirZ*rayDirZ);
            if ( len != 0f )
            {
                len = 1f / len;
                rayDirX *= len;
                rayDirY *= len;
                rayDirZ *= len;
            }

            if ( transform )
            {
                for ( int i = 0; i < pickQueueSize; )
                {
                    // Each pick-queue entry is four ints. The node handle and slot let testMesh
                    // transform the vertices of meshes that were culled while drawing.
                    testMesh( pickQueue[i++], pickQueue[i++], pickQueue[i++], pickQueue[i++] );
                }
            }
            else
            {
                for ( int i = 0; i < drawQueueSize;  )
                {
                    // A node of -1 tells testMesh that the vertices are already in camera space,
                    // which holds for every drawn mesh.
                    testMesh( drawQueue[i++], drawQueue[i++], -1, -1 );
                }
            }

            if ( pickMesh != -1 )
            {
                if ( hitPoint != null )
                {
                    // hitPoint[0] is the distance found in camera space, even for a world-space
                    // pick; only x, y and z are mapped back.
                    hitPoint[0] = pickBestDistance;
                    if ( transform )
                    {
                        transformPoint( pickPointX, pickPointY, pickPointZ, viewScratch );
                        hitPoint[1] = tx;
                        hitPoint[2] = ty;
                        hitPoint[3] = tz;
                    }
                    else
                    {
                        hitPoint[1] = pickPointX;
                        hitPoint[2] = pickPointY;
                        hitPoint[3] = pickPointZ;
                    }
                }

                if ( hitNormal != null )
                {
                    float vl = (float)Math.sqrt( pickNormalX * pickNormalX + pickNormalY * pickNormalY + pickNormalZ * pickNormalZ );
                    if ( vl != 0 )
                    {
                        vl = 1 / vl;
                        pickNormalX *= vl;
                        pickNormalY *= vl;
                        pickNormalZ *= vl;
                    }

                    if ( transform )
                    {
                        transformDirection( pickNormalX, pickNormalY, pickNormalZ, viewScratch );
                        hitNormal[0] = tx;
                        hitNormal[1] = ty;
                        hitNormal[2] = tz;
                    }
                    else
                    {
                        hitNormal[0] = pickNormalX;
                        hitNormal[1] = pickNormalY;
                        hitNormal[2] = pickNormalZ;
                    }
                }

                if ( hitIds != null )
                {
                    // Per-face pairs report the hit face's own material and texture; otherwise the
                    // mesh-level entries 1 and 2 of meshFlags are reported.
                    if ( meshFaceMaterials[pickMesh] == null )
                    {
                        hitIds[0] = meshFlags[pickMesh][1];
                        hitIds[1] = meshFlags[pickMesh][2];
                    }
                    else
                    {
                        hitIds[0] = meshFaceMaterials[pickMesh][pickFace << 1];
                        hitIds[1] = meshFaceMaterials[pickMesh][(pickFace << 1) + 1];
                    }
                }

                if ( hitUV != null )
                {
                    // Without texture coordinates the raw barycentric weights are returned: u
                    // weights the face's second corner and v its third.
                    if ( meshUVs[pickMesh] == null || meshUVIndices[pickMesh] == null )
                    {
                        hitUV[0] = pickU;
                        hitUV[1] = pickV;
                    }
                    else
                    {
                        int faceVertex1 = meshUVIndices[pickMesh][pickFace * 3 + 0];
                        int faceVertex2 = meshUVIndices[pickMesh][pickFace * 3 + 1];
                        int faceVertex3 = meshUVIndices[pickMesh][pickFace * 3 + 2];

                        float u1 = meshUVs[pickMesh][(faceVertex1 << 1) + 0];
                        float v1 = meshUVs[pickMesh][(faceVertex1 << 1) + 1];

                        float u2 = meshUVs[pickMesh][(faceVertex2 << 1) + 0];
                        float v2 = meshUVs[pickMesh][(faceVertex2 << 1) + 1];

                        float u3 = meshUVs[pickMesh][(faceVertex3 << 1) + 0];
                        float v3 = meshUVs[pickMesh][(faceVertex3 << 1) + 1];

                        // For example, corner u values 0, 1, 0 with weights u 0.25 and v 0.5 give
                        // 0 + 1 * 0.25 + 0 * 0.5 = 0.25.
                        hitUV[0] = u1 + (u2 - u1) * pickU + (u3 - u1) * pickV;
                        hitUV[1] = v1 + (v2 - v1) * pickU + (v3 - v1) * pickV;
                    }
                }

                // testMesh stores a bare array index, so the type byte is added to return a proper
                // handle.
                pickMesh += TYPE_MESH;
            }

            return pickMesh;
        }
    }

    /**
     * Reuses the first null row of the kind's main array, so deleted indices are handed out again,
     * or grows every array of that kind by one row. It then installs empty rows. Texture ids come
     * from the renderer, so that kind is not handled here and yields -1.
     */
    private int allocateId( int type )
    {
        if ( type == TYPE_NODE )
        {
            int emptySlot = -1;

            for ( int i = 0; i < transforms.length; ++i )
            {
                if ( transforms[i] == null )
                {
                    emptySlot = i;
                    break;
                }
            }

            if ( emptySlot == -1 )
            {
                // Node arrays grow in lockstep so that the new index is valid in all three.
                transforms = growFloat2(  transforms );
                children = growInt2(  children );
                nodeMatrices = growFloat3(  nodeMatrices );
                emptySlot = transforms.length - 1;
            }

            nodeMatrices[emptySlot] = new float[0][];
            transforms[emptySlot] = new float[12];
            children[emptySlot] = new int[0];

            return emptySlot;
        }
        else if ( type == TYPE_MATERIAL )
        {
            int emptySlot = -1;

            for ( int i = 0; i < materials.length; ++i )
            {
                if ( materials[i] == null )
                {
                    emptySlot = i;
                    break;
                }
            }

            if ( emptySlot == -1 )
            {
                materials = growFloat2( materials );
                emptySlot = materials.length - 1;
            }

            materials[emptySlot] = new float[7];

            return emptySlot;
        }
        else if ( type == TYPE_MESH )
        {
            int emptySlot = -1;

            for ( int i = 0; i < meshVertices.length; ++i )
            {
                if ( meshVertices[i] == null )
                {
                    emptySlot = i;
                    break;
                }
            }

            if ( emptySlot == -1 )
            {
                // Every per-mesh array grows together. Free indices are detected by meshVertices
                // alone, which delete clears along with the rest.
                meshVertices = growFloat2( meshVertices );
                meshIndices = growInt2( meshIndices );
                meshColors = growFloat2(  meshColors );
                meshColorIndices = growInt2( meshColorIndices );
                meshUVs = growFloat2(  meshUVs );
                meshUVIndices = growInt2(  meshUVIndices );
                meshNormals = growFloat2(  meshNormals );
                meshNormalIndices = growInt2( meshNormalIndices );
                meshFlags = growInt2( meshFlags );
                meshBounds = growFloat2( meshBounds );
                meshFaceMaterials = growInt2( meshFaceMaterials );
                meshVerticesTransformed = growFloat3( meshVerticesTransformed );
                meshNormalsTransformed = growFloat3( meshNormalsTransformed );

                meshFaceFlags = growShort3(meshFaceFlags);

                meshVerticesProjected = growFloat3( meshVerticesProjected );
                meshBoundsTransformed = growFloat3( meshBoundsTransformed );

                emptySlot = meshVertices.length - 1;
            }

            // Per-instance arrays start empty. addChild creates the instance buffers, so a mesh
            // must be attached under a node before it can be drawn.
            meshFlags[emptySlot] = new int[3];
            meshBounds[emptySlot] = new float[6];

            meshVerticesTransformed[emptySlot] = new float[0][];
            meshNormalsTransformed[emptySlot] = new float[0][];
            meshFaceFlags[emptySlot] = new short[0][];
            meshVerticesProjected[emptySlot] = new float[0][];
            meshBoundsTransformed[emptySlot] = new float[0][];

            return emptySlot;
        }
        else if ( type == TYPE_CAMERA )
        {
            int emptySlot = -1;

            for ( int i = 0; i < cameras.length; ++i )
            {
                if ( cameras[i] == null )
                {
                    emptySlot = i;
                    break;
                }
            }

            if ( emptySlot == -1 )
            {
                cameras = growFloat2( cameras );
                emptySlot = cameras.length - 1;
            }

            cameras[emptySlot] = new float[18];

            return emptySlot;
        }
        else if ( type == TYPE_LIGHT )
        {
            int emptySlot = -1;

            for ( int i = 0; i < lights.length; ++i )
            {
                if ( lights[i] == null )
                {
                    emptySlot = i;
                    break;
                }
            }

            if ( emptySlot == -1 )
            {
                lights = growFloat2( lights );
                emptySlot = lights.length - 1;
            }

            lights[emptySlot] = new float[13];
            return emptySlot;
        }
        return -1;
    }

    public void beginScene()
    {
        renderer.beginScene();
    }

    public void endScene()
    {
        renderer.endScene();
    }

    public String getAuthor()
    {
        return decodeString( "" );
    }

    /**
     * Composes two affine transforms so that applying out equals applying transformA and then
     * transformB, in row-vector order with translation at 9-11. All products go to locals before
     * out is written, which is why renderNode and setupCamera can pass an input as out. For
     * example, translations (1,0,0) then (0,2,0) give translation (1,2,0).
     */
    private void multiplyMatrices(
        float[]       transformA,
        float[]       transformB,
        float[]       out )
    {
        float m1;
        float m2;
        float m3;
        float m4;
        float m5;
        float m6;
        float m7;
        float m8;
        float m9;

        float m10;
        float m11;

        // Rotation
        float m0 = transformA[0] * transformB[0] + transformA[1] * transformB[3] + transformA[2] * transformB[6];
        m1 = transformA[0] * transformB[1] + transformA[1] * transformB[4] + transformA[2] * transformB[7];
        m2 = transformA[0] * transformB[2] + transformA[1] * transformB[5] + transformA[2] * transformB[8];

        m3 = transformA[3] * transformB[0] + transformA[4] * transformB[3] + transformA[5] * transformB[6];
        m4 = transformA[3] * transformB[1] + transformA[4] * transformB[4] + transformA[5] * transformB[7];
        m5 = transformA[3] * transformB[2] + transformA[4] * transformB[5] + transformA[5] * transformB[8];

        m6 = transformA[6] * transformB[0] + transformA[7] * transformB[3] + transformA[8] * transformB[6];
        m7 = transformA[6] * transformB[1] + transformA[7] * transformB[4] + transformA[8] * transformB[7];
        m8 = transformA[6] * transformB[2] + transformA[7] * transformB[5] + transformA[8] * transformB[8];
        // Translation
        m9 = transformA[9] * transformB[0] + transformA[10] * transformB[3] + transformA[11] * transformB[6] + transformB[9];
        m10 = transformA[9] * transformB[1] + transformA[10] * transformB[4] + transformA[11] * transformB[7] + transformB[10];
        m11 = transformA[9] * transformB[2] + transformA[10] * transformB[5] + transformA[11] * transformB[8] + transformB[11];

        out[0] = m0;
        out[1] = m1;
        out[2] = m2;

        out[3] = m3;
        out[4] = m4;
        out[5] = m5;

        out[6] = m6;
        out[7] = m7;
        out[8] = m8;

        out[9] = m9;
        out[10] = m10;
        out[11] = m11;
    }

    /**
     * Row-vector convention: the point times the 3x3 part plus the translation, written to tx, ty,
     * tz.
     */
    private void transformPoint(
        float   x,
        float   y,
        float   z,
        float[] matrix )
    {
        tx = x * matrix[0] + y * matrix[3] + z * matrix[6] + matrix[9];
        ty = x * matrix[1] + y * matrix[4] + z * matrix[7] + matrix[10];
        tz = x * matrix[2] + y * matrix[5] + z * matrix[8] + matrix[11];
    }

    /**
     * The colour multiplies the light's contribution in lightVertex and applies to both light
     * kinds.
     */
    public final void setLightColor(
        int     light,
        float   red,
        float   green,
        float   blue )
    {
        if ( (light & TYPE_MASK) != TYPE_LIGHT )
        {
            return;
        }

        lights[light & ID_MASK][ 2] = red;
        lights[light & ID_MASK][ 3] = green;
        lights[light & ID_MASK][ 4] = blue;
    }

    /**
     * Depth-first pass that composes each node's local transform with its parent's world matrix
     * into that instance's slot. When it meets the scene camera as a child, it sets up the view
     * from that parent's matrix. Meshes and lights are skipped here and handled in renderNode once
     * the view is known.
     */
    private void computeNodeMatrices(
        int     node,
        int     slot,
        float[] parentTransform )
    {
        int index = node & ID_MASK;

        multiplyMatrices( transforms[index], parentTransform, nodeMatrices[index][slot] );

        int[] childArray = children[index];
        int l = childArray.length;
        for ( int i = 0; i < l; )
        {
            switch ( childArray[i++] & TYPE_MASK )
            {
                case TYPE_NODE:
                {
                    // i has already moved past the handle, so childArray[i - 1] is the child and
                    // childArray[i++] its slot.
                    computeNodeMatrices( childArray[i - 1], childArray[i++], nodeMatrices[index][slot] );
                }
                break;

                case TYPE_CAMERA:
                {
                    // Only the camera chosen by setSceneCamera is set up. If it sits under several
                    // parents, the last one visited decides the view.
                    if ( childArray[i-1] == sceneCamera )
                    {
                        setupCamera( sceneCamera, nodeMatrices[index][slot] );
                    }
                    ++i;
                }
                break;

                default:
                {
                    ++i;
                }
                break;
            }
        }
    }

    /**
     * Projects only vertices flagged 1 by computeFaceFlags, storing screen x, y and focal/z. It
     * ORs a clip code into each vertex flag: 2 left, 4 right, 8 above, 16 below, 32 in front of
     * the near plane, 64 past the far plane. It returns true when every flagged vertex shares an
     * outside bit, and the caller then drops the mesh. With no flagged vertex (no face toward the
     * camera) the accumulator keeps all its bits, so the mesh is dropped as well.
     */
    private boolean projectVertices(
        short[]      faceFlags,
        float[]    meshVertexTransformed,
        float[]    meshVertexProjected )
    {
        final float focal = focalLength;
        final float cx = centerX;
        final float cy = centerY;
        final float w = viewportWidth;
        final float h = viewportHeight;

        float x, y, z;
        float nearNeg = -nearPlane;
        float farNeg = -farPlane;

        final int vertexCount = meshVertexTransformed.length / 3;

        int i = 0;

        // All bits start set so the first AND keeps that vertex's code unchanged.
        byte outcodes = (byte) 0xffffffff;
        byte code;

        for ( int j = 0; j < vertexCount; ++j )
        {
            if ( (faceFlags[j] & 1) != 0 )
            {
                x = meshVertexTransformed[i + 0];
                y = meshVertexTransformed[i + 1];
                z = meshVertexTransformed[i + 2];

                if ( z <= nearNeg )
                {
                    float mul = focal / z;

                    float sx = x * mul + cx;
                    float sy = -y * mul + cy;

                    // projected screen coordinates and 1/z scale
                    meshVertexProjected[i + 0] = sx;
                    meshVertexProjected[i + 1] = sy;
                    meshVertexProjected[i + 2] = mul;

                    code = 0;
                    if ( sx < 0 )
                    {
                        code |= 2;
                    }
                    else if ( sx > w )
                    {
                        code |= 4;
                    }

                    if ( sy < 0 )
                    {
                        code |= 8;
                    }
                    else if ( sy > h )
                    {
                        code |= 16;
                    }

                    if ( z < farNeg )
                    {
                        code |= 64;
                    } // far plane clip
                }
                else
                {
                    code = 32; // behind the near plane
                }

                outcodes &= code;

                // Clip bits stay on the vertex for drawMeshFaces; computeFaceFlags clears the
                // array before the next frame's pass.
                faceFlags[j] |= code;
            }
            i += 3;
        }

        if ( outcodes == 0 )
        {
            return false;
        }

        return true;
    }

    /**
     * Intensity scales both the directional dot product and the omni term in lightVertex. A value
     * of 0 removes the light's contribution while it is still cached every frame.
     */
    public final void setLightIntensity(
        int     light,
        float   intensity )
    {
        if ( (light & TYPE_MASK) != TYPE_LIGHT )
        {
            return;
        }

        lights[light & ID_MASK][5] = intensity;
    }

    /**
     * Each grow helper returns a copy one element longer whose new last element is null; callers
     * fill it afterwards.
     */
    private float[][][] growFloat3( float[][][] array )
    {
        float[][][] temp = new float[array.length + 1][][];
        System.arraycopy( array, 0, temp, 0, array.length );
        return temp;
    }

    private float[][] growFloat2(float[][] array )
    {
        float[][] temp = new float[array.length + 1][];
        System.arraycopy( array, 0, temp, 0, array.length );
        return temp;
    }

    public int[][][] grow( int[][][] array )
    {
        int[][][] temp = new int[array.length + 1][][];
        System.arraycopy( array, 0, temp, 0, array.length );
        return temp;
    }

    private int[][] growInt2( int[][] array )
    {
        int[][] temp = new int[array.length + 1][];
        System.arraycopy( array, 0, temp, 0, array.length );
        return temp;
    }

    private short[][][] growShort3( short[][][] array )
    {
        short[][][] temp = new short[array.length + 1][][];
        System.arraycopy( array, 0, temp, 0, array.length );
        return temp;
    }

    private short[][] growShort2( short[][] array )
    {
        short[][] temp = new short[array.length + 1][];
        System.arraycopy( array, 0, temp, 0, array.length );
        return temp;
    }

    /**
     * Drops one edge's instance buffers so allocateSubSlot can reuse the slot. Other edges keep
     * their slot numbers because the arrays never shrink.
     */
    private void freeSlot(
        int     node,
        int     slot )
    {
        int index = node & ID_MASK;
        int type = node & TYPE_MASK;

        if ( type == TYPE_NODE )
        {
            nodeMatrices[index][slot] = null;
        }
        else if ( type == TYPE_MESH )
        {
            meshVerticesTransformed[index][slot] = null;
            meshNormalsTransformed[index][slot] = null;
            meshFaceFlags[index][slot] = null;
            meshVerticesProjected[index][slot] = null;
            meshBoundsTransformed[index][slot] = null;
        }
    }

    /**
     * Sums light per channel: ambient, plus each directional light's intensity times the positive
     * normal-direction dot product, plus each nearby omni light. The omni dot product uses the
     * unnormalised vector from light to vertex, and dividing by the distance normalises it;
     * attenuation above 1 divides once more. For example, distance 2 with terms 1, 1, 0 gives
     * attenuation 3, so the dot product is divided by 6. The colour at 6-8 is multiplied by the
     * sum and emissive is added.
     */
    private final void lightVertex(
        float[]       normals,
        int             normalsIndex,
        float[]       vertex )
    {
        float red = ambientRed;
        float green = ambientGreen;
        float blue = ambientBlue;

        // Normal indices count triples, so the index is tripled: index 4 starts at float 12.
        normalsIndex += (normalsIndex << 1);

        float nx = normals[normalsIndex++];
        float ny = normals[normalsIndex++];
        float nz = normals[normalsIndex++];


        int i;
        float[] light;

        for ( i = directionalLightCount; --i >= 0; )
        {
            light = directionalLights[i];
            float intensity = light[3] * (nx * light[4] + ny * light[5] + nz * light[6]);

            if ( intensity > 0 )
            {
                red += light[0] * intensity;
                green += light[1] * intensity;
                blue += light[2] * intensity;
            }
        }


        for ( i = nearbyLightCount; --i >= 0; )
        {
            light = nearbyLights[i];

            float vertexDX = vertex[0] - light[7];
            float vertexDY = vertex[1] - light[8];
            float vertexDZ = vertex[2] - light[9];

            float intensity = light[3] * (nx * vertexDX + ny * vertexDY + nz * vertexDZ);
            if ( intensity > 0 )
            {
                float distanceSquare =
                    vertexDX * vertexDX +
                        vertexDY * vertexDY +
                        vertexDZ * vertexDZ;

                // skip a zero distance to avoid dividing by zero
                if ( distanceSquare != 0 )
                {
                    // Vertices beyond the light's range squared get nothing from this light.
                    if ( distanceSquare > light[10] )
                    {
                        continue;
                    }

                    float distance = (float) Math.sqrt( distanceSquare );
                    float attenuation = light[4] + light[5] * distance + light[6] * distanceSquare;

                    if ( attenuation > 1 )
                    {
                        intensity /= attenuation * distance;
                    }
                    else
                    {
                        intensity /= distance;
                    }

                    red += light[0] * intensity;
                    green += light[1] * intensity;
                    blue += light[2] * intensity;
                }
            }
        }

        vertex[6] = vertex[6] * red + emissiveRed;
        vertex[7] = vertex[7] * green + emissiveGreen;
        vertex[8] = vertex[8] * blue + emissiveBlue;
    }

    /**
     * Accepts a texture handle, or -1 to remove the texture. drawMeshFaces uses the texture only
     * when the mesh also has texture coordinates.
     */
    public final void setMeshTexture(
        int     mesh,
        int     texture )
    {
        if ( (mesh & TYPE_MASK) != TYPE_MESH )
        {
            return;
        }

        if ( ( (texture & TYPE_MASK) != TYPE_TEXTURE ) && texture != -1 )
        {
            return;
        }

        meshFlags[mesh & ID_MASK][2] = texture;
    }

    /**
     * -1 removes the material. A material makes drawMeshFaces shade the mesh, and a transparency
     * above 0 moves the mesh to the back of the draw queue.
     */
    public final void setMeshMaterial(
        int     mesh,
        int     material )
    {
        if ( (mesh & TYPE_MASK) != TYPE_MESH )
        {
            return;
        }

        if ( ( (material & TYPE_MASK) != TYPE_MATERIAL ) && material != -1 )
        {
            return;
        }

        meshFlags[mesh & ID_MASK][1] = material;
    }

    /**
     * queueMesh skips inactive meshes, so they are neither drawn nor pickable.
     */
    public final void setMeshActive(
        int     mesh,
        boolean active )
    {
        if ( (mesh & TYPE_MASK) != TYPE_MESH )
        {
            return;
        }

        meshFlags[mesh & ID_MASK][0] = active ? 1 : 0;
    }

    /**
     * updateLight skips inactive lights, so they add nothing to any vertex.
     */
    public final void setLightActive(
        int     light,
        boolean active )
    {
        if ( (light & TYPE_MASK) != TYPE_LIGHT )
        {
            return;
        }

        lights[light & ID_MASK][1] = active ? 1 : 0;
    }

    /**
     * Draws one queued instance. It gathers the instance buffers, picks the omni lights near its
     * box, and loads the mesh-level material and render state. Then, for each front-facing face
     * not wholly outside one plane, it fills the three scratch vertices and calls
     * renderer.drawFace. Render state is sent once per mesh, and again per face only when per-face
     * materials exist.
     */
    private void drawMeshFaces( int mesh, int slot )
    {
        int meshIndex = mesh & ID_MASK;
        float[] meshVertexTransformed = meshVerticesTransformed[meshIndex][slot];

        int[] indices = meshIndices[meshIndex];

        float[] meshUV = meshUVs[meshIndex];
        int[] meshUVIndex = meshUVIndices[meshIndex];
        float[] meshColor = meshColors[meshIndex];
        int[] meshColorIndex = meshColorIndices[meshIndex];

        float[] meshNormalTransformed = meshNormalsTransformed[meshIndex][slot];
        int[] meshNormalIndex = meshNormalIndices[meshIndex];
        float[] meshVertexProjected = meshVerticesProjected[meshIndex][slot];
        short[] faceFlags = meshFaceFlags[meshIndex][slot];
        int[] faceMaterials = meshFaceMaterials[meshIndex];

        int faceCount = meshIndices[meshIndex].length / 3;

        collectNearbyLights( meshBoundsTransformed[meshIndex][slot] );

        int texture;
        int material;

        if ( meshFlags[meshIndex][2] != -1 && meshUV != null )
        {
            texture = meshFlags[meshIndex][2] & ID_MASK;
        }
        else
        {
            texture = -1;
        }

        material = meshFlags[meshIndex][1];

        loadMaterial( material );

        boolean hasVertexColors = meshColor != null;


        // Shading runs when there is a material or vertex colours. The non-short-circuit |
        // evaluates both sides but gives the same result as ||.
        boolean advancedLight = material != -1 | hasVertexColors;

        renderer.setRenderState( texture, advancedLight, materialTransparency );

        int colorIndex;
        int meshVertexIndex0, meshVertexIndex1, meshVertexIndex2;
        int flags;
        // triangleIndexIndex starts at -3 so that the first increment makes it 0. It therefore
        // stays equal to 3 * faceIndex even when faces are skipped.
        for ( int faceIndex = 0, triangleIndexIndex = -3; faceIndex < faceCount; ++faceIndex )
        {
            triangleIndexIndex += 3;

            // computeFaceFlags sets 0x80 for faces pointing toward the camera, so back faces are
            // never drawn.
            if ( (faceFlags[faceIndex] & 0x80/*INFRONT*/) == 0 )
            {
                continue;
            }

            meshVertexIndex0 = indices[triangleIndexIndex + 0];
            meshVertexIndex1 = indices[triangleIndexIndex + 1];
            meshVertexIndex2 = indices[triangleIndexIndex + 2];

            // skip faces whose vertices all lie outside the same clip plane
            if ( (faceFlags[meshVertexIndex0] & faceFlags[meshVertexIndex1] &
                  faceFlags[meshVertexIndex2] & 0x3e) != 0 )
            {
                continue;
            }

            // The renderer receives the OR of the three corners' flags, so a single corner outside
            // a plane is enough to set that bit.
            flags = faceFlags[meshVertexIndex0];
            flags |= faceFlags[meshVertexIndex1];
            flags |= faceFlags[meshVertexIndex2];

            // Vertex numbers become float offsets: vertex 5 starts at float 15.
            meshVertexIndex0 = (meshVertexIndex0 << 1) + meshVertexIndex0;
            meshVertexIndex1 = (meshVertexIndex1 << 1) + meshVertexIndex1;
            meshVertexIndex2 = (meshVertexIndex2 << 1) + meshVertexIndex2;

            if ( faceMaterials != null )
            {
                int pairIndex = faceIndex << 1;

                // The face's own material and texture replace the mesh-level ones for this face. A
                // texture of -1 draws the face without a texture.
                material = faceMaterials[pairIndex++];
                texture = faceMaterials[pairIndex];


                if ( texture != -1 )
                {
                    texture &= ID_MASK;
                }

                advancedLight = material != -1 | hasVertexColors;

                loadMaterial( material );

                renderer.setRenderState( texture, advancedLight, materialTransparency );
            }

            float[]  vertexA = scratchTriangle[0];
            float[]  vertexB          = scratchTriangle[1];
            float[]  vertexC    = scratchTriangle[2];

            System.arraycopy( meshVertexTransformed, meshVertexIndex0, vertexA, 0, 3 );
            System.arraycopy( meshVertexTransformed, meshVertexIndex1, vertexB, 0, 3 );
            System.arraycopy( meshVertexTransformed, meshVertexIndex2, vertexC, 0, 3 );

            // Copy projected screen coordinates
            System.arraycopy( meshVertexProjected, meshVertexIndex0, vertexA, 3, 3 );
            System.arraycopy( meshVertexProjected, meshVertexIndex1, vertexB, 3, 3 );
            System.arraycopy( meshVertexProjected, meshVertexIndex2, vertexC, 3, 3 );

            // UV indices count pairs, so the shift finds the float offset: index 3 starts at float
            // 6.
            if ( texture != -1 )
            {
                System.arraycopy( meshUV, meshUVIndex[triangleIndexIndex + 0] << 1, vertexA, 9, 2 );
                System.arraycopy( meshUV, meshUVIndex[triangleIndexIndex + 1] << 1, vertexB, 9, 2 );
                System.arraycopy( meshUV, meshUVIndex[triangleIndexIndex + 2] << 1, vertexC, 9, 2 );
            }

            if ( advancedLight )
            {
                if ( hasVertexColors )
                {
                    // use vertex colors
                    colorIndex = meshColorIndex[triangleIndexIndex + 0];
                    // Colour indices count triples: index 2 starts at float 6.
                    System.arraycopy( meshColor, colorIndex + (colorIndex << 1), vertexA, 6, 3 );

                    colorIndex = meshColorIndex[triangleIndexIndex + 1];
                    System.arraycopy( meshColor, colorIndex + (colorIndex << 1), vertexB, 6, 3 );

                    colorIndex = meshColorIndex[triangleIndexIndex + 2];
                    System.arraycopy( meshColor, colorIndex + (colorIndex << 1), vertexC, 6, 3 );
                }
                else
                {
                    if ( material != -1 )
                    {
                        vertexA[6] = diffuseRed;
                        vertexB[6] = diffuseRed;
                        vertexC[6] = diffuseRed;

                        vertexA[7] = diffuseGreen;
                        vertexB[7] = diffuseGreen;
                        vertexC[7] = diffuseGreen;

                        vertexA[8] = diffuseBlue;
                        vertexB[8] = diffuseBlue;
                        vertexC[8] = diffuseBlue;
                    }
                    else
                    {
                        vertexA[6] = vertexC[6] = vertexB[6] = 1f;
                        vertexA[7] = vertexC[7] = vertexB[7] = 1f;
                        vertexA[8] = vertexC[8] = vertexB[8] = 1f;
                    }
                }

                // Without normals no light is summed and no emissive is added, so the base colour
                // goes straight to the brighten step.
                if ( meshNormalTransformed != null )
                {
                    lightVertex( meshNormalTransformed, meshNormalIndex[triangleIndexIndex + 0], vertexA );
                    lightVertex( meshNormalTransformed, meshNormalIndex[triangleIndexIndex + 1], vertexB );
                    lightVertex( meshNormalTransformed, meshNormalIndex[triangleIndexIndex + 2], vertexC );
                }

                // brighten slightly, clamping near-full channels to full intensity
                {
                    // For example, 0.5 becomes 0.509, while 0.995 and 1.4 both become 1.
                    float a = 0.009f;
                    if ( vertexA[6] < 0.99f )
                    {
                        vertexA[6] += a;
                    }
                    else
                    {
                        vertexA[6] = 1f;
                    }

                    if ( vertexA[7] < 0.99f )
                    {
                        vertexA[7] += a;
                    }
                    else
                    {
                        vertexA[7] = 1f;
                    }

                    if ( vertexA[8] < 0.99f )
                    {
                        vertexA[8] += a;
                    }
                    else
                    {
                        vertexA[8] = 1f;
                    }

                    if ( vertexB[6] < 0.99f )
                    {
                        vertexB[6] += a;
                    }
                    else
                    {
                        vertexB[6] = 1f;
                    }

                    if ( vertexB[7] < 0.99f )
                    {
                        vertexB[7] += a;
                    }
                    else
                    {
                        vertexB[7] = 1f;
                    }

                    if ( vertexB[8] < 0.99f )
                    {
                        vertexB[8] += a;
                    }
                    else
                    {
                        vertexB[8] = 1f;
                    }

                    if ( vertexC[6] < 0.99f )
                    {
                        vertexC[6] += a;
                    }
                    else
                    {
                        vertexC[6] = 1f;
                    }

                    if ( vertexC[7] < 0.99f )
                    {
                        vertexC[7] += a;
                    }
                    else
                    {
                        vertexC[7] = 1f;
                    }

                    if ( vertexC[8] < 0.99f )
                    {
                        vertexC[8] += a;
                    }
                    else
                    {
                        vertexC[8] = 1f;
                    }
                }

            }

            renderer.drawFace( vertexA, vertexB, vertexC, flags );

        }
    }

    /**
     * Intersects the ray with the triangle's plane, then solves hit = p1 + u * (p2 - p1) + v * (p3
     * - p1), accepting u and v in [0, 1] with u + v <= 1. Rays parallel to the plane and hits
     * behind the origin are rejected. Both sides count because the determinant's sign is not
     * checked. On success the hit point, weights and unnormalised face normal go to the hit
     * fields. The parameters shadow the ray fields of the same names.
     */
    private boolean rayTriangleHit(
        float   rayOriginX,
        float   rayOriginY,
        float   rayOriginZ,
        float   rayDirX,
        float   rayDirY,
        float   rayDirZ,
        float   x1,
        float   y1,
        float   z1,
        float   x2,
        float   y2,
        float   z2,
        float   x3,
        float   y3,
        float   z3 )
    {
        // check if a ray intersects a triangle, if so calculate data :

        float ex1 = x2 - x1;
        float ey1 = y2 - y1;
        float ez1 = z2 - z1;

        float ex2 = x3 - x1;
        float ey2 = y3 - y1;
        float ez2 = z3 - z1;

        // triangle normal
        float nx = ey1 * ez2 - ez1 * ey2;
        float ny = ez1 * ex2 - ex1 * ez2;
        float nz = ex1 * ey2 - ey1 * ex2;

        float determinant = rayDirX * nx + rayDirY * ny + rayDirZ * nz;

        float baryU;
        if ( determinant == 0 )
        {
            return false;
        }

        // For example, origin (0,0,0), direction (0,0,-1) and a triangle at z = -5 with normal
        // (0,0,1) give determinant -1 and distance -5 / -1 = 5.
        hitDistance = ( (x1 - rayOriginX) * nx + (y1 - rayOriginY) * ny + (z1 - rayOriginZ) * nz) / determinant;

        if ( hitDistance < 0 )
        {
            return false;
        }

        hitX = rayOriginX + rayDirX * hitDistance;
        hitY = rayOriginY + rayDirY * hitDistance;
        hitZ = rayOriginZ + rayDirZ * hitDistance;

        float baryV;
        // v is solved in a 2D projection of the triangle. If the projection onto xy collapses to a
        // line, xz is tried, then yz.
        determinant = ey2 * ex1 - ex2 * ey1;
        if ( determinant != 0 )
        {
            baryV = (( hitY  - y1) * ex1 - ( hitX  - x1) * ey1  ) /  determinant;
        }
        else
        {
            determinant = ez2 * ex1 - ex2 * ez1;
            if ( determinant != 0 )
            {
                baryV = (( hitZ  - z1) * ex1 - ( hitX  - x1) * ez1  ) /  determinant;
            }
            else
            {
                baryV = (( hitZ  - z1) * ey1 - ( hitY  - y1) * ez1  ) /  (ez2 * ey1 - ey2 * ez1);
            }
        }

        if ( baryV < 0 || baryV > 1 )
        {
            return false;
        }

        // u comes from the first nonzero component of the first edge, reusing v.
        if ( ex1 != 0 )
        {
            baryU = ( hitX - x1 - baryV * ex2 ) / ex1;
        }
        else if ( ey1 != 0 )
        {
            baryU =
                (
                    (
                        hitY -
                        y1
                    ) -
                    baryV * ey2
                ) / ey1;
        }
        else
        {
            baryU =
                (
                    (
                        hitZ -
                        z1
                    ) -
                    baryV * ez2
                ) / ez1;
        }

        if ( baryU < 0 || baryU > 1 )
        {
            return false;
        }

        // Together with the range checks above, this keeps the point inside the triangle rather
        // than the parallelogram spanned by its edges.
        if ( baryV + baryU > 1 )
        {
            return false;
        }

        hitBaryU = baryU;
        hitBaryV = baryV;

        hitNormalX = nx;
        hitNormalY = ny;
        hitNormalZ = nz;

        return true;
    }

    /**
     * Tests one instance against the current ray. The box triangles reject misses cheaply, then
     * every triangle is tested, and the nearest hit across all meshes tested in this pick is kept
     * in the pick fields.
     */
    private void testMesh( int mesh, int slot, int transformNode, int transformSlot )
    {
        int meshIdx = mesh & ID_MASK;

        float[] bounds = meshBoundsTransformed[meshIdx][slot];

        // test the twelve triangles of the transformed bounding box first
        boolean hit = rayTriangleHit( rayOriginX, rayOriginY, rayOriginZ, rayDirX, rayDirY, rayDirZ, bounds[ 6], bounds[ 7], bounds[ 8], bounds[ 0], bounds[ 1], bounds[ 2], bounds[ 3], bounds[ 4], bounds[ 5] );
        hit |= rayTriangleHit( rayOriginX, rayOriginY, rayOriginZ, rayDirX, rayDirY, rayDirZ, bounds[ 6], bounds[ 7], bounds[ 8], bounds[ 3], bounds[ 4], bounds[ 5], bounds[ 9], bounds[10], bounds[11] );
        hit |= rayTriangleHit( rayOriginX, rayOriginY, rayOriginZ, rayDirX, rayDirY, rayDirZ, bounds[ 0], bounds[ 1], bounds[ 2], bounds[15], bounds[16], bounds[17], bounds[ 3], bounds[ 4], bounds[ 5] );
        hit |= rayTriangleHit( rayOriginX, rayOriginY, rayOriginZ, rayDirX, rayDirY, rayDirZ, bounds[ 0], bounds[ 1], bounds[ 2], bounds[12], bounds[13], bounds[14], bounds[15], bounds[16], bounds[17] );
        hit |= rayTriangleHit( rayOriginX, rayOriginY, rayOriginZ, rayDirX, rayDirY, rayDirZ, bounds[ 0], bounds[ 1], bounds[ 2], bounds[ 6], bounds[ 7], bounds[ 8], bounds[18], bounds[19], bounds[20] );
        hit |= rayTriangleHit( rayOriginX, rayOriginY, rayOriginZ, rayDirX, rayDirY, rayDirZ, bounds[18], bounds[19], bounds[20], bounds[12], bounds[13], bounds[14], bounds[ 0], bounds[ 1], bounds[ 2] );
        hit |= rayTriangleHit( rayOriginX, rayOriginY, rayOriginZ, rayDirX, rayDirY, rayDirZ, bounds[ 9], bounds[10], bounds[11], bounds[ 3], bounds[ 4], bounds[ 5], bounds[15], bounds[16], bounds[17] );
        hit |= rayTriangleHit( rayOriginX, rayOriginY, rayOriginZ, rayDirX, rayDirY, rayDirZ, bounds[ 9], bounds[10], bounds[11], bounds[15], bounds[16], bounds[17], bounds[21], bounds[22], bounds[23] );
        hit |= rayTriangleHit( rayOriginX, rayOriginY, rayOriginZ, rayDirX, rayDirY, rayDirZ, bounds[ 6], bounds[ 7], bounds[ 8], bounds[ 9], bounds[10], bounds[11], bounds[21], bounds[22], bounds[23] );
        hit |= rayTriangleHit( rayOriginX, rayOriginY, rayOriginZ, rayDirX, rayDirY, rayDirZ, bounds[ 6], bounds[ 7], bounds[ 8], bounds[21], bounds[22], bounds[23], bounds[18], bounds[19], bounds[20] );
        hit |= rayTriangleHit( rayOriginX, rayOriginY, rayOriginZ, rayDirX, rayDirY, rayDirZ, bounds[21], bounds[22], bounds[23], bounds[15], bounds[16], bounds[17], bounds[12], bounds[13], bounds[14] );
        hit |= rayTriangleHit( rayOriginX, rayOriginY, rayOriginZ, rayDirX, rayDirY, rayDirZ, bounds[21], bounds[22], bounds[23], bounds[12], bounds[13], bounds[14], bounds[18], bounds[19], bounds[20] );

        if ( !hit )
        {
            return;
        }

        // vertices were not transformed during drawing, transform them now
        if ( bounds[24] == 0 & transformNode != -1 )
        {
            transformVertices(
                meshVertices[meshIdx],
                meshVerticesTransformed[meshIdx][slot],
                nodeMatrices[transformNode & ID_MASK][transformSlot], bounds );
        }

        int[] indices = meshIndices[meshIdx];
        float[] vertices = meshVerticesTransformed[meshIdx][slot];

        int indexCount = indices.length;

        for ( int faceIndex = 0; faceIndex < indexCount ;)
        {
            int vertexA = indices[faceIndex++];
            int vertexB = indices[faceIndex++];
            int vertexC = indices[faceIndex++];

            vertexA = (vertexA << 1) + vertexA;
            vertexB = (vertexB << 1) + vertexB;
            vertexC = (vertexC << 1) + vertexC;

            if ( rayTriangleHit( rayOriginX, rayOriginY, rayOriginZ, rayDirX, rayDirY, rayDirZ, vertices[vertexA  ], vertices[vertexA + 1], vertices[vertexA + 2],
                                                                                                 vertices[vertexB  ], vertices[vertexB + 1], vertices[vertexB + 2],
                                                                                                 vertices[vertexC  ], vertices[vertexC + 1], vertices[vertexC + 2] )
                 && hitDistance >= 0 && hitDistance < pickBestDistance )
            {
                pickMesh = meshIdx;
                pickBestDistance = hitDistance;
                pickPointX = hitX;
                pickPointY = hitY;
                pickPointZ = hitZ;
                pickU = hitBaryU;
                pickV = hitBaryV;
                pickNormalX = hitNormalX;
                pickNormalY = hitNormalY;
                pickNormalZ = hitNormalZ;

                // faceIndex has already moved past the three indices, so the face number is
                // (faceIndex - 3) / 3. After the first triangle faceIndex is 3, giving face 0.
                pickFace = ( faceIndex - 3 ) / 3;
            }
        }
    }

    /**
     * The angle is in degrees and clamped to 0.1..179, because setupCamera takes the tangent of
     * half of it, which grows without bound toward 180.
     */
    public final void setCameraFov(
        int     camera,
        float   fieldOfView )
    {
        if ( (camera & TYPE_MASK) != TYPE_CAMERA )
        {
            return;
        }

        if ( fieldOfView > 179 )
        {
            fieldOfView = 179;
        }
        else if ( fieldOfView < .1f )
        {
            fieldOfView = .1f;
        }

        cameras[camera & ID_MASK][12] = fieldOfView;
    }

    /**
     * A new node starts with an identity local transform and no children. It is not part of the
     * tree until setSceneRoot or addChild places it.
     */
    public final int createTransform()
    {
        int index = allocateId( TYPE_NODE );

        float[] transform = transforms[index];

        transform[0] = 1;
        transform[1] = 0;
        transform[2] = 0;
        transform[3] = 0;
        transform[4] = 1;
        transform[5] = 0;
        transform[6] = 0;
        transform[7] = 0;
        transform[8] = 1;
        transform[9] = 0;
        transform[10] = 0;
        transform[11] = 0;

        children[index] = new int[0];

        return TYPE_NODE + index;
    }

    /**
     * Copies the near and far planes, derives the focal length and reports the perspective to the
     * renderer. It then builds viewMatrix as the inverse of the camera parent's world matrix
     * followed by the camera's own view matrix.
     */
    private void setupCamera(
        int     camera,
        float[] parentTransform )
    {
        float[] cameraArray = cameras[camera & ID_MASK];

        nearPlane = cameraArray[13];

        float far = cameraArray[14];

        // A far value of exactly -1, the createCamera default, selects 10000.
        if ( far == -1 )
        {
            farPlane = 10000;
        }
        else
        {
            farPlane = far;
        }

        // Active fog overrides the camera's far value, including an explicit one.
        if ( fogActive )
        {
            farPlane = fogEnd;
        }

        // The focal length is -(height / 2) / tan(fov / 2). Height 480 and fov 90 give -240, so a
        // point at z = -10 has scale 24 and moves 24 pixels from the centre per camera unit.
        focalLength = -(viewportHeight >> 1) / (float) Math.tan( (Math.PI * cameraArray[12]) / 360 );

        renderer.setPerspective( cameraArray[12], focalLength, nearPlane, farPlane );

        // The camera matrix is copied in first, then prefixed with the inverse parent transform;
        // multiplyMatrices allows its output to be one of its inputs.
        System.arraycopy( cameraArray, 0, viewMatrix, 0, 12 );
        invertMatrix( parentTransform, viewScratch );
        multiplyMatrices( viewScratch, viewMatrix, viewMatrix );

        // inverse view matrix, used to map pick results back
        invertMatrix( viewMatrix, viewScratch );
    }

    /**
     * The renderer owns textures; this only tags the renderer's id with the texture type, so the
     * id has to fit in the low 24 bits.
     */
    public final int createTexture()
    {
        return renderer.createTexture() | TYPE_TEXTURE;
    }

    /**
     * Camera rows hold 18 floats: view rotation 0-8, view translation 9-11, field of view in
     * degrees 12, near 13, far 14 (-1 meaning 10000) and position 15-17. The defaults place the
     * camera at (0,0,10) looking down -z with a 48 degree view.
     */
    public final int createCamera()
    {
        int index = allocateId( TYPE_CAMERA );

        cameras[index][0] = 1;
        cameras[index][1] = 0;
        cameras[index][2] = 0;
        cameras[index][3] = 0;
        cameras[index][4] = 1;
        cameras[index][5] = 0;
        cameras[index][6] = 0;
        cameras[index][7] = 0;
        cameras[index][8] = 1;
        cameras[index][9] = 0;
        cameras[index][10] = 0;
        cameras[index][11] = -10;

        cameras[index][12] = 48;

        cameras[index][13] = .1f;
        cameras[index][14] = -1f;

        cameras[index][15] = 0;
        cameras[index][16] = 0;
        cameras[index][17] = 10;

        return TYPE_CAMERA + index;
    }

    /**
     * Ambient colour is applied in lightVertex, so it affects only faces of meshes that have
     * normals and are shaded.
     */
    public void setAmbientColor( float red, float green, float blue )
    {
        ambientRed = red;
        ambientGreen = green;
        ambientBlue = blue;
    }

    /**
     * Fills the shared defaults: active, white, intensity 1. Directional lights point along -z.
     * Omni lights get attenuation 1, 0, 0, sit at the parent's origin and reach 100 units.
     */
    private int createLight( int type )
    {
        int index = allocateId( TYPE_LIGHT );

        float[] light = lights[index];

        light[0] = type;        // Type

        light[1] = 1;        // Active

        light[2] = 1;        // Red
        light[3] = 1;        // Green
        light[4] = 1;        // Blue
        light[5] = 1;        // Intensity

        switch ( type )
        {
            case LIGHT_TYPE_DIRECTIONAL: // Directional

                light[6] = 0;
                light[7] = 0;
                light[8] = -1;
                break;

            case LIGHT_TYPE_OMNI: // Point

                light[6] = 1;
                light[7] = 0;
                light[8] = 0;

                light[9] = 0;
                light[10] = 0;
                light[11] = 0;

                light[12] = 100;
                break;
        }

        return TYPE_LIGHT + index;
    }

    public final int createLightDirectional()
    {
        return createLight( LIGHT_TYPE_DIRECTIONAL );
    }

    public final int createLightOmni()
    {
        return createLight( LIGHT_TYPE_OMNI );
    }

    /**
     * All values start at zero, so a lit face using a new material comes out black, 0.009 after
     * brightening, until setMaterialDiffuse or setMaterialEmissive is called.
     */
    public final int createMaterial()
    {
        int index = allocateId( TYPE_MATERIAL );

        materials[index][0] = 0;
        materials[index][1] = 0;
        materials[index][2] = 0;

        materials[index][3] = 0;
        materials[index][4] = 0;
        materials[index][5] = 0;

        materials[index][6] = 0;

        return TYPE_MATERIAL + index;
    }

    /**
     * Drops every object and resets the root and camera. New handles restart at index 0, so
     * handles kept from before may name new objects. The renderer and its textures are not touched
     * here.
     */
    public void clearScene()
    {
        transforms = new float[0][];
        children = new int[0][];
        nodeMatrices = new float[0][][];

        // Material
        materials = new float[0][];

        // Mesh
        meshVertices = new float[0][];
        meshIndices = new int[0][];
        meshColors = new float[0][];
        meshColorIndices = new int[0][];
        meshUVs = new float[0][];
        meshUVIndices = new int[0][];
        meshNormals = new float[0][];
        meshNormalIndices = new int[0][];
        meshFlags = new int[0][];
        meshBounds = new float[0][];
        meshFaceMaterials = new int[0][];
        meshVerticesTransformed = new float[0][][];
        meshNormalsTransformed = new float[0][][];

        meshFaceFlags = new short[0][][];

        meshVerticesProjected = new float[0][][];
        meshBoundsTransformed = new float[0][][];

        // Camera
        cameras = new float[0][];

        // Light
        lights = new float[0][];

        // The light caches start with ten rows and double as needed in updateLight.
        directionalLights = new float[10][7];
        omniLights = new float[10][11];

        drawQueue = new int[2000];
        pickQueue = new int[4000];

        sceneRoot = -1;
        sceneCamera = -1;

        drawQueueSize = 0;
        directionalLightCount = 0;
        omniLightCount = 0;
        pickQueueSize = 0;

        // Asks the JVM to collect the old tables; the JVM may ignore the request.
        System.gc();
    }

    /**
     * Releases an object's rows so allocateId can reuse the index; deleting a texture is passed on
     * to the renderer. Parent child lists are not updated here.
     */
    public final void delete( int object )
    {
        int index = object & ID_MASK;
        switch ( object & TYPE_MASK )
        {
            case TYPE_NODE:
            {
                transforms[index] = null;
                children[index] = null;
                nodeMatrices[index] = null;
            }
            break;

            case TYPE_MATERIAL:
            {
                materials[index] = null;
            }
            break;

            case TYPE_TEXTURE:
            {
                renderer.deleteTexture( index );
            }
            break;

            case TYPE_MESH:
            {
                meshVertices[index] = null;
                meshIndices[index] = null;
                meshColors[index] = null;
                meshColorIndices[index] = null;
                meshUVs[index] = null;
                meshUVIndices[index] = null;
                meshNormals[index] = null;
                meshNormalIndices[index] = null;
                meshFlags[index] = null;
                meshBounds[index] = null;
                meshFaceMaterials[index] = null;
                meshVerticesTransformed[index] = null;
                meshNormalsTransformed[index] = null;

                meshFaceFlags[index] = null;

                meshVerticesProjected[index] = null;
                meshBoundsTransformed[index] = null;
            }
            break;

            case TYPE_LIGHT:
            {
                lights[index] = null;
            }
            break;

            case TYPE_CAMERA:
            {
                cameras[index] = null;
            }
            break;
        }
    }

    /**
     * Copies 12 floats: rows 0-2, 3-5 and 6-8 are the images of the x, y and z axes, and 9-11 the
     * translation. The change takes effect at the next render.
     */
    public final void setTransformMatrix(
        int     transform,
        float[] matrix )
    {
        if ( (transform & TYPE_MASK) != TYPE_NODE )
        {
            return;
        }

        System.arraycopy( matrix, 0, transforms[transform & ID_MASK], 0, 12 );
    }

    /**
     * Growing to omniLightCount guarantees room for every omni light. Each continue stops the
     * corner tests once a light is kept, so no light is added twice. Light positions and box
     * corners are both in camera space.
     */
    private void collectNearbyLights( float[] bounds )
    {
        int i;
        float[] light;
        float temp,temp2, temp3;

        if ( nearbyLights.length < omniLightCount )
        {
            nearbyLights = new float[omniLightCount][];
        }

        nearbyLightCount = 0;

        for ( i = omniLightCount; --i >= 0; )
        {
            light = omniLights[i];

            float lightX = light[7];
            float lightY = light[8];
            float lightZ = light[9];
            float lightRSq = light[10];

            // a light is near when any bounding box corner lies within its range
            if ( lightRSq > (( temp = bounds[0] - lightX ) * temp + ( temp2 = bounds[1] - lightY )*temp2 + (temp3 = bounds[2] - lightZ) * temp3))
            {
                nearbyLights[nearbyLightCount++] = light;
                continue;
            }
            if ( lightRSq > (( temp = bounds[3] - lightX ) * temp + ( temp2 = bounds[4] - lightY )*temp2 + (temp3 = bounds[5] - lightZ) * temp3))
            {
                nearbyLights[nearbyLightCount++] = light;
                continue;
            }
            if ( lightRSq > (( temp = bounds[6] - lightX ) * temp + ( temp2 = bounds[7] - lightY )*temp2 + (temp3 = bounds[8] - lightZ) * temp3))
            {
                nearbyLights[nearbyLightCount++] = light;
                continue;
            }
            if ( lightRSq > (( temp = bounds[9] - lightX ) * temp + ( temp2 = bounds[10] - lightY )*temp2 + (temp3 = bounds[11] - lightZ) * temp3))
            {
                nearbyLights[nearbyLightCount++] = light;
                continue;
            }
            if ( lightRSq > (( temp = bounds[12] - lightX ) * temp + ( temp2 = bounds[13] - lightY )*temp2 + (temp3 = bounds[14] - lightZ) * temp3))
            {
                nearbyLights[nearbyLightCount++] = light;
                continue;
            }
            if ( lightRSq > (( temp = bounds[15] - lightX ) * temp + ( temp2 = bounds[16] - lightY )*temp2 + (temp3 = bounds[17] - lightZ) * temp3))
            {
                nearbyLights[nearbyLightCount++] = light;
                continue;
            }
            if ( lightRSq > (( temp = bounds[18] - lightX ) * temp + ( temp2 = bounds[19] - lightY )*temp2 + (temp3 = bounds[20] - lightZ) * temp3))
            {
                nearbyLights[nearbyLightCount++] = light;
                continue;
            }
            if ( lightRSq > (( temp = bounds[21] - lightX ) * temp + ( temp2 = bounds[22] - lightY )*temp2 + (temp3 = bounds[23] - lightZ) * temp3))
            {
                nearbyLights[nearbyLightCount++] = light;
            }
        }
    }

    /**
     * Second pass over the tree. It turns this instance's world matrix into a camera-space matrix,
     * then recurses into child nodes, queues meshes and caches lights using that matrix. Cameras
     * are skipped in this pass.
     */
    private void renderNode(
        int     node,
        int     slot )
    {
        int index = node & ID_MASK;

        // apply current camera space transformation
        multiplyMatrices( nodeMatrices[index][slot], viewMatrix, nodeMatrices[index][slot] );
        float[] matrixTransformed = nodeMatrices[index][slot];

        int[] nodeChildren = children[index];
        int childrenLength = nodeChildren.length;

        for ( int child = 0; child < childrenLength ;)
        {
            int currentChild = nodeChildren[child++];
            int offset = nodeChildren[child++];

            switch ( currentChild & TYPE_MASK )
            {
                case TYPE_NODE:
                {
                    renderNode( currentChild, offset );
                }
                break;

                case TYPE_MESH:
                {
                    queueMesh( currentChild, offset, matrixTransformed, node, slot );
                }
                break;

                case TYPE_LIGHT:
                {
                    updateLight( currentChild, matrixTransformed );
                }
                break;
            }
        }
    }

    /**
     * Decides per instance whether and how to draw: it records the instance for picking, culls by
     * box, transforms vertices, sets face flags, projects and culls again, transforms the needed
     * normals, and queues the instance. Any early return leaves it off the draw queue but still on
     * the pick queue.
     */
    private void queueMesh( int mesh, int slot, float[] cameraSpace, int transformNode, int transformSlot )
    {
        int meshIndex = mesh & ID_MASK;

        if ( meshFlags[meshIndex][0] == 0 )
        {
            return;
        }

        // Both queues grow by doubling. Their lengths stay multiples of the entry size, so the
        // size reaches the length exactly before overflowing.
        if ( pickQueue.length == pickQueueSize )
        {
            int[] temp = new int[pickQueueSize << 1];
            System.arraycopy( pickQueue, 0, temp, 0, pickQueueSize );
            pickQueue = temp;
        }

        pickQueue[pickQueueSize++] = meshIndex;
        pickQueue[pickQueueSize++] = slot;
        pickQueue[pickQueueSize++] = transformNode;
        pickQueue[pickQueueSize++] = transformSlot;

        // A box wholly outside one plane skips all vertex work. Its corner flag stays 0, so a
        // later world-space pick transforms the vertices itself.
        if ( !computeOutcodes( meshBounds[meshIndex], meshBoundsTransformed[meshIndex][slot], cameraSpace ) )
        {
            return;
        }

        // transform + project vertices, compute face flags
        transformVertices(
            meshVertices[meshIndex],
            meshVerticesTransformed[meshIndex][slot],
            cameraSpace, meshBoundsTransformed[meshIndex][slot] );

        computeFaceFlags(
            meshVerticesTransformed[meshIndex][slot],
            meshIndices[meshIndex],
            meshNormals[meshIndex],
            meshNormalIndices[meshIndex],
            meshFaceFlags[meshIndex][slot] );

        // true means every front-facing vertex is outside one plane, or no face faces the camera.
        if ( projectVertices(
            meshFaceFlags[meshIndex][slot],
            meshVerticesTransformed[meshIndex][slot],
            meshVerticesProjected[meshIndex][slot] ) )
        {
            return;
        }

        // Normals are transformed only for instances that survived both culls; normals of hidden
        // faces keep earlier values.
        if ( meshNormals[meshIndex] != null )
        {
            transformNormals(
                meshFaceFlags[meshIndex][slot],
                meshNormals[meshIndex],
                meshNormalsTransformed[meshIndex][slot],
                cameraSpace );
        }

        if ( drawQueue.length == drawQueueSize )
        {
            int[] temp = new int[drawQueueSize << 1];
            System.arraycopy( drawQueue, 0, temp, 0, drawQueueSize );
            drawQueue = temp;
        }

        // transparent meshes go to the end of the queue
        if ( meshFlags[meshIndex][1] != -1 && materials[meshFlags[meshIndex][1] & ID_MASK][6] > 0 )
        {
            drawQueue[drawQueueSize++] = meshIndex;
            drawQueue[drawQueueSize++] = slot;
            return;
        }

        // opaque meshes go to the front
        System.arraycopy( drawQueue, 0, drawQueue, 2, drawQueueSize );
        drawQueue[0] = meshIndex;
        drawQueue[1] = slot;
        drawQueueSize += 2;
    }

    /**
     * Rotates only the normals flagged 256 by computeFaceFlags, using the 3x3 part with no
     * translation, and normalises them. Other normals keep values from an earlier frame.
     */
    private void transformNormals(
        short[]  faceFlags,
        float[]    normals,
        float[]    normalsTransformed,
        float[]    transform )
    {
        final float m00 = transform[0], m01 = transform[1], m02 = transform[2];
        final float m10 = transform[3], m11 = transform[4], m12 = transform[5];
        final float m20 = transform[6], m21 = transform[7], m22 = transform[8];

        int i = 0;
        final int normalCount = normals.length / 3;

        float x, y, z;
        float nx, ny, nz;
        double length;

        for ( int j = 0; j < normalCount; ++j )
        {
            if ( (faceFlags[j] & 256/*VISIBLE*/) != 0 )
            {
                x = normals[i];
                y = normals[i + 1];
                z = normals[i + 2];

                nx = x * m00 + y * m10 + z * m20;
                ny = x * m01 + y * m11 + z * m21;
                nz = x * m02 + y * m12 + z * m22;

                length = Math.sqrt( nx * nx + ny * ny + nz * nz );
                if ( length > 0 )
                {
                    length = 1 / length;
                    nx = (float) (nx * length);
                    ny = (float) (ny * length);
                    nz = (float) (nz * length);
                }

                normalsTransformed[i++] = nx;
                normalsTransformed[i++] = ny;
                normalsTransformed[i++] = nz;
            }
            else
            {
                i += 3;
            }
        }
    }

    /**
     * Clears the flags, then computes each face's normal as (p1 - p0) x (p2 - p0) from
     * camera-space corners, with p0 the face's first index. A face counts as front facing when
     * that normal points toward the camera at the origin. For example, corners (0,0,-5), (1,0,-5),
     * (0,1,-5) give normal (0,0,1) and a dot product of -5 < 0, so counter-clockwise on screen
     * means front.
     */
    private void computeFaceFlags(
        float[]    vertices,
        int[]      indices,
        float[]    normals,
        int[]      normalIndices,
        short[]     faceFlags )
    {
        for ( int i = faceFlags.length; --i >= 0; )
        {
            faceFlags[i] = 0;
        }

        int triangleIndex = indices.length;
        int faceCount = triangleIndex / 3;

        int meshVertexIndex0, meshVertexIndex1, meshVertexIndex2;
        int normalVertexIndex0;
        int normalVertexIndex1;
        int normalVertexIndex2;
        float x0, y0, z0;
        float v2x, v2y, v2z, v1x, v1y, v1z;
        float nz, ny, nx;
        for ( int face = faceCount; --face >= 0; )
        {
            // Indices are read backwards, so meshVertexIndex2 ends up as the face's first corner
            // and meshVertexIndex0 as its last.
            triangleIndex--;
            meshVertexIndex0 = indices[triangleIndex];
            normalVertexIndex0 = normalIndices[triangleIndex];
            triangleIndex--;

            meshVertexIndex1 = indices[triangleIndex];
            normalVertexIndex1 = normalIndices[triangleIndex];
            triangleIndex--;

            meshVertexIndex2 = indices[triangleIndex];
            normalVertexIndex2 = normalIndices[triangleIndex];

            meshVertexIndex2 = (meshVertexIndex2 << 1) + meshVertexIndex2;
            meshVertexIndex1 = (meshVertexIndex1 << 1) + meshVertexIndex1;
            meshVertexIndex0 = (meshVertexIndex0 << 1) + meshVertexIndex0;

            x0 = vertices[meshVertexIndex2 + 0];
            y0 = vertices[meshVertexIndex2 + 1];
            z0 = vertices[meshVertexIndex2 + 2];

            v1x = vertices[meshVertexIndex1 + 0] - x0;
            v1y = vertices[meshVertexIndex1 + 1] - y0;
            v1z = vertices[meshVertexIndex1 + 2] - z0;

            v2x = vertices[meshVertexIndex0 + 0] - x0;
            v2y = vertices[meshVertexIndex0 + 1] - y0;
            v2z = vertices[meshVertexIndex0 + 2] - z0;

            // This is the cross product of the first-to-second and first-to-third edges; its sign
            // relative to the corner position decides facing.
            nx = v1y * v2z - v1z * v2y;
            ny = v1z * v2x - v1x * v2z;
            nz = v1x * v2y - v1y * v2x;

            // front facing
            if ( x0 * nx + y0 * ny + z0 * nz < 0 )
            {
                    faceFlags[meshVertexIndex2 / 3] |= 1/*TRANSFORMED*/;
                    faceFlags[meshVertexIndex1 / 3] |= 1/*TRANSFORMED*/;
                    faceFlags[meshVertexIndex0 / 3] |= 1/*TRANSFORMED*/;
                    faceFlags[face] |= 0x80;/*INFRONT*/

                    if ( normals != null )
                    {
                        faceFlags[normalVertexIndex2] |= 256/*VISIBLE*/;
                        faceFlags[normalVertexIndex1] |= 256/*VISIBLE*/;
                        faceFlags[normalVertexIndex0] |= 256/* VISIBLE */;
                    }
            }
        }
    }

    /**
     * Copies every input array, so later edits to the caller's arrays do not reach the mesh.
     * Separate per-face material and texture lists are merged into pairs. The mesh starts active
     * with no material or texture, and it is drawn only once added under a node in the scene tree.
     */
    public final int createMesh(
        float[]     vertices,
        int[]       indices,
        float[]     colors,
        int[]       colorIndices,
        float[]     textureCoordinates,
        int[]       textureCoordinateIndices,
        float[]     normals,
        int[]       normalIndices,
        int[]       faceMaterials,
        int[]       faceTextures )
    {
        int index = allocateId( TYPE_MESH );

        // A null index array falls back to the triangle indices, so colours, UVs or normals are
        // then addressed per vertex.
        if ( colorIndices == null )
        {
            colorIndices = indices;
        }

        if ( textureCoordinateIndices == null )
        {
            textureCoordinateIndices = indices;
        }

        if ( normalIndices == null )
        {
            normalIndices = indices;
        }

        meshVertices[index] = new float[vertices.length];
        System.arraycopy( vertices, 0, meshVertices[index], 0, vertices.length );

        meshIndices[index] = new int[indices.length];
        System.arraycopy( indices, 0, meshIndices[index], 0, indices.length );

        if ( colors != null )
        {
            meshColors[index] = new float[colors.length];
            System.arraycopy( colors, 0, meshColors[index], 0, colors.length );

            meshColorIndices[index] = new int[colorIndices.length];
            System.arraycopy( colorIndices, 0, meshColorIndices[index], 0, colorIndices.length );
        }
        else
        {
            meshColors[index] = null;
            meshColorIndices[index] = meshIndices[index];
        }

        if ( textureCoordinates != null )
        {
            meshUVs[index] = new float[textureCoordinates.length];
            System.arraycopy( textureCoordinates, 0, meshUVs[index], 0, textureCoordinates.length );

            meshUVIndices[index] = new int[textureCoordinateIndices.length];
            System.arraycopy( textureCoordinateIndices, 0, meshUVIndices[index], 0, textureCoordinateIndices.length );
        }
        else
        {
            meshUVs[index] = null;
            meshUVIndices[index] = meshIndices[index];
        }

        if ( normals != null )
        {
            meshNormals[index] = new float[normals.length];
            System.arraycopy( normals, 0, meshNormals[index], 0, normals.length );

            meshNormalIndices[index] = new int[normalIndices.length];
            System.arraycopy( normalIndices, 0, meshNormalIndices[index], 0, normalIndices.length );
        }
        else
        {
            meshNormals[index] = null;
            meshNormalIndices[index] = meshIndices[index];
        }

        if ( faceMaterials != null || faceTextures != null )
        {
            // For example, 2 faces with materials {m, n} and no texture list give {m, -1, n, -1}.
            int faceCount = indices.length / 3;
            int[] dest = new int[faceCount << 1];
            int j = dest.length;
            while ( --j >= 0 )
            {
                dest[j] = -1;
            }

            if ( faceMaterials != null )
            {
                for ( int i = 0; i < faceCount; ++i )
                {
                    dest[i << 1] = faceMaterials[i];
                }
            }

            if ( faceTextures != null )
            {
                for ( int i = 0; i < faceCount; ++i )
                {
                    dest[(i << 1) + 1] = faceTextures[i];
                }
            }

            meshFaceMaterials[index] = dest;
        }
        else
        {
            meshFaceMaterials[index] = null;
        }

        meshFlags[index][0] = 1;// active
        meshFlags[index][1] = -1;// no material
        meshFlags[index][2] = -1;// no texture

        updateMeshBounds( index );

        return TYPE_MESH + index;
    }

    /**
     * Same equal-length rule as setMeshMap. Colours are read while drawing, so changes appear at
     * the next render.
     */
    public final void setMeshColor(
        int     mesh,
        float[] colors )
    {
        if ( (mesh & TYPE_MASK) != TYPE_MESH )
        {
            return;
        }

        if ( colors.length == meshColors[mesh & ID_MASK].length )
        {
            System.arraycopy( colors, 0, meshColors[mesh & ID_MASK], 0, colors.length );
        }
    }

    /**
     * Same equal-length rule as setMeshMap. Normals are rotated again each frame, so changes
     * appear at the next render.
     */
    public final void setMeshNormal(
        int     mesh,
        float[] normals )
    {
        if ( (mesh & TYPE_MASK) != TYPE_MESH )
        {
            return;
        }

        if ( normals.length == meshNormals[mesh & ID_MASK].length )
        {
            System.arraycopy( normals, 0, meshNormals[mesh & ID_MASK], 0, normals.length );
        }
    }

    /**
     * Updates vertices in place and recomputes the local box, so culling and picking use the new
     * extent at the next render. Requiring the same length keeps every instance buffer correctly
     * sized.
     */
    public final void setMeshVertex(
        int     mesh,
        float[] vertices )
    {
        if ( (mesh & TYPE_MASK) != TYPE_MESH )
        {
            return;
        }

        if ( vertices.length == meshVertices[mesh & ID_MASK].length )
        {
            System.arraycopy( vertices, 0, meshVertices[mesh & ID_MASK], 0, vertices.length );
            updateMeshBounds( mesh );
        }
    }

    /**
     * Builds the view rotation from a view direction (x1, y1, z1) and an up hint (x2, y2, z2),
     * then recomputes the translation from the stored position. Forward has its z negated, left is
     * up x forward, and up is forward x left, each normalised and stored as rows. The first vector
     * is a direction, not a target point. An up hint parallel to the direction makes left zero,
     * and those zero rows remain.
     */
    public final void setCameraLookAt(
        int     camera,
        float   x1,
        float   y1,
        float   z1,
        float   x2,
        float   y2,
        float   z2 )
    {
        if ( (camera & TYPE_MASK) != TYPE_CAMERA )
        {
            return;
        }

        float[] cameraArray = cameras[camera & ID_MASK];

        // forward vector
        float forwardX = x1;
        float forwardY = y1;
        // z is negated because camera space looks down negative z.
        float forwardZ = -z1;

        float length = (float) Math.sqrt( forwardX * forwardX + forwardY * forwardY + forwardZ * forwardZ );

        if ( length != 0 )
        {
            forwardX /= length;
            forwardY /= length;
            forwardZ /= length;
        }

        // calculate left vector from the up vector
        float leftX = y2 * forwardZ - z2 * forwardY;
        float leftY = -x2 * forwardZ + z2 * forwardX;
        float leftZ = x2 * forwardY - y2 * forwardX;

        // recalculate up vector
        float upX = forwardY * leftZ - forwardZ * leftY;
        float upY = -forwardX * leftZ + forwardZ * leftX;
        float upZ = forwardX * leftY - forwardY * leftX;

        // normalize
        length = (float) Math.sqrt( leftX * leftX + leftY * leftY + leftZ * leftZ );

        if ( length != 0 )
        {
            leftX /= length;
            leftY /= length;
            leftZ /= length;
        }

        length = (float) Math.sqrt( upX * upX + upY * upY + upZ * upZ );

        if ( length != 0 )
        {
            upX /= length;
            upY /= length;
            upZ /= length;
        }

        cameraArray[0] = leftX;
        cameraArray[1] = leftY;
        cameraArray[2] = leftZ;

        cameraArray[3] = upX;
        cameraArray[4] = upY;
        cameraArray[5] = upZ;

        cameraArray[6] = forwardX;
        cameraArray[7] = forwardY;
        cameraArray[8] = forwardZ;

        // inverted location
        float x = cameraArray[15];
        float y = cameraArray[16];
        float z = cameraArray[17];

        cameraArray[9] =
            -x * cameraArray[0] -
             y * cameraArray[3] -
             z * cameraArray[6];

        cameraArray[10] =
            -x * cameraArray[1] -
             y * cameraArray[4] -
             z * cameraArray[7];

        cameraArray[11] =
            -x * cameraArray[2] -
             y * cameraArray[5] -
             z * cameraArray[8];
    }

    /**
     * Checks a key made of base64 blocks. The first byte is the block count, and each block is a
     * length byte followed by that many bytes, raised to a fixed exponent modulo a fixed modulus
     * and appended. A first decrypted byte of 1 marks a time-limited key, which then has three
     * skipped bytes and first and last day numbers. A zero-terminated owner name follows and is
     * printed. Any exception yields false.
     */
    protected static final boolean verifyLicense( String key )
    {
        try
        {
            BigInteger exponent = new BigInteger( decodeString( "" ) );
            BigInteger modulus = new BigInteger( decodeString( "" ) );
            byte[] encoded = Base64.getMimeDecoder().decode( key );
            ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
            ByteArrayInputStream input = new ByteArrayInputStream( encoded );
            // InputStream.read returns -1 at the end of input, so an empty key runs no blocks and
            // then fails reading the empty result.
            int blockCount = input.read();
            for ( int i = 0; i < blockCount; i++ )
            {
                int blockLength = input.read();
                byte[] block = new byte[blockLength];
                input.read( block, 0, blockLength );
                decrypted.write( new BigInteger( block ).modPow( exponent, modulus ).toByteArray() );
            }

            byte[] data = decrypted.toByteArray();
            DataInputStream stream = new DataInputStream( new ByteArrayInputStream( data ) );
            boolean limited = stream.readByte() == 1;
            boolean inDate = true;
            if ( limited )
            {
                stream.readByte();
                stream.readByte();
                stream.readByte();
                // Only the low 24 bits of each int are kept as a day number.
                long firstDay = stream.readInt() & 0xffffff;
                long lastDay = stream.readInt() & 0xffffff;
                // Whole days since the Unix epoch in UTC; the key passes from firstDay to lastDay
                // inclusive.
                long today = System.currentTimeMillis() / 86400000L;
                if ( firstDay > today || lastDay < today )
                {
                    inDate = false;
                }
            }

            String owner = "";
            char c;
            while ( (c = (char) stream.readByte()) != '\0' )
            {
                owner = new StringBuffer().append( owner ).append( c ).toString();
            }

            if ( limited )
            {
                System.out.println( new StringBuffer().append( decodeString( "" ) )
                        .append( owner ).toString() );
            }
            else
            {
                System.out.println( new StringBuffer().append( decodeString( "" ) ).append( owner )
                        .toString() );
            }

            // last byte holds the sum of all preceding bytes
            byte checksum = 0;
            // The byte sum wraps, so only the total modulo 256 is compared. Both the checksum and
            // the date range must pass, and & evaluates both sides.
            int j = data.length - 1;
            while ( --j >= 0 )
            {
                checksum += data[j];
            }
            return data[data.length - 1] == checksum & inDate;
        }
        catch ( Exception e )
        {
            return false;
        }
    }

    /**
     * XORs each character with one of five key values chosen by its position modulo 5, so the key
     * repeats every five characters. Applying it twice restores the input.
     */
    private static String decodeString(String target)
    {
        char[] ta = target.toCharArray();
        int l = ta.length;

        int i = 0;

        while ( i < l )
        {
            int v;
            switch ( i % 5 )
            {
                case 0:
                {
                    v = 0x59;
                }
                break;

                case 1:
                {
                    v = 0x6a;
                }
                break;

                case 2:
                {
                    v = 0x05;
                }
                break;

                case 3:
                {
                    v = 0x7e;
                }
                break;

                default:
                {
                    v = 0x79;
                }
                break;
            }
            ta[i] = (char)(ta[i] ^ v);

            ++i;
        }

        return new String( ta );
    }
}
