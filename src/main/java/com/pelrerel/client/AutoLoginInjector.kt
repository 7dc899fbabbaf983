/*
 * Turns a server-supplied JSON bundle into WebView state. Cookies go through the process-wide
 * CookieManager. localStorage entries and login form values are written by building JavaScript and
 * running it with evaluateJavascript. Every string placed in a script first passes through
 * JSONObject.quote, so it lands as a single JS string literal. applyLocalStorage writes every
 * entry blindly, while ensureLocalStorage compares first and reports through a callback how many
 * keys it changed. Script-based writes act on whatever page, and so whatever origin, the WebView
 * currently holds.
 */
package com.pelrerel.client

import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebView
import org.json.JSONObject

private const val TAG = "AutoLoginInjector"

/**
 * Applies server-provided auto-login assets (cookies, localStorage entries, login form fill)
 * to a WebView.
 */
object AutoLoginInjector {

    /**
     * Stores auto-login cookies for the target URL so they're attached to outbound requests.
     */
    fun applyCookies(url: String, cookies: List<String>) {
        // An empty list returns before touching CookieManager, so there is no accept-flag change
        // and no flush.
        if (cookies.isEmpty()) return
        val cm = CookieManager.getInstance()
        // setCookie only stores cookies while accepting is on, and this flag applies to the whole
        // process.
        cm.setAcceptCookie(true)
        for (c in cookies) cm.setCookie(url, c)
        // flush persists the in-memory cookie store, so the cookies survive an app restart.
        cm.flush()
        Log.i(TAG, "Applied ${cookies.size} auto-login cookie(s) for $url")
    }

    /** Writes the localStorage bundle into the page. */
    fun applyLocalStorage(webView: WebView, content: JSONObject) {
        // A missing or non-object "localStorage" entry means there is nothing to write.
        val ls = content.optJSONObject("localStorage") ?: return
        if (ls.length() == 0) return
        val sb = StringBuilder()
        val it = ls.keys()
        while (it.hasNext()) {
            val k = it.next()
            // optString converts non-string values to their text, e.g. 5 becomes "5", which suits
            // localStorage since it only stores strings.
            val v = ls.optString(k, null) ?: continue
            // Quoting turns each key and value into an escaped JS literal, e.g. a"b is emitted as
            // "a\"b".
            sb.append("window.localStorage.setItem(").append(JSONObject.quote(k)).append(", ")
                .append(JSONObject.quote(v)).append(");\n")
        }
        if (sb.isEmpty()) return
        // The statements run inside one function call, and the script's result is ignored.
        webView.evaluateJavascript("(function() {\n$sb})();") { }
        // The logged count is ls.length(), so it includes any entries skipped by the continue
        // above.
        Log.i(TAG, "Applied ${ls.length()} auto-login localStorage key(s)")
    }

    /**
     * Compares the page's current localStorage against the expected bundle and only re-applies
     * keys that are missing or different. Reports back the count of keys repaired.
     */
    fun ensureLocalStorage(
        webView: WebView,
        content: JSONObject,
        onWritten: (count: Int) -> Unit,
    ) {
        // The callback still fires with 0 on these early exits, so a caller waiting on it gets an
        // answer.
        val ls = content.optJSONObject("localStorage") ?: return onWritten(0)
        if (ls.length() == 0) return onWritten(0)

        // Only string values are copied into a fresh object, whose toString is then embedded as a
        // JS object literal.
        val pairs = JSONObject()
        val it = ls.keys()
        while (it.hasNext()) {
            val k = it.next()
            val v = ls.optString(k, null) ?: continue
            pairs.put(k, v)
        }

        // !== rewrites a key when it is absent (getItem gives null) or holds different text. If
        // localStorage throws, the loop stops and the count so far is returned.
        val js = """
            (function() {
                var pairs = ${pairs};
                var n = 0;
                try {
                    for (var k in pairs) {
                        if (window.localStorage.getItem(k) !== pairs[k]) {
                            window.localStorage.setItem(k, pairs[k]);
                            n++;
                        }
                    }
                } catch (e) {}
                return n;
            })();
        """.trimIndent()
        webView.evaluateJavascript(js) { result ->
            val count = result?.trim('"')?.toIntOrNull() ?: 0
            if (count > 0) Log.i(TAG, "Repaired $count missing/different auto-login localStorage key(s)")
            onWritten(count)
        }
    }

    /**
     * Attempts to fill + submit a login form headlessly using the configured CSS selectors.
     * Each input assignment fires `input` and `change` events so the page picks up the value
     * before the form is submitted. Best-effort.
     */
    fun fillLoginForm(webView: WebView, content: JSONObject) {
        // Both selectors and both credentials are required. Without a submit selector the form is
        // filled but not submitted.
        val usernameSel = optNullableString(content, "usernameSelector") ?: return
        val passwordSel = optNullableString(content, "passwordSelector") ?: return
        val submitSel = optNullableString(content, "submitSelector")
        val username = optNullableString(content, "username") ?: return
        val password = optNullableString(content, "password") ?: return
        if (usernameSel.isEmpty() || passwordSel.isEmpty()) return

        val u = JSONObject.quote(usernameSel)
        val p = JSONObject.quote(passwordSel)
        val user = JSONObject.quote(username)
        val pass = JSONObject.quote(password)
        val sub = if (!submitSel.isNullOrEmpty()) JSONObject.quote(submitSel) else null

        // The value goes through the prototype's value setter when one exists, else a plain
        // assignment. input and change bubble so ancestor listeners see them. If either field is
        // not found, nothing is touched.
        val js = """
            (function() {
                var u = document.querySelector($u);
                var p = document.querySelector($p);
                if (!u || !p) return;
                function setNativeValue(el, value) {
                    var proto = Object.getPrototypeOf(el);
                    var desc = Object.getOwnPropertyDescriptor(proto, 'value');
                    if (desc && desc.set) { desc.set.call(el, value); } else { el.value = value; }
                    el.dispatchEvent(new Event('input', { bubbles: true }));
                    el.dispatchEvent(new Event('change', { bubbles: true }));
                }
                setNativeValue(u, $user);
                setNativeValue(p, $pass);
                ${if (sub != null) """
                var btn = document.querySelector($sub);
                if (btn) btn.click();
                """ else ""}
            })();
        """.trimIndent()
        webView.evaluateJavascript(js) { }
        Log.i(TAG, "Attempted auto-login form fill for selectors '$usernameSel'/'$passwordSel'")
    }

    /**
     * Missing, empty and the literal text "null" (what optString yields for a JSON null) all count
     * as absent.
     */
    private fun optNullableString(obj: JSONObject, key: String): String? {
        val v = obj.optString(key, null)
        return if (v.isNullOrEmpty() || v == "null") null else v
    }
}
