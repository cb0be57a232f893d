package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.LinkedList;
import java.util.UUID;

/**
 * Runs GATT operations one at a time: each waits until completeOperation() reports the one before it done.
 */
public class GattQueue {
  private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  private final BluetoothGatt gatt;
  private final LinkedList<Runnable> pending = new LinkedList<Runnable>();
  private boolean busy;

  public GattQueue(BluetoothGatt gatt) {
    this.gatt = gatt;
  }

  public void read(final BluetoothGattCharacteristic characteristic) {
    if (characteristic == null) {
      return;
    }
    enqueue(new Runnable() {
      @Override
      public void run() {
        if (!gatt.readCharacteristic(characteristic)) {
          completeOperation();
        }
      }
    });
  }

  public void write(final BluetoothGattCharacteristic characteristic, final byte[] data) {
    if (characteristic == null) {
      return;
    }
    enqueue(new Runnable() {
      @Override
      public void run() {
        characteristic.setValue(data);
        if (!gatt.writeCharacteristic(characteristic)) {
          completeOperation();
        }
      }
    });
  }

  public void setIndication(BluetoothGattCharacteristic characteristic, boolean enable) {
    subscribe(characteristic, enable ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, enable);
  }

  public void setNotification(BluetoothGattCharacteristic characteristic, Boolean enable) {
    subscribe(characteristic, enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, enable);
  }

  private void subscribe(final BluetoothGattCharacteristic characteristic, final byte[] value, final boolean enable) {
    if (characteristic == null) {
      return;
    }
    enqueue(new Runnable() {
      @Override
      public void run() {
        gatt.setCharacteristicNotification(characteristic, enable);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor == null) {
          completeOperation();
          return;
        }
        descriptor.setValue(value);
        if (!gatt.writeDescriptor(descriptor)) {
          completeOperation();
        }
      }
    });
  }

  private void enqueue(Runnable operation) {
    Runnable next = null;
    synchronized (this) {
      pending.add(operation);
      if (!busy) {
        busy = true;
        next = pending.poll();
      }
    }
    if (next != null) {
      next.run();
    }
  }

  /** Called when the last operation finished; starts the next one. */
  public void completeOperation() {
    Runnable next;
    synchronized (this) {
      next = pending.poll();
      busy = next != null;
    }
    if (next != null) {
      next.run();
    }
  }
}
