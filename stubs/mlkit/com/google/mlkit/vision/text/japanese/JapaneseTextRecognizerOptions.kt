/* Stand-in for ML Kit's Japanese text recognition options: it asks the stand-in recognizer for Japanese. */
package com.google.mlkit.vision.text.japanese

class JapaneseTextRecognizerOptions private constructor() {
    class Builder {
        fun build() = JapaneseTextRecognizerOptions()
    }
}
