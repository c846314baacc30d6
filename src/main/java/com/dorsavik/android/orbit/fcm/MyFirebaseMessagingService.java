/*
 * Receives Firebase Cloud Messaging data messages and routes each one by the key its data map
 * carries. The keys are checked in the order "aps", "protect", "contact", so only the first match
 * is handled. An aps payload is parsed into a map and treated either as a new-ID push or as a
 * Zendesk ticket push. Both aps cases start BleProfileService and then post a MessageEvent on the
 * default EventBus, where other code picks it up by its request string. Ticket pushes then go to
 * the Zendesk Support SDK, which is initialised on first use. Messages with an empty data map are
 * ignored.
 */
package com.dorsavik.android.orbit.fcm;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.application.MyApplication;
import com.dorsavik.android.orbit.service.BleProfileService;
import com.dorsavik.android.orbit.utility.DateUtil;
import com.dorsavik.android.orbit.utility.GCMAps;
import com.dorsavik.android.orbit.utility.MessageEvent;
import com.dorsavik.android.orbit.utility.NotificationUtils;
import com.dorsavik.android.orbit.utility.StringUtils;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import zendesk.core.Zendesk;
import zendesk.support.Support;

/***
 * 1.监听服务器推送过来的消息,然后继续去完成你的任务
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Posts under a fixed notify id, with the app name as title and alert as text, so the title
     * argument is not passed on.
     */
    private void showNotification(String title, String alert) {
        // The channel id is the integer resource id turned into text by unary plus and
        // concatenation with "", not the content of that string resource.
        NotificationUtils notificationUtils = new NotificationUtils(getApplicationContext(),
                +R.string.notification_channel_id_orbit + "", getResources().getString(R.string.app_name));

        notificationUtils.sendNotification(R.string.notification_notify_id_orbit, getString(R.string.app_name), alert);
    }

    private void handleZendeskRequest(String ticket_id, String alert) {
        final Zendesk zendesk = Zendesk.INSTANCE;
        // Zendesk is initialised only when a ticket push finds it uninitialised, using the URL,
        // app id and OAuth values from string resources. Support is initialised right after,
        // because it takes the Zendesk instance.
        if (!zendesk.isInitialized()) {
            Context context = getApplicationContext();
            zendesk.init(context,
                    context.getString(R.string.zd_url),
                    context.getString(R.string.zd_appid),
                    context.getString(R.string.zd_oauth));

            Support.INSTANCE.init(zendesk);
        }

        // A local notification is shown only when refreshRequest returns false for this ticket.
        if (Support.INSTANCE.refreshRequest(ticket_id, getApplicationContext())) {
            // handled by the Zendesk SDK, no notification needed
        } else {
            showNotification(ticket_id, alert);
        }
    }

    /**
     * On O and later, nothing starts unless the saved run-background flag is set and
     * MyApplication.isServiceRunning is false. The passed intent is replaced by a new one without
     * extras, so buttonType reaches the service only below O, where the intent is started
     * unconditionally.
     */
    private void startBleProfileService(Context mContext, Intent startServiceIntent) {
        // From Android O on, the service is only started in the foreground when background running is enabled
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (DateUtil.readRunBackgroundFlag(mContext)) {
                if (!MyApplication.isServiceRunning) {
                    startServiceIntent = new Intent(mContext, BleProfileService.class);
                    mContext.startForegroundService(startServiceIntent);
                }
            }
        } else {
            mContext.startService(startServiceIntent);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (message.getData().size() > 0) {
            Map<String, String> data = message.getData();

            // handle aps push from server.
            if (data.containsKey("aps")) {
                String apsString = data.get("aps");
                // The aps value is a string that getFCMApsMap turns into a map; the branches below
                // test keys of this map, not of the raw data.
                Map<String, String> json = StringUtils.getFCMApsMap(apsString);

                // Google Home, Amazon Alexa.
                if (json.containsKey("newID")) {
                    Intent startServiceIntent = new Intent(getApplicationContext().getApplicationContext(), BleProfileService.class);
                    startServiceIntent.putExtra("buttonType", -1);
                    MyFirebaseMessagingService.this.startBleProfileService(getApplicationContext(), startServiceIntent);

                    MessageEvent messageEvent = new MessageEvent();
                    //FCM push new Id; call to get authorise info;
                    messageEvent.setMessage(data.get("aps"));
                    // Subscribers tell events apart by this request string; the unparsed aps
                    // string travels as the message.
                    messageEvent.setRequest("request FCM push phone");
                    EventBus.getDefault().post(messageEvent);
                }
                // FCM get message from zendesk sdk
                else if (json.containsKey("ticket_id") && json.containsKey("alert")) {
                    String ticket_id = json.get("ticket_id");
                    GCMAps gcmAps = new GCMAps();
                    String alert = null;
                    if (data.get("aps") != null) {
                        Gson gson = new Gson();
                        // The same aps string is parsed again, this time by Gson into GCMAps, only
                        // to read its alert field.
                        gcmAps = gson.fromJson(data.get("aps"), GCMAps.class);
                        alert = gcmAps.alert;
                    } else {
                        alert = gcmAps.alert;
                    }

                    Intent startServiceIntent = new Intent(getApplicationContext().getApplicationContext(), BleProfileService.class);
                    startServiceIntent.putExtra("buttonType", -1);
                    MyFirebaseMessagingService.this.startBleProfileService(getApplicationContext(), startServiceIntent);

                    MessageEvent messageEvent = new MessageEvent();
                    // The ticket id parsed from the "aps" payload is sent as the message.
                    messageEvent.setMessage(ticket_id);
                    messageEvent.setRequest("request FCM push zendesk ticket");
                    EventBus.getDefault().post(messageEvent);

                    // Zendesk handling runs after the service start and the event post, so
                    // subscribers get the ticket id even when the SDK consumes the push.
                    handleZendeskRequest(ticket_id, alert);
                }
            }
            // handle pro-sheild push from server.
            else if (data.containsKey("protect")) {
                try {
                    Gson gson = new Gson();
                    // The whole data map, not just the protect value, is serialised back to JSON
                    // as the event message; any exception is only printed.
                    String proTectMessage = gson.toJson(data);

                    MessageEvent messageEvent = new MessageEvent();
                    messageEvent.setRequest("EVENT_PROTECT_NOTIFICATION");
                    messageEvent.setMessage(proTectMessage);
                    EventBus.getDefault().post(messageEvent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // handle contact info update msg, from server.
            else if (data.containsKey("contact")) {
                // The message value becomes the notification text and is then posted under the
                // same request name; if the key is absent, null is passed to both.
                showNotification("EVENT_PROTECT_CONTACT_UPDATE", data.get("message"));

                MessageEvent messageEvent = new MessageEvent();
                messageEvent.setRequest("EVENT_PROTECT_CONTACT_UPDATE");
                messageEvent.setMessage(data.get("message"));
                EventBus.getDefault().post(messageEvent);
            }
        }
    }

}
