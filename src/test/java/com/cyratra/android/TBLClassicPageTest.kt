/*
 * Checks a page's units by inspecting what each unit's WebView was last given: the widget-request
 * JSON embedded in loaded HTML, or the last loaded URL. Each test gets a fresh page for publisher
 * "pub". The helpers build units, read that JSON, switch fetching to serial with fetch policy "1",
 * and fire onPageFinished to mark a unit done. The serial tests advance the main looper or finish
 * units by hand to check queue order, skipping and timeouts.
 */
package com.cyratra.android

import android.os.Looper
import android.view.View
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TBLClassicPageTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val page = TBLClassicPage.create(TBLPublisherInfo("pub"))

    /**
     * Child 0 of a unit is its WebView; the shadow records its loadDataWithBaseURL and loadUrl
     * calls.
     */
    private fun web(u: TBLClassicUnit) = shadowOf(u.getChildAt(0) as WebView)
    /**
     * Null when the WebView has been given no data, which the serial tests read as "not fetched
     * yet". Otherwise it is the JSON between the widget-request tag and the next closing script
     * tag.
     */
    private fun req(u: TBLClassicUnit) = web(u).lastLoadDataWithBaseURL?.data
        ?.let { JSONObject(it.substringAfter("\"widget-request\">").substringBefore("</script>")) }
    /**
     * Placement "p", mode "m" and placement type 0.
     */
    private fun unit() = page.build(ctx, "p", "m", 0, null)
    /**
     * Fetch policy "1" makes fetching serial; "custom" checks that an unknown key still reaches
     * each unit's extraProperties.
     */
    private fun serial() = page.setPageExtraProperties(hashMapOf("setFetchPolicy" to "1", "custom" to "x"))
    /**
     * Fires onPageFinished by hand, which the serial queue treats as that unit finishing.
     */
    private fun done(u: TBLClassicUnit) = web(u).webViewClient.onPageFinished(u.getChildAt(0) as WebView, "")

    @Test fun builtUnitRequestCarriesPageValues() {
        page.setPageUrl("http://127.0.0.1/a").setPageType("article").setTargetType("video").setPageId("pid").setUserId("u1")
        val u = page.build(ctx, "below", "grid", 2, null)
        u.fetchContent()
        val r = req(u)!!
        // The page URL also serves as the base URL of the loaded HTML.
        assertEquals("http://127.0.0.1/a", web(u).lastLoadDataWithBaseURL.baseUrl)
        mapOf("pageUrl" to "http://127.0.0.1/a", "pageType" to "article", "targetType" to "video", "pageId" to "pid",
            "userId" to "u1", "viewId" to page.pageViewId, "placement" to "below", "mode" to "grid", "publisher" to "pub")
            .forEach { (k, v) -> assertEquals(k, v, r.getString(k)) }
        assertEquals(2, r.getInt("placementType"))
    }

    @Test fun progressBarFollowsPageSetting() {
        val shown = unit()
        page.setProgressBarEnabled(false)
        val hidden = unit()
        listOf(shown, hidden).forEach { it.fetchContent() }
        // Child 1 is the progress bar. The setting is taken at build time, so the unit built
        // before setProgressBarEnabled(false) stays visible.
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(shown, hidden).map { it.getChildAt(1).visibility })
    }

    @Test fun storiesUnitHoldsFetchedClassicUnit() {
        // The stories unit holds a classic unit as child 0, and its request exists without any
        // fetch call.
        val r = req(page.buildStoriesUnit(ctx, "s", "m", null).getChildAt(0) as TBLClassicUnit)!!
        assertEquals("true", r.getJSONObject("extraProperties").getString("keepDependencies"))
        assertEquals(3, r.getInt("placementType"))
    }

    @Test fun fetchAllRefreshAndReset() {
        val us = listOf(unit(), unit())
        page.fetchAllUnitsContent()
        us.forEach { assertEquals(page.pageViewId, req(it)!!.getString("viewId")) }
        page.resetPage()
        // resetPage blanks every unit's WebView.
        us.forEach { assertEquals("about:blank", web(it).lastLoadedUrl) }
        // With keepViewId false, refreshPage issues a new view id, which the units then carry.
        page.setPageExtraProperties(hashMapOf("keepViewId" to "false"))
        val old = page.pageViewId
        page.refreshPage()
        assertNotEquals(old, page.pageViewId)
        us.forEach { assertEquals(page.pageViewId, req(it)!!.getString("viewId")) }
    }

    @Test fun fetchPolicyOneIsSerialAndUnknownKeyReachesUnits() {
        serial()
        val (a, b) = listOf(unit(), unit())
        page.fetchAllUnitsContent()
        // Under serial fetching b waits until a finishes.
        assertNull(req(b))
        assertEquals("x", req(a)!!.getJSONObject("extraProperties").getString("custom"))
        done(a)
        assertEquals("x", req(b)!!.getJSONObject("extraProperties").getString("custom"))
    }

    @Test fun distinctViewIdsAndSerialTimeout() {
        page.requireDistinctViewIdsOnUnits(true)
        serial()
        page.setSerialFetchTimeout(500)
        val (a, b) = listOf(unit(), unit())
        page.fetchAllUnitsContent()
        // With a 500 ms timeout, b is still unfetched at 499 ms and fetches once the 500th ms
        // passes, even though a never finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499))
        assertNull(req(b))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertNotEquals(req(a)!!.getString("viewId"), req(b)!!.getString("viewId"))
    }

    @Test fun serialQueueSkipsAWaitingUnitAndDropsAResetOne() {
        serial()
        val (a, b, c) = listOf(unit(), unit(), unit())
        val d = unit()
        // b is queued twice, and d is reset while it waits.
        listOf(a, b, b, c, d).forEach { it.fetchContent() }
        d.reset()
        done(a)
        done(b)
        // c fetches after a and b finish, so the duplicate entry for b was skipped.
        assertNotNull(req(c))
        done(c)
        // The reset d never fetches, even after c finishes.
        assertNull(req(d))
    }
}
