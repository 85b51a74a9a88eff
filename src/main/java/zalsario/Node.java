/*
 * Holds one point: Y, Z and X read as two-value pairs plus the number of its owning insert, with
 * constructors for raw data, full copies and plain coordinates, along with text output, distance
 * and owner tests.
 */
package zalsario;

public class Node {

    /**
     * 333 stays in nodes built by the four-int constructor, such as the zero node that
     * getHardpoint returns first.
     */
    public int  NodeNumber=333;
    public float YY;
    public float ZZ;
    public float XX;
    public int  _ower;

    public Node(int NodNum, int[] EDat){
        NodeNumber=NodNum;
        // Data is read in the order Y, Z, X, then owner, two values each.
        YY= stools.byteToShort(EDat[0],EDat[1]);
        ZZ= stools.byteToShort(EDat[2],EDat[3]);
        XX= stools.byteToShort(EDat[4],EDat[5]);
        _ower= stools.byteToShort(EDat[6],EDat[7]);
    }

    public Node(int NodeNumber, int Ower, float x, float y, float z){
        this.NodeNumber=NodeNumber;
        _ower = Ower;
        XX = x;
        YY = y;
        ZZ = z;
    }

    /**
     * Used by getHardpoint. Builds a node from integer coordinates; b is ignored.
     */
    public Node(int x, int y, int z, int b){
        XX=x;
        YY=y;
        ZZ=z;
    }

    public    void SetNodeNumber(int myNum) {NodeNumber=myNum;}

    public String toString(){
        return stools.Edent("P"+stools.addzeros(NodeNumber,4)+
            "=  "+
            stools.addSpace(YY,6) +
            stools.addSpace(ZZ,6) +
            stools.addSpace(XX,6) +
            stools.addSpace(_ower,6) );
    }

    /**
     * Straight-line distance over all three coordinates; (0,0,0) to (3,4,0) gives 5.
     */
    public    float distance(Node nod) {
        if (this==null) {return 0F;}
        float dx = XX- nod.XX;
        float dy = YY- nod.YY;
        float dz = ZZ -nod.ZZ;
        return (float) Math.sqrt(dx*dx + dy*dy + dz*dz);
    }

    public    boolean belongsto(int Part) {
        return _ower == Part;
    }
     /**
     * Rounds the node's coordinates into the parameters; the values do not reach the caller.
     */
    public void getIntNodeValues(int x,int y,int z,int b){
        x=Math.round(XX);
        y=Math.round(YY);
        z=Math.round(ZZ);
        b=_ower;
    }
    // End of Node
}
