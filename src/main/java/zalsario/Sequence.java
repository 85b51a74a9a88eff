/*
 * Holds the sequence section: two leading entries and one Front and Back pair per element, taken
 * raw from the data without combining values, and writes them as the [SEQUENCE] block.
 */
package zalsario;

public class Sequence {

    int  Entry1;
    int  Entry2;

    Seq[] seq;

    public  Sequence() {}
    
    /**
     * Dat needs at least 2 plus 2 times treesize values; C3dz passes exactly (ele+1)*2.
     */
    public  Sequence(int treesize, int[] Dat){
        if (Dat==null){ System.out.println("Sequence receive a empty array !!"); return;}
        
        seq = new Seq[treesize];
        Entry1 = Dat[0];
        Entry2 = Dat[1];

        for (int i=0,j=2;i<treesize;i++,j+=2){
            seq[i] = new Seq(Dat[j], Dat[j+1]);
        }
    }
    
    public String toString() {
        if (seq==null) {
            return "\n This sequence is Null !!\n";
        }
        StringBuffer res = new StringBuffer(1024);
        res.append("[SEQUENCE]\n");
        res.append("; the 2 first Sequence entries are :\n");
        res.append("SEntry1= "+Entry1+"\nSEntry2= "+Entry2+"\n");
        res.append(";Elem  Front Back\n");

        for (int j=0;j<seq.length;j++) {
            res.append( "S"+stools.addzeros(j,4) +
            "= "+stools.addSpace(seq[j].Front,4) +
            stools.addSpace(seq[j].Back,4) + "\n");
        }
        res.append("\n[END]\n");
        return res.toString();
    }
    // Sequence
}
