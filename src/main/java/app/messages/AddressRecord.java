/*
 * Holds street address, city, state and zip strings, exposing only the city.
 */
package app.messages;

public class AddressRecord {
    String address;
    String city;
    String state;
    String zip;

    public String getCity() {
        return(city);
    }
}
