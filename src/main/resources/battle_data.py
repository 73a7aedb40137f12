# Battle and item tables GameCanvas loads (exec'd at the end of make-resources.py, in its namespace:
# put, framed, s8, s16, utf, string_table, byte_table). Loaders are DataTables'; each table names the
# fields it fills and the Java lines that read it. Types 0..30 are BattleScene.heroNames (0..3 the
# heroes); "group" is stageRoleTable[type][1] (0..14), the index into the two action tables.

# Everything runs inside one function, so no name here replaces a helper of the script or of
# the other parts exec'd after it.
def battle_data():
    def quads(groups):
        """loadQuads: every group's overlay rows (13-byte records), then every group's action rows (17)."""
        p = s16(len(groups))
        for part in (0, 1):
            for g in groups:
                p += s16(len(g[part])) + b''.join(s16(len(r)) + b''.join(bytes(v & 0xff for v in rec) for rec in r)
                                                for r in g[part])
        return framed(p)

    def cube(c, cell):
        """loadByteCube / loadShortCube: three dimensions, then the cells."""
        return framed(s16(len(c)) + s16(len(c[0])) + s16(len(c[0][0])) + b''.join(cell(v) for a in c for b in a for v in b))

    def short_grid(t):
        """loadShortGrid: rows, columns, then s16 cells."""
        return framed(s16(len(t)) + s16(len(t[0])) + b''.join(s16(v) for r in t for v in r))

    # ---- /data/action.data (loadQuads): largeRecords -> BattleScene.shadowTables[group][row][step][17],
    # smallRecords -> overlayTables[group][row][i][13]; loadRoles/loadMonsterTypes hand them to the fighters.
    # A row is an action: the player lead's combo is row 0 (Fighter.setState(5) steps it one press at a time;
    # no row may have more steps than row 0, since anchorY carries over), charge level L is row L
    # (BattleScene.handleMagicAttack); AI phases start row frameData[phase][1] (AiController.stepUnit);
    # MenuScreen's demo starts row 2 of a monster (MenuScreen.java:227). Rows an overlay spawns are effects.
    def A(anim, dx=0, ax=0, end=-1, hit=0, fx=0, hits=1, pct=10, stat=0, armour=0, ov=-1, reach=20):
        """Action step, Fighter.loadFrame (Fighter.java:265) / MapObject.loadTile (MapObject.java:30):
        0 overlay row or -1 (Fighter.applySkill 153); 1 animation of the role set (r*.data: 2, 8, 9 are
        attacks; 0 1 3-7 17 are idle, walk, hurt, down, charge); 2/3 forward speed and its change per tick;
        4/5 rise and gravity, 6/7 depth speed and change (all 0 here); 8 depth reach of the hit
        (BattleScene.checkHits 1632); 9 at the step's end: -1 stop, 0 combo goes on (lead: next press; AI:
        only after a hit), 1 next step, 10 hit every enemy (Fighter 997); for effects (loadTile) -1 end,
        0 loop, 11 cure+20% HP, 12 50% HP, 13 revive, 14 attack up, 16 +15% MP, 18 reflect, 20 taunt;
        10 hit reaction (Fighter.takeHit 470: 0 push, 1 launch, 2 hop, 5 knock away; never 3/4, which read
        overlay rows 3/7); 11 hit spark 0..2 (eff.data); 12 hits per target per step (registerHit 1154:
        0 = none); 13 power in tens of percent of the stat; 14 status roll (BattleScene.pickDrop, -1 none);
        15 stat: 0 physical (spd, 物攻), 1 magic (agi, 法攻) (Fighter.prepareAttack); 16 nonzero: ordinary
        hits do not interrupt the step."""
        return (ov, anim, dx, ax, 0, 0, 0, 0, reach, end, hit, fx, hits, pct, -1, stat, armour)

    def E(end, pct=0, anim=8, dx=0, hits=0, fx=0, stat=0):
        """An effect row (loaded by MapObject.loadTile when an overlay of kind 1 spawns it)."""
        return [A(anim, dx=dx, end=end, fx=fx, hits=hits, pct=pct, stat=stat)]

    def O(kind, what, frame=0, x=0, y=0, z=0, flags=0, life=0, fa=0, fb=0, fc=0, target=0):
        """Overlay, fired on the first tick of frame `frame` of the step (Fighter.applySkill 153):
        0 kind: 0 an eff.data animation at the fighter (BattleScene.spawnSkillEffect 1268), 1 an effect
        unit running action row `what` of the same group, drawn with the owner's sprites
        (spawnEffect 1175); 1 eff.data sequence / action row; 2 frame; 3/4/5 x (times facing), height and
        depth offsets; 6 facing multiplier; 7 MapObject flags (1 gone off screen, 4 gone after a hit);
        8 life in ticks (0 = until its animation ends); 9/10/11 where x/height/depth come from: 1 owner,
        2 target; 12 targets of kind 1: 0 self, 1 the fighter's target (overlaySet), 2 own side, 3 the
        other side. A companion casts its support skills with no target (AiController.chooseAction 604),
        so those use 0, 2 or 3; only the revive, which the AI aims at the fallen lead, uses 1."""
        return (kind, what, frame, x, y, z, 1, flags, life, fa, fb, fc, target)

    SEE = lambda k: O(0, k, y=30)                   # a skill flash on the caster (eff.data seqs 5..9)
    AT = lambda row, t: O(1, row, fa=2, fc=2, life=1, target=t)   # an instant effect on each target
    BOLT = lambda row: O(1, row, x=20, flags=5, life=40, fa=1, fb=1, fc=1)  # a bolt flying forward
    STRIKE = lambda row: O(1, row, frame=1, fa=2, fc=2, target=1)          # a blow at the target's feet

    ACT = [None] * 15
    # hero 0 孙悟空: combo of three; 百裂棍, 升天棍, 疾突猛进, 横扫千军 (charge levels 1..4)
    ACT[0] = ([[SEE(5)], [SEE(6)], [SEE(9)], [SEE(7), O(0, 5, x=60, y=30), O(0, 5, x=-60, y=30)]],
              [[A(2, 4, -1, end=0), A(8, 4, -1, end=0, fx=1, pct=11), A(9, 6, -2, hit=5, fx=2, pct=14)],
               [A(2, end=1, hits=3, pct=8, armour=1, ov=0), A(8, 6, -2, hit=5, fx=2, pct=12, armour=1)],
               [A(9, hit=1, fx=2, pct=16, armour=1, ov=1)],
               [A(8, 16, -1, hit=5, fx=1, hits=2, pct=18, armour=1, ov=2)],
               [A(9, end=10, hit=1, fx=2, hits=0, pct=25, armour=1, ov=3)]])
    # hero 1 唐三藏 (magic): skills 1..5 = heal and cure all, attack up all, revive the target (the AI
    # aims it at the fallen lead), great heal all, holy light on every enemy; rows 6..9 their effects
    ACT[1] = ([[AT(6, 2), SEE(8)], [AT(7, 2), SEE(8)], [AT(8, 1), SEE(8)], [AT(9, 2), SEE(8)], [O(0, 7, x=40, y=30)]],
              [[A(2, end=0, stat=1), A(8, 4, -1, hit=5, fx=1, pct=12, stat=1)],
               [A(8, hits=0, armour=1, ov=0)], [A(8, hits=0, armour=1, ov=1)], [A(8, hits=0, armour=1, ov=2)],
               [A(8, hits=0, armour=1, ov=3)], [A(9, end=10, fx=2, hits=0, pct=20, stat=1, armour=1, ov=4)],
               E(11), E(14), E(13), E(12)])
    # hero 2 猪八戒: skills = taunt every enemy onto him (AI target: playerUnits[1]), smash, reflect for
    # the party, double blow; rows 5, 6 the taunt and reflect effects
    ACT[2] = ([[AT(5, 3), SEE(6)], [O(0, 9, x=30, y=20)], [AT(6, 2), SEE(8)]],
              [[A(2, 3, -1, end=0, pct=11), A(8, 3, -1, end=0, fx=1, pct=12), A(9, 5, -2, hit=2, fx=2, pct=15)],
               [A(8, hits=0, armour=1, ov=0)],
               [A(9, 8, -2, hit=2, fx=2, pct=16, armour=1, ov=1)],
               [A(8, hits=0, armour=1, ov=2)],
               [A(9, 6, -1, end=1, fx=1, hits=2, pct=12, armour=1), A(9, hit=5, fx=2, pct=20, armour=1, ov=1)],
               E(20), E(18)])
    # hero 3 沙悟净 (magic): skills = water bolt, close blast, MP to the party, wave on every enemy;
    # rows 5, 6 the bolt (flies until it hits or leaves the view) and the MP effect
    ACT[3] = ([[BOLT(5)], [O(0, 5, x=30, y=30)], [AT(6, 2), SEE(8)], [SEE(7), O(0, 5, x=60, y=30), O(0, 5, x=-60, y=30)]],
              [[A(2, end=0, stat=1), A(8, 4, -1, hit=5, fx=1, pct=12, stat=1)],
               [A(8, hits=0, armour=1, ov=0)],
               [A(9, hit=1, fx=2, pct=15, stat=1, armour=1, ov=1)],
               [A(8, hits=0, armour=1, ov=2)],
               [A(9, end=10, hit=1, fx=2, hits=0, pct=22, stat=1, armour=1, ov=3)],
               E(0, pct=14, dx=10, hits=1, fx=1, stat=1), E(16)])
    # monster groups 4..14: M a blow, L a lunge, S a cast whose blow falls at the target (for the rows
    # BattleScene.monsterSkillData starts from afar); S rows share one effect row, appended last
    M = lambda pct=10, hit=0: [A(2, hit=hit, pct=pct)]
    L = [A(8, 10, -2, fx=1, pct=12)]
    S = [A(9, hits=0, ov=0)]
    for g, rs in {4: [M(), M(12, 5), M(11)], 5: [L, S, M(12)], 6: [M(), M(12), M(14, 5)], 7: [S, S, S, S],
                 8: [M(), S, L, S], 9: [M(), S, S, S], 10: [M(), S, S, S], 11: [M(), M(12), M(14, 5)],
                 12: [S, M(12), M(12)], 13: [S, M(12), M(12)], 14: [M(), M(12), M(14, 5)]}.items():
        ACT[g] = ([[STRIKE(len(rs))]], rs + [E(-1, pct=12, anim=9, hits=1, fx=2, stat=1)]) if S in rs else ([], rs)
    put('/data/action.data', quads(ACT))

    # ---- /data/monster.data (loadShortGrid) -> BattleScene.monsterStats[type 0..31][11]: 0 HP, 1 MP,
    # 2 物攻, 3 法攻, 4 闪避, 5 防御, 6 暴击 % (Fighter.setStats 840), 7 level (its tier, and onEnemyDefeated
    # 2175 shrinks exp by the heroes' lead), 8 base exp, 9/10 gold min/max (randomBetween: min < max).
    # Types 0..3 are the heroes met as enemies (arena, 猪八戒 on the road); row 31 is spawnAllyAt's
    # clone. Story bosses (scriptedBosses 12, 2, 16, 13, 14, 15) have three lives.
    LEVEL = {4: 1, 18: 2, 6: 3, 21: 4, 12: 5, 8: 6, 25: 7, 22: 8, 7: 9, 24: 10, 5: 11, 2: 12, 16: 14, 9: 15, 26: 16,
             23: 17, 17: 18, 13: 20, 10: 21, 27: 22, 19: 23, 29: 24, 14: 26, 11: 27, 28: 28, 30: 29, 20: 30, 15: 32,
             0: 30, 1: 20, 3: 20, 31: 10}
    BOSS = (12, 2, 16, 13, 14, 15)
    def monster(t):
        lv = LEVEL[t]; k = 3 if t in BOSS else 1
        return [(40 + 30 * lv) * k, 20 + 5 * lv, 10 + 5 * lv, 10 + 5 * lv, lv, lv, 5, lv, (20 + 8 * lv) * k, 5 * lv, 10 * lv + 5]
    put('/data/monster.data', short_grid([monster(t) for t in range(32)]))

    # ---- /data/skill.data (loadByteCube) -> BattleScene.skillTable[type][skill 0..4][2]: 0 level that
    # learns it (ItemMenu.learnSkills 3693 sets skillBits bit `skill`; 127 = never: hero 0, 2, 3 have four
    # names in ItemMenu.equipGroups), 1 MP for charge level / action row skill+1 (consumeSkillMp 996,
    # checkSkillCost 2521; the charge gauge checks hero 0's costs). Indexed by type because
    # AiController.stepUnit charges enemies too: types 4..30 cost nothing.
    SKILL = [[(1, 10), (1, 20), (1, 30), (1, 50), (127, 0)],
             [(1, 20), (1, 15), (1, 40), (1, 50), (1, 30)],
             [(1, 15), (18, 20), (22, 25), (28, 40), (127, 0)],
             [(1, 15), (22, 15), (25, 30), (30, 40), (127, 0)]] + [[(0, 0)] * 5] * 27
    put('/data/skill.data', cube(SKILL, s8))

    # ---- /data/growth.data (loadByteTable) -> BattleScene.levelGrowth[tier = (level-1)/10][10], read by
    # levelUp (2016): 0 HP on even levels, 1 MP, 2 闪避 and 法攻 every level, 3/4/5 low/mid/high 闪避 or
    # 法攻 bonus every tenth level, 6/7/8 low/mid/high 防御 or 物攻 every level, 9 防御 and 物攻 every tenth.
    put('/data/growth.data', byte_table([[20, 10, 1, 2, 4, 6, 1, 2, 3, 5], [30, 14, 2, 3, 6, 9, 2, 3, 4, 8],
                                         [40, 18, 2, 4, 8, 12, 2, 4, 5, 10], [50, 22, 3, 5, 10, 15, 3, 5, 6, 12],
                                         [60, 26, 3, 6, 12, 18, 3, 6, 7, 15]]))

    # ---- /data/item.data (loadStringTable) -> ItemMenu.itemNames[id 0..50][3]: 0 name, 1 what it does,
    # 2 where it is used (the shop shows 1 and 2 joined, ItemMenu.showInfo 3568). Ids: 0..10 the items
    # ItemMenu.useItem (3160) knows, 11..30 weapons (five grades each of 棒子, 禅杖, 钯子, 法杖: one per
    # hero), 31..50 armour (five grades each of 帽子, 上衣, 裤子, 鞋子).
    ANY, FIGHT, FIELD = '战斗内外均可使用。', '仅限战斗中使用。', '仅限战斗外使用。'
    ITEMS = [('金创药', '恢复三成生命，再加50点。', ANY), ('回春丹', '恢复六成生命，再加50点。', ANY),
             ('九转金丹', '生命全部恢复。', ANY), ('清心散', '恢复三成法力，再加50点。', ANY),
             ('凝神丹', '恢复六成法力，再加50点。', ANY), ('玉露琼浆', '法力全部恢复。', ANY),
             ('人参果', '恢复两成生命和法力。', ANY), ('蟠桃', '恢复五成生命和法力。', ANY),
             ('还魂丹', '复活倒下的同伴，恢复两成生命和法力。', FIGHT), ('清灵散', '解除中毒、迟缓和混乱。', FIGHT),
             ('回城符', '立即返回世界地图。', FIELD)]
    GEAR = [('孙悟空', ['木棒', '铁棒', '镔铁棍', '齐眉棍', '如意金箍棒'], '物攻'),
            ('唐三藏', ['竹杖', '木禅杖', '铜禅杖', '锡杖', '九环锡杖'], '法攻'),
            ('猪八戒', ['木钯', '铁钯', '钉钯', '精钢钯', '九齿钉耙'], '物攻'),
            ('沙悟净', ['木杖', '铁杖', '月牙杖', '宝杖', '降妖宝杖'], '法攻')]
    GRADE = '一二三四五'
    ITEMS += [(n, '%s级兵器，提升%s。' % (GRADE[g], stat), '%s专用。' % who) for who, names, stat in GEAR for g, n in enumerate(names)]
    ARMOUR = [('头部', ['布帽', '皮帽', '铁盔', '银盔', '紫金冠']), ('身上', ['布衣', '皮甲', '锁子甲', '银鳞甲', '锦斓袈裟']),
              ('腿上', ['布裤', '皮裤', '铁护腿', '银护腿', '金丝护腿']), ('脚上', ['草鞋', '布鞋', '皮靴', '铁靴', '步云履'])]
    ITEMS += [(n, '%s级防具，提升防御。' % GRADE[g], '穿在%s。' % part) for part, names in ARMOUR for g, n in enumerate(names)]
    put('/data/item.data', string_table(ITEMS))

    # ---- /data/skillinfo.data (loadStringTable) -> ItemMenu.armorNames[skill name id 0..16][2]: 0 name
    # (learnSkills 3693, buildOptions 2816), 1 description (refreshDetailEntry). Ids are ItemMenu.equipGroups:
    # hero 0 0..3, hero 1 4..8, hero 2 9..12, hero 3 13..16, in action-row order (skill i is row i+1).
    put('/data/skillinfo.data', string_table([
        ('百裂棍', '蓄力一段：棍影连击，打出多次伤害。'), ('升天棍', '蓄力二段：一棍把敌人挑上天。'),
        ('疾突猛进', '蓄力三段：向前猛冲，撞飞沿途的敌人。'), ('横扫千军', '蓄力四段：横扫全场所有敌人。'),
        ('回春咒', '为全队恢复两成生命，并解除异常状态。'), ('金刚咒', '提升全队的攻击和防御。'),
        ('还魂咒', '复活倒下的同伴。'), ('大悲咒', '为全队恢复五成生命。'), ('紧箍咒', '佛光照耀，伤害全场敌人。'),
        ('挑衅', '引得所有敌人都来攻击自己。'), ('泰山压顶', '一钯重砸，把前方的敌人震得弹起。'),
        ('铜皮铁骨', '全队受到攻击时反弹伤害。'), ('九齿连击', '钉耙连打两下，最后一击把敌人打飞。'),
        ('流沙箭', '射出一道水箭，击中前方的敌人。'), ('卷帘掌', '近身一掌，把敌人打上天。'),
        ('清心诀', '为全队恢复一成半法力。'), ('流沙河啸', '河水翻涌，冲击全场敌人。')]))

    # ---- /data/weaponstat.data (loadShortCube) -> ItemMenu.weaponStatRanges[hero 0..3][stat 0..3][2*grade+0/1]:
    # bounds of each weapon stat per grade 0..4 (rollWeaponStats 4533: randomBetween(min, max) + 1, so
    # min != max). Stats are ItemMenu.equipRules[hero]: the hero's attack, then three others.
    WEAPON = [[[lo * (g + 1) + d for g in range(5) for d in (0, hi * (g + 1))] for lo, hi in ((6, 3), (8, 6), (1, 1), (2, 2))]] * 4
    put('/data/weaponstat.data', cube(WEAPON, s16))

    # ---- /data/armorstat.data (loadShortCube) -> ItemMenu.frameData[kind 0..3][stat 0..6][2*grade+0/1]:
    # armour stat bounds per grade (rollStats 4396; stats 0 防御 (always), 1 生命, 2 法力, 3 物攻, 4 法攻,
    # 5 暴击, 6 闪避: ItemMenu.allStatOrder). Stat 0 needs min != max, the others min != max - 1.
    ARMOR = [[[lo * (g + 1) + d for g in range(5) for d in (0, hi * (g + 1) + 1)]
              for lo, hi in ((3, 2), (10, 10), (8, 8), (2, 2), (2, 2), (1, 1), (2, 2))]] * 4
    put('/data/armorstat.data', cube(ARMOR, s16))

battle_data()
del battle_data
