/*
 * Runs the device-service binding for the app and offers a few parameter and broadcast helpers.
 * onCreate stores the static instance, then initApplication resolves the log tag, installs an
 * uncaught-exception handler and calls bindDeviceService. The result arrives later in the shared
 * connection callback. On connect it wraps the binder as IDeviceService, resets and initializes
 * DeviceHelper, and registers a death recipient that clears the service and binds again. The
 * getAppParam family parses the key text itself as the value, so each typed getter converts the
 * name it is given.
 */
package com.dorririx.devicebridge.integration;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.dorririx.devicebridge.integration.Utils.InitializeUpdates;
import com.dorririx.devicebridge.integration.db.DatabaseHandler;
import com.galvoro.smartpos.deviceservice.aidl.IDeviceService;

public class DeviceApplication extends Application {

    /**
     * Set in onCreate before initApplication runs, so getApplicationTAG can use getInstance; null
     * until then.
     */
    private static DeviceApplication instance;
    private static DatabaseHandler dbHelper;
    public IDeviceService deviceService;
    public boolean isFirstRun = false;
    private boolean appInitialized;
    private boolean serviceBound;
    private int dbVersion = 2;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Log.i("TAG", "On Create!!!");
        initApplication();
    }

    public static DeviceApplication getInstance() {
        return instance;
    }

    public static void maskHomeKey(boolean bMask) {
    }

    public void initApplication() {
        try {
            // Set before binding because bindDeviceService copies it into isFirstRun, which makes
            // onServiceConnected run onFirstRun.
            appInitialized = true;
            getApplicationTAG();
            // Any exception in these steps is only printed, and the steps after it are skipped, so
            // the service may never be bound.
            setDebugMsgPrintable(true);
            onAppUpdate();

            // Installed before binding, so it becomes the default handler before any service
            // callback runs.
            Thread.setDefaultUncaughtExceptionHandler(new DemoUncaughtExceptionHandler(this));

            bindDeviceService();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void bindDeviceService() {
        Log.i(AppConstant.TAG, "Start service binding, deviceService=" + (deviceService != null));
        // A non-null deviceService means a live connection, so repeat calls do not bind twice;
        // binderDied clears it first so its rebind goes ahead.
        if (deviceService == null) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.galvoro.smartpos.deviceservice", "com.verifone.smartpos.service.VerifoneDeviceService"));
            // BIND_AUTO_CREATE starts the service if it is not running. A true result only means
            // the bind was requested; deviceService is set later, in onServiceConnected.
            if (!bindService(intent, connection, Context.BIND_AUTO_CREATE))
                Log.i(AppConstant.TAG, "deviceService connection failed");
            else {
                Log.i(AppConstant.TAG, "deviceService successfully connected");
                serviceBound = true;
                // appInitialized stays true once set, so every bind that succeeds, including a
                // rebind after binderDied, arms onFirstRun again.
                isFirstRun = appInitialized;
                if (isFirstRun) {
                }
            }
        }
    }

    public IDeviceService getDeviceService() {
        return deviceService;
    }

    /**
     * The same object must be passed to bindService and unbindService, so it is kept as a field.
     */
    ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(AppConstant.TAG, name.getPackageName() + " is disconnected");
            deviceService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e(AppConstant.TAG, "ServiceConnected() [" + name.getPackageName() + "]");
            deviceService = IDeviceService.Stub.asInterface(service);
            Log.e(AppConstant.TAG, "connected");
            try {
                // Runs on every connection, reconnects included. A RemoteException or
                // DeviceSecurityException is only logged, and the death link and first-run step
                // still follow.
                DeviceHelper.reset();
                DeviceHelper.initDevices(DeviceApplication.this);
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.e(AppConstant.TAG, "init devices RemoteException=" + e.getMessage());
            } catch (DeviceSecurityException e) {
                e.printStackTrace();
                Log.e(AppConstant.TAG, "init devices DeviceSecurityException:" + e.getMessage());
            }
            linkToDeath(service);

            if (isFirstRun) {
                // Cleared before onFirstRun so the updates run once per arming even if another
                // connect callback follows.
                isFirstRun = false;
                onFirstRun();
            }
        }

        // Rebinds to the device service if its process dies
        private void linkToDeath(IBinder service) {
            try {
                // The recipient is tied to this binder only; a new connection registers a fresh
                // one. The flags value is 0.
                service.linkToDeath(new IBinder.DeathRecipient() {
                    @Override
                    public void binderDied() {
                        Log.d(AppConstant.TAG, "binder service is dead!!!");
                        deviceService = null;
                        bindDeviceService();
                    }
                }, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    private String getApplicationTAG() {
        // Resolved only while the tag is empty. For example, package "com.x" with version "1.2"
        // gives "com.x-1.2". Any failure, such as a missing package entry, falls back to a fixed
        // string.
        if (AppConstant.TAG.isEmpty()) {
            try {
                Context context = DeviceApplication.getInstance().getBaseContext();
                PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                AppConstant.TAG = pi.packageName + "-" + pi.versionName;
            } catch (Exception e) {
                AppConstant.TAG = "com.dorririx.card.onboarding.verifone.app";
            }
        }
        return AppConstant.TAG;
    }

    private void onFirstRun() {
        new InitializeUpdates(this).runUpdates();
    }

    private void onAppUpdate() {
        Log.i(AppConstant.TAG, "application start, onAppUpdate");
    }

    private void setDebugMsgPrintable(boolean bPrintable) {

    }

    public static DatabaseHandler getDbHelper() {
        return dbHelper;
    }

    public int getCurrentDBVersion() {
        return dbVersion;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.i(AppConstant.TAG, "application quit out!");
    }

    public void unbindService() {
        // The binding is released even after a disconnect has cleared deviceService.
        if (serviceBound) {
            Log.d(AppConstant.TAG, "-------------unbind service success----------");
            unbindService(connection);
            serviceBound = false;
        }
    }

    // Returns the key itself, or an empty string for a null or empty key
    public String getAppParam(String cfgName) {
        if (cfgName == null || cfgName.length() == 0) {
            return "";
        }

        return cfgName;
    }

    /**
     * getAppParam echoes the key, so the default is used only for a null or empty key. For
     * example, ("timeout", "30") returns "timeout".
     */
    public String getAppParam(String cfgName, String defaultValue) {
        String valueString = getAppParam(cfgName);
        if (valueString == null || valueString.length() == 0) {
            return defaultValue;
        } else {
            return valueString;
        }
    }

    /**
     * Parses the key name itself. "15" gives 15, while a null, empty or non-numeric key makes
     * parseLong throw, and the catch leaves 0.
     */
    public long getAppParamLong(String cfgName) {
        long valueLong = 0;
        try {
            String valueString = getAppParam(cfgName);
            valueLong = Long.parseLong(valueString);
        } catch (Exception e) {
        }

        return valueLong;
    }

    /**
     * Falls back to defaultValue for an empty key and for a key that parseLong rejects. For
     * example, ("abc", 7) returns 7.
     */
    public long getAppParamLong(String cfgName, long defaultValue) {
        long valueLong;
        String valueString = getAppParam(cfgName);
        if (valueString == null || valueString.length() == 0) {
            return defaultValue;
        }

        try {
            valueLong = Long.parseLong(valueString);
        } catch (Exception e) {
            valueLong = defaultValue;
        }

        return valueLong;
    }

    /**
     * Lower-cases before comparing, so a key of "TRUE" or "True" gives true. Any other key, empty
     * included, gives false.
     */
    public boolean getAppParamBoolean(String cfgName) {
        boolean valueBoolean;

        String valueString = getAppParam(cfgName);
        if (valueString == null) {
            return false;
        }

        try {
            valueString = valueString.toLowerCase();
            valueBoolean = valueString.equals("true");
        } catch (Exception e) {
            valueBoolean = false;
        }

        return valueBoolean;
    }

    /**
     * Compares case-sensitively, unlike the one-argument form. "True" matches neither branch and
     * returns defaultValue; only exact "true" or "false" override it.
     */
    public boolean getAppParamBoolean(String cfgName, boolean defaultValue) {
        boolean valueBoolean;

        String valueString = getAppParam(cfgName);
        if (valueString == null || valueString.length() == 0) {
            return defaultValue;
        }

        try {
            if (valueString.equals("true")) {
                valueBoolean = true;
            } else if (valueString.equals("false")) {
                valueBoolean = false;
            } else {
                valueBoolean = defaultValue;
            }
        } catch (Exception e) {
            valueBoolean = defaultValue;
        }

        return valueBoolean;
    }

    /**
     * Sends an implicit broadcast with no extras. bRunning picks the TRANS_RUN action, and false
     * picks TRANS_STOP.
     */
    public void notifyLauncherTransStatus(boolean bRunning) {
        Log.i("icbcpau", "notifyLauncherTransStatus, isTransing=" + bRunning);
        Intent intent = new Intent();
        if (bRunning) {
            intent.setAction("android.intent.action.TRANS_RUN");
        } else {
            intent.setAction("android.intent.action.TRANS_STOP");
        }
        sendBroadcast(intent);
    }
}
