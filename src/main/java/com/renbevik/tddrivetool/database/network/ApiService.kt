/*
 * Fetches an OAuth client-credentials token with a form-encoded POST, then uses that token to
 * download a file for the given code and save it in app-private storage. getDdf queues the token
 * request, and its success listener pulls the token out of the response text and calls
 * downloadDdf, which queues an authorized GET. Both requests go through the shared VolleySingleton
 * queue, so the work runs asynchronously and results arrive in the listeners. Failures are only
 * logged, and nothing is reported back to the caller.
 */
package com.renbevik.tddrivetool.database.network

import android.content.Context
import android.net.Uri
import android.util.Log
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import java.io.File
import java.io.FileOutputStream

class ApiService(val context: Context) {
     fun getDdf(qipCode:String) {
        val url = "https://login.microsoftonline.com/TENANT_ID/oauth2/Token"

        val tokenRequest = object : StringRequest(
            Request.Method.POST,
            url,
            Response.Listener<String> {
                // The token is cut out by position: the text after the first '{', then the seventh
                // comma-separated field, then the part after its ':', then the piece between
                // quotes. For example, the field "access_token":"abc" splits on ':' to "abc" (with
                // its quotes), and splitting that on '"' gives ["", "abc", ""], so m[1] is abc.
                // This only works if the response keeps that field order; a shorter response
                // throws inside the listener.
                val j = it!!.split('{')
                val k = j[1].split(',')
                val l = k[6].split(':')
                val m = l[1].split('"')

                // Access token taken from the token response.
                val ddfToken = m[1]
                downloadDdf(ddfToken, qipCode)
            },
            Response.ErrorListener {
                Log.e("error : ", it.toString())
            }
        ) {
            // Set up the request parameters.
            override fun getParams(): MutableMap<String, String> {
                // These pairs are sent as the request body, encoded to match the content type set
                // below.
                return HashMap<String, String>().apply {
                    put("grant_type", "client_credentials")
                    put("client_id", "")
                    put("client_secret", "")
                    put("resource", "https://identity-service.example")
                }
            }

            // Body type to be set parameter
            override fun getBodyContentType(): String {
                return "application/x-www-form-urlencoded; charset=UTF-8"
            }
        }
        VolleySingleton.getInstance(context).addToRequestQueue(tokenRequest)
    }


    private fun downloadDdf(ddfToken: String, qipcode: String) {
        val url1 = "https://identity-service.example/api/ddf?qipcode=${Uri.encode(qipcode)}"
        val filename = "$qipcode"
        val downloadRequest = object : StringRequest(
            Request.Method.GET,
            url1,
            Response.Listener<String> { response ->
                context.getDir("", Context.MODE_PRIVATE).also {
                    File(it, filename).apply {
                        try {
                            // The response has already been decoded to a String, so what is
                            // written is that text re-encoded as UTF-8. The use block closes the
                            // stream even when the write throws.
                            FileOutputStream(this).use {
                                // Store downloaded DDF file.
                                it.write(response.toByteArray())
                            }
                        } catch (e: Exception) {
                            Log.e("Err in FileOutStream: ", e.toString())
                        }
                    }
                }
            },
            Response.ErrorListener {
                Log.e("Err in file download ", it.toString())
            }
        ) {
            // Sends the token from the first request as a Bearer credential.
            override fun getHeaders(): MutableMap<String, String> {
                return HashMap<String, String>().apply {
                    put("Authorization", "Bearer $ddfToken")
                }
            }
        }
        VolleySingleton.getInstance(context).addToRequestQueue(downloadRequest)
    }
}
