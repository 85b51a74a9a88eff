package zalsario;

/**
 * PCX image reader, held by C3dz; no member of it is in use.
 */
public class PCXClass {
}
