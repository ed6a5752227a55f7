/*
 * Holds the PRDevice objects seen so far in a map from a long key to device, with most access done
 * inside blocks synchronized on that map. The getOrCreate methods return the existing entry for a
 * key or add a new one, and updateMap moves an entry to a new key. getDevices and sortDevices
 * return copies, so callers can iterate without holding the lock.
 */
package com.calvanor.payrangesdk.core.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;

import com.calvanor.payrangesdk.PRDeviceManager;
import com.calvanor.payrangesdk.core.PRDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PRDeviceList {

    private final String tag = this.getClass().getSimpleName();
    /**
     * Keys are long ids, so lint's SparseArray suggestion is suppressed.
     */
    @SuppressLint("UseSparseArrays")
    private final Map<Long, PRDevice> devices = new HashMap<>();

    PRDevice getOrCreateDevice(BluetoothDevice device, int rssi, long key, PRDeviceManager deviceManager) {
        synchronized (devices) {
            PRDevice prDevice;
            // An existing entry wins: device and rssi are used only when the key is new, so a
            // repeat call leaves the stored device as it was.
            if (devices.get(key) == null) {
                prDevice = new PRDevice(device, rssi, key, deviceManager);
                devices.put(key, prDevice);
            } else {
                prDevice = devices.get(key);
            }
            return prDevice;
        }
    }

    PRDevice getOrCreateNamedDevice(String name, String address, int rssi, long key) {
        synchronized (devices) {
            PRDevice prDevice;
            if (devices.get(key) == null) {
                prDevice = new PRDevice(name, address, rssi, key);
                devices.put(key, prDevice);
            } else {
                prDevice = devices.get(key);
            }
            return prDevice;
        }
    }

    void clear() {
        synchronized (devices) {
            devices.clear();
        }
    }

    void clearAuthorizations() {
        if (!devices.isEmpty()) {
            synchronized (devices) {
                for (PRDevice device : devices.values()) {
                    device.clearAuthorization();
                }
            }
        }
    }

    void clearOfferIds() {
        if(!devices.isEmpty()) {
            synchronized (devices) {
                for (PRDevice device : devices.values()) {
                    device.setOfferId(null);
                }
            }
        }
    }

    PRDevice findByAddress(String bluetoothAddress) {
        synchronized (devices) {
            for (PRDevice device : devices.values()) {
                // Scans all devices in turn and returns the first whose address equals the
                // argument, or null if none does.
                if (device.getAddress().equals(bluetoothAddress)) {
                    return device;
                }
            }
            return null;
        }

    }

    PRDevice findById(long machineId) {
        synchronized (devices) {
            return devices.get(machineId);
        }
    }

    public int getDeviceCount() {
        synchronized (devices) {
            return devices.size();
        }
    }

    public List<PRDevice> getDevices() {
        synchronized (devices) {
            // Returns a copy of the values, so later changes to the map do not change the returned
            // list.
            return new ArrayList<>(devices.values());
        }
    }

    PRDevice removeDevice(long id) {
        synchronized (devices) {
            PRDevice d = devices.get(id);

            // A device whose isDontDelete is true stays in the map, and the call returns null, the
            // same as for an unknown id.
            if (d != null && d.isDontDelete() == false) {
                return devices.remove(id);
            } else {
                return null;
            }
        }
    }

    public boolean isEmpty() {
        synchronized (devices) {
            return devices.isEmpty();
        }
    }

    public List<PRDevice> sortDevices() {
        final List<PRDevice> sortedDevices = getDevices();

        // strongest signal first
        Comparator prComparator = new Comparator<PRDevice>() {
            @Override
            public int compare(PRDevice current, PRDevice next) {

                // Sorts by descending RSSI: a device at -40 comes before one at -70, because -70 <
                // -40 returns -1.
                if (next.getRssi() < current.getRssi()) {
                    return -1;
                } else if (next.getRssi() > current.getRssi()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        };

        synchronized (devices) {
            // With one device or none in the list, there is nothing to sort.
            if (sortedDevices.size() > 1) {
                Collections.sort(sortedDevices, prComparator);
            }
        }

        return sortedDevices;
    }

    public void updateMap(long oldKey, long newKey) {
        synchronized (devices) {
            PRDevice device = devices.get(oldKey);

            // An unknown oldKey leaves the map unchanged; if newKey is already present, its device
            // is replaced.
            if(device != null){
                devices.remove(oldKey);
                devices.put(newKey, device);
            }
        }
    }
}
