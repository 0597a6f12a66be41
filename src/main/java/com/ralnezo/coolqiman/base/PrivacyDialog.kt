/*
 * Builds a privacy-consent AlertDialog from a custom layout whose body text carries two clickable
 * blue passages that open the user agreement and privacy detail screens through OtherUtil. The
 * dialog is created once in the constructor. Callers then configure it with
 * setCanceledOnTouchOutside, setCancelable and setOnDialogClickListener, and call showDialog. The
 * cancel and agree buttons only forward to the registered PrivacyDialogOnClick, so dismissing is
 * left to that listener.
 */
package com.ralnezo.coolqiman.base

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.ralnezo.coolqiman.R

/**
 * The context must be an AppCompatActivity, because init casts it and the link clicks pass it to
 * OtherUtil; any other Context throws ClassCastException during construction.
 */
class PrivacyDialog(context: Context) {
    /**
     * Remembered so showDialog can apply it again after the dialog is shown; it defaults to true.
     */
    private var isCanceledOnTouchOutside = true
    var baseActivity: AppCompatActivity
     var context: Context
     var alertDialog: AlertDialog? = null
     /**
      * Stays null until setOnDialogClickListener is called; while null, the two buttons do nothing
      * and the dialog stays open.
      */
     var privacyDialogOnClick: PrivacyDialogOnClick? = null

    init {
        this.context = context
        baseActivity = context as AppCompatActivity
        initView()
    }

    private fun initView() {
        val builder = AlertDialog.Builder(context)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_privacy, null)
        val tvContent = view.findViewById<TextView>(R.id.tv_content)
        setTextView(tvContent)
        view.findViewById<View>(R.id.tv_btn_cancel).setOnClickListener {
            privacyDialogOnClick?.cancel() }
        view.findViewById<View>(R.id.tv_btn_agree).setOnClickListener{
            privacyDialogOnClick?.agree() }
        builder.setView(view)
        alertDialog = builder.create()
        // Replaces the default dialog window background with a transparent one, so only what the
        // inflated layout draws is visible.
        alertDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    fun setOnDialogClickListener(privacyDialogOnClick: PrivacyDialogOnClick?) {
        this.privacyDialogOnClick = privacyDialogOnClick
    }

    interface PrivacyDialogOnClick {
        fun cancel()
        fun agree()
    }

    private fun setTextView(textView: TextView) {
        val span = SpannableStringBuilder()
        span.append("感谢您对我们软件的支持！我们非常重视您的隐私和个人信息保护。您使用前，请您认真阅读《用户协议》和《隐私政策》的全部条款，点击“同意”表示您已经全部清楚并接受各条款。")
        val clickableSpan1: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                OtherUtil.startRegisterProtocol(baseActivity)
            }
        }
        // The clickable and color spans use fixed character offsets (41 to 47, 48 to 54) into the
        // text above, so any edit to that text must move these offsets with it.
        span.setSpan(clickableSpan1, 41, 47, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val clickableSpan2: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                OtherUtil.startPrivacyDetail(baseActivity)
            }
        }
        span.setSpan(clickableSpan2, 48, 54, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        textView.text = span
        // Both passages get the same color but need separate span objects, because one span
        // instance can be attached to only one range.
        val spanColor1 = ForegroundColorSpan(Color.parseColor("#0000FF"))
        val spanColor2 = ForegroundColorSpan(Color.parseColor("#0000FF"))
        span.setSpan(spanColor1, 41, 47, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        span.setSpan(spanColor2, 48, 54, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Without LinkMovementMethod, taps on the text are not routed to the ClickableSpans and
        // the links do nothing.
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.text = span
    }

    fun setCanceledOnTouchOutside(cancel: Boolean) {
        isCanceledOnTouchOutside = cancel
        if (alertDialog != null) {
            alertDialog!!.setCanceledOnTouchOutside(cancel)
        }
    }

    /**
     * The window attributes are changed after show(), and the dialog is sized to 80% of the screen
     * width in pixels. For example, 1080 px gives (1080 * 0.80).toInt() = 864 px.
     */
    fun showDialog() {
        if (alertDialog != null) {
            alertDialog!!.show()
        }
        val width: Int = context.resources.displayMetrics.widthPixels

        val params = alertDialog!!.window!!.attributes
        params.width = (width * 0.80).toInt()
        if (alertDialog != null) {
            alertDialog!!.setCanceledOnTouchOutside(isCanceledOnTouchOutside)
        }
        if (alertDialog != null) {
            alertDialog!!.window?.attributes = params
        }
    }

    /**
     * Unlike setCanceledOnTouchOutside, this value is not stored, so it is applied directly to the
     * dialog created in init.
     */
    fun setCancelable(cancel: Boolean) {
        if (alertDialog != null) {
            alertDialog!!.setCancelable(cancel)
        }
    }

    fun dismiss() {
        alertDialog?.dismiss()
    }

}
