/*
 * Stand-in for the phone's Bluetooth radio: the default adapter, on or off, and the broadcasts the
 * phone sends; discovery that finds the stand-in devices in range (Device); bonding with a PIN; and
 * the RFCOMM socket whose streams carry a device's bytes both ways (Link). The shadows below are
 * registered in src/test/resources/robolectric.properties, so every run gets them.
 */
package com.CysaRen.cysaren.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

public class Bluetooth {
    /** Switches the radio, as a user would in the phone's settings; switched off, every link drops. */
    public static void setEnabled(boolean on) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.isEnabled() == on) {
            return;
        }
        if (!on) {
            adapter.cancelDiscovery();
            Device.radioOff();
        }
        shadowOf(adapter).setEnabled(on);
        // This stub goes straight between STATE_OFF and STATE_ON in a single broadcast, unlike
        // Android, which first broadcasts STATE_TURNING_ON or STATE_TURNING_OFF.
        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, on ? BluetoothAdapter.STATE_OFF : BluetoothAdapter.STATE_ON)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
    }

    /** Sends a broadcast as the phone's Bluetooth service does: from the main thread. */
    static void send(Intent intent) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            RuntimeEnvironment.getApplication().sendBroadcast(intent);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(intent));
        }
    }

    static Intent about(String action, BluetoothDevice d) {
        return new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, d);
    }

    /** The adapter: discovery reports each device in range, then ends; bonded devices are listed. */
    @Implements(BluetoothAdapter.class)
    public static class ShadowAdapter extends ShadowBluetoothAdapter {
        private Handler handler;
        private boolean discovering;

        @Implementation
        protected boolean startDiscovery() {
            if (!isEnabled()) {
                return false;
            }
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            handler.removeCallbacksAndMessages(null);
            discovering = true;
            send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
            long at = 0;
            for (Device d : Device.inRangeNow()) {
                // Devices are reported 100 ms apart and discovery ends 300 ms after the last one,
                // far sooner than Android, whose discovery scans for several seconds.
                at += 100;
                handler.postDelayed(() -> {
                    if (d.isInRange()) {
                        // RSSI is fixed at -60 for every device in this stub, whereas Android
                        // reports the signal strength measured for each.
                        send(about(BluetoothDevice.ACTION_FOUND, d.bt()).putExtra(BluetoothDevice.EXTRA_NAME, d.name)
                                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
                    }
                }, at);
            }
            handler.postDelayed(() -> {
                discovering = false;
                send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            }, at + 300);
            return true;
        }

        @Implementation
        protected boolean cancelDiscovery() {
            if (discovering) {
                handler.removeCallbacksAndMessages(null);
                discovering = false;
                send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            }
            return true;
        }

        @Implementation
        protected boolean isDiscovering() {
            return discovering;
        }

        @Implementation
        protected Set<BluetoothDevice> getBondedDevices() {
            return Device.bonded();
        }
    }

    /**
     * A remote device: createBond sends the pairing request, setPin bonds when the PIN is the
     * device's (else the bond fails), and the RFCOMM socket links to the stand-in device.
     */
    @Implements(BluetoothDevice.class)
    public static class ShadowDevice extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice real;

        @Implementation
        protected boolean createBond() {
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled() || getBondState() != BluetoothDevice.BOND_NONE) {
                return false;
            }
            bond(BluetoothDevice.BOND_BONDING);
            send(about(BluetoothDevice.ACTION_PAIRING_REQUEST, real)
                    .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN));
            return true;
        }

        @Implementation
        protected boolean setPin(byte[] pin) {
            super.setPin(pin);
            if (getBondState() == BluetoothDevice.BOND_BONDING) {
                Device d = Device.at(real.getAddress());
                bond(d != null && d.isInRange() && d.pinIs(pin) ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
            }
            return true;
        }

        @Implementation
        protected boolean removeBond() {
            if (getBondState() == BluetoothDevice.BOND_NONE) {
                return false;
            }
            bond(BluetoothDevice.BOND_NONE);
            return true;
        }

        /**
         * The uuid is ignored in this stub, unlike Android, which uses it to look up the device's
         * service record when connecting.
         */
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            ((ShadowSocket) Shadow.extract(socket)).device = real;
            return socket;
        }

        private void bond(int state) {
            int previous = getBondState();
            setBondState(state);
            send(about(BluetoothDevice.ACTION_BOND_STATE_CHANGED, real).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                    .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
        }
    }

    /** The RFCOMM socket: connect() links to the stand-in device (or is refused). */
    @Implements(BluetoothSocket.class)
    public static class ShadowSocket {
        private BluetoothDevice device;
        private volatile Link link;

        @Implementation
        protected void connect() throws IOException {
            Device d = Device.at(device.getAddress());
            if (d == null || !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                throw new IOException("read failed, socket might closed or timeout");
            }
            link = d.accept();
        }

        @Implementation
        protected InputStream getInputStream() throws IOException {
            return link().toPhone.in;
        }

        @Implementation
        protected OutputStream getOutputStream() throws IOException {
            return link().toDevice.out;
        }

        private Link link() throws IOException {
            if (link == null) {
                throw new IOException("socket not connected");
            }
            return link;
        }

        @Implementation
        protected boolean isConnected() {
            return link != null && !link.closed();
        }

        @Implementation
        protected void close() {
            if (link != null) {
                link.close();
            }
        }
    }

    /** A serial link between the phone and a device: one pipe each way. */
    static class Link {
        final Pipe toPhone = new Pipe();
        final Pipe toDevice = new Pipe();

        void close() {
            toPhone.close();
            toDevice.close();
        }

        boolean closed() {
            return toPhone.closed || toDevice.closed;
        }
    }

    /** Bytes written at one end are read at the other; once closed, both ends fail as a dropped socket does. */
    static class Pipe {
        private byte[] buf = new byte[0];
        private volatile boolean closed;

        synchronized void write(byte[] b, int off, int len) throws IOException {
            if (closed) {
                throw new IOException("socket closed");
            }
            byte[] more = Arrays.copyOf(buf, buf.length + len);
            System.arraycopy(b, off, more, buf.length, len);
            buf = more;
            notifyAll();
        }

        synchronized int read(byte[] b, int off, int len) throws IOException {
            while (buf.length == 0 && !closed) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            if (closed) {
                throw new IOException("socket closed");
            }
            int n = Math.min(len, buf.length);
            System.arraycopy(buf, 0, b, off, n);
            buf = Arrays.copyOfRange(buf, n, buf.length);
            return n;
        }

        synchronized int available() throws IOException {
            if (closed) {
                throw new IOException("socket closed");
            }
            return buf.length;
        }

        /** What has arrived so far, without waiting. */
        synchronized byte[] take() {
            byte[] b = buf;
            buf = new byte[0];
            return b;
        }

        synchronized void close() {
            closed = true;
            notifyAll();
        }

        final InputStream in = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                read(one, 0, 1);
                return one[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return Pipe.this.read(b, off, len);
            }

            @Override
            public int available() throws IOException {
                return Pipe.this.available();
            }

            @Override
            public void close() {
                Pipe.this.close();
            }
        };

        final OutputStream out = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                Pipe.this.write(b, off, len);
            }

            @Override
            public void close() {
                Pipe.this.close();
            }
        };
    }
}
