/*
 * Turns JPush custom messages into local notifications. onReceive forwards only message-received
 * broadcasts to sendCustomNotification, which reads type, pid, content and aid from the JSON
 * extra. Type 99 clears stored post info instead of notifying. Any other type posts a vibrating
 * notification whose ticker depends on the type and whose tap opens a post or arena detail screen.
 */
package com.example.wondershare.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import cn.jpush.android.api.JPushInterface;

import com.example.wondershare.R;
import com.example.wondershare.db.PostInfoManager;
import com.example.wondershare.utils.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MyJPushReceiver extends BroadcastReceiver {

	/**
	 * Keys that are missing or null keep the defaults set below. When parsing throws, the
	 * exception is printed and the fields read before the failure are kept.
	 */
	private void sendCustomNotification(Context context, Bundle bundle){
		/**
		 * type=99 清空帖子信息
		 * type<100 跳转帖子详情
		 * type>=100 跳转擂台详情
		 */
		String pid = "";
		String tid = "";
		String aid = "";
		int type = -1;
		String extra= bundle.getString(JPushInterface.EXTRA_EXTRA);
		try {
			JSONObject obj = new JSONObject(extra);
			if(!obj.isNull("type")){
				type = obj.getInt("type");
			}
			if(!obj.isNull("pid")){
				pid = obj.getString("pid");
			}
			if(!obj.isNull("content")){
				// The content field is kept in tid. It both decides whether a notification is
				// shown and becomes the notification text.
				tid = obj.getString("content");
			}
			if(!obj.isNull("aid")){
				aid = obj.getString("aid");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		//type=99 清空帖子信息
		if(type == 99){
			PostInfoManager.getInstance(context).clearPostInfo();
		}else{
			// Without a type or text, nothing is shown.
			if(type == -1 || tid.equals("")){
				return;               //若是type=-1或内容为空则不发送通知
			}else{
				//震动提示
				String notificationSoundAndVibrateTitle = context.getResources().getString(R.string.app_name);
				NotificationManager manager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
				Notification notification = new Notification();
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
				builder.setDefaults(Notification.DEFAULT_VIBRATE);
				//提示文本
				StringBuilder tickStr = new StringBuilder();
				String tickerText = notificationSoundAndVibrateTitle;
				tickStr.append(tickerText).append("向您推荐了一");
				// Types 0 to 5 append a specific ending. Every other type, including 100 and
				// above, clears the builder and uses a generic message.
				switch (type) {
				case 0:
					tickStr.append("条段子。");
					break;
				case 1:
					tickStr.append("张趣图。");
					break;
				case 2:
					tickStr.append("个应用。");
					break;
				case 3:
					tickStr.append("条广告。");
					break;

				case 4:
					tickStr.append("条系统消息。");
					break;
				case 5:
					tickStr.append("个应用。");
					break;
				default:
					tickStr.setLength(0);
					tickStr.append(notificationSoundAndVibrateTitle).append("向您发了一条消息。");
					break;
				}
				tickerText = tickStr.toString();
				builder.setTicker(tickerText);
				builder.setSmallIcon(R.drawable.icon_36);
				builder.setAutoCancel(true);
				builder.setLargeIcon(FileUtils.readBitmapByResource(context,R.drawable.icon_72));
				PendingIntent pendingIntent = null;
				// Types below 100 with a pid open JPushDetailActivity, and types 100 and above
				// with an aid open ArenaDetailActivity. If the matching id is empty, tapping the
				// notification opens nothing.
				if(type<100 && !pid.equals("")){
					//去详情界面
					Intent i = new Intent(context, JPushDetailActivity.class);
					i.putExtra("type", type);
					i.putExtra("pid",pid);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// Request code 2015 with FLAG_UPDATE_CURRENT makes every notification share
					// one PendingIntent, whose extras are replaced by the newest.
					pendingIntent = PendingIntent.getActivity(context, 2015, i, PendingIntent.FLAG_UPDATE_CURRENT);
				}
				if(type >= 100 && !aid.equals("")){
					//去详情界面
					Intent i = new Intent(context, ArenaDetailActivity.class);
					i.putExtra("aid",aid);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					pendingIntent = PendingIntent.getActivity(context, 2015, i, PendingIntent.FLAG_UPDATE_CURRENT);
				}
				if(pendingIntent != null){
					builder.setContentIntent(pendingIntent);
				}
				builder.setContentTitle(context.getResources().getString(R.string.app_name));
				builder.setContentText(tid);
				notification = builder.build();

				// The fixed id 2015 makes each new notification replace the previous one instead
				// of stacking.
				manager.notify(2015, notification);
			}
		}

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// Every other action is ignored.
		if(JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())){
			//自定义消息推送
			sendCustomNotification(context,bundle);
		}
	}

}
