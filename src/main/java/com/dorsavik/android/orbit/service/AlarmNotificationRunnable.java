/*
 * Runs ten seconds after a successful send on the path through NoonlightAlarmCallback and shows
 * the protect-alert notification unless the shared service flag protectAlertCancelled was set to
 * true in the meantime.
 */
package com.dorsavik.android.orbit.service;

import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.utility.NotificationUtils;

class AlarmNotificationRunnable implements Runnable {

    final String title;
    final String message;
    final AlarmSendCallback outer;

    AlarmNotificationRunnable(AlarmSendCallback outer, String title, String message) {
        super();
        this.outer = outer;
        this.title = title;
        this.message = message;
    }

    @Override
    public void run() {
        // Setting the flag before notifying means one reset by AlarmSendCallback yields at most
        // one notification.
        if (!outer.outer.outer.service.protectAlertCancelled) {
            outer.outer.outer.service.protectAlertCancelled = true;
            NotificationUtils notificationUtils = new NotificationUtils(outer.outer.outer.service.context, ""+R.string.notification_protect_alert,
                    outer.outer.outer.service.getResources().getString(R.string.notification_protect_alert));
            notificationUtils.sendNotification(R.string.notification_protect_alert_notify, title, message);
        }
    }
}
