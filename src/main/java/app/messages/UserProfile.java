/*
 * A SPOT report, its answers held as strings, written out by serialize as semicolon-separated text and partly
 * filled by parseFields from a split field array.
 */
package app.messages;

public class UserProfile {
    public static int modeNone = 0;
    public static int modeSingle = 1;
    public static int modeDouble = 2;
    public static int modeTriple = 3;
    public static int modeQuad = 4;

    String personnel;
    String equipment;
    String frequency;
    String observation;
    String actions;
    String country;
    String email;
    String status;

    /**
     * Starts every field as an empty string, so the getters and serialize never see null for a
     * default profile.
     */
    public UserProfile() {
        personnel = "";
        equipment = "";
        frequency = "";
        observation = "";
        actions = "";
        country = "";
        email = "";
        status = "";
    }

    /** Arguments in serialize order: personnel, equipment, frequency, observation, actions, country, email, status. */
    public UserProfile(String personnel, String equipment, String frequency, String observation,
                       String actions, String country, String email, int status) {
        this.personnel = personnel;
        this.equipment = equipment;
        this.frequency = frequency;
        this.observation = observation;
        this.actions = actions;
        this.country = country;
        this.email = email;
        this.status = String.valueOf(status);
    }

    /**
     * Reads from the argument, not this instance. It writes personnel, equipment, frequency, observation,
     * actions, country, email and status, each followed by a semicolon, then the literal "hack".
     */
    public String serialize(UserProfile record) {
        StringBuffer filterString = new StringBuffer();

        filterString.append(record.getPersonnel() + ";");
        filterString.append(record.getEquipment() + ";");
        filterString.append(record.getFrequency() + ";");
        filterString.append(record.getObservation() + ";");
        filterString.append(record.getActions() + ";");
        filterString.append(record.getCountry() + ";");
        filterString.append(record.getEmail() + ";");
        filterString.append(record.getStatus() + ";hack");

        if (filterString.length() > 0) {
            return (filterString.toString());
        }
        else {
            return (null);
        }
    }

    /**
     * Takes personnel, equipment, frequency, observation and actions from indexes 2 to 6. Each read has
     * its own try, so a short array fills what it can and leaves the rest; a four-element array
     * sets only personnel and equipment. Country, email and status are never read here.
     */
    public void parse(String[] fields) {
        parseFields(fields);
    }

    public void parseFields(String[] fields) {
        try {
            personnel = fields[2];
        }
        catch (Exception e) {
        }
        try {
            equipment = fields[3];
        }
        catch (Exception e) {
        }
        try {
            frequency = fields[4];
        }
        catch (Exception e) {
        }
        try {
            observation = fields[5];
        }
        catch (Exception e) {
        }
        try {
            actions = fields[6];
        }
        catch (Exception e) {
        }
    }

    public String getPersonnel() {
        return(personnel);
    }

    public String getEquipment() {
        return(equipment);
    }

    public String getFrequency() {
        return(frequency);
    }

    public String getObservation() {
        return(observation);
    }

    public String getActions() {
        return(actions);
    }

    public String getCountry() {
        return(country);
    }

    public String getEmail() { return email; }

    public String getStatus() { return status; }
}
