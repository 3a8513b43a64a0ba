/*
 * Obtains an OAuth client-credentials access token by posting a form to a token endpoint, then
 * sends it as a bearer token to fetch DDF text for a qip code. ddf makes the token request and
 * passes the token to downloadDdf, which saves the fetched text in the top-level ddfFileContent
 * and also returns it. Both endpoint URLs come from system properties, with built-in defaults. On
 * exceptions, ddf and ddfDownload return an empty string.
 */
package unnamed

import io.ktor.client.HttpClient
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.get
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import io.ktor.http.Parameters

/**
 * Holds the text from the last successful downloadDdf call; it stays empty until one succeeds.
 */
var ddfFileContent = ""

class DDFDownload {

    suspend fun ddf(qipCode: String): String {
        val tokenUri = System.getProperty("ddf.tokenUrl", "https://login.microsoftonline.com/TENANT_ID/oauth2/Token")
        val client = HttpClient()
        try {
            val text = client.submitForm<String>(
                url = tokenUri,
                formParameters = Parameters.build {
                    append("grant_type", "client_credentials")
                    append("client_id", "")
                    append("client_secret", "")
                    append("resource", "https://identity-service.example")
                }) {
                method = HttpMethod.Post
                body = FormDataContent(
                    Parameters.build {
                        append("grant_type", "client_credentials")
                        append("client_id", "")
                        append("client_secret", "")
                        append("resource", "https://identity-service.example")
                    })
            }
            // Pulls the access token out of the raw token response text
            val token = text.split('{')[1].split(',')[6].
            split(':')[1].split('"')[1]

            // Any exception from the token parsing above or from this download is printed, and ddf
            // then returns an empty string.
            return downloadDdf(token, qipCode)

        } catch (e: Exception) {
            print(e.message)
        } finally {
            client.close()
        }
        return ""
    }

    suspend fun downloadDdf(token: String, qipCode: String): String {
        // The qip code is added as the qipcode query parameter to the configured or default base
        // URL.
        val ddfKETUri = System.getProperty("ddf.url", "https://identity-service.example/api/ddf") + "?qipcode=$qipCode"

        val client = HttpClient()
        // use closes this client after the request, even if the request throws.
        val ddfContent = client.use { it.get<String>(ddfKETUri) {
            url(ddfKETUri)
            method = HttpMethod.Get
            headers.append("Authorization", "Bearer $token")
        } }
        ddfFileContent = ddfContent
        return ddfContent
    }
}

/**
 * Returns ddf's result, or an empty string if an exception escapes it.
 */
suspend fun ddfDownload(qipCode: String): String{
    try {
        val ddfDownload = DDFDownload()
       return  ddfDownload.ddf(qipCode)
    }
    catch (e:Exception){

    }
    return ""
}
