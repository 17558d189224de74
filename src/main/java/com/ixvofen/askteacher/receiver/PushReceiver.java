/*
 * Handles push broadcasts: for a pass-through message it sends a delivery receipt, parses the
 * payload JSON into PushEntity, saves its unread counts to shared preferences, and, for answer or
 * follow-up question types, also updates the app-wide unread state and red points and posts a
 * notification through showNotification. The notification's tap target depends on the type.
 * Parsing and dispatch share one try block, so a malformed payload or a missing field only prints
 * a stack trace and drops that message.
 */
package com.ixvofen.askteacher.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.ixvofen.askteacher.CarMasterApplication;
import com.ixvofen.askteacher.R;
import com.ixvofen.askteacher.activity.QuestionDetailActivity;
import com.ixvofen.askteacher.activity.ResponseDetailActivity;
import com.ixvofen.askteacher.entity.PushEntity;
import com.ixvofen.askteacher.entity.PushTypeEntity;
import com.ixvofen.askteacher.entity.UnreadEntity;
import com.ixvofen.askteacher.support.debug.AppLogger;
import com.ixvofen.askteacher.support.settinghelper.SharedPreferenceHelper;
import com.ixvofen.askteacher.utils.RedPointUtils;
import com.igexin.sdk.PushManager;

public class PushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();

        AppLogger.i("onReceive() action=" + bundle.getInt("action"));

        switch (bundle.getInt("action")) {
            case 10001:
                // 获取透传数据
                byte[] payload = bundle.getByteArray("payload");

                String taskid = bundle.getString("taskid");
                String messageid = bundle.getString("messageid");
                // 第三方回执调用接口
                boolean result = PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90001);
                System.out.println("第三方回执接口调用" + (result ? "成功" : "失败"));

                if (payload != null) {
                    String data = new String(payload);
                    AppLogger.i("透传消息123:" + data);

                    try {
                        PushEntity pushEntity = JSON.parseObject(data, PushEntity.class);
                        AppLogger.i("pushEntity : " + pushEntity.toString());
                        // This line and the Unread log below call toString on askCar and on its
                        // unread object, so a payload lacking either throws NullPointerException
                        // here, caught below, before red_point is written.
                        AppLogger.i("ask : " + pushEntity.getAskCar().toString());
                        String type = pushEntity.getAskCar().getType();
                        AppLogger.i("type : " + type);

                        AppLogger.i("收到的 push Unread : " + pushEntity.getAskCar().getUnread().toString());

                        UnreadEntity unreadEntity = pushEntity.getAskCar().getUnread();
                        String unreadEntityStr = JSON.toJSONString(unreadEntity);
						// Stored before the type check, so unread counts are saved for every type,
						// including EXPERT_ADMIT, EXPERT_REJECT and unknown ones, which do nothing
						// else.
						SharedPreferenceHelper.setEditor(context, "red_point", unreadEntityStr);

                        // A null type throws NullPointerException here, after red_point is already
                        // saved. The two handled types differ only in which activity the
                        // notification opens.
                        if (type.equals("ANSWER_STREAM")) { // 有新的答复
                            CarMasterApplication.setUnreadEntity(pushEntity.getAskCar().getUnread());

                            RedPointUtils.updateRedPoint(pushEntity.getAskCar().getUnread());
                            showNotification(pushEntity.getAskCar(), ResponseDetailActivity.class);
                        } else if (type.equals("QUESTION")) { // 通知有追问
                            CarMasterApplication.setUnreadEntity(pushEntity.getAskCar().getUnread());

                            RedPointUtils.updateRedPoint(pushEntity.getAskCar().getUnread());
                            showNotification(pushEntity.getAskCar(), QuestionDetailActivity.class);
                        } else if (type.equals("EXPERT_ADMIT")) { // 专家被采纳

                        } else if (type.equals("EXPERT_REJECT")) { // 专家被拒绝

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 10002:
                // 获取ClientID(CID)
                String cid = bundle.getString("clientid");

                break;
            default:
                break;
        }
    }

    // 发送 Notification
    private void showNotification(PushTypeEntity pushTypeEntity, Class<?> cls) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(CarMasterApplication.getInstance())
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle("新消息")
                        .setContentText(pushTypeEntity.getTitle())
                        .setAutoCancel(true);

        AppLogger.i("PushTypeEntity : " + pushTypeEntity.toString());

        // Creates an Intent for the Activity
        Intent resultIntent = new Intent(CarMasterApplication.getInstance(), cls);
        resultIntent.putExtra("answer_id", pushTypeEntity.getId());
        // The same id goes under both answer_id and questionId, so the intent carries it under
        // each name whichever activity cls is.
        resultIntent.putExtra("questionId", pushTypeEntity.getId());
        // Creates the PendingIntent
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                CarMasterApplication.getInstance(), 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Puts the PendingIntent into the notification builder
        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotificationManager =
                (NotificationManager) CarMasterApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // mId allows you to update the notification later on.
        mNotificationManager.notify(1, mBuilder.build());
    }
}
