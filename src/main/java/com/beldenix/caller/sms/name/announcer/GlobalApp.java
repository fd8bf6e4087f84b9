/*
 * Application object that starts crash reporting through Fabric with Crashlytics and registers the
 * notification channel when the process starts. It then serves as a shared holder: an
 * installed-apps list that other code sets and reads, and one OkHttpClient built on first request
 * and reused.
 */
package com.beldenix.caller.sms.name.announcer;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class GlobalApp extends Application {

    public static final String TAG = "GlobalApp";
    /**
     * Null until setInstalledAppsList is called; the getter hands back that same list object.
     */
    ArrayList<InstalledAppsData> installedAppsList;


   /**
    * Id under which the channel is registered; on API 26 and later, notifications must name this
    * id to appear in that channel.
    */
   public static final String CHANNEL_ID = "Caller_ID_Announcer";

    private OkHttpClient okHttpClient;
    private final int READ_TIME = 30;
    private final int WRITE_TIME = 60;
    private final int CONNECT_TIME = 30;
    private final TimeUnit TIME_UNIT = TimeUnit.SECONDS;


    @Override
    public void onCreate() {

        super.onCreate();

        Fabric.with(this, new Crashlytics());

        createNotificationChannel();


    }

    private void createNotificationChannel(){
        // Any exception is swallowed, so a failed registration leaves no channel but does not stop
        // app start.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = "Flash on Call and SMS";
                // Low importance shows notifications without sound.
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel notificationChannel = new NotificationChannel( CHANNEL_ID, name, importance);
                NotificationManager notificationManager = this.getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(notificationChannel);
            }

        }catch (Exception ex){

        }
    }

    public ArrayList<InstalledAppsData> getInstalledAppsList() {
        return installedAppsList;
    }

    public void setInstalledAppsList(ArrayList<InstalledAppsData> installedAppsList) {
        this.installedAppsList = installedAppsList;
    }

    public OkHttpClient getOkHttpClient() {

        // Built once with 30 s read, 60 s write and 30 s connect timeouts; later calls return the
        // same client.
        if (okHttpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.readTimeout(READ_TIME, TIME_UNIT);
            builder.writeTimeout(WRITE_TIME, TIME_UNIT);
            builder.connectTimeout(CONNECT_TIME, TIME_UNIT);

            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            // BODY logs the full headers and bodies of every request and response, so only a
            // debuggable build uses it.
            loggingInterceptor.setLevel((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                    ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);

            builder.interceptors().add(loggingInterceptor);

            okHttpClient = builder.build();
        }

        return okHttpClient;
    }
}
