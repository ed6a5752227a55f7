/*
 * An abstract fragment for the maintenance tabs that acts as the SDK's PRListener. Empty defaults
 * cover most callbacks, so a subclass overrides only the ones it uses. Its work goes back to the
 * host through the ActivityListener. The location and wallet id come from the AccountManager
 * singleton. Subclasses must implement devicesLoaded and deviceStatusUpdated.
 */
package com.calvanor.calvanor.fragments.maintanence;

import android.graphics.Bitmap;
import android.location.Location;

import androidx.fragment.app.Fragment;

import com.calvanor.calvanor.AccountManager;
import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.enums.PRPreConnectionState;
import com.calvanor.payrangesdk.enums.PRScanStopReason;
import com.calvanor.payrangesdk.listeners.PRListener;
import com.calvanor.payrangesdk.models.PRBaseResponse;

import java.util.List;

public abstract class BaseMaintenanceFragment extends Fragment implements PRListener
{
    /**
     * The host sets this through setActivityListener. CollectionsTab calls it without a null
     * check, so it must be set before a run starts.
     */
    ActivityListener activityListener;

    /**
     * These are the requests a tab sends to its host: connect or cancel devices, upload or capture
     * images, reset, and change the shared progress header text.
     */
    public interface ActivityListener
    {
        void cancelService(long deviceId);

        void reset(int minNeeded);

        void connectForFirmwareUpdate(long deviceId);

        void connectForCollection(long deviceId, boolean recordCollection);

        void uploadMachineImageForDevice(long deviceId, Bitmap bitmap);

        void aquireCameraPermission(long deviceId);

        void updateProgressText(String txt, boolean flash);

        void clearProgressHeader();
    }

    public void setActivityListener(ActivityListener activityListener)
    {
        this.activityListener = activityListener;
    }

    /**
     * The host delivers the scanned devices here. Single row changes are then pushed through
     * deviceStatusUpdated by list position.
     */
    public abstract void devicesLoaded(List<PRDevice> devices);

    public abstract void deviceStatusUpdated(int status, MaintenanceDevice device);

    void onImageUpload(long deviceId, String url)
    {
    }

    /**
     * This hook is empty here. CollectionsTab passes it a device index, not an SDK status.
     */
    void onDeviceCancelled(int status)
    {
    }

    public void onBitmap(long deviceId, Bitmap bitmap)
    {
    }

    @Override
    public void onPreConnectionNotification(long deviceId, PRPreConnectionState prPreConnectionState)
    {

    }

    @Override
    public void onDeviceInfoUpdate(long deviceId)
    {

    }

    @Override
    public void onError(PRBaseResponse prError)
    {

    }

    @Override
    public Location getDeviceLocation()
    {
        return AccountManager.getInstance().getIdentifiedLocation();
    }

    @Override
    public void onScanStopped(PRScanStopReason prScanStopReason, List<PRDevice> list)
    {

    }

    /**
     * No auth token is supplied from this class.
     */
    @Override
    public String getCalvaNorAuthToken()
    {
        return null;
    }

    @Override
    public String getWalletId()
    {
        return AccountManager.getInstance().getWalletForSession();
    }
}
