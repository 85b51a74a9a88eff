/*
 * Deduplicates groups of 1 to 4 floats picked out by an index list. Each distinct Upla is kept
 * once, and for every input index the code records the slot that holds its value. The constructor
 * reads each tuple from entrada and passes it to addUpla, which uses indexOf and Upla.equals to
 * reuse an equal entry. getOptimizedArray flattens the stored uplas back to floats, and
 * getOptimizedIndex gives the remapped indices. selfDestroy clears the store.
 */
package zalsario;

public class UplaArray  {
   
  	Upla uplaDataArray[];

	int uplaSize;
	int size = 0;
	public int[] optimizedIndex;
	
	public UplaArray(){}
	
	
	public UplaArray(float[] entrada, int[] indiceEnt,  int uplatype )
	{
		uplaSize = uplatype;
		// Capacity is one slot per tuple in entrada, and size counts the slots filled so far.
		uplaDataArray  = new Upla[entrada.length / uplaSize ];
		optimizedIndex = new int[indiceEnt.length];
		
		int pos=0;
		Upla u;
			
			
	// An uplatype outside 1 to 4 runs no loop, so optimizedIndex stays all zeros and size stays 0.
	if(uplatype==1){
		
		for (int j=0; j<indiceEnt.length; j++)
		{
			optimizedIndex[j] = addUpla(new Upla(entrada[indiceEnt[j]]) );
		}
	}
		
	if(uplatype==2){
		for (int j=0; j<indiceEnt.length; j++)
		{
			// Index j names a tuple, so its first float sits at indiceEnt[j]*uplaSize; with
			// uplaSize 2 and index 5 the tuple is entrada[10] and entrada[11].
			pos = indiceEnt[j] * uplaSize;
			u = new Upla(entrada[pos],entrada[pos+1]);
			optimizedIndex[j] = addUpla( u );
		}
	}
		
	if(uplatype==3){
		
		for (int j=0; j<indiceEnt.length; j++)
		{
			pos = indiceEnt[j] * uplaSize;
			optimizedIndex[j] = addUpla( new Upla(entrada[pos],entrada[pos+1],entrada[pos+2]) );
		}
	}
		
	if(uplatype==4){
		
		for ( int j = 0; j < indiceEnt.length; j++)
		{
			pos = indiceEnt[j] * uplaSize;
			optimizedIndex[j] = addUpla( new Upla(entrada[pos],entrada[pos+1],entrada[pos+2],entrada[pos+3] ));
		}
	}

	}
	
	public float[] uplaToFloatArray() 
	{
		// Each upla's toArray output is copied into consecutive positions, with pos running across
		// the whole result.
		float[] resultArray = new float[size * uplaSize ];
		float[] arrTemp;
		int pos=0;
		
		for(int j=0; j < size ; j++){
			
			arrTemp = uplaDataArray[j].toArray();
			for(int i=0;i< arrTemp.length; i++) resultArray[pos++]=arrTemp[i];
		}
		
		return resultArray;
	}

    // Stores the upla only if no equal one exists; returns its index either way.
    public int addUpla(Upla u){
  	int res = indexOf(u);
	if(res == -1)  { uplaDataArray[size] = u; return size++;   }
	else return res;
	
    }
    
    public float[] getOptimizedArray(){ return uplaToFloatArray();}
    
    public int[] getOptimizedIndex(){ return optimizedIndex; }
    
    // Searches from both ends toward the middle.
    public int indexOf(Upla u){

	if(size==0) return -1;
	if(u==null) return -1;
	
  	// j and k meet in the middle; with size 5 the pairs are (0,4), (1,3) and (2,2), so an odd
  	// middle slot is checked twice.
  	for(int j=0,k=size-1; j <= k; j++,k-- ){
   
	    if( u.equals( uplaDataArray[j] ) ) return j;
	    if( u.equals( uplaDataArray[k] ) ) return k;
	}
  	return -1;
    }
    
    
    public String toString(){

	StringBuffer s = new StringBuffer("\n");
	if(size==0) return "\n {this UplaArray is empty.}\n";
     
	s.append("{ ");
        for(int j=0; j < size ; j++){ s.append(uplaDataArray[j].toString()); }  
	s.append("};\n");
		
	return s.toString();
    }
	
    public void selfDestroy(){
	for(int j=0; j < size ; j++)        uplaDataArray[j] = null;   
	size=0;
    }
	
}
