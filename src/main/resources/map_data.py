# Walking maps, map scripts, texts and spawns: the files GameCanvas loads for a map (exec'd at the
# end of make-resources.py, in its namespace: put, framed, s8, s16, s32, utf, rows).
#
# Per map N two files:
#   /data/m<N>.data  DataTables.loadMainTables (the walking map)
#       s16 nh; header {cols, rows, then one {col, row, facing} per entrance}
#       s32 background colour (mainValue -> mapBackgroundColor; drawBackground fills with it)
#       clips {img, sx, sy, w, h} cut from stage.tileImages (mainEntries -> mapClips)
#       layers: ops {type 0 | 1 | 2 across down} (segmentTypes -> animationData), then per op its
#       records {clip, transform, x, y} (+ duration for type 1) (segmentData -> mapFrames);
#       layer 0 is drawn under the actors, layer 1 over them
#       rows x cols s8 tile flags (mainGrid -> tileFlags): bits 8 left, 4 right, 2 up, 1 down
#       block a move in that direction (PlayerSprite.moveAndCollide); 15 = wall, 0 = open
#   /data/s<N>.data  DataTables.loadStringTables (texts, spawns, scripts)
#       textStrings -> stage.messages
#       firstByteRows  -> stage.enemySpawns {sprite id, col, row, kind, message, facing, anim row,
#                         phase, state} (BattleScene.loadEnemies); kind 2 = wandering monster,
#                         always shown; other kinds show by their bit in stage.enemyShownBits[N]
#       secondByteRows -> stage.doorSpawns {id, col, row, dest map, dest entrance, facing, span}
#                         (BattleScene.loadDoors; BattleStage.update's door loop)
#       thirdByteRows  -> stage.chestSpawns {id, col, row, content, count} (loadChests,
#                         pickupChests): content <0 empty, 0-10 item x count, 11-30 weapon,
#                         31-50 armour, >=51 gold count*10
#       nestedByteRows -> stage.scripts: [0] the trigger, then the steps (BattleStage.runScript)
# Entrance E of map N is header triple E; on map 46 the entrance is the zone left behind
# (stage.triggeredZone, preset by requestMapChange from routeTable), so 46 has one per zone.
# /data/route.data (loadMainTables too) is the map select of state 13: its grid rows
# {map, entrance, zone} -> stage.mapSelectPlaces, its clips {x, y, w, h, zone} (the place
# markers on the select screen) -> stage.mapSelectMarks; names are stage.mapNames[zone].

TS = 24          # tile size in px (stage.tileSize)
WALL = 15

def walk_map(cols, nrows, entrances, colour, grid, clip=(0, 0, 0, TS, TS)):
    """Ground: clip 0 on every open tile, as type-2 runs (one op per run length, down 1)."""
    runs = {}
    for r, line in enumerate(grid):
        c = 0
        while c < cols:
            if line[c] == 0:
                n = 0
                while c + n < cols and line[c + n] == 0: n += 1
                runs.setdefault(n, []).append((0, 0, c * TS, r * TS)); c += n
            else:
                c += 1
    layers = [[(2, (n, 1), recs) for n, recs in sorted(runs.items())], []]
    header = [cols, nrows] + [v for e in entrances for v in e]
    p = s16(len(header)) + b''.join(s16(v) for v in header) + s32(colour) + rows([clip]) + s16(len(layers))
    for ops in layers: p += s16(len(ops)) + b''.join(s8(t) + b''.join(s8(v) for v in x) for t, x, _ in ops)
    for ops in layers: p += b''.join(rows(recs) for _, _, recs in ops)
    return framed(p + bytes(v & 0xff for line in grid for v in line))

def byte_rows(table): return s16(len(table)) + b''.join(s16(len(r)) + b''.join(s8(v) for v in r) for r in table)

def map_texts(texts, enemies, doors, chests, scripts):
    p = s16(len(texts)) + b''.join(utf(t) for t in texts) + byte_rows(enemies) + byte_rows(doors) + byte_rows(chests)
    return framed(p + s16(len(scripts)) + b''.join(byte_rows(sc) for sc in scripts))

def grid_from(art):
    """'#' wall, anything else open."""
    return [[WALL if ch == '#' else 0 for ch in line] for line in art]

class Texts(list):
    def __call__(self, s):          # index of s in stage.messages, added on first use
        if s not in self: self.append(s)
        return self.index(s)

# ---- triggers: script entry [0] (BattleStage.checkTriggers)
def ARRIVE(m): return [13, m]               # 1131: fires while stage.pendingAction == m (the map just loaded)
def NPC(slot): return [3, slot]             # 1117: hero 0's box, reaching moveStep px ahead, touches enemy slot
def BOX(x, y, w, h): return [23, x, y, w, h]   # 1138: hero 0 wholly inside tiles x..x+w-1, y..y+h-1
# ---- steps (BattleStage.runScript; "waits" = stays the current step until update() sees the
# map again, i.e. until the dialogue/page/menu/notice it opened is closed)
def HALT(h): return [1, h, 0]               # 283: heroes[h].setAction(0) (stand); goes on at once
STOP = [2]                                  # 287: running = false: ends WITHOUT the done bit, so it runs again next time
def SHOW(slot): return [5, slot, 1]         # 309: setEnemyVisible(slot, 1): NPC shown (bit kept in enemyShownBits); waits a frame
def HIDE(slot): return [5, slot, 0]         # 309: setEnemyVisible(slot, 0): NPC hidden
def FIGHT(a): return [17, 0, a, -1]         # 370: scripted battle with the monster types scriptedGroups[a] (all in the map's
                                            #      pool); no fleeing; lost and revive declined: the safe map 14; waits for the map
def SAY(i): return [14, i]                  # 353: itemMenu.loadCharacter(messages[i]) -> state 11; waits ("名字：话")
def JOIN(h): return [20, h, 1]              # 397: hero h joins (unlockedHeroes, heroSlots[1]) + notice "…加入队伍。"; waits
def ERRAND(e): return [21, e]               # 421: itemMenu.currentErrand = e (the current errand) + the quests page (state 12); waits.
                                            #      Errand 0, that of a new game, keeps the mall closed (ItemMenu.isMallOpen),
                                            #      skills free of MP and battles without exp (BattleScene currentErrand checks)
def PLACE(h, d, c, r): return [22, h, d, c, r]  # 433: heroes[h] faces d, stands at tile (c, r); goes on at once
def PAGE(i): return [24, i]                 # 443: text page: itemMenu.menuLabels = wrapText(messages[i]) -> state 10; waits
def QUEST(q, a, b, c): return [40, q, a, b, c]  # 593: jump to step a/b/c when itemMenu.flags[q] is 0 (new)/1 (running)/2 (done);
                                            #      flag 3 (handed in) matches none and loops, so the script must end at hand-in
def TAKE(q): return [41, q]                 # 618: itemMenu.acceptQuest(q): quest q accepted; waits a frame
def GIVE_BACK(q): return [42, q]            # 622: itemMenu.handInQuest(q): quest handed in, reward page 9 (state 12); waits
INN = [44]                                  # 626: ItemMenu page 6: 500 gold heal, then the save page (state 12); waits
def NOTE(i): return [46, i]                 # 635: itemMenu.showNotice(messages[i]); waits until hintVisible clears
def SHOP(lst): return [48, lst]             # 650: ItemMenu page 10 (buy/sell) with stock list lst of shopItemIds; waits
ARENA = [50]                                # 656: ItemMenu page 13, the tournament; waits
def OPEN(z): return [51, z]                 # 661: unlockedMask |= 1<<z + notice "#2<mapNames[z]>#0已开启。"; waits
WHEEL = [55]                                # 688: lottery wheel, state 18 (needs the minigame data: stateToScene -2); waits
def PAID(to, variant): return [56, to, variant]  # 706: rewardFlag == 0: mall at "全部剧情" (state 17), then the NEXT
                                            #      step (locked branch; update() case 56, BattleStage.java:1460); bought: jump to step `to`
def DONE(i): return [60, i]                 # 762: markScriptDone(i): script i done now, so an AUTOSAVE after it saves the bit
AUTOSAVE = [61]                             # 770: itemMenu.saveAll() + notice "游戏已自动保存！"; waits

def spawn(sprite, c, r, kind=0, face=1, row=1):
    # {sprite id (npcSprites), col, row, kind, message (-1: none), facing, anim row, phase, state}
    return [sprite, c, r, kind, -1, face, row, 0, 1]
def door(c, r, dest, entrance, face, span=3): return [0, c, r, dest, entrance, face, span]

# ================= map 45 五指山: the start (zone 0). enemyShownBits[45] = 9: slots 0 and 3 show at
# start, the arrival script shows 1, 2, 4 and 6; slot 5 is kind 2 (always shown).
M45 = ['######...######',   # row 0: the gate path north (paid story gate, box cols 6-8 rows 0-1)
       '#.............#',
       '#.............#',   # chests at (2,2) (4,2) (10,2) (12,2)
       '#.............#',
       '#.............#',   # 老者 (3,4), 村妇 (11,4)
       '#.............#',
       '#..............',   # rows 6-8, col 14: door east to 清风城 (map 19)
       '#..............',   # empty chest (1,7)
       '#..............',   # 店小二 (3,8), 掌柜 (11,8)
       '#.............#',
       '#.............#',   # 妖怪 (1,10)
       '#.............#',   # 使者 (3,11)
       '#.............#',   # start (7,12); monster home (11,12), wanders cols 10-12 rows 11-13
       '#.............#',
       '######...######']   # row 14, cols 6-8: door south to the world map
t = Texts()
s45 = [
    [ARRIVE(45),                            # 0: story on the first arrival (new game), once
     SAY(t('唐三藏：悟空，贫僧揭去了佛帖，你出来吧！')),
     SAY(t('孙悟空：多谢师父！俺老孙愿保师父西天取经。')),
     PLACE(1, 0, 7, 13),                    # 唐三藏 stands behind the leader
     JOIN(1),                               # "唐三藏加入队伍。" (a follower and the battle companion)
     PAGE(t('五百年前，孙悟空大闹天宫，被如来佛祖压在五指山下。|五百年后，唐三藏路过此地，救出了悟空，师徒二人踏上了西行之路。')),
     SHOW(1), SHOW(2), SHOW(4), SHOW(6),    # the village folk come out, and the 妖怪
     OPEN(0)],                              # "五指山已开启。": zone 0 of the world map, the way back here
    [NPC(0),                                # 1: 老者 (3,4): talk, any number of times
     SAY(t('老者：这山下压着一只猴子，已有五百年了。')),
     SAY(t('老者：往南是大路，往东是清风城。北边的山路有山神把守，没有通关文书的人是过不去的。'
           '大圣若是缺少盘缠，村里的宝箱尽管打开，乡亲们都不会怪你的。')),   # pages: more than two lines
     STOP],
    [NPC(1),                                # 2: 村妇 (11,4): quest 1 (missionnpc1: collect item 0 x1)
     QUEST(1, 2, 6, 8),                     # 1
     SAY(t('村妇：我家孩子病了，能帮我找一瓶药吗？')),   # 2: new
     TAKE(1),                               # 3
     NOTE(t('已接受村妇的委托：#2寻药#0。')),          # 4
     STOP,                                  # 5
     SAY(t('村妇：药找到了吗？北边的宝箱里好像有。')),   # 6: running
     STOP,                                  # 7
     SAY(t('村妇：太好了，多谢你！这些请收下。')),       # 8: done -> hand in; the script ends, done bit set
     GIVE_BACK(1)],
    [NPC(2), SAY(t('店小二：客官，住店吗？一晚五百两，包您精神百倍。')), INN, STOP],   # 3: 店小二 (3,8): inn
    [NPC(3), SAY(t('掌柜：小店货真价实，客官随便看看。')), SHOP(0), STOP],          # 4: 掌柜 (11,8): shop, stock list 0
    [NPC(4), SAY(t('使者：清风城武斗会正在举行，大圣可要一试身手？')), ARENA, STOP],   # 5: 使者 (3,11): tournament
    [BOX(6, 0, 3, 2),                       # 6: paid story gate (north path)
     HALT(0),                               # 1: a box trigger does not halt the walk by itself
     PAID(6, 0),                            # 2: mall on 全部剧情; bought -> 6
     SAY(t('山神：此路暂不通行，大圣改日再来吧。')),     # 3: locked branch
     PLACE(0, 1, 7, 3),                     # 4: back out of the box, facing south
     STOP,                                  # 5: not done: the gate stays
     SAY(t('山神：大圣请过，通往清风城的大路已经打通。')),   # 6: bought
     OPEN(6)],                              # 7: zone 6 清风城 (map 19) on the world map; done
    [NPC(6),                                # 7: 妖怪 (1,10): a scripted battle; won, it is gone
     SAY(t('妖怪：哪里来的猴子，敢闯我的山头！')),
     FIGHT(0),                              # 2: three of monster 4
     SAY(t('妖怪：大圣饶命！小妖这就走。')),
     HIDE(6)],
]
put('/data/m45.data', walk_map(15, 15, [(7, 12, 0), (13, 7, 2)], 0x2C3E1E, grid_from(M45)))
put('/data/s45.data', map_texts(t,
    [spawn(0, 3, 4), spawn(1, 11, 4), spawn(3, 3, 8), spawn(6, 11, 8), spawn(8, 3, 11),
     spawn(4, 11, 12, kind=2),                                    # slot 5: wandering monster, pool setEncounterPool(45)
     spawn(4, 1, 10)],                                            # slot 6: 妖怪, shown by the arrival script
    [door(6, 14, 46, 0, 1), door(14, 6, 19, 0, 3)],               # south -> world map; east -> 清风城 entrance 0
    [[0, 2, 2, 0, 2], [0, 4, 2, 51, 50], [0, 10, 2, 11, 1], [0, 12, 2, 31, 1], [0, 1, 7, -1, 0]],  # item 0 x2, 500 gold, weapon 11, armour 31, empty
    s45))

# ================= map 14 观音庙 (zone 1, open at start): the safe map after a lost battle.
# enemyShownBits[14] = 4095: slot 0 shows.
M14 = ['###############'] + ['#.............#'] * 5 + ['..............#'] * 3 + ['#.............#'] * 5 + ['######...######']
t = Texts()
put('/data/m14.data', walk_map(15, 15, [(7, 12, 0)], 0x3A2E40, grid_from(M14)))
put('/data/s14.data', map_texts(t,
    [spawn(10, 7, 4)],                                            # slot 0: 观音 (7,4)
    [door(6, 14, 46, 0, 1),                                       # south -> world map
     door(0, 6, -1, 0, 2)],                                       # west 传送阵: map select (dest -1, state 13)
    [],
    [[NPC(0), SAY(t('观音：悟空，战败了便来此处休养。')), SAY(t('观音：西边的传送阵可以去往各地。')), STOP]]))

# ================= map 19 清风城 (zone 6, closed at start; reached by the door east of map 45).
# stateToScene[19] = -2: loadVillageImages loads the minigame data the lottery wheel draws.
M19 = ['###############'] + ['#.............#'] * 5 + ['..............#'] * 3 + ['#.............#'] * 5 + ['###############']
t = Texts()
put('/data/m19.data', walk_map(15, 15, [(1, 7, 3)], 0x40382A, grid_from(M19)))
put('/data/s19.data', map_texts(t,
    [spawn(10, 7, 4)],                                            # slot 0: 观音 (7,4), the lottery wheel
    [door(0, 6, 45, 1, 2)],                                       # west -> 五指山 entrance 1
    # 1000 gold at (1,5), two tiles north of the entrance: the wheel costs tierCosts[rank] =
    # 1000 for the level-50 孙悟空 (rank 4), the inn 500 and the first challenge 400, more than
    # the 1000 gold a new game finds on map 45 (500 at the start, the chest at (4,2)).
    [[0, 1, 5, 51, 100]],
    [[ARRIVE(19), SAY(t('孙悟空：这里就是清风城，好热闹！')), ERRAND(1), DONE(0), AUTOSAVE],   # 0: first arrival: errand 1, autosave, once
     [NPC(0), SAY(t('观音：转一转宝轮，试试你的运气吧。')), WHEEL, STOP]]))  # 1: lottery wheel

# ================= map 46 the world map: 20 x 30 tiles around the zone boxes of
# stage.mapBounds (BattleStage.java:139). Enemy slot z is zone z's marker (shown while the hero is
# in the zone; enemyShownBits[46] = 0), on a wall tile at the box's top right so it never blocks the
# hero; entrance z is the tile under the box, facing up (one step into the box to enter).
BOUNDS = [(2, 25, 5, 27, 3), (10, 22, 13, 24, 11), (15, 19, 18, 21, 15), (7, 18, 10, 20, 7), (2, 16, 5, 18, 3),
          (15, 14, 18, 16, 16), (8, 11, 11, 13, 10), (2, 8, 5, 10, 4), (11, 4, 14, 6, 11), (15, 1, 18, 3, 16),
          (1, 0, 4, 2, 3)]              # {left, top, right, bottom, col of mapBounds[z][4]}
g46 = [[WALL if c in (0, 19) or r == 29 else 0 for c in range(20)] for r in range(30)]
for l, tp, rt, b, c in BOUNDS: g46[tp][rt] = WALL
put('/data/m46.data', walk_map(20, 30, [(c, b + 1, 0) for l, tp, rt, b, c in BOUNDS], 0x1E2E4A, g46))
put('/data/s46.data', map_texts([],
    [[12, rt, tp, 0, -1, 1, 1, 0, 0] for l, tp, rt, b, c in BOUNDS], [], [], []))

# ================= map select (state 13): destinations {map, entrance, zone}; markers on the
# 360 x 360 select screen {x, y, w, h, zone}
ROUTES = [(45, 0, 0), (14, 0, 1), (19, 0, 6)]
marks = [(60 + 100 * k, 170, 40, 20, z) for k, (m, e, z) in enumerate(ROUTES)]
p = s16(2) + s16(3) + s16(len(ROUTES)) + s32(0x1E2E4A) + rows(marks) + s16(0)
put('/data/route.data', framed(p + b''.join(s8(v) for r in ROUTES for v in r)))
