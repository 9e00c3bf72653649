/*
 * Stand-in for the part of Android that runs the app's own service, which Robolectric leaves out:
 * it creates PAanalyticsService, hands its binder to whoever binds it (as the system does for a
 * service in the app's process), and delivers the intents the app starts it with.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;

import com.renlenex.analytics.services.PAanalyticsService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public final class ServiceHost {
    private final Application app;
    private PAanalyticsService service;
    private int startId;

    /** Registers the service's binder for bindService: make it before the app binds. */
    public ServiceHost(final Application app) {
        this.app = app;
        // Robolectric takes the binder when bindService is called; the service itself can only be
        // made once the app's analytics are set up, so this binder hands on to it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PAanalyticsService.class),
                new Binder() {
                    @Override
                    public IInterface queryLocalInterface(String descriptor) {
                        return service == null ? null
                                : service.onBind(new Intent(app, PAanalyticsService.class)).queryLocalInterface(descriptor);
                    }
                });
    }

    /** Creates the service; the app's binding connects to it when the main looper runs. */
    public PAanalyticsService create() {
        ServiceController<PAanalyticsService> controller = Robolectric.buildService(PAanalyticsService.class);
        service = controller.get();
        controller.create();
        return service;
    }

    /** Delivers every intent started since the last call to the service. */
    public void deliverStarted() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service != null && intent.getComponent() != null
                    && PAanalyticsService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, ++startId);
            }
        }
    }

    /** Runs the main looper and the started intents until the condition holds or the time is up. */
    public boolean runUntil(java.util.concurrent.Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            deliverStarted();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
