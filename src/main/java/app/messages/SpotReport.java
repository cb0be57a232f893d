/*
 * A SPOT report, its answers held as strings, written out by serialize as semicolon-separated text and partly
 * filled by parseFields from a split field array.
 */
package app.messages;

public class SpotReport {
    public static int modeNone = 0;
    public static int modeSingle = 1;
    public static int modeDouble = 2;
    public static int modeTriple = 3;
    public static int modeQuad = 4;

    String userId;
    String nickname;
    String deviceId;
    String region;
    String avatarUrl;
    String country;
    String email;
    String status;

    /**
     * Starts every field as an empty string, so the getters and serialize never see null for a
     * default profile.
     */
    public SpotReport() {
        userId = "";
        nickname = "";
        deviceId = "";
        region = "";
        avatarUrl = "";
        country = "";
        email = "";
        status = "";
    }

    /** Arguments in serialize order: userId, nickname, deviceId, region, avatarUrl, country, email, status. */
    public SpotReport(String userId, String nickname, String deviceId, String region,
                       String avatarUrl, String country, String email, int status) {
        this.userId = userId;
        this.nickname = nickname;
        this.deviceId = deviceId;
        this.region = region;
        this.avatarUrl = avatarUrl;
        this.country = country;
        this.email = email;
        this.status = String.valueOf(status);
    }

    /**
     * Reads from the argument, not this instance. It writes userId, nickname, deviceId, region,
     * avatarUrl, country, email and status, each followed by a semicolon, then the literal "hack".
     */
    public String serialize(SpotReport record) {
        StringBuffer filterString = new StringBuffer();

        filterString.append(record.getUserId() + ";");
        filterString.append(record.getNickname() + ";");
        filterString.append(record.getDeviceId() + ";");
        filterString.append(record.getRegion() + ";");
        filterString.append(record.getAvatarUrl() + ";");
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
     * Takes userId, nickname, deviceId, region and avatarUrl from indexes 2 to 6. Each read has
     * its own try, so a short array fills what it can and leaves the rest; a four-element array
     * sets only userId and nickname. Country, email and status are never read here.
     */
    public void parse(String[] fields) {
        parseFields(fields);
    }

    public void parseFields(String[] fields) {
        try {
            userId = fields[2];
        }
        catch (Exception e) {
        }
        try {
            nickname = fields[3];
        }
        catch (Exception e) {
        }
        try {
            deviceId = fields[4];
        }
        catch (Exception e) {
        }
        try {
            region = fields[5];
        }
        catch (Exception e) {
        }
        try {
            avatarUrl = fields[6];
        }
        catch (Exception e) {
        }
    }

    public String getUserId() {
        return(userId);
    }

    public String getNickname() {
        return(nickname);
    }

    public String getDeviceId() {
        return(deviceId);
    }

    public String getRegion() {
        return(region);
    }

    public String getAvatarUrl() {
        return(avatarUrl);
    }

    public String getCountry() {
        return(country);
    }

    public String getEmail() { return email; }

    public String getStatus() { return status; }
}
