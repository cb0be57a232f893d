package com.cyvavia.media.core.license;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class AgisLicense {

    private boolean validated;
    private String mUser;
    private String mExpiry;
    private String mVersion;
    private String mLicenseType;
    private String mCount;
    private String mMyKey;
    private String mSystem;
    private String mServer;

    private int long_ctr = 0;

    /**
     * Create a new AgisLicense instance
     *
     * @param user User
     * @param expiry Valid through date
     * @param version Version of a product
     * @param type License Type
     * @param count Count
     * @param key License Key
     * @param system System
     * @param server Server
     */
    public AgisLicense(String user, String expiry, String version, String type, String count, String key, String system, String server) {
        mUser = user;
        mExpiry = expiry;
        mVersion = version;
        mLicenseType = type;
        mCount = count;
        mMyKey = key;
        mSystem = system;
        mServer = server;

        validated = false;
    }

    /**
     * Determine if a date is valid for a license
     *
     * @return True/False
     */
    private boolean dateValid() {
        boolean dv = false;

        try {
            String dlist[] = mExpiry.split("/");

            if (dlist != null && dlist.length == 3) {
                Calendar now = Calendar.getInstance();
                now.setTimeInMillis(System.currentTimeMillis());

                int month = Integer.parseInt(dlist[0].trim());
                int day = Integer.parseInt(dlist[1].trim());
                int year = Integer.parseInt(dlist[2].trim());

                long expiryDate = (long) (year * 10000 + month * 100 + day);

                int nowDate = now.get(Calendar.YEAR) * 10000 + (now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH);
                if (expiryDate >= nowDate) {
                    dv = true;
                }
            }

        } catch (Exception e) {
            //dv is already false
        }
        return dv;
    }

    /**
     * Determine if a key is valid
     *
     * @param key Key
     * @param mUser User
     * @param mExpiry Valid through date
     * @param mVersion Version of a product
     * @param mLicenseType License Type
     * @param mCount Count
     * @return True/False
     */
    private boolean doValidateKey(String key, String mUser, String mExpiry, String mVersion, String mLicenseType, String mCount) {
        String genkey = generateKey();
        if (genkey == null) {
            return false;
        }

        if (!genkey.equals(key)) {
            return false;
        }

        return true;
    }

    /**
     * Generate a key for this license
     *
     * @return Key
     */
    private String generateKey() {
        if (mUser == null || mExpiry == null || mVersion == null) {
            return null;
        }

        BigInteger mask = new BigInteger(1, new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff});
        int acc = 0x25;
        BigInteger a = new BigInteger(1, new byte[]{(byte) acc});
        int ctr = 0;

        while (ctr < mUser.length()) {
            a = a.add(BigInteger.valueOf((int) mUser.charAt(ctr++) * ctr)).multiply(BigInteger.valueOf(0x3)).and(mask);
        }
        ctr = 0;
        while (ctr < mExpiry.length()) {
            a = a.add(BigInteger.valueOf((int) mExpiry.charAt(ctr++) * ctr)).multiply(BigInteger.valueOf(0x7)).and(mask);
        }
        ctr = 0;
        while (ctr < mVersion.length()) {
            a = a.add(BigInteger.valueOf((int) mVersion.charAt(ctr++) * ctr)).multiply(BigInteger.valueOf(0xb)).and(mask);
        }
        ctr = 0;
        while (ctr < mLicenseType.length()) {
            a = a.add(BigInteger.valueOf((int) mLicenseType.charAt(ctr++) * ctr)).multiply(BigInteger.valueOf(0xd)).and(mask);
        }
        ctr = 0;
        while (ctr < mCount.length()) {
            a = a.add(BigInteger.valueOf((int) mCount.charAt(ctr++) * ctr)).multiply(BigInteger.valueOf(0x13)).and(mask);
        }

        if (mSystem != null && !mSystem.equals("BACKWARD")) {
            ctr = 0;
            while (ctr < mSystem.length()) {
                a = a.add(BigInteger.valueOf((int) mSystem.charAt(ctr++) * ctr)).multiply(BigInteger.valueOf(0x17)).and(mask);
            }

            if (mServer != null && mServer.isEmpty() && !mServer.equals("NONE")) {
                ctr = 0;
                while (ctr < mServer.length()) {
                    a = a.add(BigInteger.valueOf((int) mServer.charAt(ctr++) * ctr)).multiply(BigInteger.valueOf(0x1b)).and(mask);
                }
            }
        }

        BigInteger m = a.multiply(BigInteger.valueOf(0xd)).and(mask);
        long lp1 = m.shiftRight(32).longValue();
        long lp2 = m.and(BigInteger.valueOf(0xffffffffl)).longValue();
        return String.format("%d-%d", lp1, lp2);
    }

    /**
     * Read in a license file
     *
     * @param file Input stream of the license file
     * @return A license object
     * @throws IOException
     */
    public static AgisLicense loadFromFile(InputStream file) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(file));
        Map<String, String> parms = new HashMap<String, String>();

        try {
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                String[] linesplit = line.split(":");
                if (linesplit.length == 2) {
                    parms.put(linesplit[0], linesplit[1]);//name:value
                }
            }
        } finally {
            reader.close();
        }

        String user = parms.get("User");
        String type = parms.get("Type");
        String expire = parms.get("Expiry");
        String count = parms.get("Count");
        String version = parms.get("Version");
        String key = parms.get("Key");

        String system = parms.get("System");
        String server = parms.get("Server");

        return new AgisLicense(user, expire, version, type, count, key, system, server);
    }

    /**
     * Return a license expire date
     *
     * @return Expire date
     * @see com.cyvavia.media.core.license.AgisLicense#mExpiry
     */
    public String getExpire() {
        return mExpiry;
    }

    /**
     * Return the license key
     *
     * @return Key
     * @see com.cyvavia.media.core.license.AgisLicense#mMyKey
     */
    public String getGeneratedKey() {
        return mMyKey;
    }

    /**
     * Return the system, or "military" when none is set
     *
     * @return System
     * @see com.cyvavia.media.core.license.AgisLicense#mSystem
     */
    public String getSystem() {
        return mSystem == null ? "military" : mSystem;
    }

    /**
     * Return a type key
     *
     * @return Type key
     * @see com.cyvavia.media.core.license.AgisLicense#mLicenseType
     */
    public String getTypeKey() {
        return mLicenseType;
    }

    /**
     * Return a user
     *
     * @return User
     * @see com.cyvavia.media.core.license.AgisLicense#mUser
     */
    public String getUser() {
        return mUser;
    }

    /**
     * validate a key as being valid for this license
     *
     * @param _key key
     * @return True/False
     */
    public boolean validateKey(String _key) {

        if (!doValidateKey(_key, mUser, mExpiry, mVersion, mLicenseType, mCount)) {
            return false;
        }
        if (!dateValid()) {
            return false;
        }

        return true;
    }
}
