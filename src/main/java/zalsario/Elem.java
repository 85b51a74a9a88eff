/*
 * Parses one raw integer record of a 3D model into an element and turns it back into text or
 * triangle data. The constructor reads an optional Flag1/Flag2 pair and a type code, fills the
 * fields for that type, and hands any leftover values to a new Elem linked through NextElem, so
 * one record becomes a chain. toString dumps the raw values, and toString2 prints the decoded
 * fields of the whole chain. getNumberofFaces is called first to size the shared arrays, then
 * getFaces splits the polygons of types 3 to 6 into triangles and writes them into those arrays.
 */
package zalsario;

/**
 * Elem represents 3d element data from a file
 */
public class Elem{
	/**
	 * Copy of the whole raw record, each value narrowed to short; only the two text methods read
	 * it.
	 */
	public short[] AllData;
	/**
	 * Element number; the constructor passes it unchanged to every chained element, so a whole
	 * chain shares it.
	 */
	public int Numb;
	/**
	 * Position within the chain: the head keeps the caller's value and each chained element gets
	 * one more.
	 */
	public int SubNumb;
	/**
	 * Decoded type code 1 to 6. It is 255 when the first value is an end marker equal to 0xFF, and
	 * it stays 0 when parsing stopped before a type was read or the type code was unknown.
	 */
	public int Tipo;
	// for all 3D elements, -1 when the element has no flag pair:
	public int Flag1=-1;
	public int Flag2=-1;
	public Normal normal;
	// for external 3D elements:
	public int StartNode;
	public int EndNode;
	public int ColorRGB;
	public int Identifier;
	public int HardPointNode;
	// generic for Surfaces:
	public int NumberNodes;
	public int [] NodesArr;
	public int [] ColorIndexArr;
	public int [] ColorRGBArr;
	/**
	 * Texture coordinates for types 5 and 6, stored as the raw value divided by 256, so a raw 128
	 * becomes 0.5.
	 */
	public float [] TexX;
	public float [] TexY;
	/**
	 * Two values that follow the node list of types 5 and 6; they are kept as read and only
	 * printed by toString2.
	 */
	public short Extra1;
	public short Extra2;
	public float PoliArea;
	/**
	 * Set to false when the record ends before a type is decoded or the type code is unknown; a
	 * failure in a chained element is kept on that element and does not change the head.
	 */
	public boolean IsOK;
	/**
	 * Next element parsed from the values left over after this one, or null when this element ends
	 * the record.
	 */
	public Elem NextElem;
   public Elem(){}
	/**
	  * Parses an element from its raw data; chained elements are parsed recursively.
	  *
	  */
	public Elem(int Num, int SubNumparam, int[] Ed){
		// AllData keeps the full input, including the values later handed to chained elements, so
		// the head's dump covers the whole chain.
		AllData=new short[Ed.length];
		for (int j=0; j<Ed.length; j++) AllData[j]=(short) Ed[j];
		Numb=Num;
		SubNumb=SubNumparam;
		IsOK=true;
		int i=0;
		int v=Ed[i];
		// An end at the first position yields no element: a value of 0xFF sets Tipo 255, and
		// anything else leaves Tipo 0.
		if (stools.IsEnd(Ed,i)) {
			if (v==0xFF) Tipo=255; else Tipo=0;
			IsOK=false;
			return;
		}
		// values 130..160 start a Flag1/Flag2 pair
		if (v>129 && v<161){
			Flag1=v;
			i++;
			// If the record ends right after the flag value, Flag1 is kept, Flag2 stays -1 and
			// Tipo stays 0.
			if (stools.IsEnd(Ed,i)) {IsOK=false; return;}
			Flag2=Ed[i];
			i++;
		}
		v=Ed[i];
		// Each type reads a fixed layout starting at the type code, and i always points at the
		// next unread value.
		switch (v){
			case 1:
				Tipo=1;
				i++;
				// Type 1 reads start node, end node and one color index, and each is read only if
				// no end is reported at its position.
				if (!stools.IsEnd(Ed,i)) StartNode=Ed[i++];
				if (!stools.IsEnd(Ed,i)) EndNode=Ed[i++];
				ColorIndexArr=new int[1];
				if (!stools.IsEnd(Ed,i)) ColorIndexArr[0]=Ed[i++];
				if (!stools.IsEnd(Ed,i)) {
					// The rest is copied into a new array starting at index 0 and parsed by
					// recursion, so the chained element reads its own flag pair and type code
					// first; every type ends this way.
					int [] NovoEd=new int[Ed.length-i];
					for (int j=0; j<NovoEd.length; j++){ NovoEd[j]=Ed[i]; i++;}
					NextElem=new Elem(Numb, SubNumb+1, NovoEd);
				}
			break;
			case 2:
				Tipo=2;
				i++;
				Identifier=Ed[i++];
				HardPointNode=Ed[i++];
				if (!stools.IsEnd(Ed,i)) {
					int [] NovoEd=new int[Ed.length-i];
					for (int j=0; j<NovoEd.length; j++){ NovoEd[j]=Ed[i]; i++;}
					NextElem=new Elem(Numb, SubNumb+1, NovoEd);
				}
			break;
			case 3:
				Tipo=3;
				i++;
				// Layout: type, count, that many node indices, then one color index. For example
				// 3,4,a,b,c,d,col gives a four-node polygon with a single color.
				NumberNodes=Ed[i];
				NodesArr=new int[NumberNodes];
				ColorIndexArr=new int[1];
				i++;
				for (int j=0; j<NumberNodes; j++) NodesArr[j]=Ed[i++];
				ColorIndexArr[0]=Ed[i++];
				if (!stools.IsEnd(Ed,i)) {
					int [] NovoEd=new int[Ed.length-i];
					for (int j=0; j<NovoEd.length; j++){ NovoEd[j]=Ed[i]; i++;}
					NextElem=new Elem(Numb, SubNumb+1, NovoEd);
				}

			break;
			case 4:
				Tipo=4;
				i++;
				NumberNodes=Ed[i++];
				NodesArr=new int[NumberNodes];
				ColorIndexArr=new int[NumberNodes];
				// Nodes and colors alternate (node, color, node, color), so a triangle takes six
				// values after the count.
				for (int j=0; j<NumberNodes; j++){
					NodesArr[j]=Ed[i++];
					ColorIndexArr[j]=Ed[i++];
				}
				if (!stools.IsEnd(Ed,i)) {
					int [] NovoEd=new int[Ed.length-i];
					for (int j=0; j<NovoEd.length; j++){ NovoEd[j]=Ed[i]; i++;}
					NextElem=new Elem(Numb, SubNumb+1, NovoEd);
				}
			break;
			case 5:
				Tipo=5;
				i++;
				NumberNodes=Ed[i++];
				NodesArr=new int[NumberNodes];
				TexX=new float[NumberNodes];
				TexY=new float[NumberNodes];
				// Each node takes three values: the node index, then texture X and texture Y, each
				// divided by 256.
				for (int j=0; j<NumberNodes; j++){
					NodesArr[j]=Ed[i++];
					TexX[j]=(float)(Ed[i++])/256;
					TexY[j]=(float)(Ed[i++])/256;
				}
				Extra1=(short) Ed[i++];
				Extra2=(short) Ed[i++];
				if (!stools.IsEnd(Ed,i)) {
					int [] NovoEd=new int[Ed.length-i];
					for (int j=0; j<NovoEd.length; j++){ NovoEd[j]=Ed[i]; i++;}
					NextElem=new Elem(Numb, SubNumb+1, NovoEd);
				}
			break;
			case 6:
				Tipo=6;
				i++;
				// Same layout as type 5; only Tipo differs, and getFaces passes it on as material
				// 6.
				NumberNodes=Ed[i++];
				NodesArr=new int[NumberNodes];
				TexX=new float[NumberNodes];
				TexY=new float[NumberNodes];
				for (int j=0; j<NumberNodes; j++){
					NodesArr[j]=Ed[i++];
					TexX[j]=(float)(Ed[i++])/256;
					TexY[j]=(float)(Ed[i++])/256;
				}
				Extra1=(short) Ed[i++];
				Extra2=(short) Ed[i++];
				if (!stools.IsEnd(Ed,i)) {
					int [] NovoEd=new int[Ed.length-i];
					for (int j=0; j<NovoEd.length; j++){ NovoEd[j]=Ed[i]; i++;}
					NextElem=new Elem(Numb, SubNumb+1, NovoEd);
				}
			break;
			default:
				IsOK=false;
				return;
		}
	}
	public String toString(){
		// AllData is null only on an Elem built with the no-argument constructor.
		if (AllData==null) return ("; Element "+Integer.toString(Numb)+" is Null !!");
		StringBuffer DataS=new StringBuffer(AllData.length*6+5);
		DataS.append("E"+stools.addzeros(Numb,5)+"= ");
		for (int j=0; j<AllData.length; j++) DataS.append(stools.addSpace(AllData[j],4));
		DataS.append("\n");
		return DataS.toString();
	}


	/**
	 * Builds two labeled lines for a Flag1/Flag2 pair, each passed through stools.Edent. A known
	 * Flag1 picks a label and the Flag2 meanings that go with it; unmatched values are printed as
	 * numbers, in most branches followed by an unknown note.
	 */
	private String FlagsToString(int flag1, int flag2){
		String SB2="Flag2= ";
		String SB="Flag1= ";
		switch (flag1){
		case 0x8f: //143
			SB=stools.Edent(SB+"143  ;Propeler");
			switch (flag2){
			case 0:
				SB=SB+stools.Edent(SB2+" 0 ; Moving blades");
			break;
			case 1:
				SB=SB+stools.Edent(SB2+" 1 ; Stopped");
			break;
			case 2:
				SB=SB+stools.Edent(SB2+" 2 ; Moving lines when in software rendering");
			break;
			default:
				SB=SB+stools.Edent(SB2+flag2+" ;unknow flag !");
			break;
			}
		break;
		case 0x91: //145
			SB=stools.Edent(SB+"145  ; TailWheel ");
			switch (flag2){
			case 0:
				SB=SB+stools.Edent(SB2+" 0 ");
			break;
			case 1:
				SB=SB+stools.Edent(SB2+" 1 ; Visible parts with Tailwheel down");
			break;
			default:
				SB=SB+stools.Edent(SB2+flag2+" ;unknow flag !");
			break;
			}
		break;
		case 0x92: // 146 ; Cockpit Pilot
			SB=stools.Edent(SB+"146  ; Cockpit Pilot");
			switch (flag2){
			case 0:
				SB=SB+stools.Edent(SB2+" 0 ; Pilot alive");
			break;
			case 1:
				SB=SB+stools.Edent(SB2+" 1 ; Pilot dead - bloody cockpit");
			break;
			case 2:
				SB=SB+stools.Edent(SB2+" 2 ; Pilot bailed out - empty cockpit");
			break;
			default:
				SB=SB+stools.Edent(SB2+flag2+" ;unknow flag !");
			break;
			}
		break;
		case 0x94:
			SB=stools.Edent(SB+"148  ; Left Wing wheel whells");
			switch (flag2){
			case 0:
				SB=SB+stools.Edent(SB2+"0 ; Closed landing gear");
			break;
			case 1:
				SB=SB+stools.Edent(SB2+"1 ; Down landing gear");
			break;
			default:
				SB=SB+stools.Edent(SB2+flag2+" ;unknow flag !");
			break;
			}
		break;
		case 0x95:
			SB=stools.Edent(SB+"149  ; Right Wing wheel whells");
			switch (flag2){
			case 0:
				SB=SB+stools.Edent(SB2+"0 ; Closed landing gear");
			break;
			case 1:
				SB=SB+stools.Edent(SB2+"1 ; Down landing gear");
			break;
			default:
				SB=SB+stools.Edent(SB2+flag2+" ;unknow flag !");
			break;
			}
		break;
		case 0x96: //150 ; Right Tailplane - Pacific Air War
			SB=stools.Edent(SB+"150 ; Right Tailplane - Pacific Air War");
			// For this Flag1, Flag2 is printed as a plain number with no interpretation.
			SB=SB+stools.Edent(SB2+flag2);
			break;
		case 0x97: //151
			SB=stools.Edent(SB+"151  ; Left landing gear wheels & hidraulics");
			switch (flag2){
			case 1:
				SB=SB+stools.Edent(SB2+"1 ; Gear down");
			break;
			default:
				SB=SB+stools.Edent(SB2+flag2);
			break;
			}
		break;
		case 0x98: //152
			SB=stools.Edent(SB+"152  ; Right landing gear wheels & hidraulics");
			switch (flag2){
			case 1:
				SB=SB+stools.Edent(SB2+"1 ; Gear down");
			break;
			default:
				SB=SB+stools.Edent(SB2+flag2+" Unknow Flag2");
			break;
			}
		break;
		default:
			SB= stools.Edent(SB+flag1+" ; Unknow Flag1");
			SB= SB+stools.Edent(SB2+flag2+" ; Unknow Flag2");
		break;
		}
		return SB;
	}




	/**
	 * Prints the decoded fields of this element and, inside its braces, the whole chained tail by
	 * recursion, so the nesting depth grows with the length of the chain.
	 */
	public String toString2(){
		String S1;
		String S0=("E"+stools.addzeros(Numb,5)+" { ");
		StringBuffer SB3;
		String DataS=S0;

		switch (Tipo){
		case 1:
			DataS=stools.Edent(DataS+" ; Type 1 - Color Line");
			// Flags are printed only when a pair was parsed, because Flag1 stays -1 otherwise; for
			// type 1 they come before the Type line, and for the other types after it.
			if (Flag1!=-1) DataS=DataS+FlagsToString(Flag1, Flag2);
			DataS=DataS+(stools.Edent("Type= "+Tipo));
			DataS=DataS+(stools.Edent("StartNode= "+StartNode));
			DataS=DataS+(stools.Edent("EndNode= "+EndNode));
			DataS=DataS+(stools.Edent("ColorIndex= "+ColorIndexArr[0]));
			if (NextElem != null){
				S1=" Next chained 3D element:{\n";
				DataS=DataS+S1;
				S1=NextElem.toString2();
				DataS=DataS+S1+"}\n";
			}
			DataS=DataS+"}\n\n";
		break;
		case 2:
			DataS=stools.Edent(DataS+" ; Type 2 - HardPoint Node");
			DataS=DataS+(stools.Edent("Type= "+Tipo));
			if (Flag1!=-1) DataS=DataS+FlagsToString(Flag1, Flag2);
			DataS=DataS+(stools.Edent("Identifier= "+Identifier));
			DataS=DataS+(stools.Edent("HardpointNode= "+HardPointNode));
			if (NextElem != null){
				S1=" Next chained 3D element:{\n";
				DataS=DataS+S1;
				S1=NextElem.toString2();
				DataS=DataS+S1+"}\n";
			}
			DataS=DataS+"}\n\n";
		break;
		case 3:
			DataS=stools.Edent(DataS+" ; Type 3 - Flat Color Polygon ");
			DataS=DataS+(stools.Edent("Type= "+Tipo));
			if (Flag1!=-1) DataS=DataS+FlagsToString(Flag1, Flag2);
			DataS=DataS+(stools.Edent("NumberNodes= "+NumberNodes));
			for (int j=0; j<NodesArr.length; j++){
				DataS=DataS+(stools.Edent("Node"+ stools.addzeros(j,4)+" = "+NodesArr[j]));
			}
			DataS=DataS+(stools.Edent("ColorIndex= "+ColorIndexArr[0]));
			if (NextElem != null){
				S1=" Next chained 3D element:{\n";
				DataS=DataS+S1;
				S1=NextElem.toString2();
				DataS=DataS+S1+"}\n";
			}
			DataS=DataS+"}\n\n";
		break;
		case 4:
			DataS=stools.Edent(DataS+" ; Type 4 - Gouraud Color Polygon");
			DataS=DataS+(stools.Edent("Type= "+Tipo));
			if (Flag1!=-1) DataS=DataS+FlagsToString(Flag1, Flag2);
			DataS=DataS+(stools.Edent("NumberNodes= "+NumberNodes));
			DataS=DataS+(stools.Edent("; Node:           ColorIndex:"));
			for (int j=0; j<NodesArr.length; j++){
				DataS=DataS+(stools.Edent("Node"+ stools.addzeros(j,4)+"= "+NodesArr[j]+"  "+ColorIndexArr[j]));
			}
			DataS=DataS+"\n";
			if (NextElem != null){
				S1=" Next chained 3D element:{\n";
				DataS=DataS+S1;
				S1=NextElem.toString2();
				DataS=DataS+S1+"}\n";
			}
			DataS=DataS+"}\n\n";
		break;
		case 5:
			DataS=stools.Edent(DataS+" ; Type 5 - Textured Polygon");
			DataS=DataS+(stools.Edent("Type= "+Tipo));
			if (Flag1!=-1) DataS=DataS+FlagsToString(Flag1, Flag2);
			DataS=DataS+(stools.Edent("NumberNodes= "+NumberNodes));
			DataS=DataS+(stools.Edent("; Node: TexXCoord TexYCoord"));
			for (int j=0; j<NodesArr.length; j++){
				// Texture coordinates are multiplied back by 256 and truncated to int, so a stored
				// 0.5 prints as 128.
				DataS=DataS+(stools.Edent("Node"+ stools.addzeros(j,4)+"= "+NodesArr[j]+"  "+(int)(256*TexX[j])+" "+ (int)(256*TexY[j])));
			}
			DataS=DataS+(stools.Edent("ExtraFlag1= "+Extra1+"  ; a extra info byte"));
			DataS=DataS+(stools.Edent("ExtraFlag2= "+Extra2+"  ; a extra info byte"));
			DataS=DataS+"\n";
			if (NextElem != null){
				S1=" Next chained 3D element:{\n";
				DataS=DataS+S1;
				S1=NextElem.toString2();
				DataS=DataS+S1+"}\n";
			}
			DataS=DataS+"}\n\n";

		break;
		case 6:
			DataS=stools.Edent(DataS+" ; Type 6 - Transparent Textured Polygon");
			DataS=DataS+(stools.Edent("Type= "+Tipo));
			if (Flag1!=-1) DataS=DataS+FlagsToString(Flag1, Flag2);
			DataS=DataS+(stools.Edent("NumberNodes= "+NumberNodes));
			DataS=DataS+(stools.Edent("; Node:   TexXCoord  TexYCoord"));
			for (int j=0; j<NodesArr.length; j++){
				DataS=DataS+(stools.Edent("Node"+ stools.addzeros(j,4)+"= "+ NodesArr[j]+"  "+(int)(256*TexX[j])+"  "+ (int)(256*TexY[j])));
			}
			DataS=DataS+(stools.Edent(("ExtraFlag1= "+Extra1+"        ; a extra info byte")));
			DataS=DataS+(stools.Edent(("ExtraFlag2= "+Extra2+"        ; a extra info byte")));
			DataS=DataS+"\n";
			if (NextElem != null){
				S1=" Next chained 3D element:{\n";
				DataS=DataS+S1;
				S1=NextElem.toString2();
				DataS=DataS+S1+"}\n";
			}
			DataS=DataS+"}\n\n";
		break;
		// Tipo 255 comes only from a leading 0xFF end, so raw values are dumped instead of fields.
		case 255:
			DataS=stools.Edent(DataS+" ; Type 255 - Disabled or Null 3D Element");
			SB3=new StringBuffer(AllData.length*4);
			SB3.append("AllData= ");
			for (int j=0; j<AllData.length; j++) SB3.append(AllData[j]+" ");
			DataS=DataS+SB3.toString()+"}\n\n";
		break;
		// Reached for Tipo 0, that is a record that ended early or had an unknown type code, so
		// only the raw values are shown.
		default:
			DataS=stools.Edent(DataS+" ; Type Unknown - Disabled or Null 3D Element");
			SB3=new StringBuffer(AllData.length*4);
			for (int j=0; j<AllData.length; j++) SB3.append(AllData[j]+" ");
			DataS=DataS+SB3.toString()+"\n}\n";
		break;
		}
		return DataS;
	}

	// return number of faces that this element and its chained elements have
	// only count faces for types 3, 4, 5 & 6
	// works similar to getFaces, but only counts
	// selFF selects the Flag1/Flag2 combinations to include
	public int getNumberofFaces(int [][] selFF){
		if (this==null) return 0;
		// A null selection returns 0 for the whole chain, because the recursion below is never
		// reached.
		if (selFF==null) return 0;
		int res=0;
		// like getFaces, the chain is followed even when this element has no faces of its own
		if ((Tipo>2) && (Tipo<7) && stools.isFFinB(Flag1, Flag2, selFF)){
			// A polygon of n nodes becomes n-2 triangles (a five-node polygon gives 3), which
			// matches what getFaces writes for 3 to 15 nodes.
			res=NumberNodes-2;
		}
		// Summed by recursion, so the caller gets the total for the chain that starts here.
		if (NextElem!=null) res=res+NextElem.getNumberofFaces(selFF);
		return res;
	}



	// the arrays are common for all materials (3, 4, 5 & 6)
	// must count faces before call this method!
	public int getFaces(int [] VertexI, int [] ColorI, float [] Map0, int [] Map0I,
								int [] Material, int indice, int [][] selFF){
		if (this==null) return 0;
		// draw the element only if we want it's material and flags
		if (stools.isFFinB(Flag1, Flag2, selFF) &&
				 (Tipo>2) && (Tipo<7)){
			int ca, cb, cc, cnodes;
			// For each vertex slot k, the arrays receive: VertexI[k] the node, Map0[2k] and
			// Map0[2k+1] the texture X and Y, ColorI[k] the color for types 3 and 4, and Map0I[k]
			// for types 5 and 6. Material gets one entry per triangle at k/3, so slot 9 writes
			// Material[3].
			cnodes=NumberNodes;
			// each polygon is split into triangles written at indice
			if (Tipo==3){
				// A polygon outside 3 to 15 nodes writes no triangles, but the chain is still
				// walked below.
				if ((cnodes>2) && (cnodes<16)){
					// Triangles come from two passes. With 6 nodes, this loop adds the inner
					// triangle (0,2,4), and the while loop then adds the edge triangles (0,1,2),
					// (2,3,4) and (4,5,0), four in all, which is n-2.
					if (cnodes>4){
						ca=0;
						cb=2;
						for (cc=4 ; cc< cnodes;  cc += 2, cb +=2){
							Material[indice/3]= 3;
							// Type 3 repeats its single color on all three vertices and writes
							// -1,-1 into Map0 to mark that there is no texture.
							ColorI[indice]=ColorIndexArr[0];
							Map0[indice*2]=-1;
							Map0[indice*2+1]=-1;
							VertexI[indice++]=NodesArr[ca];
							ColorI[indice]=ColorIndexArr[0];
							Map0[indice*2]=-1;
							Map0[indice*2+1]=-1;
							VertexI[indice++]=NodesArr[cb];
							ColorI[indice]=ColorIndexArr[0];
							Map0[indice*2]=-1;
							Map0[indice*2+1]=-1;
							VertexI[indice++]=NodesArr[cc];
						}
					}
					ca=0;
					cb=1;
					cc=2;
					while (cb<cnodes){
						Material[indice/3]= 3;
						ColorI[indice]=ColorIndexArr[0];
						Map0[indice*2]=-1;
						Map0[indice*2+1]=-1;
						VertexI[indice++]=NodesArr[ca];
						ColorI[indice]=ColorIndexArr[0];
						Map0[indice*2]=-1;
						Map0[indice*2+1]=-1;
						VertexI[indice++]=NodesArr[cb];
						ColorI[indice]=ColorIndexArr[0];
						Map0[indice*2]=-1;
						Map0[indice*2+1]=-1;
						VertexI[indice++]=NodesArr[cc];
						ca=cc;
						cb +=2;
						cc +=2;
						// Wrapping cc to 0 closes the edge for even node counts. With an odd count
						// the loop ends before cc wraps: 5 nodes give (0,1,2) and (2,3,4), plus
						// the inner triangle (0,2,4).
						if (cc>=cnodes) cc=0;
					}
				}
			}
			if (Tipo==4){
				if ((cnodes>2) && (cnodes<16)){
					if (cnodes>4){
						ca=0;
						cb=2;
						for (cc=4 ; cc< cnodes;  cc += 2, cb +=2){
							Material[indice/3]= 4;
							// Type 4 gives each vertex the color index stored with its own node.
							ColorI[indice]=ColorIndexArr[ca];
							Map0[indice*2]=-1;
							Map0[indice*2+1]=-1;
							VertexI[indice++]=NodesArr[ca];
							ColorI[indice]=ColorIndexArr[cb];
							Map0[indice*2]=-1;
							Map0[indice*2+1]=-1;
							VertexI[indice++]=NodesArr[cb];
							ColorI[indice]=ColorIndexArr[cc];
							Map0[indice*2]=-1;
							Map0[indice*2+1]=-1;
							VertexI[indice++]=NodesArr[cc];
						}
					}
					ca=0;
					cb=1;
					cc=2;
					while (cb<cnodes){
						Material[indice/3]= 4;
						ColorI[indice]=ColorIndexArr[ca];
						Map0[indice*2]=-1;
						Map0[indice*2+1]=-1;
						VertexI[indice++]=NodesArr[ca];
						ColorI[indice]=ColorIndexArr[cb];
						Map0[indice*2]=-1;
						Map0[indice*2+1]=-1;
						VertexI[indice++]=NodesArr[cb];
						ColorI[indice]=ColorIndexArr[cc];
						Map0[indice*2]=-1;
						Map0[indice*2+1]=-1;
						VertexI[indice++]=NodesArr[cc];
						ca=cc;
						cb +=2;
						cc +=2;
						if (cc>=cnodes) cc=0;
					}
				}
			}
			if (Tipo==5){
				if ((cnodes>2) && (cnodes<16)){
					if (cnodes>4){
						ca=0;
						cb=2;
						for (cc=4 ; cc< cnodes;  cc += 2, cb +=2){
							Material[indice/3]= 5;
							Map0[indice*2]=TexX[ca];
							Map0[indice*2+1]=TexY[ca];
							// Each textured slot points to itself, so Map0I[k]=k picks the Map0
							// pair written for the same slot; ColorI is not written for types 5
							// and 6.
							Map0I[indice]=indice;
							VertexI[indice++]=NodesArr[ca];
							Map0[indice*2]=TexX[cb];
							Map0[indice*2+1]=TexY[cb];
							Map0I[indice]=indice;
							VertexI[indice++]=NodesArr[cb];
							Map0[indice*2]=TexX[cc];
							Map0[indice*2+1]=TexY[cc];
							Map0I[indice]=indice;
							VertexI[indice++]=NodesArr[cc];
						}
					}
					ca=0;
					cb=1;
					cc=2;
					while (cb<cnodes){
						Material[indice/3]= 5;
						Map0[indice*2]=TexX[ca];
						Map0[indice*2+1]=TexY[ca];
						Map0I[indice]=indice;
						VertexI[indice++]=NodesArr[ca];
						Map0[indice*2]=TexX[cb];
						Map0[indice*2+1]=TexY[cb];
						Map0I[indice]=indice;
						VertexI[indice++]=NodesArr[cb];
						Map0[indice*2]=TexX[cc];
						Map0[indice*2+1]=TexY[cc];
						Map0I[indice]=indice;
						VertexI[indice++]=NodesArr[cc];
						ca=cc;
						cb +=2;
						cc +=2;
						if (cc>=cnodes) cc=0;
					}
				}
			}
			if (Tipo==6){
				if ((cnodes>2) && (cnodes<16)){
					if (cnodes>4){
						ca=0;
						cb=2;
						for (cc=4 ; cc< cnodes;  cc += 2, cb +=2){
							// Type 6 writes the same data as type 5; only the material value 6
							// differs.
							Material[indice/3]= 6;
							Map0[indice*2]=TexX[ca];
							Map0[indice*2+1]=TexY[ca];
							Map0I[indice]=indice;
							VertexI[indice++]=NodesArr[ca];
							Map0[indice*2]=TexX[cb];
							Map0[indice*2+1]=TexY[cb];
							Map0I[indice]=indice;
							VertexI[indice++]=NodesArr[cb];
							Map0[indice*2]=TexX[cc];
							Map0[indice*2+1]=TexY[cc];
							Map0I[indice]=indice;
							VertexI[indice++]=NodesArr[cc];
						}
					}
					ca=0;
					cb=1;
					cc=2;
					while (cb<cnodes){
						Material[indice/3]= 6;
						Map0[indice*2]=TexX[ca];
						Map0[indice*2+1]=TexY[ca];
						Map0I[indice]=indice;
						VertexI[indice++]=NodesArr[ca];
						Map0[indice*2]=TexX[cb];
						Map0[indice*2+1]=TexY[cb];
						Map0I[indice]=indice;
						VertexI[indice++]=NodesArr[cb];
						Map0[indice*2]=TexX[cc];
						Map0[indice*2+1]=TexY[cc];
						Map0I[indice]=indice;
						VertexI[indice++]=NodesArr[cc];
						ca=cc;
						cb +=2;
						cc +=2;
						if (cc>=cnodes) cc=0;
					}
				}
			}
		}
		// The tail carries on from the returned index, so the triangles of a chain are stored one
		// after another, and the final index is the start plus three for each triangle written.
		if (NextElem!=null) indice=NextElem.getFaces(VertexI, ColorI, Map0, Map0I, Material, indice, selFF);
		return indice;
	}


}
