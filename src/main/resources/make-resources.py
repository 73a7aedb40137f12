#!/usr/bin/env python3
"""Writes the game's resources (blank placeholder art, plain game data) beside this script.

Run it from anywhere: python3 src/main/resources/make-resources.py
Its output is committed; the build does not run it.

Layouts (DataTables.java): a .data table is a big-endian int length, then the payload; an
"encoded" PNG is a little-endian int length, then the PNG; a palette c*.data is a big-endian
length that counts itself, then bytes copied over the PNG from byte 41 (the PLTE data).
Every image is one flat colour (indexed, one palette entry, PLTE right after IHDR) and is made
just large enough for the shapes {img, sx, sy, w, h} cut from it, since drawRegion throws when
a region leaves its image. Frame parts are {shape, transform, dx, dy}; sequence steps are
{frame, ticks} with ticks 1..127. Transform 5 (ROT90) turns a horizontal bar upright.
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

def s8(v): return struct.pack('>b', v)
def s16(v): return struct.pack('>h', v)
def s32(v): return struct.pack('>i', v)
def utf(s): b = s.encode('utf-8'); return struct.pack('>H', len(b)) + b   # readUTF, BMP text only
def framed(p): return s32(len(p)) + p
def encoded(data): return struct.pack('<i', len(data)) + data
def palette(color):
    """readColorData: one colour plus the PLTE CRC, so the patched PNG stays valid."""
    body = bytes(color) + struct.pack('>I', zlib.crc32(b'PLTE' + bytes(color)) & 0xffffffff)
    return s32(len(body) + 4) + body

def rows(table): return s16(len(table)) + b''.join(s16(v) for r in table for v in r)

def groups(shapes, frames, seqs, rects_a=(), rects_b=()):
    """loadShortGroups: shapes, rects A (attack box per frame), rects B (body box), frames, seqs."""
    p = rows(shapes) + rows(rects_a) + rows(rects_b)
    p += s16(len(frames)) + b''.join(rows(f) for f in frames)
    p += s16(len(seqs)) + b''.join(s16(len(q)) + b''.join(s8(v) for st in q for v in st) for q in seqs)
    return framed(p)

def tables(header, color, clips, layers, rects):
    """loadShortTables (fm*.data). layers: [[(type, extra bytes, records)]]; types 0..3."""
    p = s16(len(header)) + b''.join(s16(v) for v in header) + s32(color) + rows(clips) + s16(len(layers))
    for ops in layers:
        p += s16(len(ops)) + b''.join(s8(t) + bytes(x) for t, x, _ in ops)
    for ops in layers:
        p += b''.join(rows(recs) for _, _, recs in ops)
    return framed(p + rows(rects))

def string_table(table):
    return framed(s16(len(table)) + s16(len(table[0])) + b''.join(utf(c) for r in table for c in r))

def byte_table(table):
    return framed(s16(len(table)) + s16(len(table[0])) + bytes(v & 0xff for r in table for v in r))

def pack(sizes, width=360):
    """Shelf-packs (w, h) regions left to right; equal sizes share one region (one flat colour)."""
    at, x, y, shelf = {}, 0, 0, 0
    for wh in sorted(set(sizes), key=lambda s: (-s[1], -s[0])):
        if x + wh[0] > width: x, y, shelf = 0, y + shelf, 0
        at[wh] = (x, y); x += wh[0]; shelf = max(shelf, wh[1])
    return [at[s] for s in sizes]

def cut(img_sizes):
    """[(img, w, h)] -> shapes {img, sx, sy, w, h}, each image's regions packed on their own."""
    out = [None] * len(img_sizes)
    for k in set(i for i, _, _ in img_sizes):
        idx = [n for n, s in enumerate(img_sizes) if s[0] == k]
        for n, (sx, sy) in zip(idx, pack([img_sizes[n][1:] for n in idx])):
            out[n] = (k, sx, sy) + img_sizes[n][1:]
    return out

def fit(shapes, k):
    """Smallest image that holds every shape cut from image k."""
    ext = [(s[1] + s[3], s[2] + s[4]) for s in shapes if s[0] == k]
    return (max([1] + [e[0] for e in ext]), max([1] + [e[1] for e in ext]))

def sheet(paths, colors, shapes):
    """Writes images[k] (encoded) as large as the shapes cut from it, in colors[k]."""
    for k, (path, c) in enumerate(zip(paths, colors)):
        put(path, encoded(png(*fit(shapes, k), c)))

def outline(x, y, w, h, t, hbar, vbar):
    """Four frame parts: top and bottom bars, and the side bars turned upright (transform 5)."""
    return [(hbar, 0, x, y), (hbar, 0, x, y + h - t), (vbar, 5, x, y + t), (vbar, 5, x + w - t, y + t)]

# ---- logos, shown one after the other at start (plain PNGs: loadImage)
put('/ui/logo0.png', png(200, 100, (200, 40, 40)))
put('/ui/logo1.png', png(200, 100, (40, 40, 200)))

# ---- title screen (menu.data; MenuScreen.renderMenu/drawClouds). Images: menu0 title art,
# menu1 clouds and hills, menu2 option captions and the mountains behind the title. Clouds are
# shapes 0..3, 240 wide so three copies 240 apart tile the screen; frame 0 (mountains) is drawn
# at 180,180, the rest at 180,310.
CAPW = (96, 88, 80, 72, 64, 56)                 # option captions 0..5, told apart by width
s = cut([(1, 240, 36), (1, 240, 30), (1, 240, 40), (1, 240, 45), (0, 200, 70), (0, 150, 52), (0, 100, 35),
         (2, 100, 80), (2, 80, 110)] + [(2, w, 24) for w in CAPW] + [(2, 8, 8)])
f = [[(7, 0, -150, -20), (8, 0, 60, -50)], [(6, 0, -50, -240)], [(5, 0, -75, -250)], [(4, 0, -100, -260)]]
f += [[] for _ in range(7)]
for opt, fr in enumerate((4, 5, 6, 7, 8, 10)):  # optionFrames: caption with a marker each side
    w = CAPW[opt]; f[fr] = [(9 + opt, 0, -w // 2, -12), (15, 0, -w // 2 - 16, -4), (15, 0, w // 2 + 8, -4)]
put('/data/menu.data', groups(s, f, [[(1, 3), (2, 3), (3, 1)]]))   # seq 0: title grows, last step holds
sheet(['/ui/menu%d.png' % n for n in range(3)], [(190, 40, 40), (215, 225, 240), (60, 40, 20)], s)
# intro (menu1.data; MenuScreen keeps only the shapes, GameCanvas draws them): shapes 0..3 hero
# caption plates (captionIndex) and 4..5 a lane runner and a 49 px ground tile (scrollOffset) cut
# from uiSprites (img 0 = menu3, 1 = menu4); 6..7 backdrop and far hill from sprites[0] = menu5.
s = cut([(0, 160, 40), (0, 150, 40), (0, 140, 40), (0, 130, 40), (1, 30, 20), (1, 49, 8)])
b = cut([(0, 360, 120), (0, 120, 60)])
put('/data/menu1.data', groups(s + b, [[]], [[(0, 1)]]))
sheet(['/ui/menu3.png', '/ui/menu4.png'], [(240, 200, 60), (120, 120, 120)], s)
sheet(['/ui/menu5.png'], [(110, 150, 80)], b)

# ---- UI atlas (GameCanvas.loadUi: drawSprite(id), drawSpriteGroupAt(frame), frameTable = seqs).
# One image, one colour, so boxes drawn under other UI shapes are outlines (drawn with bars) and
# 13, the cursor cell, is 4 px larger than 14, the cell it covers.
U = {}
def ui(ids, w, h):
    for i in ids: U[i] = (w, h)
ui([1, 6, 7, 10] + list(range(69, 73)) + list(range(75, 80)), 64, 16)  # list captions (mall, shop, bag, flee, menus)
ui([12, 18] + list(range(80, 87)), 36, 14)       # tab captions (18 is also page 14's title)
ui([8], 14, 14)                                  # coin
ui([13], 28, 28); ui([14], 24, 24)               # selected / unselected cell
ui(range(21, 31), 3, 6); ui([31], 2, 6)          # digit set at 21 (4 px advance), '/'
ui(range(32, 52), 5, 8); ui(range(54, 64), 5, 8)  # sets at 32, 42, 54 (6 px advance); 42 is also set 32's '/'
ui([52, 64], 2, 8)                               # '/' of the sets at 42 and 54
ui([73], 40, 4); ui([74], 40, 2)                 # selected / unselected tab marker
ui([87], 24, 14)                                 # assist marker
ui(range(88, 93), 48, 16)                        # names: heroes 0..3, Guanyin (88 + index)
ui([99], 4, 44); ui([100], 10, 44)               # card edge: plain / selected (portrait beside it)
PIECES = dict(WIN1H=(100, 3), WIN1V=(94, 3), WIN2H=(150, 3), WIN2V=(214, 3), WINH=(208, 4), WINV=(342, 4),
              LISTH=(198, 3), LISTV=(140, 3), DLGH=(280, 4), DLGV=(92, 4), STRIP=(360, 3), STRIPV=(40, 3),
              HDR=(128, 2), CAP=(8, 24), UNDER=(164, 2), SLIDER=(48, 24), HEAD=(16, 14), BODY=(28, 22),
              DOT=(4, 4), LABEL=(24, 8), TITLE10=(72, 18), TITLE11=(56, 18))
spare = [i for i in range(111) if i not in U]    # frame pieces take the ids no code draws alone
P = dict(zip(PIECES, spare))
for k, i in P.items(): U[i] = PIECES[k]
for i in spare[len(P):]: U[i] = (16, 16)
shapes = cut([(0,) + U[i] for i in range(111)])
F = [[] for _ in range(20)]
F[1] = outline(130, 130, 100, 100, 3, P['WIN1H'], P['WIN1V'])   # window opening, step 1
F[7] = outline(105, 70, 150, 220, 3, P['WIN2H'], P['WIN2V'])    # step 2
F[8] = outline(76, 6, 208, 350, 4, P['WINH'], P['WINV'])        # open menu window (drawn at 0,0)
F[2] = [(8, 0, -124, 4), (P['HDR'], 0, -128, 20)]               # gold header at 360,0; digits end at 300,16
F[3] = [(P['STRIP'], 0, 0, 0), (P['STRIPV'], 5, 0, 3), (P['STRIPV'], 5, 357, 3)]   # message strip at 0,118
F[4] = outline(0, 0, 198, 146, 3, P['LISTH'], P['LISTV'])        # list box at 81,64 (and 81,213)
F[5] = [(P['CAP'], 0, -90, 0), (P['CAP'], 0, 82, 0), (P['UNDER'], 0, -82, 22)]   # selection bar at 180,y
F[6] = outline(0, -8, 280, 100, 4, P['DLGH'], P['DLGV'])         # dialog at 40,100: y 92..192
F[10] = [(P['TITLE10'], 0, 63, 2)] + [(P['LABEL'], 0, 19, dy) for dy in (117, 144, 171, 198, 225)] \
        + [(P['LABEL'], 0, 85, dy) for dy in (198, 225)]         # status page header and stat labels
F[11] = [(P['TITLE11'], 0, 71, 2)]                               # equipment / skills header
F[12] = [(P['SLIDER'], 0, -24, 0)]                               # highlight behind a centred option
for m in range(5):                                               # portraits 13 + member, 0..3 heroes, 4 Guanyin
    F[13 + m] = [(P['HEAD'], 0, 20, 2), (P['BODY'], 0, 14, 18)] + [(P['DOT'], 0, 40, 2 + 6 * j) for j in range(m + 1)]
SEQ = [[(1, 2), (7, 2), (8, 1)], [(8, 1)], [(1, 2), (8, 1)], [(8, 1)]]   # window opens (0, 2), stays open (1, 3)
put('/data/ui.data', groups(shapes, F, SEQ))
sheet(['/ui/ui.png'], [(200, 110, 40)], shapes)

# ---- battle HUD (panel.data: frame 0 drawn at 0,360; shapes 2..5 status icons at y 292)
s = cut([(0, 360, 45), (1, 4, 45)] + [(1, 14, 14)] * 4)
put('/data/panel.data', groups(s, [[(0, 0, 0, -45), (1, 0, 178, -45)]], [[(0, 1)]]))
sheet(['/ui/panel0.png', '/ui/panel1.png'], [(50, 60, 90), (230, 230, 80)], s)
# charge gauge (jiqi.data): 0 track under the 42 px fill 2, 1 a level pip; frame L shows L pips.
# Seqs 0..3 fill the next level, 4..7 hold a reached level, 8..11 blink when fully charged.
s = cut([(0, 50, 2), (0, 8, 8), (0, 42, 8)])
f = [[(1, 0, -21 + 11 * i, -24) for i in range(n)] for n in range(5)]
q = [[(k, 3), (k + 1, 3)] for k in range(4)] + [[(k, 4)] for k in range(1, 5)] + [[(k, 2), (0, 2)] for k in range(1, 5)]
put('/data/jiqi.data', groups(s, f, q))
sheet(['/ui/jiqi.png'], [(80, 200, 255)], s)
# skill-name banner at 180,40, one frame per skill name (16)
s = cut([(0, 80 + 4 * k, 24) for k in range(17)])
put('/data/skillsname.data', groups(s, [[(k, 0, -40 - 2 * k, 0)] for k in range(17)], [[(0, 1)]]))
sheet(['/ui/skillsname.png'], [(240, 200, 40)], s)
# popups and map effects (5.data): 0 critical tag, 1 block tag, 2..3 map effect, 4..10 spare;
# damage digits (shape w is the advance): 11..20 normal, 21..30 critical, 31..40 critical alt.
s = cut([(0, 30, 10), (0, 32, 12), (0, 12, 12), (0, 20, 20)] + [(0, 8, 8)] * 7
        + [(0, 6, 8)] * 10 + [(0, 8, 11)] * 10 + [(0, 7, 9)] * 10)
f = [[], [(0, 0, -15, -24)], [(1, 0, -16, -12)], [(2, 0, -6, -6)], [(3, 0, -10, -10)]]
q = [[(1, 6)], [(2, 6)]] + [[(3, 3), (4, 3)]] * 16   # 0 critical, 1 block, 2..17 map effects (+9 facing left)
put('/data/5.data', groups(s, f, q))
sheet(['/ui/5.png'], [(255, 240, 80)], s)
# hit and skill effects (eff.data): eff0 sparks and slashes, eff1 skill blasts; centred on the hit
# point. Seqs 0, 1, 2, 4 are hits; seq 1 uses eff0 only (ItemMenu draws it with that one image).
s = cut([(0, 12, 12), (0, 24, 24), (0, 40, 6), (1, 40, 40), (1, 64, 20), (0, 16, 16)])
f = [[(0, 0, -6, -6)], [(1, 0, -12, -12)], [(2, 0, -20, -3)], [(3, 0, -20, -20)], [(4, 0, -32, -10)],
     [(5, 0, -8, -8)], [(2, 5, -3, -20)], [(1, 0, -12, -12), (5, 0, -8, -28)]]
rb = [(-6, -6, 6, 6), (-12, -12, 12, 12), (-20, -3, 20, 3), (-20, -20, 20, 20), (-32, -10, 32, 10),
      (-8, -8, 8, 8), (-3, -20, 3, 20), (-12, -28, 12, 12)]
q = [[(0, 2), (1, 2)], [(1, 2), (0, 2)], [(2, 2), (6, 2)], [(5, 3)], [(5, 2), (0, 2)], [(3, 3), (4, 3)],
     [(4, 4)], [(3, 4)], [(7, 3)], [(3, 2), (1, 2)]]
put('/data/eff.data', groups(s, f, q, rb, rb))
sheet(['/ui/eff0.png', '/ui/eff1.png'], [(255, 255, 200), (120, 200, 255)], s)

# ---- item icons (itemicon.data: frame = item id 0..50, drawn in a 24 px cell): itemicon0 items
# (0-7 potions, 8-9 revive/cure, 10 return scroll), itemicon1 weapons 11-30, itemicon2 armour 31-50
s = cut([(0, 12, 18), (0, 16, 16), (0, 18, 14), (1, 4, 22), (1, 6, 22), (1, 14, 20), (1, 4, 18),
         (2, 18, 10), (2, 20, 18), (2, 14, 20), (2, 20, 8)])
kind = [0] * 8 + [1, 1, 2] + [3 + (i - 11) // 5 for i in range(11, 31)] + [7 + (i - 31) // 5 for i in range(31, 51)]
put('/data/itemicon.data', groups(s, [[(k, 0, 12 - s[k][3] // 2, 12 - s[k][4] // 2)] for k in kind], [[(0, 1)]]))
sheet(['/ui/itemicon%d.png' % n for n in range(3)], [(220, 60, 60), (160, 160, 180), (140, 90, 50)], s)
# quest markers over map sprites (missionicon.data): 0 "!", 1 "?", 2 done, 3 plain
s = cut([(0, 6, 14), (0, 6, 4), (0, 10, 14), (0, 14, 10)])
f = [[(0, 0, 9, -24), (1, 0, 9, -8)], [(2, 0, 7, -24), (1, 0, 9, -8)], [(3, 0, 5, -20)], [(0, 0, 9, -24)]]
put('/data/missionicon.data', groups(s, f, [[(0, 1)]]))
sheet(['/ui/missionicon.png'], [(255, 200, 0)], s)
# lottery wheel celebration (minigame.data): shapes 0/1 are the background quarter drawn four
# times around 180,180 on alternate frames; 2..4 flowers and wisps rising; seqs 0..6
s = cut([(0, 150, 150), (0, 140, 140), (0, 20, 20), (0, 10, 10), (0, 30, 8)])
f = [[(2, 0, -10, -10)], [(3, 0, -5, -5)], [(2, 0, -10, -10), (3, 0, 12, -5)], [(4, 0, -15, -4)]]
q = [[(0, 4), (2, 4)], [(1, 3), (3, 3)]] + [[(k % 4, 4), ((k + 1) % 4, 4)] for k in range(2, 7)]
put('/data/minigame.data', groups(s, f, q))
sheet(['/ui/minigame.png'], [(250, 200, 220)], s)

# ---- maps: walking-map tile sheets 0..12 (4 x 4 tiles of 24 px for GameCanvas's walking maps)
MAPC = [(90, 160, 70), (120, 170, 80), (150, 130, 90), (80, 140, 60), (170, 150, 110), (100, 120, 70), (190, 170, 120),
        (130, 110, 90), (70, 110, 60), (110, 150, 90), (60, 110, 200), (140, 140, 140), (200, 190, 150)]
for t, c in enumerate(MAPC): put('/map/%d.png' % t, encoded(png(96, 96, c)))
# battle backdrops fm0..5 (loadShortTables): header = stage width/height, sky colour, clips cut
# from the backdrop images /map/13..21 (ground, far hills, rocks), layer 0 the backdrop, layer 1
# (foreground) empty; rect 0 = battle floor {x, z, w, h}: monsters spawn at x+150..x+w, so w > 150.
FM = {0: ([15], 0x9CC8F0), 1: ([13, 14], 0x88B8E8), 2: ([18, 19, 21], 0xB0A0D0), 3: ([16], 0xE8C890),
      4: ([20], 0x707890), 5: ([17], 0xA0D8D0)}
MAPB = {13: (120, 150, 70), 14: (90, 110, 130), 15: (140, 120, 80), 16: (200, 170, 100), 17: (80, 130, 120),
        18: (110, 90, 120), 19: (70, 60, 90), 20: (90, 80, 80), 21: (150, 140, 130)}
for n, (imgs, sky) in FM.items():
    clips = [(0, 0, 0, 360, 160), (1, 0, 0, 360, 50), (2, 0, 0, 40, 30)][:len(imgs)]
    recs = [(0, 0, 0, 200), (1, 0, 0, 150), (2, 0, 60, 180), (2, 0, 260, 185)][:len(imgs) + (len(imgs) > 2)]
    put('/data/fm%d.data' % n, tables((360, 360), sky, clips, [[(0, b'', recs)], []], [(10, 200, 340, 100)]))
    for k, t in enumerate(imgs): put('/map/%d.png' % t, encoded(png(*fit(clips, k), MAPB[t])))
# ambient map sprites (me0..3.data, one image each): frame k and seq k are decor item k;
# sets need 10, 10, 30 and 6 slots (set 0 also serves set 4, anims up to 9)
ME = ((0, 10, (150, 110, 70)), (10, 10, (90, 90, 140)), (20, 30, (160, 80, 80)), (30, 10, (80, 140, 140)))
for k, (img, n, c) in enumerate(ME):
    s = cut([(0, 20, 38), (0, 12, 8), (0, 16, 16), (0, 32, 56)])
    f = [[(i % 4, 0, -s[i % 4][3] // 2 + i % 3, -s[i % 4][4])] for i in range(n)]
    put('/data/me%d.data' % k, groups(s, f, [[(i, 6)] for i in range(n)]))
    sheet(['/map/me%d.png' % img], [c], s)

# ---- battle roles (r0..14.data; BattleScene.loadRoles/loadMonsterTypes). Image rows from
# BattleScene.frameTable, palettes where the row gives one; type -> set from stageRoleTable[t][0],
# type -> row from roleImageIndex (heroes 0..3) and dropTypeMap.
ROWS = [[0, 1], [10], [20, 21], [30], [40, 41, 43], [50, 51], [40, 41, 44], [40, 42, 45], [40, 42, 46], [40, 42, 47],
        [40, 42, 48], [40, 42, 49], [60], [70], [80], [90], [100], [110], [120], [121], [50, 51], [50, 51], [50, 51],
        [110], [110], [120], [120], [120], [120], [120], [10], [20, 21], [30], [122]]
R_OF = [0, 1, 2, 3, 4, 5, 4, 4, 4, 4, 4, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14, 5, 5, 5, 12, 12, 12, 12, 12, 11, 11]
DROP = [0, 30, 31, 32] + list(range(4, 20)) + [33, 20, 21, 22, 25, 26, 27, 28, 29, 23, 24]
BODY = [(30, 52), (28, 56), (40, 50), (32, 56), (28, 44), (34, 50), (36, 52), (30, 48), (40, 60), (38, 56), (32, 48),
        (30, 46), (26, 42), (36, 54), (32, 50)]
uses = [[ROWS[t]] * (t < 4) + [ROWS[DROP[t]]] for t in range(31)]   # heroes 0..3 also as enemies
need = {}
for r, (w, h) in enumerate(BODY):
    nimg = min(len(row) for t in range(31) if R_OF[t] == r for row in uses[t])
    s = [(0, 0, 0, w, h), (1, 0, 0, 36, 6), (2, 0, 0, 14, 14)][:nimg]   # body, weapon, head
    x = -w // 2
    def part(bx, by, hx, hy, wt, wx, wy, bt=0):
        return [(0, bt, bx, by)] + [(2, 0, hx, hy)] * (nimg > 2) + [(1, wt, wx, wy)] * (nimg > 1)
    f = [part(x, -h, -7, -h - 10, 5, w // 2 - 2, -h + 4),              # 0 stand
         part(x + 2, -h, -5, -h - 10, 5, w // 2, -h + 4),              # 1, 2 walk
         part(x - 2, -h, -9, -h - 10, 5, w // 2 - 4, -h + 4),
         part(x + 4, -h, -3, -h - 10, 0, w // 2 + 4, -h * 3 // 5),     # 3 attack, weapon forward
         part(x - 4, -h + 4, -13, -h - 4, 5, x - 8, -h + 8),           # 4 hurt
         part(-h // 2, -w, h // 2 - 2, -w + 2, 0, -18, -6, 5),         # 5 down (body turned)
         part(x, -h, -7, -h - 10, 5, -3, -h - 46)]                     # 6 charge, weapon raised
    ra = [(0, -h + 6, w // 2 + 40, -6)] * 7                            # attack box, read while attacking
    rb = [(-w // 2, -h, w // 2, 0)] * 5 + [(-h // 2, -w, h // 2, 0), (-w // 2, -h, w // 2, 0)]
    # animations: 0 idle, 1 walk, 3/4/5 hurt, 6 landing, 7 down, 17 charge, 24..26 clone deaths,
    # the rest attacks (action tables and the clones' 10..18)
    q = [[(3, 3), (0, 2)]] * 28
    q[0], q[1], q[17] = [(0, 6)], [(1, 3), (2, 3)], [(6, 3), (0, 3)]
    for a in (3, 4, 5): q[a] = [(4, 4)]
    for a in (6, 7, 24, 25, 26): q[a] = [(5, 8)]
    put('/data/r%d.data' % r, groups(s, f, q, ra, rb))
    for t in range(31):
        if R_OF[t] == r:
            for row in uses[t]:
                for k, img in enumerate(row):
                    need[img] = tuple(max(a, b) for a, b in zip(need.get(img, (1, 1)), fit(s, k)))
ROLEC = {0: (200, 150, 60), 1: (180, 40, 40), 10: (240, 230, 200), 20: (230, 170, 190), 21: (120, 90, 60),
         30: (70, 90, 160), 60: (100, 160, 60), 70: (150, 60, 150), 80: (60, 60, 60), 90: (230, 230, 230),
         100: (200, 90, 40), 110: (60, 140, 110), 120: (120, 100, 200), 121: (190, 60, 90), 122: (230, 120, 30)}
for img, wh in sorted(need.items()):
    put('/role/%d.png' % img, encoded(png(*wh, ROLEC.get(img, (40 + img * 3 % 200, 200 - img, 90 + img)))))
PALC = {10: (250, 250, 150), 20: (250, 120, 160), 30: (40, 60, 120), 40: (150, 50, 50), 41: (50, 150, 50),
        42: (50, 50, 150), 43: (150, 150, 50), 44: (150, 50, 150), 45: (50, 150, 150), 50: (200, 100, 30),
        51: (30, 100, 200), 52: (100, 200, 30), 110: (20, 90, 70), 111: (160, 200, 60), 120: (80, 60, 160),
        121: (160, 60, 80), 122: (60, 160, 80), 123: (200, 200, 200), 124: (40, 40, 40)}
for p, c in PALC.items(): put('/data/c%d.data' % p, palette(c))   # one colour, as their images

# ---- map sprites (n*.data; a 24 px box, drawn from the box's bottom-left corner; id 2 is
# 48 wide). Seqs: 0..2 stand up/down/side, 3..5 walk up/down/side, 6..7 idle bobbing. Heroes
# n22..25 also cut a shadow from n100.
NPCC = [(200, 150, 60), (240, 230, 200), (230, 170, 190), (70, 90, 160)]
for n in (0, 1, 2, 3, 4, 6, 8, 10, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 29):
    w, h = (48, 32) if n == 2 else (24, 40)
    s = [(0, 0, 0, w, h), (0, 0, 0, w - 6, h)] + [(1, 0, 0, 28, 6)] * (22 <= n <= 25)
    sh = [(2, 0, -2, -3)] if len(s) > 2 else []
    f = [sh + [(0, 0, 0, -h)], sh + [(0, 0, 0, -h)], sh + [(1, 0, 3, -h)],
         sh + [(0, 0, 0, 2 - h)], sh + [(0, 0, 0, 2 - h)], sh + [(1, 0, 3, 2 - h)]]
    q = [[(0, 8)], [(1, 8)], [(2, 8)], [(3, 3), (0, 3)], [(4, 3), (1, 3)], [(5, 3), (2, 3)],
         [(1, 6), (4, 6)], [(2, 6), (5, 6)]]
    put('/data/n%d.data' % n, groups(s, f, q))
for n in range(30):
    c = NPCC[n - 22] if 22 <= n <= 25 else (60 + n * 6, 140 - n * 2, 100 + n * 4)
    put('/role/n%d.png' % n, encoded(png(*((48, 32) if n == 2 else (24, 40)), c)))
put('/role/n100.png', encoded(png(28, 6, (40, 40, 40))))
# chests: seq 0 closed, 1 open (lid raised); doors: seq 0 door, 1 gate across, 2 side door
s = cut([(0, 24, 18), (0, 24, 6)])
f = [[(1, 0, 0, -24), (0, 0, 0, -18)], [(0, 0, 0, -18), (1, 0, 0, -30)]]
put('/data/chest.data', groups(s, f, [[(0, 1)], [(1, 1)]]))
sheet(['/role/chest.png'], [(170, 110, 40)], s)
s = cut([(0, 24, 40), (0, 48, 10), (0, 10, 40)])
f = [[(0, 0, 0, -40)], [(1, 0, 0, -10)], [(2, 0, 7, -40)]]
put('/data/door.data', groups(s, f, [[(0, 1)], [(1, 1)], [(2, 1)]]))
sheet(['/role/door.png'], [(120, 70, 30)], s)

# ---- quests and tournament (loadStringTable / loadByteTable)
# errands [currentErrand], quests 0..12, tournament entries (gridIndexes 0..39): {name, text}
put('/data/mission0.data', string_table([['差事%d' % i, '去找村里的人说话。'] for i in range(13)]))
QUESTS = {1: ['寻药', '村妇的孩子病了，找一瓶药给她。']}   # quest 1: 村妇 on map 45 (map_data.py)
put('/data/mission1.data', string_table([QUESTS.get(i, ['任务%d' % i, '完成委托，回来领赏。']) for i in range(13)]))
put('/data/wdhinfo.data', string_table([['挑战%d' % i, '奖励：随机装备'] for i in range(40)]))
put('/data/missionnpc0.data', byte_table([[0] * 8 for _ in range(13)]))   # [currentErrand][2]: enemy slot on map 46
# quests: [4] kind (0 talk, 1 kill monster type [5], 2 collect item [5]), [6] count 1..127
put('/data/missionnpc1.data', byte_table([[0, 0, 0, 0, 1, 4, 3, 0], [0, 0, 0, 0, 2, 0, 1, 0]]
                                         + [[0, 0, 0, 0, 0, 0, 1, 0] for _ in range(11)]))

# ---- music: one empty MIDI song (format 0, one track holding only its end)
put('/music/bgm.mid', b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00')

# ---- game data GameCanvas loads from files of its own choosing, kept in files beside this one
for part in ('battle_data.py', 'map_data.py'):
    if os.path.exists(os.path.join(OUT, part)):
        exec(open(os.path.join(OUT, part), encoding='utf-8').read())
