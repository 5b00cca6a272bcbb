package ai.ralvabex.app

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DictTest {
    private val synced = File(RuntimeEnvironment.getApplication().filesDir, "kanji.json")

    private fun cp(s: String) = s.codePointAt(0)

    @Test
    fun theSyncedFileComesFirstAndABadOneFallsBackToTheBundle() {
        synced.writeText("""[{"j":"猫","g":8}]""")
        Dict.reload()
        assertEquals("서버에서 동기화" to 1, Dict.sourceName to Dict.count)
        for (bad in listOf("[", """[{"j":"猫"},7]""", """[{"j":"猫","on":["ビョウ"]}]""")) {
            synced.writeText(bad)
            Dict.reload()
            assertEquals(bad, "앱 내장" to 8, Dict.sourceName to Dict.count)
        }
    }

    @Test
    fun variantPairsLinkBothWaysWithoutReplacing() {
        Dict.reload()
        assertSame(Dict.get(cp("剥")), Dict.get(cp("\u525d")))
        synced.writeText("""[{"j":"\u9830"},{"j":"塡"},{"j":"填"}]""")
        Dict.reload()
        assertEquals("\u9830", Dict.get(cp("\u982c"))!!.j)
        assertEquals("填", Dict.get(cp("填"))!!.j)
    }

    @Test
    fun lookupKeepsOneItemPerHeadwordAndCountsBeforeTheLimit() {
        Dict.reload()
        val (items, total) = Dict.lookup("強彊日本語本", limit = 2)
        assertEquals(listOf("強", "日"), items.map { it.j })
        assertEquals(4, total)
    }

    @Test
    fun progressLineTellsEachStage() {
        Dict.reload()
        val k = Dict.get(cp("日"))!!
        Prefs.token = null
        assertNull(Dict.progressLine(k))
        Prefs.token = "t"
        Dict.progress = emptyMap()
        assertEquals("미학습", Dict.progressLine(k))
        val lines = listOf("""{"q":"l","reps":2}""", """{"q":"r","iv":20.9}""", """{"q":"r","iv":21}""").map {
            Dict.progress = mapOf("日" to JSONObject(it)); Dict.progressLine(k)
        }
        assertEquals(listOf("학습 중 · 2회", "복습 중 · 간격 20일", "숙달 · 간격 21일"), lines)
    }
}
