/*
 * Static helpers for converting between bytes, shorts and ints in little-endian order, where index
 * 0 holds the low byte. Others pad numbers into fixed-width strings, indent lines and search int
 * arrays. The methods share no state and can be called in any order.
 */
package zalsario;

public class stools
{
	public stools() { }


	public static void byteArraytoIntArray( byte[] Ba, int[] Ia){
        	if(Ba==null) return;
        	for(int j=0;j<Ia.length;j++){
        	    // Reads each signed byte as unsigned, so -1 becomes 255; the loop runs to
        	    // Ia.length, so Ba must be at least that long.
        	    if(Ba[j]>=0) Ia[j]=Ba[j];
        	    else         Ia[j]=256+Ba[j];
        	}
    	}
  
	public static void intArraytoByteArray( int[] Ia, byte[] Ba){
        	if(Ia==null) return;
        	for(int j=0;j<Ia.length;j++){
        	    if(Ia[j]<127)   Ba[j]=(byte)Ia[j];
        	    else            Ba[j]=(byte)(Ia[j]-256);
        	}
    	}
	
	/**
	 * Pads on the left to at least spaces+1 characters; with nume 42 and spaces 4, "42" grows to "
	 * 42", five characters.
	 */
	public static String addSpace(int nume,int spaces){
		String res= Integer.toString(nume);
		if(res.length()==spaces) res= " "+res;
		while(res.length()<=spaces){  res = " "+res;  }
		return res;   
	}
	public static String addSpace(float nume,int spaces){
        	String res= Float.toString(nume);
		if(res.length()>=spaces) res= " "+res;
        	while(res.length()<=spaces){  res= " "+ res;  }
        	return res;   
    	}
	
	/**
	 * Zero-pads to at least ssize characters, so 7 with ssize 3 gives "007", and a longer number
	 * passes unchanged.
	 */
	public static String addzeros(int num,int ssize){
		String res = Integer.toString(num);
		while(res.length()<ssize){ res="0"+res; }
		return res;
    	}

   	public static String Edent( String s1){
        	if(s1==null) return "\n NULL String !!\n";
        	return s1+"\n";
    	}

   	public static String Edent( int Ntab, String s1){
        	if(s1==null) return "\n NULL String !!\n";
        	String s2="";
        	// Each tab level is eight spaces.
        	for(int j=0;j<Ntab;j++)  s2=s2+"        ";
        	return s2+s1+"\n";
    	}
	
	
	public static short byteToShort(int b0,int b1){
		return (short)((b1<<8)|b0);
	}
	
    public static short byteToShort(byte b0,byte b1){
            short sh=0;
            // b1 sign-extends before the shift and the short cast trims it; b0 is masked so a
            // negative low byte cannot set the high bits.
            sh = (short)((sh | b1)<<8);
            sh = (short) (sh | (b0 & 0xFF));
            return sh;
    }
    

    public static byte[] shorttoByte(short sh1){
            byte[] B1= new byte[] {0,0};
            B1[1] = (byte) (sh1 >>> 8);
            // B1[0] gets the low byte and B1[1] the high byte.
            B1[0] = (byte) (sh1 << 8 >>>8);
            return B1;
    }


       
	public static int bytetoInt(byte b0,byte b1,byte b2,byte b3){
		// Masking with 0xFF stops negative bytes from sign-extending; bytes 1,0,0,0 give 1.
		return ((b3 & 0xFF) << 24) | ((b2 & 0xFF) << 16) | ((b1 & 0xFF) << 8) | (b0 & 0xFF);
	}

    public static byte[] inttoByte(int i){
            byte[] B1= new byte[] {0,0,0,0};
            B1[3] =(byte) (i >>> 24);
            B1[2] =(byte) (i << 8  >>>24);
            B1[1] =(byte) (i << 16 >>>24);
            B1[0] =(byte) (i << 24 >>>24);
            return B1;
    }
    

    /**
     * Expects each argument in 0 to 255, as produced by byteArraytoIntArray; the shifted parts are
     * added rather than ORed.
     */
    public static int bytetoInt(int b0,int b1,int b2,int b3){
            b3 = b3 << 24;
            b2 = b2 << 16;
            b1 = b1 << 8;

            return (b3+b2+b1+b0);

    }

	public static boolean IsEnd(int[] Dat,int i){
		boolean res=false;
		if(i>=Dat.length)  res= true;
		else if(Dat[i]==255)    res= true;
		return res;
	}

	public static boolean isAinB(int A,int[] B){
           if(B==null) return false;
           for(int j=0;j<B.length;j++)
           if(A==B[j]) return true;
		return false;
	}
	
	public static boolean isFFinB(int f1,int f2,int[][] B){
		if(B==null) return false;
		for(int j=0;j<B.length;j++){
		if(f1==B[j][0] && f2==B[j][1]) return true;
		// An f1 of -1 matches any row whose first value is -1, whatever f2 and the row's second
		// value are.
		if(f1==-1 && B[j][0]==-1) return true;
		}
		return false;
	}

	public static String repeatChar(String S1,int nume){
		StringBuffer SB = new StringBuffer(S1.length()*nume);
		for(int j=0;j<nume;j++) SB.append(S1);
		return SB.toString();
	}

}
