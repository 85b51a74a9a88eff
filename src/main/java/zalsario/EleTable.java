package zalsario;

/**
* Holds the start offsets of each element's data.
*
* LastData is the total data length, used to size the last element.
*
*/

public class EleTable {

    public int EleNum;
    public int[] Elt;
    public int LastData;

    public EleTable() {}

    /**
     * Each offset combines two bytes. A null EDat leaves EleNum at 0, so GetEleAdd then returns
     * {0,0}.
     */
    public EleTable(int ele, int[] EDat, int Final){
        if (EDat==null) {return;}
        Elt=new int[ele];
        for (int j=0;j<ele;j++) {
            Elt[j]= stools.byteToShort(EDat[j*2],EDat[j*2+1]);
        }
        EleNum=ele;
        LastData=Final;
    }

    /**
     * Returns {offset, length}, and an out-of-range Num gives {0,0}. With Elt={100,130} and
     * LastData=160, element 1 is {130,30}.
     */
    public    int[] GetEleAdd(int Num){
        int[] IA = new int[2];
        if (Num<EleNum){
            IA[0]=Elt[Num];
            if (Num<EleNum-1) {
                IA[1]=Elt[Num+1]-Elt[Num];
            } else {
                IA[1]= LastData - Elt[Num];
            }
        }
        return IA;
    }
}
