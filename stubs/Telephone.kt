package com.meldador.tchoh_sms

import android.Manifest
import android.app.PendingIntent
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.telephony.SmsManager
import android.telephony.SmsMessage
import android.telephony.SubscriptionManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSmsManager

/*
 * Stand-in du téléphone, que Robolectric n'a pas : sa boîte de réception de SMS (autorité `sms`,
 * content://sms/inbox, colonnes address et body, le plus récent en tête) et sa SIM, dont le numéro est
 * TelephoneSimule.numeroSim. Un SMS envoyé à ce numéro arrive dans la boîte, venant de ce numéro ;
 * un SMS envoyé à un autre numéro n'y arrive pas. Comme sur le téléphone, lire la boîte demande READ_SMS
 * et envoyer demande SEND_SMS, sinon SecurityException.
 */
class BoiteDeReception : ContentProvider() {
    private val messages = mutableListOf<Array<Any>>()

    override fun onCreate() = true

    /**
     * Projection, selection, arguments and sort order are ignored in this stub, which returns
     * every stored row in insertion order, newest first. Android's SMS provider applies them.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) =
        if (context!!.checkCallingOrSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("Lecture des SMS sans READ_SMS")
        } else MatrixCursor(arrayOf("address", "body")).apply { messages.forEach { addRow(it) } }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        messages.add(0, arrayOf(values!!.getAsString("address"), values.getAsString("body")))
        return Uri.withAppendedPath(uri, messages.size.toString())
    }

    override fun getType(uri: Uri): String? = null
    /**
     * Updates and deletes change nothing and report zero rows in this stub, unlike Android's SMS
     * provider, which applies them.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
}

/**
 * Enregistré dans robolectric.properties : envoie comme ShadowSmsManager, et livre à la SIM de ce téléphone ;
 * découpe un texte en parties comme le téléphone, avec le découpage d'Android.
 */
@Implements(SmsManager::class)
class TelephoneSimule : ShadowSmsManager() {
    companion object {
        var numeroSim = ""
    }

    @Implementation
    fun divideMessage(text: String): ArrayList<String> = SmsMessage.fragmentText(text, SubscriptionManager.getDefaultSmsSubscriptionId())

    @Implementation
    override fun sendTextMessage(destinationAddress: String?, scAddress: String?, text: String?, sentIntent: PendingIntent?, deliveryIntent: PendingIntent?) {
        if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("Envoi de SMS sans SEND_SMS")
        }
        super.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent)
        if (destinationAddress == numeroSim) {
            RuntimeEnvironment.getApplication().contentResolver.insert(Uri.parse("content://sms/inbox"),
                ContentValues().apply { put("address", numeroSim); put("body", text) })
        }
    }
}
