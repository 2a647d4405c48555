#!/usr/bin/env python3
"""Generator of the binary sample media of the stand-in server (stubs/data).

Not part of the app: it re-creates the small PNG pictures (logos, covers, news and podcast
pictures, weather icons, banner) and the MP3 files (station streams, podcast episodes, audio ad)
that the stand-in server serves. Text documents (config, feeds, cue points...) are plain files
written by hand and are not touched. Needs python3 and the `lame` MP3 encoder.

    python3 stubs/server/make_sample_media.py [data folder, default stubs/data]
"""
import math
import os
import struct
import subprocess
import sys
import tempfile
import wave
import zlib

DATA = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(__file__), "..", "data")


# ---------------------------------------------------------------------------------------------
# PNG
# ---------------------------------------------------------------------------------------------
def write_png(path, width, height, pixel):
    """Writes an 8-bit RGB PNG; pixel(x, y) returns (r, g, b)."""
    rows = bytearray()
    for y in range(height):
        rows.append(0)
        for x in range(width):
            rows.extend(pixel(x, y))

    def chunk(kind, data):
        body = kind + data
        return struct.pack(">I", len(data)) + body + struct.pack(">I", zlib.crc32(body) & 0xFFFFFFFF)

    png = b"\x89PNG\r\n\x1a\n"
    png += chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
    png += chunk(b"IDAT", zlib.compress(bytes(rows), 9))
    png += chunk(b"IEND", b"")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(png)


def hex_rgb(color):
    return tuple(int(color[i:i + 2], 16) for i in (1, 3, 5))


def mix(a, b, t):
    return tuple(int(a[i] + (b[i] - a[i]) * t) for i in range(3))


def logo(path, background, foreground, rings):
    """Round station logo: a disc with concentric 'radio wave' rings."""
    bg, fg, white = hex_rgb(background), hex_rgb(foreground), (255, 255, 255)
    size = 128

    def pixel(x, y):
        d = math.hypot(x - 63.5, y - 63.5)
        if d > 62:
            return white
        if d < 12:
            return fg
        band = int(d / (50.0 / rings))
        return fg if band % 2 == 0 and d < 52 else bg

    write_png(path, size, size, pixel)


def cover(path, color_a, color_b, stripes):
    """Album cover: diagonal gradient with stripes."""
    a, b = hex_rgb(color_a), hex_rgb(color_b)
    size = 128

    def pixel(x, y):
        t = (x + y) / (2.0 * size)
        c = mix(a, b, t)
        if ((x + 2 * y) // (size // stripes)) % 2 == 0:
            c = mix(c, (255, 255, 255), 0.25)
        return c

    write_png(path, size, size, pixel)


def portrait(path, color_a, color_b):
    """Artist picture: a head-and-shoulders silhouette on a gradient."""
    a, b = hex_rgb(color_a), hex_rgb(color_b)
    size = 128

    def pixel(x, y):
        head = math.hypot(x - 64, y - 48) < 22
        body = y > 80 and math.hypot((x - 64) * 0.8, y - 128) < 46
        return (40, 40, 48) if head or body else mix(a, b, y / float(size))

    write_png(path, size, size, pixel)


def picture(path, width, height, color_a, color_b, sun):
    """News or podcast picture: a landscape (sky gradient, hills, optional sun)."""
    a, b = hex_rgb(color_a), hex_rgb(color_b)

    def pixel(x, y):
        hill = height * 0.65 + math.sin(x / (width / 6.0)) * height * 0.08
        if y > hill:
            return mix((40, 110, 60), (20, 60, 30), (y - hill) / float(height))
        if sun and math.hypot(x - width * 0.75, y - height * 0.3) < height * 0.12:
            return (255, 220, 90)
        return mix(a, b, y / float(height))

    write_png(path, width, height, pixel)


def weather_icon(path, kind, night):
    """32x32 weather icon: sun/moon, cloud, rain drops, snow flakes or lightning."""
    size = 32
    sky = (30, 40, 80) if night else (150, 200, 250)

    def pixel(x, y):
        if kind in ("clear", "partlycloudy", "mostlysunny"):
            cx, cy = (12, 12) if kind != "clear" else (16, 16)
            if math.hypot(x - cx, y - cy) < 8:
                if night and math.hypot(x - cx - 4, y - cy - 3) < 7:
                    return sky
                return (235, 235, 200) if night else (255, 200, 40)
        if kind != "clear":
            cloud = (math.hypot(x - 14, y - 17) < 7 or math.hypot(x - 21, y - 18) < 6
                     or (9 <= x <= 26 and 17 <= y <= 23))
            if cloud:
                return (220, 220, 225) if kind in ("partlycloudy", "mostlysunny") else (160, 165, 175)
            if kind == "rain" and y > 25 and (x + y) % 5 == 0 and 8 < x < 28:
                return (40, 90, 220)
            if kind == "snow" and y > 25 and x % 5 == 2 and y % 3 == 0 and 8 < x < 28:
                return (255, 255, 255)
            if kind == "tstorms" and 24 <= y <= 31 and abs(x - (20 - (y - 24))) < 2:
                return (255, 220, 0)
        return sky

    write_png(path, size, size, pixel)


def banner(path, width, height, color_a, color_b):
    a, b = hex_rgb(color_a), hex_rgb(color_b)
    write_png(path, width, height, lambda x, y: mix(a, b, x / float(width)) if (x // 8 + y // 8) % 7 else (255, 255, 255))


# ---------------------------------------------------------------------------------------------
# Audio
# ---------------------------------------------------------------------------------------------
RATE = 22050
NOTE = {n: 440.0 * 2 ** (i / 12.0) for i, n in enumerate(
    ["A4", "A#4", "B4", "C5", "C#5", "D5", "D#5", "E5", "F5", "F#5", "G5", "G#5", "A5"])}
NOTE.update({"C4": 261.63, "D4": 293.66, "E4": 329.63, "F4": 349.23, "G4": 392.0, "-": 0.0})


def melody(notes, beat, seconds, timbre):
    """Repeats the note list for `seconds`; every note lasts `beat` seconds."""
    out = []
    total = int(seconds * RATE)
    per_note = int(beat * RATE)
    i = 0
    while len(out) < total:
        freq = NOTE[notes[i % len(notes)]]
        for n in range(per_note):
            env = min(1.0, n / 300.0) * max(0.0, 1.0 - n / float(per_note)) ** 0.6
            t = n / float(RATE)
            v = 0.0
            if freq:
                v = math.sin(2 * math.pi * freq * t)
                if timbre > 0:
                    v += timbre * math.sin(4 * math.pi * freq * t) + timbre * 0.5 * math.sin(6 * math.pi * freq * t)
            out.append(0.35 * env * v / (1 + 1.5 * timbre))
        i += 1
    return out[:total]


def beeps(seconds):
    """Ad jingle: short two-tone beeps."""
    out = []
    for n in range(int(seconds * RATE)):
        t = n / float(RATE)
        phase = t % 1.0
        f = 880.0 if phase < 0.15 else (660.0 if 0.25 < phase < 0.4 else 0.0)
        out.append(0.3 * math.sin(2 * math.pi * f * t) if f else 0.0)
    return out


def encode_mp3(path, samples, kbps):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with tempfile.NamedTemporaryFile(suffix=".wav", delete=False) as tmp:
        wav_path = tmp.name
    with wave.open(wav_path, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(RATE)
        w.writeframes(b"".join(struct.pack("<h", int(max(-1.0, min(1.0, s)) * 32767)) for s in samples))
    # -t: no Xing/LAME info frame, so the first frame is a plain audio frame.
    subprocess.check_call(["lame", "--quiet", "-t", "-m", "m", "--cbr", "-b", str(kbps),
                           "--resample", "22.05", wav_path, path])
    os.unlink(wav_path)


def main():
    d = lambda *p: os.path.join(DATA, *p)

    # Station logos, app icon
    logo(d("samplefm.example", "images", "logo.png"), "#1565C0", "#FFC107", 4)
    logo(d("sampleam.example", "images", "logo.png"), "#2E7D32", "#FFFFFF", 3)
    logo(d("unknownfm.example", "images", "logo.png"), "#6A1B9A", "#FF8A80", 5)
    logo(d("mobileapps.example", "android", "config", "StdApp", "res", "app_icon.png"), "#37474F", "#4FC3F7", 2)

    # NPE pictures: album covers and artist portraits
    cover(d("npe.example", "images", "cover-al-101.png"), "#FF7043", "#5E35B1", 6)
    cover(d("npe.example", "images", "cover-al-102.png"), "#26C6DA", "#1A237E", 4)
    cover(d("npe.example", "images", "cover-al-103.png"), "#D4E157", "#BF360C", 8)
    cover(d("npe.example", "images", "cover-al-104.png"), "#EC407A", "#263238", 5)
    portrait(d("npe.example", "images", "artist-ar-201.png"), "#FFCC80", "#EF6C00")
    portrait(d("npe.example", "images", "artist-ar-202.png"), "#B3E5FC", "#0277BD")
    portrait(d("npe.example", "images", "artist-ar-203.png"), "#C5E1A5", "#33691E")

    # News and podcast pictures (full size and thumbnails)
    for host, items in (("samplefm.example", ("n1", "n2", "n3")), ("sampleam.example", ("n1", "n2"))):
        for i, name in enumerate(items):
            picture(d(host, "news", "images", name + ".png"), 160, 90, "#90CAF9", "#E3F2FD", i % 2 == 0)
    picture(d("unknownfm.example", "news", "images", "n1.png"), 160, 90, "#CE93D8", "#F3E5F5", True)
    picture(d("samplefm.example", "podcasts", "images", "ep1.png"), 160, 90, "#FFAB91", "#FFF3E0", True)
    picture(d("samplefm.example", "podcasts", "images", "ep2_thumb.png"), 48, 48, "#80CBC4", "#E0F2F1", True)
    picture(d("sampleam.example", "podcasts", "images", "ep1_thumb.png"), 48, 48, "#FFE082", "#FFFDE7", False)

    # Weather icons (the weather parser rewrites icon names to .png under this folder)
    for kind in ("clear", "mostlysunny", "partlycloudy", "cloudy", "rain", "snow", "tstorms"):
        weather_icon(d("mobileapps.example", "iphone", "meteo", "v4", kind + ".png"), kind, False)
        weather_icon(d("mobileapps.example", "iphone", "meteo", "v4", "nt_" + kind + ".png"), kind, True)

    # Ad banner picture
    banner(d("ads.example", "images", "banner-320x50.png"), 320, 50, "#FF6F00", "#FFD54F")

    # Station streams: 60 s each, one melody per song cue point (see the cuepoints.json files)
    fm = (melody(["C5", "E5", "G5", "E5", "C5", "G4", "C5", "-"], 0.25, 20, 0.3)       # 0-20 s
          + melody(["A4", "C5", "E5", "A5", "G5", "E5", "D5", "C5"], 0.2, 20, 0.6)   # 20-40 s
          + beeps(10)                                                               # 40-50 s (ad)
          + melody(["F4", "A4", "C5", "F5", "-", "C5", "A4", "-"], 0.3, 10, 0.1))    # 50-60 s
    encode_mp3(d("streams", "SAMPLEFM", "audio.mp3"), fm, 24)
    am = (melody(["D4", "F4", "A4", "D5", "A4", "F4"], 0.4, 30, 0.8)                 # 0-30 s
          + melody(["G4", "B4", "D5", "G5", "D5", "B4", "-", "-"], 0.3, 30, 0.2))    # 30-60 s
    encode_mp3(d("streams", "SAMPLEAM", "audio.mp3"), am, 16)

    # Podcast episodes and the audio ad of the VAST documents
    encode_mp3(d("samplefm.example", "podcasts", "audio", "ep1.mp3"),
               melody(["E5", "D5", "C5", "D5", "E5", "E5", "E5", "-"], 0.3, 6, 0.2), 16)
    encode_mp3(d("samplefm.example", "podcasts", "audio", "ep2.mp3"),
               melody(["G4", "C5", "E5", "C5"], 0.35, 6, 0.4), 16)
    encode_mp3(d("sampleam.example", "podcasts", "audio", "ep1.mp3"),
               melody(["A4", "-", "A4", "E5"], 0.4, 6, 0.0), 16)
    encode_mp3(d("ads.example", "media", "ad-15s.mp3"), beeps(15), 16)


if __name__ == "__main__":
    main()
