package app.gps;

/** Generic Record Type */
public abstract interface Typed {
    short getType();
}
