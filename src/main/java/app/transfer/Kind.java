/*
 * Defines two shared kind values, coded 'P' and 'G', behind a private constructor; equality
 * compares the code character and the hash is its char value.
 */
package app.transfer;

public final class Kind {
    public static Kind PRIMARY = new Kind('P');
    public static Kind GENERAL = new Kind('G');
    
    private char code;

    private Kind(char code) {
        super();
        this.code = code;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }

        if ((o == null) || !(o instanceof Kind)) {
            return false;
        }

        Kind that = (Kind) o;       
        
        return this.code == that.code;    
    }

    @Override
    public int hashCode() {
        return code;
    }
    
}
