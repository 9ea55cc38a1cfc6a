/*
 * Handles push registration and incoming message intents on the IntentService worker thread, one
 * at a time. Callers go through runIntentInService, which acquires a shared partial wake lock
 * before starting the service, and onHandleIntent releases it in a finally block after dispatching
 * on the intent action. Registration replies hand the registration id to General, while received
 * messages build an intent for MainActivity carrying MAIL_ID and MSGTYPE extras. Unless the "NOTI"
 * preference in "myGPGCM" is false, a notification is then posted that opens that activity when
 * tapped.
 */
package com.solnovan.mygp_android;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import java.util.Calendar;

public class MyIntentService extends IntentService {

    /**
     * Guards lazy creation and release of the static wake lock, which is shared by every start of
     * this service.
     */
    private static final Object LOCK = MyIntentService.class;
    /**
     * PowerManager wake locks are reference counted by default, so each acquire in
     * runIntentInService must be matched by exactly one release in onHandleIntent.
     */
    private static PowerManager.WakeLock sWakeLock;

    SharedPreferences prefData;

    General general = new General();

    public MyIntentService() {
        // The name is the label of the IntentService worker thread.
        super("myGP Service");
    }

    /**
     * Starts this service only through this method, because onHandleIntent releases sWakeLock and
     * assumes it was created and acquired here first. Acquiring before startService keeps the CPU
     * awake until the intent is handled.
     */
    static void runIntentInService(Context context, Intent intent) {
        synchronized (LOCK) {
            if (sWakeLock == null) {
                PowerManager pm = (PowerManager)
                        context.getSystemService(Context.POWER_SERVICE);
                sWakeLock = pm.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK, "my_wakelock");
            }
        }
        sWakeLock.acquire();
        // Redirects the incoming intent to this service, keeping its action and extras, which
        // onHandleIntent dispatches on.
        intent.setClassName(context, MyIntentService.class.getName());
        context.startService(intent);
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        try {
            String action = intent.getAction();
            // Intents with any other action do nothing but still release the wake lock.
            if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
                handleRegistration(intent);
            } else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
                handleMessage(intent);
            }
        } finally {
            // Because this runs in finally, the lock is released even when a handler throws, for
            // example when msgID is not a number.
            synchronized (LOCK) {
                sWakeLock.release();
            }
        }
    }

    private void handleRegistration(Intent intent) {
        String registration = intent.getStringExtra("registration_id");
        String error = intent.getStringExtra("error");
        intent.getStringExtra("unregistered");

        // Only a non-null id is passed on, so a reply carrying just an error leaves whatever
        // General already holds unchanged.
        if (registration != null) {
            general.Session_SetGCM(getApplicationContext(), registration);
        }

        if (error != null) {
            if (("SERVICE_NOT_AVAILABLE").equals(error)) {
            }
        }
    }

    private void handleMessage(Intent intent) {
        int MSGTYPE = 1;
        Boolean noty;

        prefData = getSharedPreferences("myGPGCM", Context.MODE_PRIVATE);
        // A missing key defaults to true, so notifications show unless the setting was explicitly
        // stored as false.
        noty = prefData.getBoolean("NOTI", true);

        String title_msg = intent.getStringExtra("msgTitle");
        String message = intent.getStringExtra("msgData");
        String mailid = intent.getStringExtra("msgID");

        Intent mainIntent = new Intent("android.intent.action.MAIN");
        mainIntent.setClass(getApplicationContext(), MainActivity.class);
        // A unique data URI makes each intent distinct under Intent.filterEquals, so the
        // PendingIntent (request code 0, no flags) is not matched to an earlier one that still
        // carries the old extras.
        mainIntent.setData(Uri.parse("custom://" + System.currentTimeMillis()));

        // An id of "-1" marks a private message: MSGTYPE becomes 2, its details are stored and
        // MAIL_ID is -1. Any other id stays MSGTYPE 1 and must parse as an int, so "42" gives
        // MAIL_ID 42.
        if(mailid.equals("-1"))
        {
            MSGTYPE = 2;

            String sMerchantID= intent.getStringExtra("pMerID");
            String sMerchantMemberID= intent.getStringExtra("pMemID");
            String sProfileImgPath= intent.getStringExtra("pProfile");
            String sMerchantProfileImgPath= intent.getStringExtra("pMerProfile");

            general.Session_setPMList(getApplicationContext(), sMerchantID, sMerchantProfileImgPath, sMerchantMemberID, sProfileImgPath, message);

            mainIntent.putExtra("MAIL_ID", -1);
        }
        else {
            int iMailID = Integer.parseInt(mailid);
            mainIntent.putExtra("MAIL_ID", iMailID);
        }

        mainIntent.putExtra("MSGTYPE", MSGTYPE);

        if (noty) {
            // Getting NOTIFICATION_ID using timestamp
            Calendar CALENDAR = Calendar.getInstance();
            // Two messages arriving in the same minute and second share an ID, and the ID repeats
            // every hour. Posting with an ID that is already shown replaces that notification.
            String mMinute = String.valueOf(CALENDAR.get(Calendar.MINUTE));
            String mSecond = String.format("%02d", CALENDAR.get(Calendar.SECOND));
            // The ID is minute, then the two-digit second, then "282" concatenated. For example,
            // 5:07 gives 507282, and the largest possible value, 59:59, gives 5959282, which fits
            // in an int.
            int notificationInt = Integer.parseInt(mMinute + mSecond + "282");

            // Auto-cancel removes the notification when tapped, and DEFAULT_ALL applies the
            // default sound, vibration and lights.
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext())
                            .setSmallIcon(R.drawable.mygpstar)
                            .setContentTitle(title_msg)
                            .setContentText(message)
                            .setAutoCancel(true)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .extend(new NotificationCompat.WearableExtender());

            PendingIntent goToIntent = PendingIntent.getActivity(getApplicationContext(), 0, mainIntent, 0);

            notificationBuilder.setContentIntent(goToIntent);

            Notification notification = notificationBuilder.build();
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
            notificationManager.notify(notificationInt, notification);
        }
    }

}
