// Stand-in for a device's HTTP client: a device's client escapes the spaces that the app leaves
// in some query strings, while the host JVM's client sends them as they are and the rest of the
// query is lost. Gives the app's request queue a stack that escapes them as a device does.
package com.torvato.sahanarunalu.ims_androidmobileapplication;

import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.lang.reflect.Field;

public final class DeviceHttp {

    private DeviceHttp() {
    }

    public static void install() throws ReflectiveOperationException {
        Field queue = AppController.class.getDeclaredField("mRequestQueue");
        queue.setAccessible(true);
        queue.set(AppController.getInstance(), Volley.newRequestQueue(AppController.getInstance(),
                new HurlStack(url -> url.replace(" ", "%20"))));
    }
}
