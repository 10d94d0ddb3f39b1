package com.lorvemex.android.sdk.callbacks

/**
 * Wraps a BaseUrlLoaderHolder, the hook record that checkHooks reads.
 */
class WebViewHolder(val webView: BaseUrlLoaderHolder)
