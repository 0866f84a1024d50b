/*
 * Signs a user in with email and password through SignInScript, or lets them skip, create an
 * account or open the forgot-password page through MainActivity. A stored flag in the
 * "SignInState" preferences decides at start-up whether to jump straight to MainActivity. The
 * spinner sits in a nested object, as in account creation, and is shown just before the script
 * runs.
 */
package com.solnevio.affordablehousing.Activities

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.solnevio.affordablehousing.PHPScripts.SignInScript
import com.solnevio.affordablehousing.R

class LoginActivity : AppCompatActivity() {
    object staticated {
        var progressBar: ProgressBar? = null
    }
    var userId: EditText? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        userId = findViewById(R.id.userid)
        val password: EditText = findViewById(R.id.password)
        val loginBtn: Button = findViewById(R.id.loginButton)
        val createAcc: TextView = findViewById(R.id.createAccount)
        val skip: TextView = findViewById(R.id.skipsignin)
        val forgotPassword : TextView = findViewById(R.id.forgotpassword)
        val sharedPreferences: SharedPreferences = getSharedPreferences("SignInState", Context.MODE_PRIVATE)
        // Defaults to false when the key has never been written, so a first launch shows the login
        // form.
        val isLogin = sharedPreferences.getBoolean("isSignIn", false)
         staticated.progressBar = findViewById(R.id.progressBarLogin)
        // The activity is not finished here, so it stays on the back stack and the listeners below
        // are still set up.
        if (isLogin) {  //If the user is already signedIn...
            val loginIntent = Intent(this, MainActivity::class.java)
            startActivity(loginIntent)
        }
        loginBtn.setOnClickListener {
            // Checks run top-down and stop at the first empty field.
            when {
                TextUtils.isEmpty(userId?.text.toString()) -> userId?.error = "Enter email Id to Continue"
                TextUtils.isEmpty(password.text.toString()) -> password.error = "Enter password to Continue"
                else -> { //If all Fields are Entered and are not Empty
                    staticated.progressBar?.visibility = View.VISIBLE
                    val mSignInScript = SignInScript(this) //Create SignInScript object
                    // The email comes first, then the password.
                    val ss = arrayOf(userId?.text.toString(), password.text.toString())
                    mSignInScript.execute(*ss)//Execute SignIn Script and pass array of Strings
                }
            }
        }
        skip.setOnClickListener{
            val intent= Intent(this, MainActivity::class.java) //you want to go to MainActivity
            startActivity(intent)
        }
        createAcc.setOnClickListener {
            val intent=Intent(this, CreateAccountActivity::class.java)
            startActivity(intent)
        }
        forgotPassword.setOnClickListener {
            // Forgot password also goes to MainActivity, with the page address under the "link"
            // extra key.
            val intent = Intent(this, MainActivity::class.java); //you want to go to MainActivity
            intent.putExtra("link", "https://portal.example/webapp/mobileapp/forgotpassword.php") //Intent to MainActivity and pass a value with a key
            startActivity(intent)
        }
    }
    //On back, go back to MainActivity
    override fun onBackPressed() {
        // The default back handling runs first, then MainActivity is started, so MainActivity ends
        // up in front after back is pressed.
        super.onBackPressed()
        val i = Intent(this, MainActivity::class.java)
        startActivity(i)
    }
}
