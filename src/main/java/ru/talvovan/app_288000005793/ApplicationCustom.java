/*
 * Keeps process-wide state for the app. onCreate stores the application context in a static field,
 * installs a crash handler, registers this object for activity lifecycle callbacks and then runs
 * the startup steps. A static count of started activities goes up in onActivityStarted and down in
 * onActivityStopped, and it tells foreground from background. Stops caused by a configuration
 * change are remembered, so a rotation is not reported as leaving and coming back. A real move to
 * the background dispatches "app->bg" and arms one Logger.reconnect for the next return to the
 * foreground.
 */
package ru.talvovan.app_288000005793;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import elements.ElementFactory;

import config.AppInfo;
import config.FeatureFlags;

import logging.Logger;

import helpers.CrashHandler;
import app.animation.LegacySession;
import app.animation.ListenerRegistry;
import app.animation.Log;
import helpers.StartupTasks;

import ru.talvovan.app_288000005793.utils.Alarmer;
import ru.talvovan.app_288000005793.utils.CameraUtils;

public class ApplicationCustom extends androidx.multidex.MultiDexApplication implements Application.ActivityLifecycleCallbacks
{
    public static Context appContext = null;
    /**
     * Returns null until onCreate has stored the context.
     */
    public static Context getAppContext()
    {
        return appContext;
    }

    public static Resources.Theme getAppTheme()
    {
        return (appContext == null)? null : appContext.getTheme();
    }

    /**
     * Counts activities that are between onStart and onStop; any value above zero means the app is
     * in the foreground.
     */
    private static int activeActivityCount = 0;

    public static boolean isInForeground()
    {
        return (activeActivityCount > 0);
    }

    public static Context getContextOrApp(Context ctx)
    {
        return (ctx != null)? ctx : getAppContext();
    }

    // Set when the last stopped activity was being recreated for a configuration change
    private boolean changingConfigurations = false;

    /**
     * Set when the app goes to the background; the next real return to the foreground clears it
     * and reconnects the logger once.
     */
    private boolean pendingForeground = false;

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        androidx.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Stored first so that anything later in onCreate can reach the context through
        // getAppContext.
        appContext = getApplicationContext();

        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext()));

        Log.event("app start");
        Log.debug("ACOnCr", "app started");

        Log.debug("ACOnCr", AppInfo.describe());
        Log.debug("ACOnCr", ElementFactory.version());

        registerActivityLifecycleCallbacks(this);

        CameraUtils.prepare();

        Logger.init();
        FeatureFlags.load(appContext);
        FeatureFlags.refresh(appContext);
        FeatureFlags.logEvent(appContext, "app_start");

        LegacySession.migrate();
        StartupTasks.run(appContext);
        Alarmer.schedule();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        activeActivityCount++;
        // Only the step from 0 to 1 counts as coming to the foreground. After a rotation the old
        // activity stops with changingConfigurations true, so the new activity's start takes the
        // count from 0 to 1 without logging or reconnecting.
        if(activeActivityCount == 1)
        {
            if(!this.changingConfigurations)
            {
                Log.info("APPCUST", String.format("app -> to foreground isActive=%s", Logger.isActive()));
                if(this.pendingForeground)
                {
                    this.pendingForeground = false;
                    try
                    {
                        Logger.reconnect();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        if(activity != null)
        {
            // Set on every non-null stop, so the flag reflects the most recent stop and is what
            // the next onActivityStarted reads.
            this.changingConfigurations = activity.isChangingConfigurations();

            activeActivityCount--;
            if(activeActivityCount == 0)
            {
                if(!this.changingConfigurations)
                {
                    Log.info("APPCUST", String.format("app -> to background isActive=%s", Logger.isActive()));
                    ListenerRegistry.dispatch("app->bg");
                    this.pendingForeground = true;
                }
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
    }
}
