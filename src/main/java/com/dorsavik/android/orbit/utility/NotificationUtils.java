/*
 * Builds and posts system notifications through one reusable Notification.Builder slot. Each
 * create method makes a builder and stores it in notificationBuilder; on Android O and later it
 * first creates a notification channel with the instance's channel id and name. getBuilder exposes
 * the stored builder for extra settings, and sendNotification(int) builds and posts it. The
 * three-argument sendNotification overloads run that whole sequence themselves. Because every
 * create call overwrites the slot, create, adjust and send must run in that order with no other
 * create in between.
 */
package com.dorsavik.android.orbit.utility;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.activity_net.StartFlashActivity;

/**
 * Extends ContextWrapper so that getSystemService, getResources and getApplicationContext resolve
 * through the wrapped context.
 */
public class NotificationUtils extends ContextWrapper {
    /**
     * Fetched on first use by getNotificationManager and then kept.
     */
    private NotificationManager notificationManager;
    private String channelId;
    private String channelName;
    /**
     * Holds only the most recently created builder; null until a create method runs.
     */
    private Notification.Builder notificationBuilder;
    /**
     * Used for looking up the string resources passed as title or text ids.
     */
    private Context context;

    /**
     * channelId and channelName are fixed here and reused by every create call. Android keeps a
     * channel's sound and vibration settings from its first creation. The silent and
     * sound-and-vibrate builders therefore differ in effect only when instances are built with
     * different channel ids.
     */
    public NotificationUtils(Context context, String channelId, String channelName) {
        super(context);
        this.context = context;
        this.channelId = channelId;
        this.channelName = channelName;
    }


    private NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }






    public void cancelNotification(int  notificationId) {
        getNotificationManager().cancel(notificationId);
    }


    /**
     * The int argument is a string resource shown as the title, and the String argument becomes
     * the body text. importance reaches only the channel, so it has no effect below Android O.
     */
    public void createNotificationBuilder(int titleId, String  text, int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            //解决android O 所必需的
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setShowBadge(false);
            // Passing null for both the sound and its attributes makes the channel silent.
            channel.setSound(null,null);

            getNotificationManager().createNotificationChannel(channel);

            //builder
            Notification.Builder builder = new Notification.Builder(getApplicationContext(), channelId)
                    .setContentTitle(context.getResources().getString(titleId))
                    .setContentText(text)
                    .setSmallIcon(android.R.drawable.stat_notify_more)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(true);

            notificationBuilder = builder;


        }else {

            // Before O there is no channel, so silence is set on the builder itself with
            // setSound(null).
            Notification.Builder builder = new Notification.Builder(getApplicationContext())
                    .setContentTitle(context.getResources().getString(titleId))
                    .setContentText(text)
                    .setSmallIcon(android.R.drawable.stat_notify_more)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(true)
                    .setSound(null);
            notificationBuilder = builder;
        }
    }
    /**
     * Uses the user's default notification sound and the vibration pattern {0, 300, 500, 700}:
     * start at once, vibrate 300 ms, pause 500 ms, vibrate 700 ms.
     */
    public void createNotificationBuilderWithSoundAndVibrate(String  title,String  content, int importance) {

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Marks the sound as a notification sound; these attributes are passed with the sound
            // URI to NotificationChannel.setSound.
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            //解决android O 所必需的
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setShowBadge(false);
            channel.setSound(soundUri,audioAttributes);
            channel.setVibrationPattern(new long[] { 0, 300, 500, 700 });
            channel.enableVibration(true);

            getNotificationManager().createNotificationChannel(channel);

            //builder
            Notification.Builder builder = new Notification.Builder(getApplicationContext(), channelId)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setSmallIcon(android.R.drawable.stat_notify_more)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(true);

            notificationBuilder = builder;


        }else {

            // Below O, the same sound and vibration are set on the builder itself.
            Notification.Builder builder = new Notification.Builder(getApplicationContext())
                    .setContentTitle(title)
                    .setContentText(content)
                    .setSmallIcon(android.R.drawable.stat_notify_more)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(true)
                    .setSound(soundUri)
                    .setVibrate(new long[] { 0, 300, 500, 700 });
            notificationBuilder = builder;
        }
    }
    /**
     * Returns null if no create method has run yet.
     */
    public Notification.Builder getBuilder() {
        return notificationBuilder;
    }
    /**
     * Refills the slot with the sound-and-vibrate builder at high importance, then posts it under
     * id. Before posting, it swaps in the app's small icon and a large icon decoded from
     * ic_launcher, which happens again on every call.
     */
    public void sendNotification(int id,String title,String content){
        createNotificationBuilderWithSoundAndVibrate(title,content, NotificationManager.IMPORTANCE_HIGH);
        Intent intent = new Intent();
        intent.setClass(this, StartFlashActivity.class);
        // Uses request code 0 and the same explicit intent every time, so all notifications from
        // this class share one PendingIntent, and all of them open StartFlashActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        getBuilder().setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.newnotificiation_icon)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
        sendNotification(id);
    }

    /**
     * Same as the three-argument form, plus DEFAULT_ALL defaults and a big-picture style that
     * shows bitmap when expanded. bigLargeIcon(null) hides the large icon in the expanded view,
     * while the collapsed view still shows bitmap as its large icon.
     */
    public void sendNotification(int id,String title,String content,Bitmap bitmap){
        createNotificationBuilderWithSoundAndVibrate(title,content, NotificationManager.IMPORTANCE_HIGH);
        Intent intent = new Intent();
        intent.setClass(this, StartFlashActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        getBuilder().setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.newnotificiation_icon)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentText(content)
                .setContentTitle(title)
                .setLargeIcon(bitmap)
                .setStyle(new Notification.BigPictureStyle()
                        .bigPicture(bitmap)
                        .bigLargeIcon((Bitmap) null))

                .setAutoCancel(true)
                .build();
        sendNotification(id);
    }
    /**
     * Takes a plain string title and looks up the body text from the textId string resource. The
     * channel's sound is left at its default here, unlike in the overload with an int title and a
     * String body.
     */
    public void createNotificationBuilder(String title, int  textId, int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            //解决android O 所必需的
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setShowBadge(false);

            getNotificationManager().createNotificationChannel(channel);

            //builder
            Notification.Builder builder = new Notification.Builder(getApplicationContext(), channelId)
                    .setContentTitle(title)
                    .setContentText(context.getResources().getString(textId))
                    .setSmallIcon(android.R.drawable.stat_notify_more)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(true);

            notificationBuilder = builder;


        }else {

            Notification.Builder builder = new Notification.Builder(getApplicationContext())
                    .setContentTitle(title)
                    .setContentText(context.getResources().getString(textId))
                    .setSmallIcon(android.R.drawable.stat_notify_more)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(true);
            notificationBuilder = builder;
        }
    }

    /**
     * Does nothing until a create method has filled the slot. Posting again with the same id
     * replaces the notification already shown under that id.
     */
    public void sendNotification(int id) {
        if (notificationBuilder != null) {
            getNotificationManager().notify(id, notificationBuilder.build());
        }
    }




    /**
     * Both the title and the body come from string resources.
     */
    public void createNotificationBuilder(int titleId,int textId, int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            //解决android O 所必需的
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setShowBadge(false);

            getNotificationManager().createNotificationChannel(channel);

            //builder
            Notification.Builder builder = new Notification.Builder(getApplicationContext(), channelId)
                    .setContentTitle(context.getResources().getString(titleId))
                    .setContentText(context.getResources().getString(textId))
                    .setSmallIcon(android.R.drawable.stat_notify_more)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(true);

            notificationBuilder = builder;


        }else {

            Notification.Builder builder = new Notification.Builder(getApplicationContext())
                    .setContentTitle(context.getResources().getString(titleId))
                    .setContentText(context.getResources().getString(textId))
                    .setSmallIcon(android.R.drawable.stat_notify_more)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(true);
            notificationBuilder = builder;
        }
    }
    /**
     * Both the title and the body are passed as plain strings.
     */
    public void createNotificationBuilder(String title, String text, int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            //解决android O 所必需的
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setShowBadge(false);

            getNotificationManager().createNotificationChannel(channel);

            //builder
            Notification.Builder builder = new Notification.Builder(getApplicationContext(), channelId)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(android.R.drawable.stat_notify_more)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(true);

            notificationBuilder = builder;


        }else {

            Notification.Builder builder = new Notification.Builder(getApplicationContext())
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(android.R.drawable.stat_notify_more)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(true);
            notificationBuilder = builder;
        }
    }



}
