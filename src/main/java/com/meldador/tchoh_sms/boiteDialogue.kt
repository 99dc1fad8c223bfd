/*
 * Shows an alert dialog whose title area is the inflated messageaide layout, with a single OK
 * button that dismisses it.
 */
package com.meldador.tchoh_sms

import android.app.AlertDialog
import android.content.Context
import android.view.View

class boiteDialogue(private val context: Context) {

    /**
     * The dialog uses the context passed here, not the one stored by the constructor.
     */
    fun show(context: Context) {
        AlertDialog.Builder(context)
            .setCustomTitle(
                View.inflate(context, R.layout.messageaide, null)
            )
            .setPositiveButton("OK") { dialog, _ ->
                dialog.dismiss() // Ferme la boîte de dialogue
            }
            .create()
            .show()
    }
}
