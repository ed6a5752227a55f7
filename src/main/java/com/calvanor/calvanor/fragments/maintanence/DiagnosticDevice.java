/*
 * This is a MaintenanceDevice that also carries four separate integer statuses, for registration,
 * firmware, transactions and image. Each is read and written on its own through a getter and
 * setter, and none depends on the others. All four start at 0 until set, and their meaning comes
 * from whatever code sets them.
 */
package com.calvanor.calvanor.fragments.maintanence;

import com.calvanor.payrangesdk.core.PRDevice;

class DiagnosticDevice extends MaintenanceDevice
{
    private int registerStatus;
    private int firmwareStatus;
    private int transactionStatus;
    private int imageStatus;

    public DiagnosticDevice(PRDevice device)
    {
        super(device);
    }

    public int getFirmwareStatus()
    {
        return firmwareStatus;
    }

    public int getImageStatus()
    {
        return imageStatus;
    }

    public int getRegisterStatus()
    {
        return registerStatus;
    }

    public int getTransactionStatus()
    {
        return transactionStatus;
    }

    public void setFirmwareStatus(int firmwareStatus)
    {
        this.firmwareStatus = firmwareStatus;
    }

    public void setImageStatus(int imageStatus)
    {
        this.imageStatus = imageStatus;
    }

    public void setRegisterStatus(int registerStatus)
    {
        this.registerStatus = registerStatus;
    }

    public void setTransactionStatus(int transactionStatus)
    {
        this.transactionStatus = transactionStatus;
    }
}
