/*
 * Shows up to four mesh files in a spinning, zoomable 3D view, each mesh optionally paired with a
 * prop mesh, running as a browser applet or, through main, in a plain window. init builds the
 * engine and its component, then init2 reads the parameters, turns each file's faces, material
 * codes and textures into engine meshes, and hangs each mesh under its own transform beneath one
 * scene root. start launches a thread whose run loop rebuilds the matrix of every loaded mesh from
 * shared angle and zoom fields, then renders. Mouse handlers change those fields between frames,
 * and paint draws the zoom button and frame rate.
 */
import a3dAPI.a3dCORE;
import a3dAPI.a3dSWH;
import a3dAPI.a3dUTIL;
import a3dAPI.anfy3dAPI;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.io.File;
import java.net.URL;
import java.text.NumberFormat;

import zalsario.C3dz;
import zalsario.Node;

/**
 * Lifecycle order is init (which calls init2), then start, with stop ending the render thread. The
 * matrix arrays and transform handles are created only for meshes that loaded, and run touches
 * them only behind the matching Loaded flags.
 */
public class NovaApp extends Applet implements Runnable{

/**
 * Built in init from the rendermode parameter, then used by init2, run and paint registration for
 * every scene call.
 */
anfy3dAPI engine;

//Thread
private volatile Thread Tkicker;

//mouse position
int prevx, prevy;

//Frames
float ytheta = 0.785f, xtheta = 1.57f;
/**
 * Per-frame spin increments: slowgiro is applied on mouse enter and fastgiro on mouse exit.
 */
float slowgiro = 0.0f, fastgiro = 0.015f;
/**
 * Added to xtheta and ytheta once per frame in run, so the starting spin is 0.017 per frame around
 * Y until the mouse first enters or leaves.
 */
float angleVelX = 0.0f, angleVelY = 0.017f; //giro default


//FPS
NumberFormat  nf= NumberFormat.getNumberInstance();
/**
 * Last computed frame rate, cut to a whole number in paint before it is stored here.
 */
float FPS = 0.0f;
String FPSString = nf.format(FPS);
String title;
/**
 * tempo marks the start of the current FPS sample window, and div holds its length in
 * milliseconds.
 */
long tempo = System.currentTimeMillis(), div;
/**
 * Frames rendered since the last FPS sample; run increments it and paint resets it.
 */
int NFrames = 0;
/**
 * setHQtexture is passed to setTextureBilinear for every texture that init2 creates.
 */
boolean FPSOn = true, setHQtexture = true;

//Applet status
TextArea ta;
boolean init2Run = false;
/**
 * Fill colour of the zoom button drawn in paint.
 */
Color bkCor = new Color (200,200,200);
/**
 * Text colour for the button label and the FPS line.
 */
Color fontCor = new Color (240,70, 40);

//Motion variables
float zcam=250;
//geometry01
float[] vertex,map,normal;
/**
 * Per-face scratch: three vertex, colour and map indices per face, plus one material code per face
 * that is later replaced by an engine material handle.
 */
int[] vertexI,normalI,ColorI, mapITex,Material;
Object norm;
/**
 * Twelve-float matrices for each mesh, allocated only when that mesh loads; the conc arrays hold
 * the combined matrix that run sends to the engine.
 */
float
rotxMTX01[], rotyMTX01[], rotzMTX01[],posiMTX01[], concMTX01[],
rotxMTX01Prop[], rotyMTX01Prop[], rotzMTX01Prop[],posiMTX01Prop[], concMTX01Prop[],
//geometry02
rotxMTX02[], rotyMTX02[], rotzMTX02[],posiMTX02[], concMTX02[],
rotxMTX02Prop[], rotyMTX02Prop[], rotzMTX02Prop[],posiMTX02Prop[], concMTX02Prop[],
//geometry03
rotxMTX03[], rotyMTX03[], rotzMTX03[],posiMTX03[], concMTX03[],
//geometry04
rotxMTX04[], rotyMTX04[], rotzMTX04[],posiMTX04[], concMTX04[];

/**
 * Transform handles copied from init2's locals, so run can reach the transforms after init2
 * returns.
 */
int rotateTransform01, rotateTransform01Prop,rotateTransform02,rotateTransform02Prop, rotateTransform03, rotateTransform04;
/**
 * Set only in init2 after a mesh loads; run checks them so it never touches matrix arrays that
 * were never allocated.
 */
boolean
PlaneGeometry01Loaded = false,
PlaneGeometry01PropLoaded = false,
PlaneGeometry02Loaded = false,
PlaneGeometry02PropLoaded = false,
PlaneGeometry03Loaded = false,
PlaneGeometry04Loaded = false;

int objID0, objSubID0, buttonID, pickID;
float info[] = new float[4];
float xa,ya,za,da;
/**
 * z is the zoom offset applied to every mesh's position, and zAdd is its step per frame while the
 * button is held; zAdd's sign also picks the button label.
 */
float z=0f, zAdd=-4f;
boolean zoom = false;
boolean filters=false;

/**
 * Returns def when the parameter is absent; the lookup is run twice, once for the test and once
 * for the value.
 */
public String getParameter(String key, String def)
{
  return getParameter(key) != null ? getParameter(key) : def; }

/**
 * Started from main there is no browser: parameters are the system properties of the same name
 * and the document base is the working directory.
 */
public String getParameter(String key)
{ return isStandalone ? System.getProperty(key) : super.getParameter(key); }

/**
 * In a browser the page's base URL is returned; standalone, the working directory is turned into a
 * file URL so relative mesh and image names resolve against it.
 */
public URL getDocumentBase()
{ if (!isStandalone) return super.getDocumentBase();
  // Any failure here yields null, which then goes on as the base for C3dz and new URL.
  try { return new File(System.getProperty("user.dir")).toURI().toURL(); }
  catch (Exception e) { return null; } }


/**
 * A trailing newline is added, and the text goes to stdout, the status bar (in a browser only) and
 * the text area. The text area is created before the first call and fills up even when debug mode
 * leaves it off screen.
 */
private void printmensagem(String mensagem)
 { mensagem = mensagem + "\n";
   System.out.println(mensagem);
   if (!isStandalone) showStatus(mensagem);
   if (ta!=null) ta.append(mensagem);   
 }

/**
 * The engine's component takes the NORTH slot and is sized to the whole applet; the message area
 * is created first so printmensagem can fill it even before init2 runs.
 */
public void init() {

  setLayout(new BorderLayout());
  ta =new TextArea("running . ..",2,5,TextArea.SCROLLBARS_VERTICAL_ONLY);
  // Only "on", in any letter case, shows the message area; any other value leaves it out of the
  // layout.
  String paramValue = getParameter("debug","off");
  if ((paramValue.equalsIgnoreCase("on")))
  {printmensagem("Debug is On !\n"); add(ta, BorderLayout.SOUTH);}
  else {printmensagem("Debug if off.\n");}

  String RenderMode = getParameter("rendermode", "software");
  printmensagem("rendermode is "+RenderMode);
  // The render mode string goes to the engine unchanged; its default here is "software".
  engine = new a3dCORE(RenderMode);
  Component tmp =
   engine.getComponent();
  add(tmp,java.awt.BorderLayout.NORTH); 
  tmp.setSize( getSize().width, getSize().height);
  init2();
}


/**
 * Builds the whole scene in one pass: parameters, camera, background, materials, each mesh with
 * its textures, lights, and finally the scene graph and paint hook.
 */
public void init2() {

  init2Run = true;

 //FPS PARAMETER
  String FPSParam = getParameter("FPS","on");
  // Only "on", in any letter case, keeps the FPS line; any other value turns it off.
  if ((FPSParam.equalsIgnoreCase("on"))) FPSOn = true; else FPSOn=false;
  
  
//geometry01 stuff
int objPlaneGeometry01=0;
//geometry01prop stuff
int objPlaneGeometry01Prop=0;
//geometry02 stuff
int objPlaneGeometry02=0;
//geometry02prop stuff
int objPlaneGeometry02Prop=0;
int objPlaneGeometry03=0;
int objPlaneGeometry04=0;

//object face filter
int [][] selFF = {{-1,-1},{150,0},{150,1},{151,0},{151,1}, {152,1}, {148,1},
{148,0}, {149,1},{149,0},{146,0},{145,1},{145,0},{144,1},{144,0},{143,1},{142,1},{134,1},
{140,1} };



 printmensagem("\n*** 3DZ WebViewer 1.0 (c)2001 by Jane Doe -\n SkyViewers@mail.example"); 
 printmensagem("Starting . . .\n"); repaint();

 //CUALITY PARAMETER
  String setHQString = getParameter("quality","hi");
  if (setHQString == "hi") setHQtexture=true;
  // "low", "off" or "disable", in any letter case, turn bilinear texturing off; any other value
  // leaves it on.
  if ((setHQString.equalsIgnoreCase("low")) || (setHQString.equalsIgnoreCase("off")) || (setHQString.equalsIgnoreCase("disable")))
   {setHQtexture=false;printmensagem("quality parameter set as: low.");}
  else printmensagem("quality parameter set as: on (default).");
   
  //cena
  int sce = engine.createTransform();

  //camera
  int cam = engine.createCamera();
  // The default is "far", so a missing parameter gives 420; an unknown value keeps 250 from the
  // field initializer.
  String ParamCam = getParameter("setcamera", "far");
  printmensagem("setcamera parameter set as: "+ParamCam);
  if (ParamCam.equals("close")) zcam = 150;
  if (ParamCam.equals("mid")) zcam = 250;
  if (ParamCam.equals("far")) zcam = 420;  
  if (ParamCam.equals("farfar")) zcam = 650;


   if( getParameter("setcamera")==null) printmensagem("setcamera parameter null - can be close, mid or  far\n");  
  
  // The camera sits on the Z axis at zcam, and the zoom offset z then moves the meshes toward it
  // or away from it.
  engine.setCameraPosition(cam, 0, 0, zcam);

//   movimento --------------------------------------------------------------------------
  int transfGeom01 = engine.createTransform();
  int transfGeom01Prop = engine.createTransform();
  int transfGeom02 = engine.createTransform();
  int transfGeom02Prop = engine.createTransform();
  int transfGeom03 = engine.createTransform();
  int transfGeom04 = engine.createTransform();

  int[] backgroundPic;
  int[] aspect= new int[2];
  int[] Pic0;
//Back ground Image 
 String  paramValue2 = getParameter("background", "none");
 // Any value other than "none" is loaded as an image through loadImage, so a bad file still gives
 // the grey ramp as a background.
 if (!paramValue2.equalsIgnoreCase("none"))
  {printmensagem("background image: "+getParameter("background", "back.jpg"));
   backgroundPic = loadImage(getParameter("background", "back.jpg"), aspect);
   engine.setBackgroundImage(backgroundPic, aspect[0], aspect[1]);
  }
 else 
  {printmensagem("Flat color as background");
   engine.setBackgroundColor(0.24f, 0.32f, 0.64f); }

  int matWhite = engine.createMaterial();
  engine.setMaterialDiffuse(matWhite, 0.9f, 0.8f, 0.8f);


 //transparency
  float transparencyFactor=0.45f;
  // Percent, divided by 100 as a float: "45" gives 0.45 and "80" gives 0.8. A value that is not an
  // integer is swallowed by the catch and leaves 0.45, and no range check is made here.
  String TranspParam = getParameter("transparency","45");
 if (getParameter("transparency")!=null)
 try
 {transparencyFactor=(float)Integer.parseInt(TranspParam)/100; 
  printmensagem("transparency parameter set as : "+getParameter("transparency"));}
   catch(Exception e){}
   else printmensagem("transparency parameter can be set to 1 to 99. Default value is 45");
  
  // Materials for file codes 3 to 6: mat06 carries the transparency, mat05 is plain white for
  // textured faces, and mat04 and mat03 are darker untextured shades.
  int mat06 = engine.createMaterial();
  engine.setMaterialDiffuse(mat06, 0.99f, 0.99f, 0.99f);
  engine.setMaterialTransparency(mat06, transparencyFactor);
  
  int mat05 = engine.createMaterial();
  engine.setMaterialDiffuse(mat05, 1.0f, 1.0f, 1.0f);

  int mat04 = engine.createMaterial();
  engine.setMaterialDiffuse(mat04, 0.5f, 0.4f, 0.4f);

  int mat03 = engine.createMaterial();
  engine.setMaterialDiffuse(mat03, 0.1f, 0.1f, 0.1f);


  //geometry01
  C3dz PlaneGeometry01;
  String name = getParameter("geometry01");
  printmensagem("Loading geometry01 : "+name);
  PlaneGeometry01 = new C3dz(getDocumentBase(),name);
  
  if (((PlaneGeometry01 != null)) && (name != null)){
    printmensagem(". Loaded !!/n");
    PlaneGeometry01Loaded =true;
    // The face count sizes every per-face array: for 100 faces that gives 300 vertex and colour
    // indices, 300 map indices, 600 map floats (two per corner) and 100 material codes.
    int NumberofFaces = PlaneGeometry01.getNumberAllFaces(selFF);
    vertex = PlaneGeometry01.getVertexNodes();
    vertexI =new int [NumberofFaces *3];
    mapITex = new int [NumberofFaces *3];
    map = new float [NumberofFaces *3 *2];
    Material = new int [NumberofFaces];
    ColorI = new int [NumberofFaces *3];
    rotxMTX01= new float[12];
    rotyMTX01= new float[12];
    rotzMTX01= new float[12];
    posiMTX01= new float[12];
    concMTX01= new float[12];
    int indice = 0;
    //------------------------------//
    // get 3dz FACES                //
    // send for the a3d engine      //
    //-----------------------------//
    PlaneGeometry01.getAllFaces(vertex,vertexI,ColorI,map,mapITex,Material,indice,selFF);
    // verify ColorI e mapITex

    int txt01 = engine.createTexture();
    String texturefilename = getParameter("texture01");
    printmensagem("texture01 parameter set as: "+texturefilename);

    // A missing texture01 name gives the 64 by 64 grey ramp and sets aspect to 64 by 64.
    Pic0 = loadImage(texturefilename , aspect);
    if ((getParameter("texture01transp"))!=null)
      { int[] aspect2= new int[2];
      int PicOTransp[] = loadImage(getParameter("texture01transp"), aspect2);
      // The mask is applied only when its width and height match the texture's exactly; otherwise
      // the texture is used as loaded.
      if ((aspect[0] == aspect2[0]) && (aspect[1] == aspect2[1]))
      { int tr;
       for( int j=0;j< (aspect[0]*aspect[1]);j++ )
       {tr = (PicOTransp[j]>>16);  tr = tr<<24;  Pic0[j] = (Pic0[j] ^ tr); }
      }
  }  
  engine.setTextureImage(txt01, Pic0, aspect[0], aspect[1]);
  engine.setTextureBilinear(txt01,setHQtexture);

  int[] textureI = new int[Material.length];

  // Codes 3 and 4 become untextured materials (texture -1), and codes 5 and 6 use this mesh's
  // texture. Any other code gets material -1 and keeps textureI's default of 0.
  for(int j=0;j<NumberofFaces;j++) 
    switch(Material[j])
      { case 3 : Material[j] = mat03; textureI[j]= -1; break;
        case 4 : Material[j] = mat04; textureI[j]= -1; break;
        case 5 : Material[j] = mat05; textureI[j]=txt01; break;  //texturizado jpg
        case 6 : Material[j] = mat06; textureI[j]=txt01; break;  //transparent
        default: Material[j] = -1; break;
     }
       
      // Normals are built from the final vertex and index arrays, then split into the value array
      // and the per-corner index array that createMesh takes.
      norm = a3dUTIL.generateNormals(vertex, vertexI, 0.0f);
      normal = a3dUTIL.getNormal(norm);
      normalI = a3dUTIL.getNormalI(norm);
    objPlaneGeometry01
      = engine.createMesh(vertex, vertexI, null, null, map, mapITex, normal, normalI, Material, textureI);

  //----------------------------------------------------------------//
  // the geometry01prop stuff - Special objects                     //
  //---------------------------------------------------------------//
  C3dz PlaneGeometry01Prop;
  String namep = getParameter("geometry01prop");
  // The prop is read only inside the geometry01 branch, so it can load only when geometry01 itself
  // loaded.
  if (namep !=null)
  { printmensagem("Loading geometry01prop : "+namep);
    PlaneGeometry01Prop = new C3dz(getDocumentBase(), namep);}else PlaneGeometry01Prop=null;
  if (((PlaneGeometry01Prop != null)) && (namep != null)){
    // loading geometry01prop
    PlaneGeometry01PropLoaded =true;
    NumberofFaces = PlaneGeometry01Prop.getNumberAllFaces(selFF);
    vertex = PlaneGeometry01Prop.getVertexNodes();
    //get hardpoint position from geometry01
    Node[] hardpoint = PlaneGeometry01.getHardpoint(10);
    // positioning Prop according to hardpoint
    if (hardpoint.length > 1)
    { int j=0;
     // Vertices are flat x, y, z triples, so the length must be a multiple of three; vertex
     // (1,2,3) with hardpoint (10,0,-5) becomes (11,2,-2).
     while(j< vertex.length){
    vertex[j++] += hardpoint[1].XX;  vertex[j++] += hardpoint[1].YY;  vertex[j++] += hardpoint[1].ZZ; }
    }
    vertexI =new int [NumberofFaces *3];
    mapITex = new int [NumberofFaces *3];
    map = new float [NumberofFaces *3 *2];
    Material = new int [NumberofFaces];
    ColorI = new int [NumberofFaces *3];
    rotxMTX01Prop= new float[12];
    rotyMTX01Prop= new float[12];
    rotzMTX01Prop= new float[12];
    posiMTX01Prop= new float[12];
    concMTX01Prop= new float[12];
    indice = 0;
    //------------------------------//
    // get 3dz FACES                //
    // send for the a3d engine      //
    //-----------------------------//
    PlaneGeometry01Prop.getAllFaces(vertex,vertexI,ColorI,map,mapITex,Material,indice,selFF);
    // verify ColorI e mapITex

    textureI = new int[Material.length];

    for(int j=0;j<NumberofFaces;j++)
    switch(Material[j])
      {case 3 : Material[j] = mat03; textureI[j]= -1; break;
       case 4 : Material[j] = mat04; textureI[j]= -1; break;
       case 5 : Material[j] = mat05; textureI[j]=txt01; break;
       case 6 : Material[j] = mat06; textureI[j]=txt01; break;  //transparent
       default: Material[j] = -1; break;
      }
     norm = a3dUTIL.generateNormals(vertex, vertexI, 0.0f);
     normal = a3dUTIL.getNormal(norm);
     normalI = a3dUTIL.getNormalI(norm);
    objPlaneGeometry01Prop
      = engine.createMesh(vertex, vertexI, null, null, map, mapITex, normal, normalI, Material, textureI);
     }
  }else objPlaneGeometry01=0;

  //geometry02
  C3dz PlaneGeometry02;
  String name02 = getParameter("geometry02");
  if (name02 !=null) 
  {//loading geometry02
  printmensagem("Loading geometry02 : "+name02);
    PlaneGeometry02 = new C3dz(getDocumentBase(),name02);
    // Unlike geometry01, this mesh is built only when the loader's LoadOK flag is set.
    if (PlaneGeometry02.LoadOK) {
    printmensagem(". Loaded !!/n");
    PlaneGeometry02Loaded =true;
    int NumberofFaces = PlaneGeometry02.getNumberAllFaces(selFF);
    vertex = PlaneGeometry02.getVertexNodes();
    vertexI =new int [NumberofFaces *3];
    mapITex = new int [NumberofFaces *3];
    map = new float [NumberofFaces *3 *2];
    Material = new int [NumberofFaces];
    ColorI = new int [NumberofFaces *3];
    rotxMTX02= new float[12];
    rotyMTX02= new float[12];
    rotzMTX02= new float[12];
    posiMTX02= new float[12];
    concMTX02= new float[12];
    int indice = 0;
    //------------------------------//
    // get 3dz FACES                //
    // send for the a3d engine      //
    //-----------------------------//
    PlaneGeometry02.getAllFaces(vertex,vertexI,ColorI,map,mapITex,Material,indice,selFF);
    // verify ColorI e mapITex
    int txt02 = engine.createTexture();
    String texturefilename = getParameter("texture02");
    // With no texture02, the texture01 file is loaded again into this mesh's own texture handle;
    // an absent texture01 then falls back to the grey ramp.
    if (texturefilename!=null){
    printmensagem("texture02 parameter set as "+texturefilename);
    Pic0 = loadImage(texturefilename , aspect);}
    else
    { printmensagem("texture02 parameter is null. Using the texture01 parameter value. ");
      texturefilename = getParameter("texture01");
      Pic0 = loadImage(texturefilename , aspect);
      }
    engine.setTextureImage(txt02, Pic0, aspect[0], aspect[1]);
    engine.setTextureBilinear(txt02,setHQtexture);
        int[] textureI = new int[Material.length];
        for(int j=0;j<NumberofFaces;j++) 
        switch(Material[j])
      {  case 3 : Material[j] = mat03; textureI[j]= -1; break;
         case 4 : Material[j] = mat04; textureI[j]= -1; break;
         case 5 : Material[j] = mat05; textureI[j]=txt02; break;  //texturizado jpg
         case 6 : Material[j] = mat06; textureI[j]=txt02; break;  //transparent
         default: Material[j] = -1; break;
      }
      norm = a3dUTIL.generateNormals(vertex, vertexI, 0.0f);
      normal = a3dUTIL.getNormal(norm);
      normalI = a3dUTIL.getNormalI(norm);
     objPlaneGeometry02
      = engine.createMesh(vertex, vertexI, null, null, map, mapITex, normal, normalI, Material, textureI);
  //----------------------------------------------------------------//
  // the geometry02prop stuff - Special objects                     //
  //---------------------------------------------------------------//
  C3dz PlaneGeometry02Prop;
  String name02p = getParameter("geometry02prop");
  // No loading message is printed for this prop, and it is placed by geometry02's hardpoint just
  // as geometry01's prop is placed by geometry01's.
  if (name02p !=null) PlaneGeometry02Prop = new C3dz(getDocumentBase(), name02p); else PlaneGeometry02Prop=null;
  if (((PlaneGeometry02Prop != null)) && (name02p != null))
  {// loading geometry02prop
    PlaneGeometry02PropLoaded =true;
    NumberofFaces = PlaneGeometry02Prop.getNumberAllFaces(selFF);
    vertex = PlaneGeometry02Prop.getVertexNodes();
    //get hardpoint position from geometry02
    Node[] hardpoint = PlaneGeometry02.getHardpoint(10);
    // positioning Prop according to hardpoint
    if (hardpoint.length > 1)
    { int j=0;
    while(j< vertex.length){
    vertex[j++] += hardpoint[1].XX;  vertex[j++] += hardpoint[1].YY;  vertex[j++] += hardpoint[1].ZZ; }
    }
    vertexI =new int [NumberofFaces *3];
    mapITex = new int [NumberofFaces *3];
    map = new float [NumberofFaces *3 *2];
    Material = new int [NumberofFaces];
    ColorI = new int [NumberofFaces *3];
    rotxMTX02Prop= new float[12];
    rotyMTX02Prop= new float[12];
    rotzMTX02Prop= new float[12];
    posiMTX02Prop= new float[12];
    concMTX02Prop= new float[12];
    indice = 0;
    //------------------------------//
    // get 3dz FACES                //
    // send for the a3d engine      //
    //-----------------------------//
    PlaneGeometry02Prop.getAllFaces(vertex,vertexI,ColorI,map,mapITex,Material,indice,selFF);
    // verify ColorI e mapITex
    textureI = new int[Material.length];
    for(int j=0;j<NumberofFaces;j++)
    switch(Material[j])
      {case 3 : Material[j] = mat03; textureI[j]= -1; break;
       case 4 : Material[j] = mat04; textureI[j]= -1; break;
       case 5 : Material[j] = mat05; textureI[j]=txt02; break;
       case 6 : Material[j] = mat06; textureI[j]=txt02; break;  //transparent
       default: Material[j] = -1; break;
      }
    // No normals are generated for this prop; null is passed in their place, as for geometry03 and
    // geometry04.
    objPlaneGeometry02Prop
      = engine.createMesh(vertex, vertexI, null, null, map, mapITex, null, null, Material, textureI);

     }
    }else objPlaneGeometry02=0;
  }else objPlaneGeometry02=0;

  //geometry03
  C3dz PlaneGeometry03;
  String name03 = getParameter("geometry03");
  if (name03 !=null)
  {//loading geometry03
  printmensagem("Loading geometry03 : "+name03);
    PlaneGeometry03 = new C3dz(getDocumentBase(),name03);
    if (PlaneGeometry03.LoadOK){
    printmensagem(". Loaded !!/n");
    PlaneGeometry03Loaded =true;
    int NumberofFaces = PlaneGeometry03.getNumberAllFaces(selFF);
    vertex = PlaneGeometry03.getVertexNodes();
    vertexI =new int [NumberofFaces *3];
    mapITex = new int [NumberofFaces *3];
    map = new float [NumberofFaces *3 *2];
    Material = new int [NumberofFaces];
    ColorI = new int [NumberofFaces *3];
    rotxMTX03= new float[12];
    rotyMTX03= new float[12];
    rotzMTX03= new float[12];
    posiMTX03= new float[12];
    concMTX03= new float[12];
    int indice = 0;
    //------------------------------//
    // get 3dz FACES                //
    // send for the a3d engine      //
    //-----------------------------//
    PlaneGeometry03.getAllFaces(vertex,vertexI,ColorI,map,mapITex,Material,indice,selFF);
    // verify ColorI e mapITex
    int txt03 = engine.createTexture();
    String texturefilename = getParameter("texture03");
    if (texturefilename!=null){
    printmensagem("texture03 parameter set as "+texturefilename);
    Pic0 = loadImage(texturefilename , aspect);}
    else
     {
      // Falls back to texture01 without a message.
      texturefilename = getParameter("texture01");
      Pic0 = loadImage(texturefilename , aspect);
     }
    engine.setTextureImage(txt03, Pic0, aspect[0], aspect[1]);
    engine.setTextureBilinear(txt03,setHQtexture);
    int[] textureI = new int[Material.length];
    for(int j=0;j<NumberofFaces;j++) 
    switch(Material[j])
    { case 3 : Material[j] = mat03; textureI[j]= -1; break;
      case 4 : Material[j] = mat04; textureI[j]= -1; break;
      case 5 : Material[j] = mat05; textureI[j]=txt03; break;  //texturizado jpg
      case 6 : Material[j] = mat06; textureI[j]=txt03; break;  //transparent
      default: Material[j] = -1; break;
    }
     objPlaneGeometry03
      = engine.createMesh(vertex, vertexI, null, null, map, mapITex,null, null, Material, textureI);
    }else objPlaneGeometry03=0;
  }else objPlaneGeometry03=0;

  //geometry04
  C3dz PlaneGeometry04;
  String name04 = getParameter("geometry04");
  if (name04 != null) 
  { //loading geometry04
    printmensagem("Loading geometry04 : "+name04);
    PlaneGeometry04 = new C3dz(getDocumentBase(),name04);
    if (PlaneGeometry04.LoadOK){
    printmensagem(". Loaded !!!/n");
    PlaneGeometry04Loaded =true;
    int NumberofFaces = PlaneGeometry04.getNumberAllFaces(selFF);
    vertex = PlaneGeometry04.getVertexNodes();
    vertexI =new int [NumberofFaces *3];
    mapITex = new int [NumberofFaces *3];
    map = new float [NumberofFaces *3 *2];
    Material = new int [NumberofFaces];
    ColorI = new int [NumberofFaces *3];
    rotxMTX04= new float[12];
    rotyMTX04= new float[12];
    rotzMTX04= new float[12];
    posiMTX04= new float[12];
    concMTX04= new float[12];
    int indice = 0;
    //------------------------------//
    // get 3dz FACES                //
    // send for the a3d engine      //
    //-----------------------------//
    PlaneGeometry04.getAllFaces(vertex,vertexI,ColorI,map,mapITex,Material,indice,selFF);
    // verify ColorI e mapITex
    int txt04 = engine.createTexture();
    String texturefilename = getParameter("texture04");
    if (texturefilename!=null){
    printmensagem("texture02 parameter set as "+texturefilename);
     Pic0 = loadImage(texturefilename , aspect);}
    else
     { texturefilename = getParameter("texture01");
       Pic0 = loadImage(texturefilename , aspect);
     }
    engine.setTextureImage(txt04, Pic0, aspect[0], aspect[1]);
    engine.setTextureBilinear(txt04,setHQtexture);
    int[] textureI = new int[Material.length];
    for(int j=0;j<NumberofFaces;j++)    
    switch(Material[j])
    { case 3 : Material[j] = mat03; textureI[j]= -1; break;
      case 4 : Material[j] = mat04; textureI[j]= -1; break;
      case 5 : Material[j] = mat05; textureI[j]=txt04; break;  //texturizado jpg
      case 6 : Material[j] = mat06; textureI[j]=txt04; break;  //transparent
      default: Material[j] = -1; break;
    }
     objPlaneGeometry04
      = engine.createMesh(vertex, vertexI, null, null, map, mapITex,null, null, Material, textureI);
    }else objPlaneGeometry04=0;
  }else objPlaneGeometry04=0;
  

//--------------------------------------------------------------------------------------

   int light = engine.createLightDirectional();
   engine.setLightColor(light, 0.92f, 0.92f, 0.98f);
   engine.setLightDirection(light, -20f, -20f, -40f);
   engine.setLightPosition(light, 20f, 20f, 40f);
   engine.setLightIntensity(light, 1.0f);
   engine.setLightActive(light, true);

   int  lit2= engine.createLightDirectional();
   engine.setLightColor(lit2, 0.94f, 0.85f, 0.85f);
   engine.setLightDirection(lit2, 20f, 20f, -30f);
   engine.setLightPosition(lit2, -20f, -20f, 30f);
   engine.setLightIntensity(lit2, 1.0f);
   engine.setLightActive(lit2, true);

   engine.addChild(sce, light);
   engine.addChild(sce, lit2);

   engine.addChild(sce, cam);

  // Each prop gets its own transform under the scene root rather than under its parent's
  // transform, which is why run writes the same rotation and zoom into both matrices.
  if (PlaneGeometry01Loaded) 
  {engine.addChild(sce, transfGeom01);
   // objSubID0 keeps addChild's return value; objID0 below keeps the geometry01 mesh handle.
   objSubID0 = engine.addChild(transfGeom01, objPlaneGeometry01);
   rotateTransform01 = transfGeom01;
    if (PlaneGeometry01PropLoaded) { // geometry01prop
    engine.addChild(sce, transfGeom01Prop);
    engine.addChild(transfGeom01Prop, objPlaneGeometry01Prop);
    rotateTransform01Prop = transfGeom01Prop;
  }
 }

if (PlaneGeometry02Loaded) 
  {engine.addChild(sce, transfGeom02);
   engine.addChild(transfGeom02, objPlaneGeometry02);
   rotateTransform02 = transfGeom02;
    if (PlaneGeometry02PropLoaded) { // geometry02prop
    engine.addChild(sce, transfGeom02Prop);
    engine.addChild(transfGeom02Prop, objPlaneGeometry02Prop);
    rotateTransform02Prop = transfGeom02Prop;
  }
 }
   
if (PlaneGeometry03Loaded) { engine.addChild(sce, transfGeom03); engine.addChild(transfGeom03, objPlaneGeometry03);
 rotateTransform03 = transfGeom03;} 

   if (PlaneGeometry04Loaded) { engine.addChild(sce, transfGeom04); engine.addChild(transfGeom04, objPlaneGeometry04);
 rotateTransform04 = transfGeom04;}


   // The scene root and camera are set only after every child is attached.
   engine.setSceneRoot(sce);
   engine.setSceneCamera(cam);

   objID0 = objPlaneGeometry01;

  //register for painting in the applet
   a3dSWH myGraphics = (a3dSWH) engine.getComponent();
   myGraphics.extSetPaint(this);

   engine.setAmbientColor(0.32f,0.32f,0.40f);

   init2Run = false;

   // The title goes into the FPS line drawn by paint, so it must be set before the first frame
   // draws.
   title = getParameter("title",".");
   printmensagem("Running a EAW Plane! "+title); 

} //end init 2


public void destroy(){}

/**
 * Each call makes a fresh thread, and stop followed by start replaces the old loop with a new one.
 */
public void start() {
    Tkicker = new Thread(this);
    Tkicker.start();
}


/**
 * Clearing the handle ends run's loop after the frame in progress, since the loop test then fails.
 */
public void stop() {
    Tkicker = null;
}

/**
 * Image paths resolve against the document base. If the name is null, the loader returns null or
 * the name makes no URL, a 64x64 grey ramp is used and aspect is set to 64 by 64. Pixel j is
 * j*0x010101, so j=2 gives 0x020202 and j=256 gives 0x01010100.
 */
private int[] loadImage(String imgfileN, int[] aspect) {
int[] res;
try {
    URL name = (imgfileN == null) ? null : new URL(getDocumentBase(), imgfileN);
    res = (name == null) ? null : a3dUTIL.imgLoad(name, aspect, this);
    if (res == null)
    { int z = 64;
      res= new int [z*z]; 
     for(int j=0;j<z*z;j++) res[j]=(j * 0x010101);
     aspect[1]=z; aspect[0]=z;}
   return res;
} catch (Exception e) {
e.printStackTrace();
// The retry with a null name skips URL building and goes straight to the grey ramp, so the
// recursion stops after one step.
return loadImage(null, aspect);}
}

public boolean mouseMove(Event evt, int x, int y) {

  return true;
}

/**
 * Drag distance becomes an angle change scaled by 8 over the applet size: with a width of 400, a
 * 50 pixel upward drag adds 50 * 8 / 400 = 1.0 to xtheta. Vertical motion drives xtheta and
 * horizontal motion drives ytheta.
 */
public boolean mouseDrag(Event evt, int x, int y) {

//giro nos dois eixos
  xtheta = xtheta + (((float)(prevy - y) * 8) / getSize().width);
  ytheta = ytheta + (((float)(prevx - x) * 8) / getSize().height);
  prevx = x;
  prevy = y;

  return true;
}

/**
 * A press inside the 62 by 18 corner area, where paint draws the button, starts zooming. The
 * direction flips only while z lies from minus zcam to zcam, so each press alternates zoom-in and
 * zoom-out.
 */
public boolean mouseDown(Event evt, int x, int y) {
  prevx = x;
  prevy = y;
  if ((x<62)&&(y<18)) 
    { zoom = true;
  if ((z<=zcam) && (z>=-zcam)) zAdd = -zAdd; }
 return true;
}

/**
 * With the pointer over the view, automatic spin stops so dragging alone turns the meshes.
 */
public boolean mouseEnter(Event evt, int x, int y) {
      angleVelX = slowgiro;angleVelY = slowgiro;
      return true;
}

/**
 * Leaving the view restarts spin around Y at fastgiro, 0.015 per frame, and stops spin around X.
 */
public boolean mouseExit(Event evt, int x, int y) {

    angleVelY = fastgiro;
    angleVelX = 0;
    return true;
}

/**
 * Releasing any button stops zooming; z keeps its current value.
 */
public boolean mouseUp(Event evt, int x, int y) {
    zoom = false;
    return true;
}

/**
 * The button is drawn raised while not zooming and sunken while zooming, and its label follows
 * zAdd's sign: zoom-out when zero or above, zoom-in when below.
 */
public final void paint(Graphics gx ) 
{ gx.setColor(bkCor); gx.fill3DRect(2,2,60,16,!zoom); gx.setColor(fontCor);
 if (zAdd>=0) gx.drawString("zoom-out",6,13);
 if (zAdd<0) gx.drawString("zoom-in",6,13);

   if (FPSOn) 
    { gx.drawString(new StringBuffer("FPS: ").append(FPSString).append(" ").append(title).toString(), 70, 15);
      // FPS is refreshed only after more than 25 frames: 26 frames over 520 ms gives 26 * 1000 /
      // 520 = 50. The window and counter then restart, and the div check avoids dividing by zero.
      if (NFrames > 25) { div = System.currentTimeMillis() - tempo;
         if (div > 0) { FPS = (int) (((float)(NFrames) * 1000)/ (div));
        FPSString = nf.format(FPS); tempo = System.currentTimeMillis(); NFrames = 0;}}}

  super.paint(gx);
}


/**
 * Each frame: begin the scene, step the zoom, rebuild and send each loaded mesh's matrix, advance
 * the spin angles, then render and end the scene. The thread runs at minimum priority with a 1 ms
 * sleep per frame.
 */
public void run() {

  Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
  tempo=System.currentTimeMillis();
  Thread thisThread = Thread.currentThread();

    while (Tkicker == thisThread) {
        engine.beginScene();
        NFrames++;

    if (zoom) 
    { if ((z>zcam) || (z<=-zcam))  zAdd = -zAdd; 
      z += zAdd; }

 //geometry01
    if (PlaneGeometry01Loaded) {
    // Matrix order is X rotation, then Y rotation, then the third matrix built with rotyMatrix at
    // angle 0, then the zoom translation, all accumulated into the conc array.
    a3dUTIL.rotxMatrix(xtheta,rotxMTX01);
    a3dUTIL.rotyMatrix(ytheta,rotyMTX01);
    a3dUTIL.rotyMatrix(0,rotzMTX01);
    a3dUTIL.positionMatrix(0.0f,0.0f,z,posiMTX01);
    a3dUTIL.concatenateMatrix(rotxMTX01,rotyMTX01 ,concMTX01);
    a3dUTIL.concatenateMatrix(concMTX01 ,rotzMTX01 ,concMTX01);
    a3dUTIL.concatenateMatrix(concMTX01 ,posiMTX01 ,concMTX01);
    engine.setTransformMatrix(rotateTransform01,concMTX01);

   if (PlaneGeometry01PropLoaded) {//geometry01Prop
    a3dUTIL.rotxMatrix(xtheta,rotxMTX01Prop);
    a3dUTIL.rotyMatrix(ytheta,rotyMTX01Prop);
    a3dUTIL.rotyMatrix(0,rotzMTX01Prop);
    a3dUTIL.positionMatrix(0.0f,0.0f,z,posiMTX01Prop);
    a3dUTIL.concatenateMatrix(rotxMTX01Prop,rotyMTX01Prop ,concMTX01Prop);
    a3dUTIL.concatenateMatrix(concMTX01Prop ,rotzMTX01Prop ,concMTX01Prop);
    a3dUTIL.concatenateMatrix(concMTX01Prop ,posiMTX01Prop ,concMTX01Prop);
    engine.setTransformMatrix(rotateTransform01Prop,concMTX01Prop);}
    }

 //geometry02
    if (PlaneGeometry02Loaded) {
    a3dUTIL.rotxMatrix(xtheta,rotxMTX02);
    a3dUTIL.rotyMatrix(ytheta,rotyMTX02);
    a3dUTIL.rotyMatrix(0,rotzMTX02);
    a3dUTIL.positionMatrix(0.0f,0.0f,z,posiMTX02);
    a3dUTIL.concatenateMatrix(rotxMTX02,rotyMTX02 ,concMTX02);
    a3dUTIL.concatenateMatrix(concMTX02 ,rotzMTX02 ,concMTX02);
    a3dUTIL.concatenateMatrix(concMTX02 ,posiMTX02 ,concMTX02);
    engine.setTransformMatrix(rotateTransform02,concMTX02);

   if (PlaneGeometry02PropLoaded) {//geometry02Prop
    a3dUTIL.rotxMatrix(xtheta,rotxMTX02Prop);
    a3dUTIL.rotyMatrix(ytheta,rotyMTX02Prop);
    a3dUTIL.rotyMatrix(0,rotzMTX02Prop);
    a3dUTIL.positionMatrix(0.0f,0.0f,z,posiMTX02Prop);
    a3dUTIL.concatenateMatrix(rotxMTX02Prop,rotyMTX02Prop ,concMTX02Prop);
    a3dUTIL.concatenateMatrix(concMTX02Prop ,rotzMTX02Prop ,concMTX02Prop);
    a3dUTIL.concatenateMatrix(concMTX02Prop ,posiMTX02Prop ,concMTX02Prop);
    engine.setTransformMatrix(rotateTransform02Prop,concMTX02Prop);}
    }

 //geometry03
    if (PlaneGeometry03Loaded) {
    a3dUTIL.rotxMatrix(xtheta,rotxMTX03);  
    a3dUTIL.rotyMatrix(ytheta,rotyMTX03);  
    a3dUTIL.rotyMatrix(0,rotzMTX03);
    a3dUTIL.positionMatrix(0.0f,0.0f,z,posiMTX03);
    a3dUTIL.concatenateMatrix(rotxMTX03,rotyMTX03 ,concMTX03);
    a3dUTIL.concatenateMatrix(concMTX03 ,rotzMTX03 ,concMTX03);
    a3dUTIL.concatenateMatrix(concMTX03 ,posiMTX03 ,concMTX03);
    engine.setTransformMatrix(rotateTransform03,concMTX03);
  }
 //geometry04
    if (PlaneGeometry04Loaded) {
    a3dUTIL.rotxMatrix(xtheta,rotxMTX04);
    a3dUTIL.rotyMatrix(ytheta,rotyMTX04);
    a3dUTIL.rotyMatrix(0,rotzMTX04);
    a3dUTIL.positionMatrix(0.0f,0.0f,z,posiMTX04);
    a3dUTIL.concatenateMatrix(rotxMTX04,rotyMTX04 ,concMTX04);
    a3dUTIL.concatenateMatrix(concMTX04 ,rotzMTX04 ,concMTX04);
    a3dUTIL.concatenateMatrix(concMTX04 ,posiMTX04 ,concMTX04);
    engine.setTransformMatrix(rotateTransform04,concMTX04);
  }


   // Spin is applied after the matrices are sent, so the new angles show in the next frame; at
   // 0.015 per frame, one full turn of 2π takes about 419 frames.
   xtheta+=angleVelX;
   ytheta+=angleVelY;
   engine.render();
   engine.endScene();

        try {Thread.sleep(1);} catch (Exception e) {}
    }
}

public String getAppletInfo() {
        return "3dzWebViewer version 1.4,\n by Jane Doe (c)2001\nThis is another 3dz!Studio tool.\n SkyViewers & EAW community product !";
}


  /**
   * Describes each parameter as name, type and description for applet hosts; no code in this class
   * reads this table.
   */
  public String[][] getParameterInfo()
  {String[][] info = 
     { {"title",  "string","a title to this running plane"},
       {"background ", "file", "a jpg or gif image for background."},
       {"geometry01","file", "a 3dz file to load-up."},
       {"geometry02","file", "a 3dz file to load-up - optional"},
       {"geometry03","file", "a 3dz file to load-up - optional"},
       {"geometry04","file", "a 3dz file to load-up - optional"},
       {"texture01","file", " a jpg or gif texture. If ommited or missing, special texture will be loaded."},
       {"texture02","file", " a jpg or gif texture - optional"},
       {"texture03","file", " a jpg or gif texture - optional"},
       {"texture04","file", " a jpg or gif texture - optional"},
       {"setcamera","String", " close, mid, far or farfar. Default is mid."},
       {"quality","String", " hi or low. Default is hi."},
       {"fps","String", " on or off. Default is on,"},
       {"transparency","int", " set the transparency value. Range 1 to 99."}
     };
    return info;
  }

/**
 * Set only by main; it decides whether parameters come from system properties and whether the
 * status bar is used.
 */
boolean isStandalone;

  /**
   * Standalone start-up: the applet goes into a 400 by 320 frame centered on the screen, so a 1920
   * by 1080 screen puts it at (760, 380). init runs after the frame is visible, then validate lays
   * out the engine component, and start launches the render thread.
   */
  public static void main(String[] args) {
    NovaApp applet = new NovaApp();
    applet.isStandalone = true;
    Frame frame;
    frame = new Frame();
    frame.setTitle("Applet Frame");
    frame.add(applet, BorderLayout.CENTER);
    frame.setSize(400,320);

    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
    frame.setLocation((d.width - frame.getSize().width) / 2, (d.height - frame.getSize().height) / 2);
    frame.setVisible(true);
    applet.init();
    frame.validate();
    applet.start();
  }

} //end NovaApp
