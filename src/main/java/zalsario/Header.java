/*
 * Parses the 22-byte 3dz header: a two-byte init value, a 12-byte texture name, two unread bytes,
 * then the part, node and element counts, from which Size, the total data length, is derived.
 */
package zalsario;

public class Header {

     int  Init;
     String TextureName;
     int  Par;
     int  Nod;
     int  Ele;
     int  Size;

    public Header(){
       TextureName = "vazio.pcx";
    }

    public Header(short init, String texname, int par, int nod, int ele){
        Init = init;
        TextureName = texname;
        Par = par;
        Nod = nod;
        Ele = ele;
    }

    public Header(int[] Edat){
        if (Edat==null) {return;}
        Init = stools.byteToShort(Edat[0],Edat[1]);
        byte[] TexName= new byte[12];
        for (int j=0,i=2;j<12;j++,i++){
            TexName[j]=(byte) Edat[i];
        }
        // Decoded with the platform default charset.
        TextureName = new String(TexName,0,12);
        Par=     stools.byteToShort(Edat[16],Edat[17]);
        Nod=     stools.byteToShort(Edat[18],Edat[19]);
        Ele=     stools.byteToShort(Edat[20],Edat[21]);

        // Size sums 22 header bytes, par-1 inserts of 8, 12 per normal, (ele+1)*2 sequence bytes,
        // 8 per node and 2 per offset; par 3, nod 4, ele 2 give 104.
        Size = 22 + (Par-1)*8 + Ele*12 + (Ele+1)*2 + Nod*8 + Ele*2;
    }


    public Header(byte[] BEdat){
        // 22 bytes or fewer leave every field at its default, with TextureName null.
        if ((BEdat==null) || (BEdat.length<=22)) {return;}
        Init = stools.byteToShort(BEdat[0],BEdat[1]);
        TextureName = new String(BEdat, 2,12);
        Par= stools.byteToShort(BEdat[16],BEdat[17]);
        Nod= stools.byteToShort(BEdat[18],BEdat[19]);
        Ele= stools.byteToShort(BEdat[20],BEdat[21]);

        Size = 22 + (Par-1)*8 + Ele*12 + (Ele+1)*2 + Nod*8 + Ele*2;
    }

    public String toString(){
        StringBuffer res=new StringBuffer(500);
        res.append("\n[HEADER]\nINI= "+Init+"\nTEXTURE= "+TextureName);
        res.append("\nPARTS=  "+Par+"\nNODES= "+Nod+"\nELEMENTS= "+Ele);
        res.append("\n[END]\n\n");
        return res.toString();
    }
}
