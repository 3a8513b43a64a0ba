/*
 * Turns a protected text stream into bytes. ddfConverter takes the first line as a version string,
 * joins all remaining lines with no separators and hands the text on. getOriginalContent sends
 * every version to getOriginalCode06. That method counts the 'I', 'a' and 'n' characters, cuts the
 * count's decimal digits out of the text at the offset equal to the count, and Base64-decodes what
 * is left.
 */
package com.renbevik.ddfparserlibrary

import android.util.Base64
import android.util.Log
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

class DDFDecryptor {
    private val TAG = DDFDecryptor::class.java.simpleName

    @Throws(IOException::class)
    fun ddfConverter(inputStream: InputStream) : ByteArray {
        val reader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8))
        val builder : StringBuilder = StringBuilder()
        // use closes the reader, and with it the stream, even when decoding throws.
        reader.use {
            val codeVersion = reader.readLine()
            Log.d(TAG, "codeVersion: $codeVersion")

            // Starts empty rather than null so the loop runs; the first append adds nothing.
            var line : String? = ""
            while (line != null) {
                builder.append(line)
                line = reader.readLine()
            }

            Log.d(TAG, "content: ${builder.length}")

            Log.d(TAG, "Calling getOriginalContent()")

            return getOriginalContent(builder, codeVersion)
        }
    }

    private fun getOriginalContent(protectedContent : StringBuilder, codeVersion: String) : ByteArray {
        Log.d(TAG, "Calling getOriginalCode06()")
        return getOriginalCode06(protectedContent)
    }

    private fun getOriginalCode05(protectedXMLContent : StringBuilder) : ByteArray {
        var count : Int = 0
        while (count < protectedXMLContent.length) {
            if (protectedXMLContent[count] == 'I' || protectedXMLContent[count] == 'a' || protectedXMLContent[count] == 'n'){
                count++
            }
        }

        val subXML = protectedXMLContent.substring(0, count)
        val subXML2 = protectedXMLContent.substring((subXML.length + count.toString().length))

        val unprotectedContent = subXML.plus(subXML2)

        return unprotectedContent.toByteArray()
    }

    // The number of 'I', 'a' and 'n' characters is inserted as decimal digits at that position; strip it and decode the rest
    private fun getOriginalCode06(protectedXMLContent : StringBuilder) : ByteArray {
        Log.d(TAG, "protectedXMLContent-> count = ${protectedXMLContent.length}")
        var count_s : Int = 0
        for (i in 0 until protectedXMLContent.length){
            if (protectedXMLContent[i] == 'I' || protectedXMLContent[i] == 'a' || protectedXMLContent[i] == 'n'){
                count_s++
            }
        }
        Log.d(TAG, "checkNum: $count_s")

        // For a count of 12, characters 0–11 are kept, the two digits at 12–13 are dropped and the
        // rest is appended.
        val subXML = protectedXMLContent.substring(0, count_s)
        // Throws StringIndexOutOfBoundsException when the count plus its digit count exceeds the
        // text length.
        val subXML2 = protectedXMLContent.substring((subXML.length + count_s.toString().length))

        val protectedContent = subXML.plus(subXML2)

        Log.d(TAG, "protectedContent: $protectedContent")

        // Invalid Base64 makes decode throw IllegalArgumentException.
        return Base64.decode(protectedContent, Base64.DEFAULT)
    }
}
