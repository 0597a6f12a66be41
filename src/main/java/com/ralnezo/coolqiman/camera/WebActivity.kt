/*
 * Shows a titled page in a WebView. The title and URL come from the launching intent's "key_title"
 * and "key_link" extras, and a mask view covers the page until loading finishes. The back arrow
 * only finishes the activity.
 */
package com.ralnezo.coolqiman.camera

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.ralnezo.coolqiman.R

class WebActivity : Activity() {

    private lateinit var title: String
    private lateinit var path: String
    private lateinit var rlMask: RelativeLayout
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        val bundle = intent.extras
        // Both extras are required: a missing bundle, or a missing or non-String value, throws
        // here and crashes onCreate.
        title = bundle!!.get("key_title") as String
        path = bundle.get("key_link") as String
        rlMask = findViewById(R.id.rl_mask_how_to)
        findViewById<TextView>(R.id.tv_navigation_bar_center).text = title
        findViewById<ImageView>(R.id.iv_navigation_bar_left).setOnClickListener {
            finish()
        }
        loadUrl()
    }

    private fun loadUrl() {
        val webView: WebView? = findViewById(R.id.wv_how_to)
        // If the layout has no such WebView, nothing loads and the mask stays visible.
        if (webView != null) {
            val webSettings = webView.settings
            //支持js
            webSettings.javaScriptEnabled = true
            webView.webChromeClient = WebChromeClient()
            webView.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean { //重写此方法表明点击网页里面的链接还是在当前的webview里跳转，不跳到浏览器那边
                    view.loadUrl(url)
                    return true
                }

                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    // Runs for every page that finishes loading, including links followed inside
                    // the view; hiding an already hidden mask changes nothing.
                    rlMask.visibility = View.GONE
                }
            }
            Log.w("devtag", "path =$path")
            webView.loadUrl(path)
        }
    }
}
