package app.audio

/** Pitch detection on the microphone's blocks. */
class TunerEngine {

    enum class EngineMode { AUTO, MANUAL, PLAYING }
}
