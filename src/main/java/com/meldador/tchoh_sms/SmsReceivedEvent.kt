package com.meldador.tchoh_sms

/**
 * Classe représentant un événement de réception de SMS (sans dépendance Android)
 */
class SmsReceivedEvent(val sender: String, val messageBody: String)
