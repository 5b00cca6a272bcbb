/* Stand-in for ML Kit's InputImage (Google's repository isn't served here): it holds the bitmap. */
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap)
    }
}
