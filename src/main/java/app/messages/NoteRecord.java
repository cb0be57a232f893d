package app.messages;

public class NoteRecord {
    /**
     * The payload of a TAG source frame: its type code, name and ESN. Package-private fields with no range or null checks.
     */
    int type;
    String name;
    String esn;
    public String getEsn() {
        return esn;
    }
    public void setName(String name) {
        this.name = name;
    }

    public void setEsn(String esn) {
        this.esn = esn;
    }

}
