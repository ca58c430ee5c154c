/*
 * Handles Firebase Cloud Messaging events by registering each new device token with the
 * marketplace API and by turning incoming messages into a high-priority notification, plus an
 * overlay service for offers. Token registration reads the stored auth token and API base URL from
 * the "connecta_native" preferences, and writes its outcome back as "native_push_registered".
 * Message handling reads foreground and feed flags from the same preferences. Unless the message
 * is suppressed, it posts a notification first and then tries to start OfferOverlayService. Each
 * failure goes through a local helper that records the error and posts a fallback under the same
 * notification id, so the fallback replaces the first alert.
 */
package br.com.renvatec.mkt

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class ConnectaMessagingService : FirebaseMessagingService() {

    /**
     * Registration runs as fire-and-forget, so this returns before the server has answered.
     */
    override fun onNewToken(token: String) {
        registrarToken(token)
    }

    /**
     * A session is required: with no stored auth token, the flag is set to false and nothing is
     * sent or kept for later.
     */
    private fun registrarToken(token: String) {
        val cleanToken = token.trim()
        val prefs = getSharedPreferences("connecta_native", Context.MODE_PRIVATE)
        val authToken = prefs.getString("auth_token", null)
        if (authToken.isNullOrBlank()) {
            prefs.edit().putBoolean("native_push_registered", false).apply()
            return
        }
        // The network call runs on its own thread so the blocking HttpURLConnection I/O stays off
        // the caller's thread. The only result is the preference flag.
        Thread {
            var connection: HttpURLConnection? = null
            try {
                // If no base URL is stored, the default is used. "/native/device" is appended
                // as-is, so a stored URL ending in "/" produces a double slash.
                connection = (URL(prefs.getString("api_base_url", "https://mkt.example/mkt-api") + "/native/device").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 10000
                    readTimeout = 10000
                    doOutput = true
                    setRequestProperty("Authorization", "Bearer $authToken")
                    setRequestProperty("Content-Type", "application/json")
                }
                val body = JSONObject()
                    .put("token", cleanToken)
                    .put("platform", "android")
                    .put("app_version", BuildConfig.VERSION_NAME)
                    .toString()
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                val status = connection.responseCode
                // errorStream can be null, which the safe call below handles. The response text is
                // cut to 4096 characters before parsing.
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                val payload = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText().take(4096) }.orEmpty()
                // Success needs both a 2xx status and a JSON body with "ok": true. A 200 whose
                // body is not JSON, or lacks "ok", is recorded as not registered.
                val registered = status in 200..299 && try { JSONObject(payload).optBoolean("ok", false) } catch (e: Exception) { false }
                prefs.edit().putBoolean("native_push_registered", registered).apply()
            } catch (e: Exception) {
                // Any exception, such as a malformed URL or a timeout after 10000 ms, marks the
                // device unregistered.
                prefs.edit().putBoolean("native_push_registered", false).apply()
            } finally {
                // Disconnecting in finally releases the connection on both the success and the
                // failure path.
                connection?.disconnect()
            }
        }.start()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val prefs = getSharedPreferences("connecta_native", Context.MODE_PRIVATE)
        val data = message.data
        // The push is dropped only when all three conditions hold. A missing flag reads as false,
        // so the notification is shown.
        if (data["type"] == "os_publicada" &&
            prefs.getBoolean("app_foreground", false) &&
            prefs.getBoolean("feed_active", false)
        ) { return }
        val title = message.notification?.title ?: data["titulo"] ?: "Connecta+"
        val body = message.notification?.body ?: data["corpo"] ?: "Você tem uma atualização no Marketplace."
        val orderId = data["order_id"].orEmpty()
        val offerId = data["offer_id"].orEmpty()
        // For example, with no notification_id and order_id "123", the id is "123"; with neither
        // present, it is the current millis as a string. Its hashCode serves as both the
        // PendingIntent request code and the notification id, so repeat pushes with the same id
        // replace each other.
        val notificationId = data["notification_id"] ?: orderId.ifBlank { System.currentTimeMillis().toString() }
        // An offer needs both ids. Without both, only the notification is shown and no overlay is
        // attempted.
        val hasOffer = orderId.isNotBlank() && offerId.isNotBlank()
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("open_feed", true)
            putExtra("order_id", orderId)
            putExtra("offer_id", offerId)
            putExtra("push_type", data["type"] ?: "mkt_notification")
            if (orderId.isNotBlank()) setData(Uri.parse("connecta://feed/${Uri.encode(orderId)}/${Uri.encode(offerId)}"))
        }
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same
        // request code instead of keeping stale ones.
        val pending = PendingIntent.getActivity(this, notificationId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val manager = getSystemService(NotificationManager::class.java)
        val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // The channel is re-registered on every message. Android ignores later changes to sound,
        // vibration or importance for an existing channel id. The vibration pattern is 0 ms delay,
        // then 350 on, 180 off, 350 on, 180 off, 600 on.
        val channel = NotificationChannel("connecta_os_alertas_v2", "Alertas Connecta+ · Som", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Alertas de novas oportunidades de serviço"
            setSound(sound, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
            enableVibration(true)
            vibrationPattern = longArrayOf(0, 350, 180, 350, 180, 600)
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }
        manager.createNotificationChannel(channel)
        val notification: Notification = NotificationCompat.Builder(this, "connecta_os_alertas_v2")
            .setSmallIcon(R.drawable.ic_stat_connecta)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setDefaults(Notification.DEFAULT_ALL)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        // This local helper captures title, body, pending and notificationId. It stores the error
        // code cut to 120 characters with a timestamp, then reposts under the same id so the hint
        // replaces the main alert's text.
        fun registrarFalhaOverlay(errorCode: String) {
            prefs.edit()
                .putString("last_overlay_error", errorCode.take(120))
                .putLong("last_overlay_error_at", System.currentTimeMillis())
                .apply()
            Log.w("ConnectaFCM", "OS overlay unavailable: $errorCode")
            // Codes are matched exactly or by prefix. For example,
            // "OVERLAY_START_BLOCKED_SecurityException" gets the blocked-panel hint, and
            // "NOTIFICATION_POST_FAILED_…" falls to the generic hint.
            val overlayHint = when {
                errorCode == "OVERLAY_PERMISSION_MISSING" -> "Ative “Exibir sobre outros apps” para abrir o painel automaticamente."
                errorCode == "FCM_PRIORITY_NOT_HIGH" -> "O Android reduziu a prioridade do alerta. Toque para abrir a OS."
                errorCode.startsWith("OVERLAY_START_BLOCKED_") -> "O Android bloqueou a abertura do painel. Toque para abrir a OS."
                else -> "Toque para abrir a OS no Connecta+."
            }
            val fallback = NotificationCompat.Builder(this, "connecta_os_alertas_v2")
                .setSmallIcon(R.drawable.ic_stat_connecta)
                .setContentTitle(title)
                .setContentText(overlayHint)
                .setStyle(NotificationCompat.BigTextStyle().bigText("$body $overlayHint"))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_EVENT)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setAutoCancel(true)
                .setContentIntent(pending)
                .build()
            // If the fallback also fails, the failure is only logged, so this helper never throws.
            try { NotificationManagerCompat.from(this).notify(notificationId.hashCode(), fallback) }
            catch (error: Exception) { Log.w("ConnectaFCM", "Fallback notification unavailable: ${error.javaClass.simpleName}") }
        }

        // The main notification is posted before the overlay attempt, so the user still has a
        // tappable alert if the overlay never appears.
        try {
            NotificationManagerCompat.from(this).notify(notificationId.hashCode(), notification)
        } catch (error: Exception) {
            registrarFalhaOverlay("NOTIFICATION_POST_FAILED_${error.javaClass.simpleName}")
        }

        // Priority is checked before permission. A normal-priority message therefore reports
        // FCM_PRIORITY_NOT_HIGH even when overlay permission is also missing. message.priority is
        // the priority as delivered, which can be lower than the priority sent.
        if (hasOffer) {
            val canShowOverlay = Settings.canDrawOverlays(this)
            val receivedAsHighPriority = message.priority == RemoteMessage.PRIORITY_HIGH
            if (!receivedAsHighPriority) {
                registrarFalhaOverlay("FCM_PRIORITY_NOT_HIGH")
            } else if (!canShowOverlay) {
                registrarFalhaOverlay("OVERLAY_PERMISSION_MISSING")
            } else {
                try {
                    // All fields are passed as strings. If absent, the payout defaults to "0" and
                    // the expiry to "30" seconds. open_intent carries the same deep-link intent
                    // the notification uses.
                    val serviceIntent = Intent(this, OfferOverlayService::class.java)
                        .putExtra("title", title)
                        .putExtra("body", body)
                        .putExtra("order_id", orderId)
                        .putExtra("offer_id", offerId)
                        .putExtra("notification_id", notificationId)
                        .putExtra("open_intent", intent)
                        .putExtra("push_type", data["type"] ?: "mkt_notification")
                        .putExtra("category_name", data["category_name"].orEmpty())
                        .putExtra("city", data["city"].orEmpty())
                        .putExtra("state", data["state"].orEmpty())
                        .putExtra("neighborhood", data["neighborhood"].orEmpty())
                        .putExtra("scheduled_date", data["scheduled_date"].orEmpty())
                        .putExtra("start_time", data["start_time"].orEmpty())
                        .putExtra("end_time", data["end_time"].orEmpty())
                        .putExtra("map_latitude", data["map_latitude"].orEmpty())
                        .putExtra("map_longitude", data["map_longitude"].orEmpty())
                        .putExtra("technician_payout_cents", data["technician_payout_cents"] ?: "0")
                        .putExtra("expires_in_seconds", data["expires_in_seconds"] ?: "30")
                        .putExtra("expires_at", data["expires_at"].orEmpty())
                        .putExtra("expires_at_epoch_ms", data["expires_at_epoch_ms"].orEmpty())
                    // Background-start restrictions make this throw on some devices, and the catch
                    // below records those cases. The started service must call startForeground
                    // promptly.
                    startForegroundService(serviceIntent)
                    // START_REQUESTED means only that the start call returned, not that the
                    // overlay was shown. Removing last_overlay_error stops a stale error from
                    // outliving a successful start.
                    prefs.edit()
                        .putString("last_overlay_start_result", "START_REQUESTED")
                        .putLong("last_overlay_start_at", System.currentTimeMillis())
                        .remove("last_overlay_error")
                        .apply()
                } catch (error: Exception) {
                    // The exception's simple class name becomes part of the stored code and
                    // selects the "blocked" hint in the helper.
                    registrarFalhaOverlay("OVERLAY_START_BLOCKED_${error.javaClass.simpleName}")
                }
            }
        }
    }
}
