#!/usr/bin/env python3
"""Writes the game's resources (blank placeholder art, plain game data) beside this script.

Run it from anywhere: python3 src/main/resources/make-resources.py
Its output is committed; the build does not run it.
"""
import os, struct, zlib

OUT = os.path.dirname(os.path.abspath(__file__))

def put(path, data):
    p = os.path.join(OUT, path.lstrip('/'))
    os.makedirs(os.path.dirname(p), exist_ok=True)
    with open(p, 'wb') as f:
        f.write(data)

def chunk(t, d):
    return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)

def png(w, h, color):
    """One flat colour, indexed; PLTE follows IHDR, so its data starts at byte 41."""
    raw = b''.join(b'\x00' + b'\x00' * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', bytes(color)) + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

# logos, shown one after the other at start
put('/ui/logo0.png', png(200, 100, (200, 40, 40)))
put('/ui/logo1.png', png(200, 100, (40, 40, 200)))
