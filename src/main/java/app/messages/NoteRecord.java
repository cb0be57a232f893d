package app.messages;

public class NoteRecord {
    /**
     * Package-private fields with no range or null checks.
     */
    int index;
    String firstName;
    String note;
    public String getNote() {
        return note;
    }
    public void setFirstName(String f) {
        firstName = f;
    }

    public void setNote(String note) {
        this.note = note;
    }

}
