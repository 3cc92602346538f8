/*
 * Turns each incoming push message into a status-bar notification: onMessageReceived takes the
 * "message" entry from the data payload and passes it to showNotification. showNotification builds
 * a high-priority notification titled with the app name, and tapping it opens MainActivity. The
 * notification id and the PendingIntent request code come from the same second-based value. On
 * Android O and later the "atayb" channel is created before posting, so the builder's channel id
 * matches a registered channel.
 */
package nast.app.germanlibrary;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;

import nast.app.germanlibrary.ui.activities.MainActivity;

public class MyFcmListenerService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only the data payload's "message" key is read; if that key is absent, the text passed on
        // is null and the notification shows just the title.
        showNotification(getBaseContext(), remoteMessage.getData().get("message"));
    }

    //To display the notification in the notification bar
    public final void showNotification(Context context, String message) {
        // Seconds since the epoch, folded into the int range: 3,000,000,000 s gives 3,000,000,000
        // % 2,147,483,647 = 852,516,353. Messages that arrive within the same second get the same
        // id, so the later notification replaces the earlier one.
        int id = (int) ((new Date().getTime() / 1000L) % Integer.MAX_VALUE);
        int flag = 0;
        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP finishes any activities stacked above an existing MainActivity when the
        // notification is tapped.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE exists only from API 23 (M), so older versions get just FLAG_ONE_SHOT,
        // which lets the PendingIntent fire a single time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flag = PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_ONE_SHOT | flag);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String appName = getResources().getString(R.string.app_name);
        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(this, "atayb")
                .setSmallIcon(R.drawable.ic_noty)
                .setContentTitle(appName)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(pendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not replace it, so repeating this on
            // every message keeps the settings of the first registration.
            NotificationChannel notificationChannel = new NotificationChannel("atayb", "Atayb", NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        mNotificationManager.notify(id, mNotifyBuilder.build());
    }

}
