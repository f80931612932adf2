/*
 * Receives Firebase data messages and turns their "title" and "body" entries into a MessageData.
 * It may ask BeaconManager to refresh reservations, and for the two late-return titles it saves
 * the postpone type, reservation number and message into SettingData. It then shows a notification
 * after a 100 ms delay. When auto-connect is on and the keyguard is active, it also opens
 * LockActivity with the message. onNewToken stores a refreshed Firebase token in the saved
 * settings.
 */
package com.obtalor.tcms.tcms.gcm;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.beacon.BeaconManager;
import app.util.SettingDataStore;
import app.util.CommonUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obtalor.tcms.tcms.R;
import com.obtalor.tcms.tcms.activity.LockActivity;
import com.obtalor.tcms.tcms.datas.MessageData;
import com.obtalor.tcms.tcms.datas.SettingData;
import com.obtalor.tcms.tcms.receiver.NotificationReceiver;

public class GCMListenerService extends FirebaseMessagingService {
	
	/**
	 * Created with no Looper argument, so it binds to the Looper of the thread that constructs the
	 * service. Both delayed tasks below run there.
	 */
	public Handler handler = new Handler();

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		String body = remoteMessage.getData().get("body");
		String title = remoteMessage.getData().get("title");
		// A message without a title entry is shown with an empty title.
		if(title == null) {
			title = "";
		}
		
		// A "§" in the title means the body is shown from its first line instead of skipping the
		// header lines. The marker itself is removed from the displayed title.
		boolean marker = title.contains("§");
		
		if(marker) {
			title = title.replace("§", "");
		}

		// A missing, empty or literal "null" body ends handling here: no settings change and no
		// notification.
		if(body == null || body.length() == 0 || body.equalsIgnoreCase("null")) {
			return;
		}
		
		String[] parsedMessage = body.split("\n");
		if(parsedMessage == null || parsedMessage.length <= 0 ) {
			return;
		}
		
		int start = 0;
		
		// A first line that contains the app name counts as a header. With start = 1, the
		// reservation-number scan and the body copy both begin one line later.
		if(parsedMessage[0].contains(getApplicationContext().getString(R.string.app_name))) {
			start = 1;
		}
		
		boolean accessPeriod = false;
		// These four titles mean a reservation was made, changed or cancelled, or a return
		// finished. Only they can trigger the reservation refresh below.
		if(		title.equals("예약이 완료되었습니다.") ||
				  title.equals("예약이 변경되었습니다.") ||
				  title.equals("예약이 취소되었습니다.") ||
				  title.equals("반납이 완료되었습니다.")) {
			accessPeriod = true;
		}
		
		int postponeType = 0;
		String reservationNumber = null;
		// Scans from line start + 1 for a "예약번호" line and keeps the trimmed text after the first
		// colon. For example, "예약번호 : 1234" splits into "예약번호 " and " 1234", which gives "1234".
		// Any text after a second colon is dropped.
		if(title.equals("이전 차량의 반납이 지연되고 있습니다.")) {
			/* If the return of the previous vehicle is delayed. */
			for(int i = start + 1; i < parsedMessage.length; i++) {
				if(parsedMessage[i].contains("예약번호")) {
					String[] split = parsedMessage[i].split(":");
					if(split != null && split.length > 1) {
						reservationNumber = split[1].trim();
						break;
					}
				}
			}
			
			
			// Type 2 marks a delay caused by the previous vehicle. Type 1, below, marks the user's
			// own late return. 0 means no postpone data is saved.
			postponeType = 2;
		}
		
		if(title.equals("차량의 반납이 지연되고 있습니다.")) {
			/* If you are late to return your vehicle. */
			for(int i = start + 1; i < parsedMessage.length; i++) {
				if(parsedMessage[i].contains("예약번호")) {
					String[] split = parsedMessage[i].split(":");
					if(split != null && split.length > 1) {
						reservationNumber = split[1].trim();
						break;
					}
				}
			}
			postponeType = 1;
		}

		String message = ""; 
		if(marker) {
			for(int i = 0; i < parsedMessage.length && i <= 7; i++) {
				message = message + parsedMessage[i] + "\n";
			}
		} else {
			for(int i = start+2; i < parsedMessage.length && i <= 7; i++) {
				message = message + parsedMessage[i] + "\n";
			}
		}
		final MessageData messageData = new MessageData();
		messageData.setTitle(title);
		messageData.setMessage(message);
		
		// If no settings load, nothing is refreshed, sound stays off, no postpone data is saved
		// and the lock-screen step further down is skipped.
		SettingData settingData = SettingDataStore.load(getApplicationContext());
		if(settingData != null) {
			if(accessPeriod) {
				// 예약 상태에 변경 발생과 상태에 따라서 접근 허용 자동으로 시작
				if(CommonUtils.isServiceRunning(getApplicationContext(), getApplicationContext().getString(R.string.name_service))) {
					if(settingData.isLoginAuto()) {
						if(!SettingDataStore.isEmpty(settingData.getUserAuthKey())) {
							// 접근허용은 서비스가 실행 중인 경우에만 허용
							BeaconManager.getInstance().requestReservations(getApplicationContext(), true, null);
						}
					}
				}
			}

			// The sound flag follows the auto-connect setting. It controls the pre-O sound and
			// vibration defaults and the wake lock below.
			messageData.setSound(settingData.isAutoConnect());

			if(postponeType > 0) {
				settingData.setPostponeType(postponeType);
				settingData.setPostponeReservationId(reservationNumber);
				settingData.setMessageData(messageData);
				
				SettingDataStore.save(getApplicationContext(), settingData);
			}
		}
		
		/* 일반 Notification 을 표시 */
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Runs 100 ms after posting. The notification is built here, not directly in
				// onMessageReceived.
				Context context = getApplicationContext();
				if(context == null) {
					return;
				}

				NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				Notification notification;
				// From Android O on, the channel is created once, with high importance, and with
				// its ID and name both taken from the same string resource. Sound and vibration
				// then come from the channel, so the isSound defaults are applied only in the
				// older branch.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					String channelId = context.getString(R.string.alarm_notification);
					if(notificationManager.getNotificationChannel(channelId) == null) {
						NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH);
						channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
						channel.enableVibration(true);
						channel.setShowBadge(false);
						notificationManager.createNotificationChannel(channel);
					}

					Notification.Builder builder = new Notification.Builder(context, channelId);
					builder.setContentTitle(messageData.getTitle());
					builder.setContentText(messageData.getMessage());
					Notification.BigTextStyle style = new Notification.BigTextStyle();
					style.setBigContentTitle(messageData.getTitle());
					style.bigText(messageData.getMessage());
					style.setSummaryText("더보기 +");
					builder.setStyle(style);
					builder.setAutoCancel(true);
					builder.setSmallIcon(R.mipmap.nt_small_icon_red);
					// Tapping the notification broadcasts "tcms3.intent.action.NOTI" to
					// NotificationReceiver. Request code 0 with FLAG_UPDATE_CURRENT reuses one
					// PendingIntent for every message.
					Intent intent = new Intent(context, NotificationReceiver.class);
					intent.setAction("tcms3.intent.action.NOTI");
					builder.setContentIntent(PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
					notification = builder.build();
				} else {
					NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
					builder.setTicker(context.getString(R.string.noti_title_notice));
					builder.setWhen(System.currentTimeMillis());
					builder.setContentTitle(messageData.getTitle());
					NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
					style.bigText(messageData.getMessage());
					builder.setStyle(style);
					builder.setContentText(messageData.getMessage());
					builder.setAutoCancel(true);
					builder.setSmallIcon(R.mipmap.nt_small_icon_red);
					builder.setPriority(NotificationCompat.PRIORITY_MAX);
					Intent intent = new Intent(context, NotificationReceiver.class);
					intent.setAction("tcms3.intent.action.NOTI");
					builder.setContentIntent(PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
					notification = builder.build();

					if(messageData.isSound()) {
						notification.defaults |= Notification.DEFAULT_SOUND;
						if(messageData.isCustomVibrate()) {
							notification.vibrate = new long[]{0L, 300L, 100L, 500L, 100L, 700L, 100L, 300L,
									100L, 500L, 100L, 700L};
						} else {
							notification.defaults |= Notification.DEFAULT_VIBRATE;
						}
					}
				}

				// The fixed ID makes each new message replace the previous notification instead of
				// adding another.
				notificationManager.notify(889632, notification);

				// ACQUIRE_CAUSES_WAKEUP turns the screen on. The 5000 ms timeout releases the lock
				// without an explicit release. The lock is also stored in CommonUtils.wakeLock.
				if(messageData.isSound()) {
					// 화면을 켜기 위해 잠시 wake lock 을 잡음
					PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
					PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
							PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
							context.getClass().getName());
					CommonUtils.wakeLock = wakeLock;
					wakeLock.acquire(5000L);
				}
			}
		}, 100L);
		
		// Posted after the notification task with the same 100 ms delay, so the Handler runs it
		// after the notification has been posted.
		if(settingData != null && settingData.isAutoConnect()) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// LockActivity opens only when CommonUtils reports the lock screen enabled and
					// the keyguard is currently restricting input.
					if(!CommonUtils.isLockScreenEnabled(getApplicationContext())) {
						return;
					}
					
			        KeyguardManager keyguardManager = (KeyguardManager)getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
			        if(keyguardManager.inKeyguardRestrictedInputMode()) {
			        	// 잠금 모드 일 경우에만 LockActivity 실행
				
						Intent intent = new Intent(getApplicationContext(), LockActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						// The whole MessageData travels as a Serializable extra, which is why that
						// class implements Serializable.
						intent.putExtra("tcms3.intent.extra.GCM_OBJECT", messageData);
						
						// The activity is started through a one-shot PendingIntent. If the send is
						// cancelled, it is only logged.
						PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
			
						try {
							pendingIntent.send();
						} catch (PendingIntent.CanceledException e) {
							Log.e(GCMListenerService.class.getSimpleName(), "Failed sending PendingIntent", e);
						}
			        }

				}
			}, 100L);
		}
	}

	@Override
	public void onNewToken(String token) {
		// A null or empty token is ignored. A valid token is saved only when the settings load
		// returns non-null.
		if(token == null || token.length() <= 0) {
			return;
		}
		
		SettingData setting = SettingDataStore.load(getApplicationContext());
		if(setting != null) {
			setting.setGcmToken(token);
			SettingDataStore.save(getApplicationContext(), setting);
		}
	}
}
