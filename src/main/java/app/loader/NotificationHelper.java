/*
 * Builds and posts the app's status-bar notifications, each of which reopens the launch activity
 * with a "notif.type" extra, and usually "notif.value", so that activity can tell which
 * notification was tapped. Each public show method prepares a launch Intent and a one-shot
 * immutable PendingIntent, then hands both to postNotification with a fixed notification id;
 * posting under an id already showing replaces that notification. Two static timestamps throttle
 * the message and time-sync notifications across calls within the process.
 * cancelLocationNotification removes what showLocationOfferNotification posts.
 */
package app.loader;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;

import com.brirevio.globe.de.R;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;

public final class NotificationHelper {
	/**
	 * Clock.getTime() value at the last time-sync notification; starting at 0 lets the first call
	 * through once the clock reads at least minSyncInterval.
	 */
	private static long lastTimeSyncCheck = 0;
	/**
	 * Wall-clock millis of the last message notification, shared by all callers in the process.
	 */
	private static long lastNotifyTime = 0;
	/**
	 * Minimum gap, in Clock.getTime() units, between time-sync notifications.
	 */
	private static long minSyncInterval = 300;
	/**
	 * Twelve hours in milliseconds (12 × 60 × 60 × 1000), the minimum gap between unforced message
	 * notifications.
	 */
	private static long notifyInterval = 43200000L;

	/**
	 * Shows a message notification at most once per notifyInterval unless force is true; the
	 * message is both the Intent action and the body text, and id 6 is always used, so a newer one
	 * replaces an older one.
	 */
	public static void showMessageNotification(Context ctx,
			String message, String value, boolean force) {
		if (System.currentTimeMillis() - lastNotifyTime > notifyInterval || force) {
			// Updated before posting, so a post that fails inside postNotification still starts a
			// new twelve-hour window.
			lastNotifyTime = System.currentTimeMillis();
			Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(
					ctx.getPackageName());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("notif.type", "n.msg");
			intent.putExtra("notif.value", value);
			// Using the message as action keeps PendingIntents for different messages apart
			// despite the shared request code 0, because extras are ignored when PendingIntents
			// are matched.
			intent.setAction(message);
			PendingIntent pi = PendingIntent.getActivity(ctx, 0, intent,
					PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
			postNotification(ctx, pi, 6, ctx.getString(R.string.notification_message), message, null);
		}
	}


	/**
	 * Posts under the caller's type as notification id, with an optional picture URL for the large
	 * icon; the title doubles as the Intent action.
	 */
	public static void showTypedNotification(Context ctx, String title,
			String message, String value, int type, String pictureUrl) {
		Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("notif.type", "n.gcm");
		intent.putExtra("notif.value", value);
		intent.setAction(title);

		// Request code from the current millis truncated to int, so notifications posted at
		// different times get separate PendingIntents instead of reusing one that still holds
		// older extras.
		PendingIntent pi = PendingIntent.getActivity(ctx, (int)System.currentTimeMillis(), intent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
		postNotification(ctx, pi, type, title, message, pictureUrl);
	}

	/**
	 * Posts under id 13 with no picture.
	 */
	public static void showDefaultNotification(Context ctx, String title,
			String message, String value) {
		showTypedNotification(ctx, title, message, value, 13, null);
	}

	/**
	 * Saves the new-offers count through OfferStore before posting under id 8, the same id the
	 * carrier-change notice uses, so either replaces the other.
	 */
	public static void showNewOffersNotification(Context context, int newOffersCount) {
		OfferStore.setNewOffersCount(context, newOffersCount);
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(
				context.getPackageName());
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("notif.type", "n.offer");
		// As with the message notification, an action of its own keeps request code 0 from
		// reusing another notification's PendingIntent.
		intent.setAction("n.offer");
		PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
		postNotification(context, pi, 8, context.getString(R.string.notification_new_offers_title),
				context.getString(R.string.notification_new_offers_detail), null);
	}

	public static void showLocationOfferNotification(Context ctx, String offerName) {
		Intent intent =	ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("notif.type", "n.showoffer");
		intent.putExtra("notif.value", offerName);
		// Including the offer name in the action gives each offer its own PendingIntent; id 15 is
		// the one cancelLocationNotification removes.
		intent.setAction("n.showoffer:" + offerName);
		PendingIntent pi = PendingIntent.getActivity(ctx, 0, intent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
		postNotification(ctx, pi, 15, ctx.getString(R.string.notif_location_offer_title),
				ctx.getString(R.string.notif_location_offer_desc), null);
	}

	/**
	 * Passes the offer name under both "notif.value" and "pe" and posts under id 11.
	 */
	public static void showPurchaseEndedNotification(Service service, String offerName,
													  String startTime) {
		Intent launchIntent = service.getPackageManager().getLaunchIntentForPackage(
				service.getPackageName());
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		launchIntent.putExtra("notif.type", "n.pe");
		launchIntent.putExtra("notif.value", offerName);
		launchIntent.putExtra("pe", offerName);
		launchIntent.setAction("n.pe:" + offerName);
		PendingIntent pi = PendingIntent.getActivity(service, 0, launchIntent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
		// The resource string is a format pattern into which startTime is substituted.
		String message = String.format(service.getString(R.string.notification_purchase_ended_info),
				startTime);
		postNotification(service, pi, 11, service.getString(R.string.notification_purchase_ended),
				message, null);
	}

	/**
	 * Posts the out-of-sync warning under id 7 unless fewer than minSyncInterval units have passed
	 * since the last one; with the last check at 1000, a call at 1200 returns early and one at
	 * 1300 posts.
	 */
	public static void showTimeSyncNotification(Context context) {
		long time = Clock.getTime();
		if ((time - lastTimeSyncCheck) < minSyncInterval) {
			return;
		}
		// Recorded before building anything, so the throttle holds even if posting fails.
		lastTimeSyncCheck = time;
		String message = context.getResources().getString(
				R.string.notification_time_out_of_sync);
		String desc = context.getResources().getString(
				R.string.notification_time_out_of_sync_msg);
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(
				context.getPackageName());
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("notif.type", "n.timesync");
		intent.putExtra("notif.value", desc);
		intent.setAction(message);
		PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
		postNotification(context, pi, 7, message, desc, null);
	}

	/**
	 * Posts under id 8 with no "notif.value" extra.
	 */
	public static void showCarrierChangeNotification(Context context) {

		Intent intent = context.getPackageManager().getLaunchIntentForPackage(
				context.getPackageName());
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("notif.type", "n.carrier");
		intent.setAction("n.carrier");
		PendingIntent pi = PendingIntent.getActivity(context, 0, intent,PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
		postNotification(context, pi, 8, context.getString(R.string.notification_carrier_change),
				context.getString(R.string.notification_carrier_change_msg), null);
	}

	/**
	 * Picks icons, assembles the notification through reflection on the support-library builder
	 * and posts it under the given id. Reflection failures are printed and leave nothing posted.
	 */
	@SuppressLint("NewApi")
	private static void postNotification(Context ctx, PendingIntent pi, int id, String title,
			String message, String pictureUrl) {
		try {
			// From Lollipop on, a dedicated drawable serves as the small icon; earlier versions
			// use the app icon.
			int iconResId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
					R.drawable.desdk_icon_lollipop : ctx.getApplicationInfo().icon;
			int largeIconId = ctx.getApplicationInfo().icon;
			Bitmap largeIcon = null;
			// Without a picture URL the app icon is the large icon; with one, the image is
			// downloaded and scaled.
			if (pictureUrl == null) {
				largeIcon = BitmapFactory.decodeResource(ctx.getResources(), largeIconId);
			} else {
				try{
					URL url = new URL(pictureUrl);
					try (InputStream in = url.openStream()) {
						largeIcon =  BitmapFactory.decodeStream(in);
					}
					Matrix m = new Matrix();
					// Doubling each dimension turns, say, a 64×64 download into a 128×128 large
					// icon.
					m.postScale(2, 2);
					largeIcon = Bitmap.createBitmap(largeIcon, 0, 0,
							largeIcon.getWidth(), largeIcon.getHeight(), m, true);
				} catch (Exception ex) {
					// Any failure in download, decoding or scaling, including decodeStream
					// returning null so createBitmap throws, falls back to the app icon.
					largeIcon = BitmapFactory.decodeResource(ctx.getResources(), largeIconId);
				}
			}
			// NotificationCompat.Builder is driven through reflection
			Class<?> builderClass = Class.forName("android.support.v4.app.NotificationCompat$Builder");
			// The builder class is looked up by name at runtime, so a build without the support
			// library ends in the ClassNotFoundException branch below.
			Object builder = builderClass.getConstructor(Context.class).newInstance(ctx);
			Method m = builderClass.getMethod("setSmallIcon", int.class);
			m.invoke(builder, iconResId);
			m = builderClass.getMethod("setLargeIcon", Bitmap.class);
			m.invoke(builder, largeIcon);
			m = builderClass.getMethod("setContentTitle", CharSequence.class);
			m.invoke(builder, title);
			m = builderClass.getMethod("setContentText", CharSequence.class);
			m.invoke(builder, message);
			// Auto-cancel removes the notification once tapped; the defaults below request the
			// system's lights and sound.
			m = builderClass.getMethod("setAutoCancel", boolean.class);
			m.invoke(builder, true);
			m = builderClass.getMethod("setDefaults", int.class);
			m.invoke(builder, Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND);
			m = builderClass.getMethod("setContentIntent", PendingIntent.class);
			m.invoke(builder, pi);
			NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			m = builderClass.getMethod("build");
			Notification notification = (Notification) m.invoke(builder);
			nm.notify(id, notification);

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Removes the location-offer notification by its id 15; any exception is printed and
	 * swallowed.
	 */
	public static void cancelLocationNotification(Context ctx) {
		try{
			NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(15);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
}
