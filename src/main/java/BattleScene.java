import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The battle screen. Slots 0-2 are the allies (the squad's first three members), 3-7 the enemies.
 * Each round lasting effects act first, then every living ally takes a command and every living
 * monster attacks. /battle.bin holds the panels: 0 markers and popup anchors, 1 damage popups,
 * 2 the party's HP and MP, 3 the active ally's gauge, 4 the message and command window, 5 the shop
 * list, 6 the quantity to buy, 7 the result banner.
 */
public class BattleScene {
    public static boolean canEscape = true;
    /**
     * -1 while fighting, then 0 victory, 1 defeat, 2 escape.
     */
    public int battleState = 0;
    /**
     * Foot positions of the slots: allies on the right, enemies on the left.
     */
    private static final int[] POSITIONS = {196, 78, 156, 132, 208, 186, 44, 78, 104, 78, 44, 134, 104, 134, 74, 190};
    private GameMain engine;
    private Game squad;
    private Battle formation;
    private Image background;
    private SceneLoader ui;
    private EntryPanel overlay, popup, hud, gauge, window, shopList, shopQty, banner;
    private int command = 0;
    private boolean shopping = false;
    /**
     * Per slot: the lasting effect and its turns left; per ally: defending until its next turn.
     */
    private Item[] buffs = new Item[8];
    private int[] turnsLeft = new int[8];
    private boolean[] defending = new boolean[3];
    /**
     * status[4] holds 0x40, so applyBuff and applyStatus leave the HP change in damageTaken.
     */
    private int[] status = {0, 0, 0, 0, 0x40};
    /**
     * Carries a plain hit's damage into applyItemEffects.
     */
    private Item blow = new Item();

    public BattleScene(GameMain engine, Game squad, Battle formation, int mode, int arg1, int arg2, boolean flag,
		       Monster[] monsters, Item[] skills, Attack[] items) {
	this.engine = engine;
	this.squad = squad;
	this.formation = formation;
    }

    public void start() {
	Battle.current = formation;
	formation.allyTeam = squad;
	formation.enemyTeam = new ActorTeam();
	// At most five enemies take part; further formation members are left out.
	formation.enemyTeam.count = Math.min(formation.members.length, 5);
	formation.enemyTeam.actors = new Actor[5];
	for (int s = 0; s < 8; ++s) {
	    // Enemy slots past count get a spare Monster, so all five enemy actors exist for the loop
	    // below. at() never returns these spares.
	    Actor a = s < 3 ? squad.actors[s] : s - 3 < formation.enemyTeam.count ? formation.members[s - 3] : new Monster();
	    // An empty ally slot gets no motion or anchors.
	    if (a == null) {
		continue;
	    }
	    if (s >= 3) {
		formation.enemyTeam.actors[s - 3] = a;
	    }
	    a.motion = new ActorMotion();
	    a.motion.posX = POSITIONS[2 * s];
	    a.motion.posY = POSITIONS[2 * s + 1];
	    a.width = 32;
	    a.height = 40;
	    // Enemy anchors are only set while active, so they are set once here.
	    a.active = s >= 3;
	    // An ally with 0 HP starts the battle fallen.
	    a.alive = hp(a) > 0;
	    a.statusFlags = 0;
	    a.damageTaken = 0;
	    if (s < 3) {
		// Character.clearTurnState zeroes the battle's experience and keeps HP and MP.
		a.clearTurnState();
	    }
	}
	ui = new SceneLoader(engine);
	ui.load("/battle.bin");
	overlay = ui.panels[0];
	popup = ui.panels[1];
	hud = ui.panels[2];
	gauge = ui.panels[3];
	window = ui.panels[4];
	shopList = ui.panels[5];
	shopQty = ui.panels[6];
	banner = ui.panels[7];
	overlay.updateFromParty(formation);
	// Enemies go inactive only after overlay.updateFromParty has taken their anchors.
	for (int i = 0; i < 5; ++i) {
	    formation.enemyTeam.actors[i].active = false;
	    if (i < squad.count) {
		// Party status names sit at every tenth entry, starting from 1.
		hud.entryTexts[1 + 10 * i][0] = squad.actors[i].name;
	    }
	}
	list(false, false);
	battleState = -1;
    }

    public void setBackground(int layer, Image image) {
	background = image;
    }

    public void run() {
	while (battleState < 0) {
	    tick();
	    // The round stops as soon as the battle is decided, even mid-round.
	    for (int s = 0; s < 8 && battleState < 0; ++s) {
		Actor a = at(s);
		if (a == null || !a.alive) {
		    continue;
		}
		a.onTurn(squad, formation);
		if (s < 3) {
		    command((Character) a, s);
		} else {
		    // A monster's target is read right after its onTurn, which picks it.
		    Actor target = ((Monster) a).target;
		    // The monster is active only during its own attack, so its marker shows only then.
		    a.active = true;
		    window.setText(a.name + "攻击" + target.name);
		    strike(a, target);
		    popups(null);
		    a.active = false;
		}
	    }
	}
	end();
    }

    private void end() {
	banner.selectOne(battleState);
	int exp = 0;
	int silver = 0;
	for (int s = 0; s < 8; ++s) {
	    Actor a = at(s);
	    if (a instanceof Character) {
		// Experience is summed over every ally slot, fallen or not; silver only over beaten
		// monsters.
		exp += ((Character) a).experience;
	    } else if (a != null && !a.alive) {
		silver += ((Monster) a).gold;
	    }
	}
	say(battleState == 0 ? "胜利！经验" + exp + "，银两" + silver : battleState == 1 ? "全军覆没……" : "逃跑成功");
	for (int s = 0; s < squad.count; ++s) {
	    Character ch = (Character) squad.actors[s];
	    // Every living member gains the battle's experience; the total is expPoints, and level L needs
	    // expTable[L].
	    if (battleState == 0 && ch.alive) {
		ch.expPoints += exp;
		// Several levels can come at once. At level 2 with 160 points, expTable[3] = 80 and
		// expTable[4] = 150 are met, but expTable[5] = 250 is not. Each pass must raise level for
		// the loop to end, and the table's length caps the level at 10.
		while (ch.level + 1 < BattleUtil.expTable.length && ch.expPoints >= BattleUtil.expTable[ch.level + 1]) {
		    ch.refreshStats(1);
		    say(ch.name + "升到" + ch.level + "级！");
		}
		ch.clampStats();
	    }
	    // After a defeat the story goes on (script command 31), so the party stands again.
	    if (battleState == 1) {
		// HP is raised to at least 1 so the members can act again.
		ch.currentHp = Math.max(1, ch.currentHp);
		ch.alive = true;
	    }
	    ch.active = false;
	}
	ui.release();
	Battle.current = null;
    }

    private Actor at(int slot) {
	ActorTeam team = slot < 3 ? formation.allyTeam : formation.enemyTeam;
	int i = slot < 3 ? slot : slot - 3;
	// Slots past a side's count read as empty.
	return i < team.count ? team.actors[i] : null;
    }

    private static int hp(Actor a) {
	// Any actor that is not a Character must be a Monster here.
	return a instanceof Character ? ((Character) a).currentHp : ((Monster) a).hp;
    }

    /**
     * The slot of the next living actor after slot, stepping by step through the side that starts
     * at first (3 allies or 5 enemies); -1 if none lives.
     */
    private int living(int slot, int first, int step) {
	int size = first == 0 ? 3 : 5;
	for (int i = 0; i < size; ++i) {
	    // Adding size keeps the remainder non-negative when step is -1: for allies, slot 0 with
	    // step -1 gives slot 2. Starting from first - 1 finds the first living slot at or after
	    // first.
	    slot = first + (slot - first + step + size) % size;
	    if (at(slot) != null && at(slot).alive) {
		return slot;
	    }
	}
	return -1;
    }

    /**
     * Turn start: each lasting effect acts on its living actor, then runs out after its turns.
     */
    private void tick() {
	boolean any = false;
	for (int s = 0; s < 8; ++s) {
	    Actor a = at(s);
	    if (a == null || !a.alive || buffs[s] == null) {
		continue;
	    }
	    // Both calls use 0x40, so the HP change stays in damageTaken. Lasting effects act before
	    // any command of the round.
	    a.applyBuff(buffs[s], 0x40);
	    a.applyStatus(status);
	    if (a.damageTaken > 0) {
		// damageTaken is the HP before less the HP after: a loss shows '-'.
		a.statusFlags = 1;
	    }
	    a.alive = hp(a) > 0;
	    if (a instanceof Character) {
		((Character) a).clampStats();
	    }
	    // Turns count down only on turns the effect acted; a fallen actor's effect waits.
	    if (--turnsLeft[s] == 0) {
		buffs[s] = null;
	    }
	    any = true;
	}
	if (any) {
	    popups(null);
	}
    }

    private void command(Character ch, int slot) {
	// Defending lasts through the monsters' attacks, until this ally's next turn.
	defending[slot] = false;
	ch.active = true;
	boolean done = false;
	while (!done && battleState < 0) {
	    window.setText(ch.name + "的回合");
	    // 0 is attack, 1 skill, 2 defend, 3 item, 4 shop, and anything else escape. A cancelled
	    // choice, the shop or a refused escape loops back for another command.
	    switch (chooseCommand()) {
		case 0: {
		    int t = pickTarget(ch, 3);
		    if (t >= 0) {
			window.setText(ch.name + "攻击" + at(t).name);
			strike(ch, at(t));
			popups(ch);
			done = true;
		    }
		    break;
		}
		case 1:
		    done = skill(ch);
		    break;
		case 2:
		    defending[slot] = true;
		    say(ch.name + "防御");
		    done = true;
		    break;
		case 3:
		    done = useItem(ch);
		    break;
		case 4:
		    shop();
		    break;
		default:
		    if (canEscape) {
			battleState = 2;
		    } else {
			say("此战无法逃跑！");
		    }
	    }
	}
	ch.active = false;
    }

    private int chooseCommand() {
	while (true) {
	    GameMain.pollInput();
	    if (GameMain.wasPressed(64)) {
		command = window.stepCursor(command - 1);
	    } else if (GameMain.wasPressed(4)) {
		command = window.stepCursor(command + 1);
	    } else if (GameMain.confirmPressed()) {
		return command;
	    }
	    show(null);
	}
    }

    /**
     * The arrows move over the living actors of a side (first slot 0 or 3); -1 when cancelled.
     */
    private int pickTarget(Actor acting, int first) {
	int slot = living(first - 1, first, 1);
	int chosen = -2;
	while (chosen == -2) {
	    GameMain.pollInput();
	    // The old slot's marker goes off before moving; the new slot's marker shows only while
	    // still choosing.
	    at(slot).active = false;
	    if (GameMain.wasPressed(1 | 64)) {
		slot = living(slot, first, -1);
	    } else if (GameMain.wasPressed(16 | 4)) {
		slot = living(slot, first, 1);
	    } else if (GameMain.confirmPressed()) {
		chosen = slot;
	    } else if (GameMain.cancelPressed()) {
		chosen = -1;
	    }
	    at(slot).active = chosen == -2;
	    window.setTarget(at(slot));
	    show(null);
	}
	// The acting ally's marker shows again after the choice.
	acting.active = true;
	return chosen;
    }

    /**
     * A plain hit: attack low..high less half the target's defence, at least 1, halved while the
     * target defends. The target's dodge (x100) avoids it.
     */
    private void strike(Actor a, Actor t) {
	// Dodge is in hundredths of a percent: 1500 avoids 15% of hits.
	if (BattleUtil.random(0, 9999) < t.currentStats[3]) {
	    t.statusFlags = 2;
	    return;
	}
	// Attack 10-14 rolling 12 against defence 9 gives 12 - 4 = 8, or 4 while the target defends.
	// Damage is never below 1.
	int damage = Math.max(1, BattleUtil.random(a.currentStats[0], a.currentStats[1]) - t.currentStats[2] / 2);
	for (int s = 0; s < 3; ++s) {
	    if (defending[s] && at(s) == t) {
		damage = Math.max(1, damage / 2);
	    }
	}
	int before = hp(t);
	// The damage goes in as a negative change; the HP actually lost is read back through hp().
	blow.effectCodes[2] = (short) -damage;
	t.applyItemEffects(blow);
	mark(t, before);
    }

    /**
     * Sets the popup from the HP change (0x40 shows '+'), and alive from the HP left.
     */
    private static void mark(Actor t, int before) {
	t.damageTaken = before - hp(t);
	t.statusFlags = t.damageTaken < 0 ? 0x40 : t.damageTaken > 0 ? 1 : 0;
	t.alive = hp(t) > 0;
    }

    private boolean skill(Character ch) {
	int n = 0;
	short[] ids = new short[ch.itemIds.length];
	for (int i = 0; i < ch.itemIds.length; ++i) {
	    // targetType 2 one enemy, 3 all enemies, 4 one ally; 0 and 1 (passive) are not used here.
	    if (Item.items[ch.itemIds[i]].targetType >= 2) {
		ids[n++] = ch.itemIds[i];
	    }
	}
	int k = chooseFrom(ids, n, true);
	if (k < 0) {
	    return false;
	}
	Item skill = Item.items[ids[k]];
	// MP is checked before the target is picked but spent only after, so cancelling costs nothing.
	if (ch.currentStats[5] < skill.mpCost) {
	    say("内力不足！");
	    return false;
	}
	// An all-enemies skill starts at slot 3 and runs to slot 7.
	int t = skill.targetType == 3 ? 3 : pickTarget(ch, skill.targetType == 4 ? 0 : 3);
	if (t < 0) {
	    return false;
	}
	ch.currentStats[5] -= skill.mpCost;
	for (int s = t; s < (skill.targetType == 3 ? 8 : t + 1); ++s) {
	    Actor a = at(s);
	    if (a == null || !a.alive) {
		continue;
	    }
	    // successRate is a percentage: 80 hits on rolls 0-79.
	    if (BattleUtil.random(0, 99) >= skill.successRate) {
		a.statusFlags = 2;
		continue;
	    }
	    int before = hp(a);
	    a.applyItemEffects(skill);
	    mark(a, before);
	    // A new lasting effect replaces any effect already on that slot.
	    if (skill.turns > 0) {
		buffs[s] = skill;
		turnsLeft[s] = skill.turns;
	    }
	}
	window.setText(ch.name + "使出" + skill.name);
	popups(ch);
	return true;
    }

    /**
     * A medicine from the bag on one ally, or on all (category 2). Those sold in the battle shop
     * cost no turn.
     */
    private boolean useItem(Character ch) {
	int n = 0;
	short[] ids = new short[squad.itemBagIds.length];
	// Counts are packed in the same order as ids.
	formation.itemListCounts = new int[ids.length];
	for (int i = 0; i < ids.length; ++i) {
	    if (Attack.attacks[squad.itemBagIds[i]].kind == 0) {
		formation.itemListCounts[n] = squad.itemBagCounts[i];
		ids[n++] = squad.itemBagIds[i];
	    }
	}
	int k = chooseFrom(ids, n, false);
	if (k < 0) {
	    return false;
	}
	Attack item = Attack.attacks[ids[k]];
	// A party-wide item starts at slot 0 and covers slots 0-2.
	int t = item.category == 2 ? 0 : pickTarget(ch, 0);
	if (t < 0) {
	    return false;
	}
	for (int s = t; s < (item.category == 2 ? 3 : t + 1); ++s) {
	    if (at(s) != null && at(s).alive) {
		at(s).useBagItemInBattle(item);
	    }
	}
	// One item is used up even when it serves the whole party.
	squad.consumeItem(item.id);
	window.setText(ch.name + "使用" + item.name);
	popups(ch);
	// Battle-shop medicines return false, so the ally still gets its turn.
	return !BattleUtil.contains(item.id, BattleUtil.attackIndexes);
    }

    /**
     * A list of skills (with effect and turns) or items (with counts) in the window's second row;
     * the index chosen, or -1.
     */
    private int chooseFrom(short[] ids, int n, boolean skills) {
	// An empty list shows a message and counts as cancelled.
	if (n == 0) {
	    say(skills ? "没有可用的武功" : "没有可用的物品");
	    return -1;
	}
	String[] names = new String[n];
	for (int i = 0; i < n; ++i) {
	    names[i] = skills ? Item.items[ids[i]].name + " 内力" + Item.items[ids[i]].mpCost : Attack.attacks[ids[i]].name;
	}
	window.entryTexts[5] = names;
	window.counters[0] = 0;
	list(true, skills);
	int chosen = -2;
	while (chosen == -2) {
	    GameMain.pollInput();
	    if (GameMain.wasPressed(1)) {
		// Adding n - 1 steps back with wrap-around and avoids a negative remainder.
		window.counters[0] = (window.counters[0] + n - 1) % n;
	    } else if (GameMain.wasPressed(16)) {
		window.counters[0] = (window.counters[0] + 1) % n;
	    } else if (GameMain.confirmPressed()) {
		chosen = window.counters[0];
	    } else if (GameMain.cancelPressed()) {
		chosen = -1;
	    }
	    if (skills) {
		window.setItem(ids[window.counters[0]]);
		window.setText(Item.items[ids[window.counters[0]]].description);
	    } else {
		window.updateItemCount();
		window.setText(Attack.attacks[ids[window.counters[0]]].description);
	    }
	    show(null);
	}
	list(false, false);
	return chosen;
    }

    /**
     * Shows the list row (name, value, turns) in place of the commands, or the commands again.
     */
    private void list(boolean on, boolean skills) {
	window.entryFlags[4][0] = !on;
	window.entryFlags[2][0] = window.entryFlags[5][0] = window.entryFlags[6][0] = on;
	window.entryFlags[3][0] = window.entryFlags[7][0] = on && skills;
	window.entryTexts[6][0] = skills ? "威力" : "数量";
    }

    /**
     * The battle shop: UP/DOWN choose, confirm asks the quantity. Buying costs no turn.
     */
    private void shop() {
	shopping = true;
	shopList.counters[0] = 0;
	shopList.setNames(BattleUtil.attackIndexes);
	window.setText("战斗商店");
	while (shopping) {
	    GameMain.pollInput();
	    if (GameMain.wasPressed(1)) {
		// The shop list stops at its ends instead of wrapping.
		shopList.counters[0] = Math.max(0, shopList.counters[0] - 1);
	    } else if (GameMain.wasPressed(16)) {
		shopList.counters[0] = Math.min(BattleUtil.attackIndexes.length - 1, shopList.counters[0] + 1);
	    } else if (GameMain.confirmPressed()) {
		buy(shopList.counters[0]);
	    } else if (GameMain.cancelPressed()) {
		shopping = false;
	    }
	    shopList.setHint(BattleUtil.attackIndexes);
	    show(null);
	}
    }

    /**
     * UP/DOWN change the quantity as in the town shop; the bag holds at most 99.
     */
    private void buy(int index) {
	Attack item = Attack.attacks[BattleUtil.attackIndexes[index]];
	int held = BattleUtil.indexOf(item.id, squad.itemBagIds);
	// Room left in the bag: holding 95 gives 4. With no room left, qty stays 1 and confirm
	// refuses.
	int room = 99 - (held < 0 ? 0 : squad.itemBagCounts[held]);
	int qty = 1;
	while (true) {
	    GameMain.pollInput();
	    if (GameMain.wasPressed(1)) {
		qty = Math.max(1, qty - 1);
	    } else if (GameMain.wasPressed(16) && qty < room) {
		++qty;
	    } else if (GameMain.cancelPressed()) {
		return;
	    } else if (GameMain.confirmPressed()) {
		// Cost is quantity times price: 3 at 50 costs 150 gold.
		if (qty > room || squad.gold < qty * item.price) {
		    say(qty > room ? "该物品数量已经达到上限！" : "您的金钱不够！");
		} else {
		    squad.gold -= qty * item.price;
		    squad.addToItemBag(item.id, qty);
		    say("购买成功！");
		}
		return;
	    }
	    shopQty.setPurchase(index, 0, qty);
	    show(shopQty);
	}
    }

    /**
     * Shows the popups of the last action, clears them, and credits the monsters it beat to the
     * killer (the first living ally when none acted); then checks for the battle's end.
     */
    private void popups(Character killer) {
	overlay.updateFromParty(formation);
	popup.copyEntries(overlay, formation);
	// Frames run from 0 to cycleLength inclusive, about 60 ms each.
	for (int t = 0; t <= popup.cycleLength; ++t) {
	    paint();
	    popup.paint(engine.graphics, t, 0);
	    engine.flushScreen();
	    BattleUtil.sleep(60);
	}
	// Found before the flags are cleared; it also decides defeat below.
	int ally = living(-1, 0, 1);
	if (killer == null && ally >= 0) {
	    killer = (Character) at(ally);
	}
	for (int s = 0; s < 8; ++s) {
	    Actor a = at(s);
	    if (a == null) {
		continue;
	    }
	    a.statusFlags = 0;
	    a.damageTaken = 0;
	    // Hiding the motion makes each beaten monster counted and credited once, not again in
	    // later popups.
	    if (s >= 3 && !a.alive && a.motion.visible) {
		a.motion.visible = false;
		buffs[s] = null;
		formation.add(a);
		if (killer != null) {
		    killer.creditDefeatedMonster(squad, formation);
		}
	    }
	}
	// Scanning forward from slot 2 starts at slot 3. Victory is checked first, so if both sides
	// fall the battle is won.
	if (living(2, 3, 1) < 0) {
	    battleState = 0;
	} else if (ally < 0) {
	    battleState = 1;
	}
    }

    /**
     * A message in the window for about a second; confirm skips it.
     */
    private void say(String text) {
	window.setText(text);
	// 16 frames of at least 60 ms each.
	for (int t = 0; t < 16; ++t) {
	    GameMain.pollInput();
	    if (GameMain.confirmPressed()) {
		break;
	    }
	    show(null);
	}
    }

    private void show(EntryPanel panel) {
	paint();
	if (panel != null) {
	    panel.paint(engine.graphics, 0, 0);
	}
	GameMain.clearInput();
	engine.flushScreen();
	BattleUtil.sleep(60);
    }

    private void paint() {
	Graphics g = engine.graphics;
	g.setClip(0, 0, 240, 320);
	g.setColor(0);
	g.fillRect(0, 0, 240, 320);
	g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
	for (int s = 0; s < 8; ++s) {
	    Actor a = at(s);
	    if (a == null || !a.motion.visible) {
		continue;
	    }
	    // posX is the centre and posY the feet, so the box is drawn above the foot point.
	    int x = a.motion.posX - a.width / 2;
	    int y = a.motion.posY - a.height;
	    g.setColor(s >= 3 ? 0xA03020 : a.alive ? 0x3060C0 : 0x606060);
	    g.fillRect(x, y, a.width, a.height);
	    g.setColor(0xFFFFFF);
	    engine.drawText(g, a.name, a.motion.posX, a.motion.posY + 1, Graphics.TOP | Graphics.HCENTER);
	    if (buffs[s] != null) {
		// A 12x12 icon in the box's top-right corner marks a lasting effect.
		engine.drawSprite(g, GameMain2.instance.buffImage, 0, 0, 12, 12, 0, x + a.width - 12, y, 0);
	    }
	}
	overlay.updateFromParty(formation);
	overlay.paint(g, 0, 0);
	hud.updatePartyStatus(formation);
	hud.paint(g, 0, 0);
	gauge.updateSpeedBar();
	gauge.paint(g, 0, 0);
	window.paint(g, 0, 0);
	if (shopping) {
	    shopList.setNumber(4, squad.gold);
	    shopList.paint(g, 0, 0);
	}
	if (battleState >= 0) {
	    banner.paint(g, 0, 0);
	}
    }
}
