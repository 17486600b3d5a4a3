package com.mitanor.downloadzipsdk;

import static org.robolectric.Shadows.shadowOf;

import android.net.*;
import android.os.Looper;
import android.text.*;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

// The host: starts MainActivity on Wi-Fi, prints each title and then the game's Intent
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

    // Sets MainActivity up on Wi-Fi, or on Robolectric's default mobile network, printing each title
    static MainActivity open(boolean wifi)
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        TextView title = controller.get().getWindow().getDecorView().findViewWithTag("download_title");
        title.addTextChangedListener(new TextWatcher()
        {
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            public void afterTextChanged(Editable s)
            {
                System.out.println(s);
            }
        });
        if (wifi)
        {
            network(NetworkCapabilities.TRANSPORT_WIFI);
        }
        return controller.start().resume().visible().get();
    }

    static void network(int transport)
    {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks())
        {
            callback.onCapabilitiesChanged(manager.getActiveNetwork(), new NetworkCapabilities.Builder()
                    .addTransportType(transport).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED).build());
        }
    }

    // Runs the main looper until the condition holds, 30 s at most
    static boolean idleUntil(BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }
}
