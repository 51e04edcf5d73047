/*
 * Holds an email's recipients, subject and body; the SerializedName keys tell Gson which JSON
 * fields map to each property.
 */
package com.vellalor.flutter.open_mail

import com.google.gson.annotations.SerializedName

data class EmailContent(
    @SerializedName("to") val to: List<String>,
    @SerializedName("cc") val cc: List<String>,
    @SerializedName("bcc") val bcc: List<String>,
    @SerializedName("subject") val subject: String,
    @SerializedName("body") val body: String
)
