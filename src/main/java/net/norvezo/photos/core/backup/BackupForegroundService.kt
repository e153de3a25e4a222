/*
 * Runs a foreground service that shows one ongoing backup progress notification. Callers start and
 * stop it through the companion. Update stores the snapshot in a shared field and reposts the
 * notification under the same id, so a later onStartCommand rebuilds from the newest progress.
 * Build recreates the low-importance channel before each notification.
 */
package net.norvezo.photos.core.backup

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import net.norvezo.photos.MainActivity
import net.norvezo.photos.R

class BackupForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Entering the foreground comes before the stop check, because a service launched with
        // startForegroundService must call startForeground promptly even when it is only being
        // told to stop.
        startForeground(ID, build(this, latest))
        if (intent?.action == ACTION_STOP) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
        // A sticky service may be recreated with a null intent, which the safe call on the action
        // above treats as a normal start.
        return START_STICKY
    }

    companion object {
        private const val CHANNEL = "azalea.backup"
        private const val ID = 42
        private const val ACTION_STOP = "net.norvezo.photos.STOP_BACKUP"

        /**
         * Volatile so that a snapshot written by update on any thread is seen when onStartCommand
         * builds the notification.
         */
        @Volatile
        private var latest = BackupProgressSnapshot()

        fun start(context: Context) {
            context.startForegroundService(Intent(context, BackupForegroundService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, BackupForegroundService::class.java))
        }

        fun update(context: Context, snapshot: BackupProgressSnapshot) {
            latest = snapshot
            val manager = context.getSystemService(NotificationManager::class.java)
            manager.notify(ID, build(context, snapshot))
        }

        private fun ensureChannel(context: Context) {
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(
                    CHANNEL,
                    context.getString(R.string.notification_channel),
                    NotificationManager.IMPORTANCE_LOW,
                ),
            )
        }

        private fun build(context: Context, snapshot: BackupProgressSnapshot): Notification {
            ensureChannel(context)
            // Keeps the progress maximum positive. With zero total resources, the bar gets a
            // maximum of 1 instead of 0.
            val total = snapshot.counts.totalResources.coerceAtLeast(1)
            val done = snapshot.counts.resourcesDone
            val open = PendingIntent.getActivity(
                context,
                0,
                Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            return NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_backup)
                .setContentTitle(context.getString(R.string.notification_title))
                .setContentText(snapshot.currentFilename ?: snapshot.phase.toString())
                .setProgress(total, done, snapshot.counts.resourcesUploading == 0 && done == 0)
                .setContentIntent(open)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build()
        }
    }
}
