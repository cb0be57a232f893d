/*
 * Holds shared constants: the lifering directory and its config subdirectory on external storage,
 * an enum of field data types, and the message codes with their numeric values. Both File
 * constants are computed once, when the class is first loaded, from whatever
 * Environment.getExternalStorageDirectory() returns at that moment.
 */
package com.lornevex.android.apps.lifering;

import android.os.Environment;

import java.io.File;

public class LifeRingFiles
{
    // the 'lifering' directory on external storage and its config directory
    public static final File ROOT_DIR = new File(Environment.getExternalStorageDirectory(), "lifering");
    public static final File CONFIG_DIR = new File(ROOT_DIR, "config");

    // An enum type to classify data field types
    public static enum DataType {
        UNKNOWN, ASCII, BYTE,
        INT8, INT16, INT32,
        UINT8, UINT16, UINT32
    }

    // An enum type to classify the incoming / outgoing messages
    public static enum MessageCode {
        /**
         * Enum order is not the numeric code: MSG_UNUSED_80 has ordinal 8 but value 0x80. Use
         * codeValue rather than ordinal().
         */
        MSG_UNUSED_00,
        MSG_SEND_UDP_REQUEST,
        MSG_SUBSCRIPTION_REQUEST,
        MSG_CLIENT_HEARTBEAT,
        MSG_PESTER,
        MSG_CANCEL_UDP_REQUEST,
        MSG_QUERY_UDP_REQUEST,
        MSG_RETRY_PTT_REQUEST,

        /**
         * The second group starts at 0x80 and runs to 0x8d for MSG_UDP_RECEIVE.
         */
        MSG_UNUSED_80,
        MSG_TIME_OF_DAY,
        MSG_IMEI,
        MSG_DATAMANAGER_HEARTBEAT,
        MSG_GOODBYE,
        MSG_SUBSCRIPTION_RESPONSE,
        MSG_GPS_POSITION_RESPONSE,
        MSG_PLI_RESPONSE,
        MSG_NET_SELECTION_RESPONSE,
        MSG_CONNECTION_STATUS_RESPONSE,
        MSG_SEND_UDP_RESPONSE,
        MSG_SIGNAL_STRENGTH_RESPONSE,
        MSG_PTT_FAILED_RESPONSE,
        MSG_UDP_RECEIVE;

        /**
         * Returns the code as a short, so values from 0x80 upward stay positive. For example, 0x8d
         * gives 141 rather than the -115 a byte would hold.
         */
        public static short codeValue(MessageCode type) {
            switch (type) {
                case MSG_UNUSED_00:
                    return 0x00;
                case MSG_SEND_UDP_REQUEST:
                    return 0x01;
                case MSG_SUBSCRIPTION_REQUEST:
                    return 0x02;
                case MSG_CLIENT_HEARTBEAT:
                    return 0x03;
                case MSG_PESTER:
                    return 0x04;
                case MSG_CANCEL_UDP_REQUEST:
                    return 0x05;
                case MSG_QUERY_UDP_REQUEST:
                    return 0x06;
                case MSG_RETRY_PTT_REQUEST:
                    return 0x07;

                case MSG_UNUSED_80:
                    return (short) 0x80;
                case MSG_TIME_OF_DAY:
                    return (short) 0x81;
                case MSG_IMEI:
                    return (short) 0x82;
                case MSG_DATAMANAGER_HEARTBEAT:
                    return (short) 0x83;
                case MSG_GOODBYE:
                    return (short) 0x84;
                case MSG_SUBSCRIPTION_RESPONSE:
                    return (short) 0x85;
                case MSG_GPS_POSITION_RESPONSE:
                    return (short) 0x86;
                case MSG_PLI_RESPONSE:
                    return (short) 0x87;
                case MSG_NET_SELECTION_RESPONSE:
                    return (short) 0x88;
                case MSG_CONNECTION_STATUS_RESPONSE:
                    return (short) 0x89;
                case MSG_SEND_UDP_RESPONSE:
                    return (short) 0x8a;
                case MSG_SIGNAL_STRENGTH_RESPONSE:
                    return (short) 0x8b;
                case MSG_PTT_FAILED_RESPONSE:
                    return (short) 0x8c;
                case MSG_UDP_RECEIVE:
                    return (short) 0x8d;
            }
            // No listed constant reaches this line, but the compiler requires a return after a
            // switch on an enum. A null type throws NullPointerException at the switch instead.
            return 0x00;
        }
    };
}
