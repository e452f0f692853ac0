package com.dordatia.view.strobe

/** The shapes the strobe is drawn in. */
object StrobeShapes {

    enum class Shape { SQUARE, CIRCLE }
}
