package com.lorvemex.android.sdk.callbacks

import com.lorvemex.android.sdk.Runtime.CodecHolder

/**
 * Wraps a CodecHolder so it can travel as one value.
 */
internal class BaseUrlLoaderHolder(val baseUrlLoader: CodecHolder)
