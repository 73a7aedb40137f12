/*
 * Runs the in-game shop: a paged list of categories leads to a paged list of items, and choosing
 * an item opens a dialog that either pays through an SMS send or applies a free claim at once.
 * handleKey moves the state, phase and cursor fields; draw and drawMessage only read them. Each
 * purchase is applied in purchaseStep, which adds gold, raises hero levels, sets unlock flags,
 * revives battle units or grants items. purchaseStep then stores progress through persist. Shop
 * progress and spending live in two separate records, written by saveProgress and saveSpent and
 * read back by loadState and loadSpent. enterShop must run before a shop screen is opened, because
 * every exit restores the game state it saved.
 */
package src;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import unnamed.ChoiceListener;
import unnamed.SmsSender;

/**
 * Implements ChoiceListener, and the constructor hands this object to the SmsSender, so onChoice
 * is where a send's yes or no outcome reaches the shop.
 */
public final class ShopMenu implements ChoiceListener {
    /**
     * Screen selector used by handleKey and draw: 0 is the category list, 1 is the item list with
     * its dialog, and 2 is the level-up screen that applyBonus switches to.
     */
    byte state;
    /**
     * Read only by showItemDescription when the item under the cursor is item 5. It picks
     * description 5, 9 or 10 for choice 0, 1 or 2. This class never assigns it.
     */
    byte choice;
    private byte category;
    /**
     * pageOffset plus cursor gives the category row. cursor stays between 0 and the visible row
     * count minus 1, and pageOffset stays between 0 and categoryNames.length minus that count.
     */
    private byte pageOffset;
    private byte cursor;
    /**
     * itemPage plus itemCursor indexes itemGroups[category], with the same paging rules as
     * pageOffset and cursor.
     */
    private byte itemPage;
    private byte itemCursor;
    /**
     * Item index from 0 to 8, taken from itemGroups. It indexes counters, thresholds, increments
     * and smsCodes, and it picks the effect applied in purchaseStep.
     */
    private byte selectedIndex;
    /**
     * Dialog step: 0 asks for confirmation, 1 is waiting for the send result, 2 is success, 3 is
     * declined, and 4 is an informational refusal. Phase 1 ignores the select and back keys until
     * onChoice changes it.
     */
    private byte phase;
    private byte messageIndex;
    /**
     * How the shop was opened, as given to select. It decides what the back key does on the item
     * list and what restoreState does after a success. Value 0 returns to the category list.
     */
    private byte actionType;
    /**
     * Game state captured by enterShop. Every exit path writes it back into game.gameState.
     */
    private byte savedState;
    /**
     * True while the dialog panel is shown. In that case the up and down keys are ignored on the
     * item list.
     */
    private boolean inDialog;
    GameCanvas game;
    private TextScroller dialog;
    private String[] confirmText;
    private String[] resultText;
    /**
     * Starts at 1 and becomes 2 once item 4 is bought. Item 4 only offers a purchase while this is
     * 1. It is saved as the second byte of record 1.
     */
    byte mode;
    /**
     * Set to 1 when item 5 is bought, and saved as the first byte of record 1.
     */
    byte rewardFlag;
    /**
     * Per-item step counts. One success needs counters[i] to reach thresholds[i], after which the
     * count resets to 0. Items 7 and 8 have threshold 0, so their first step always completes.
     */
    private byte[] counters;
    private byte[] thresholds;
    /**
     * Amount that each step of item i adds to spentAmount. Items 7 and 8 add 0, so free claims
     * never raise the total.
     */
    private byte[] increments;
    /**
     * Row 0 is granted by item 7 and row 1 by item 8. Each row holds four drop ids that are passed
     * to gameMap.grantDrop.
     */
    private byte[][] grantIds;
    /**
     * Send payloads indexed by selectedIndex, passed to sms.enqueue when a confirmation is
     * accepted.
     */
    private String[] smsCodes;
    private String[] messages;
    private String[] categoryNames;
    private String[] categoryDescs;
    private String[] itemNames;
    private String[] itemDescs;
    /**
     * One row per category, holding item indices. For example, category 1 lists items 2 and 3. The
     * top list shows categoryNames.length rows, and the remaining rows can only be opened by
     * passing their number to select.
     */
    private byte[][] itemGroups;
    /**
     * Running spent total. purchaseStep caps it at 101, draw prints it, items 7 and 8 compare it
     * with 10 and 14, and saveSpent stores it.
     */
    byte spentAmount;
    /**
     * Set once item 7 has been claimed, and stored by saveSpent. While it is non-zero, item 7 is
     * refused with message 5.
     */
    byte levelUpBought;
    /**
     * Set once item 8 has been claimed, and stored by saveSpent. While it is non-zero, item 8 is
     * refused with message 5.
     */
    byte healBought;
    /**
     * Stays null when the SmsSender class cannot be loaded in the constructor.
     */
    private SmsSender sms;

    public ShopMenu(final GameCanvas game) {
        this.mode = 1;
        this.counters = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        this.thresholds = new byte[] { 1, 1, 1, 1, 1, 1, 1, 0, 0 };
        this.increments = new byte[] { 2, 2, 3, 1, 4, 3, 2, 0, 0 };
        // Negative bytes are passed straight to grantDrop. grantItems depends on those calls
        // filling itemMenu.gainedWeapons.
        this.grantIds = new byte[][] { { -9, -24, -39, -54 }, { -12, -27, -42, -57 } };
        this.smsCodes = new String[] { "500", "200", "300", "100", "400", "290", "190", "000", "000", "190", "190" };
        this.messages = new String[] { "\u652f\u4ed8\u4e2d\u2026\u2026", "\u8d2d\u4e70\u6210\u529f\uff0c\u8d2d\u4e70\u5185\u5bb9\u5df2\u8bb0\u5f55\u3002", "\u8d2d\u4e70\u5931\u8d25\u3002", "\u672a\u8fbe\u5230\u6d88\u8d39\u91d1\u989d\uff0c\u4e0d\u80fd\u9886\u53d6\u3002", "\u9886\u53d6\u6210\u529f\uff0c\u8bf7\u5230\u6b66\u5668\u5305\u67e5\u770b\u3002", "\u5df2\u9886\u53d6\u8be5\u793c\u5305\u3002", "\u6b66\u5668\u5305\u7a7a\u95f4\u4e0d\u8db3\uff0c\u9700\u89814\u4e2a\u5305\u4f4d\u3002", "\u6240\u6709\u89d2\u8272\u7b49\u7ea7\u5df2\u6ee1\uff0c\u65e0\u6cd5\u5347\u7ea7\u3002", "\u6b64\u9879\u5df2\u8d2d\u4e70\u3002", "\u8d2d\u4e70\u6210\u529f\uff0c\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\uff0c\u6b64\u529f\u80fd\u4e0d\u518d\u8981\u6c42\u4ed8\u8d39\u3002" };
        this.categoryNames = new String[] { "\u8d2d\u4e70\u91d1\u5e01", "\u5feb\u901f\u5347\u7ea7", "\u53cc\u500d\u7ecf\u9a8c", "\u514d\u8d39\u5927\u793c\u5305" };
        this.categoryDescs = new String[] { "\u91d1\u94b1\u4e43\u5c45\u5bb6\u65c5\u884c\u5fc5\u5907\u4e4b\u7269\uff0c\u964d\u5996\u9664\u9b54\u600e\u80fd\u65e0\u94b1\u3002", "\u8ba9\u60a8\u7684\u6240\u6709\u89d2\u8272\u7acb\u5373\u5347\u7ea7\uff0c\u964d\u5996\u9664\u9b54\u5f97\u5fc3\u5e94\u624b\u3002\uff08\u6700\u9ad8\u7b49\u7ea7\u4e3a50\u7ea7\uff0c\u4e0d\u5728\u961f\u7684\u6210\u5458\u4e5f\u53ef\u4ee5\u5347\u7ea7\u3002\uff09", "\u6240\u6709\u6218\u6597\u83b7\u5f97\u53cc\u500d\u7ecf\u9a8c\uff0c\u5e08\u5f92\u5347\u7ea7\u98de\u5feb\uff0c\u518d\u4e5f\u4e0d\u6015\u6bd4\u5996\u602a\u7b49\u7ea7\u4f4e\u4e86", "\u88c5\u5907\u4e0d\u591f\u534e\u4e3d\uff1f\u6765\u8fd9\u91cc\u5427\uff01\u6709\u610f\u5916\u60ca\u559c\u514d\u8d39\u9001\u7ed9\u60a8\u54e6\u3002" };
        this.itemNames = new String[] { "\u9ec4\u91d1\u4e94\u4e07\u4e24", "\u9ec4\u91d1\u4e07\u4e24", "\u5168\u5458\u5347\u5341\u7ea7", "\u5168\u5458\u5347\u4e09\u7ea7", "\u53cc\u500d\u7ecf\u9a8c", "\u5168\u90e8\u5267\u60c5", "\u539f\u5730\u590d\u6d3b", "\u6d88\u8d39\u6ee110\u5143", "\u6d88\u8d39\u6ee114\u5143" };
        this.itemDescs = new String[] { "\u603b\u8ba14\u5143\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u5171\u9700\u53d1\u90012\u6761\u77ed\u4fe1\u3002\u7acb\u5373\u83b7\u5f97\u91d1\u5e0150000\u3002", "\u7acb\u5373\u83b7\u5f97\u91d1\u5e0110000\u3002\u53ea\u9700\u652f\u4ed82\u5143\uff0c\u8bf7\u60a8\u786e\u8ba4\u662f\u5426\u8d2d\u4e70\uff1f", "\u6240\u6709\u89d2\u8272\u7acb\u5373\u534710\u7ea7\u3002\uff08\u6700\u9ad8\u7b49\u7ea7\u4e3a50\u7ea7\uff0c\u4e0d\u5728\u961f\u7684\u6210\u5458\u4e5f\u53ef\u4ee5\u5347\u7ea7\u3002\uff09\u53ea\u9700\u652f\u4ed83\u5143\uff0c\u8bf7\u60a8\u786e\u8ba4\u662f\u5426\u8d2d\u4e70\uff1f", "\u6240\u6709\u89d2\u8272\u7acb\u5373\u53473\u7ea7\u3002\uff08\u6700\u9ad8\u7b49\u7ea7\u4e3a50\u7ea7\uff0c\u4e0d\u5728\u961f\u7684\u6210\u5458\u4e5f\u53ef\u4ee5\u5347\u7ea7\u3002\uff09\u53ea\u9700\u652f\u4ed81\u5143\uff0c\u8bf7\u60a8\u786e\u8ba4\u662f\u5426\u8d2d\u4e70\uff1f", "\u6240\u6709\u6218\u6597\u83b7\u5f97\u53cc\u500d\u7ecf\u9a8c\u3002\u53ea\u9700\u652f\u4ed84\u5143\uff0c\u8bf7\u60a8\u786e\u8ba4\u662f\u5426\u8d2d\u4e70\uff1f#2\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\uff0c\u6b64\u529f\u80fd\u4e0d\u518d\u8981\u6c42\u4ed8\u8d39#0\u3002", "\u609f\u7a7a\u5e08\u5f92\u7684\u5192\u9669\u5373\u5c06\u5f00\u59cb\uff0c\u964d\u5996\u9664\u9b54\u5927\u663e\u8eab\u624b\u7684\u65f6\u5019\u5df2\u7ecf\u5230\u4e86\uff01\u53ea\u9700\u652f\u4ed82.9\u5143\uff0c\u8bf7\u60a8\u786e\u8ba4\u662f\u5426\u8d2d\u4e70\uff1f#2\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\uff0c\u6b64\u529f\u80fd\u4e0d\u518d\u8981\u6c42\u4ed8\u8d39#0\u3002", "\u5931\u8d25\u4e0d\u8981\u7d27\uff0c\u53ea\u97001.9\u5143\u4fdd\u4f51\u4f60\u7acb\u523b\u539f\u5730\u6ee1\u8840\u6ee1\u84dd\u590d\u6d3b\uff0c\u6240\u6709\u89d2\u8272\u7acb\u5373\u53471\u7ea7\u3002\uff08\u6700\u9ad8\u7b49\u7ea7\u4e3a50\u7ea7\uff0c\u4e0d\u5728\u961f\u7684\u6210\u5458\u4e5f\u53ef\u4ee5\u5347\u7ea7\u3002\uff09\uff0c\u8bf7\u60a8\u786e\u8ba4\u662f\u5426\u8d2d\u4e70\uff1f", "\u611f\u8c22\u60a8\u5bf9\u6e38\u620f\u7684\u652f\u6301\uff0c\u53ea\u8981\u60a8\u6d88\u8d39\u6ee1#210\u5143#0\u5c31\u53ef\u7acb\u5373#2\u514d\u8d39#0\u9886\u53d6\uff1a#6\u7d2b\u8272#0\u6781\u54c1#2\u4e09\u7ea7#0\u68d2\u3001\u7985\u6756\u3001\u9489\u8019\u3001\u6cd5\u6756\u5404\u4e00\u628a\uff0c\u51714\u628a\u3002", "\u611f\u8c22\u60a8\u5bf9\u6e38\u620f\u7684\u652f\u6301\uff0c\u53ea\u8981\u60a8\u6d88\u8d39\u6ee1#214\u5143#0\u5c31\u53ef\u7acb\u5373#2\u514d\u8d39#0\u9886\u53d6\uff1a#6\u7d2b\u8272#0\u6781\u54c1#2\u56db\u7ea7#0\u68d2\u3001\u7985\u6756\u3001\u9489\u8019\u3001\u6cd5\u6756\u5404\u4e00\u628a\uff0c\u51714\u628a\u3002", "\u609f\u7a7a\u5e08\u5f92\u7684\u5192\u9669\u5373\u5c06\u5f00\u59cb\uff0c\u964d\u5996\u9664\u9b54\u5927\u663e\u8eab\u624b\u7684\u65f6\u5019\u5df2\u7ecf\u5230\u4e86\uff01\u53ea\u9700\u652f\u4ed82.9\u5143\uff0c\u8bf7\u60a8\u786e\u8ba4\u662f\u5426\u8d2d\u4e70\uff1f #2\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\uff0c\u6b64\u529f\u80fd\u4e0d\u518d\u8981\u6c42\u4ed8\u8d39#0\u3002", "\u609f\u7a7a\u5e08\u5f92\u7684\u5192\u9669\u5373\u5c06\u5f00\u59cb\uff0c\u964d\u5996\u9664\u9b54\u5927\u663e\u8eab\u624b\u7684\u65f6\u5019\u5df2\u7ecf\u5230\u4e86\uff01\u53ea\u9700\u652f\u4ed82.9\u5143\uff0c\u8bf7\u60a8\u786e\u8ba4\u662f\u5426\u8d2d\u4e70\uff1f#2\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\uff0c\u6b64\u529f\u80fd\u4e0d\u518d\u8981\u6c42\u4ed8\u8d39#0\u3002" };
        this.itemGroups = new byte[][] { { 1 }, { 2, 3 }, { 4 }, { 7, 8 }, { 5 }, { 6 } };
        this.sms = null;
        this.game = game;
        this.dialog = new TextScroller(game);
        // A ClassNotFoundException is swallowed, so the shop still builds and sms keeps the null
        // set just above.
        try {
            (this.sms = new SmsSender(this)).setPrefix("sms://");
        }
        catch (ClassNotFoundException ex) {}
    }

    /**
     * Grants every drop id in one grantIds row and moves the created items into the item menu. The
     * loop below reads itemMenu.gainedWeapons, so the grantDrop calls must leave it non-null. Entries
     * whose first byte is negative are skipped. gainedWeapons is cleared before and after so that no
     * earlier list gets merged in.
     */
    private void grantItems(final int group) {
        this.game.itemMenu.gainedWeapons = null;
        for (int i = 0; i < this.grantIds[group].length; ++i) {
            this.game.gameMap.grantDrop(this.grantIds[group][i]);
        }
        for (int j = 0; j < this.game.itemMenu.gainedWeapons.length; ++j) {
            if (this.game.itemMenu.gainedWeapons[j][0] >= 0) {
                this.game.itemMenu.addItemEntry(this.game.itemMenu.gainedWeapons[j]);
            }
        }
        this.game.itemMenu.gainedWeapons = null;
    }

    /**
     * Raises every role by up to levels, stopping at 50. For example, a role at 45 given 10 loops
     * five times and ends at 50. Roles that gained a level get their exp need recalculated and an
     * extra id appended. Battle units whose tier is below their role's new level are lifted to it.
     * Finally the shop switches to the level-up screen.
     */
    private void applyBonus(final int levels) {
        // The learn fields are cleared and syncStats runs before any levelUp call, so that
        // prevLevels, compared below, holds the pre-purchase levels.
        this.game.itemMenu.learnHeroes = null;
        this.game.itemMenu.learnedSkills = null;
        this.game.itemMenu.afterLearnAction = 2;
        this.game.itemMenu.learnPos = 0;
        this.game.itemMenu.syncStats();
        for (byte role = 0; role < this.game.gameMap.heroes.length; ++role) {
            for (int j = 0; j < levels && this.game.gameMap.levelByRole[role] != 50; ++j) {
                this.game.gameMap.levelUp(role);
            }
            // Only roles that actually rose are recalculated and appended; a role already at 50 is
            // skipped.
            if (this.game.itemMenu.prevLevels[role] < this.game.gameMap.levelByRole[role]) {
                this.game.gameMap.recalcExpNeeded(role);
                this.game.itemMenu.appendExtraId(role);
            }
        }
        for (int i = 0; i < this.game.gameMap.playerUnits.length; ++i) {
            // Units with a negative hero slot are left alone. A unit is raised only when its
            // role's level is above its current tier.
            if (this.game.gameMap.heroSlots[i] >= 0 && this.game.gameMap.levelByRole[this.game.gameMap.heroSlots[i]] > this.game.gameMap.playerUnits[i].tier) {
                this.game.gameMap.playerUnits[i].tier = this.game.gameMap.levelByRole[this.game.gameMap.heroSlots[i]];
                // A unit in mode 0 or with weight 4 is also put into mode 1 with a zeroed state,
                // in addition to the tier change.
                if (this.game.gameMap.playerUnits[i].mode == 0 || this.game.gameMap.playerUnits[i].weight == 4) {
                    this.game.gameMap.playerUnits[i].setMode(1);
                    this.game.gameMap.playerUnits[i].setState((byte)0, (byte)0, (byte)0, 0);
                }
            }
        }
        // Leaves the item list for the level-up screen. In this state, handleKey sends the select
        // key to itemMenu.learnSkills.
        this.state = 2;
    }

    /**
     * Refreshes the description panel for the item at itemPage plus itemCursor. The old lines are
     * dropped first, so configure rebuilds them from the new text.
     */
    private void showItemDescription() {
        this.dialog.lines = null;
        String text = "";
        // Item 5 has three alternative descriptions chosen by choice. Every other item uses the
        // description at its own item index.
        if (this.itemGroups[this.category][this.itemCursor + this.itemPage] == 5) {
            switch (this.choice) {
                case 0: {
                    text = this.itemDescs[5];
                    break;
                }
                case 1: {
                    text = this.itemDescs[9];
                    break;
                }
                case 2: {
                    text = this.itemDescs[10];
                    break;
                }
            }
        }
        else {
            text = this.itemDescs[this.itemGroups[this.category][this.itemCursor + this.itemPage]];
        }
        this.dialog.configure(text, 8, 93, 8, 275, 345, 231, -2);
    }

    /**
     * Wraps messages[messageIndex] into resultText at width 320. Callers must set messageIndex
     * first, which is why every caller assigns it just before calling.
     */
    private void loadMessage() {
        this.resultText = null;
        this.resultText = GameCanvas.wrapText(this.messages[this.messageIndex], 320);
    }

    /**
     * Returns false as soon as one unlocked role is below 50. It returns true otherwise, including
     * when every role is locked. Locked roles never block the result.
     */
    private boolean allHeroesMax() {
        boolean result = false;
        for (byte i = 0; i < this.game.gameMap.heroes.length; ++i) {
            if (this.game.gameMap.isUnlocked(i) && this.game.gameMap.levelByRole[i] < 50) {
                return result;
            }
        }
        result = true;
        return result;
    }

    /**
     * Builds the confirmation prompt shown in phase 0, wrapped at the same width as the result
     * messages.
     */
    private void loadConfirmText() {
        this.confirmText = null;
        final String text = "\u786e\u5b9a\u53d1\u9001\u5417\uff1f";
        this.confirmText = GameCanvas.wrapText(text, 320);
    }

    /**
     * Draws nothing unless inDialog is set. Phase 0 shows confirmText, and phases 1 to 4 show
     * resultText, so each phase change must also load the matching text.
     */
    private void drawMessage() {
        if (this.inDialog) {
            this.game.fillRect(15924943, 0, 118, 360, 60);
            this.game.drawSpriteGroupAt(3, 0, 118);
            switch (this.phase) {
                case 0: {
                    if (this.confirmText != null) {
                        this.game.drawTextLineList(this.confirmText, 10, 126, 20, 0, this.confirmText.length);
                        break;
                    }
                    break;
                }
                case 1:
                case 2:
                case 3:
                case 4: {
                    if (this.resultText != null) {
                        this.game.drawTextLineList(this.resultText, 10, 126, 20, 0, this.resultText.length);
                        break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Runs one payment step for selectedIndex. It adds the item's increment to spentAmount and
     * bumps the item's counter. When the threshold is reached, it applies the item's effect, moves
     * to phase 2 and saves progress. Otherwise it goes back to phase 0 for another confirmation.
     */
    private void purchaseStep() {
        this.spentAmount += this.increments[this.selectedIndex];
        // Caps the total so the byte cannot grow without limit. For example, 99 plus 4 gives 103,
        // which is stored as 101, and draw then shows its over-100 label.
        this.spentAmount = (byte)((this.spentAmount > 100) ? 101 : this.spentAmount);
        if (++this.counters[this.selectedIndex] >= this.thresholds[this.selectedIndex]) {
            this.phase = 2;
            this.messageIndex = 1;
            this.loadMessage();
            // The counter resets before the effect runs, so the next purchase of the same item
            // starts from zero steps.
            this.counters[this.selectedIndex] = 0;
            switch (this.selectedIndex) {
                case 0: {
                    this.game.itemMenu.addGold(50000);
                    this.game.itemMenu.sync();
                    break;
                }
                case 1: {
                    this.game.itemMenu.addGold(10000);
                    this.game.itemMenu.sync();
                    break;
                }
                case 2: {
                    this.applyBonus(10);
                    break;
                }
                case 3: {
                    this.applyBonus(3);
                    break;
                }
                case 4: {
                    // Items 4 and 5 replace the default success text with message 9.
                    this.messageIndex = 9;
                    this.loadMessage();
                    this.mode = 2;
                    this.game.itemMenu.refresh();
                    break;
                }
                case 5: {
                    this.messageIndex = 9;
                    this.loadMessage();
                    this.rewardFlag = 1;
                    this.game.itemMenu.refresh();
                    break;
                }
                case 6: {
                    // Revives and fully restores every unit that has a hero slot. Current stats
                    // are copied from their base values, and slot 1 of atkCur and lukCur is
                    // cleared. After that, one bonus level is given unless all heroes are already
                    // at 50.
                    final BattleScene gameMap = this.game.gameMap;
                    for (int i = 0; i < gameMap.playerUnits.length; ++i) {
                        if (gameMap.heroSlots[i] >= 0) {
                            final Fighter playerUnit = gameMap.playerUnits[i];
                            playerUnit.setMode(1);
                            playerUnit.setState((byte)0, (byte)0, (byte)0, 0);
                            playerUnit.statusFlags = 0;
                            playerUnit.hp[0] = playerUnit.maxHp[0];
                            playerUnit.mp[0] = playerUnit.maxMp[0];
                            playerUnit.atkCur[0] = playerUnit.atk[0];
                            playerUnit.defCur[0] = playerUnit.def[0];
                            playerUnit.agiCur[0] = playerUnit.agi[0];
                            playerUnit.lukCur[0] = playerUnit.luk[0];
                            playerUnit.spdCur[0] = playerUnit.spd[0];
                            playerUnit.atkCur[1] = 0;
                            playerUnit.lukCur[1] = 0;
                            playerUnit.cooldown = 30;
                            gameMap.announceRevive(gameMap.playerUnits[i].groupId);
                        }
                    }
                    // Makes player unit 0 the last attacker after the revive.
                    gameMap.game.gameMap.lastAttacker = gameMap.game.gameMap.playerUnits[0];
                    if (this.allHeroesMax()) {
                        this.game.itemMenu.refresh();
                        break;
                    }
                    // applyBonus switches to state 2, so a revive with a level gain ends on the
                    // level-up screen rather than the dialog.
                    this.applyBonus(1);
                    break;
                }
                case 7: {
                    // Free claim: grants drop row 0, marks item 7 as claimed, and calls commitMap.
                    // The claimed flag is stored by saveSpent, not by persist below.
                    this.grantItems(0);
                    this.levelUpBought = 1;
                    this.game.itemMenu.commitMap();
                    break;
                }
                case 8: {
                    this.grantItems(1);
                    this.healBought = 1;
                    this.game.itemMenu.commitMap();
                    break;
                }
            }
            // Stores rewardFlag, mode and counters after every completed purchase.
            this.persist();
        }
        else {
            // Threshold not reached yet: the dialog returns to confirmation for the next step. The
            // partial counter is saved so it survives a restart.
            this.phase = 0;
            this.loadConfirmText();
            this.game.itemMenu.refresh();
            this.persist();
        }
    }

    /**
     * Runs when a success message is closed. actionType 3 first sets itemMenu stage 6, and 4 first
     * clears actionPending. Both then fall into the shared restore of savedState. actionType 0
     * matches no case, so the shop stays open.
     */
    private void restoreState() {
        switch (this.actionType) {
            case 3: {
                this.game.itemMenu.setStage(6);
            }
            // falls through
            case 1:
            case 2: {
                this.game.gameState = this.savedState;
                break;
            }
            case 4: {
                this.game.itemMenu.actionPending = false;
            }
            // falls through
            case 5: {
                this.game.gameState = this.savedState;
                break;
            }
        }
    }

    /**
     * saveProgress writes while smsStore is open, and the store is closed afterwards.
     */
    private void persist() {
        this.game.smsStore.open();
        this.saveProgress();
        this.game.smsStore.close();
    }

    /**
     * Record 1 holds 11 bytes in this order: rewardFlag, mode, then the 9 counters. loadState
     * reads them back in the same order.
     */
    private void saveProgress() {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeByte(this.rewardFlag);
            dataOutputStream.writeByte(this.mode);
            for (int i = 0; i < this.counters.length; ++i) {
                dataOutputStream.writeByte(this.counters[i]);
            }
            this.game.smsStore.writeRecord(1, byteArrayOutputStream.toByteArray());
            dataOutputStream.close();
            byteArrayOutputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Saves the current game state and switches to state 17. This must run before any path that
     * restores savedState.
     */
    public final void enterShop() {
        this.savedState = this.game.gameState;
        this.game.gameState = 17;
    }

    /**
     * Opens the item list of category at its first row. actionType is kept for the back key and
     * restoreState.
     */
    public final void select(final int category, final int actionType) {
        this.state = 1;
        this.category = (byte)category;
        this.actionType = (byte)actionType;
        this.itemCursor = 0;
        this.itemPage = 0;
        this.showItemDescription();
    }

    @Override
    public final void onChoice(final boolean confirmed) {
        if (confirmed) {
            this.purchaseStep();
        }
        else {
            this.phase = 3;
            this.messageIndex = 2;
            this.loadMessage();
        }
    }

    /**
     * Handles one pressed key per call, checking the four key masks in order so that only the
     * first match acts. 65536 selects, 4100 moves the cursor back, 8448 moves it forward, and
     * 131072 goes back.
     */
    public final void handleKey() {
        if (InputState.wasPressed(65536)) {
            switch (this.state) {
                case 0: {
                    // The top list maps row for row onto itemGroups, so it reaches categories 0 to
                    // categoryNames.length - 1.
                    this.select(this.cursor + this.pageOffset, 0);
                    break;
                }
                case 1: {
                    if (this.inDialog) {
                        switch (this.phase) {
                            // An accepted confirmation moves to phase 1 and queues the send. The
                            // purchase itself waits for onChoice.
                            case 0: {
                                this.phase = 1;
                                this.messageIndex = 0;
                                this.loadMessage();
                                this.sms.enqueue("10086", this.smsCodes[this.selectedIndex]);
                                break;
                            }
                            // Closing a success message also restores the game state recorded for
                            // the current actionType.
                            case 2: {
                                this.inDialog = false;
                                this.restoreState();
                                break;
                            }
                            case 3:
                            case 4: {
                                this.inDialog = false;
                                break;
                            }
                        }
                        break;
                    }
                    // Opens the dialog for the highlighted item. Each case either loads the
                    // confirmation prompt or jumps to phase 4 with a refusal message.
                    this.inDialog = true;
                    this.phase = 0;
                    this.selectedIndex = this.itemGroups[this.category][this.itemCursor + this.itemPage];
                    switch (this.selectedIndex) {
                        case 2:
                        case 3: {
                            // Level items are refused with message 7 when no unlocked hero can
                            // still level.
                            if (this.allHeroesMax()) {
                                this.phase = 4;
                                this.messageIndex = 7;
                                this.loadMessage();
                                break;
                            }
                            this.loadConfirmText();
                            break;
                        }
                        case 4: {
                            // Item 4 is offered while mode is 1 and refused with message 8 after
                            // it has been bought.
                            if (this.mode == 1) {
                                this.loadConfirmText();
                                break;
                            }
                            this.phase = 4;
                            this.messageIndex = 8;
                            this.loadMessage();
                            break;
                        }
                        case 7: {
                            if (this.levelUpBought != 0) {
                                this.phase = 4;
                                this.messageIndex = 5;
                                this.loadMessage();
                                break;
                            }
                            // Item 7 needs a spent total of at least 10. For example, a total of 9
                            // is refused with message 3.
                            if (this.spentAmount < 10) {
                                this.phase = 4;
                                this.messageIndex = 3;
                                this.loadMessage();
                                break;
                            }
                            // A claim needs four free weapon bag slots, one for each id in its
                            // grantIds row.
                            if (this.game.itemMenu.weaponBagCapacity - this.game.itemMenu.slotCounts[1] < 4) {
                                this.phase = 4;
                                this.messageIndex = 6;
                                this.loadMessage();
                                break;
                            }
                            // Free claims skip the send and apply at once. purchaseStep sets phase
                            // 2, then message 4 replaces its default success text.
                            this.purchaseStep();
                            this.messageIndex = 4;
                            this.loadMessage();
                            break;
                        }
                        case 8: {
                            if (this.healBought != 0) {
                                this.phase = 4;
                                this.messageIndex = 5;
                                this.loadMessage();
                                break;
                            }
                            // Item 8 needs a spent total of at least 14.
                            if (this.spentAmount < 14) {
                                this.phase = 4;
                                this.messageIndex = 3;
                                this.loadMessage();
                                break;
                            }
                            if (this.game.itemMenu.weaponBagCapacity - this.game.itemMenu.slotCounts[1] < 4) {
                                this.phase = 4;
                                this.messageIndex = 6;
                                this.loadMessage();
                                break;
                            }
                            this.purchaseStep();
                            this.messageIndex = 4;
                            this.loadMessage();
                            break;
                        }
                        default: {
                            this.loadConfirmText();
                            break;
                        }
                    }
                    break;
                }
                case 2: {
                    this.game.itemMenu.learnSkills();
                    break;
                }
            }
        }
        else if (InputState.wasPressed(4100)) {
            switch (this.state) {
                case 0: {
                    --this.cursor;
                    if (this.cursor < 0) {
                        this.cursor = 0;
                        --this.pageOffset;
                        if (this.pageOffset < 0) {
                            final byte visible = (byte)((this.categoryNames.length < 5) ? this.categoryNames.length : 5);
                            this.pageOffset = (byte)(this.categoryNames.length - visible);
                            this.cursor = (byte)(visible - 1);
                        }
                    }
                    this.showCategoryDescription();
                    break;
                }
                case 1: {
                    if (this.inDialog) {
                        break;
                    }
                    --this.itemCursor;
                    if (this.itemCursor < 0) {
                        this.itemCursor = 0;
                        --this.itemPage;
                        if (this.itemPage < 0) {
                            // The visible row count is at most 5. The last page starts at length
                            // minus visible, so the final row lands on the bottom line.
                            final byte visible = (byte)((this.itemGroups[this.category].length < 5) ? this.itemGroups[this.category].length : 5);
                            this.itemPage = (byte)(this.itemGroups[this.category].length - visible);
                            this.itemCursor = (byte)(visible - 1);
                        }
                    }
                    this.showItemDescription();
                    break;
                }
            }
        }
        else if (InputState.wasPressed(8448)) {
            switch (this.state) {
                case 0: {
                    ++this.cursor;
                    final byte visible = (byte)((this.categoryNames.length < 5) ? this.categoryNames.length : 5);
                    if (this.cursor > visible - 1) {
                        this.cursor = (byte)(visible - 1);
                        ++this.pageOffset;
                        if (this.pageOffset > this.categoryNames.length - visible) {
                            this.pageOffset = 0;
                            this.cursor = 0;
                        }
                    }
                    this.showCategoryDescription();
                    break;
                }
                case 1: {
                    if (this.inDialog) {
                        break;
                    }
                    ++this.itemCursor;
                    final byte visible = (byte)((this.itemGroups[this.category].length < 5) ? this.itemGroups[this.category].length : 5);
                    if (this.itemCursor > visible - 1) {
                        this.itemCursor = (byte)(visible - 1);
                        ++this.itemPage;
                        if (this.itemPage > this.itemGroups[this.category].length - visible) {
                            this.itemPage = 0;
                            this.itemCursor = 0;
                        }
                    }
                    this.showItemDescription();
                    break;
                }
            }
        }
        else if (InputState.wasPressed(131072)) {
            switch (this.state) {
                case 0: {
                    this.game.gameState = this.savedState;
                    break;
                }
                case 1: {
                    if (this.inDialog) {
                        // Only phase 2 also restores state. Backing out of a confirmation just
                        // closes the panel.
                        switch (this.phase) {
                            case 0: {
                                this.inDialog = false;
                                break;
                            }
                            case 2: {
                                this.inDialog = false;
                                this.restoreState();
                                break;
                            }
                            case 3:
                            case 4: {
                                this.inDialog = false;
                                break;
                            }
                        }
                        break;
                    }
                    switch (this.actionType) {
                        case 0: {
                            this.state = 0;
                            this.showCategoryDescription();
                            break;
                        }
                        case 1: {
                            this.game.gameState = this.savedState;
                            break;
                        }
                        case 2: {
                            // When the battle came from a map enemy, each slotted unit's status
                            // and slot 1 modifiers are cleared. Dead units are set to 1 HP, and
                            // the units' stats are copied back to their heroes before returning to
                            // the map. Otherwise pendingAction 14 is set and the game state is
                            // reset.
                            final BattleScene gameMap = this.game.gameMap;
                            if (gameMap.fromMapEnemy) {
                                for (int i = 0; i < gameMap.playerUnits.length; ++i) {
                                    if (gameMap.heroSlots[i] >= 0) {
                                        gameMap.playerUnits[i].statusFlags = 0;
                                        gameMap.playerUnits[i].mp[1] = 0;
                                        gameMap.playerUnits[i].atkCur[1] = 0;
                                        gameMap.playerUnits[i].defCur[1] = 0;
                                        gameMap.playerUnits[i].agiCur[1] = 0;
                                        gameMap.playerUnits[i].lukCur[1] = 0;
                                        gameMap.playerUnits[i].spdCur[1] = 0;
                                        if (gameMap.playerUnits[i].isDead()) {
                                            gameMap.playerUnits[i].hp[0] = 1;
                                        }
                                        gameMap.heroes[gameMap.heroSlots[i]].copyStats(gameMap.playerUnits[i]);
                                        gameMap.heroes[gameMap.heroSlots[i]].setState(1);
                                    }
                                }
                                gameMap.returnToMap();
                            }
                            else {
                                gameMap.game.pendingAction = 14;
                                gameMap.game.resetState();
                            }
                            this.game.gameState = this.savedState;
                            break;
                        }
                        case 3:
                        case 4: {
                            this.game.gameState = this.savedState;
                            break;
                        }
                        case 5: {
                            this.game.gameState = this.savedState;
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Reads the row at cursor plus pageOffset, so it must run after those fields change, as the up
     * and down handlers do.
     */
    public final void showCategoryDescription() {
        this.dialog.lines = null;
        this.dialog.configure(this.categoryDescs[this.cursor + this.pageOffset], 8, 165, 8, 275, 345, 159, -2);
    }

    /**
     * Draws the frame, the title and the spent total, then the screen for the current state. Lists
     * show at most five rows starting at the page offset, and the cursor row gets a different
     * colour value.
     */
    public final void draw() {
        this.game.drawWindowFrame();
        this.game.drawText("\u6e38\u620f\u5546\u57ce", 180, 1, 17, 0);
        // The cap of 101 from purchaseStep is shown as a fixed label rather than the number.
        if (this.spentAmount > 100) {
            this.game.drawText("\u5df2\u6d88\u8d39>100\u5143", 180, 358, 33, 0);
        }
        else {
            this.game.drawText(new StringBuffer("\u5df2\u6d88\u8d39").append(this.spentAmount).append("\u5143").toString(), 180, 358, 33, 0);
        }
        switch (this.state) {
            case 0: {
                this.game.drawTopLeftButton();
                this.game.drawTopRightButton();
                this.game.fillRect(7047511, 0, 160, 360, 1);
                this.game.fillRect(12905611, 0, 161, 360, 2);
                for (int i = 0; i < 5; ++i) {
                    if (this.pageOffset + i < this.categoryNames.length) {
                        this.game.drawText(this.categoryNames[this.pageOffset + i], 180, i * 24 + 30, 17, (i == this.cursor) ? 16711680 : 0);
                    }
                }
                this.dialog.draw();
                this.drawMessage();
                break;
            }
            case 1: {
                this.game.drawTopLeftButton();
                this.game.drawTopRightButton();
                this.game.fillRect(7047511, 0, 88, 360, 1);
                this.game.fillRect(12905611, 0, 89, 360, 2);
                for (int j = 0; j < 5; ++j) {
                    // Rows past the end of a short category are skipped, so a 2-item category
                    // draws only two names.
                    if (this.itemPage + j < this.itemGroups[this.category].length) {
                        this.game.drawText(this.itemNames[this.itemGroups[this.category][this.itemPage + j]], 180, j * 24 + 30, 17, (j == this.itemCursor) ? 16711680 : 0);
                    }
                }
                this.dialog.draw();
                this.drawMessage();
                break;
            }
            case 2: {
                this.game.drawTopLeftButton();
                // The level-up screen is drawn by itemMenu instead of the shop lists.
                this.game.itemMenu.drawLevelUp(44);
                break;
            }
        }
    }

    /**
     * Loads record 1 into rewardFlag, mode and counters. When the store is empty, it adds a
     * one-byte record and then writes the current defaults. A short record throws inside the try,
     * and fields read before the failure keep their new values.
     */
    public final void loadState() {
        this.game.smsStore.open();
        if (this.game.smsStore.size() == 0) {
            this.game.smsStore.addRecord(new byte[] { 0 });
            this.saveProgress();
        }
        else {
            final byte[] read = this.game.smsStore.readRecord(1);
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(read);
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            try {
                this.rewardFlag = dataInputStream.readByte();
                this.mode = dataInputStream.readByte();
                for (int i = 0; i < this.counters.length; ++i) {
                    this.counters[i] = dataInputStream.readByte();
                }
                dataInputStream.close();
                byteArrayInputStream.close();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        this.game.smsStore.close();
    }

    /**
     * Stores spentAmount, levelUpBought and healBought, in that order, as record 10 through the
     * game's own record helpers rather than smsStore.
     */
    public final void saveSpent() {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeByte(this.spentAmount);
            dataOutputStream.writeByte(this.levelUpBought);
            dataOutputStream.writeByte(this.healBought);
            this.game.writeRecord(byteArrayOutputStream.toByteArray(), 10);
            dataOutputStream.close();
            byteArrayOutputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the three bytes of record 10 in the order saveSpent writes them. On a read error, the
     * fields already read keep their values and the rest stay unchanged.
     */
    public final void loadSpent() {
        final byte[] record = this.game.readRecord(10);
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
        final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try {
            this.spentAmount = dataInputStream.readByte();
            this.levelUpBought = dataInputStream.readByte();
            this.healBought = dataInputStream.readByte();
            dataInputStream.close();
            byteArrayInputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
