package br.com.talrezo.ppcompandroid;

import android.content.Context;

/**
 * The one PPCompAndroid of the application, built with the context given first to init.
 */
public class PPCompDevice {
    private static PPCompDevice instance;

    private final Context context;
    private final PPCompAndroid ppCompAndroid;

    private PPCompDevice(Context context) {
        this.context = context;
        this.ppCompAndroid = new PPCompAndroid(context);
    }

    /** Builds the instance on the first call; later calls keep it. */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new PPCompDevice(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
    }

    private static synchronized PPCompDevice getInstance() {
        if (instance == null) {
            throw new IllegalStateException("PPCompDevice.init(context) was not called");
        }
        return instance;
    }

    public static PPCompAndroid getPPCompAndroid() {
        return getInstance().ppCompAndroid;
    }

    public static Context getContext() {
        return getInstance().context;
    }
}
