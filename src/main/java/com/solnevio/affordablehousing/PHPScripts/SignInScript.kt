/*
 * Signs a user in by posting the URL-encoded email and password to the backend on a background
 * thread, then acts on the reply on the UI thread. doInBackground keeps the trimmed body in
 * responseString, which onPostExecute inspects instead of its result argument. Text markers select
 * an error toast. Any other reply is parsed as JSON, saved to the SignInState preferences and to
 * ProfileData.customerprofile, and MainActivity is opened. Callers pass email and then password to
 * execute.
 */
package com.solnevio.affordablehousing.PHPScripts

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.AsyncTask
import android.util.Log
import android.view.View
import android.widget.Toast
import com.solnevio.affordablehousing.Activities.LoginActivity
import com.solnevio.affordablehousing.Activities.MainActivity
import com.solnevio.affordablehousing.HelperCLass.ProfileData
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
import org.json.JSONObject

class SignInScript(context: Context) : AsyncTask< String, Void, String>() {
    var context: Context? = context
    var progressDialog: ProgressDialog? = null
    /**
     * Written by the worker thread and read by onPostExecute; it stays empty if the reply had no
     * entity.
     */
    var responseString: String = ""

    override fun doInBackground(vararg params: String?): String {

        //  create https connection to server

        val hostVerifier: X509HostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER
        val hc4 = DefaultHttpClient()
        val sr1 = SchemeRegistry()
        val sf1 = SSLSocketFactory.getSocketFactory()
        sf1.hostnameVerifier = hostVerifier
        sr1.register(Scheme("https", sf1, 443))
        // Only https on port 443 is registered, and the finally block shuts this manager down
        // after each call.
        val ccm = SingleClientConnManager(hc4.params, sr1)
        val http = DefaultHttpClient(ccm, hc4.params)
        HttpsURLConnection.setDefaultHostnameVerifier(hostVerifier)

        //encode email and password for converting it to correct string format
        val email = URLEncoder.encode(params[0].toString(), "UTF-8")
        val password = URLEncoder.encode(params[1].toString(), "UTF-8")



        //variables containing link to server and their values
        val BaseURL = "https://app-backend.example/webapp/mobileapp/AppScripts/signin.php"
        val parameters = "email=" + email + "&password=" + password

        //make post call with the values in the form body for getting response from server
        return try {
            val httpPost = HttpPost(BaseURL)
            httpPost.entity = StringEntity(parameters)
            httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded")
            val response = http.execute(httpPost)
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
            // The exception message itself is kept here, so onPostExecute sends it to the JSON
            // branch. A message that is not a JSON object makes the parse throw and shows the
            // generic error toast. A null message becomes the text null.
            responseString = e.message.toString()
            Log.e("In Catch Response", responseString)
            //return error message in catch statement
            responseString
        } finally {
            ccm.shutdown()
        }
    }

    override fun onPostExecute(result: String?) {

         // Hides the progress bar held by LoginActivity's staticated object before any branch
         // runs.
         LoginActivity.staticated.progressBar?.setVisibility(View.GONE)


        // Replies are compared exactly after the trim, so a marker with different spelling or
        // casing falls through to JSON parsing.
        if (responseString == "Failed") {
            Toast.makeText(context, "Something Went Wrong", Toast.LENGTH_SHORT).show()
        } else if (responseString == "Wrong Credentials") {
            Toast.makeText(context, "No Customer Found With this Id or Credentials is Wrong", Toast.LENGTH_SHORT).show()
        }
        else if (responseString == "Not Approved") {
            Toast.makeText(context, "Account is yet Not Approved by Admin", Toast.LENGTH_SHORT).show()
        }

        else {
            try {

                //code for parsing string response to json object
                val jsonObject_response = JSONObject(responseString)

                //creating shared preference for current app session which will be used for signin status with username and id
                val preferences: SharedPreferences? = context?.getSharedPreferences("SignInState", Context.MODE_PRIVATE)
                val editor = preferences?.edit()
                // These three keys form the session record: the isSignIn flag, the display name
                // and the numeric id.
                editor?.putBoolean("isSignIn", true)?.apply()
                editor?.putString("name", jsonObject_response.getString("fullname"))?.apply()
                editor?.putInt("id", jsonObject_response.getInt("id"))?.apply()
                // Stores the whole parsed reply for other screens. It lives only in memory, unlike
                // the preference keys.
                ProfileData.customerprofile.profileData = jsonObject_response


                //signin success notification
                Toast.makeText(context, "Sign In Successful", Toast.LENGTH_LONG).show()

                //open main activity after sign in
                context?.startActivity(Intent(context, MainActivity::class.java))
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(context, "Something Went Wrong", Toast.LENGTH_SHORT).show()
            }
        }

    }


}
