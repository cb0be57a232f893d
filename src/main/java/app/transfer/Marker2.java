/*
 * Holds a kind character, an index and a suffix that defaults to a space, and compares markers by
 * the key "kind:index:suffix", so kind 'P', index 3 and the default suffix give "P:3: ".
 */
package app.transfer;

public class Marker2 {
    private char kind;
    private int index;
    private char suffix;
    
    public Marker2() {
        super();
        suffix = ' ';
    }

    public void setKind(char kind) {
        this.kind = kind;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public char getKind() {
        return kind;
    }

    public void setSuffix(char suffix) {
        this.suffix = suffix;
    }

    public char getSuffix() {
        return suffix;
    }

    public int getIndex() {
        return index;
    }

    public String toKey() {
        return String.valueOf(kind) + ":" + index + ":" + String.valueOf(suffix);
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o instanceof Marker2 && toKey().length() > 0 && toKey().equals(((Marker2) o).toKey());
    }

    @Override
    public int hashCode() {
        // Uses the same key as equals, so equal markers hash alike.
        return toKey().hashCode();
    }
}
