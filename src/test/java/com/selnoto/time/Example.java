/*
 * Runs the library as an app would for one simulated hour: init, a 10-minute seed, a 30-minute
 * protect callback and a module timer, then prints the totals. Given the seeding the tests check,
 * the callback's message is due 20 minutes into the hour.
 */
package com.selnoto.time;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Uses the library as an app would: run with
 * mvn -q test -Dtest=Example -Drobolectric.logging=stdout
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {
        AppRunTimeManager.getInstance().init(RuntimeEnvironment.getApplication(), true);
        // 10 minutes the app ran before it used this library
        AppRunTimeManager.getInstance().appendOldAppRunTime(600000);
        AppRunTimeManager.getInstance().registerListener(new AppRunTimeManager.AppRunTimeCallback() {
            public long setProtectTime() { return 1800000; }
            public void timeOutCallBack() { System.out.println("Run time reached 30 minutes"); }
        });
        AppRunTimeManager.getInstance().startRecordModuleTime("reader");

        // one hour of clock time on the main looper
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));

        // The app total includes the 600000 seed on top of the hour of looper time.
        System.out.println("App used time: " + AppRunTimeManager.getInstance().getAppUsedTime() + " ms");
        // The module started after the seed, so it counts only looper time.
        System.out.println("Module reader time: " + AppRunTimeManager.getInstance().getModuleTime("reader") + " ms");
    }
}
