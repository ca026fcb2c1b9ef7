// Stand-in for the support library's NotificationCompat: support-v4 r7, the one served by Maven
// Central, predates build(), setStyle, InboxStyle and setGroupSummary; this class comes before the
// r7 jar on the classpath and builds with android.app.Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

public class NotificationCompat {

	public static class InboxStyle {
		final Notification.InboxStyle mStyle = new Notification.InboxStyle();

		public InboxStyle setBigContentTitle(CharSequence title) {
			mStyle.setBigContentTitle(title);
			return this;
		}

		public InboxStyle addLine(CharSequence line) {
			mStyle.addLine(line);
			return this;
		}
	}

	public static class Builder {
		private final Notification.Builder mBuilder;

		public Builder(Context context) {
			mBuilder = new Notification.Builder(context);
		}

		public Builder setContentTitle(CharSequence title) {
			mBuilder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			mBuilder.setContentText(text);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent) {
			mBuilder.setContentIntent(intent);
			return this;
		}

		public Builder setSmallIcon(int icon) {
			mBuilder.setSmallIcon(icon);
			return this;
		}

		public Builder setStyle(InboxStyle style) {
			mBuilder.setStyle(style.mStyle);
			return this;
		}

		public Builder setSound(Uri sound) {
			mBuilder.setSound(sound);
			return this;
		}

		/**
		 * Calls Notification.Builder directly, so this needs API 20 on the device; the support
		 * class also runs on older ones.
		 */
		public Builder setGroupSummary(boolean isGroupSummary) {
			mBuilder.setGroupSummary(isGroupSummary);
			return this;
		}

		public Notification build() {
			return mBuilder.build();
		}
	}
}
