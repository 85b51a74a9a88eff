/*
 * Holds a tuple of one to four floats, with tipo recording how many of X, Y, Z and W are in use;
 * copying, comparison, array and text output all switch on tipo and touch only those components.
 */
package zalsario;

/** Classe para um ponto de ordem N (1 a 4).
 * O tipo guarda quantas coordenadas sao usadas.
 */

public class Upla {

    float X;
    float Y;
    float Z;
    float W;

    static final int UPLA1F=1;
    static final int UPLA2F=2;
    static final int UPLA3F=3;
    static final int UPLA4F=4;
    /**
     * Equality tolerance; near magnitude 1 the gap between adjacent floats is about 1e-7, so there
     * only identical values compare equal.
     */
    private static final float delta = 0.0000000001F;
    /**
     * Stays 0 after the empty constructor, which matches no case: toArray then returns null,
     * toString gives [error], and equals returns false even between two such tuples.
     */
    int tipo;

    //construtor vazio

    public Upla() {Y=0F; X=0F; Z=0F; W=0F; }

    public Upla(float x ) {
        X=x;
        tipo = UPLA1F;
    }

    public Upla(float x, float y ) {
        X=x;
        Y=y;
        tipo = UPLA2F;
    }

    public Upla(float x, float y, float z ) {
        X=x;
        Y=y;
        Z=z;
        tipo = UPLA3F;
    }

    public Upla(float x, float y, float z, float w ) {
        X=x;
        Y=y;
        Z=z;
        W=w;
        tipo = UPLA4F;
    }

    /**
     * A null source leaves all fields zero and tipo 0.
     */
    public Upla(Upla up) {
        if (up!=null) {
            tipo = up.tipo;
            switch (up.tipo) {

                case UPLA1F: {
                     X = up.X;
                     break;
                }

                case UPLA2F: {
                     X = up.X;
                     Y = up.Y;
                     break;
                }

                case UPLA3F: {
                     X = up.X;
                     Y = up.Y;
                     Z = up.Z;
                     break;
                }

                case UPLA4F: {
                     X = up.X;
                     Y = up.Y;
                     Z = up.Z;
                     W = up.W;
                     break;
                }
            }
        }
    }

    /**
     * Takes an Upla, so it overloads Object.equals rather than overriding it; a null u throws
     * NullPointerException at the tipo read.
     */
    public    boolean equals(Upla u){
        if (tipo!=u.tipo){return false;}
        switch (u.tipo){

            case UPLA1F: {
                return isEqual(X,u.X);
            }

            case UPLA2F: {
                return (isEqual(X,u.X) && isEqual(Y,u.Y));
            }

            case UPLA3F: {
                return (isEqual(X,u.X) && isEqual(Y,u.Y) && isEqual(Z,u.Z));
            }

            case UPLA4F: {
               return (isEqual(X,u.X) && isEqual(Y,u.Y) && isEqual(Z,u.Z) && isEqual(W,u.W));
            }
        }

        return false;
    }

    private    boolean isEqual(float a, float b){
        return (Math.abs(a-b) < delta);
    }

    public    float[] toArray() {
        switch (tipo) {

            case UPLA1F: {
                return new float[]{X};
            }

            case UPLA2F: {
                return new float[]{X,Y};
            }

            case UPLA3F: {
                return new float[]{X,Y,Z};
            }

            case UPLA4F: {
                return new float[]{X,Y,Z,W};
            }
        }

        return null;
    }

    public String toString() {
        switch (tipo) {

            case UPLA1F: {
                return "{"+X+"} ";
            }

            case UPLA2F: {
                return "{"+X+", "+Y+"} ";
            }

            case UPLA3F: {
                return "{"+X+", "+Y+", "+Z+"} ";
            }

            case UPLA4F: {
                return "{"+X+", "+Y+", "+Z+", "+W+"} ";
            }
        }
        return "[error]";
    }
}
