package com.meldador.tchoh_sms

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.app.PendingIntent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.telephony.SmsManager
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONException

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class MainActivity : AppCompatActivity() {

    /**
     * Both the READ_SMS and SEND_SMS requests use this one code, so a result callback cannot tell
     * which permission was answered.
     */
    private val REQUEST_READ_SMS_PERMISSION = 123

    var telephone:String=""
    var hascode:String=""
    /**
     * -1 means the expected SMS has not been found yet, and 0 means readSms found it. The value is
     * reset to -1 on every click.
     */
    var validation:Int=-1
    /**
     * This holds the third dot-separated field of the server's reply to the code query.
     */
    var idclient:Int=-1
    var baseurl:String="https://sms.service.example/"


    private val handler = Handler()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_main)

        var etContent = findViewById<EditText>(R.id.code)
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility=View.GONE

        val tache: TextView =findViewById(R.id.tache)
        tache.visibility=View.VISIBLE

        if(!checkPermissionreadSMS()){
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.READ_SMS), REQUEST_READ_SMS_PERMISSION)
        }//fin de if(checkPermission)

        if (!checkPermissionsendSMS()) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.SEND_SMS), REQUEST_READ_SMS_PERMISSION)
        }

        val directivre: Button
        directivre = findViewById(R.id.directivre)
        directivre.setOnClickListener {
            boiteDialogue(this).show(this)
        }

        val button: Button
        button = findViewById(R.id.verification)
        button.setOnClickListener {
            // The button stays disabled while the flow runs. Each branch that ends the flow
            // enables it again.
            button.setEnabled(false)
            // The length is taken when the button is clicked. The text itself is read again later,
            // when the URLs are built.
            val caracter_code = etContent.getText().length
            val imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(etContent.getWindowToken(), 0)
            validation = -1
            val query_code_values = baseurl+"/fonctions/requeprovenantduphone.php?code=" + etContent.getText()
            tache.requestFocus();
            progressBar.visibility=View.VISIBLE
            tache.text =""
            // This runs on the main thread so the views can be updated directly. fetchDataFromUrl
            // moves only the HTTP call to the IO dispatcher.
            GlobalScope.launch(Dispatchers.Main) {
                var erreurConnexion=0
                if(!isNetworkAvailable()) { showToast ("ERREUR:: Vérifiez votre connexion à Internet");erreurConnexion=-1}

                // The code must be exactly 5 characters long. With no network, this branch runs
                // and the toast at the end of the block is shown as well.
                if ((caracter_code !=5) || (erreurConnexion!=0)) {
                    button.setEnabled(true)
                    progressBar.visibility=View.GONE
                    if (caracter_code !=5) { showToast ("ERREUR CODE:: Le code doit avoir 5 chiffres") }

                } else {
                    var contents = fetchDataFromUrl(query_code_values).trim()
                    delay(5000)


                    // The server answers "-1" for a code that was never assigned. fetchDataFromUrl
                    // also returns "-1" when there is no network, the call fails or the HTTP status
                    // is not 2xx, so these cases land here, as does a reply without a numeric third
                    // dot-separated field.
                    if (contents=="-1" || contents.split(".").getOrNull(2)?.toIntOrNull() == null) {
                        progressBar.visibility=View.GONE;
                        button.setEnabled(true)
                        showToast ("ERREUR CODE:: code non attribué. Insérez le code affiché sur la plateforme Web");
                    } else {
                        tache.text="Vérification du code..."
                        // The reply is expected as "telephone.hascode.idclient", for example
                        // "a.b.7" gives telephone "a", hascode "b" and idclient 7. A dot inside
                        // the phone number or the code would shift the fields.
                        val contentsplit = contents.split(".")
                        telephone = contentsplit[0]
                        hascode = contentsplit[1]
                        idclient = contentsplit[2].toInt()
                        if (checkPermissionsendSMS()) {
                            sendSMS(telephone, hascode)
                        } else {
                            ActivityCompat.requestPermissions(this@MainActivity, arrayOf(Manifest.permission.SEND_SMS), REQUEST_READ_SMS_PERMISSION)
                            // This waits 10 seconds for the user to answer the permission dialog;
                            // sendSMS then sends only if the permission was granted.
                            delay(10000)
                            sendSMS(telephone, hascode)
                        }

                        var j = 1
                        // The inbox is polled at most 5 times, 10 seconds apart, and polling stops
                        // as soon as readSms sets validation to 0.
                        while ((j <= 5) && (validation == -1)) {
                            delay(10000)
                            if (checkPermissionreadSMS()) {
                                readSms()
                            } else {
                                ActivityCompat.requestPermissions(
                                    this@MainActivity, arrayOf(android.Manifest.permission.READ_SMS),
                                    REQUEST_READ_SMS_PERMISSION
                                )
                                delay(10000)
                                if (checkPermissionreadSMS()) readSms()
                            }
                            j++
                        }//fin de while (5 vérifications au plus, espacées de 10 secondes)

                        if (validation == 0) {
                            tache.text="Vérification de l'Abonnement..."
                            var query_verificationabon = baseurl+"/fonctions/requeprovenantduphone.php?idclient_paiment=" + idclient
                            val abonverifie = fetchDataFromUrl(query_verificationabon)
                            delay(5000)

                            // A numeric reply means the subscription check passed. Any other text
                            // is shown to the user as it is.
                            val abonverificationresult = abonverifie.toDoubleOrNull()
                            if (abonverificationresult == null) {
                                val query_msg_din_declinco = baseurl+"/fonctions/requeprovenantduphone.php?idclient=" + idclient + "&code=" + etContent.getText()
                                val resultatquery_msg_din_declinco = fetchDataFromUrl(query_msg_din_declinco)
                                val msgecerreur = resultatquery_msg_din_declinco.trim()
                                tache.text=abonverifie
                                button.setEnabled(true)
                                progressBar.visibility=View.GONE
                            } else {
                                tache.text="Traitement du Fichier Excel..."
                                val query_traitement = baseurl+"/fonctions/requeprovenantduphone.php?idclient=" + idclient + "&code="  + etContent.getText()
                                val processus_de_traitementdufichier = fetchDataFromUrl(query_traitement)
                                processus_de_traitementdufichier.trim()

                                //attendre que le nombre de SMS devienne disponible

                                var totalSMS: Int = 0
                                val query_recupererlenombredesSMS = baseurl+"/fonctions/requeprovenantduphone.php?codeclient=" + idclient
                                var nombredesSMS: String
                                // This keeps polling every 10 seconds until the server reports a
                                // positive SMS count. A "-1" from a failed fetch also keeps it
                                // looping.
                                while (totalSMS <= 0) {
                                    nombredesSMS = fetchDataFromUrl(query_recupererlenombredesSMS)
                                    // A reply that is not an integer counts as 0 and keeps it polling.
                                    totalSMS = nombredesSMS.trim().toIntOrNull() ?: 0
                                    delay(10000)
                                }//fin de while de l'affichageduninambredesms
                                tache.text="Transfert des "+totalSMS+" SMS vers le Smartphone..."

                                // je récupère les sms depuis le serveur
                                val query_demande_sms = baseurl+"/fonctions/requeprovenantduphone.php?idclientpourdemandedessms=" + idclient
                                var donneesfromdatabase = fetchDataFromUrl(query_demande_sms)
                                // The count obtained above is sent back to the server together
                                // with idclient.
                                val query_manipulertotalsms = baseurl+"/fonctions/requeprovenantduphone.php?idclientpourmanipulertotalsms=" + idclient + "&manipulertotalsms=" + totalSMS.toString()
                                val transfertdedonnees = fetchDataFromUrl(query_manipulertotalsms)
                                delay(10000)

                                //envoi des sms
                                val jsonArray = try { JSONArray(donneesfromdatabase) } catch (e: JSONException) {
                                    progressBar.visibility=View.GONE
                                    button.setEnabled(true)
                                    showToast ("ERREUR CONNEXION:: vérifiez votre connexion au réseau")
                                    return@launch
                                }
                                showToast("L'envoi des SMS a commencé");

                                var taille = jsonArray.length()
                                // One SMS is sent for each array element, 3 seconds apart. The
                                // progress text divides by the server count in totalSMS, not by the
                                // array length.
                                for (i in 0 until taille) {
                                    val curpos = i + 1
                                    val jsonObject = jsonArray.getJSONObject(i)
                                    val destinataire = jsonObject.getString("destinataire")
                                    val message = jsonObject.getString("message")
                                    sendSMS(destinataire, message)
                                    delay(3000)
                                    tache.text="Envoi de SMS " + curpos.toString() + " /" + totalSMS.toString()+"..."
                                }//fin de for qui envoie les sms

                                etContent.setText("")
                                progressBar.visibility=View.GONE
                                button.setEnabled(true)

                            }//fin de else(initiialiquerl'envoidessms)
                        } else {
                            progressBar.visibility=View.GONE
                            button.setEnabled(true)
                            showToast ("ERREUR::: vérifiez que vous avez du crédit SMS et que vous avez écrit votre de SIM au format international");
                            tache.visibility=View.GONE
                        }//fin de else(valiation ==0)
                    }//fin de else(contents=="-1")
                }//fin de else

                if (erreurConnexion==-1 ){ showToast ("ERREUR CONNEXION:: vérifiez votre connexion au réseau"); }
            }// Fin de GlobalSope.lauch

        }//fin de votreButon
    }//fin de onCreate


    //une fonction pour vérifier la permission de lecture des SMS
    private fun checkPermissionreadSMS(): Boolean {
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED
    }//fin de CheckPermission
    private fun checkPermissionsendSMS(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED
    }//fin du permission de l'envoidesSMS

    override fun onRequestPermissionsResult(requestCode: Int,permissions: Array<String>,grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first entry of grantResults is examined.
        if (requestCode == REQUEST_READ_SMS_PERMISSION && grantResults.isNotEmpty()) {
            val permissionGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED
            if (permissionGranted) {
                // La permission a été accordée, vous pouvez demander à nouveau l'exécution de votre fonction
            } else {
                // La permission n'a pas été accordée, vous pouvez informer l'utilisateur ou prendre des mesures appropriées
            }//fin de else (permissiongranted)
        }//fin de requestCode
    }//fin de onrequestPermissinResulet


    //une fonction qui gère le téléchargement à parti einternet
    private suspend fun fetchDataFromUrl(urlString: String): String {
        // This returns "-1" when there is no network, the call fails or the HTTP status is not
        // 2xx. It returns "" when a successful response has no body.
        return if (isNetworkAvailable()) try {
            withContext(Dispatchers.IO) {
                val client = OkHttpClient()
                val request = Request.Builder()
                    .url(urlString)
                    .build()

                val response = client.newCall(request).execute()

                if (response.isSuccessful) {
                    response.body?.string() ?: ""
                } else {
                    response.close()
                    "-1"
                }
            }//fi nde withcontxct
        } catch (e: IOException) { "-1" }//fin de if
        else "-1"
    }//fin de la fonction de téléchargemet

    //cette fonction nous permet de voir si il y a internet
    fun isNetworkAvailable(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo: NetworkInfo? = connectivityManager.activeNetworkInfo
        // This is true only when there is an active network and it reports itself connected.
        return networkInfo != null && networkInfo.isConnected
    }//fin de is NtworkAvailable


    //cette fonction exécute la vérificatin du SMS sur le téléohone client.
    private fun readSms() {
        val smsList = mutableListOf<String>()
        // Obtenir l'adresse de l'expéditeur et le contenu du SMS
        val uri = Uri.parse("content://sms/inbox")
        val cursor = contentResolver.query(uri, null, null, null, null)
        // moveToFirst is false for an empty inbox, and then nothing is checked.
        if (cursor != null && cursor.moveToFirst()) {
            val senderIndex = cursor.getColumnIndexOrThrow("address")
            var senderAddress: String = cursor.getString(senderIndex)

            val bodyIndex = cursor.getColumnIndexOrThrow("body")
            var messageBody: String = cursor.getString(bodyIndex)

            // Vous pouvez maintenant utiliser senderAddress et messageBody comme vous le souhaitez
            smsList.add("Sender: $senderAddress")
            smsList.add("Message: $messageBody")

            // Nombre de SMS à examiner (10 au plus)
            var nombredelecturedesSMS=cursor.count
            var finalposiiton: Int = 0

            // This is the number of rows to examine, min(count, 10). With 4 messages it checks 4,
            // and with 25 it checks only the first 10 in the order the provider returns them.
            if (nombredelecturedesSMS < 10) {
                finalposiiton=nombredelecturedesSMS
            } else {
                finalposiiton=10
            }

            var startposition: Int = 1
            while ((validation == -1) && (startposition <= finalposiiton)) {
                // A match needs the sender to equal telephone and the body to equal hascode, both
                // compared after trimming.
                if ((senderAddress.trim() == telephone.trim()) && (hascode.trim() == messageBody.trim())) {
                    validation = 0
                }
                // When no next row exists, the last values are kept and compared again, which
                // cannot change the result.
                if (cursor.moveToNext()) {
                    senderAddress = cursor.getString(senderIndex) ?: ""
                    messageBody = cursor.getString(bodyIndex) ?: ""
                }
                startposition = startposition+1
            }
        }//fin de if sur curser null
        cursor?.close()
    }//fin de la fonction readsesMS

    //fonction d'envoi de SMS
    fun sendSMS(phoneNumber: String, message: String) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            // Permission non accordée, demander la permission à l'utilisateur
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.SEND_SMS), REQUEST_READ_SMS_PERMISSION)
            return
        }
        val smsManager = SmsManager.getDefault()


        // Créer un PendingIntent pour le suivi des attributs d'envoi et de réception
        val sentPI = PendingIntent.getBroadcast(this, 0, Intent("SMS_SENT"), PendingIntent.FLAG_IMMUTABLE)
        val deliveredPI = PendingIntent.getBroadcast(this, 0, Intent("SMS_DELIVERED"), PendingIntent.FLAG_IMMUTABLE)


        // Envoyer le SMS
        val parties = smsManager.divideMessage(message)
        if (parties.size > 1) smsManager.sendMultipartTextMessage(phoneNumber, null, parties, null, null)
        else smsManager.sendTextMessage(phoneNumber, null, message, null, null)
    }

    private suspend fun showToast(message: String) {
        Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * This returns true only for an HTTP 200 within the 3-second connect and read timeouts. Any
     * exception returns false. It blocks the calling thread, so it must not run on the main
     * thread.
     */
    fun testCOntactduServeur(urlString: String): Boolean {
        var isReachable = false
        try {
            val url = URL(urlString)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 3000
            connection.readTimeout = 3000

            val responseCode = connection.responseCode
            isReachable = responseCode == HttpURLConnection.HTTP_OK
        } catch (e: Exception) {
            // En cas d'erreur de connexion ou de requête
            // Vous pouvez également journaliser l'erreur si nécessaire
        }
        return isReachable
    } //fin de testCOntactduServeur

}
