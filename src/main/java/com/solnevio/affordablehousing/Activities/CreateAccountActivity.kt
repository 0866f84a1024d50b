/*
 * Collects sign-up details, checks them in a fixed order, and on success shows a spinner and
 * passes the four values to CreateAccountScript. The sign-in link only opens LoginActivity. The
 * progress bar is held in a nested object, so code without this activity instance can reach it.
 */
package com.solnevio.affordablehousing.Activities

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.solnevio.affordablehousing.PHPScripts.CreateAccountScript
import com.solnevio.affordablehousing.R

class CreateAccountActivity : AppCompatActivity() {
    /**
     * Holds one ProgressBar reference for the whole process, and each onCreate overwrites it with
     * the newly inflated view.
     */
    object staticated {
        var progressBar: ProgressBar? = null
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.createaccount_activity)
        val password: EditText = findViewById(R.id.newpassword)
        val fullName: EditText? = findViewById(R.id.fullname)
        val emailId: EditText = findViewById(R.id.emailID)
        val contact: EditText = findViewById(R.id.contact1)
        val signIn: TextView = findViewById(R.id.signInButton)
        val create : Button= findViewById(R.id.createAccountNow)
        staticated.progressBar = findViewById(R.id.progressBarCreateAccount)
        signIn.setOnClickListener {
            val intent=Intent(this, LoginActivity::class.java)
            startActivity(intent)
        }
        create.setOnClickListener {
            // Only the first failing check sets an error, so the user sees one message per tap.
            when {
                TextUtils.isEmpty(fullName?.text.toString()) -> fullName?.error = "Enter fullname to continue"
                TextUtils.isEmpty(emailId.text.toString()) -> emailId.error = "Enter email ID to continue"
                TextUtils.isEmpty(password.text.toString()) -> password.error = "Enter password to continue"
                // Contact is optional: an empty field passes, but 1 to 8 characters fails, so
                // "12345678" is rejected and "123456789" is accepted.
                contact.text.toString().isNotEmpty() && contact.text.toString().length < 9-> contact.error = "Enter correct contact no. to continue"
                else -> {
                    staticated.progressBar?.visibility = View.VISIBLE
                    val mCreateAccountScript = CreateAccountScript(this) //Create Account Script File Passing Context
                    // The order is full name, email, password, contact, and the script receives
                    // the values in this order.
                    val ss = arrayOf(fullName?.text.toString(), emailId.text.toString(), password.text.toString(),contact.text.toString())
                    mCreateAccountScript.execute(*ss)
                }
            }
        }
    }
}
