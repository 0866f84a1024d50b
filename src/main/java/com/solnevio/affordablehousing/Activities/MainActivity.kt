/*
 * Shows a property-listing website inside a WebView and bridges it to native screens, system
 * downloads, file pickers and other apps. onCreate reads the saved sign-in state, builds the
 * bottom and top menus from it, configures the WebView and picks the first page: a link passed in
 * the launch intent, a session-start URL for signed-in users, or the home page. As pages load, the
 * WebViewClient matches substrings of each URL to hand login, sign-out, registration, WhatsApp and
 * call links to other activities or apps. It uses startedLink and oldLink to avoid opening a
 * handler twice and to return to the last in-app page. File uploads leave through
 * onShowFileChooser and come back through onActivityResult, joined by uploadMessage and
 * REQUEST_SELECT_FILE.
 */
package com.solnevio.affordablehousing.Activities

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.onesignal.OneSignal
import com.solnevio.affordablehousing.PHPScripts.UpdateToken
import com.solnevio.affordablehousing.R

import kotlin.system.exitProcess

class MainActivity : AppCompatActivity() {

    /**
     * Signed-in user id and sign-in flag, filled from the "SignInState" preferences in onCreate;
     * id defaults to 0 and is sent with the push token and the session URL.
     */
    var id = 0
    var isSignIn = false

    var wv: WebView?=null
    private var mUploadMessage: ValueCallback<Uri>? = null
    /**
     * Callback of the open file chooser request; it must be answered exactly once, so it is held
     * until onActivityResult or cancelled when a new request arrives.
     */
    var uploadMessage: ValueCallback<Array<Uri>>? = null
    var name = ""
    /**
     * Request code that pairs the startActivityForResult call in onShowFileChooser with the check
     * in onActivityResult.
     */
    val REQUEST_SELECT_FILE = 100
    private val FILECHOOSER_RESULTCODE = 1
    /**
     * Page the bottom navigation loads; items that don't set it reload whatever it last held.
     */
    var url = "https://portal-app.example/webapp/mobileapp/index.php"
    /**
     * Last in-app page that finished loading; WhatsApp and call links reload it so the WebView
     * doesn't stay on the external link.
     */
    var oldLink = "https://portal-app.example/webapp/mobileapp/index.php"
    // The page last started: its screen or app opened then, so it doesn't open again when the page finishes
    var startedLink: String? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val toolBar = findViewById<Toolbar>(R.id.my_toolbar)

        val searchTxt = findViewById<EditText>(R.id.searchProperty)
        val searchButton = findViewById<ImageView>(R.id.searchNow)
        val progressBar = findViewById<ProgressBar>(R.id.progressBarMain)

        val sharedPreff = getSharedPreferences("SignInState", Context.MODE_PRIVATE)
        isSignIn = sharedPreff.getBoolean("isSignIn", false)
        val bottomNavView = findViewById<BottomNavigationView>(R.id.bottomNavView)
        bottomNavView.setOnNavigationItemSelectedListener(listener)

        // The two bottom menus are chosen here once; the top menu makes the same choice in
        // onCreateOptionsMenu from the same isSignIn value.
        if (isSignIn) {
            bottomNavView.inflateMenu(R.menu.bottom_menulogin)
        } else {
            bottomNavView.inflateMenu(R.menu.bottom_menu)
        }

        setSupportActionBar(toolBar)

        wv = findViewById(R.id.webView)

        searchTxt.setImeActionLabel("Search", EditorInfo.IME_ACTION_SEARCH)
        // Search from the keyboard's action key, with the same checks as the search button: empty
        // or under 3 characters shows an error, otherwise for example "Oak Ridge" loads
        // index.php?submitsearch=true&search=Oak%20Ridge; returning true consumes the search
        // action.
        searchTxt.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val term = searchTxt.text.toString()

                if (TextUtils.isEmpty(term)){
                    searchTxt.error = "Enter property name to search"
                } else if (term.length < 3){
                    searchTxt.error = "Enter atleast 3 character to search properties"
                } else {
                    val newUrl = "https://portal-app.example/webapp/mobileapp/index.php?submitsearch=true&search=${Uri.encode(term)}"
                    wv!!.loadUrl(newUrl)
                }

                true
            }
            else{
                false
            }
        }
        val bundle = intent.extras

        // Missing preferences fall back to "empty" and 0, and those values would go into the
        // session URL unchanged.
        name = sharedPreff.getString("name", "empty")!!
        id = sharedPreff.getInt("id", 0)



        wv!!.settings.javaScriptEnabled = true
        wv!!.settings.useWideViewPort  = true
        wv!!.settings.allowContentAccess = true
        wv!!.settings.allowFileAccess = true
        wv!!.settings.allowFileAccessFromFileURLs = false
        wv!!.settings.allowUniversalAccessFromFileURLs = false
        wv!!.settings.setSupportZoom(true)
        wv!!.settings.setAppCacheEnabled(true)

        // Downloads go through the system DownloadManager rather than the WebView; the WebView's
        // cookies and user agent are forwarded so a download behind a login session is served the
        // same as the page.
        wv!!.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            val request = DownloadManager.Request(Uri.parse(url))

            request.setMimeType(mimetype)
            request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url))
            request.addRequestHeader("User-Agent", userAgent)
            request.setDescription("Downloading File...")
            request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype))
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // The file name is guessed from URL, Content-Disposition and MIME type, the same way
            // as the title, and saved in the public Downloads folder.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(
                    url, contentDisposition, mimetype
            ))

            val  dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager

            dm.enqueue(request)

            Toast.makeText(applicationContext, "Downloading File", Toast.LENGTH_LONG).show()

        }

        wv!!.setWebChromeClient(object : WebChromeClient() {
            override fun onShowFileChooser(
                mWebView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // A chooser still waiting is answered with null first, cancelling it before the
                // new callback replaces it.
                if (uploadMessage != null) {
                    uploadMessage!!.onReceiveValue(null)
                    uploadMessage = null
                }

                uploadMessage = filePathCallback
                val intent = fileChooserParams.createIntent()
                // If no app can handle the chooser intent the callback is dropped and false tells
                // the WebView no chooser was shown.
                return try {
                    startActivityForResult(intent, REQUEST_SELECT_FILE)
                    true
                } catch (e: ActivityNotFoundException) {
                    uploadMessage = null
                    Toast.makeText(this@MainActivity, "Cannot Open File Chooser", Toast.LENGTH_LONG).show()
                    false
                }
            }

            // Page alerts become Toasts; confirm() releases the waiting script and returning true
            // stops the WebView from showing its own dialog.
            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                Toast.makeText(this@MainActivity, message, Toast.LENGTH_LONG).show()
                result?.confirm()

                return true
            }

        })

        // Pages for login, sign-out, registration, WhatsApp and calls are handed to native screens or other apps
        wv!!.setWebViewClient(object : WebViewClient() {
            // Every link is loaded in this WebView instead of an outside browser; tel: and wa.me
            // links reach onPageStarted this way and are handed off there.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                view.loadUrl(url)

                return  true
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                startedLink = url

                // The spinner is shown for every page except the home page (checked
                // case-sensitively here); onPageFinished hides it again.
                if (!url!!.contains("index.php")){
                    progressBar.visibility = View.VISIBLE

                }

                // Branches match by substring and the first match wins, so a URL whose text
                // contains "wa.me" or "tel:" anywhere is treated as that kind of link.
                if (url.contains("logincustomer.php")){
                    val i = Intent(applicationContext, LoginActivity::class.java)
                    startActivity(i)
                    finish()
                } else if (url.contains("destroysession.php")){
                    val sharedPreference =  getSharedPreferences("SignInState", Context.MODE_PRIVATE)
                    sharedPreference.edit().putBoolean("isSignIn", false).apply()

                    Toast.makeText(this@MainActivity, "Sign out Successful", Toast.LENGTH_LONG).show()

                    startActivity(Intent(this@MainActivity, LoginActivity::class.java))

                } else if (url.contains("register.php")){
                    startActivity(Intent(this@MainActivity, CreateAccountActivity::class.java))
                } else if (url.contains("wa.me")){
                    val openWhatsapp = Intent(Intent.ACTION_VIEW)
                    openWhatsapp.data = Uri.parse(url)

                    startActivity(openWhatsapp)
                } else if (url.contains("tel:")){
                    val openCall = Intent(Intent.ACTION_VIEW)
                    openCall.data = Uri.parse(url)
                    startActivity(openCall)
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                progressBar.visibility = View.GONE

                // The home page check ignores case; finishing it records it as the return page and
                // shows the toolbar with search.
                if (url!!.contains("index.php", true)){
                    oldLink = url

                    toolBar.visibility = View.VISIBLE
                } else if (url.contains("destroysession.php")){
                    val sharedPreference =  getSharedPreferences("SignInState", Context.MODE_PRIVATE)
                    sharedPreference.edit().putBoolean("isSignIn", false).apply()

                    // Each handler below runs only when the finished URL differs from the one
                    // onPageStarted already acted on.
                    if (url != startedLink) Toast.makeText(this@MainActivity, "Sign out Successful", Toast.LENGTH_LONG).show()

                    if (url != startedLink) startActivity(Intent(this@MainActivity, LoginActivity::class.java))

                } else if (url.contains("logincustomer.php")){
                    val i = Intent(applicationContext, LoginActivity::class.java)
                    if (url != startedLink) startActivity(i)
                    // Login and registration pages end this activity even when no new screen is
                    // started here.
                    finish()
                } else if (url.contains("register.php")){
                    val i = Intent(applicationContext, CreateAccountActivity::class.java)
                    if (url != startedLink) startActivity(i)
                    finish()
                } else if (url.contains("wa.me")){
                    val openWhatsapp = Intent(Intent.ACTION_VIEW)
                    openWhatsapp.data = Uri.parse(url)

                    if (url != startedLink) startActivity(openWhatsapp)
                    // After handing a WhatsApp link to another app, the WebView goes back to the
                    // last in-app page.
                    wv!!.loadUrl(oldLink)
                } else if (url.contains("tel:")){
                    val openCall = Intent(Intent.ACTION_VIEW)
                    openCall.data = Uri.parse(url)
                    if (url != startedLink) startActivity(openCall)

                    wv!!.loadUrl(oldLink)
                }
                else {

                    // Any other page becomes the return page and hides the toolbar.
                    oldLink = url

                    toolBar.visibility = View.GONE
                }
            }

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                super.onReceivedHttpError(view, request, errorResponse)

                // Only failures of the main page send the user home; errors on images or scripts
                // inside a page are ignored.
                if (request?.isForMainFrame == true) wv!!.loadUrl("https://portal-app.example/webapp/mobileapp/index.php")
            }


        })

        // A "link" extra in the launch intent wins over sign-in state; it is loaded only if
        // non-empty and an http or https URL, else the home page loads.
        if (intent.extras != null){
            val link = bundle!!.getString("link", url)

            if (!TextUtils.isEmpty(link) && URLUtil.isNetworkUrl(link)){
                wv!!.loadUrl(link)
            } else {
                wv!!.loadUrl(url)
            }

        }
        else if (isSignIn){

            // The push player id and user id are sent to the server; any failure, including no
            // device state yet, is only logged so the page still loads.
            try {
                val playerId = OneSignal.getDeviceState()!!.userId

                UpdateToken(this).execute(playerId, "$id")
            } catch (e: Exception){
                e.printStackTrace()
            }

            // Opens the server session for the stored user, for example name "Ann Lee" and id 7
            // give startsession.php?name=Ann%20Lee&id=7.
            val startSessionUrl = "https://portal-app.example/webapp/mobileapp/AppScripts/startsession.php?name=" + Uri.encode(name) + "&id=" + id
            wv!!.loadUrl(startSessionUrl)

        } else {
            val loadUrl = "https://portal-app.example/webapp/mobileapp/index.php"

            wv!!.loadUrl(loadUrl)
        }

        searchButton.setOnClickListener {


            val term = searchTxt.text.toString()

            if (TextUtils.isEmpty(term)){
                searchTxt.error = "Enter property name to search"
            } else if (term.length < 3){
                searchTxt.error = "Enter atleast 3 character to search properties"
            } else {
                val newUrl = "https://portal-app.example/webapp/mobileapp/index.php?submitsearch=true&search=${Uri.encode(term)}"
                wv!!.loadUrl(newUrl)
            }

        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // From Lollipop on only REQUEST_SELECT_FILE results are used; parseResult turns the result
        // code and intent into an array of Uris, or null when the user cancels, and the callback
        // is cleared so the next chooser starts fresh.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode != REQUEST_SELECT_FILE) {
                return
            }
            if (uploadMessage == null) {
                return
            }
            uploadMessage!!.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent))
            uploadMessage = null
        } else if (requestCode == FILECHOOSER_RESULTCODE) {
            if (mUploadMessage == null) {
                return
            }
            // Older path: a single Uri only when the picker returned RESULT_OK with data,
            // otherwise null.
            val result = if (intent == null || resultCode != RESULT_OK) null else intent.data
            mUploadMessage?.onReceiveValue(result)
            mUploadMessage = null
        } else {
            Toast.makeText(this, "Failed to Upload Image", Toast.LENGTH_LONG).show()
        }
    }

    override fun onBackPressed() {

        // With no WebView history left, all activities in the task are closed and the process
        // ends.
        if (!wv!!.canGoBack()) {

            finishAffinity()

            exitProcess(0)

        } else {

            wv?.goBack() // This will lead us to the previous web-page/link.
        }
    }


    private fun launchWebView(url: String){
        wv?.loadUrl(url)
    }
    /**
     * Home, Orders and Past Projects set url before it is loaded; Login opens the login screen and
     * finishes, and the last url is still loaded afterwards. Returning true marks the item as
     * selected.
     */
    private val listener =
        BottomNavigationView.OnNavigationItemSelectedListener {

            when(it.itemId){
                R.id.navHome -> {
                    url = "https://portal-app.example/webapp/mobileapp/index.php"
                }

                R.id.navLogin -> {
                    startActivity(Intent(applicationContext, LoginActivity::class.java))
                    finish()
                }

                R.id.navOrders -> {
                    url = "https://portal-app.example/webapp/mobileapp/myorders.php"
                }
                R.id.navPastProjects -> {
                    url = "https://portal-app.example/webapp/mobileapp/past_properties.php"
                }
            }

            launchWebView(url)
            true
        }

    /**
     * Relies on isSignIn already read in onCreate; signed-in users get a menu that includes Log
     * Out and Change Password.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater

        if (isSignIn){
            inflater.inflate(R.menu.top_menu_login, menu)
        } else {
            inflater.inflate(R.menu.top_menu, menu)
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId){

            R.id.menuAboutUs -> {
                wv!!.loadUrl("https://portal-app.example/webapp/mobileapp/about_us.php")
                true
            }

            R.id.menuCP -> {
                wv!!.loadUrl("https://portal-app.example/webapp/mobileapp/changepassword.php")
                true
            }

            R.id.menuContactUs -> {
                wv!!.loadUrl("https://portal-app.example/webapp/mobileapp/contact_us.php")
                true
            }

            R.id.menuHome -> {
                wv!!.loadUrl("https://portal-app.example/webapp/mobileapp/index.php")
                true
            }

            // Log Out only clears the saved flag and moves to the login screen; no sign-out page
            // is loaded in the WebView here.
            R.id.menuLogOut -> {
                val sharedPreference =  getSharedPreferences("SignInState", Context.MODE_PRIVATE)
                sharedPreference.edit().putBoolean("isSignIn", false).apply()

                Toast.makeText(applicationContext, "Sign Out Successful", Toast.LENGTH_SHORT).show()

                startActivity(Intent(this, LoginActivity::class.java))

                finish()

                true
            }

            R.id.menuPastProjects -> {
                wv!!.loadUrl("https://portal-app.example/webapp/mobileapp/past_properties.php")
                true
            }

            else ->
                super.onOptionsItemSelected(item)
        }
    }

}
