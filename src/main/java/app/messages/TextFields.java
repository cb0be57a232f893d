package app.messages;

/**
 * TextFields serves as a container for five loose string fields.
 */

public class TextFields implements SiteInfoAlias {


    /**
     * All five fields are public and start null; the accessors below store and return the
     * reference without any check.
     */
    public String first;
    public String second;
    public String third;
    public String fourth;
    public String fifth;

    /**
     * getter/setters
     */

    public String getSecond() {
        return second;
    }

    public void setFourth(String fourth) {
        this.fourth = fourth;
    }

    public String getFourth() {
        return fourth;
    }

    public void setFirst(String first) {
        this.first = first;
    }

    public String getFirst() {
        return first;
    }

    public void setThird(String third) {
        this.third = third;
    }

    public String getThird() {
        return third;
    }

    public void setFifth(String fifth) {
        this.fifth = fifth;
    }

    public String getFifth() {
        return fifth;
    }

    /** The full name, which the profile keeps in the third field. */
    public String getName() {
        return third;
    }
}
