/*
 * Holds one 12-byte normal entry: NY, NZ and NX as two-value pairs, DD from four values through
 * stools.bytetoInt, and a two-value flag, plus its text line for the dump.
 */
package zalsario;

public class Normal {

    int  NY;
    int  NZ;
    int  NX;
    int  DD;
    int  NormalFlag;

    /**
     * Stays 333 only when the empty constructor is used.
     */
    int NormalNumber = 333;

    public Normal() {}

    public Normal(int myNum, int[] Dat) {
            NY=stools.byteToShort(Dat[0],Dat[1]);
            NZ=stools.byteToShort(Dat[2],Dat[3]);
            NX=stools.byteToShort(Dat[4],Dat[5]);
            DD=stools.bytetoInt(Dat[6],Dat[7],Dat[8],Dat[9]);
            NormalFlag=stools.byteToShort(Dat[10],Dat[11]);
            NormalNumber=myNum;
    }

    public    void SetNormalNumber(int myNum) {NormalNumber=myNum;}

    public String toString() {

        String res = stools.Edent("N"+stools.addzeros(NormalNumber,4)+
            "= "+
            stools.addSpace(NY,8) +
            stools.addSpace(NZ,8) +
            stools.addSpace(NX,8) +
            stools.addSpace(DD,8) +
            stools.addSpace(NormalFlag,8) );

        return res;
    }

}
