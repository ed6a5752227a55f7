package com.calvanor.payrangesdk.listeners;

import com.calvanor.payrangesdk.core.PRDevice;

/**
 * PRListener of the device layer, which can also ask for a device's authorization.
 */
public interface PRDeviceInternalListener extends PRListener {

    void authorize(PRDevice device);
}
