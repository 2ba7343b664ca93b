/*
 * Turns text messages from a connected Bluetooth device into in-process broadcasts, stored notices
 * and system notifications. parseMessage decodes bytes as UTF-8 and sends each message to the
 * configure, status or update handler according to its first letter. Each handler takes everything
 * after the first three characters as the value and, for a command it knows, broadcasts that
 * command and value. Some status commands also, or instead, alert the user. Storing a per-device
 * cleaning notice needs the CBluetoothManager given to the two-argument constructor.
 */
package com.evmetra.sido.bluetooth;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.evmetra.sido.IntroActivity;
import com.evmetra.sido.R;
import com.evmetra.sido.db.DBManager;
import com.evmetra.sido.db.NoticeModel;
import com.evmetra.sido.util.CLOG;
import com.evmetra.sido.util.Const;
import com.evmetra.sido.util.DeviceUtils;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class MessageReceiver {

    /**
     * Receivers read EXTRA_CMD for the three-character command, such as "C#T", and EXTRA_VALUE for
     * the text that followed it.
     */
    public static final String ACTION_STOCKHOLM_CONFIGURE = "ACTION_STOCKHOLM_CONFIGURE";
    public static final String ACTION_STOCKHOLM_STATUS = "ACTION_STOCKHOLM_STATUS";
    public static final String ACTION_STOCKHOLM_UPDATE = "ACTION_STOCKHOLM_UPDATE";

    public static final String EXTRA_CMD = "EXTRA_CMD";
    public static final String EXTRA_VALUE = "EXTRA_VALUE";

    Context mContext;
    DBManager mDbManager;
    CBluetoothManager mBTManager;

    /**
     * With the one-argument constructor mBTManager stays null, so checkNotice and sendCleaningNoti
     * never store a notice or notify.
     */
    public MessageReceiver(Context context, CBluetoothManager btManager){
        this(context);
        this.mBTManager = btManager;
    }

    public MessageReceiver(Context context) {
        this.mContext = context;
        this.mDbManager = DBManager.Companion.getInstance(mContext);
    }

    public void parseMessage(byte[] msg) {

        String mainMsg;
        try {

            // Every Java platform must support UTF-8, so the catch below is not expected to run.
            mainMsg = new String(msg, "UTF-8");

            CLOG.debug(">> parseMessage() text="+mainMsg);

            parseMessage(mainMsg);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Matching is case-sensitive and looks at the first character only; an empty string, or text
     * starting with any other character, is dropped silently.
     */
    public void parseMessage(String message) {

        if (message == null) {
            return;
        }

        if (message.startsWith("C")) {

            processConfigureMessage(message);

        } else if (message.startsWith("S")) {

            processStatusMessage(message);

        } else if (message.startsWith("U")) {

            processUpdateMessage(message);
            
        }

    }

    private void processConfigureMessage(String message) {

        // The first three characters are skipped whatever they are, so "C#T85" gives "85" and a
        // bare "C#T" leaves the value empty.
        String value = "";
        if (message.length() >= 4) {
            value = message.substring(3, message.length());
        }

        Intent intent = new Intent();
        String action = ACTION_STOCKHOLM_CONFIGURE;
        intent.setAction(action);

        if (message.startsWith("C#T")) {

            intent.putExtra(EXTRA_CMD, "C#T");
            try{
                // Text that is not a whole number, including an empty value, drops the message. So
                // does a number outside -10 (excluded) to 105 (included). Inside that range,
                // numbers over 100 are capped: "C#T103" is sent as "100" and "C#T085" as "85".
                int temp = Integer.valueOf(value);
                if(temp > -10 && temp <= 105){
                    if(temp > 100) temp = 100;
                    value = temp+"";
                }else{
                    return;
                }
            }catch(Exception e){
                return;
            }

        } else if (message.startsWith("C#O")) {

            intent.putExtra(EXTRA_CMD, "C#O");
        } else if (message.startsWith("C#B")) {

            intent.putExtra(EXTRA_CMD, "C#B");

        } else if (message.startsWith("C#V")) {

            intent.putExtra(EXTRA_CMD, "C#V");

        } else {
            return;
        }

        intent.putExtra(EXTRA_VALUE, value);
        // Only receivers registered with LocalBroadcastManager in this process get the intent.
        LocalBroadcastManager.getInstance(mContext.getApplicationContext()).sendBroadcast(intent);

    }

    private void processStatusMessage(String message) {

        String value = "";
        if (message.length() >= 4) {
            value = message.substring(3, message.length());
        }

        Intent intent = new Intent();
        String action = ACTION_STOCKHOLM_STATUS;
        intent.setAction(action);

        // S#C and S#B broadcast their value, and S#B is first checked for the boiling-finished
        // value. S#U and S#W return before the broadcast at the end. The S#U broadcast comes only
        // from sendCleaningNoti, after a new notice is stored.
        if (message.startsWith("S#C")) {
            intent.putExtra(EXTRA_CMD, "S#C");
        } else if (message.startsWith("S#B")) {
            intent.putExtra(EXTRA_CMD, "S#B");
            checkFinishBoiling(value);

        } else if (message.startsWith("S#U")) {

            intent.putExtra(EXTRA_CMD, "S#U");
            checkNotice(value);
            return;

        }else if (message.startsWith("S#W")) {
            checkNotEnoughWater(value);
            return;

        }else {
            return;
        }

        intent.putExtra(EXTRA_VALUE, value);
        LocalBroadcastManager.getInstance(mContext.getApplicationContext()).sendBroadcast(intent);

    }

    private void processUpdateMessage(String message) {

        CLOG.debug("processUpdateMessage() msg="+message);

        String value = "";
        if (message.length() >= 4) {
            value = message.substring(3, message.length());
        }

        Intent intent = new Intent();
        String action = ACTION_STOCKHOLM_UPDATE;
        intent.setAction(action);

        if (message.startsWith("U#D")) {
            intent.putExtra(EXTRA_CMD, "U#D");

        } else {
            return;
        }

        intent.putExtra(EXTRA_VALUE, value);
        LocalBroadcastManager.getInstance(mContext.getApplicationContext()).sendBroadcast(intent);

    }

    /**
     * Nothing is shown when the stored notice setting is false; a key that was never written
     * counts as on. Posting with an id already in use replaces that notification, so the boiling
     * and water alerts (both id 2) replace each other.
     */
    private void sendNotification(String title, String body, int id){

        SharedPreferences spSetting  = mContext.getSharedPreferences("Ur", Context.MODE_PRIVATE);
        boolean isNotice = spSetting.getBoolean("SP_SETTING_NOTICE", true);

        CLOG.debug("sendNotification() isNotice="+isNotice);

        if(!isNotice) return;

        // Tapping opens IntroActivity at the root of a fresh task, clearing the app's current
        // task.
        Intent intent = new Intent(mContext, IntroActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(mContext,"noti")
                        .setSmallIcon(R.drawable.title_logo)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setContentIntent(resultPendingIntent)
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setAutoCancel(true);

        int mNotificationId = id;
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);
        notificationManager.notify(mNotificationId, mBuilder.build());

    }

    private void checkNotice(String value){

        CLOG.debug("checkNotice() used : "+value);

        // Levels below 30 raise no notice, and a value that is not a number is dropped.
        int level;
        try {
            // Integer.valueOf accepts a sign and leading zeros but not spaces, so "045" is level
            // 45 and " 45" is dropped.
            level = Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return;
        }

        if(level < 30) return;

        boolean shouldNotify = false;

        if(mBTManager != null && mBTManager.mCurrentConnectedDevice != null) {

            String btAddress = mBTManager.mCurrentConnectedDevice.getAddress();

            // Any stored notice carrying the connected device's address blocks the alert. The
            // first "S#U45" from a device stores a row and notifies. A later "S#U80" finds that
            // row and does nothing.
            List<NoticeModel> noticies = DBManager.Companion.getInstance(mContext).selectNotices();
            shouldNotify = true;

            // only notify once per device
            for (NoticeModel item : noticies) {
                if (item.getBtAddress().equals(btAddress)) {
                    shouldNotify = false;
                    break;
                }
            }
        }

        if(shouldNotify)
            sendCleaningNoti(value);

    }

    /**
     * Repeats the device check because it can run without checkNotice. It stores the notice, posts
     * notification id 1, then broadcasts S#U with the raw value.
     */
    public void sendCleaningNoti(String value){
        CLOG.debug("sendCleaningNoti() ");

        if(mBTManager == null || mBTManager.mCurrentConnectedDevice == null) {
            CLOG.debug("mBTManager.mCurrentConnectedDevice == null ");
            return;
        }

        String name = mBTManager.mCurrentConnectedDevice.getName();

        // A null or empty name becomes a fixed default, used in both the stored notice and the
        // text.
        if(name == null || (name != null && name.equals(""))){
            name = "BONKETTLE";
        }

        int state = Const.NOTICE_STATE_NO_READ;
        String message = mContext.getResources().getString(R.string.notice_os_content, name);
        String title = mContext.getResources().getString(R.string.notice_os_title);
        long created_at = System.currentTimeMillis();

        // The row starts unread and holds the address that checkNotice later matches.
        NoticeModel dbModel = new NoticeModel(name, message, "NOTICE_TYPE_NOTICE_CLEAR", state, created_at, mBTManager.mCurrentConnectedDevice.getAddress());
        mDbManager.insertNotice(dbModel);

        sendNotification(title, message, 1);

        String action = ACTION_STOCKHOLM_STATUS;
        Intent intent = new Intent();
        intent.setAction(action);

        intent.putExtra(EXTRA_CMD, "S#U");
        intent.putExtra(EXTRA_VALUE, value);

        LocalBroadcastManager.getInstance(mContext.getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Only the exact text "20" triggers this; "020" or " 20" do not, though processStatusMessage
     * still broadcasts them. In the background the user gets a system notification. In the
     * foreground a broadcast with no extras goes to the UI instead.
     */
    public void checkFinishBoiling(String value){

        CLOG.debug("checkFinishBoiling()  value="+value);

        if(value.equals("20")){

            String title = mContext.getResources().getString(R.string.notice_os_title);
            String content = mContext.getResources().getString(R.string.popup_finish_boiling);

            if(DeviceUtils.isAppIsInBackground(mContext)) {
                sendNotification(title, content, 2);
            }else{
                String action = "NOTIFICATION_FINISH_BOILING";
                Intent intent = new Intent();
                intent.setAction(action);
                LocalBroadcastManager.getInstance(mContext.getApplicationContext()).sendBroadcast(intent);
            }
        }
    }

    /**
     * Same split as checkFinishBoiling, triggered only by the exact value "1"; no other listener
     * receives the S#W value.
     */
    private void checkNotEnoughWater(String value) {
        if(value.equals("1")){

            String title = mContext.getResources().getString(R.string.notice_os_title);
            String content = mContext.getResources().getString(R.string.popup_not_enough_water);

            if(DeviceUtils.isAppIsInBackground(mContext)) {
                sendNotification(title, content, 2);
            }else{
                String action = "NOTIFICATION_NOT_ENOUGH_WATER";
                Intent intent = new Intent();
                intent.setAction(action);
                LocalBroadcastManager.getInstance(mContext.getApplicationContext()).sendBroadcast(intent);
            }
        }
    }

}
