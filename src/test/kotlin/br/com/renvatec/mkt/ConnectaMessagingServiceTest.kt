/*
 * Runs ConnectaMessagingService and OfferOverlayService under Robolectric and checks token
 * registration, alert contents, silencing while the feed is shown, and the overlay panel's
 * contents, button and expiry. A loopback HttpServer on a port the system picks stands in for the
 * backend. Each request's JSON body, plus its method and Authorization header, is appended to
 * pedidos, and the reply is whatever resposta holds when the request arrives. The
 * "connecta_native" preferences are shared between the code under test and the assertions, which
 * read its result keys. Panel tests start from abrirPainel, whose captured start intent is
 * replayed into the overlay service.
 */
package br.com.renvatec.mkt

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ConnectaMessagingServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("connecta_native", Context.MODE_PRIVATE)
    private val manager = app.getSystemService(NotificationManager::class.java)
    /**
     * Marks a message as delivered at high priority; offers without it get an alert with a hint
     * instead of the panel.
     */
    private val alta = "google.delivered_priority" to "high"
    private val oferta = arrayOf(
        "titulo" to "Nova OS", "corpo" to "Troca de tomada", "order_id" to "os-7", "offer_id" to "of-3",
        "notification_id" to "n1", "category_name" to "Elétrica", "neighborhood" to "Centro", "city" to "Recife",
        "state" to "PE", "scheduled_date" to "20/12/2026", "start_time" to "08:00", "end_time" to "10:00",
        "technician_payout_cents" to "123456",
    )
    /**
     * Thread-safe list because the server's handler thread appends while the test thread reads.
     */
    private val pedidos = CopyOnWriteArrayList<JSONObject>()
    private var resposta = 200 to """{"ok":true}"""
    private val backend = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/mkt-api/native/device") { troca ->
            pedidos += JSONObject(troca.requestBody.readBytes().toString(Charsets.UTF_8))
                .put("method", troca.requestMethod).put("auth", troca.requestHeaders.getFirst("Authorization"))
            val corpo = resposta.second.toByteArray()
            troca.sendResponseHeaders(resposta.first, corpo.size.toLong())
            troca.responseBody.use { it.write(corpo) }
        }
        start()
    }

    @After
    fun parar() = backend.stop(0)

    // As the Firebase SDK hands a data message to the app's service.
    private fun entregar(vararg dados: Pair<String, String>) {
        val intent = Intent("com.google.android.c2dm.intent.RECEIVE")
        dados.forEach { (chave, valor) -> intent.putExtra(chave, valor) }
        Robolectric.setupService(ConnectaMessagingService::class.java).handleIntent(intent)
    }

    private fun alerta(id: String) = shadowOf(manager).getNotification(id.hashCode())

    private fun texto(id: String, campo: String = Notification.EXTRA_TEXT) = alerta(id).extras.getCharSequence(campo).toString()

    /**
     * Stores the login (null removes it) and clears the previous registration result with commit,
     * so the wait below sees only the outcome for this token.
     */
    private fun registrar(login: String?): Boolean {
        prefs.edit().putString("auth_token", login).remove("native_push_registered")
            .putString("api_base_url", "http://127.0.0.1:${backend.address.port}/mkt-api").commit()
        Robolectric.setupService(ConnectaMessagingService::class.java).onNewToken("  tok-123\n")
        // Registration may finish later, so this polls up to 1000 times at 10 ms, about 10 s, and
        // the assertion fails if no result was ever written.
        repeat(1000) { if (!prefs.contains("native_push_registered")) Thread.sleep(10) }
        assertTrue(prefs.contains("native_push_registered"))
        return prefs.getBoolean("native_push_registered", false)
    }

    private fun abrirPainel(): ServiceController<OfferOverlayService> {
        ShadowSettings.setCanDrawOverlays(true)
        entregar(*oferta, alta)
        // Takes the intent the messaging service started and replays it, since Robolectric records
        // started services instead of running them.
        val iniciado = shadowOf(app).nextStartedService
        return Robolectric.buildService(OfferOverlayService::class.java, iniciado).create().startCommand(0, 1)
    }

    private fun paineis(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    /**
     * Depth-first, so texts come in addView order; buttons are TextViews, so their labels are
     * included.
     */
    private fun textos(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { textos(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun `com login o token aparado e registrado no backend`() {
        assertTrue(registrar("sessao-1"))
        assertEquals(
            listOf("POST", "Bearer sessao-1", "tok-123", "android", "1.0.376"),
            listOf("method", "auth", "token", "platform", "app_version").map { pedidos.single().getString(it) }
        )
    }

    @Test
    fun `sem ok verdadeiro em JSON, fora de 2xx ou sem login nao registra`() {
        // Three rejected replies: 200 with a body that is not JSON, 200 JSON without "ok", and 500
        // even with "ok":true.
        for (caso in listOf(200 to "ok", 200 to """{"status":"ok"}""", 500 to """{"ok":true}""")) {
            resposta = caso
            assertFalse(caso.toString(), registrar("sessao-1"))
        }
        assertFalse(registrar(null))
        // Three requests for four registrations: the one without a login sends none.
        assertEquals(3, pedidos.size)
    }

    @Test
    fun `alerta usa titulo e corpo dos dados, senao os padroes, e repete no mesmo id`() {
        entregar("corpo" to "Primeiro", "notification_id" to "n1")
        entregar("titulo" to "Nova OS", "corpo" to "Troca de tomada", "notification_id" to "n1")
        // n1 arrives twice and the second replaces the first in place, so two alerts remain; n2
        // carries no title or body and shows the defaults.
        entregar("notification_id" to "n2")

        assertEquals(2, shadowOf(manager).size())
        assertEquals("connecta_os_alertas_v2", alerta("n1").channelId)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("connecta_os_alertas_v2").importance)
        assertEquals("Nova OS", texto("n1", Notification.EXTRA_TITLE))
        assertEquals("Troca de tomada", texto("n1"))
        assertEquals("Connecta+", texto("n2", Notification.EXTRA_TITLE))
        assertEquals("Você tem uma atualização no Marketplace.", texto("n2"))
    }

    @Test
    fun `toque no alerta abre a MainActivity na OS`() {
        entregar("order_id" to "os-7", "offer_id" to "of-3", "type" to "os_publicada")

        // With no notification_id sent, the alert is found under the order id.
        val aberto = shadowOf(alerta("os-7").contentIntent).savedIntent
        assertEquals(Uri.parse("connecta://feed/os-7/of-3"), aberto.data)
        assertEquals("os_publicada", aberto.getStringExtra("push_type"))
        val tela = Robolectric.buildActivity(MainActivity::class.java, aberto).setup().get()
        assertEquals("OS os-7\nOferta of-3", (tela.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView).text)
    }

    @Test
    fun `os_publicada fica em silencio so enquanto o feed aberto esta na tela`() {
        val tela = Robolectric.buildActivity(MainActivity::class.java).setup()
        entregar("type" to "os_publicada", "notification_id" to "q1")
        // q1 came before the feed was shown and alerted; q2 arrives with the feed open and stays
        // silent, so one alert.
        tela.newIntent(Intent(app, MainActivity::class.java).putExtra("open_feed", true).putExtra("order_id", "os-1"))
        entregar("type" to "os_publicada", "notification_id" to "q2")
        assertEquals(1, shadowOf(manager).size())

        // After pause app_foreground is false, so the same kind of message alerts again.
        tela.pause()
        entregar("type" to "os_publicada", "notification_id" to "q3")
        assertEquals(2, shadowOf(manager).size())
    }

    @Test
    fun `oferta de alta prioridade abre o painel, e Abrir OS abre a OS e fecha`() {
        val servico = abrirPainel()

        assertEquals("START_REQUESTED", prefs.getString("last_overlay_start_result", null))
        assertEquals("n1".hashCode(), shadowOf(servico.get()).lastForegroundNotificationId)
        val painel = paineis().single()
        // Location and schedule parts are joined with their separators, 123456 cents read as R$
        // 1.234,56, and the default deadline shows as 30 s.
        assertEquals(
            listOf("Nova OS", "Troca de tomada", "Elétrica", "Centro, Recife - PE", "20/12/2026, 08:00 às 10:00",
                "R$ 1.234,56", "Expira em 30 s", "Abrir OS", "Fechar"),
            textos(painel)
        )
        // Located by its label; single() fails if the text also appeared on another view.
        ArrayList<View>().also { painel.findViewsWithText(it, "Abrir OS", View.FIND_VIEWS_WITH_TEXT) }.single().performClick()

        val aberto = shadowOf(app).nextStartedActivity
        assertEquals(Uri.parse("connecta://feed/os-7/of-3"), aberto.data)
        assertTrue(aberto.getBooleanExtra("open_feed", false))
        assertTrue(paineis().isEmpty())
        assertTrue(shadowOf(servico.get()).isStoppedBySelf)
    }

    @Test
    fun `nova oferta substitui o painel, que fecha em expires_at_epoch_ms`() {
        val servico = abrirPainel()
        // A second offer expiring in 3 s goes to the same service instance, whose start removes
        // the first panel.
        entregar(*oferta, alta, "expires_at_epoch_ms" to (System.currentTimeMillis() + 3000).toString())
        servico.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertEquals(1, paineis().size)

        // After 2.5 s about 500 ms remain, rounded up to 1 s; 600 ms more passes the deadline, and
        // the last tick closes the panel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        assertTrue(textos(paineis().single()).contains("Expira em 1 s"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertTrue(paineis().isEmpty())
        assertTrue(shadowOf(servico.get()).isStoppedBySelf)
    }

    @Test
    fun `sem alta prioridade ou sem permissao o alerta leva a dica`() {
        // Without high priority the panel is not tried. With it but without the overlay
        // permission, which this test never grants, the error changes and no service is started.
        entregar(*oferta)
        assertEquals("FCM_PRIORITY_NOT_HIGH", prefs.getString("last_overlay_error", null))
        assertEquals("O Android reduziu a prioridade do alerta. Toque para abrir a OS.", texto("n1"))

        entregar(*oferta, alta)
        assertEquals("OVERLAY_PERMISSION_MISSING", prefs.getString("last_overlay_error", null))
        assertEquals("Ative “Exibir sobre outros apps” para abrir o painel automaticamente.", texto("n1"))
        assertNull(shadowOf(app).nextStartedService)
    }
}
