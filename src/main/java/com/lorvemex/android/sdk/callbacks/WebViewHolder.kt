/*
 * Holds one BaseUrlLoaderHolder, the hook record WebViewHooker returns.
 */
package com.lorvemex.android.sdk.callbacks

internal class WebViewHolder(val hook: BaseUrlLoaderHolder)
