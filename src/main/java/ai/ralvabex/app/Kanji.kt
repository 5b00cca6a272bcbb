package ai.ralvabex.app

class Kanji(
    val j: String,          // 표제 글자
    val k: String,          // '/'로 나눈 다른 글자 형태
    val g: Int,             // 8 중학 이상, 9 상용 외, 0 없음, 그 밖은 학년
    val e: String,
    val h: String,
    val n: String,
    val t: String,
    val on: List<Reading>,
    val kun: List<Reading>,
) {
    /**
     * 0 gives an empty label. Values other than 8 and 9 show as a grade number.
     */
    val gradeName: String get() = when (g) {
        0 -> ""
        8 -> "중학 이상"
        9 -> "상용 외"
        else -> "${g}학년"
    }
}
