#!/usr/bin/env python3
"""Writes the placeholder art (one solid shape each) and the metronome's three click sounds into
src/main/res. Run once from the project root; its output is committed."""
import math
import struct
import wave
import zlib

RES = "src/main/res/"
SIZE = 48


def inside(shape, x, y):
    """Whether pixel centre (x, y), scaled to 0..1, lies in the shape."""
    u, v = (x + 0.5) / SIZE, (y + 0.5) / SIZE
    if shape == "circle":
        return (u - 0.5) ** 2 + (v - 0.5) ** 2 <= 0.2
    if shape == "square":
        return 0.15 <= u <= 0.85 and 0.15 <= v <= 0.85
    if shape == "up":
        return 0.1 <= v <= 0.9 and abs(u - 0.5) <= (v - 0.1) / 1.6
    if shape == "down":
        return 0.1 <= v <= 0.9 and abs(u - 0.5) <= (0.9 - v) / 1.6
    if shape == "right":
        return 0.2 <= u <= 0.9 and abs(v - 0.5) <= (0.9 - u) / 1.4
    if shape == "left":
        return 0.1 <= u <= 0.8 and abs(v - 0.5) <= (u - 0.1) / 1.4
    if shape == "diamond":
        return abs(u - 0.5) + abs(v - 0.5) <= 0.42
    raise ValueError(shape)


def png(name, shape, rgb):
    rows = b"".join(b"\0" + b"".join(bytes(rgb) + b"\xff" if inside(shape, x, y) else b"\0\0\0\0"
                                     for x in range(SIZE)) for y in range(SIZE))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    data = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", SIZE, SIZE, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))
    with open(RES + "drawable/" + name + ".png", "wb") as f:
        f.write(data)


def click(name, frequency):
    """A 40 ms sine burst that dies away, 44.1 kHz 16-bit mono."""
    rate, count = 44100, 1764
    samples = [int(20000 * math.exp(-i / 300.0) * math.sin(2 * math.pi * frequency * i / rate))
               for i in range(count)]
    with wave.open(RES + "raw/" + name + ".wav", "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(rate)
        w.writeframes(struct.pack("<%dh" % count, *samples))


ART = {
    "play": ("right", (46, 125, 50)),
    "stop": ("square", (198, 40, 40)),
    "gesture_double_tap": ("circle", (21, 101, 192)),
    "chromatic_pitch_high": ("up", (198, 40, 40)),
    "chromatic_pitch_low": ("down", (21, 101, 192)),
    "chromatic_pitch_tuned": ("circle", (46, 125, 50)),
    "strobe_pitch_high_free": ("right", (239, 83, 80)),
    "strobe_pitch_low_free": ("left", (66, 165, 245)),
    "strobe_pitch_still_free": ("square", (102, 187, 106)),
    "strobe_pitch_high_pro": ("right", (183, 28, 28)),
    "strobe_pitch_low_pro": ("left", (13, 71, 161)),
    "strobe_pitch_still_pro": ("square", (27, 94, 32)),
    "manual_tones": ("square", (106, 27, 154)),
    "manual_up_down": ("diamond", (0, 121, 107)),
    "feature_metronome": ("up", (121, 85, 72)),
}

if __name__ == "__main__":
    for art_name, (art_shape, colour) in ART.items():
        png(art_name, art_shape, colour)
    click("metronome_a6", 1760.0)
    click("metronome_e6", 1318.5)
    click("metronome_d6", 1174.7)
