/*
 * Inserts jsSource inside a new script element right after <head> or <html>, else before the first
 * <script>, else at the very start; an empty jsSource leaves the HTML unchanged.
 */
package com.lorvemex.android.sdk.callbacks

class ScriptInjector(private val jsSource: String) {
    fun injectInto(htmlString: String): String {
        if (jsSource.isEmpty()) return htmlString
        var insertion = htmlString.indexOf("<head>")
        if (insertion == -1) insertion = htmlString.indexOf("<html>")
        if (insertion == -1) {
            insertion = htmlString.indexOf("<script>")
            if (insertion == -1) insertion = 0
        } else {
            // Skips the six characters of <head> or <html>.
            insertion += 6
        }
        return htmlString.take(insertion) + "\n<script>\n${jsSource}\n</script>\n" + htmlString.takeLast(htmlString.length - insertion)
    }
}
