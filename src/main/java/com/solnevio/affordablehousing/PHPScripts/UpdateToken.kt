/*
 * Sends two ids to the backend as a GET query string while a progress dialog is shown.
 * onPreExecute creates and shows the dialog, and doInBackground performs the request and returns
 * the first line of the reply. onPostExecute only dismisses the dialog, so the reply is logged but
 * otherwise unused. Callers pass oid and then the customer id to execute.
 */
package com.solnevio.affordablehousing.PHPScripts

import android.app.ProgressDialog
import android.content.Context
import android.os.AsyncTask
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URI
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection
import org.apache.http.client.methods.HttpGet
import org.apache.http.conn.scheme.Scheme
import org.apache.http.conn.scheme.SchemeRegistry
import org.apache.http.conn.ssl.SSLSocketFactory
import org.apache.http.conn.ssl.X509HostnameVerifier
import org.apache.http.impl.client.DefaultHttpClient
import org.apache.http.impl.conn.SingleClientConnManager

class UpdateToken(context: Context) : AsyncTask<String, Void, String>() {

    var context: Context? = context
    var dialog: ProgressDialog? = null
    var responseString: String = ""
    var oid:String = ""

    override fun onPreExecute() {

        // Needs a non-null context that can host a dialog; otherwise this throws on the UI thread
        // before the request starts.
        dialog = ProgressDialog(context!!)
        dialog!!.setMessage("Please Wait..")

        dialog?.show()

    }

    override fun doInBackground(vararg params: String?): String {


        //  create https connection to server

        val hostVerifier: X509HostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER
        val hc4 = DefaultHttpClient()
        val sr1 = SchemeRegistry()
        val sf1 = SSLSocketFactory.getSocketFactory()
        sf1.hostnameVerifier = hostVerifier
        sr1.register(Scheme("https", sf1, 443))
        val ccm = SingleClientConnManager(hc4.params, sr1)
        val http = DefaultHttpClient(ccm, hc4.params)
        HttpsURLConnection.setDefaultHostnameVerifier(hostVerifier)

        //encode the ids for converting them to correct string format

        oid = URLEncoder.encode(params[0].toString(), "UTF-8")
        val customerId = URLEncoder.encode(params[1].toString(), "UTF-8")



        //variables containing link to server and their values
        val BaseURL = "https://app-backend.example/webapp/mobileapp/AppScripts/updatetoken.php"
        // Both values are already URL-encoded, so an oid of "12 34" and an id of 5 give
        // oid=12+34&pid=5.
        val parameters = "oid=$oid&pid=$customerId"

        //create instance to get response from server
        return try {
            // Instantiate an HttpGet
            val httpGet = HttpGet()

            // set URL to send request to
            httpGet.uri = URI("$BaseURL?$parameters")


            // API call and getting response inside is stream
            val response = http.execute(httpGet)
            val entity = response.entity
            val `is` = entity.content

            // Only the first line of the body is read, and the use block closes the stream even if
            // reading throws.
            val s = `is`.use { BufferedReader(InputStreamReader(it)).readLine() }
            Log.e("Response",s)
            responseString = s.trim() // trim the string to remove spaces
            Log.e("Response",responseString)
            // Returns the untrimmed line, while responseString holds the trimmed copy.
            s


        } catch (e: Exception) {
            e.printStackTrace()
            // A missing entity or any I/O error lands here, and the exception message, or the text
            // null, becomes the result.
            val s = e.message.toString()
            Log.e("Response",s)
            s

        } finally {
            ccm.shutdown()
        }

    }


    override fun onPostExecute(result: String?) {

        // The dialog is dismissed whether the request succeeded or failed, since both paths return
        // a string.
        if(dialog != null)
        {
            dialog!!.dismiss()
        }


    }



}
