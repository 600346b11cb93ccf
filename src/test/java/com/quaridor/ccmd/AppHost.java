package com.quaridor.ccmd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import com.quaridor.ccmd.ui.CcmdActivity;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.network.BranchRemoteInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJobScheduler;

import app.action2.DataStore;
import app.action2.DeepLinkHandler;
import app.log.CallbackRegistry;
import backend.LoyaltyBackend;

/**
 * Test support: plays the device's part for the app under Robolectric. It starts the app from its
 * launcher activity, follows the activities the app starts, runs the work the app hands to the
 * JobScheduler (the content fetch) on a background thread as the system would, and drives the
 * main looper until the app is quiet. Views are found by their text or by their tag (an element's
 * view is tagged with the element's name).
 *
 * <pre>
 * &#64;RunWith(RobolectricTestRunner.class)
 * &#64;Config(shadows = AppHost.WorkKeepingJobScheduler.class)
 * ...
 * backend = AppHost.startBackend();          // in @Before; backend.stop() in @After
 * AppHost app = AppHost.launch();            // returns once the first page is shown
 * assertTrue(app.texts().contains("Log in"));
 * app.type("EmailAddressInput", "alex.rivera&#64;example.com");
 * app.click(app.findByText("New here? Sign up"));   // taps, then waits until the app is quiet
 * app.waitFor(() -> app.texts().contains("Sign up"));
 * AppHost home = AppHost.logIn(email, password);  // launch + login from the Login page
 * </pre>
 */
public final class AppHost {
    private static final long TIMEOUT_MS = 60_000;

    /** Work items the app enqueued and the host has not run yet: [service class name, intent]. */
    private static final List<Object[]> enqueuedWork = Collections.synchronizedList(new ArrayList<>());

    private static Application boundApplication;
    /** The app launched last in this test; a new launch closes it first. */
    private static AppHost running;

    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final List<Thread> workers = new ArrayList<>();
    private final List<Intent> handedOff = new ArrayList<>();
    private volatile Throwable workFailure;

    private AppHost() {
    }

    /** The backend stand-in on the port the build points the app at. */
    public static LoyaltyBackend startBackend() throws java.io.IOException {
        return LoyaltyBackend.start(Integer.getInteger("backend.port", 8089));
    }

    /**
     * Ends a test's backend. The answers the app still waits for are delivered first: after the
     * test Robolectric drops what the main looper holds, and a load whose answer is dropped would
     * hold a coroutine worker for good (a device's process would end with them instead).
     */
    public static void stopBackend(LoyaltyBackend backend) {
        for (int tries = 0; tries < 300 && running != null && !loadsWaiting().isEmpty(); tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        endWaitingLoads();
        backend.stop();
    }

    /** The loads still waiting end, as they would with the test's process. */
    private static void endWaitingLoads() {
        for (Thread thread : loadsWaiting()) {
            thread.interrupt();
        }
    }

    /** True while a thread other than the main one runs code of the package (a request on its way). */
    private static boolean threadsIn(String pkg) {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (thread.getKey() != Thread.currentThread() && frame.getClassName().startsWith(pkg)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static List<Thread> loadsWaiting() {
        List<Thread> waiting = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().equals("com.android.volley.toolbox.RequestFuture")) {
                    waiting.add(thread.getKey());
                    break;
                }
            }
        }
        return waiting;
    }

    /**
     * Starts the app and logs the member in from the Login page, as a member does; returns the app
     * once the Login page is gone. The session stays stored for later launches.
     */
    public static AppHost logIn(String email, String password) {
        AppHost app = launch();
        app.type("EmailAddressInput", email).type("PasswordInput", password);
        app.click(app.findByTag("LoginButton"));
        return app.waitFor(() -> app.pageShown() && app.findByTag("LoginButton") == null);
    }

    /**
     * Starts the app and signs a new member up from the SignUp page, as a member does; returns the
     * app once HomeRewards shows.
     */
    public static AppHost signUp(String first, String last, String email, String password, String phone) {
        AppHost app = launch();
        app.click(app.findByText("New here? Sign up"));
        app.type("FirstNameInput", first).type("LastNameInput", last).type("EmailAddressInput", email)
                .type("PasswordInputSignup", password).type("PrimaryPhoneInput", phone);
        app.click(app.findByTag("SignUpButton"));
        return app.waitFor(() -> app.findByTag("LogoutButton") != null);
    }

    /** Starts the app as the launcher does and waits until its first page is shown. */
    public static AppHost launch() {
        return launch(launcherIntent());
    }

    /**
     * Opens the link as a browser does: the app's activity whose manifest filter takes the link.
     */
    public static AppHost launch(Uri link) {
        return open(new Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE));
    }

    /** Hands an intent that names no activity to the app's activity whose filter takes it. */
    public static AppHost open(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        intent.setPackage(app.getPackageName());
        android.content.pm.ResolveInfo handler = app.getPackageManager().resolveActivity(intent, 0);
        if (handler == null) {
            throw new AssertionError("no activity of the app takes " + intent.getData());
        }
        intent.setClassName(app, handler.activityInfo.name);
        return launch(intent);
    }

    /** Starts the activity the intent names (the launcher's or another of the app's). */
    public static AppHost launch(Intent intent) {
        startProcessForThisTest();
        if (running != null) {
            running.close();
        }
        AppHost host = new AppHost();
        running = host;
        host.installJobScheduler();
        host.start(intent);
        host.waitFor(host::pageShown);
        return host;
    }

    /** The intent the launcher sends: the package's MAIN/LAUNCHER activity from the manifest. */
    public static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            throw new AssertionError("the manifest names no launcher activity");
        }
        return intent;
    }

    /**
     * Sends the app to the background, as the Home key does: the front activity saves its state
     * and stops.
     */
    public void leave() {
        activities.get(activities.size() - 1).pause().saveInstanceState(new Bundle()).stop();
    }

    /**
     * Closes the app's activities, as leaving it with back does; the process (the app's
     * singletons and stores) lives on, so a launch after it is a warm start.
     */
    public void close() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = activities.get(i);
            controller.get().finish();
            try {
                (i == activities.size() - 1 ? controller.pause() : controller).stop().destroy();
            } catch (IllegalStateException e) {
                // onDestroy has run; only the removal of a window of the test before's looper fails.
            }
        }
        activities.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity in front. */
    public Activity activity() {
        return activities.get(activities.size() - 1).get();
    }

    public CcmdActivity ccmdActivity() {
        return (CcmdActivity) activity();
    }

    /**
     * Texts of the text views on screen (an empty input shows its hint), in layout order: the
     * activity's, then those of the dialogs showing over it.
     */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        collectTexts(activity().getWindow().getDecorView(), out);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                collectTexts(dialog.getWindow().getDecorView(), out);
            }
        }
        return out;
    }

    /** The first text view on screen that shows exactly this text, or null. */
    public TextView findByText(String text) {
        return findText(activity().getWindow().getDecorView(), text);
    }

    /** The view on screen tagged with this element name, or null. */
    public View findByTag(String tag) {
        View view = activity().getWindow().getDecorView().findViewWithTag(tag);
        return view != null && view.isShown() ? view : null;
    }

    /**
     * Taps the view: a view with a click listener is clicked, any other gets a touch down and up
     * at its centre. Then waits until the app is quiet.
     */
    public AppHost click(View view) {
        if (view == null) {
            throw new AssertionError("no such view on screen; texts: " + texts());
        }
        if (view.hasOnClickListeners()) {
            view.performClick();
        } else {
            long t = SystemClock.uptimeMillis();
            float x = view.getWidth() / 2f;
            float y = view.getHeight() / 2f;
            MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
            MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
            view.dispatchTouchEvent(down);
            view.dispatchTouchEvent(up);
            down.recycle();
            up.recycle();
        }
        return settle();
    }

    /**
     * Taps the elements tagged so in turn, each once it is on screen, as the member does on the way
     * to a page.
     */
    public AppHost tap(String... tags) {
        for (String tag : tags) {
            waitFor(() -> findByTag(tag) != null);
            click(findByTag(tag));
        }
        return this;
    }

    /** Types the text into the input on screen tagged with this element name. */
    public AppHost type(String tag, String text) {
        View view = findByTag(tag);
        EditText input = view instanceof EditText ? (EditText) view : findEditText(view);
        if (input == null) {
            throw new AssertionError("no input " + tag + " on screen; texts: " + texts());
        }
        input.requestFocus();
        input.setText(text);
        return settle();
    }

    /**
     * Drives the app until it is quiet: no work, no new activity, no load waiting for its answer,
     * nothing due on the main looper, and half a second of the main looper's time gone by (delayed
     * posts such as the progress spinner's have run).
     */
    public AppHost settle() {
        return drive(() -> true, 500);
    }

    /**
     * Drives the app (main looper, started activities, enqueued work) until the condition holds
     * and the app is quiet, or fails after a minute with the texts on screen.
     */
    public AppHost waitFor(BooleanSupplier condition) {
        return drive(condition, 0);
    }

    private AppHost drive(BooleanSupplier condition, long minLooperMillis) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        long looperStart = SystemClock.uptimeMillis();
        int quiet = 0;
        while (quiet < 5) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            boolean busy = followStartedActivity() | runEnqueuedWork() | workersRunning() | !loadsWaiting().isEmpty();
            if (workFailure != null) {
                throw new AssertionError("the app's background work failed", workFailure);
            }
            boolean done = !busy && condition.getAsBoolean()
                    && SystemClock.uptimeMillis() - looperStart >= minLooperMillis;
            quiet = done ? quiet + 1 : 0;
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; activity " + activity().getClass().getSimpleName()
                        + ", texts: " + texts());
            }
            if (quiet == 0) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        return this;
    }

    /** A CcmdActivity in front whose page root shows a page. */
    public boolean pageShown() {
        if (activities.isEmpty() || !(activity() instanceof CcmdActivity)) {
            return false;
        }
        ViewGroup root = ccmdActivity().pageRoot;
        if (root == null || root.getChildCount() == 0) {
            return false;
        }
        View page = root.getChildAt(0);
        return page instanceof ViewGroup && ((ViewGroup) page).getChildCount() > 0;
    }

    private void start(Intent intent) {
        Class<? extends Activity> type = activityClass(intent);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        if (!activities.isEmpty()) {
            activities.get(activities.size() - 1).pause();
        }
        activities.add(controller);
        controller.setup();
        // The activity it replaces stops, and goes away if it finished.
        for (ActivityController<? extends Activity> before : new ArrayList<>(activities)) {
            if (before != controller && before.get().isFinishing()) {
                before.stop().destroy();
                activities.remove(before);
            }
        }
    }

    /** The intents the app handed to other apps (the OS picks their handler), oldest first. */
    public List<Intent> handedOff() {
        return handedOff;
    }

    private boolean followStartedActivity() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) {
            return false;
        }
        if (next.getComponent() == null
                || !next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            handedOff.add(next);
            return false;
        }
        if (next.getComponent().getClassName().startsWith("io.card.payment.")) {
            // card.io's scanner runs the device's camera: a test answers for it.
            handedOff.add(next);
            return false;
        }
        start(next);
        return true;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private boolean workersRunning() {
        workers.removeIf(t -> !t.isAlive());
        return !workers.isEmpty();
    }

    /**
     * Runs each enqueued work item as the system runs a JobIntentService: the service is created,
     * onHandleWork runs on a background thread, and the service is destroyed after it.
     */
    @SuppressWarnings("unchecked")
    private boolean runEnqueuedWork() {
        Object[] item;
        synchronized (enqueuedWork) {
            if (enqueuedWork.isEmpty()) {
                return false;
            }
            item = enqueuedWork.remove(0);
        }
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName((String) item[0]);
            ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
            Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
            onHandleWork.setAccessible(true);
            Intent work = (Intent) item[1];
            Thread worker = new Thread(() -> {
                try {
                    onHandleWork.invoke(controller.get(), work);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    workFailure = e.getCause();
                } catch (Throwable e) {
                    workFailure = e;
                }
            }, "job-" + type.getSimpleName());
            workers.add(worker);
            worker.start();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return true;
    }

    /**
     * JobIntentService keeps the scheduler it met first in a static map, which outlives the test's
     * application, so that map is emptied here.
     */
    private void installJobScheduler() {
        enqueuedWork.clear();
        Object scheduler = RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (!(Shadow.extract(scheduler) instanceof WorkKeepingJobScheduler)) {
            throw new AssertionError("the test class needs @Config(shadows = AppHost.WorkKeepingJobScheduler.class)");
        }
        try {
            Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
            enqueuers.setAccessible(true);
            ((Map<?, ?>) enqueuers.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Robolectric gives each test a new application (with empty storage) but keeps the app's
     * singletons of the tests before, and creates none of the manifest's content providers. Once
     * per test this does what a new process does: the providers are created, DataStore,
     * dropping the storage of an older application, is initialised on this one's, the actions'
     * last statuses (CallbackRegistry) are forgotten, and Branch starts anew, its network routed
     * to the backend stand-in.
     */
    @SuppressWarnings("unchecked")
    private static void startProcessForThisTest() {
        Application app = RuntimeEnvironment.getApplication();
        if (app == boundApplication) {
            return;
        }
        // The test before's activities go, with the receivers they keep in static singletons.
        if (running != null) {
            running.close();
            running = null;
        }
        endWaitingLoads();
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
            for (ProviderInfo provider : info.providers == null ? new ProviderInfo[0] : info.providers) {
                Robolectric.setupContentProvider((Class<ContentProvider>) Class.forName(provider.name), provider.authority);
            }
            Field storage = DataStore.class.getDeclaredField("storage");
            storage.setAccessible(true);
            storage.set(DataStore.getInstance(), null);
            Field statuses = CallbackRegistry.class.getDeclaredField("statuses");
            statuses.setAccessible(true);
            ((Map<?, ?>) statuses.get(CallbackRegistry.getInstance())).clear();
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        DataStore.getInstance().init(app);
        // Branch, a singleton of the process too, starts anew on this application, once a request
        // of the test before still on its way has landed.
        for (int tries = 0; tries < 300 && threadsIn("io.branch.referral"); tries++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Method shutDown = Branch.class.getDeclaredMethod("shutDown");
            shutDown.setAccessible(true);
            shutDown.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        DeepLinkHandler.Companion.initialize(app);
        Branch.getInstance().setBranchRemoteInterface(new BranchRoute());
        boundApplication = app;
    }

    /**
     * The device's network route to Branch's servers, which here lead to the backend stand-in's
     * /branch/ path (Branch takes no base URL but an https one of its own).
     */
    static final class BranchRoute extends BranchRemoteInterface {
        @Override
        public BranchResponse doRestfulGet(String url) throws BranchRemoteException {
            return send(url, null);
        }

        @Override
        public BranchResponse doRestfulPost(String url, JSONObject payload) throws BranchRemoteException {
            return send(url, payload.toString());
        }

        private static BranchResponse send(String url, String body) throws BranchRemoteException {
            String local = url.replaceFirst("^https://[^/]+/", "http://127.0.0.1:" + Integer.getInteger("backend.port", 8089) + "/branch/");
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(local).openConnection();
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                int code = connection.getResponseCode();
                try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                    return new BranchResponse(new String(in.readAllBytes(), StandardCharsets.UTF_8), code);
                }
            } catch (IOException e) {
                throw new BranchRemoteException(BranchError.ERR_BRANCH_NO_CONNECTIVITY);
            }
        }
    }

    private static void collectTexts(View view, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText();
            if ((shown == null || shown.length() == 0) && text.getHint() != null) {
                shown = text.getHint();
            }
            if (shown != null && shown.length() > 0) {
                out.add(shown.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }

    private static TextView findText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The system's job scheduler, keeping the enqueued work for the host to run (Robolectric's
     * drops it). Test classes that launch the app name it: {@code @Config(shadows =
     * AppHost.WorkKeepingJobScheduler.class)}.
     */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkKeepingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            enqueuedWork.add(new Object[] {job.getService().getClassName(), work.getIntent()});
            return super.enqueue(job, work);
        }
    }
}
