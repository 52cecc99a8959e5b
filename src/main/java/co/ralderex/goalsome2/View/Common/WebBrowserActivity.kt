package co.ralderex.goalsome2.View.Common

import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import co.ralderex.goalsome2.Model.Service.InsuranceService
import co.ralderex.goalsome2.R

class WebBrowserActivity : BaseActivity() {

    companion object {
        /**
         * Holds the most recently created instance while it lives: assigned in onCreate, cleared
         * when that instance is destroyed.
         */
        var INSTANCE: WebBrowserActivity? = null
    }

    private lateinit var startUrl: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        INSTANCE = this
        setContentView(R.layout.activity_web_browser)

        this.startUrl = intent.getStringExtra("URL")
        // Placeholder title, shown until onReceivedTitle supplies the page's own title.
        findViewById<TopNavigationBar>(R.id.navigationBar).configureTitle("加载中..")
        findViewById<TopNavigationBar>(R.id.navigationBar).hideCompleteBtn()
        findViewById<TopNavigationBar>(R.id.navigationBar).showBackBtn()
        findViewById<TopNavigationBar>(R.id.navigationBar).setOnBarButtonClickedListener(this)

        // Runs after setContentView because initWebview looks up the WebView in the inflated
        // layout.
        initWebview(startUrl)
    }

    private val webViewClient = object : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
        }

        override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
            return super.shouldInterceptRequest(view, request)
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            if(handleUrl(url)){
                return true
            }
            return super.shouldOverrideUrlLoading(view, url)
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // With a null request the expression becomes the text "null". That fails the scheme
            // check and falls through to the default handling.
            if(handleUrl(request?.url.toString())){
                return true
            }
            return super.shouldOverrideUrlLoading(view, request)
        }
    }

    private val webChromeClient = object : WebChromeClient() {
        override fun onReceivedTitle(view: WebView?, title: String?) {
            super.onReceivedTitle(view, title)

            // Null titles are ignored, so the bar keeps its previous text.
            if (title != null) {
                findViewById<TopNavigationBar>(R.id.navigationBar).configureTitle(title)
            }
        }
    }

    private fun initWebview(url: String) {
        val settings = findViewById<WebView>(R.id.webview).settings
        settings.javaScriptEnabled = true
        settings.setSupportZoom(false)

        findViewById<WebView>(R.id.webview).webViewClient = webViewClient
        findViewById<WebView>(R.id.webview).webChromeClient = webChromeClient

        // The clients are attached before loadUrl, so the first navigation already goes through
        // them.
        findViewById<WebView>(R.id.webview).loadUrl(url)
    }

    /// ======================================
    //  Helpers
    /// ======================================
    private fun handleUrl(url: String?): Boolean {
        if(url != null && url.startsWith("goalsome://")){

            InsuranceService.handleGoalsomeUri(this, url)
            return true
        }
        return false
    }

    /// ======================================
    //  lifeCycle
    /// ======================================
    override fun onResume() {
        super.onResume()
        // Forwarding the activity lifecycle lets the WebView pause and resume its own processing,
        // such as animations, together with the screen.
        findViewById<WebView>(R.id.webview).onResume()
    }

    override fun onPause() {
        super.onPause()
        findViewById<WebView>(R.id.webview).onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // After destroy the WebView must not be used again.
        findViewById<WebView>(R.id.webview).destroy()
        if (INSTANCE === this) INSTANCE = null
    }

}
