/*
 * Supplies the little-endian order used to convert 16-bit samples to and from bytes.
 */
package app.net;

import java.nio.ByteOrder;

class ByteOrders {
    static final ByteOrder LITTLE_ENDIAN_ORDER = ByteOrder.LITTLE_ENDIAN;
}
