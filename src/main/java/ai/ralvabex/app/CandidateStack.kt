package ai.ralvabex.app

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * PeekLayer 바닥 시트의 후보 카드들.
 *  • 위: 탭한 줄 전체 번역
 *  • 가운데: 후보 칩 — 누르면 그 후보로 바꾼다(onSelect)
 *  • 아래: 고른 후보의 글자·읽기·뜻·파츠, "＋"(onAdd), 한자 카드(CardsView)
 */
@SuppressLint("ViewConstructor")
class CandidateStack(
    ctx: Context,
    private val lineText: String,
    private val onSelect: (Cand) -> Unit,
    private val onAdd: (Cand, (ok: Boolean) -> Unit) -> Unit,
    private val onKanji: (String) -> Unit,
) : LinearLayout(ctx) {
    private val density = resources.displayMetrics.density
    private fun dp(v: Int) = (v * density).toInt()

    private val translation = TextView(ctx)
    private val chips = LinearLayout(ctx)
    private val card = LinearLayout(ctx)
    private var cands: List<Cand> = emptyList()
    private var chosen = 0
    private var waiting = false   // LLM 뜻을 기다리는 중
    private var failed = false    // LLM 뜻을 받지 못함

    init {
        orientation = VERTICAL
        setPadding(dp(16), dp(12), dp(16), dp(16))
        val line = TextView(ctx).apply {
            text = "문장 번역 ›  $lineText"; textSize = 13f; setTextColor(Color.rgb(0x1B, 0x2A, 0x48)); maxLines = 2
            setOnClickListener { translate() }
        }
        addView(line)
        translation.visibility = View.GONE
        translation.textSize = 14f; translation.setTextColor(Color.DKGRAY)
        addView(translation)
        addView(HorizontalScrollView(ctx).apply { addView(chips) }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })
        card.orientation = VERTICAL
        addView(card)
    }

    /** 후보들을 보이고 first를 고른다. expectLlm이면 뜻이 없는 카드에 "불러오는 중"을 보인다. */
    fun set(cands: List<Cand>, first: Int, expectLlm: Boolean) {
        this.cands = cands; waiting = expectLlm; failed = false
        choose(first)
    }

    /** LLM 후보로 바꾼다. */
    fun update(cands: List<Cand>, first: Int) {
        this.cands = cands; waiting = false
        choose(first)
    }

    fun llmFailed() {
        waiting = false; failed = true
        choose(chosen)
    }

    private fun choose(i: Int) {
        chosen = i
        val c = cands[i]
        chips.removeAllViews()
        cands.forEachIndexed { j, o ->
            chips.addView(TextView(context).apply {
                text = o.text; textSize = 15f; setPadding(dp(12), dp(6), dp(12), dp(6))
                setTextColor(if (j == i) Color.WHITE else Color.rgb(0x1B, 0x2A, 0x48))
                background = GradientDrawable().apply { cornerRadius = dp(14).toFloat(); setColor(if (j == i) Color.rgb(0x1B, 0x2A, 0x48) else Color.argb(20, 0, 0, 0)) }
                setOnClickListener { choose(j) }
            }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { rightMargin = dp(6) })
        }
        card.removeAllViews()
        val head = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        head.addView(TextView(context).apply {
            text = if (c.reading.isNotEmpty()) "${c.text}  ${c.reading}" else c.text
            textSize = 22f; typeface = Typeface.SERIF; setTextColor(Color.BLACK)
        }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        head.addView(TextView(context).apply {
            text = "＋"; textSize = 22f; gravity = Gravity.CENTER; setTextColor(Color.WHITE)
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.rgb(0xE8, 0x40, 0x3A)) }
            setOnClickListener { v ->
                (v as TextView).text = "…"
                onAdd(c) { ok -> v.text = if (ok) "✓" else "＋" }
            }
        }, LayoutParams(dp(44), dp(44)))
        card.addView(head, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) })
        val meaning = when {
            c.ko.isNotEmpty() -> c.ko
            waiting -> "뜻을 불러오는 중…"
            failed -> "뜻을 받지 못했어요"
            else -> ""
        }
        if (meaning.isNotEmpty()) card.addView(TextView(context).apply { text = meaning; textSize = 16f; setTextColor(Color.DKGRAY) })
        if (c.parts.size > 1) card.addView(TextView(context).apply {
            text = c.parts.joinToString("  +  ") { p -> listOf(p.text, p.reading.takeIf { it != p.text } ?: "", p.ko).filter { it.isNotEmpty() }.joinToString(" ") }
            textSize = 13f; setTextColor(Color.GRAY)
        })
        card.addView(CardsView(context, c, onKanji))
        onSelect(c)
    }

    /** 줄 전체를 번역한다(네트워크는 메인 스레드 밖에서). */
    private fun translate() {
        translation.visibility = View.VISIBLE
        translation.text = "번역 중…"
        Thread {
            val ko = try { Api.translate(lineText) } catch (e: Exception) { "번역하지 못했어요: ${e.message}" }
            post { translation.text = ko }
        }.start()
    }
}
