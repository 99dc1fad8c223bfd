/*
 * Starts MainActivity under Robolectric with a chosen set of permissions already granted and
 * checks the first screen. It checks which views are shown, which SMS permissions the activity
 * still asks for, and that the directives button opens a dialog that its OK button closes. Every
 * test goes through demarrer, so the permissions are fixed before the activity is created.
 */
package com.meldador.tchoh_sms

import android.Manifest
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** L'écran, les permissions et la boîte des directives. */
@RunWith(RobolectricTestRunner::class)
class EcranTest {

    /**
     * Grants before building, so the activity sees these permissions while setup() creates and
     * resumes it; with no argument nothing is granted and both SMS permissions are missing.
     */
    private fun demarrer(vararg accordees: String): MainActivity {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*accordees)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun demarrageMontreLEcranEtDemandeLesPermissions() {
        val activite = demarrer()
        for (id in listOf(R.id.code, R.id.verification, R.id.directivre, R.id.tache)) {
            assertEquals(View.VISIBLE, activite.findViewById<View>(id).visibility)
        }
        // Unlike the four controls above, the progress bar starts hidden on a fresh screen.
        assertEquals(View.GONE, activite.findViewById<View>(R.id.progressBar).visibility)
        // Les deux demandes partent ; Robolectric ne garde que la dernière.
        assertEquals(listOf(Manifest.permission.SEND_SMS), shadowOf(activite).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun seulesLesPermissionsManquantesSontDemandees() {
        val lecture = demarrer(Manifest.permission.SEND_SMS)
        assertEquals(listOf(Manifest.permission.READ_SMS), shadowOf(lecture).lastRequestedPermission.requestedPermissions.toList())
        // Grants add up on the shared application, so SEND_SMS from the first call still holds
        // here and, with READ_SMS added, no request is left to make.
        val toutes = demarrer(Manifest.permission.READ_SMS)
        assertNull(shadowOf(toutes).lastRequestedPermission)
    }

    @Test
    fun directivesOuvreLAideEtOkLaFerme() {
        val activite = demarrer(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS)
        activite.findViewById<View>(R.id.directivre).performClick()
        val dialogue = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialogue.isShowing)
        // The help text sits in the dialog's custom title view rather than in its message, so it
        // is read from there.
        val aide = shadowOf(dialogue).customTitleView as TextView
        assertTrue(aide.text.contains("code à 5 chiffres"))
        dialogue.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The button click dismisses the dialog through a message posted to the main looper, which
        // must be drained before the dialog reports it is no longer showing.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialogue.isShowing)
    }
}
