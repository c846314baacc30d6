/*
 * Delayed task that SendAlarmCallback schedules ten seconds after a successful send on the direct
 * sendAlarm path. It shows the protect-alert notification only if the service flag
 * protectAlertCancelled is still false.
 */
package com.dorsavik.android.orbit.service;

import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.utility.NotificationUtils;

class DelayedAlertNotifier implements Runnable {

    final SendAlarmCallback outer;
    final String title;
    final String message;

    DelayedAlertNotifier(SendAlarmCallback outer, String title, String message) {
        super();
        this.outer = outer;
        this.title = title;
        this.message = message;
    }

    @Override
    public void run() {
        // Flipping the flag to true before sending consumes it, so a later run with no fresh reset
        // by a callback does nothing.
        if (!outer.outer.service.protectAlertCancelled) {
            outer.outer.service.protectAlertCancelled = true;
            NotificationUtils notificationUtils = new NotificationUtils(outer.outer.service.context, ""+R.string.notification_protect_alert,
                    outer.outer.service.getResources().getString(R.string.notification_protect_alert));
            notificationUtils.sendNotification(R.string.notification_protect_alert_notify, title, message);
        }
    }
}
