/*
 * Stand-in for e-mail: this server sends no mail. Every message it would send (verification link,
 * password reset code, invitation notice) is written to the server's log as one line, easy to copy,
 * e.g. `MAIL to a@b.c: verify http://localhost:8080/auth/verify?token=...`, and is also kept in
 * [Mail.messages] so that tests running the server in-process can read it.
 */
package com.cynoro.stub

import java.util.concurrent.CopyOnWriteArrayList

internal class Mail {
    private val sent = CopyOnWriteArrayList<String>()

    /** Every message sent so far, oldest first. */
    val messages: List<String> get() = sent.toList()

    fun send(to: String, text: String) {
        val line = "MAIL to $to: $text"
        sent += line
        println(line)
    }
}
