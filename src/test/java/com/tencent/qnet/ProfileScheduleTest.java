/*
 * Checks the timing of a profile schedule: a JSON schedule goes into QNetManager as the web UI
 * sends it, and QNetProfileServiceThread applies its entries. The profile in force is read through
 * manager.currentProfile.outDelay, where -1 marks an empty profile. Each await polls for one
 * out_delay and answers the milliseconds since t0, and the assertions bound those times from
 * below. The running status in GlobalStatus, shared with the thread, pauses (4) and resumes (0)
 * the schedule.
 */
package com.tencent.qnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.qnet.Global.GlobalStatus;
import com.tencent.qnet.QNetConfig.QNetManager;
import com.tencent.qnet.QNetConfig.QNetProfile;
import com.tencent.qnet.ServiceThread.QNetProfileServiceThread;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The profile schedule, watched through the profile in force (its out_delay). */
@RunWith(RobolectricTestRunner.class)
public class ProfileScheduleTest {
    private final QNetManager manager = QNetManager.getInstance();
    private QNetProfileServiceThread thread;
    private long t0;

    /** Loads a schedule as the web UI sends it and starts the profile thread. */
    private void run(int status, String schedule) throws Exception {
        GlobalStatus.getInstance().qnetRunningStatus = status;
        // org.json accepts the unquoted keys and single-quoted strings the tests write; the
        // schedule text is spliced in as the profile's other fields.
        JSONObject profile = new JSONObject("{profile_id:'p1'," + schedule + "}");
        manager.analyzeQNetProfileFromJson(RuntimeEnvironment.getApplication(), new JSONObject().put("profile", profile));
        // Taken just before the thread starts, so await measures each change from the schedule's
        // start.
        t0 = System.currentTimeMillis();
        thread = new QNetProfileServiceThread();
        thread.start();
    }

    /** Waits (at most 10 s) for the profile with this out_delay; answers the ms since the start. */
    private long await(int outDelay) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Busy-polls every 2 ms; the assertion inside fails the test once 10 s pass.
        while (manager.currentProfile.outDelay != outDelay) {
            assertTrue("out_delay " + outDelay, System.currentTimeMillis() < end);
            Thread.sleep(2);
        }
        return System.currentTimeMillis() - t0;
    }

    @After
    public void tearDown() {
        thread.stop();
        // Put back to 1 so the next test starts from the same status as setUp in
        // LoginActivityTest.
        GlobalStatus.getInstance().qnetRunningStatus = 1;
    }

    @Test
    public void appliesProfilesInTurnAfterStartTimeThenEnds() throws Exception {
        run(1, "start_time:300,loop:0,params:[{out_delay:11,duration:200},{out_delay:22,duration:300}]");
        // A 300 ms start time, then 200 ms of the first entry, puts the second in force at 500 ms
        // or later. After its 300 ms, the schedule ends at 800 ms or later.
        assertTrue(await(22) >= 500);
        assertTrue(await(-1) >= 800);
        // With loop 0 nothing follows the end, so the empty profile stays.
        Thread.sleep(300);
        assertEquals(-1, manager.currentProfile.outDelay);
    }

    @Test
    public void loopRestartsTheListAfterAnotherStartTime() throws Exception {
        // 100 + 150 = 250 ms to the second entry, and 250 + 150 = 400 ms to the list's end.
        // Looping waits start_time again, so the first entry returns at 500 ms and the second at
        // 650 ms.
        run(1, "start_time:100,loop:1,params:[{out_delay:11,duration:150},{out_delay:22,duration:150}]");
        await(22);
        assertTrue(await(11) >= 500);
        assertTrue(await(22) >= 650);
    }

    @Test
    public void pauseHoldsAnEmptyProfileAndResumeRestoresTheOneInForce() throws Exception {
        // With start_time -1 the first entry takes effect without a delay. The last entry has no
        // duration, so it stays once reached.
        run(1, "start_time:-1,loop:0,params:[{out_delay:11,duration:100},{out_delay:22,duration:600},{out_delay:33}]");
        await(22);
        GlobalStatus.getInstance().qnetRunningStatus = 4;
        long paused = await(-1);
        Thread.sleep(700);
        assertEquals(-1, manager.currentProfile.outDelay);
        long resumed = System.currentTimeMillis() - t0;
        GlobalStatus.getInstance().qnetRunningStatus = 0;
        await(22);
        // The schedule stood still while paused: what was left of the 700 ms runs after the resume.
        assertTrue(await(33) - resumed >= 700 - paused);
    }

    @Test
    public void profileWithoutParamsAppliesNoRulesAndItsLoopStillStops() throws Exception {
        // A profile with out_delay 44 is put in force first, so await(-1) shows the empty list
        // replaced it.
        manager.setCurrentRunningProfile(new QNetProfile(new JSONObject("{out_delay:44}")));
        run(1, "start_time:-1,loop:1,params:[]");
        await(-1);
        // The inner thread is read by reflection, to check that stopping the outer one ends the
        // loop even when the list is empty.
        Thread schedule = ReflectionHelpers.getField(thread, "serviceThread");
        thread.stop();
        schedule.join(2000);
        assertFalse(schedule.isAlive());
    }
}
