/*
 * Turns Google Cloud Messaging pushes into status-bar notifications. onMessage reads string
 * extras, decodes the CHANNEL bitmask into a channel list with per-channel triggers, and looks up
 * the RXID in DBHelper to show a stored name. When the push carries no ready-made message but has
 * a DATE, the text is built from the first present of CHANNEL, DELETE or TURNED. A delete for a
 * known receiver also turns its push setting off in the database. The result is shown as an
 * inbox-style notification on API 16 and later, or as a plain Notification below that; both open
 * MainActivity. The other callbacks only log.
 */
package com.zaldefen.gostreaming.uilib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.ArrayList;

import tw.com.fensavia.rxdblib.DBConstants;
import tw.com.fensavia.rxdblib.DBContactModel;
import tw.com.fensavia.rxdblib.DBHelper;

public class GCMIntentService  extends GCMBaseIntentService {
	/**
	 * Passed to the base service as the sender ID this app registers with.
	 */
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID"; // 更改此ID改為GCM server要求的ID
    private static final String TAG = "GCMIntentService";
    /**
     * Static, and reassigned on each push that has an RXID; the delete branch writes back through
     * it.
     */
    private static DBHelper settingDB;

    public GCMIntentService() {
        super(SENDER_ID);
        Log.d(TAG,"GCMIntentService");
    }
    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.i(TAG, "onRegistered: regId=" + registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i(TAG, "onUnregistered: regId=" + registrationId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.i(TAG, "Received message");  // Message from server
        ArrayList<String> msgList = new ArrayList<String>();

        String message = intent.getStringExtra("message");
        String ChannelsStr = "";
        DBContactModel selectedDBItem = null;
        String RxStr = "";
        boolean firstChannel = true;
        String DELETE = intent.getStringExtra("DELETE");
        // A message without RXID keeps RXID null, and the null checks below skip the receiver.
        String RXID = intent.getStringExtra("RXID");
        // Spaces are stripped before the ID is used for lookup and display.
        if (RXID != null) RXID = RXID.replace(" ", "");
        String DATE = intent.getStringExtra("DATE");
        String TIME = intent.getStringExtra("TIME");
        String CHANNEL = intent.getStringExtra("CHANNEL");
        String TURNED = intent.getStringExtra("TURNED");
        if (CHANNEL!=null) {
            // Integer.decode accepts decimal, 0x hex or leading-zero octal, and throws
            // NumberFormatException on any other text.
            int Channels = Integer.decode(CHANNEL);
            Log.d(TAG,("Channels:"+ Channels +" Channel:"+ CHANNEL));
            String strTrigger = intent.getStringExtra("TRIGGER");
            // Spaces are removed before splitting on commas, so "a, b, c" gives [a, b, c]; entry i
            // belongs to channel bit i.
            String[] Triggers = strTrigger.replaceAll(" ", "").split(",");
            for (int i=0;i<Triggers.length;i+=1) {
                Log.d(TAG,("trigger["+i+"]:"+ Triggers[i]));
            }
            // Bit i set means channel i+1: CHANNEL "5" (bits 0 and 2) with triggers a,b,c gives
            // "CH_1(trigger:a), CH_3(trigger:c)". TRIGGER needs an entry for every position up to
            // the highest set bit. Bits at or above CHANNEL_NUMBER are ignored.
            for (int i= 0;i<DBConstants.CHANNEL_NUMBER;i+=1) {
                if((Channels & (1<<i))!=0) {
                    if (firstChannel != true) ChannelsStr = ChannelsStr.concat(", ");
                    ChannelsStr = ChannelsStr.concat("CH_"+(i+1)+"(trigger:"+ Triggers[i] +")");
                    firstChannel = false;
                }
            }
        }

        // message == null , 實作處理訊息內容
        if (RXID!=null) {
            settingDB = new DBHelper(context);
            // selectedDBItem stays null for an unknown ID, and the branches below then fall back
            // to the raw ID in quotes.
            selectedDBItem = settingDB.getById(RXID.replaceAll(" ", ""));
        }
        // Runs only when the server sent no finished text. A push with neither message nor DATE
        // keeps message null.
        if (message==null && DATE!=null) {
            if (CHANNEL!=null) {
            // ChannelsStr is appended to the format string, so DATE "d" and TIME "t" give "d t
            // CH_1(trigger:a)". The detail lines are filled only when RXID is present.
            message = String.format("%s %s "+ ChannelsStr, DATE, TIME);
               if (RXID!=null) {
                   // Find String according RXID by DB
                   if (selectedDBItem != null) {
                       RxStr = "\"" + selectedDBItem.getName() + "\"(" + RXID +")";
                       msgList.add(DATE+" "+TIME);
                       msgList.add("\"" + selectedDBItem.getName() + "\"("+ RXID +")");
                       msgList.add(ChannelsStr);
                   } else {
                       RxStr = "\""+RXID+"\"";
                       msgList.add(DATE+" "+TIME);
                       msgList.add("\""+RXID+"\"");
                       msgList.add(ChannelsStr);
                   }
               }
            }
            else if (DELETE!=null) {
                // date, time , rxid
                Log.d(TAG,"Delete: "+ DELETE);
                // Only the exact text "delete" together with an RXID builds a message; other
                // values leave message null.
                if (DELETE.equals("delete")&&RXID!=null) {
                    if (selectedDBItem != null) {
                        message = String.format("%s %s " + getString(R.string.msg_push_remove_from_device), DATE, TIME);
                        RxStr = "\"" + selectedDBItem.getName() + "\"(" + RXID +")";
                        // Sets the stored push setting to 0 and writes it back; only receivers
                        // found in the database are updated.
                        selectedDBItem.setPushSetting(0);
                        settingDB.update(selectedDBItem);
                        msgList.add(DATE+" "+TIME);
                        msgList.add(getString(R.string.msg_push_remove_from_device));
                        msgList.add("\"" + selectedDBItem.getName() + "\"("+ RXID +")");
                    } else {
                        message = String.format("%s %s " + getString(R.string.msg_push_remove_from_device)+"\""+RXID+"\"", DATE, TIME);
                        RxStr = "\"" + RXID +"\"";
                        msgList.add(DATE+" "+TIME);
                        msgList.add(getString(R.string.msg_push_remove_from_device));
                        msgList.add("\""+RXID+"\"");
                    }
                }
            }
            else if(TURNED!=null) {
                // date, time, rxid
                if (TURNED.equals("turnOff")&&RXID!=null) {
                    // turnOff and turnOn differ only in the string resource used, and any other
                    // TURNED value leaves message null.
                    if (selectedDBItem != null) {
                        message = String.format("%s %s " + getString(R.string.msg_push_turn_off_on_device),DATE, TIME);
                        RxStr = "\"" + selectedDBItem.getName() + "\"(" + RXID +")";
                        msgList.add(DATE+" "+TIME);
                        msgList.add("\"" + selectedDBItem.getName() + "\"("+ RXID +")");
                        msgList.add(getString(R.string.msg_push_turn_off_on_device));
                    } else {
                        message = String.format("%s %s " + getString(R.string.msg_push_turn_off_on_device), DATE, TIME);
                        RxStr = "\"" + RXID +"\"";
                        msgList.add(DATE+" "+TIME);
                        msgList.add("\""+RXID+"\"");
                        msgList.add(getString(R.string.msg_push_turn_off_on_device));
                    }
                }
                else if (TURNED.equals("turnOn")&&RXID!=null) {
                    if (selectedDBItem != null) {
                        message = String.format("%s %s " + getString(R.string.msg_push_turn_on_on_device),DATE, TIME);
                        RxStr = "\"" + selectedDBItem.getName() + "\"(" + RXID +")";
                        msgList.add(DATE+" "+TIME);
                        msgList.add("\"" + selectedDBItem.getName() + "\"("+ RXID +")");
                        msgList.add(getString(R.string.msg_push_turn_on_on_device));
                    } else {
                        message = String.format("%s %s " + getString(R.string.msg_push_turn_on_on_device), DATE, TIME);
                        RxStr = "\"" + RXID +"\"";
                        msgList.add(DATE+" "+TIME);
                        msgList.add("\""+RXID+"\"");
                        msgList.add(getString(R.string.msg_push_turn_on_on_device));
                    }
                }
            }
        }
        // The ID comes from this Intent object's hash code, so separate pushes usually get
        // separate notification IDs rather than replacing each other.
        int mNotificationId = intent.hashCode();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            Log.d(TAG,"SDK >= 16 " + Build.VERSION.SDK_INT);
            NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String title = context.getString(R.string.app_name);
            Intent notificationIntent = new Intent(context, MainActivity.class);
            // bring an already running MainActivity to the top instead of stacking a new one
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
            // PendingIntent, whose extras are refreshed each time.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
            // The title is the app name plus RxStr, which stays empty when no RXID branch ran.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.fensavia)
                .setContentTitle(title + " " + RxStr)
                .setContentText(message)
                .setContentIntent(contentIntent);
            NotificationCompat.InboxStyle inboxStyle =
                        new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(title);
            // Moves events into the big view
            String[] inboxStr = msgList.toArray(new String[msgList.size()]);
            inboxStyle.addLine("Detail:");
            for (int i=0; i < inboxStr.length; i++) {
                inboxStyle.addLine(inboxStr[i]);
            }
            // Set inboxStyle message
            mBuilder.setStyle(inboxStyle);
            // The count includes the Detail: header, e.g. three entries give 4.
            mBuilder.setNumber(inboxStr.length+1);
            mNotifyMgr.notify(mNotificationId, mBuilder.build());
        }
        else {
            Log.d(TAG,"SDK < 16 "+ Build.VERSION.SDK_INT);
            NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // API levels below 16 get a single-text notification without the detail lines, removed
            // when tapped.
            Notification notification = new Notification(R.drawable.fensavia, message, System.currentTimeMillis());
            String title = context.getString(R.string.app_name);
            Intent notificationIntent = new Intent(context, MainActivity.class);
            // bring an already running MainActivity to the top instead of stacking a new one
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
            notification.setLatestEventInfo(context, title+" "+RxStr, message, contentIntent);
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            mNotifyMgr.notify(mNotificationId,notification);

        }
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.e(TAG, "onError: errorId=" + errorId);
    }
}
