package com.CysaRen.cysaren;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * ConnectService's Bluetooth helper: bonding calls go to the device's own methods through the
 * given class, and the serial link is an RFCOMM socket on the serial-port profile.
 */
public class ClsUtils {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static boolean createBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
        Method createBondMethod = btClass.getMethod("createBond");
        return (Boolean) createBondMethod.invoke(btDevice);
    }

    public static boolean removeBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
        Method removeBondMethod = btClass.getMethod("removeBond");
        return (Boolean) removeBondMethod.invoke(btDevice);
    }

    public static boolean setPin(Class<?> btClass, BluetoothDevice btDevice, String str) throws Exception {
        Method setPinMethod = btClass.getMethod("setPin", byte[].class);
        return (Boolean) setPinMethod.invoke(btDevice, str.getBytes("UTF-8"));
    }

    public static BluetoothSocket createRfcommSocket(BluetoothDevice btDevice) throws IOException {
        return btDevice.createRfcommSocketToServiceRecord(SPP_UUID);
    }
}
