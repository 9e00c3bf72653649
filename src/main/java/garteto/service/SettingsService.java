package garteto.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.renlenex.analytics.Experiment;

import java.util.List;

/**
 * The analytics service's binder, as an AIDL interface would be: its remote settings, segments
 * and experiments. The service runs in the app's process (see the manifest), so asInterface
 * hands back the service's own Stub and calls go to it directly.
 */
public interface SettingsService extends IInterface {
    boolean isTagLoaded(String tag) throws RemoteException;

    String getCurrentSessionId() throws RemoteException;

    List<Experiment> getExperiments() throws RemoteException;

    String getString(String key) throws RemoteException;

    String getJson(String key) throws RemoteException;

    int getInt(String key) throws RemoteException;

    long getLong(String key) throws RemoteException;

    boolean getBoolean(String key) throws RemoteException;

    boolean isSettingsEmpty() throws RemoteException;

    void registerListener(SettingsAvailabilityListener listener) throws RemoteException;

    List<String> getSegments() throws RemoteException;

    boolean containsSetting(String key) throws RemoteException;

    abstract class Stub extends Binder implements SettingsService {
        private static final String DESCRIPTOR = "garteto.service.SettingsService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static SettingsService asInterface(IBinder binder) {
            return binder == null ? null : (SettingsService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
