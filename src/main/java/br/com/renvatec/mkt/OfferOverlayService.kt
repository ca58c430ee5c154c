/*
 * Shows an offer as a panel drawn over other apps, built from string extras of the start intent,
 * with a per-second countdown that closes it at the deadline. Each start command first goes to the
 * foreground with a silent notification keyed by the hash of notification_id. It then clears the
 * previous panel and its pending ticks, so a newer offer replaces an older one. Both buttons and
 * the expiry end in fechar, which removes the panel and the notification and stops the service.
 */
package br.com.renvatec.mkt

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.WindowManager.LayoutParams
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.NotificationCompat
import java.util.Locale

class OfferOverlayService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    private var painel: View? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent reads as one without extras: every field is empty and the deadline falls
        // back to 30 s.
        val extras = intent ?: Intent()
        fun extra(name: String) = extras.getStringExtra(name).orEmpty()
        // Blank parts are dropped before joining, so a missing city gives just "PE" instead of " -
        // PE".
        fun juntar(separador: String, vararg partes: String) = partes.filter { it.isNotBlank() }.joinToString(separador)
        val notificationId = extra("notification_id")
        val abrirOs = extras.getParcelableExtra<Intent>("open_intent") ?: Intent(this, MainActivity::class.java)
        // Under the alert's own id, the foreground notification takes the alert's place without a second sound.
        startForeground(
            notificationId.hashCode(),
            NotificationCompat.Builder(this, "connecta_os_alertas_v2")
                .setSmallIcon(R.drawable.ic_stat_connecta)
                .setContentTitle(extra("title"))
                .setContentText(extra("body"))
                .setSilent(true)
                .setContentIntent(PendingIntent.getActivity(this, notificationId.hashCode(), abrirOs, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                .build()
        )
        removerPainel()

        // Cents become reais in Brazilian format: "123456" gives "R$ 1.234,56", and missing or
        // non-numeric input shows R$ 0,00.
        val valor = String.format(Locale("pt", "BR"), "R$ %,.2f", (extra("technician_payout_cents").toLongOrNull() ?: 0L) / 100.0)
        // An absolute epoch deadline wins over expires_in_seconds, and with neither the panel
        // lasts 30 s. A deadline already past makes the first tick close the panel.
        val restanteMs = extra("expires_at_epoch_ms").toLongOrNull()?.let { it - System.currentTimeMillis() }
            ?: ((extra("expires_in_seconds").toLongOrNull() ?: 30L) * 1000)
        // Moved onto the uptime clock so later ticks do not depend on wall-clock changes.
        val prazo = SystemClock.uptimeMillis() + restanteMs

        fun texto(valor: String, tamanho: Float = 16f) = TextView(this).apply {
            text = valor
            textSize = tamanho
            setTextColor(Color.BLACK)
        }
        val contagem = texto("")
        val view = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            setPadding(40, 40, 40, 40)
            addView(texto(extra("title"), 20f))
            listOf(
                extra("body"),
                extra("category_name"),
                juntar(", ", extra("neighborhood"), juntar(" - ", extra("city"), extra("state"))),
                juntar(", ", extra("scheduled_date"), juntar(" às ", extra("start_time"), extra("end_time"))),
            ).filter { it.isNotBlank() }.forEach { addView(texto(it)) }
            addView(texto(valor, 22f).apply { setTextColor(Color.rgb(0, 121, 107)) })
            addView(contagem)
            addView(Button(this@OfferOverlayService).apply {
                text = "Abrir OS"
                setOnClickListener {
                    startActivity(abrirOs)
                    fechar()
                }
            })
            addView(Button(this@OfferOverlayService).apply {
                text = "Fechar"
                setOnClickListener { fechar() }
            })
        }
        // The panel never takes key focus, so typing stays with the app underneath while the
        // buttons still get touches.
        val params = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT,
            LayoutParams.TYPE_APPLICATION_OVERLAY,
            LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.TOP }
        getSystemService(WindowManager::class.java).addView(view, params)
        painel = view

        // Each tick lands on a whole second before the deadline, and the last one closes the panel.
        handler.post(object : Runnable {
            override fun run() {
                val faltaMs = prazo - SystemClock.uptimeMillis()
                if (faltaMs <= 0) {
                    fechar()
                    return
                }
                contagem.text = "Expira em ${(faltaMs + 999) / 1000} s"
                // With 2500 ms left, the text reads 3 s and the next tick comes 500 ms later. At
                // exactly 1000 ms left, the delay is a full 1000 ms, which reaches zero.
                handler.postDelayed(this, (faltaMs - 1) % 1000 + 1)
            }
        })
        return START_NOT_STICKY
    }

    private fun removerPainel() {
        // Drops every pending countdown tick, since this handler is used for nothing else.
        handler.removeCallbacksAndMessages(null)
        // Only a panel that was added is removed, so a second call does nothing.
        painel?.let { getSystemService(WindowManager::class.java).removeView(it) }
        painel = null
    }

    private fun fechar() {
        removerPainel()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }
}
