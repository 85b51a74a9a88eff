/*
 * Holds one Front and Back pair, filled in by Sequence.
 */
package zalsario;

public class Seq {

    int  Front;
    int  Back;

    public Seq() {}
    public Seq(int fronti, int bequi) {
        Front  = fronti;
        Back   = bequi;
    }
}
