/*
 * Robolectric tests that drive the AppRunTimeManager singleton on the main looper's simulated
 * clock. They check the app-wide run time, the one-time seed of earlier run time, protect-time
 * callbacks and per-module timers. Each test starts from a reset singleton made by newProcess, and
 * calling it mid-test simulates a restart while the values in AppRunTimeConfig carry over. Time
 * passes only when runFor idles the looper, so each expected total is the runFor spans plus any
 * seed.
 */
package com.selnoto.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppRunTimeManagerTest {

    /**
     * One minute in milliseconds, the unit that most timing assertions use.
     */
    private static final long MINUTE = 60 * 1000;

    /**
     * Test listener that returns a fixed protect time and counts how often it fires, so tests can
     * assert once or never.
     */
    private static class Callback implements AppRunTimeManager.AppRunTimeCallback {
        final long protectTime;
        int calls;

        Callback(long protectTime) {
            this.protectTime = protectTime;
        }

        public long setProtectTime() { return protectTime; }
        public void timeOutCallBack() { calls++; }
    }

    private AppRunTimeManager manager;

    @Before
    public void setUp() {
        newProcess();
    }

    /** A fresh singleton started as an app starts it; the preferences stay. */
    private void newProcess() {
        // Clearing the static field by reflection makes getInstance build a new object, which
        // simulates a new process; without it, init would act on the old instance.
        ReflectionHelpers.setStaticField(AppRunTimeManager.class, "mInstance", null);
        manager = AppRunTimeManager.getInstance();
        manager.init(RuntimeEnvironment.getApplication(), false);
    }

    private static void runFor(long millis) {
        // Moves the simulated clock forward and runs what the main looper has due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void initStoresTotalHourlyAndOnlyOnce() {
        // Runs the tasks posted by the first init, so the idle check below sees only what the
        // second init adds.
        shadowOf(Looper.getMainLooper()).idle();
        manager.init(RuntimeEnvironment.getApplication(), true);
        assertTrue("a second init posts nothing", shadowOf(Looper.getMainLooper()).isIdle());

        runFor(2 * 60 * MINUTE);
        // Read straight from the preferences: nobody asked the manager for the time.
        assertEquals(2 * 60 * MINUTE, AppRunTimeConfig.getAppUsedTime());
    }

    @Test
    public void appUsedTimeGoesOnAcrossProcessesAndReboots() {
        assertEquals(0, manager.getAppUsedTime());
        runFor(10 * MINUTE);
        assertEquals(10 * MINUTE, manager.getAppUsedTime());

        // The restart resumes from the stored total: 10 minutes before plus 5 after gives 15.
        newProcess();
        runFor(5 * MINUTE);
        assertEquals(15 * MINUTE, manager.getAppUsedTime());

        // Reboot: the stored reading is above the clock, so the whole new elapsed time counts.
        AppRunTimeConfig.setLastSystemElapsedRealtime(SystemClock.elapsedRealtime() + 60 * MINUTE);
        // The stored reading is 60 minutes ahead of the clock, so no difference is taken, and the
        // full current elapsedRealtime is added to the 15 minutes.
        assertEquals(15 * MINUTE + SystemClock.elapsedRealtime(), manager.getAppUsedTime());
    }

    @Test
    public void oldAppRunTimeIsAddedOnce() {
        // Only the first seed counts: the 7000 is ignored, so both the total and the stored old
        // time stay at 5000.
        manager.appendOldAppRunTime(5000);
        manager.appendOldAppRunTime(7000);
        assertEquals(5000, manager.getAppUsedTime());
        assertEquals(5000, AppRunTimeConfig.getOldAppUsedTime());
    }

    @Test
    public void negativeOldAppRunTimeIsRecordedAsZero() {
        // A negative seed is stored as 0 but still uses up the one allowed seed, so the later 7000
        // is ignored.
        manager.appendOldAppRunTime(-5000);
        manager.appendOldAppRunTime(7000);
        assertEquals(0, manager.getAppUsedTime());
        assertEquals(0, AppRunTimeConfig.getOldAppUsedTime());
    }

    @Test
    public void callbackFiresOnceWhenProtectTimeIsReached() {
        // With 10 minutes seeded and a 30-minute protect time, the callback is due after 20 more
        // minutes. One millisecond short, it has not fired. The listener is registered twice but
        // fires once.
        manager.appendOldAppRunTime(10 * MINUTE);
        Callback cb = new Callback(30 * MINUTE);
        manager.registerListener(cb);
        manager.registerListener(cb);

        runFor(20 * MINUTE - 1);
        assertEquals(0, cb.calls);
        runFor(60 * MINUTE);
        assertEquals(1, cb.calls);
    }

    @Test
    public void callbackFiresAtOnceForZeroOrPassedProtectTime() {
        // Registering null must not throw.
        manager.registerListener(null);
        manager.appendOldAppRunTime(10 * MINUTE);
        Callback zero = new Callback(0);
        Callback passed = new Callback(5 * MINUTE);
        manager.registerListener(zero);
        manager.registerListener(passed);
        // Both listeners fire during registerListener, because 0 and 5 minutes are at or below the
        // 10 minutes already seeded.
        assertEquals(1, zero.calls);
        assertEquals(1, passed.calls);
    }

    @Test
    public void unregisteredCallbackNeverFires() {
        Callback cb = new Callback(30 * MINUTE);
        manager.registerListener(cb);
        manager.unregisterListener(cb);
        runFor(60 * MINUTE);
        assertEquals(0, cb.calls);
    }

    @Test
    public void moduleSeededWithOldTimeCountsFromSeed() {
        manager.appendOldAppRunTime(4000);
        manager.appendOldModuleRunTime("reader", 1500);
        manager.getAppUsedTime();
        runFor(10000);
        // The module seed counts forward from when it was appended: 1500 plus 10000 of looper time
        // gives 11500.
        assertEquals(11500, manager.getModuleTime("reader"));

        // Starting it keeps the appended reckoning.
        manager.startRecordModuleTime("reader");
        runFor(10000);
        // 11500 plus another 10000 gives 21500.
        assertEquals(21500, manager.getModuleTime("reader"));
    }

    @Test
    public void moduleStartedCountsFromItsStart() {
        // The seeded module counts only from its later start, so the 10 minutes before that are
        // not included, and both modules read 5 minutes. A key that was never recorded reads 0.
        manager.appendOldModuleRunTime("seeded", 0);
        runFor(10 * MINUTE);
        manager.startRecordModuleTime("seeded");
        manager.startRecordModuleTime("plain");
        runFor(5 * MINUTE);
        assertEquals(5 * MINUTE, manager.getModuleTime("seeded"));
        assertEquals(5 * MINUTE, manager.getModuleTime("plain"));
        assertEquals(0, manager.getModuleTime("never"));
    }

    @Test
    public void moduleKeyErrors() {
        // A duplicate seed, an empty key and a null key each throw IllegalArgumentException.
        manager.appendOldModuleRunTime("reader", 0);
        assertThrows(IllegalArgumentException.class, () -> manager.appendOldModuleRunTime("reader", 0));
        assertThrows(IllegalArgumentException.class, () -> manager.appendOldModuleRunTime("", 0));
        assertThrows(IllegalArgumentException.class, () -> manager.startRecordModuleTime(""));
        assertThrows(IllegalArgumentException.class, () -> manager.getModuleTime(null));
    }
}
