/*
 * Drives MainActivity's verification flow end to end. A MockWebServer plays the platform and
 * records each query string, BoiteDeReception plays the SMS inbox, and TelephoneSimule.numeroSim
 * sets the SIM number. Each test scripts the platform's answers by replacing reponse, runs
 * verifier to press the button and let time pass, then checks the toasts, the status line, the SMS
 * sent and the exact sequence of requests. Because demandes is compared in full, any added,
 * removed or reordered request breaks these tests.
 */
package com.meldador.tchoh_sms

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.telephony.SmsManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** MainActivity contre une plateforme de test et la boîte de réception de stubs/. */
@RunWith(RobolectricTestRunner::class)
class VerificationTest {
    private val plateforme = MockWebServer()
    /**
     * Written from the server's dispatch thread and read from the test thread, hence a list that
     * is safe to share between threads.
     */
    private val demandes = CopyOnWriteArrayList<String>()
    /**
     * Answers "-1" to everything until a test replaces it; it is read on each request, so a
     * replacement takes effect from the next call.
     */
    private var reponse: (String) -> String = { "-1" }

    @Before
    fun preparer() {
        plateforme.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Keeps only the query string, e.g. "code=48213"; a request to any other path is
                // recorded with its full path, since removePrefix leaves it unchanged.
                val requete = request.path!!.removePrefix("//fonctions/requeprovenantduphone.php?")
                demandes.add(requete)
                return MockResponse().setBody(reponse(requete))
            }
        }
        Robolectric.setupContentProvider(BoiteDeReception::class.java, "sms")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS)
    }

    @After
    fun arreter() = plateforme.shutdown()

    /** Saisit le code, appuie sur Vérification et fait passer le temps jusqu'à ce que le bouton revienne. */
    private fun verifier(code: String, sim: String = "+237690000001", url: String = plateforme.url("/").toString()): MainActivity {
        // numeroSim is a companion field, so it must be set before the activity is built and it
        // stays set for later calls in the same test.
        TelephoneSimule.numeroSim = sim
        val activite = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The server URL ends with a slash, which is why recorded paths begin with the double
        // slash stripped in the dispatcher.
        activite.baseurl = url
        activite.findViewById<EditText>(R.id.code).setText(code)
        val bouton = activite.findViewById<Button>(R.id.verification)
        bouton.performClick()
        // The disabled button is what the loop below waits on as the sign that the check is still
        // running.
        assertFalse(bouton.isEnabled)
        var secondes = 0
        // Each round sleeps 5 ms of real time so the background requests can progress, then
        // advances the paused main looper by one simulated second; after 300 rounds the loop gives
        // up and the assertion below fails instead of hanging.
        while (!bouton.isEnabled && secondes++ < 300) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        assertTrue("Le bouton n'est pas réactivé", bouton.isEnabled)
        return activite
    }

    private fun tache(activite: MainActivity) = activite.findViewById<TextView>(R.id.tache)

    @Test
    fun codeRefuse() {
        // A 3-digit code is refused on the device, before any request is made.
        verifier("123")
        assertTrue(ShadowToast.showedToast("ERREUR CODE:: Le code doit avoir 5 chiffres"))
        assertEquals(0, plateforme.requestCount)

        val connectivite = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val reseau = connectivite.activeNetworkInfo
        // With no active network the app shows two toasts and still sends nothing; the previous
        // network info is kept so it can be restored below.
        shadowOf(connectivite).setActiveNetworkInfo(null)
        verifier("48213")
        assertTrue(ShadowToast.showedToast("ERREUR:: Vérifiez votre connexion à Internet"))
        assertTrue(ShadowToast.showedToast("ERREUR CONNEXION:: vérifiez votre connexion au réseau"))
        assertEquals(0, plateforme.requestCount)

        shadowOf(connectivite).setActiveNetworkInfo(reseau)
        // The default "-1" answer gives the unassigned-code toast after exactly one request.
        verifier("11111")
        assertTrue(ShadowToast.showedToast("ERREUR CODE:: code non attribué. Insérez le code affiché sur la plateforme Web"))
        assertEquals(listOf("code=11111"), demandes)

        // Une réponse hors de la forme telephone.hascode.idclient, puis une plateforme injoignable.
        ShadowToast.reset()
        reponse = { "Erreur interne" }
        verifier("11111")
        // Binds a free port and releases it at once, so the URL below refuses connections.
        val libre = ServerSocket(0).use { it.localPort }
        verifier("11111", url = "http://127.0.0.1:$libre/")
        // After the reset, the malformed answer and the unreachable server each add exactly one
        // toast, and the last one is the same message as for a "-1" answer.
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals("ERREUR CODE:: code non attribué. Insérez le code affiché sur la plateforme Web", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun simQuiNeRecoitPasLeCode() {
        // The answer reads as SIM +237690000001, code 54321 and client 7. The app texts 54321 to
        // that SIM, but the simulated SIM is another number, so the SMS never reaches the inbox.
        // The check then fails with no request after code=48213.
        reponse = { "+237690000001.54321.7" }
        val activite = verifier("48213", sim = "+237690000099")
        val sms = shadowOf(SmsManager.getDefault()).lastSentTextMessageParams
        assertEquals("+237690000001", sms.destinationAddress)
        assertEquals("54321", sms.text)
        assertTrue(ShadowToast.showedToast("ERREUR::: vérifiez que vous avez du crédit SMS et que vous avez écrit votre de SIM au format international"))
        assertEquals(View.GONE, tache(activite).visibility)
        assertEquals(listOf("code=48213"), demandes)

        // Permissions refusées : aucun SMS n'est envoyé ni lu, et la même erreur s'affiche.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams()
        // With both permissions denied, TelephoneSimule and BoiteDeReception throw
        // SecurityException, yet the flow must still end on the same toast with nothing sent.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS)
        verifier("48213")
        assertNull(shadowOf(SmsManager.getDefault()).lastSentTextMessageParams)
        assertEquals("ERREUR::: vérifiez que vous avez du crédit SMS et que vous avez écrit votre de SIM au format international", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun abonnementNonPayeAfficheLaReponse() {
        // Here the SIM matches, so the SMS comes back into the inbox and the flow goes on to the
        // payment check for client 7 and then to idclient with the code. The payment text, not the
        // third answer, ends up on the status line.
        reponse = {
            when {
                it.startsWith("code=") -> "+237690000001.54321.7"
                it.startsWith("idclient_paiment=") -> "Abonnement non payé"
                else -> "Client 7 : aucun SMS"
            }
        }
        val activite = verifier("48213")
        assertEquals(listOf("code=48213", "idclient_paiment=7", "idclient=7&code=48213"), demandes)
        assertEquals("Abonnement non payé", tache(activite).text.toString())
    }

    @Test
    fun abonnementPayeEnvoieLesSms() {
        // 200 characters, more than one SMS holds, so it must go through the multipart path; the
        // test checks that the parts rejoin into the original text.
        val long = "Bonjour ".repeat(25)
        reponse = {
            when {
                it.startsWith("code=") -> "+237690000001.54321.7"
                it.startsWith("idclient_paiment=") -> "1500"
                // demandes already holds the current request when this runs, so the first
                // codeclient call counts 1 and gets "". The second gets "0" and the third "2",
                // after which the app stops asking and fetches the message list.
                it.startsWith("codeclient=") -> when (demandes.count { d -> d.startsWith("codeclient=") }) { 1 -> ""; 2 -> "0"; else -> "2" }
                it.startsWith("idclientpourdemandedessms=") ->
                    """[{"destinataire":"+237650000001","message":"$long"},{"destinataire":"+237650000002","message":"Réunion à 9 h"}]"""
                else -> "ok"
            }
        }
        val activite = verifier("48213")
        assertEquals(listOf("code=48213", "idclient_paiment=7", "idclient=7&code=48213", "codeclient=7", "codeclient=7", "codeclient=7",
            "idclientpourdemandedessms=7", "idclientpourmanipulertotalsms=7&manipulertotalsms=2"), demandes)
        // The short message goes through sendTextMessage and the long one through the multipart
        // call, so each is read from its own last-sent record. The status line shows the last
        // index over the total, and the code field is emptied.
        val sms = shadowOf(SmsManager.getDefault()).lastSentTextMessageParams
        assertEquals("+237650000002", sms.destinationAddress)
        assertEquals("Réunion à 9 h", sms.text)
        assertEquals("Envoi de SMS 2 /2...", tache(activite).text.toString())
        assertEquals("", activite.findViewById<EditText>(R.id.code).text.toString())
        val parties = shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams
        assertEquals("+237650000001", parties.destinationAddress)
        assertEquals(long, parties.parts.joinToString(""))

        // La liste des SMS ne vient pas : erreur, et seul le SMS de la SIM est parti.
        val paye = reponse
        // Only the message-list answer turns into "-1", so the earlier steps still pass: the SIM
        // check SMS is the last one sent, and the network error toast follows.
        reponse = { if (it.startsWith("idclientpourdemandedessms=")) "-1" else paye(it) }
        verifier("48213")
        assertEquals("+237690000001", shadowOf(SmsManager.getDefault()).lastSentTextMessageParams.destinationAddress)
        assertEquals("ERREUR CONNEXION:: vérifiez votre connexion au réseau", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun contactDuServeur() {
        val activite = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        reponse = { "ok" }
        // A 200 answer gives true. The dispatcher is then replaced so that every request gets
        // status 500, which gives false, as does a port with nothing listening.
        assertTrue(activite.testCOntactduServeur(plateforme.url("/").toString()))
        plateforme.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(500)
        }
        assertFalse(activite.testCOntactduServeur(plateforme.url("/").toString()))
        val libre = ServerSocket(0).use { it.localPort }
        assertFalse(activite.testCOntactduServeur("http://127.0.0.1:$libre/"))
    }
}
