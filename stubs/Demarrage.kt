/*
 * Drives the app under Robolectric in one test: it sets TelephoneSimule.numeroSim, registers the
 * SMS provider, starts MainActivity, grants SMS permissions, takes baseurl from system properties,
 * clicks through the directives dialog and verification, then sleeps briefly and advances the
 * looper one second per pass until the button re-enables or about 300 passes, and prints the
 * results and saves PNG screenshots under target/.
 */
package com.meldador.tchoh_sms

import android.Manifest
import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.telephony.SmsManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

/*
 * Démarrage de l'application sous Robolectric, son hôte (hors de la suite de tests) :
 * mvn -B test -Dtest=Demarrage -Dplateforme=http://127.0.0.1:8080/ -Dsim=+237690000001 -Dcode=48213
 * Les captures d'écran vont dans target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Demarrage {

    private fun photo(vue: View, nom: String) {
        val image = Bitmap.createBitmap(vue.width, vue.height, Bitmap.Config.ARGB_8888)
        vue.draw(Canvas(image))
        File("target/$nom.png").outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun demarrer() {
        TelephoneSimule.numeroSim = System.getProperty("sim", "+237690000001")
        Robolectric.setupContentProvider(BoiteDeReception::class.java, "sms")
        val activite = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // L'utilisateur accepte les deux demandes de permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS)
        activite.baseurl = System.getProperty("plateforme", "http://127.0.0.1:8080/")
        val boucle = shadowOf(Looper.getMainLooper())
        boucle.idle()
        photo(activite.window.decorView, "ecran")

        activite.findViewById<View>(R.id.directivre).performClick()
        boucle.idle()
        val dialogue = ShadowAlertDialog.getLatestAlertDialog()
        println("Directives : " + (shadowOf(dialogue).customTitleView as TextView).text)
        photo(dialogue.window!!.decorView, "directives")
        dialogue.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        activite.findViewById<EditText>(R.id.code).setText(System.getProperty("code", "48213"))
        val bouton = activite.findViewById<Button>(R.id.verification)
        bouton.performClick()
        var secondes = 0
        do {
            Thread.sleep(20)
            boucle.idleFor(Duration.ofSeconds(1))
        } while (!bouton.isEnabled && secondes++ < 300)
        println("Bouton Vérification " + if (bouton.isEnabled) "réactivé" else "toujours désactivé après 300 s")

        val tache = activite.findViewById<TextView>(R.id.tache)
        println("Tâche : " + tache.text + if (tache.visibility == View.VISIBLE) "" else " (ligne masquée)")
        for (toast in shadowOf(RuntimeEnvironment.getApplication()).shownToasts) {
            println("Toast : " + ReflectionHelpers.getField<String>(Shadow.extract<ShadowToast>(toast), "text"))
        }
        val sms = shadowOf(SmsManager.getDefault()).lastSentTextMessageParams
        println("Dernier SMS : " + sms?.let { it.destinationAddress + " <- " + it.text })
        photo(activite.window.decorView, "fin")
    }
}
