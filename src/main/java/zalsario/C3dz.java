/*
 * Loads a 3dz geometry from a URL, checks that its counts and offsets fit the bytes read, and
 * splits the bytes into header, insert, normal, sequence, node, offset-table and element objects.
 * The constructor reads every byte and converts them with stools. It then runs isConsistent, and
 * only after that BuildC3dz, which copies the data into Data3DZ so separa can cut each section at
 * a running offset. The built objects feed two text dumps, face export with repeated tuples merged
 * by UplaArray, node coordinates shifted by their insert, and hard point lookup. Every public
 * method other than the constructors dereferences the section fields, so none may be called while
 * LoadOK is false.
 */
package zalsario;

import java.io.InputStream;
import java.net.URL;

/**
* Reads a 3dz binary geometry file and splits it into
* its sections (header, inserts, normals, sequence,
* points and elements), so other classes can use them
* or dump them as text.
*/

public class C3dz    {

     /**
     * LoadOK is a Flag. 

     * it is set True when the 3dz file was loaded
     * and created its subobjects.
     
     * Loading messages are displayed in Standard Output (console), 
     * as usefull debugging tool.
     */
    public boolean   LoadOK = false;
    
    /**
     * URL of the loaded file
     */
    String   homeOfThisFile;

    /**
     * Set only by BuildC3dz. insertArr stays null when Par is at most 1, and normalArr stays null
     * when Ele is 0; every loop over them runs on those header counts, so the null arrays are
     * never read.
     */
    Header   header;
    Insert[] insertArr;
    Normal[] normalArr;
    Sequence sequence;
    Node[]   nodes;
    EleTable eleTable;
    Elem[]   elemArr;

    /**
     * Per-byte copy of the file that separa slices; while it is null, separa returns all-zero
     * arrays.
     */
    short[]    Data3DZ;

    PCXClass   pcxPaleteArr;


    //Default empty Constructor if some class instance need it.
    // Remember: LoadOK is false!
    public C3dz() {}


    /**
     * Constructor of geometry.
     * Use filename via http or local drive to read a file.
     *
     * To handle ALL URL issues, BaseName is included.
     *
     * @param BaseName  Base URL the filename is resolved against (input).
     * @param Filename  name of filename to be read (input).
     */

    public    C3dz(URL BaseName, String Filename){

        InputStream ist3dz= null;
        // Starts at 20480 bytes and doubles whenever it is full, so a 50000-byte file ends with an
        // 81920-byte buffer and filesize 50000.
        byte[] myBuff = new byte[20 * 1024];
        // Stays -255 if the URL cannot be resolved or the stream cannot be opened, and goes back to
        // it if reading fails, so the filesize > 0 test below skips building.
        int filesize=-255;
        URL    myURL;

        // Resolve Filename against BaseName

        try{
            // A bad spec throws here and the outer catch reports it, leaving homeOfThisFile null.
            myURL = new URL(BaseName, Filename);
            System.out.println("OPEN geometry :  "+Filename+" at "+myURL.toString());
            homeOfThisFile = myURL.toString();

            try{
                ist3dz = myURL.openStream();
                try{
                    int CheckEOF =0;
                    filesize=0;
                    while (CheckEOF!=-1){
                        CheckEOF = ist3dz.read();
                        if (CheckEOF!=-1){
                            // Growing before the store, once filesize reaches the length, keeps
                            // the write below in bounds.
                            if (filesize == myBuff.length) {
                                byte[] bigger = new byte[myBuff.length * 2];
                                System.arraycopy(myBuff, 0, bigger, 0, filesize);
                                myBuff = bigger;
                            }
                            myBuff[filesize++] = (byte) CheckEOF;
                        }
                    }
                    System.out.println("Read "+filesize+" bytes from "+myURL);

                    try{
                        ist3dz.close();
                    }catch (Exception eClose) {
                        System.out.println("Error on Closing : "+myURL.toString());
                        System.out.println(eClose.toString());
                    }

                }catch (Exception eRead) {
                    // A read failure drops the bytes read so far and closes the stream.
                    System.out.println("Error on Reading file : "+myURL.toString());
                    System.out.println(eRead.toString());
                    filesize=-255;
                    try{ ist3dz.close(); }catch (Exception eClose) {}
                }

            }catch (Exception eOpen) {
                System.out.println("Error : I cannot open the Stream : "+myURL.toString());
                System.out.println(eOpen.toString());
            }

        }catch (Exception eUrl) {
            System.out.println("Error : bad filename or bad URL path in "+Filename);
            System.out.println(eUrl.toString());
        }

        // An empty stream leaves 0 and each failure leaves -255, so both skip building.
        if (filesize > 0){
            int[] Data3D = new int[filesize];
            stools.byteArraytoIntArray(myBuff, Data3D);
            // Bounds are checked first so BuildC3dz and separa can index without range tests; only
            // this path sets LoadOK.
            if (isConsistent(Data3D)) {
                BuildC3dz(Data3D);
                LoadOK=true;
            } else {
                System.out.println("I could not create the geometry from "+Filename);
            }
        } else {
            System.out.println("I could not create the geometry from "+Filename);
        }
    }

    /**
     * Walks the layout that BuildC3dz will cut, using long arithmetic so large counts cannot
     * overflow. It rejects negative counts, fixed sections that run past the end, a node owner
     * outside 0 to par-1 when inserts exist, and element offsets that decrease or pass the end.
     * Example: par 3, nod 4, ele 2 put the nodes at 38+24+6=68 and the offset table at 68+32=100,
     * so at least 104 bytes are needed.
     */
    private static boolean isConsistent(int[] Dat) {
        if (Dat.length < 22) {return false;}
        int par = stools.byteToShort(Dat[16],Dat[17]);
        int nod = stools.byteToShort(Dat[18],Dat[19]);
        int ele = stools.byteToShort(Dat[20],Dat[21]);
        if (par < 0 || nod < 0 || ele < 0) {return false;}
        long pos = 22;
        // Insert zero is not stored, so only par-1 entries of 8 bytes follow the header.
        if (par > 1) {pos += (long) (par-1) * 8;}
        long nodeStart = pos + (long) ele * 12 + (long) (ele+1) * 2;
        long tableStart = nodeStart + (long) nod * 8;
        if (tableStart + (long) ele * 2 > Dat.length) {return false;}
        if (par > 1) {
            for (int j=0;j<nod;j++) {
                int n = (int) nodeStart + j*8;
                int ower = stools.byteToShort(Dat[n+6],Dat[n+7]);
                // getVertexNodes indexes insertArr by this owner.
                if (ower < 0 || ower >= par) {return false;}
            }
        }
        int prev = 0;
        for (int j=0;j<ele;j++) {
            int t = (int) tableStart + j*2;
            int off = stools.byteToShort(Dat[t],Dat[t+1]);
            // Starting prev at 0 also rejects a negative first offset; equal offsets, or one equal
            // to the length, give empty elements.
            if (off < prev || off > Dat.length) {return false;}
            prev = off;
        }
        return true;
    }

    /**
     * Cuts sections in file order with pos as the running offset: 22 header bytes, par-1 inserts
     * of 8, 12 per normal, the sequence, 8 per node and 2 per table entry, so each step must start
     * where the previous one ended. Elements are then cut at the table's absolute offsets, not at
     * pos.
     */
    private void   BuildC3dz(int[] Dat) {

        Data3DZ = new short[Dat.length];
        for (int j=0;j<Data3DZ.length;j++) {
            Data3DZ[j]=(short) Dat[j];
        }


        header = new Header(separa(0,22));

        int pos = 22;
        int par=header.Par;
        int nod=header.Nod;
        int ele=header.Ele;

        // Insert zero is an empty entry with all values zero.

        if (par>1) {
            insertArr = new Insert[par];
            insertArr[0] = new Insert(0, new int[8]);
            for (int j=1;j<par;j++) {
                insertArr[j] = new Insert(j,separa(pos,8));
                pos+=8;
            }
        }

        if (ele>0){
            normalArr = new Normal[ele];
            for (int j=0;j<ele;j++) {
                normalArr[j] = new Normal(j, separa(pos, 12));
                pos+=12;
            }
        }

        // The slice is 2 leading entries plus one pair per element, as Sequence expects.
        sequence = new Sequence(ele, separa(pos, (ele+1) *2));
            pos+=(ele+1)*2;

        nodes = new Node[nod];
        for (int j=0;j<nod;j++) {
            nodes[j]=new Node(j,separa(pos,8));
            pos+=8;
        }

        eleTable = new EleTable(ele,separa(pos,ele*2),Dat.length);
            pos+=ele*2;

        elemArr = new Elem[ele];
        for (int j=0;j<ele;j++) {
            // Ender is an absolute start and a length: offsets 100 and 130 in 160 bytes give
            // elements at (100, 30) and (130, 30).
            int[] Ender=eleTable.GetEleAdd(j);
            int subnum=0;
            elemArr[j] = new Elem(j, subnum, separa(Ender[0],Ender[1]));
        }
    }

    /**
     * Copies DataLength values from DataOffset into a new array with no bounds test, relying on
     * isConsistent having checked the ranges.
     */
    private    int[] separa(int DataOffset, int DataLength){
        int[] res=new int[DataLength];
        if (Data3DZ!=null) {
            int i=DataOffset;
            for (int j=0;j<DataLength;j++) {
                res[j]=Data3DZ[i];
                i++;
            }
        }
        return res;
    }

    /**
     * Writes the six sections as bracketed text blocks with ; comment lines; the insert loop
     * starts at 1 because insert zero is not in the file.
     */
    public    String  toString(){
        StringBuffer res=new StringBuffer(40960);
        res.append(" ;Converter 2.0 by John Sample (c)2001.\n");
        res.append(" ;"+homeOfThisFile+" text file version. This is a text version of a 3DZ file\n");
        res.append(" ; Error checking was NOT performed. Be careful when modifying this file\n");
        res.append(" ; There are 6 sectors : HEADER , INSERT, NORMAL, SEQUENCE, POINTS and ELEMENTS\n");
        res.append(" ; The  [END] statement indicates the end of a sector\n");
        res.append(" ; The  [EOF] statement indicates the end of this file\n");
        res.append(" ; Comments starts with ;\n");

        res.append(header.toString());

        res.append("[INSERT]\n;the entry I000 have all values zero\n;I000= _code  _num   _YY   _ZZ   _XX\n");
        for (int j=1;j<header.Par;j++) {
            res.append(insertArr[j].toString());
        }
        res.append("[END]\n");

        res.append("\n[NORMAL]\n;Normal =    NY      NZ       NX       DD      Flags\n");
        for (int j=0;j<header.Ele;j++) {
            res.append(normalArr[j].toString());
        }
        res.append("\n[END]\n");

        res.append(sequence.toString());

        res.append("\n\n[POINTS]\n");
        res.append(";point=     YY      ZZ     XX   Insert_Ower\n");
        for (int j=0;j<header.Nod;j++) {
            res.append(nodes[j].toString());
        }
        res.append("\n[END]\n");

        res.append("\n\n[ELEMENTS]\n;Element= codes ... end_code\n");
        for (int j=0;j<header.Ele;j++) {
            res.append(elemArr[j].toString());
        }
        res.append("\n[END]\n");
        res.append(" ; end of this file\n[EOF]\n");

        return res.toString();
    }

    /**
     * Produces the same text as toString except that elements use Elem.toString2, so changes to
     * the shared sections belong in both methods.
     */
    public    String  toString2(){
        StringBuffer res=new StringBuffer(40960);
        res.append(" ;Converter 2.0 by John Sample (c)2001.\n");
        res.append(" ;"+homeOfThisFile+" text file version. This is a text version of a 3DZ file\n");
        res.append(" ; Error checking was NOT performed. Be careful when modifying this file\n");
        res.append(" ; There are 6 sectors : HEADER , INSERT, NORMAL, SEQUENCE, POINTS and ELEMENTS\n");
        res.append(" ; The  [END] statement indicates the end of a sector\n");
        res.append(" ; The  [EOF] statement indicates the end of this file\n");
        res.append(" ; Comments starts with ;\n");

        res.append(header.toString());

        res.append("[INSERT]\n;the entry I000 have all values zero\n;I000= _code  _num   _YY   _ZZ   _XX\n");
        for (int j=1;j<header.Par;j++) {
            res.append(insertArr[j].toString());
        }
        res.append("[END]\n");

        res.append("\n[NORMAL]\n;Normal =    NY      NZ       NX       DD      Flags\n");
        for (int j=0;j<header.Ele;j++) {
            res.append(normalArr[j].toString());
        }
        res.append("\n[END]\n");

        res.append(sequence.toString());

        res.append("\n\n[POINTS]\n");
        res.append(";point=     YY      ZZ     XX   Insert_Ower\n");
        for (int j=0;j<header.Nod;j++) {
            res.append(nodes[j].toString());
        }
        res.append("\n[END]\n");

        res.append("\n\n[ELEMENTS]\n;Element= codes ... end_code\n");
        for (int j=0;j<header.Ele;j++) {
            res.append(elemArr[j].toString2());
        }
        res.append("\n[END]\n");
        res.append(" ; end of this file\n[EOF]\n");

        return res.toString();
    }

    public    int getNumberAllFaces(int[][] SelFF){
        int res = 0;
        for (int j=0;j<header.Ele;j++) {
            res += elemArr[j].getNumberofFaces(SelFF);
        }
        return res;
    }


    /**
     * Each element writes its faces starting at the index the previous element returned, so
     * element order decides where faces land. Afterwards map tuples are merged as pairs and
     * vertices as triples.
     */
    public    void getAllFaces(float[] Vertex, int[] VertexI,
                                int[] ColorI,
                                float[] Map0, int[] MapOI,
                                int[] Material, int indice, int[][] selFF) {

            int InternalIndex=indice;

            for (int j=0;j<header.Ele;j++) {
                InternalIndex=elemArr[j].getFaces(VertexI,ColorI,Map0,MapOI,Material, indice, selFF);
                indice=InternalIndex;
            }
            indice=InternalIndex;
            // Remove replicated maps / vertex data from array: the distinct tuples are written
            // over the front of the caller's array, and the indices rewritten to point at them.
            UplaArray ua = new UplaArray(Map0,MapOI, 2);
                float[] optimized=ua.getOptimizedArray();
                System.arraycopy(optimized,0,Map0,0,optimized.length);
                System.arraycopy(ua.getOptimizedIndex(),0,MapOI,0,MapOI.length);
                   ua.selfDestroy();
            ua = new UplaArray(Vertex,VertexI, 3);
                optimized=ua.getOptimizedArray();
                System.arraycopy(optimized,0,Vertex,0,optimized.length);
                System.arraycopy(ua.getOptimizedIndex(),0,VertexI,0,VertexI.length);
                   ua.selfDestroy();
    }

    /**
     * Returns three floats per node in X, Y, -Z order, reordering the file's Y, Z, X and negating
     * Z; with inserts, each node is shifted by its owner's offsets. Example: XX 10, YY 5, ZZ 2
     * with Ixx 100, Iyy 0, Izz 3 give 110, 5, -5.
     */
    public    float[] getVertexNodes(){

        float[] res = new float[header.Nod*3];
        int i,j;
        int Ower;
        if (header.Par>1) { // Has more than 1 Part
            i = 0;
            for (j=0; j<header.Nod; j++) {
                Ower = nodes[j]._ower;
                res[i++] = nodes[j].XX + insertArr[Ower].Ixx;
                res[i++] = nodes[j].YY + insertArr[Ower].Iyy;
                res[i++] = -(nodes[j].ZZ + insertArr[Ower].Izz);
            }
        } else { // Single part: no insert offsets
            i=0;
            for (j=0; j<header.Nod; j++) {
                Ower = nodes[j]._ower;
                res[i++] = nodes[j].XX;
                res[i++] = nodes[j].YY;
                res[i++] = -nodes[j].ZZ;
            }
        }
        return res;
    }

    /**
     * Returns the nodes of all hard point elements with the given identifier,
     * including chained elements. The first entry is always a zero node.
     */

    public    Node[] getHardpoint(int identif) {

        // The zero node keeps NodeNumber 333 and owner 0, since the four-int constructor sets only
        // coordinates. Each chain is walked fully before the next top-level element, so matches
        // come out in that order.
        Node[] res = new Node[1];
               res[0] = new Node(0,0,0,0);

        for (int j = 0; j<elemArr.length; j++) {

            Elem elem = elemArr[j];

                do {

                    if (elem.Tipo == 2 && elem.Identifier == identif) {
                        Node no = nodes[elem.HardPointNode];
                        res = incha(res,no);
                    }
                    if (elem.NextElem!=null){
                        elem=elem.NextElem;
                    } else {
                        break;
                    }

                }   while (true);
            }
        return res;
        }

    /**
     * Returns a new array one longer than velho, holding copies of its nodes followed by a copy of
     * adicao; a null velho gives a one-element array. Every entry is a new Node, so the result
     * shares no object with nodes.
     */
    private    Node[] incha(Node[] velho, Node adicao) {
        Node[] res;
        int j = 0;

        if (velho == null) {
            res = new Node[1];
        } else {
            res = new Node[velho.length+1];
            for (j=0; j<velho.length; j++) {
                res[j] = new Node(velho[j].NodeNumber, velho[j]._ower,
                velho[j].XX, velho[j].YY, velho[j].ZZ);
            }
            j=velho.length;
        }
        res[j] = new Node(adicao.NodeNumber,adicao._ower, adicao.XX, adicao.YY, adicao.ZZ);
        return res;
    }

    //End of C3dz class
}
