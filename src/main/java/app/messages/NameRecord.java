/*
 * Holds a nickname and name parts as package-private strings, exposing only the first name.
 */
package app.messages;

public class NameRecord {
    String nickname;
    String firstName;
    String middleName;
    String lastName;

    public String getFirstName() {
        return(firstName);
    }

    public String getLastName() {
        return(lastName);
    }
}
