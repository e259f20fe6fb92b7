/*
 * Enumerates the legal pages; each path starts with a slash so it joins the slash-trimmed base
 * URL.
 */
package com.cynoro.client.core.data.legal

enum class LegalPage(val path: String, val title: String) {
    IMPRESSUM("/impressum", "Impressum"),
    PRIVACY("/privacy", "Privacy policy"),
    TERMS("/terms", "Terms"),
    WITHDRAWAL("/withdrawal", "Withdrawal"),
    REFUND("/refund", "Refund policy"),
}
