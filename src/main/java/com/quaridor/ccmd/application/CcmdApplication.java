package com.quaridor.ccmd.application;

import android.app.Application;
import android.content.Context;

import com.google.firebase.perf.metrics.Trace;
import com.quaridor.shellfleet.R;

import java.util.HashMap;
import java.util.Map;

import app.action2.ApiActionManager;
import app.action2.AppConfiguration;
import app.action2.ContentRegistry;
import app.action2.DataStore;
import app.action2.DeepLinkHandler;
import app.action2.PageNumberTracker;
import app.fonts.FontCache;
import app.inbox.SfmcBootstrap;
import app.log.EventBus;
import app.member.MemberRequests;
import app.member.ScreenTracker;
import app.network.RequestManager;
import app.perf.PerformanceTracer;
import app.rewards.EmailAddressProvider;
import app.update.RemoteConfigManager;

/**
 * The application object named in the manifest. onCreate makes the one-time init calls of the
 * stores, registries and services before any activity starts; traces and events of the whole app
 * are kept here.
 */
public class CcmdApplication extends Application {

    private static CcmdApplication instance;

    /** Traces started by name and not yet stopped. */
    private final Map<String, Trace> traces = new HashMap<>();

    /** Set once the Branch session has answered without error. */
    private boolean branchInitialized = false;

    public static CcmdApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance != null ? instance.getApplicationContext() : null;
    }

    /**
     * The app's version name, the same string DataStore counts launches per version with.
     */
    public static String getAppVersion(Context context) {
        return context.getString(R.string.version_name_string);
    }

    /**
     * The stores come first, since the configuration, the registries and the services read and
     * write them while they initialise. The remote-config task must exist before CcmdActivity
     * waits on it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        DataStore.getInstance().init(this);
        AppConfiguration.INSTANCE.getLoader().init(this, false);
        ContentRegistry.getInstance().init(this, this);
        ApiActionManager.Companion.getManager().init(this);
        RequestManager.getInstance().init(this);
        MemberRequests.getInstance().init(this);
        PageNumberTracker.Companion.getInstance().init(this);
        FontCache.loadTypefaces(this);
        RemoteConfigManager.init();
        DeepLinkHandler.Companion.initialize(this);
        SfmcBootstrap.initSdk(this);
        EventBus.subscribe("UserDataUpdate", new EmailAddressProvider.UserDataUpdateTask());
    }

    public void trackEvent(String name) {
        ScreenTracker.getInstance().trackEvent(name, null);
    }

    /**
     * Starts a trace under the name; a trace already running under it is replaced.
     */
    public synchronized void startTrace(String name) {
        Trace trace = PerformanceTracer.getInstance().createTrace(name);
        trace.start();
        traces.put(name, trace);
    }

    /**
     * Stops the trace started under the name; a name with no running trace is ignored.
     */
    public synchronized void stopTrace(String name) {
        Trace trace = traces.remove(name);
        if (trace != null) {
            trace.stop();
        }
    }

    /** A task of the app's start, timed as a trace of the same name. */
    public void startTask(String name) {
        startTrace(name);
    }

    public void endTask(String name) {
        stopTrace(name);
    }

    public void setBranchInitialized(boolean initialized) {
        this.branchInitialized = initialized;
    }
}
