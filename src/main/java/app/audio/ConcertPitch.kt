package app.audio

/** The concert pitch deviation in cents that the dialog shows while pitches come in. */
class ConcertPitch {

    var value = 0.0

    fun clear() {
        value = 0.0
    }
}
