/*
 * Stand-in for the measuring devices at the far end of the Bluetooth serial link: one class for the
 * five types (blood pressure BT-BPM, glucose BT-BGM, pulse oximeter BT-OXI, ear thermometer BT-TEMP,
 * ECG BT-ECG, the names of array productlistarray), speaking shared/device-protocol.md over the
 * socket that Bluetooth links to it. Every frame is computed from the values a run gives it.
 *
 *   Device bpm = Device.bpm().inRange();   // discovery finds it; PIN 1234 (app_devpsw)
 *   bpm.pressure(128, 82, 71);             // what its next measurement reads (these are defaults;
 *                                          // also glucose(5.6, 23), oximetry(97, 72, 36.5),
 *                                          // temperature(36.8), heart(75, 0), sensorOff(true))
 *   bpm.pressStart();                      // its own start button: start request 0x52/0x62/0x82
 *   bpm.fail(3);                           // its next measurement fails (BPM 0x56 with d0 = 3)
 *   bpm.received();                        // the app's commands so far: "A7", "A0", "C1 17" ...
 *   bpm.silent(true);                      // stops answering (the app reports it lost)
 *   bpm.drop(); bpm.outOfRange();          // the link drops (ACTION_ACL_DISCONNECTED)
 *   bpm.refuse(true); bpm.pin("0000");     // refuses the socket; bonds only with that PIN
 *
 * It answers its own discovery query and every poll with its ready code (BPM 0x51, BGM 0x71,
 * BOX 0x91, TEMP 0x61, ECG 0x81), acks the app's commands and measures when the app sends start:
 *   BPM  A0 -> 0x50, 0x54 cuff pressure every 100 ms (up to SBP + 30 and down), 0x55 result
 *        [SBP hi, lo, DBP hi, lo, pulse, 0, 0, 0] or 0x56 [code]; A3 -> 0x53, the run stops.
 *   BGM  C2 -> 0x73 [box code] (0x74 if fail(0x74)); C1 -> 0x78, then 0x72 strip in, 0x70 [5..1]
 *        every 200 ms, 0x75 [glucose * 10 hi, lo] or 0x76 (fail with any other code).
 *   BOX  streams while linked: 0x95 [signal | sensor off, pulse, SpO2, degrees, tenths] each second,
 *        0x96 [10 x (pleth 0..100, pulse bar 0..15)] every 200 ms (50 samples/s).
 *   TEMP B0 -> 0x60, after 1 s 0x65 [tenths lo, hi] or 0x66.
 *   ECG  D0 -> 0x80, 3 s of 0x84 frames (50 samples each, 150 Hz, baseline 128), 0x88, then
 *        0x85 [status, 0, rate] (or 0x86 if failed); D1 -> 0x83, the run stops.
 * Device.of(type) makes one by the app's type number; linked() tells whether the phone's socket is
 * open; bt() is the phone's BluetoothDevice for it. A new Phone forgets all devices (Device.reset).
 */
package com.CysaRen.cysaren.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Device {
    public static final int BPM = 1, BGM = 2, BOX = 3, TEMP = 4, ECG = 5;
    private static final String[] NAMES = {null, "BT-BPM", "BT-BGM", "BT-OXI", "BT-TEMP", "BT-ECG"};
    private static final List<Device> all = new ArrayList<>();
    private static int count;

    /** The type as the app numbers it (BPM 1 ... ECG 5). */
    public final int type;
    /** The name on air. */
    public final String name;
    private final String address;
    private volatile boolean inRange, refuse, silent, sensorOff;
    private volatile String pin = "1234";
    private volatile Bluetooth.Link link;
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    /** Frames of the measurement under way, each with the time it is due (guarded by this). */
    private final List<Object[]> plan = new ArrayList<>();

    private volatile int sys = 128, dia = 82, pulse, spo2 = 97, boxCode = 23, rate = 75, status;
    private volatile double glucose = 5.6, temp;
    private volatile Integer failure;

    private Device(int type) {
        this.type = type;
        name = NAMES[type];
        synchronized (Device.class) {
            address = String.format("00:C5:00:00:%02X:%02X", ++count >> 8 & 0xFF, count & 0xFF);
            all.add(this);
        }
        pulse = type == BOX ? 72 : 71;
        temp = type == BOX ? 36.5 : 36.8;
    }

    public static Device bpm() {
        return new Device(BPM);
    }

    public static Device bgm() {
        return new Device(BGM);
    }

    public static Device box() {
        return new Device(BOX);
    }

    public static Device temp() {
        return new Device(TEMP);
    }

    public static Device ecg() {
        return new Device(ECG);
    }

    /** A device of the given type (1..5). */
    public static Device of(int type) {
        return new Device(type);
    }

    /** Comes in range: discovery finds it and the phone can link to it. */
    public Device inRange() {
        inRange = true;
        return this;
    }

    /** Goes away: it is no longer found and its link, if any, drops. */
    public Device outOfRange() {
        inRange = false;
        drop();
        return this;
    }

    public boolean isInRange() {
        return inRange;
    }

    /** The PIN it bonds with (default 1234). */
    public Device pin(String pin) {
        this.pin = pin;
        return this;
    }

    /** Refuses (or accepts again) the phone's socket connection. */
    public Device refuse(boolean refuse) {
        this.refuse = refuse;
        return this;
    }

    /** Stops answering (or answers again), keeping the link. */
    public Device silent(boolean silent) {
        this.silent = silent;
        return this;
    }

    /** BPM: the next measurement's systolic and diastolic pressure (mmHg) and pulse. */
    public Device pressure(int sys, int dia, int pulse) {
        this.sys = sys;
        this.dia = dia;
        this.pulse = pulse;
        return this;
    }

    /** BGM: the next measurement's glucose (mmol/L) and the strip box code the meter reports. */
    public Device glucose(double mmol, int boxCode) {
        glucose = mmol;
        this.boxCode = boxCode;
        return this;
    }

    /** BOX: what it streams: SpO2 (%), pulse and temperature (degrees C). */
    public Device oximetry(int spo2, int pulse, double temp) {
        this.spo2 = spo2;
        this.pulse = pulse;
        this.temp = temp;
        return this;
    }

    /** BOX: the finger sensor off (bit 5 of 0x95 d0, flat pleth) or on. */
    public Device sensorOff(boolean off) {
        sensorOff = off;
        return this;
    }

    /** TEMP: the next measurement's temperature (degrees C). */
    public Device temperature(double c) {
        temp = c;
        return this;
    }

    /** ECG: the next measurement's heart rate and result status (0 normal, 1..15 kinds, > 15 signal poor). */
    public Device heart(int rate, int status) {
        this.rate = rate;
        this.status = status;
        return this;
    }

    /**
     * The next measurement fails: BPM sends 0x56 with d0 = code (1 charge, 2 over-pressure, 3 no
     * pulse, 4 noise, 5 result wrong); BGM sends 0x74 (invalid strip) for code 0x74, else 0x76;
     * TEMP 0x66 and ECG 0x86 (code unused).
     */
    public Device fail(int code) {
        failure = code;
        return this;
    }

    /** Its own start button: BPM, TEMP and ECG send their start request. */
    public void pressStart() {
        int request = type == BPM ? 0x52 : type == TEMP ? 0x62 : type == ECG ? 0x82 : 0;
        if (request == 0) {
            throw new UnsupportedOperationException(name + " has no start request");
        }
        if (!silent) {
            send(request);
        }
    }

    /** The link drops, as when the device is switched off: the phone sends ACTION_ACL_DISCONNECTED. */
    public void drop() {
        Bluetooth.Link l = link;
        if (l != null && !l.closed()) {
            l.close();
            Bluetooth.send(Bluetooth.about(BluetoothDevice.ACTION_ACL_DISCONNECTED, bt()));
        }
    }

    public boolean linked() {
        Bluetooth.Link l = link;
        return l != null && !l.closed();
    }

    /** The commands the app has sent, in order, as hex: command then data ("A7", "C1 17"). */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** The phone's view of this device. */
    public BluetoothDevice bt() {
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(d).setName(name);
        return d;
    }

    // ---- the phone's side (Bluetooth) ----

    static synchronized List<Device> inRangeNow() {
        List<Device> list = new ArrayList<>();
        for (Device d : all) {
            if (d.inRange) {
                list.add(d);
            }
        }
        return list;
    }

    static synchronized Device at(String address) {
        for (Device d : all) {
            if (d.address.equals(address)) {
                return d;
            }
        }
        return null;
    }

    static synchronized Set<BluetoothDevice> bonded() {
        Set<BluetoothDevice> set = new HashSet<>();
        for (Device d : all) {
            if (d.bt().getBondState() == BluetoothDevice.BOND_BONDED) {
                set.add(d.bt());
            }
        }
        return set;
    }

    static synchronized void radioOff() {
        for (Device d : all) {
            d.drop();
        }
    }

    /** Forgets every device (a new phone): their links close. */
    public static synchronized void reset() {
        for (Device d : all) {
            Bluetooth.Link l = d.link;
            if (l != null) {
                l.close();
            }
        }
        all.clear();
    }

    boolean pinIs(byte[] given) {
        return Arrays.equals(given, pin.getBytes(StandardCharsets.UTF_8));
    }

    synchronized Bluetooth.Link accept() throws IOException {
        if (!inRange || refuse || linked()) {
            throw new IOException("read failed, socket might closed or timeout, read ret: -1");
        }
        Bluetooth.Link l = new Bluetooth.Link();
        link = l;
        plan.clear();
        Thread t = new Thread(() -> serve(l), name);
        t.setDaemon(true);
        t.start();
        return l;
    }

    // ---- the device's side ----

    private void serve(Bluetooth.Link l) {
        byte[] rx = new byte[0];
        long nextOxi = now(), nextPleth = now();
        int sample = 0;
        while (!l.closed()) {
            byte[] in = l.toDevice.take();
            if (silent) {
                rx = new byte[0];
                synchronized (this) {
                    plan.clear();
                }
            } else {
                byte[] got = Arrays.copyOf(rx, rx.length + in.length);
                System.arraycopy(in, 0, got, rx.length, in.length);
                rx = parse(got);
                long now = now();
                while (true) {
                    Object[] step;
                    synchronized (this) {
                        if (plan.isEmpty() || (Long) plan.get(0)[0] > now) {
                            break;
                        }
                        step = plan.remove(0);
                    }
                    send((int[]) step[1]);
                }
                if (type == BOX) {
                    nextOxi = Math.max(nextOxi, now - 1000);
                    nextPleth = Math.max(nextPleth, now - 200);
                    if (now >= nextOxi) {
                        nextOxi += 1000;
                        oxi();
                    }
                    if (now >= nextPleth) {
                        nextPleth += 200;
                        pleth(sample);
                        sample += 10;
                    }
                }
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                break;
            }
        }
        l.close();
    }

    /** Takes each whole frame FF FE|FA LEN CS DEV CMD d..., skipping anything else (AT+TEST#). */
    private byte[] parse(byte[] rx) {
        int i = 0;
        while (true) {
            while (i + 1 < rx.length && !(rx[i] == (byte) 0xFF && (rx[i + 1] == (byte) 0xFE || rx[i + 1] == (byte) 0xFA))) {
                i++;
            }
            if (i + 2 >= rx.length) {
                break;
            }
            int len = rx[i + 2] & 0xFF;
            if (len < 4) {
                i += 2;
                continue;
            }
            if (i + 2 + len > rx.length) {
                break;
            }
            handle(rx[i + 5] & 0xFF, Arrays.copyOfRange(rx, i + 6, i + 2 + len));
            i += 2 + len;
        }
        return Arrays.copyOfRange(rx, i, rx.length);
    }

    private void handle(int cmd, byte[] data) {
        StringBuilder sb = new StringBuilder(String.format("%02X", cmd));
        for (byte b : data) {
            sb.append(String.format(" %02X", b));
        }
        received.add(sb.toString());
        boolean running;
        synchronized (this) {
            running = !plan.isEmpty();
        }
        switch (type) {
            case BPM:
                if (cmd == 0xA7) {
                    send(0x51);
                } else if (cmd == 0xA0) {
                    send(0x50);
                    if (!running) {
                        measure();
                    }
                } else if (cmd == 0xA3) {
                    stop();
                    send(0x53);
                }
                break;
            case BGM:
                if (cmd == 0xC7) {
                    send(0x71);
                } else if (cmd == 0xC2) {
                    Integer f = failure;
                    if (f != null && f == 0x74) {
                        failure = null;
                        send(0x74);
                    } else {
                        send(0x73, boxCode);
                    }
                } else if (cmd == 0xC1) {
                    send(0x78);
                    if (!running) {
                        measure();
                    }
                }
                break;
            case BOX:
                if (cmd == 0xE7) {
                    send(0x91);
                }
                break;
            case TEMP:
                if (cmd == 0xB7) {
                    send(0x61);
                } else if (cmd == 0xB0) {
                    send(0x60);
                    if (!running) {
                        measure();
                    }
                }
                break;
            case ECG:
                if (cmd == 0xD7) {
                    send(0x81);
                } else if (cmd == 0xD0) {
                    send(0x80);
                    if (!running) {
                        measure();
                    }
                } else if (cmd == 0xD1) {
                    stop();
                    send(0x83);
                }
                break;
            default:
                break;
        }
    }

    /** Plans the frames of one measurement from the values given. */
    private synchronized void measure() {
        Integer f = failure;
        failure = null;
        long t0 = now();
        switch (type) {
            case BPM: {
                int top = sys + 30;
                for (int k = 1; k <= 16; k++) {
                    int p = k <= 8 ? top * k / 8 : top - (top - (dia - 10)) * (k - 8) / 8;
                    at(t0 + 100L * k, 0x54, p >> 8, p & 0xFF);
                }
                if (f != null) {
                    at(t0 + 1700, 0x56, f);
                } else {
                    at(t0 + 1700, 0x55, sys >> 8, sys & 0xFF, dia >> 8, dia & 0xFF, pulse, 0, 0, 0);
                }
                break;
            }
            case BGM: {
                at(t0 + 300, 0x72);
                for (int k = 0; k < 5; k++) {
                    at(t0 + 500 + 200L * k, 0x70, 5 - k);
                }
                int g = (int) Math.round(glucose * 10);
                if (f != null) {
                    at(t0 + 1600, 0x76);
                } else {
                    at(t0 + 1600, 0x75, g >> 8, g & 0xFF);
                }
                break;
            }
            case TEMP: {
                int t = (int) Math.round(temp * 10);
                if (f != null) {
                    at(t0 + 1000, 0x66);
                } else {
                    at(t0 + 1000, 0x65, t & 0xFF, t >> 8);
                }
                break;
            }
            case ECG: {
                for (int k = 0; k < 9; k++) {
                    int[] samples = new int[50];
                    for (int j = 0; j < 50; j++) {
                        samples[j] = ecgSample(50 * k + j);
                    }
                    at(t0 + 333L * (k + 1), 0x84, samples);
                }
                if (f != null) {
                    at(t0 + 3300, 0x86);
                } else {
                    at(t0 + 3300, 0x88);
                    at(t0 + 3800, 0x85, status, 0, rate);
                }
                break;
            }
            default:
                break;
        }
    }

    private synchronized void stop() {
        plan.clear();
    }

    private void at(long when, int cmd, int... d) {
        int[] frame = new int[d.length + 1];
        frame[0] = cmd;
        System.arraycopy(d, 0, frame, 1, d.length);
        plan.add(new Object[] {when, frame});
    }

    /** An ECG sample at 150 Hz: P wave, QRS and T wave around baseline 128, one beat per 60/rate s. */
    private int ecgSample(int n) {
        double beat = 150.0 * 60 / rate;
        double x = (n % beat) / beat;
        double v = 8 * bump(x, 0.15, 0.03) - 10 * bump(x, 0.27, 0.01) + 70 * bump(x, 0.30, 0.012)
                - 18 * bump(x, 0.33, 0.012) + 15 * bump(x, 0.55, 0.05);
        return 128 + (int) Math.round(v);
    }

    private static double bump(double x, double mid, double width) {
        return Math.exp(-(x - mid) * (x - mid) / (2 * width * width));
    }

    /** BOX 0x95: signal strength 8 (or sensor off), pulse, SpO2, temperature degrees and tenths. */
    private void oxi() {
        int t = (int) Math.round(temp * 10);
        send(0x95, sensorOff ? 0x20 : 0x08, pulse & 0x7F, spo2 & 0x7F, (t / 10) & 0x3F, (t % 10) & 0x0F);
    }

    /** BOX 0x96: ten pleth samples (50 Hz) and pulse bars; bit 6 of d19 tells a pulse of 128 or more. */
    private void pleth(int first) {
        int[] d = new int[20];
        double beat = 50.0 * 60 / pulse;
        for (int j = 0; j < 10; j++) {
            double x = ((first + j) % beat) / beat;
            int v = sensorOff ? 0 : (int) Math.min(100, Math.round(10 + 80 * bump(x, 0.25, 0.08) + 25 * bump(x, 0.55, 0.08)));
            d[2 * j] = v;
            d[2 * j + 1] = v * 15 / 100;
        }
        if (pulse >= 128) {
            d[19] |= 0x40;
        }
        send(0x96, d);
    }

    /** Sends FF FE LEN CS DEV CMD d... with DEV 0x01 and CS = LEN + DEV + CMD + sum(d). */
    private void send(int cmd, int... d) {
        int[] frame = new int[d.length + 1];
        frame[0] = cmd;
        System.arraycopy(d, 0, frame, 1, d.length);
        send(frame);
    }

    private void send(int[] cmdAndData) {
        Bluetooth.Link l = link;
        if (l == null) {
            return;
        }
        int n = cmdAndData.length - 1;
        byte[] f = new byte[6 + n];
        f[0] = (byte) 0xFF;
        f[1] = (byte) 0xFE;
        f[2] = (byte) (4 + n);
        f[4] = 0x01;
        int cs = f[2] + f[4];
        for (int i = 0; i <= n; i++) {
            f[5 + i] = (byte) cmdAndData[i];
            cs += cmdAndData[i];
        }
        f[3] = (byte) cs;
        try {
            l.toPhone.write(f, 0, f.length);
        } catch (IOException e) {
            // the link is gone
        }
    }

    private static long now() {
        return System.currentTimeMillis();
    }
}
