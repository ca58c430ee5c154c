/*
 * Shows, in one text view, the order and offer ids carried by the launching intent. It keeps two
 * flags in the "connecta_native" preferences: "app_foreground" between resume and pause, and
 * "feed_active" for the latest intent. onCreate and onNewIntent both pass their intent to
 * mostrarOs, so relaunching the running activity refreshes both the text and the flag.
 */
package br.com.renvatec.mkt

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.TextView

class MainActivity : Activity() {

    private lateinit var texto: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        texto = TextView(this).apply {
            textSize = 20f
            setPadding(48, 48, 48, 48)
        }
        setContentView(texto)
        mostrarOs(intent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see the newest one.
        setIntent(intent)
        mostrarOs(intent)
    }

    override fun onResume() {
        super.onResume()
        prefs().edit().putBoolean("app_foreground", true).apply()
    }

    override fun onPause() {
        prefs().edit().putBoolean("app_foreground", false).apply()
        super.onPause()
    }

    private fun mostrarOs(intent: Intent) {
        val feedAtivo = intent.getBooleanExtra("open_feed", false)
        texto.text = if (feedAtivo) {
            "OS ${intent.getStringExtra("order_id").orEmpty()}\nOferta ${intent.getStringExtra("offer_id").orEmpty()}"
        } else {
            "Nenhuma OS aberta."
        }
        // Rewritten on every intent, so an intent without "open_feed" clears the flag even if an
        // earlier one set it.
        prefs().edit().putBoolean("feed_active", feedAtivo).apply()
    }

    private fun prefs() = getSharedPreferences("connecta_native", Context.MODE_PRIVATE)
}
