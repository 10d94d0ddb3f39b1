/*
 * Sealed success-or-failure type; callers branch with an exhaustive when, reading value on Success
 * and error on Failure.
 */
package com.lorvemex.android.sdk

public sealed class Result <out TypeContent, out TypeError> {
    public class Success <out TypeContent, out TypeError> (public val value:TypeContent) : Result <TypeContent, TypeError> () {
    };
    public class Failure <out TypeContent, out TypeError> (public val error:TypeError) : Result <TypeContent, TypeError> () {
    };
}
