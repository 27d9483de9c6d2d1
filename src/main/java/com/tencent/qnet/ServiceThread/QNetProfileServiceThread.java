/*
 * Plays a schedule of network profiles from the QNetManager singleton on a background thread. The
 * inner loop ticks every 10 ms, adds to the counter cur_time, and applies the next profile
 * whenever the counter reaches the boundary cur_cycle_duration. The outer loop rebuilds the
 * schedule from the start whenever updateProfiles is set. While GlobalStatus reports pause, an
 * empty profile is applied and the counter stops, so paused time does not count toward the
 * schedule. start and stop guard the thread with isRunning under a lock, and stop only interrupts.
 */
package com.tencent.qnet.ServiceThread;

import com.tencent.qnet.Global.GlobalStatus;
import com.tencent.qnet.Global.MarcoDefine;
import com.tencent.qnet.QNetConfig.QNetManager;
import com.tencent.qnet.QNetConfig.QNetProfile;
import com.tencent.qnet.Utils.LogUtil;

public class QNetProfileServiceThread implements Runnable {
    private Thread serviceThread;
    private boolean isRunning;

    public QNetProfileServiceThread() {
        this.isRunning = false;
    }

    public void start() {
        synchronized (this) {
            if (!this.isRunning) {
                this.serviceThread = new Thread(this);
                this.serviceThread.setName("QNetWorkQNetProfileServiceThread");
                this.serviceThread.start();
                this.isRunning = true;
            }
        }
    }

    public void stop() {
        synchronized (this) {
            if (this.isRunning) {
                this.serviceThread.interrupt();
                this.isRunning = false;
            }
        }
    }

    public void run() {
        QNetManager qnetManager = QNetManager.getInstance();

        while (true) {
            int isInterrupted = 0;

            // startTime is the delay before the first profile. NOT_SET is treated as 0, so the
            // first profile applies on the first tick.
            int cycleTime = qnetManager.startTime;
            if (qnetManager.startTime == MarcoDefine.NOT_SET) {
                cycleTime = 0;
            }

            // cur_cycle_duration holds the cur_time at which the next step fires, not a length.
            // NOT_SET stops the schedule until the next rebuild.
            int cur_cycle_duration = cycleTime;
            QNetProfile forceQNetProfile = new QNetProfile();
            QNetManager.getInstance().currentProfileInfo.currentProfile = qnetManager.currentProfile.clone();
            long cur_time = 0;

            int killForePause = 0;

            int cur_index = 0;

            while (true) {
                if (qnetManager.updateProfiles) {
                    break;
                }

                // 强前台暂停
                if (GlobalStatus.getInstance().qnetRunningStatus == MarcoDefine.QNET_EXEC_STATUS_PAUSE) {
                    // killForePause limits the save to the first paused tick, so that resuming
                    // restores the profile that was in force before the pause.
                    if (killForePause == 0) {
                        forceQNetProfile = qnetManager.currentProfile.clone();
                        killForePause = 1;
                    }
                    qnetManager.setCurrentRunningProfile(new QNetProfile());
                    // 持续更新
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        isInterrupted = 1;
                        break;
                    }
                } else {
                    if (killForePause == 1) {
                        qnetManager.setCurrentRunningProfile(forceQNetProfile);
                        killForePause = 0;
                    }

                    if (cur_cycle_duration != MarcoDefine.NOT_SET) {
                        // 规则时间到达
                        if (cur_time >= cur_cycle_duration) {
                            if (cur_index >= qnetManager.profiles.size()) {
                                // Past the last profile: with isLoop 0 or an empty list an empty
                                // profile is applied and the schedule ends; otherwise the list
                                // restarts after another startTime gap.
                                if (qnetManager.isLoop == 0 || qnetManager.profiles.isEmpty()) {
                                    qnetManager.setCurrentRunningProfile(new QNetProfile());
                                    cur_cycle_duration = MarcoDefine.NOT_SET;
                                    continue;
                                } else {
                                    cur_cycle_duration = cycleTime + cur_cycle_duration;
                                    cur_index = 0;
                                    continue;
                                }
                            } else {
                                // 更新规则
                                QNetProfile qnetProfile = qnetManager.profiles.get(cur_index);
                                qnetManager.setCurrentRunningProfile(qnetProfile);
                                // A profile whose duration is NOT_SET stays in force indefinitely
                                // and the index is not advanced, which ends the schedule.
                                if (qnetProfile.duration == MarcoDefine.NOT_SET) {
                                    cur_cycle_duration = MarcoDefine.NOT_SET;
                                } else {
                                    cur_cycle_duration = cur_cycle_duration + qnetProfile.duration;
                                    cur_index = cur_index + 1;
                                }
                            }
                        }
                    }

                    try {
                        Thread.sleep(10);
                        // cur_time counts sleeps instead of reading the clock, so it runs behind
                        // wall time by any scheduling delay.
                        cur_time = cur_time + 10;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        isInterrupted = 1;
                        break;
                    }
                }
            }
            // The flag is cleared after the inner loop exits so the rebuilt schedule does not
            // break out at once. An interrupt that lands in this 1 ms sleep also ends the thread.
            qnetManager.updateProfiles = false;
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
                isInterrupted = 1;
            }

            if (isInterrupted == 1) {
                break;
            }
        }
        LogUtil.qnetLog("QNetProfileServiceThread stop");
    }
}
