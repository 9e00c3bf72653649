package garteto.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Told when the analytics service's remote settings for a tag become available or fail, as an
 * AIDL interface would be. Its Stub is used in the service's own process only (the manifest runs
 * PAanalyticsService in the app's process), so calls go to the object directly.
 */
public interface SettingsAvailabilityListener extends IInterface {
    void onSettingsAvailable(boolean isAvailable, String key) throws RemoteException;

    abstract class Stub extends Binder implements SettingsAvailabilityListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
