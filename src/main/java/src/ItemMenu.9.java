package src;

/**
 * Input handling for the in-game menu. page picks the screen, and each screen keeps its own
 * cursor, scroll and sub-state fields. While subMenuActive is set, handleSubMenu gets all input
 * instead.
 */
public final class ItemMenu {
    boolean popupShown;
    String title;
    private String popupMessage;
    private boolean armorBagFull;
    boolean subMenuActive;
    byte state;
    byte page;
    byte listOrigin;
    byte listTab;
    byte heroTab;
    byte heroFocus;
    byte heroOrigin;
    byte[][] itemBag;
    short[][] heroStats;
    short[][][] heroEquipment;
    private boolean itemBagFull;
    byte bagOrigin;
    byte systemState;
    private short[][] armorBag;
    private boolean goldShort;
    byte useResult;
    private boolean weaponBagFull;
    private short[][] weaponBag;
    private boolean tooltipShown;
    private byte mainCursor;
    private byte mainScroll;
    private byte listRows;
    private byte listCursor;
    private byte listScroll;
    byte selection;
    private byte assistSelected;
    private byte rewardState;
    private byte rewardOrigin;
    private byte healState;
    private byte discardCount;
    private byte subPageOrigin;
    private byte challengeCursor;
    private byte[] listEntries;
    private byte statusHero;
    private byte equipSlot;
    private byte detailHero;
    private byte detailCursor;
    private byte detailScroll;
    private byte detailRows;
    private byte equipHero;
    private byte[] detailEntries;
    private byte bagTab;
    private byte bagFocus;
    private byte actionCursor;
    private byte popupStep;
    private byte[] actions;
    private byte bagCursor;
    private byte bagScroll;
    private byte targetCursor;
    private byte systemCursor;
    private byte systemScroll;
    private byte[] heroes;
    private byte storeCursor;
    private byte storeScroll;
    /**
     * Starting gold; the heal page charges 500 per use.
     */
    private int gold = 500;
    /**
     * Bag slot count. The grid shows 3 rows of 4, so 24 slots allow scroll rows 0 to 3.
     */
    private byte bagCapacity = 24;
    byte maxSlots = 24;
    final String[] challengeNames = {"\u521d\u7ea7\u6311\u6218", "\u4e2d\u7ea7\u6311\u6218", "\u9ad8\u7ea7\u6311\u6218",
            "\u7a76\u7ea7\u6311\u6218"};
    /**
     * Four entries, matching the four visible rows of page 12.
     */
    private byte[] storeEntries = {1, 6, 7, 10};
    /**
     * Five entries, matching the five visible rows of the system menu.
     */
    private byte[] systemEntries = {1, 69, 70, 71, 72};
    /**
     * Seven entries, matching the seven visible main-menu rows, so the scroll range is 0.
     */
    private byte[] mainEntries = {1, 6, 75, 76, 77, 78, 79};
    private byte[] heroTabs = {80, 18, 81, 12};
    private byte[] listTabs = {82, 83};
    private byte[] bagTabs = {86, 84, 85};
    /**
     * Indexed by the values in heroStatOrder and equipStatOrder, which lie between 0 and 6.
     */
    private String[] statNames = {"\u751f\u547d", "\u6cd5\u529b", "\u7269\u653b", "\u6cd5\u653b", "\u66b4\u51fb",
            "\u9632\u5fa1", "\u95ea\u907f"};
    /**
     * One row per hero id, naming stats[1] to stats[4] in order. A hero id must be 0 to 3 to index
     * it.
     */
    private byte[][] heroStatOrder = {{2, 1, 4, 6}, {3, 0, 1, 6}, {2, 0, 1, 6}, {3, 2, 1, 4}};
    /**
     * Names equipment fields 2 to 8, in that order.
     */
    private byte[] equipStatOrder = {5, 0, 1, 2, 3, 4, 6};
    /**
     * Starts at 1 because the assist list never offers index 0.
     */
    private byte assistCursor = 1;
    byte[] partyIds = new byte[4];
    GameCanvas game;
    private TextBox textBox;

    // Key masks: 327712 select, 4100 up, 8448 down, 16400 left, 32832 right, 131072 back.
    public final void handleInput() {
        // Stays 0 wherever it is used as a reset or clamp value. Only the tooltip loops in the
        // equipment tab advance it, and that path does nothing more in the same call, so every
        // "(byte) i" elsewhere reads 0.
        int i = 0;
        if (subMenuActive) {
            handleSubMenu();
        } else {
            switch (page) {
                case 0:
                    if (Input.isStableDown(327712)) {
                        // The chosen entry is cursor plus scroll.
                        switch (mainCursor + mainScroll) {
                            case 0:
                                // The mall opens only when isMallOpen returns true; otherwise a
                                // message is shown instead.
                                if (isMallOpen()) {
                                    game.shopMenu.reset();
                                    game.shopMenu.page = 0;
                                    game.shopMenu.open();
                                    break;
                                }
                                showMessage("\u6e38\u620f\u5546\u57ce\u672a\u5f00\u542f\u3002");
                                break;
                            case 1:
                                preparePage((byte) 5);
                                setStage(8);
                                // subPageOrigin records which menu opened stage 8: 2 here, 1 from
                                // page 12.
                                subPageOrigin = 2;
                                break;
                            case 2:
                                setStage(5);
                                // rewardOrigin 0 makes the reward page return to stage 0.
                                rewardOrigin = 0;
                                break;
                            case 3:
                                setStage(2);
                                break;
                            case 4:
                                setStage(3);
                                break;
                            case 5:
                                setStage(1);
                                break;
                            case 6:
                                game.helpMenu.show();
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    if (Input.isStableDown(4100)) {
                        // Seven rows are visible. Up from the top row scrolls, and past scroll 0
                        // it wraps to the last row at the largest scroll, mainEntries.length - 7,
                        // which is 0 with seven entries.
                        mainCursor--;
                        if (mainCursor < 0) {
                            mainCursor = 0;
                            mainScroll--;
                            if (mainScroll < 0) {
                                mainScroll = (byte) (mainEntries.length - 7);
                                mainCursor = 6;
                            }
                        }
                        break;
                    }
                    if (Input.isStableDown(8448)) {
                        // Down mirrors up: past the largest scroll it wraps to the top entry.
                        mainCursor++;
                        if (mainCursor > 6) {
                            mainCursor = 6;
                            mainScroll++;
                            if (mainScroll > (byte) (mainEntries.length - 7)) {
                                mainScroll = 0;
                                mainCursor = 0;
                            }
                        }
                        break;
                    }
                    if (Input.isStableDown(131072)) {
                        game.setGameState(2);
                    }
                    break;
                case 1:
                    if (Input.isStableDown(327712)) {
                        // listOrigin 0 returns to stage 0, and 1 and 2 leave to game state 2.
                        // Select and back act the same.
                        switch (listOrigin) {
                            case 0:
                                setStage(0);
                                break;
                            case 1:
                            case 2:
                                game.setGameState(2);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    if (Input.isStableDown(16400)) {
                        // List tabs stop at the ends instead of wrapping. The tab is reloaded and
                        // the entry refreshed even when the value did not change.
                        listTab = --listTab >= 0 ? listTab : (byte) i;
                        loadListTab();
                        refreshListEntry();
                        break;
                    }
                    if (Input.isStableDown(32832)) {
                        listTab = (byte) (++listTab > listTabs.length - 1 ? listTabs.length - 1 : (int) listTab);
                        loadListTab();
                        refreshListEntry();
                        break;
                    }
                    if (Input.isStableDown(4100)) {
                        if (listEntries != null) {
                            // listRows rows are visible, and nothing moves while listEntries is
                            // null. With 10 entries and 4 rows, up at cursor 0 and scroll 0 wraps
                            // to scroll 6 and cursor 3, showing entries 6 to 9.
                            listCursor--;
                            if (listCursor < 0) {
                                listCursor = 0;
                                listScroll--;
                                if (listScroll < 0) {
                                    listScroll = (byte) (listEntries.length - listRows);
                                    listCursor = (byte) (listRows - 1);
                                }
                            }
                            refreshListEntry();
                        }
                        break;
                    }
                    if (Input.isStableDown(8448)) {
                        if (listEntries != null) {
                            listCursor++;
                            if (listCursor > listRows - 1) {
                                listCursor = (byte) (listRows - 1);
                                listScroll++;
                                if (listScroll > (byte) (listEntries.length - listRows)) {
                                    listScroll = 0;
                                    listCursor = 0;
                                }
                            }
                            refreshListEntry();
                        }
                        break;
                    }
                    if (Input.isStableDown(131072)) {
                        switch (listOrigin) {
                            case 0:
                                setStage(0);
                                break;
                            case 1:
                            case 2:
                                game.setGameState(2);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 2:
                    // heroFocus 0 means the tab bar has the keys; 1 means the chosen tab's content
                    // does.
                    switch (heroFocus) {
                        case 0:
                            if (Input.isStableDown(327712)) {
                                heroFocus = 1;
                                // Entering the equipment tab from the bar sets heroOrigin 0 so
                                // back returns here. The detail tab reloads the current detailHero
                                // first.
                                switch (heroTab) {
                                    case 1:
                                        heroOrigin = 0;
                                        break;
                                    case 3:
                                        loadHeroDetail(detailHero);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            if (Input.isStableDown(16400)) {
                                // Tabs wrap both ways: with four tabs, left from 0 goes to 3.
                                heroTab = (byte) (--heroTab < 0 ? heroTabs.length - 1 : (int) heroTab);
                                break;
                            }
                            if (Input.isStableDown(32832)) {
                                heroTab = ++heroTab <= heroTabs.length - 1 ? heroTab : (byte) i;
                                break;
                            }
                            if (Input.isStableDown(131072)) {
                                setStage(0);
                            }
                            break;
                        case 1:
                            switch (heroTab) {
                                case 0:
                                    if (Input.isStableDown(327712)) {
                                        heroFocus = 0;
                                        break;
                                    }
                                    if (Input.isStableDown(16400)) {
                                        // The status hero wraps both ways over heroes.
                                        statusHero = (byte) (--statusHero < 0 ? heroes.length - 1 : (int) statusHero);
                                        break;
                                    }
                                    if (Input.isStableDown(32832)) {
                                        statusHero = ++statusHero <= heroes.length - 1 ? statusHero : (byte) i;
                                        break;
                                    }
                                    if (Input.isStableDown(131072)) {
                                        heroFocus = 0;
                                    }
                                    break;
                                case 1:
                                    if (Input.isStableDown(327712)) {
                                        // While a tooltip is up, any key first just dismisses it
                                        // and does nothing else.
                                        if (tooltipShown) {
                                            tooltipShown = false;
                                            break;
                                        }
                                        // Select without a tooltip moves to stage 14.
                                        setStage(14);
                                        break;
                                    }
                                    if (Input.isStableDown(16400)) {
                                        if (tooltipShown) {
                                            tooltipShown = false;
                                            break;
                                        }
                                        // Changing hero wraps both ways and resets the row to 0,
                                        // the hero's base values.
                                        equipHero = (byte) (--equipHero < 0 ? heroes.length - 1 : (int) equipHero);
                                        equipSlot = 0;
                                        break;
                                    }
                                    if (Input.isStableDown(32832)) {
                                        if (tooltipShown) {
                                            tooltipShown = false;
                                            break;
                                        }
                                        equipHero = ++equipHero > heroes.length - 1 ? (byte) 0 : equipHero;
                                        equipSlot = 0;
                                        break;
                                    }
                                    if (Input.isStableDown(4100)) {
                                        if (tooltipShown) {
                                            tooltipShown = false;
                                            break;
                                        }
                                        // Rows run 0 to 4 and wrap. Row 0 is the hero itself, and
                                        // rows 1 to 4 read equipment entry equipSlot - 1.
                                        equipSlot--;
                                        if (equipSlot < 0) {
                                            equipSlot = 4;
                                        }
                                        break;
                                    }
                                    if (Input.isStableDown(8448)) {
                                        if (tooltipShown) {
                                            tooltipShown = false;
                                            break;
                                        }
                                        equipSlot++;
                                        if (equipSlot > 4) {
                                            equipSlot = 0;
                                        }
                                        break;
                                    }
                                    if (Input.isStableDown(131072)) {
                                        if (tooltipShown) {
                                            tooltipShown = false;
                                            break;
                                        }
                                        // heroOrigin decides where back leads: 0 returns to the
                                        // tab bar, which is what entering from the bar sets; 1
                                        // leaves to game state 2.
                                        switch (heroOrigin) {
                                            case 0:
                                                heroFocus = 0;
                                                break;
                                            case 1:
                                                game.setGameState(2);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    // Mask 1 toggles a tooltip for the selected row. The text box
                                    // is cleared first, so an empty row (negative field 0) leaves
                                    // it blank with tooltipShown false.
                                    if (Input.isStableDown(1)) {
                                        if (tooltipShown) {
                                            tooltipShown = false;
                                        } else {
                                            textBox.text = null;
                                            if (equipSlot == 0) {
                                                // Base stats of the hero: the first value packs the name
                                                short[] stats = game.player.heroStats[heroes[equipHero]];
                                                if (stats[0] >= 0) {
                                                    // Field 0 splits into a high and a low byte for
                                                    // heroLabel: 0x0305 gives 3 and 5.
                                                    byte nameHigh = (byte) (stats[0] >> 8);
                                                    byte nameLow = (byte) stats[0];
                                                    String text = new StringBuffer().append("").append(heroLabel(nameHigh, nameLow))
                                                            .append("\uff1a").toString();
                                                    // Base values start at index 1 and are named in the
                                                    // hero's own order from heroStatOrder. With row {2,
                                                    // 1, 4, 6}, stats[1] is named by statNames[2] and
                                                    // stats[2] by statNames[1]. Values of 0 or below are
                                                    // left out.
                                                    for (; i < heroStatOrder[heroes[equipHero]].length; i++) {
                                                        if (stats[i + 1] > 0) {
                                                            text = new StringBuffer().append(text).append(statNames[heroStatOrder[heroes[equipHero]][i]])
                                                                    .append(stats[i + 1]).append(" ").toString();
                                                        }
                                                    }
                                                    textBox.configure(text, 102, 111, 102, 191, 156, 80, -4);
                                                    tooltipShown = true;
                                                }
                                            } else {
                                                // Equipped piece: the first two values pack its label
                                                short[] stats = game.player.heroEquipment[heroes[equipHero]][equipSlot - 1];
                                                if (stats[0] >= 0) {
                                                    // Fields 0 and 1 give four bytes for buildLabel,
                                                    // high byte first: 0x0102 and 0x0304 give 1, 2, 3,
                                                    // 4.
                                                    byte labelA = (byte) (stats[0] >> 8);
                                                    byte labelB = (byte) stats[0];
                                                    byte labelC = (byte) (stats[1] >> 8);
                                                    byte labelD = (byte) stats[1];
                                                    String text = new StringBuffer().append("").append(buildLabel(labelA, labelB, labelC, labelD))
                                                            .append("\uff1a").toString();
                                                    // Equipment values start at index 2 and follow
                                                    // equipStatOrder, so stats[2] is named by
                                                    // statNames[5] and stats[3] by statNames[0].
                                                    // Non-positive values are skipped.
                                                    for (; i < equipStatOrder.length; i++) {
                                                        if (stats[i + 2] > 0) {
                                                            text = new StringBuffer().append(text).append(statNames[equipStatOrder[i]])
                                                                    .append(stats[i + 2]).append(" ").toString();
                                                        }
                                                    }
                                                    textBox.configure(text, 102, 111, 102, 191, 156, 80, -4);
                                                    tooltipShown = true;
                                                }
                                            }
                                        }
                                    }
                                    break;
                                case 2:
                                    if (Input.isStableDown(327712)) {
                                        // The assist tab acts only with at least two heroes.
                                        // Selecting the row already chosen clears party slot 1 to
                                        // -1; any other row puts that hero's id there.
                                        if (heroes.length > 1) {
                                            if (assistSelected == assistCursor) {
                                                game.player.partySlots[1] = -1;
                                                assistSelected = -1;
                                            } else {
                                                PlayerData player = game.player;
                                                byte heroId = heroes[assistCursor];
                                                player.partySlots[1] = heroId;
                                                assistSelected = assistCursor;
                                            }
                                        }
                                        break;
                                    }
                                    if (Input.isStableDown(4100)) {
                                        if (heroes.length > 1) {
                                            // The assist cursor skips index 0 and cycles through 1
                                            // to heroes.length - 1. With 3 heroes, up from 1 goes
                                            // to 2 and down from 2 goes to 1.
                                            assistCursor = (byte) (--assistCursor <= 0 ? heroes.length - 1 : (int) assistCursor);
                                        }
                                        break;
                                    }
                                    if (Input.isStableDown(8448)) {
                                        if (heroes.length > 1) {
                                            assistCursor = ++assistCursor > heroes.length - 1 ? (byte) 1 : assistCursor;
                                        }
                                        break;
                                    }
                                    if (Input.isStableDown(131072)) {
                                        heroFocus = 0;
                                    }
                                    break;
                                case 3:
                                    if (Input.isStableDown(327712)) {
                                        heroFocus = 0;
                                        break;
                                    }
                                    if (Input.isStableDown(4100)) {
                                        if (detailEntries != null) {
                                            // Same windowed scrolling as the list page, over
                                            // detailRows visible rows.
                                            detailCursor--;
                                            if (detailCursor < 0) {
                                                detailCursor = 0;
                                                detailScroll--;
                                                if (detailScroll < 0) {
                                                    detailScroll = (byte) (detailEntries.length - detailRows);
                                                    detailCursor = (byte) (detailRows - 1);
                                                }
                                            }
                                            refreshDetailEntry();
                                        }
                                        break;
                                    }
                                    if (Input.isStableDown(8448)) {
                                        if (detailEntries != null) {
                                            detailCursor++;
                                            if (detailCursor > detailRows - 1) {
                                                detailCursor = (byte) (detailRows - 1);
                                                detailScroll++;
                                                if (detailScroll > (byte) (detailEntries.length - detailRows)) {
                                                    detailScroll = 0;
                                                    detailCursor = 0;
                                                }
                                            }
                                            refreshDetailEntry();
                                        }
                                        break;
                                    }
                                    if (Input.isStableDown(16400)) {
                                        // Changing hero on the detail tab wraps and reloads that
                                        // hero's entries.
                                        detailHero = (byte) (--detailHero < 0 ? heroes.length - 1 : (int) detailHero);
                                        loadHeroDetail(detailHero);
                                        break;
                                    }
                                    if (Input.isStableDown(32832)) {
                                        detailHero = ++detailHero <= heroes.length - 1 ? detailHero : (byte) i;
                                        loadHeroDetail(detailHero);
                                        break;
                                    }
                                    if (Input.isStableDown(131072)) {
                                        heroFocus = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    switch (bagFocus) {
                        case 0:
                            if (Input.isStableDown(327712)) {
                                // Entering a tab resets the action cursor, closes any popup and
                                // puts the cursor on slot 0.
                                actionCursor = 0;
                                popupShown = false;
                                bagFocus = 1;
                                bagScroll = 0;
                                bagCursor = 0;
                                switch (bagTab) {
                                    case 0:
                                        // A bag slot index is bagScroll * 4 + bagCursor: four
                                        // columns per row, with bagCursor covering the three
                                        // visible rows (0 to 11). Scroll and cursor were just
                                        // reset, so this shows slot 0.
                                        showItemInfo(itemBag[(bagScroll << 2) + bagCursor][0]);
                                        break;
                                    case 1:
                                        showSkillTooltip(weaponBag[(bagScroll << 2) + bagCursor]);
                                        break;
                                    case 2:
                                        showArmorInfo(armorBag[(bagScroll << 2) + bagCursor]);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            if (Input.isStableDown(16400)) {
                                bagTab = (byte) (--bagTab < 0 ? bagTabs.length - 1 : (int) bagTab);
                                break;
                            }
                            if (Input.isStableDown(32832)) {
                                bagTab = ++bagTab <= bagTabs.length - 1 ? bagTab : (byte) i;
                                break;
                            }
                            if (Input.isStableDown(131072)) {
                                // From the tab bar, back follows bagOrigin: 0 to stage 0, 3 to
                                // stage 12 (the page that sets origin 3), 4 to game state 2.
                                // Origins 1, 2 and 5 are handled only from inside a tab.
                                switch (bagOrigin) {
                                    case 0:
                                        setStage(0);
                                        break;
                                    case 3:
                                        setStage(12);
                                        break;
                                    case 4:
                                        game.setGameState(2);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 1:
                            switch (bagTab) {
                                case 0:
                                    if (Input.isStableDown(327712)) {
                                        if (popupShown) {
                                            // Item popup steps: 0 action list, 1 confirm use, 2
                                            // result message, 3 choose discard count, 4 confirm
                                            // discard, 5 choose a target hero, 6 closing after a
                                            // use whose useResult is not 0.
                                            switch (popupStep) {
                                                case 0:
                                                    // actions holds the ids passed to openActions, 0
                                                    // (use) and 1 (discard) for this tab. A slot whose
                                                    // field 0 is below 10 goes to target selection (step
                                                    // 5) before the confirmation.
                                                    switch (actions[actionCursor]) {
                                                        case 0:
                                                            if (itemBag[(bagScroll << 2) + bagCursor][0] < 10) {
                                                                popupStep = 5;
                                                                break;
                                                            }
                                                            popupStep = 1;
                                                            popupMessage = "\u786e\u5b9a\u4f7f\u7528\u5417\uff1f";
                                                            break;
                                                        case 1:
                                                            popupStep = 3;
                                                            // A discard always starts from a count of 1.
                                                            discardCount = 1;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                case 1:
                                                    // Step 6 is set before useItem. If useResult is not
                                                    // 0, the popup stays at a step where select or back
                                                    // only closes it. A result of 0 moves on to the
                                                    // message step 2.
                                                    popupStep = 6;
                                                    useItem((byte) ((bagScroll << 2) + bagCursor));
                                                    if (useResult == 0) {
                                                        popupStep = 2;
                                                        popupMessage = "\u5df2\u4f7f\u7528";
                                                    }
                                                    break;
                                                case 2:
                                                    // Closing the message re-reads the slot, since the
                                                    // use or discard may have changed its contents.
                                                    popupShown = false;
                                                    showItemInfo(itemBag[(bagScroll << 2) + bagCursor][0]);
                                                    break;
                                                case 3:
                                                    popupStep = 4;
                                                    popupMessage = "\u786e\u5b9a\u4e22\u5f03\u5417\uff1f";
                                                    break;
                                                case 4:
                                                    popupStep = 2;
                                                    // The slot is reduced by discardCount as adjusted
                                                    // with up and down during step 3.
                                                    reduceSlotCount((byte) ((bagScroll << 2) + bagCursor), itemBag[(bagScroll << 2) + bagCursor][0], discardCount);
                                                    popupMessage = "\u5df2\u4e22\u5f03\u3002";
                                                    break;
                                                case 5:
                                                    popupStep = 1;
                                                    popupMessage = "\u786e\u5b9a\u4f7f\u7528\u5417\uff1f";
                                                    break;
                                                case 6:
                                                    popupShown = false;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                        // A negative field 0 marks an empty slot. The popup opens
                                        // only for occupied slots, starting on the first action
                                        // with the target cursor reset.
                                        if (itemBag[(bagScroll << 2) + bagCursor][0] >= 0) {
                                            popupShown = true;
                                            popupStep = 0;
                                            targetCursor = 0;
                                            openActions(new byte[]{0, 1});
                                        }
                                        break;
                                    }
                                    // Up and down also react to held-key repeat, so holding them
                                    // keeps moving. Left, right, select and back react only to a
                                    // stable press. This block runs only when neither up nor down
                                    // fired; the down handling follows it and the up handling
                                    // comes last.
                                    if (!Input.isStableDown(4100) && !Input.isHeldRepeat(4100)) {
                                        if (!Input.isStableDown(8448) && !Input.isHeldRepeat(8448)) {
                                            if (Input.isStableDown(16400)) {
                                                if (popupShown) {
                                                    switch (popupStep) {
                                                        case 0:
                                                            // In step 0 left moves through the actions and in
                                                            // step 5 through the heroes. Both stop at 0 rather
                                                            // than wrapping.
                                                            actionCursor = --actionCursor >= 0 ? actionCursor : (byte) i;
                                                            break;
                                                        case 5:
                                                            targetCursor = --targetCursor >= 0 ? targetCursor : (byte) i;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                }
                                                // Left on column 0 wraps to column 3 of the same
                                                // row. Left and right never change the scroll.
                                                if (bagCursor % 4 == 0) {
                                                    bagCursor += 3;
                                                } else {
                                                    bagCursor--;
                                                }
                                                showItemInfo(itemBag[(bagScroll << 2) + bagCursor][0]);
                                                break;
                                            }
                                            if (Input.isStableDown(32832)) {
                                                if (popupShown) {
                                                    switch (popupStep) {
                                                        case 0:
                                                            // Right stops at the last action.
                                                            actionCursor = (byte) (++actionCursor > actions.length - 1 ? actions.length - 1 : (int) actionCursor);
                                                            break;
                                                        case 5:
                                                            // Right stops at the last hero.
                                                            targetCursor = (byte) (++targetCursor > heroes.length - 1 ? heroes.length - 1 : (int) targetCursor);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                }
                                                // Right on column 3 wraps to column 0 of the same
                                                // row.
                                                if (bagCursor % 4 == 3) {
                                                    bagCursor -= 3;
                                                } else {
                                                    bagCursor++;
                                                }
                                                showItemInfo(itemBag[(bagScroll << 2) + bagCursor][0]);
                                                break;
                                            }
                                            if (Input.isStableDown(131072)) {
                                                if (popupShown) {
                                                    // Back steps the popup backwards: 3 and 5 return to
                                                    // the action list, 4 returns to the count choice,
                                                    // and 0, 2 and 6 close it.
                                                    switch (popupStep) {
                                                        case 0:
                                                        case 6:
                                                            popupShown = false;
                                                            break;
                                                        case 1:
                                                            // Back from the use confirmation returns to the step
                                                            // that led there: target selection when field 0 is
                                                            // below 10, otherwise the action list.
                                                            if (itemBag[(bagScroll << 2) + bagCursor][0] < 10) {
                                                                popupStep = 5;
                                                                break;
                                                            }
                                                            popupStep = 0;
                                                            break;
                                                        case 2:
                                                            popupShown = false;
                                                            break;
                                                        case 3:
                                                            popupStep = 0;
                                                            break;
                                                        case 4:
                                                            popupStep = 3;
                                                            break;
                                                        case 5:
                                                            popupStep = 0;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                }
                                                // With no popup, back leaves the grid according to
                                                // bagOrigin. Origins 0, 3 and 4 return to the tab
                                                // bar, and 1 and 2 go to stages 7 and 9. Origin 5
                                                // calls prepareBattleReturn before switching to game
                                                // state 18.
                                                switch (bagOrigin) {
                                                    case 0:
                                                    case 3:
                                                    case 4:
                                                        bagFocus = 0;
                                                        break;
                                                    case 1:
                                                        setStage(7);
                                                        break;
                                                    case 2:
                                                        setStage(9);
                                                        break;
                                                    case 5:
                                                        prepareBattleReturn();
                                                        game.setGameState(18);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            break;
                                        }
                                        // While step 3 is open, down raises the discard count by 1
                                        // instead of moving the cursor. The call also receives
                                        // field 1 of the selected item slot.
                                        if (popupShown) {
                                            switch (popupStep) {
                                                case 3:
                                                    changeDiscardCount(1, itemBag[(bagScroll << 2) + bagCursor][1]);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                        // Down first moves through the three visible rows, then
                                        // scrolls one row at a time. The scroll limit is
                                        // bagCapacity / 4 - 3, which is 3 for 24 slots. Scroll 3
                                        // with cursor 11 gives 3 * 4 + 11 = 23, the last slot. At
                                        // that point the key only refreshes the info.
                                        if (bagCursor / 4 < 2) {
                                            bagCursor += 4;
                                        } else if (bagScroll < bagCapacity / 4 - 3) {
                                            bagScroll++;
                                        }
                                        showItemInfo(itemBag[(bagScroll << 2) + bagCursor][0]);
                                        break;
                                    }
                                    // While step 3 is open, up lowers the discard count by 1
                                    // instead of moving the cursor.
                                    if (popupShown) {
                                        switch (popupStep) {
                                            case 3:
                                                changeDiscardCount(-1, itemBag[(bagScroll << 2) + bagCursor][1]);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    // Up mirrors down: it leaves the top visible row first, then
                                    // scrolls back, stopping at scroll 0.
                                    if (bagCursor / 4 > 0) {
                                        bagCursor -= 4;
                                    } else if (bagScroll > 0) {
                                        bagScroll--;
                                    }
                                    showItemInfo(itemBag[(bagScroll << 2) + bagCursor][0]);
                                    break;
                                case 1:
                                    if (Input.isStableDown(327712)) {
                                        if (popupShown) {
                                            switch (popupStep) {
                                                case 0:
                                                    switch (actions[actionCursor]) {
                                                        case 0:
                                                            popupShown = false;
                                                            setStage(2);
                                                            heroFocus = 1;
                                                            heroTab = 1;
                                                            textBox.text = null;
                                                            break;
                                                        case 1:
                                                            popupStep = 4;
                                                            popupMessage = "\u786e\u5b9a\u4e22\u5f03\u5417\uff1f";
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                case 2:
                                                    popupShown = false;
                                                    showSkillTooltip(weaponBag[(bagScroll << 2) + bagCursor]);
                                                    break;
                                                case 4:
                                                    popupStep = 2;
                                                    // After discarding, step 2 shows the message, and
                                                    // closing it re-reads the slot.
                                                    discardWeapon((byte) ((bagScroll << 2) + bagCursor));
                                                    popupMessage = "\u5df2\u4e22\u5f03\u3002";
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                        // A negative field 0 also marks an empty weapon slot. The
                                        // action list offered here holds only 1, which leads to
                                        // the discard confirmation (step 4).
                                        if (weaponBag[(bagScroll << 2) + bagCursor][0] >= 0) {
                                            popupShown = true;
                                            popupStep = 0;
                                            openActions(new byte[]{1});
                                        }
                                        break;
                                    }
                                    if (!Input.isStableDown(4100) && !Input.isHeldRepeat(4100)) {
                                        if (!Input.isStableDown(8448) && !Input.isHeldRepeat(8448)) {
                                            if (Input.isStableDown(16400)) {
                                                if (popupShown) {
                                                    switch (popupStep) {
                                                        case 0:
                                                            actionCursor = --actionCursor >= 0 ? actionCursor : (byte) i;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                }
                                                if (bagCursor % 4 == 0) {
                                                    bagCursor += 3;
                                                } else {
                                                    bagCursor--;
                                                }
                                                showSkillTooltip(weaponBag[(bagScroll << 2) + bagCursor]);
                                                break;
                                            }
                                            if (Input.isStableDown(32832)) {
                                                if (popupShown) {
                                                    switch (popupStep) {
                                                        case 0:
                                                            actionCursor = (byte) (++actionCursor > actions.length - 1 ? actions.length - 1 : (int) actionCursor);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                }
                                                if (bagCursor % 4 == 3) {
                                                    bagCursor -= 3;
                                                } else {
                                                    bagCursor++;
                                                }
                                                showSkillTooltip(weaponBag[(bagScroll << 2) + bagCursor]);
                                                break;
                                            }
                                            if (Input.isStableDown(131072)) {
                                                if (popupShown) {
                                                    // Back in the weapon popup closes it from the action
                                                    // list or the message, and returns to the action
                                                    // list from the confirmation.
                                                    switch (popupStep) {
                                                        case 0:
                                                            popupShown = false;
                                                            break;
                                                        case 1:
                                                            popupStep = 0;
                                                            break;
                                                        case 2:
                                                            popupShown = false;
                                                            break;
                                                        case 4:
                                                            popupStep = 0;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                }
                                                switch (bagOrigin) {
                                                    case 0:
                                                    case 3:
                                                    case 4:
                                                        bagFocus = 0;
                                                        break;
                                                    case 1:
                                                        setStage(7);
                                                        break;
                                                    case 2:
                                                        setStage(9);
                                                        break;
                                                    case 5:
                                                        prepareBattleReturn();
                                                        game.setGameState(18);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            break;
                                        }
                                        if (popupShown) {
                                            switch (popupStep) {
                                                case 3:
                                                    changeDiscardCount(1, itemBag[(bagScroll << 2) + bagCursor][1]);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                        if (bagCursor / 4 < 2) {
                                            bagCursor += 4;
                                        } else if (bagScroll < bagCapacity / 4 - 3) {
                                            bagScroll++;
                                        }
                                        showSkillTooltip(weaponBag[(bagScroll << 2) + bagCursor]);
                                        break;
                                    }
                                    if (popupShown) {
                                        switch (popupStep) {
                                            case 3:
                                                changeDiscardCount(-1, itemBag[(bagScroll << 2) + bagCursor][1]);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    if (bagCursor / 4 > 0) {
                                        bagCursor -= 4;
                                    } else if (bagScroll > 0) {
                                        bagScroll--;
                                    }
                                    showSkillTooltip(weaponBag[(bagScroll << 2) + bagCursor]);
                                    break;
                                case 2:
                                    if (Input.isStableDown(327712)) {
                                        if (popupShown) {
                                            switch (popupStep) {
                                                case 0:
                                                    switch (actions[actionCursor]) {
                                                        case 0:
                                                            popupShown = false;
                                                            setStage(2);
                                                            heroFocus = 1;
                                                            heroTab = 1;
                                                            textBox.text = null;
                                                            break;
                                                        case 1:
                                                            popupStep = 4;
                                                            popupMessage = "\u786e\u5b9a\u4e22\u5f03\u5417\uff1f";
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                case 2:
                                                    popupShown = false;
                                                    showArmorInfo(armorBag[(bagScroll << 2) + bagCursor]);
                                                    break;
                                                case 4:
                                                    popupStep = 2;
                                                    discardArmor((byte) ((bagScroll << 2) + bagCursor));
                                                    popupMessage = "\u5df2\u4e22\u5f03\u3002";
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                        // A negative field 0 marks an empty armor slot. As with
                                        // weapons, only action 1 is offered.
                                        if (armorBag[(bagScroll << 2) + bagCursor][0] >= 0) {
                                            popupShown = true;
                                            popupStep = 0;
                                            openActions(new byte[]{1});
                                        }
                                        break;
                                    }
                                    if (!Input.isStableDown(4100) && !Input.isHeldRepeat(4100)) {
                                        if (!Input.isStableDown(8448) && !Input.isHeldRepeat(8448)) {
                                            if (Input.isStableDown(16400)) {
                                                if (popupShown) {
                                                    switch (popupStep) {
                                                        case 0:
                                                            actionCursor = --actionCursor >= 0 ? actionCursor : (byte) i;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                }
                                                if (bagCursor % 4 == 0) {
                                                    bagCursor += 3;
                                                } else {
                                                    bagCursor--;
                                                }
                                                showArmorInfo(armorBag[(bagScroll << 2) + bagCursor]);
                                                break;
                                            }
                                            if (Input.isStableDown(32832)) {
                                                if (popupShown) {
                                                    switch (popupStep) {
                                                        case 0:
                                                            actionCursor = (byte) (++actionCursor > actions.length - 1 ? actions.length - 1 : (int) actionCursor);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                }
                                                if (bagCursor % 4 == 3) {
                                                    bagCursor -= 3;
                                                } else {
                                                    bagCursor++;
                                                }
                                                showArmorInfo(armorBag[(bagScroll << 2) + bagCursor]);
                                                break;
                                            }
                                            if (Input.isStableDown(131072)) {
                                                if (popupShown) {
                                                    switch (popupStep) {
                                                        case 0:
                                                            popupShown = false;
                                                            break;
                                                        case 1:
                                                            popupStep = 0;
                                                            break;
                                                        case 2:
                                                            popupShown = false;
                                                            break;
                                                        case 4:
                                                            popupStep = 0;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                }
                                                switch (bagOrigin) {
                                                    case 0:
                                                    case 3:
                                                    case 4:
                                                        bagFocus = 0;
                                                        break;
                                                    case 1:
                                                        setStage(7);
                                                        break;
                                                    case 2:
                                                        setStage(9);
                                                        break;
                                                    case 5:
                                                        prepareBattleReturn();
                                                        game.setGameState(18);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            break;
                                        }
                                        if (popupShown) {
                                            switch (popupStep) {
                                                case 3:
                                                    changeDiscardCount(1, itemBag[(bagScroll << 2) + bagCursor][1]);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                        if (bagCursor / 4 < 2) {
                                            bagCursor += 4;
                                        } else if (bagScroll < bagCapacity / 4 - 3) {
                                            bagScroll++;
                                        }
                                        showArmorInfo(armorBag[(bagScroll << 2) + bagCursor]);
                                        break;
                                    }
                                    if (popupShown) {
                                        switch (popupStep) {
                                            case 3:
                                                changeDiscardCount(-1, itemBag[(bagScroll << 2) + bagCursor][1]);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    if (bagCursor / 4 > 0) {
                                        bagCursor -= 4;
                                    } else if (bagScroll > 0) {
                                        bagScroll--;
                                    }
                                    showArmorInfo(armorBag[(bagScroll << 2) + bagCursor]);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 4:
                    // systemState 0 is this menu. States 1 and 2 hand every key to the save and
                    // options handlers.
                    switch (systemState) {
                        case 0:
                            if (Input.isStableDown(327712)) {
                                // Entry 4 opens a popup. Select while it is shown calls
                                // changeState(1, 4) and closes it.
                                if (popupShown) {
                                    game.changeState(1, 4);
                                    popupShown = false;
                                    break;
                                }
                                switch (systemCursor + systemScroll) {
                                    case 0:
                                        if (isMallOpen()) {
                                            game.shopMenu.reset();
                                            game.shopMenu.page = 0;
                                            game.shopMenu.open();
                                            break;
                                        }
                                        showMessage("\u6e38\u620f\u5546\u57ce\u672a\u5f00\u542f\u3002");
                                        break;
                                    case 1:
                                        game.setGameState(game.previousState);
                                        break;
                                    case 2:
                                        systemState = 1;
                                        break;
                                    case 3:
                                        systemState = 2;
                                        game.openOptions();
                                        break;
                                    case 4:
                                        popupShown = true;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            if (Input.isStableDown(4100)) {
                                // The cursor stays put while the popup is shown. Five entries with
                                // five visible rows give a scroll range of 0.
                                if (!popupShown) {
                                    systemCursor--;
                                    if (systemCursor < 0) {
                                        systemCursor = 0;
                                        systemScroll--;
                                        if (systemScroll < 0) {
                                            systemScroll = (byte) (systemEntries.length - 5);
                                            systemCursor = 4;
                                        }
                                    }
                                }
                                break;
                            }
                            if (Input.isStableDown(8448)) {
                                if (!popupShown) {
                                    systemCursor++;
                                    if (systemCursor > 4) {
                                        systemCursor = 4;
                                        systemScroll++;
                                        if (systemScroll > systemEntries.length - 5) {
                                            systemScroll = 0;
                                            systemCursor = 0;
                                        }
                                    }
                                }
                                break;
                            }
                            if (Input.isStableDown(131072)) {
                                // Back closes the popup first; otherwise it returns to
                                // game.previousState, as entry 1 does.
                                if (popupShown) {
                                    popupShown = false;
                                } else {
                                    game.setGameState(game.previousState);
                                }
                            }
                            break;
                        case 1:
                            game.handleSaveInput();
                            break;
                        case 2:
                            game.handleOptionsInput();
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                    switch (rewardState) {
                        // rewardState 0 waits for select. State 1 applies the reward on the next
                        // call without any key. State 2 waits for mask 262176 to leave.
                        case 0:
                            if (Input.isStableDown(327712)) {
                                rewardState = 1;
                                break;
                            }
                            if (Input.isStableDown(131072)) {
                                switch (rewardOrigin) {
                                    case 0:
                                        setStage(0);
                                        break;
                                    case 1:
                                        game.setGameState(2);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 1:
                            // Moving to state 2 in the same call makes applyReward run exactly
                            // once.
                            applyReward();
                            rewardState = 2;
                            break;
                        case 2:
                            if (Input.isStableDown(262176)) {
                                // rewardOrigin 0 returns to stage 0, 1 to game state 2 and 2 to
                                // game state 18. Back from state 0 handles only 0 and 1.
                                switch (rewardOrigin) {
                                    case 0:
                                        setStage(0);
                                        break;
                                    case 1:
                                        game.setGameState(2);
                                        break;
                                    case 2:
                                        game.setGameState(18);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 6:
                    switch (healState) {
                        case 0:
                            if (Input.isStableDown(327712)) {
                                // Healing costs 500 and needs at least 500, so this path never
                                // makes gold negative; 500 gold goes to 0. Gold is taken before
                                // healAll.
                                if (gold >= 500) {
                                    addGold(-500);
                                    healState = 1;
                                    game.player.healAll();
                                    break;
                                }
                                // With too little gold, healState 2 and goldShort are set and gold
                                // is left unchanged.
                                healState = 2;
                                goldShort = true;
                                break;
                            }
                            if (Input.isStableDown(131072)) {
                                setStage(5);
                                rewardOrigin = 1;
                            }
                            break;
                        case 1:
                        case 2:
                            if (Input.isStableDown(262176)) {
                                // Dismissing either result refreshes page 3 and returns to the
                                // reward stage with rewardOrigin 1.
                                refreshPage(3);
                                setStage(5);
                                rewardOrigin = 1;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 7:
                    handlePage7Input();
                    break;
                case 8:
                    handlePage8Input();
                    break;
                case 9:
                    if (Input.isStableDown(327712)) {
                        // Select on the full-bag popup opens the matching bag tab directly with
                        // bagOrigin 2, so back from the grid returns to stage 9. The slot shown is
                        // the one at the current bagScroll and bagCursor, which are not reset
                        // here.
                        if (popupShown) {
                            setStage(3);
                            bagFocus = 1;
                            bagTab = actionCursor;
                            bagOrigin = 2;
                            popupShown = false;
                            actionCursor = 0;
                            switch (bagTab) {
                                case 0:
                                    showItemInfo(itemBag[(bagScroll << 2) + bagCursor][0]);
                                    break;
                                case 1:
                                    showSkillTooltip(weaponBag[(bagScroll << 2) + bagCursor]);
                                    break;
                                case 2:
                                    showArmorInfo(armorBag[(bagScroll << 2) + bagCursor]);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        // collectLoot may set any of the full flags. They are checked in the order
                        // item, weapon, armor, and only the first one set is reported and cleared.
                        // actionCursor keeps the matching bag tab (0, 1 or 2) for the select
                        // above.
                        collectLoot();
                        if (itemBagFull) {
                            itemBagFull = false;
                            popupShown = true;
                            actionCursor = 0;
                            popupMessage = "\u9053\u5177\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\uff0c";
                            break;
                        }
                        if (weaponBagFull) {
                            weaponBagFull = false;
                            popupShown = true;
                            actionCursor = 1;
                            popupMessage = "\u6b66\u5668\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\uff0c";
                            break;
                        }
                        if (armorBagFull) {
                            armorBagFull = false;
                            popupShown = true;
                            actionCursor = 2;
                            popupMessage = "\u9632\u5177\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\uff0c";
                            break;
                        }
                        // The loot closes only when no bag was reported full.
                        closeLoot();
                        break;
                    }
                    // Back acts only while the popup is shown; it closes both the popup and the
                    // loot.
                    if (Input.isStableDown(131072) && popupShown) {
                        popupShown = false;
                        closeLoot();
                    }
                    break;
                case 10:
                    if (Input.isStableDown(327712)) {
                        // Entries 0 and 1 pick stages 8 and 11 and then call prepareChallenge;
                        // entry 2 leaves to game state 2.
                        switch (challengeCursor) {
                            case 0:
                                setStage(8);
                                prepareChallenge();
                                break;
                            case 1:
                                setStage(11);
                                prepareChallenge();
                                break;
                            case 2:
                                game.setGameState(2);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    if (Input.isStableDown(16400)) {
                        // The challenge cursor stays within 0 to 2 without wrapping.
                        challengeCursor = --challengeCursor >= 0 ? challengeCursor : (byte) i;
                        break;
                    }
                    if (Input.isStableDown(32832)) {
                        challengeCursor = ++challengeCursor > 2 ? (byte) 2 : challengeCursor;
                        break;
                    }
                    if (Input.isStableDown(131072)) {
                        game.setGameState(2);
                    }
                    break;
                case 11:
                    handlePage11Input();
                    break;
                case 12:
                    if (Input.isStableDown(327712)) {
                        // Entry 3 opens a popup. Select while it is shown calls player.commit and
                        // closes it.
                        if (popupShown) {
                            game.player.commit();
                            popupShown = false;
                            break;
                        }
                        switch (storeCursor + storeScroll) {
                            case 0:
                                if (isMallOpen()) {
                                    game.shopMenu.reset();
                                    game.shopMenu.page = 0;
                                    game.shopMenu.open();
                                    break;
                                }
                                showMessage("\u6e38\u620f\u5546\u57ce\u672a\u5f00\u542f\u3002");
                                break;
                            case 1:
                                preparePage((byte) 5);
                                setStage(8);
                                subPageOrigin = 1;
                                break;
                            case 2:
                                setStage(3);
                                loadBag();
                                // bagOrigin 3 makes back from the bag's tab bar return to stage
                                // 12.
                                bagOrigin = 3;
                                break;
                            case 3:
                                popupShown = true;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    if (Input.isStableDown(4100)) {
                        // Four entries with four visible rows give a scroll range of 0.
                        if (!popupShown) {
                            storeCursor--;
                            if (storeCursor < 0) {
                                storeCursor = 0;
                                storeScroll--;
                                if (storeScroll < 0) {
                                    storeScroll = (byte) (storeEntries.length - 4);
                                    storeCursor = 3;
                                }
                            }
                        }
                        break;
                    }
                    if (Input.isStableDown(8448)) {
                        if (!popupShown) {
                            storeCursor++;
                            if (storeCursor > 3) {
                                storeCursor = 3;
                                storeScroll++;
                                if (storeScroll > (byte) (storeEntries.length - 4)) {
                                    storeScroll = 0;
                                    storeCursor = 0;
                                }
                            }
                        }
                        break;
                    }
                    if (Input.isStableDown(131072)) {
                        // Back closes the popup first; otherwise it leaves to game state 3.
                        if (popupShown) {
                            popupShown = false;
                            break;
                        }
                        game.setGameState(3);
                    }
                    break;
                case 13:
                    handlePage13Input();
                    break;
                case 14:
                    handlePage14Input();
                    break;
                default:
                    break;
            }
        }
    }
}
