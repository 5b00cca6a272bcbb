/*
 * Shows a full-screen overlay on top of a captured screen bitmap, lets the user tap recognized
 * text, and offers word candidates for the tapped spot in a bottom card sheet. onLayout finds the
 * overlay's screen offset and the bitmap-to-view scale, and onTouchEvent and the drawing code rely
 * on these to convert between bitmap and view pixels. A tap resolves to an OCR line and character
 * index, and tapped then fetches fast candidates and, if expected, LLM candidates in a coroutine.
 * Callbacks from CandidateStack drive showSelection (underline plus tip) and addToVocab. tapSeq is
 * bumped by each tap, hideCards and dispose, so any response that arrives late is discarded.
 */
package ai.ralvabex.app

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 전체화면 오버레이.
 *  • 탭            → 그 위치의 단어 후보 카드 (먼저 빠른 후보, 로그인 상태면 LLM 후보가 오는 대로 교체)
 *  • 카드의 "＋"    → 단어장에 추가 (로그인 필요)
 */
@SuppressLint("ViewConstructor")
class PeekLayer(ctx: Context, private val screen: Bitmap, private val lines: List<Ocr.Line>, private val appLabel: String, private val onClose: () -> Unit) : FrameLayout(ctx) {
    private val density = resources.displayMetrics.density
    private fun dp(v: Int) = (v * density).toInt()
    /**
     * SupervisorJob keeps one failed launch from cancelling the others; the scope runs on Main so
     * results can touch views, and only dispose cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // UI
    private val highlight = Highlight(ctx)
    private val tip = TextView(ctx)        // 선택 직후 작은 [단어|읽기] 말풍선
    private val sheet = FrameLayout(ctx)   // CandidateStack을 담는 바닥 카드 시트
    private val closeBtn = TextView(ctx)
    private var stack: CandidateStack? = null
    private var selected: Ocr.Line? = null

    /**
     * Each coroutine captures the value at launch and drops its result if the counter has moved on
     * since.
     */
    private var tapSeq = 0
    /**
     * Movement larger than this between DOWN and UP counts as a drag, not a tap.
     */
    private val slop = ViewConfiguration.get(ctx).scaledTouchSlop
    private var downX = 0f; private var downY = 0f

    init {
        setBackgroundColor(Color.argb(28, 0, 0, 0)) // 살짝 어둡게
        addView(highlight, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        // 선택 말풍선 (처음엔 숨김)
        tip.visibility = View.GONE
        tip.setTextColor(Color.WHITE); tip.textSize = 16f; tip.typeface = Typeface.SERIF
        tip.setPadding(dp(10), dp(5), dp(10), dp(6))
        tip.background = GradientDrawable().apply { cornerRadius = dp(8).toFloat(); setColor(Color.argb(235, 0x1B, 0x2A, 0x48)) }
        addView(tip, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // 바닥 시트 (처음엔 숨김)
        sheet.visibility = View.GONE
        sheet.background = GradientDrawable().apply { cornerRadii = floatArrayOf(dp(18).toFloat(), dp(18).toFloat(), dp(18).toFloat(), dp(18).toFloat(), 0f, 0f, 0f, 0f); setColor(Color.argb(246, 250, 250, 247)) }
        sheet.elevation = dp(12).toFloat()
        addView(sheet, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        sheet.setOnTouchListener { _, _ -> true } // 시트 안 터치는 화면 탭으로 새지 않게

        // 닫기(×)
        closeBtn.text = "✕"; closeBtn.setTextColor(Color.WHITE); closeBtn.textSize = 18f; closeBtn.gravity = Gravity.CENTER
        closeBtn.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.argb(200, 0x1B, 0x2A, 0x48)) }
        closeBtn.setOnClickListener { onClose() }
        addView(closeBtn, LayoutParams(dp(40), dp(40), Gravity.END or Gravity.TOP).apply { topMargin = dp(44); rightMargin = dp(12) })
    }

    // ── 좌표 변환: 캡처 비트맵 픽셀 ↔ 오버레이 뷰 픽셀 ──
    private var scale = 1f
    private val loc = IntArray(2)
    /**
     * The scale assumes the bitmap spans the full window width, e.g. a 1440px bitmap over 720px
     * bounds gives 2, so bitmap x 400 maps to view x 200 minus loc[0].
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        getLocationOnScreen(loc)
        val bounds = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).maximumWindowMetrics.bounds
        // A zero-width bounds falls back to 1 instead of dividing by zero.
        scale = if (bounds.width() > 0) screen.width.toFloat() / bounds.width() else 1f
        highlight.invalidate()
    }
    /** 비트맵 좌표 → 이 뷰 좌표 */
    fun toView(r: Rect): RectF = RectF(r.left / scale - loc[0], r.top / scale - loc[1], r.right / scale - loc[0], r.bottom / scale - loc[1])

    // ── 터치 ──
    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            // DOWN must be consumed, or this view would not receive the matching UP.
            MotionEvent.ACTION_DOWN -> { downX = e.x; downY = e.y; return true }
            MotionEvent.ACTION_UP -> {
                if (abs(e.x - downX) > slop || abs(e.y - downY) > slop) return true // 드래그면 무시
                // 뷰 좌표 → 비트맵 좌표
                val vx = (e.x + loc[0]) * scale; val vy = (e.y + loc[1]) * scale
                try {
                    // Applies the inverse of toView: it adds the screen offset, then multiplies by
                    // scale.
                    val at = Ocr.charAt(lines, vx.toInt(), vy.toInt())
                    Diag.log("탭 view(${e.x.toInt()},${e.y.toInt()}) loc(${loc[0]},${loc[1]}) scale=$scale → bmp(${vx.toInt()},${vy.toInt()}) 줄=${at?.first?.text?.take(30) ?: "없음"} 글자=${at?.second ?: -1}")
                    // A tap on no text first closes an open card sheet, and closes the whole
                    // overlay only when no sheet is showing.
                    if (at != null) tapped(at.first, at.second)
                    else if (sheet.visibility == View.VISIBLE) hideCards() else onClose()
                } catch (t: Throwable) {
                    // Any failure in hit-testing is logged and shown as a toast instead of
                    // crashing the overlay.
                    Diag.log("탭 처리 예외 ${Diag.trace(t)}")
                    android.widget.Toast.makeText(context, "오류: ${t.javaClass.simpleName} ${t.message ?: ""}", android.widget.Toast.LENGTH_LONG).show()
                }
                return true
            }
        }
        return true
    }

    /** 탭한 줄의 위/아래 이웃 줄 텍스트 (문맥) */
    private fun neighbors(line: Ocr.Line): Pair<String, String> {
        // The height is clamped to at least 1 for zero-height boxes. A neighbor must overlap
        // horizontally, may overlap by up to half a line, and must sit within 2.5 heights. With
        // h=40 and top=200, a line above needs a bottom between 101 and 220, and the closest
        // qualifying one wins.
        val h = max(1, line.box.height())
        val up = lines.filter { it !== line && overlapX(line, it) && it.box.bottom <= line.box.top + h / 2 && line.box.top - it.box.bottom < h * 2.5 }.maxByOrNull { it.box.bottom }
        val dn = lines.filter { it !== line && overlapX(line, it) && it.box.top >= line.box.bottom - h / 2 && it.box.top - line.box.bottom < h * 2.5 }.minByOrNull { it.box.top }
        return (up?.text ?: "") to (dn?.text ?: "")
    }
    private fun overlapX(a: Ocr.Line, b: Ocr.Line) = b.box.right > a.box.left && b.box.left < a.box.right

    /** 후보 범위를 줄 좌표 박스로 (하이라이트/말풍선용) */
    private fun rectOf(line: Ocr.Line, s: Int, e: Int): Rect {
        val r = Rect(line.box)
        // e is exclusive and is clipped to the available char boxes; if s is past the last box,
        // the whole line box is used.
        if (s < line.charBoxes.size) { r.set(line.charBoxes[s]); for (i in s until min(e, line.charBoxes.size)) r.union(line.charBoxes[i]) }
        return r
    }

    private fun tapped(line: Ocr.Line, idx: Int) {
        val seq = ++tapSeq // 빠른 탭 연타 시 늦게 온 응답이 덮어쓰지 않게
        selected = line
        // Context lines are computed once on Main and reused by both requests.
        val (a, b) = neighbors(line)
        scope.launch {
            // 1) 즉시: LLM 없이 빠른 후보. 실패하면 기기 안에서 단어만 잘라낸다.
            val pair = try {
                // The false flag requests the quick non-LLM candidates. On failure, a single
                // locally cut word is used with a second value of 0.
                withContext(Dispatchers.IO) { Cand.parse(Api.candidates(line.text, idx, a, b, false)) }
            } catch (e: Exception) {
                Diag.log("후보(즉시) 실패 ${e.message}")
                val w = withContext(Dispatchers.IO) { Yomi.wordAt(line.text, idx) }
                (if (w != null) listOf(Cand.local(w)) else emptyList()) to 0
            }
            val base = pair.first
            // Re-checked after the suspension, because the view may have been detached or a newer
            // tap started.
            if (!isAttachedToWindow || seq != tapSeq) return@launch
            if (base.isEmpty()) { android.widget.Toast.makeText(context, "이 위치에서 단어를 찾지 못했어요: ${line.text.take(16)}", android.widget.Toast.LENGTH_SHORT).show(); return@launch }
            Diag.log("후보 ${base.size}개: ${base.joinToString(" / ") { it.text }}")

            // 바로 카드 표시 (로그인은 카드의 "＋"에서만 필요)
            val expectLlm = Prefs.isLoggedIn() && base.first().src != "local"
            val stack = CandidateStack(context, line.text, { showSelection(line, it) }, { c, done -> addToVocab(line, c, done) }, { kanji ->
                // 웹으로 열렸으면 오버레이를 닫는다
                if (CardsView.openWeb(context, kanji)) onClose()
            })
            stack.set(base, pair.second, expectLlm)
            // Replaces any previous tap's stack so only one card set is ever shown.
            sheet.removeAllViews(); sheet.addView(stack, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            sheet.visibility = View.VISIBLE
            this@PeekLayer.stack = stack

            // 2) 나중에: LLM 후보 — 오면 그때 교체.
            if (!expectLlm) return@launch
            try {
                // Same request with the LLM flag set. A non-empty result replaces the cards; an
                // empty one marks the LLM step as failed.
                val full = withContext(Dispatchers.IO) { Cand.parse(Api.candidates(line.text, idx, a, b, true)) }
                if (!isAttachedToWindow || seq != tapSeq) return@launch
                Diag.log("후보(LLM) ${full.first.size}개: ${full.first.joinToString(" / ") { it.text + "=" + it.ko }}")
                if (full.first.isNotEmpty()) stack.update(full.first, full.second) else stack.llmFailed()
            } catch (e: Exception) {
                Diag.log("후보(LLM) 실패 ${e.message}")
                // Errors for outdated taps are silently dropped.
                if (isAttachedToWindow && seq == tapSeq) {
                    stack.llmFailed()
                    android.widget.Toast.makeText(context, e.message ?: "뜻을 받지 못했어요", android.widget.Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun showSelection(line: Ocr.Line, c: Cand) {
        val r = rectOf(line, c.s, c.e)
        highlight.selected = r
        highlight.invalidate()
        val vr = toView(r)
        tip.text = if (c.reading.isNotEmpty()) "${c.text}  ${c.reading}" else c.text
        layoutTip(vr)
    }

    private fun addToVocab(line: Ocr.Line, c: Cand, done: (ok: Boolean) -> Unit) {
        if (!Prefs.isLoggedIn()) { android.widget.Toast.makeText(context, "로그인하면 단어장에 추가할 수 있어요", android.widget.Toast.LENGTH_SHORT).show(); done(false); return }
        // The highlight box and the joined j fields of the dictionary entries are taken on Main
        // before the IO work starts.
        val r = rectOf(line, c.s, c.e); val chars = Dict.lookup(c.text).first.joinToString("") { it.j }
        scope.launch {
            val msg = withContext(Dispatchers.IO) {
                // 장면 저장이 켜져 있으면 함께 올린다 — 실패해도 단어 추가는 막지 않음.
                val sceneId = try { if (Prefs.capture) Capture.uploadScene(screen, c.text, c.reading, chars, appLabel, r) else null } catch (_: Exception) { null }
                // An empty message means full success; the "단어는" message means the word was added
                // but the scene was not.
                try { Api.addWord(c, appLabel, line.text, sceneId); if (Prefs.capture && sceneId == null) "단어는 추가했지만 장면은 저장하지 못했어요" else "" }
                catch (e: Exception) { Diag.log("단어장 추가 실패 ${e.message}"); e.message ?: "추가하지 못했어요" }
            }
            if (!isAttachedToWindow) return@launch
            if (msg.isNotEmpty()) android.widget.Toast.makeText(context, msg, android.widget.Toast.LENGTH_SHORT).show()
            // 장면 저장만 실패한 경우도 단어는 추가된 것으로 본다.
            done(msg.isEmpty() || msg.startsWith("단어는"))
        }
    }

    private fun layoutTip(r: RectF) {
        tip.visibility = View.VISIBLE
        // measure(0, 0) uses UNSPECIFIED specs, giving the text's natural size capped by maxWidth.
        tip.maxWidth = width - dp(8)
        tip.measure(0, 0)
        val lp = tip.layoutParams as LayoutParams
        // The inner max keeps the clamp range valid when the tip is wider than the view minus
        // margins, pinning it at 4dp.
        val x = r.left.toInt().coerceIn(dp(4), max(dp(4), width - tip.measuredWidth - dp(4)))
        var y = (r.bottom + dp(6)).toInt()
        if (y + tip.measuredHeight > height - dp(8)) y = (r.top - tip.measuredHeight - dp(6)).toInt() // 화면 아래 공간 없으면 위로
        lp.leftMargin = x; lp.topMargin = y
        tip.layoutParams = lp
    }

    /**
     * Bumping tapSeq makes any in-flight candidate request discard its result.
     */
    private fun hideCards() { sheet.visibility = View.GONE; tip.visibility = View.GONE; highlight.selected = null; highlight.invalidate(); selected = null; stack = null; tapSeq++ }
    /**
     * Bumping tapSeq before cancelling covers work already past a suspension point.
     */
    fun dispose() { tapSeq++; scope.cancel() }

    // 글자가 있는 줄은 옅게, 선택한 범위는 빨간 밑줄로 표시
    private inner class Highlight(ctx: Context) : View(ctx) {
        var selected: Rect? = null
        /**
         * Red stroke for the selected range's underline; its width is set per draw.
         */
        private val ulPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(240, 0xE8, 0x40, 0x3A); strokeCap = Paint.Cap.ROUND }
        /**
         * Faint fill marking lines that can be tapped.
         */
        private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(46, 0xE8, 0x40, 0x3A); style = Paint.Style.FILL }
        override fun onDraw(c: Canvas) {
            // 줄 자체에 옅은 표시(탭 가능 신호)
            for (line in lines) {
                // Only lines containing kanji or kana get the tappable mark.
                if (line.text.any { Yomi.isKanji(it) || Yomi.isKana(it) }) {
                    val v = toView(line.box); v.inset(-dp(2).toFloat(), -dp(2).toFloat())
                    c.drawRoundRect(v, dp(4).toFloat(), dp(4).toFloat(), linePaint)
                }
            }
            selected?.let {
                val v = toView(it)
                // The underline scales with the text, e.g. a 48px-high box gives a 6px stroke, but
                // never drops below 3dp.
                ulPaint.strokeWidth = max(dp(3).toFloat(), v.height() / 8f)
                // Offsetting by half the stroke puts the line's top edge 2dp below the box.
                val y = v.bottom + dp(2) + ulPaint.strokeWidth / 2
                c.drawLine(v.left - dp(2), y, v.right + dp(2), y, ulPaint)
            }
        }
    }
}
