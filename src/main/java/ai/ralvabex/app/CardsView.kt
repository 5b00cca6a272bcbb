package ai.ralvabex.app

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/** 고른 후보의 한자 카드들. 누르면 그 한자의 웹 페이지를 연다. */
@SuppressLint("ViewConstructor")
class CardsView(ctx: Context, c: Cand, onKanji: (String) -> Unit) : LinearLayout(ctx) {
    private val density = resources.displayMetrics.density
    private fun dp(v: Int) = (v * density).toInt()

    init {
        orientation = VERTICAL
        for (k in Dict.lookup(c.text).first) {
            val row = LinearLayout(ctx)
            row.gravity = Gravity.CENTER_VERTICAL
            row.setPadding(dp(10), dp(6), dp(10), dp(6))
            row.background = GradientDrawable().apply { cornerRadius = dp(10).toFloat(); setColor(Color.WHITE); setStroke(1, Color.argb(40, 0, 0, 0)) }
            val head = TextView(ctx).apply { text = k.j; textSize = 30f; typeface = Typeface.SERIF; setTextColor(Color.rgb(0x1B, 0x2A, 0x48)) }
            row.addView(head, LayoutParams(dp(52), LayoutParams.WRAP_CONTENT))
            val info = listOfNotNull(
                k.gradeName.ifEmpty { null },
                k.on.takeIf { it.isNotEmpty() }?.joinToString("、", "음 ") { it.r },
                k.kun.takeIf { it.isNotEmpty() }?.joinToString("、", "훈 ") { it.r },
                Dict.progressLine(k),
            )
            row.addView(TextView(ctx).apply { text = info.joinToString("\n"); textSize = 13f; setTextColor(Color.DKGRAY) })
            row.setOnClickListener { onKanji(k.j) }
            addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) })
        }
    }

    companion object {
        /** 한자 페이지를 브라우저에서 연다(서비스에서 부르므로 새 태스크로). 받아 준 화면이 있으면 true. */
        fun openWeb(context: Context, kanji: String): Boolean = try {
            val uri = Uri.parse(Prefs.server + "/kanji/" + Uri.encode(kanji))
            context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (e: ActivityNotFoundException) {
            Diag.log("한자 페이지를 열 수 없음 ${e.message}")
            false
        }
    }
}
