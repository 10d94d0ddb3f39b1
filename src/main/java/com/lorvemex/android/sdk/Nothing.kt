package com.lorvemex.android.sdk

/**
 * The value of a Success that carries no data. Used bare or as Nothing.instance; both are the
 * same object.
 */
public object Nothing {
    @JvmStatic
    public val instance: Nothing
        get() = this
}
