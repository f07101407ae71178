package com.jallalor.paybybanksdk.core.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * HMAC SHA-512 signature utilities.
 */
object SignatureUtils {

    private const val TIMESTAMP_FORMAT = "yyyyMMddHHmmssSSS"
    private const val HMAC_SHA512 = "HmacSHA512"

    /**
     * Generates an HMAC SHA-512 signature.
     *
     * Signature format:
     * 1. String data = TIMESTAMP + ":" + requestBody
     * 2. Signature = HMAC_SHA512_Hex_lowercase(String data, SECRET_TOKEN)
     *
     * @param timestamp The timestamp string
     * @param requestBody The request body as a string
     * @param secretToken The secret token used as HMAC key
     * @return Lowercase hexadecimal signature string
     */
    fun generateSignature(
        timestamp: String,
        requestBody: String,
        secretToken: String
    ): String {
        // Step 1: Create String data
        val stringData = "$timestamp:$requestBody"

        // Step 2: Generate HMAC SHA-512
        val mac = Mac.getInstance(HMAC_SHA512)
        val secretKeySpec = SecretKeySpec(
            secretToken.toByteArray(Charsets.UTF_8),
            HMAC_SHA512
        )
        mac.init(secretKeySpec)

        // SHA-512 always yields 64 bytes, so the hex signature is always 128 characters. Key and
        // data are both encoded as UTF-8, not the platform default charset.
        val hashBytes = mac.doFinal(stringData.toByteArray(Charsets.UTF_8))

        // Step 3: Convert to lowercase hexadecimal
        return hashBytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Generates a timestamp in the format yyyyMMddHHmmssSSS
     *
     * @return Formatted timestamp string
     */
    fun generateTimestamp(): String {
        // SimpleDateFormat is not thread-safe, so each call builds its own. Locale.US keeps the
        // digits ASCII. The time is in the device's default time zone.
        val dateFormat = SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US)
        return dateFormat.format(Date())
    }
}
