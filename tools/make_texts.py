#!/usr/bin/env python3
"""Writes the language tables and the fonts that Cell reads into src/main/resources/res/.

texts_<lang>.txt: one entry a line, "<index> <text>"; ^ breaks a line, {n} shows frame n of the
medals (stored as the code n + 1). texts_<lang>.bin: entry count, then per entry its length and
char codes (shorts, as Game.readSprites reads them).
<name>.fnt: glyph count, per glyph char code (short), x in the strip (short), width with its
1-pixel gap (byte), then the strip's PNG length (int) and bytes. Stand-in art: each glyph is a
flat block. Run from the project's root: python3 tools/make_texts.py
"""
import re
import struct
import zlib

RES = 'src/main/resources/res/'
HEIGHT = 11


def png(width, height, row):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    pixels = (b'\0' + row) * height
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(pixels)) + chunk(b'IEND', b''))


def advance(c):
    if c == ' ':
        return 4
    if c in "il!.,:;'|`Ij":
        return 3
    if c in 'mwMW@%ЖШЩЮФЫжшщюфы':
        return 8
    return 6 if c.isupper() or c.isdigit() else 5


def font(name, chars, colour):
    glyphs, row, x = b'', b'', 0
    for c in chars:
        glyphs += struct.pack('>hhb', ord(c), x, advance(c))
        ink = b'\0\0\0\0' if c == ' ' else bytes(colour) + b'\xff'
        row += ink * (advance(c) - 1) + b'\0\0\0\0'
        x += advance(c)
    image = png(x, HEIGHT, row)
    with open(RES + name, 'wb') as f:
        f.write(struct.pack('>h', len(chars)) + glyphs + struct.pack('>i', len(image)) + image)


def texts(lang):
    entries = {}
    for line in open('tools/texts_%s.txt' % lang, encoding='utf-8'):
        index, _, text = line.rstrip('\n').partition(' ')
        entries[int(index)] = re.sub(r'\{(\d+)\}', lambda m: chr(int(m.group(1)) + 1), text)
    out = struct.pack('>h', max(entries) + 1)
    for i in range(max(entries) + 1):
        codes = [ord(c) for c in entries.get(i, '')]
        out += struct.pack('>h%dh' % len(codes), len(codes), *codes)
    with open(RES + 'texts_%s.bin' % lang, 'wb') as f:
        f.write(out)


# en.fnt also has the letters of the language menu's "Русский", shown before ru.fnt is read
font('en.fnt', ''.join(map(chr, range(32, 127))) + 'Руский', (255, 255, 255))
font('num.fnt', '0123456789 +-$.,:()/', (255, 216, 0))
font('ru.fnt', ''.join(map(chr, range(0x400, 0x460))), (255, 255, 255))
texts('en')
texts('ru')
