/*
 * Holds one position fix with its device IMEI, name, fixed-point coordinates and a broken-down
 * date and time, and tags itself on construction with the position-response message code.
 * Coordinates and speed are kept as integers scaled by ten million and returned as doubles. The
 * date fields are filled from a Calendar and rebuilt into one on demand. Setting the IMEI or the
 * name also passes its validity to setValidated.
 */
package app.gps;

import com.lornevex.android.apps.lifering.LifeRingFiles;

import java.util.Calendar;

public class GpsFix extends Record implements Typed {
    
    private String imei;
    private int sequence;
    private String name;
    
    private int longitude;
    private int speed;
    private int satelliteCount;
    private long latitude;
    private int heading;
    
    private int year;
    private short month;
    private short day;
    private short hour;
    private short minute;
    private short second;

    public GpsFix() {
        super();
        imei = "";
        sequence = 0;
        name = "";
        longitude = 0;
        speed = 0;
        satelliteCount = 0;
        latitude = 0;
        heading = 0;
        year= 0;
        month =  0;
        day =  0;
        hour =  0;
        minute = 0;
        second = 0;
        // Overrides the type the base constructor set, so every new fix reports the
        // position-response code.
        setType (LifeRingFiles.MessageCode.codeValue (LifeRingFiles.MessageCode.MSG_PLI_RESPONSE));
        
    }    

    /**
    * 
    * @param imei
    * @return true for 15 digits without a minus sign
    */
    public static boolean isValidImei(String imei) {
        boolean valid = true ;              
        if (imei == null)
            valid = false;
        else if (imei.length() != 15)
            valid = false;
        else try {
            Long.parseLong(imei);
        } catch (NumberFormatException e) {
            valid = false;
        }   
        // Long.parseLong accepts a leading sign, so "+12345678901234" passes the length and parse
        // tests; this check rejects it.
        if (valid && (imei.indexOf ((char)'-') >= 0 || imei.indexOf ((char)'+') >= 0)) {
            valid = false;
        }        
        return valid;
    }
    
    public static boolean isValidName(String name) {
        return name != null && name.length() > 0 && name.length() <= 100;
    }
    
    public void setYear(int year) {
        this.year = year;
    }
    
    public void setImei(String imei) {
        this.imei = imei;
        setValidated (isValidImei(this.imei));
    }
    
    public void setFromCalendar (Calendar now) {
        // A null argument falls back to the current time instead of throwing.
        if (now == null)
            now = Calendar.getInstance();
        setYear(now.get(Calendar.YEAR));
        // Calendar.MONTH counts from zero, so one is added to store months as 1 to 12; toCalendar
        // subtracts it again.
        setMonth((short)(now.get(Calendar.MONTH)+1));
        setDay((short)now.get(Calendar.DAY_OF_MONTH));
        setHour((short)now.get(Calendar.HOUR_OF_DAY));
        setMinute((short)now.get(Calendar.MINUTE));
        setSecond((short)now.get(Calendar.SECOND));
    }
    
    public int getSatelliteCount() {
        return satelliteCount;
    }

    public void setName(String name) {
        this.name = name;
        setValidated (isValidName(this.name));
    }

    public void setDay(short day) {
        this.day = day;
    }

    public double getLatitude() {
        // Fixed-point value in units of 1e-7 degree: a stored 515000000 gives 51.5.
        return latitude / 10000000.0;
    }

    public void setHour(short hour) {
        this.hour = hour;
    }

    public String getImei() {
        // Returns only the first 15 characters, and an empty string when the value is null or
        // shorter than 15.
        return imei != null && imei.length() >= 15 ? imei.substring(0,15) : "";
    }

    public void setMinute(short minute) {
        this.minute = minute;
    }

    public double getLongitude() {
        return longitude / 10000000.0;
    }

    public void setMonth(short month) {
        this.month = month;
    }

    public double getSpeed() {
        return speed / 10000000.0;
    }

    public void setSecond(short second) {
        this.second = second;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public int getSequence() {
        return sequence;
    }

    public int getHeading() {
        return heading;
    }

    
    /**
     * 
     * @return the stored date and time, or null when no year is set
     */
    public Calendar toCalendar() {
        // Starts from the current time, and milliseconds are not reset, so they come from the
        // moment of the call.
        Calendar calendar = Calendar.getInstance();
        
        // A year of zero, as left by the constructor, means no time was set.
        if (year > 0) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month - 1);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, second);
            return calendar;
        }
        else {
            return null;
        }
    }
    
    public long getTimeMillis() {
        Calendar now = toCalendar();
        // Zero when no year is set.
        return now != null ? now.getTimeInMillis() : 0;
    }
   
    
    public void useCurrentTime () {
        setFromCalendar(Calendar.getInstance());         
    }
    
}
