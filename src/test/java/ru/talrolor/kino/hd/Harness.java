package ru.talrolor.kino.hd;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.security.Permission;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubsite.Pointing;
import stubsite.Site;

/**
 * Shared by the tests: a fresh stand-in site per test with the app pointed at it, a wait that
 * idles the main looper until the app's asynchronous work has landed, and the few device facts
 * (installed packages, started activities) the jobs depend on.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    protected Application app;
    protected Site site;

    @Before
    public void startSite() throws Exception {
        app = RuntimeEnvironment.getApplication();
        site = Site.start();
        Pointing.at(app, site);
    }

    @After
    public void stopSite() {
        site.stop();
    }

    /**
     * Runs the main looper and the clock (background handlers such as Picasso's wait on it) until
     * the condition holds, or fails after ten seconds.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Boolean done = condition.call();
            if (done != null && done) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            Thread.sleep(20);
        }
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent.setClass(app, type));
        return controller.setup().get();
    }

    protected void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The next activity the given one started, or null. */
    protected static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Runs the action with System.exit turned into a SecurityException, as the app restarts itself
     * with System.exit(0) after a domain or theme change. Returns whether exit was called.
     */
    protected static boolean exits(Runnable action) {
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
            return false;
        } catch (SecurityException e) {
            return true;
        } finally {
            System.setSecurityManager(before);
        }
    }
}
