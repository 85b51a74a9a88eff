/*
 * Holds one 8-byte insert entry: raw number and code values, then Y, Z and X offsets that
 * getVertexNodes adds to the nodes this insert owns.
 */
package zalsario;

public class Insert {

    int  Numb; // does not exists in the Insert Database
    int  INum;
    int  ICod;
    float Iyy;
    float Izz;
    float Ixx;

    public Insert() {}

    public Insert(int num, int[] Dat) {
        Numb=num;
        INum=Dat[0];
        ICod=Dat[1];
        // Each entry is cut to a byte before being passed to byteToShort.
        Iyy=stools.byteToShort((byte) Dat[2],(byte) Dat[3]);
        Izz=stools.byteToShort((byte) Dat[4],(byte) Dat[5]);
        Ixx=stools.byteToShort((byte) Dat[6],(byte) Dat[7]);
    }

    public String toString() {
        String res="I"+stools.addzeros(Numb,4)+
        "= "+stools.addSpace(INum,3) +
        stools.addSpace(ICod,3) +
        stools.addSpace(Iyy,8) +
        stools.addSpace(Izz,8) +
        stools.addSpace(Ixx,8) + "\n";

        return res;
    }
}
