package com.jalrinor.mssptt;

public class PacketBuilder {

    // Create 4 byte packet with just the command
    public static byte[] createDefaultPacket() {
        return createPacket((byte) 0x02);
    }

    public static byte[] createPacket(byte command) {
        byte[] result = new byte[4];
        result[0] = command;

        return result;
    }

    // Create an 8 byte packet: header byte, 3 byte id, 0x01, the command and two zero bytes
    public static byte[] createFramedPacket(final byte[] radioId, byte command) {
        // radioId must hold at least 3 bytes or arraycopy throws. Example: id {0x0A,0x0B,0x0C},
        // command 0x00 gives {0x11,0x0A,0x0B,0x0C,0x01,0x00,0x00,0x00}.
        byte[] result = new byte[8];

        result[0] = (byte) 0x11;
        System.arraycopy(radioId, 0, result, 1, 3);
        result[4] = 0x01;
        result[5] = command;
        result[6] = 0x00;
        result[7] = 0x00;

        return result;
    }

}
