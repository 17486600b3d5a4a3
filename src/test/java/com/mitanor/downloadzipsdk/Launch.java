/*
 * Helpers shared by the Robolectric tests. open creates MainActivity, hooks its title and, if
 * asked, reports Wi-Fi before running the rest of the lifecycle. network delivers a faked
 * capability change to the registered callbacks, and idleUntil polls while running the main
 * looper.
 */
package com.mitanor.downloadzipsdk;

import static org.robolectric.Shadows.shadowOf;

import android.net.*;
import android.os.Looper;
import android.text.InputFilter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

// Starts MainActivity on Wi-Fi, prints each title, then the game's Intent
@RunWith(RobolectricTestRunner.class)
public class Launch
{
    @Test
    public void launch() throws Exception
    {
        MainActivity activity = open(true);
        idleUntil(activity::isFinishing);
        System.out.println(shadowOf(activity).getNextStartedActivity());
    }

    static MainActivity open(boolean wifi)
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        // Hooked after create and before start, so every title set from start onward is printed;
        // the filter returns null, which keeps the text unchanged.
        TextView title = controller.get().getWindow().getDecorView().findViewWithTag("download_title");
        title.setFilters(new InputFilter[]{(text, start, end, dest, dstart, dend) ->
        {
            System.out.println(text);
            return null;
        }});
        if (wifi)
        {
            // Sent between create and start, so it reaches the callbacks registered by then.
            network(NetworkCapabilities.TRANSPORT_WIFI);
        }
        return controller.start().resume().visible().get();
    }

    // Off the main thread, as the system calls it
    static void network(int transport)
    {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The callbacks run on a pool thread while join waits; whatever they post to the main
        // looper runs at the next idle.
        CompletableFuture.runAsync(() ->
        {
            for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks())
            {
                callback.onCapabilitiesChanged(manager.getActiveNetwork(), new NetworkCapabilities.Builder()
                        .addTransportType(transport).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED).build());
            }
        }).join();
    }

    static boolean idleUntil(BooleanSupplier condition) throws InterruptedException
    {
        // At most 3000 rounds of 10 ms, about 30 seconds. Sleeping gives worker threads time to
        // run, and idle runs the tasks they posted.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }
}
