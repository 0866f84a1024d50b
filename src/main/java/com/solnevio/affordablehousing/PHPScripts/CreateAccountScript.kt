/*
 * Registers a new account by posting four form fields to the backend on a background thread, then
 * reports the outcome on the UI thread. doInBackground builds a single-connection HTTPS client,
 * URL-encodes the fields into a form body and stores the trimmed reply in responseString.
 * onPostExecute reads that field rather than its argument, hides the progress bar held by
 * CreateAccountActivity and picks a toast by matching the reply text. Callers pass fullname,
 * email, password and contact to execute, in that order.
 */
package com.solnevio.affordablehousing.PHPScripts

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.util.Log
import android.view.View
import android.widget.Toast
import com.solnevio.affordablehousing.Activities.CreateAccountActivity
import com.solnevio.affordablehousing.Activities.LoginActivity
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection
import org.apache.http.client.methods.HttpPost
import org.apache.http.conn.scheme.Scheme
import org.apache.http.conn.scheme.SchemeRegistry
import org.apache.http.conn.ssl.SSLSocketFactory
import org.apache.http.conn.ssl.X509HostnameVerifier
import org.apache.http.entity.StringEntity
import org.apache.http.impl.client.DefaultHttpClient
import org.apache.http.impl.conn.SingleClientConnManager
import org.apache.http.util.EntityUtils

class CreateAccountScript(context: Context) : AsyncTask<String, Void, String>() {
    var context: Context? = context
    var progressDialog: ProgressDialog? = null
    /**
     * Shared between the two phases: it is written on the worker thread and read in onPostExecute
     * after the task finishes.
     */
    var responseString: String = ""

    override fun doInBackground(vararg params: String?): String {

        // create http

        val hostVerifier: X509HostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER
        val hc4 = DefaultHttpClient()
        val sr1 = SchemeRegistry()
        val sf1 = SSLSocketFactory.getSocketFactory()
        sf1.hostnameVerifier = hostVerifier
        sr1.register(Scheme("https", sf1, 443))
        // The registry knows only https on port 443, and the finally block shuts this manager down
        // to release its single connection after each call.
        val ccm = SingleClientConnManager(hc4.params, sr1)
        val http = DefaultHttpClient(ccm, hc4.params)
        HttpsURLConnection.setDefaultHostnameVerifier(hostVerifier)

        //encode the account fields for converting them to correct string format
        val fullname = URLEncoder.encode(params[0].toString(), "UTF-8")
        val email = URLEncoder.encode(params[1].toString(), "UTF-8")
        val password = URLEncoder.encode(params[2].toString(), "UTF-8")
        val contact = URLEncoder.encode(params[3].toString(), "UTF-8")

        //variables containing link to server and their values
        val BaseURL = "https://app-backend.example/webapp/mobileapp/AppScripts/createaccount.php"
        // Keys must match the backend's field names, and the fourth value goes under contact1.
        // Example: a fullname of "A B" is encoded to A+B before it is joined in.
        val parameters = "fullname=" + fullname + "&email=" + email + "&password=" + password + "&contact1=" + contact

        //make post call with the values in the form body for getting response from server
        return try {
            val httpPost = HttpPost(BaseURL)
            httpPost.entity = StringEntity(parameters)
            httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded")
            val response = http.execute(httpPost)
            // With no entity, responseString keeps its initial empty value, and that empty value
            // is what gets returned.
            if (response.entity != null) {
                val resEntity = response.entity
                responseString = EntityUtils.toString(resEntity)
                responseString = responseString.trim() // trim the string to remove spaces
            } else {
                Log.e("Checking Entity", "Null Entity")
            }
            Log.e("In Try Response", responseString)
            responseString
        } catch (e: Exception) {
            e.printStackTrace()
            responseString = e.message.toString()
            Log.e("In Catch Response", responseString)
            //a failed call is answered as the backend's "Failed"
            responseString = "Failed"
            responseString
        } finally {
            ccm.shutdown()
        }
    }

    override fun onPostExecute(result: String?) {

        CreateAccountActivity.staticated.progressBar?.setVisibility(View.GONE)

        // The trimmed reply is compared exactly. Any reply other than the two markers, an empty
        // body included, is treated as a created account and opens the login screen.
        if (responseString == "Failed") {
            Toast.makeText(context, "Something Went Wrong", Toast.LENGTH_SHORT).show()
        } else if (responseString == "Email Exists") {
            Toast.makeText(context, "Email ID is already registered.", Toast.LENGTH_SHORT).show()
        } else {
            try {
                Toast.makeText(context, "Account created successfully", Toast.LENGTH_LONG).show()
                // Any exception from showing the toast or launching LoginActivity is caught and
                // printed, so the task ends without crashing.
                context?.startActivity(Intent(context,LoginActivity::class.java))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


}
