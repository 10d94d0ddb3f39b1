package com.lorvemex.android.sdk.callbacks

import com.lorvemex.android.sdk.Runtime.HookRecord

/**
 * Wraps a HookRecord so it can travel as one value.
 */
internal class BaseUrlLoaderHolder(val baseUrlLoader: HookRecord)
