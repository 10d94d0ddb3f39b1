package com.lorvemex.android.sdk

/**
 * The value of a Success that carries no data.
 */
public object Nothing
