package com.zalroria.epubreader

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * The reader's page view, as activity_book_view and its binding name it.
 */
class ProgressWebView(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs)
