package app.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

// Key handling of the game menu: the card, bag, equipment and task screens with their
// sub-states, and the loading of the saved counters and flags.
public final class GameCore implements MapData, FontHolder2, MenuText {
    /**
     * Every handler below also accepts bits 512 and 32768 as confirm.
     */
    private static final int confirmOneMask = 8;
    private static final int cancelMask = 16384;

    public int stage = 1;
    public Vector entries;
    public int pageIndex;
    public int index;
    public int spriteCount;
    public int selected = -1;
    public PlayerActor player;
    public int frame = 0;
    public int duration = 1000;
    public int counter;
    public MainCanvas canvas;
    public long enterTime = 0L;
    public int frame2 = 0;
    public int counter2 = 0;
    public boolean detailOpen;
    public CardBook cardBook;
    /**
     * shoutCursor and tauntCursor hold item types for two shortcuts. The bag screen never assigns
     * a type to one when the other already holds it.
     */
    public int shoutCursor;
    public int tauntCursor;
    /**
     * Holds card indexes, with -1 for an empty slot. The card screen addresses slots 0 to 3, so at
     * least four entries are needed.
     */
    public int[] equipSlots;
    // tab selected in the main menu
    public byte selected3;
    public byte listCursor;
    // sub-state of the bag screen
    public int equipSlot;
    // sub-state of the equipment screen
    public int sellState;
    public int phase;
    public int frame3;
    public int frame4;
    public int counter3;
    public int counter4;
    public int timer;
    public int opAmount2;
    public int timer2;
    public int step;
    public int step2;
    public int opAmount1;
    public int confirmCursor;
    public int equipCount;
    public String message;
    public int buyCursor;
    public int sellSlot;
    public int itemRank;
    private int itemIndex;
    public int sellCursor;
    /**
     * loadSave reads exactly as many values as these arrays hold, so their lengths are part of the
     * saved record's layout.
     */
    public static boolean[] unlockFlags = {false, false, false, false, false, false};
    public static int[] savedCounts = {0, 0, 0, 0, 0, 0};
    /**
     * Static, so the card cursor outlives this object; opening the card tab sets it back to 0.
     */
    public static int cardSel = 0;
    // sub-state of the card screen
    public int index2;
    public byte[] buffer;

    /**
     * Reads six ints into savedCounts and then six booleans into unlockFlags, in that order, so
     * the record must have been written with the same layout. The array lengths set how many
     * values are read, so resizing either array changes how the record is parsed. If a read fails
     * part way, the entries already read keep their new values and the rest keep their old ones.
     * The stream is not closed on that path.
     */
    private static void loadSave()
    {
        DataInputStream dataInputStream = GameUtil.readRecord("savefee");
        try
        {
            for(int i = 0; i < savedCounts.length; i++)
                savedCounts[i] = dataInputStream.readInt();

            for(int j = 0; j < unlockFlags.length; j++)
                unlockFlags[j] = dataInputStream.readBoolean();

            dataInputStream.close();
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
    }

    private void updateMain() {
        if (!detailOpen) {
            if (MainCanvas.isKeyDown(cancelMask)) {
                setState(0);
                detailOpen = false;
                MainCanvas.keyFlags = 0;
                selected3 = 0;
                listCursor = 0;
                resetPage();
                return;
            }
            // Tabs run from 0 to 6 and wrap at both ends; tab 0 opens nothing on confirm.
            if (MainCanvas.isKeyDown(524288) || MainCanvas.isKeyDown(256)) {
                if (selected3 > 0) {
                    selected3--;
                } else {
                    selected3 = 6;
                }
            } else if (MainCanvas.isKeyDown(4) || MainCanvas.isKeyDown(1024)) {
                if (selected3 < 6) {
                    selected3++;
                } else {
                    selected3 = 0;
                }
            } else if (MainCanvas.isKeyDown(confirmOneMask) || MainCanvas.isKeyDown(512) || MainCanvas.isKeyDown(32768)) {
                // The task tab (4) opens only when there are tasks, and the bag tab (2) only when
                // it holds items; the other tabs always open.
                if (selected3 == 4 && player.taskCount != 0
                        || selected3 == 2
                        || selected3 == 3
                        || selected3 == 5
                        || selected3 == 1
                        || selected3 == 6) {
                    if (selected3 == 2 && player.itemCount > 0) {
                        detailOpen = true;
                        itemIndex = 0;
                        setState3(0);
                    }
                    if (selected3 == 5) {
                        detailOpen = true;
                        setPhase(0);
                    }
                    if (selected3 == 1) {
                        detailOpen = true;
                        cardSel = 0;
                        setState2(0);
                    }
                    if (selected3 == 4) {
                        detailOpen = true;
                        resetScroll();
                    }
                    if (selected3 == 3) {
                        detailOpen = true;
                        setState4(0);
                    }
                    if (selected3 == 6) {
                        detailOpen = true;
                        setConfirmState(0);
                    }
                }
                // Clearing here stops the same confirm press from also reaching the sub-screen,
                // which runs further down in this same call once detailOpen is set.
                MainCanvas.clearKeys();
            }
        }

        if (detailOpen) {
            switch (selected3) {
                case 1:
                    updateUseMenu();
                    break;

                case 2:
                    updateEquipMenu();
                    break;

                case 3:
                    updateSellMenu();
                    break;

                case 4:
                    updateScroll();
                    break;

                case 5:
                    handlePhaseInput();
                    break;

                case 6:
                    updateConfirm();
                    break;

                default:
                    break;
            }
        }

        // Keys are cleared at the end of every call, so no key flag carries over into the next
        // call.
        MainCanvas.clearKeys();
    }

    private void updateUseMenu() {
        // Card screen states: 0 grid, 1 option list, 2 pick a slot, 3 view slots, 4 confirm
        // removal, 5 message, 6 use the card.
        switch (index2) {
            case 0:
                if (MainCanvas.isKeyDown(524288) || MainCanvas.isKeyDown(256)) {
                    if (cardSel > 0) {
                        cardSel--;
                    }
                    requestScrollReset();
                }
                if (MainCanvas.isKeyDown(4) || MainCanvas.isKeyDown(1024)) {
                    // The grid holds ten cards, 0 to 9, three per row. Left and right stop at the
                    // ends instead of wrapping.
                    if (cardSel < 9) {
                        cardSel++;
                    }
                    requestScrollReset();
                }
                if (MainCanvas.isKeyDown(1) || MainCanvas.isKeyDown(64)) {
                    if (cardSel - 3 >= 0) {
                        cardSel -= 3;
                    }
                    requestScrollReset();
                }
                if (MainCanvas.isKeyDown(2) || MainCanvas.isKeyDown(4096)) {
                    // Moving down from a row with no full row below lands on card 9. For example,
                    // from 7 (7 + 3 = 10) the cursor goes to 9.
                    if (cardSel + 3 <= 9) {
                        cardSel += 3;
                    } else if (cardSel != 9) {
                        cardSel = 9;
                    }
                    requestScrollReset();
                }
                if (MainCanvas.isKeyDown(cancelMask)) {
                    detailOpen = false;
                }
                // Cancel and confirm are tested separately, so a call where both flags are set
                // closes the screen and also moves to state 1.
                if (MainCanvas.isKeyDown(confirmOneMask) || MainCanvas.isKeyDown(512) || MainCanvas.isKeyDown(32768)) {
                    setState2(1);
                }
                if (MainCanvas.isKeyDown(16)) {
                    setState2(3);
                }
                return;

            case 1:
                if ((MainCanvas.isKeyDown(1) || MainCanvas.isKeyDown(64)) && opAmount1 > 0) {
                    opAmount1--;
                }
                if ((MainCanvas.isKeyDown(2) || MainCanvas.isKeyDown(4096)) && opAmount1 < 2) {
                    opAmount1++;
                }
                if (!MainCanvas.isKeyDown(confirmOneMask) && !MainCanvas.isKeyDown(512) && !MainCanvas.isKeyDown(32768)) {
                    return;
                }
                // Options: 0 uses the card, 1 puts it in a slot, 2 goes back.
                if (opAmount1 == 2) {
                    setState2(0);
                    return;
                }
                if (opAmount1 == 1) {
                    // A card can be placed only if it has been collected and is not locked;
                    // otherwise a message is shown.
                    if (!CardBook.collected[cardSel]) {
                        message = MenuText.cardMessages[0];
                        setState2(5);
                        return;
                    }
                    if (CardBook.locked[cardSel]) {
                        message = MenuText.cardMessages[1];
                        setState2(5);
                        return;
                    }
                    setState2(2);
                    return;
                }
                if (opAmount1 == 0) {
                    setState2(6);
                }
                return;

            case 2:
                if ((MainCanvas.isKeyDown(524288) || MainCanvas.isKeyDown(256)) && opAmount2 > 0) {
                    opAmount2--;
                }
                // The slot choice runs from 0 to 3.
                if ((MainCanvas.isKeyDown(4) || MainCanvas.isKeyDown(1024)) && opAmount2 < 3) {
                    opAmount2++;
                }
                if (MainCanvas.isKeyDown(confirmOneMask) || MainCanvas.isKeyDown(512) || MainCanvas.isKeyDown(32768)) {
                    // a card sits in one slot only
                    for (int i = 0; i < equipSlots.length; i++) {
                        if (equipSlots[i] == cardSel) {
                            equipSlots[i] = -1;
                            break;
                        }
                    }
                    // Whatever card was in the target slot is overwritten. Picking the slot the
                    // card already holds clears it and sets it again, so the slot ends up
                    // unchanged.
                    equipSlots[opAmount2] = cardSel;
                    setState2(0);
                }
                if (MainCanvas.isKeyDown(cancelMask)) {
                    setState2(0);
                }
                return;

            case 3:
                if ((MainCanvas.isKeyDown(524288) || MainCanvas.isKeyDown(256)) && opAmount2 > 0) {
                    opAmount2--;
                }
                if ((MainCanvas.isKeyDown(4) || MainCanvas.isKeyDown(1024)) && opAmount2 < 3) {
                    opAmount2++;
                }
                if (MainCanvas.isKeyDown(cancelMask)) {
                    detailOpen = false;
                }
                if (MainCanvas.isKeyDown(16)) {
                    setState2(0);
                }
                // Only a filled slot can be opened for removal.
                if ((MainCanvas.isKeyDown(confirmOneMask) || MainCanvas.isKeyDown(512) || MainCanvas.isKeyDown(32768))
                        && equipSlots[opAmount2] != -1) {
                    setState2(4);
                }
                return;

            case 4:
                if (MainCanvas.isKeyDown(cancelMask)) {
                    setState2(3);
                }
                if ((MainCanvas.isKeyDown(1) || MainCanvas.isKeyDown(64)) && confirmCursor > 0) {
                    confirmCursor--;
                }
                if ((MainCanvas.isKeyDown(2) || MainCanvas.isKeyDown(4096)) && confirmCursor < 1) {
                    confirmCursor++;
                }
                if (!MainCanvas.isKeyDown(confirmOneMask) && !MainCanvas.isKeyDown(512) && !MainCanvas.isKeyDown(32768)) {
                    return;
                }
                // confirmCursor 0 empties the slot and 1 keeps it; both return to the slot view.
                if (confirmCursor != 1) {
                    equipSlots[opAmount2] = -1;
                }
                setState2(3);
                return;

            case 5:
                if (MainCanvas.isKeyDown(cancelMask)) {
                    setState2(0);
                }
                if (MainCanvas.isKeyDown(1) || MainCanvas.isKeyDown(64)) {
                    setState2(0);
                }
                if (MainCanvas.isKeyDown(2) || MainCanvas.isKeyDown(4096)) {
                    setState2(0);
                }
                if (MainCanvas.isKeyDown(confirmOneMask) || MainCanvas.isKeyDown(512) || MainCanvas.isKeyDown(32768)) {
                    setState2(0);
                }
                return;

            case 6:
                // State 6 runs on the next call without waiting for a key. A card that was already
                // used is reported before use() is tried, and the result of use() picks the
                // success or failure message.
                if (cardBook.used[cardSel]) {
                    message = MenuText.cardMessages[2];
                } else if (cardBook.use(cardSel)) {
                    message = MenuText.cardMessages[4];
                } else {
                    message = MenuText.cardMessages[3];
                }
                setState2(5);
                return;

            default:
                return;
        }
    }

    /**
     * Entering a state resets the cursor that state uses. State 0 keeps cardSel, so the grid
     * reopens where it was left.
     */
    private void setState2(int index2) {
        this.index2 = index2;
        switch (index2) {
            case 0:
                break;

            case 1:
                opAmount1 = 0;
                break;

            case 2:
                opAmount2 = 0;
                break;

            case 3:
                opAmount2 = 0;
                break;

            case 4:
                confirmCursor = 0;
                break;

            default:
                break;
        }
    }

    private void updateEquipMenu() {
        // Bag screen states: 0 grid, 1 option list, 2 pick a count to drop, 3 message, 4 assign to
        // a shortcut.
        switch (equipSlot) {
            case 0:
                if (MainCanvas.isKeyDown(1) || MainCanvas.isKeyDown(64)) {
                    if (itemIndex - 5 >= 0) {
                        itemIndex -= 5;
                    }
                    requestScrollReset();
                }
                if (MainCanvas.isKeyDown(2) || MainCanvas.isKeyDown(4096)) {
                    // The grid has five items per row over the whole bagItems array. The cursor
                    // can rest on empty cells, but confirm opens only indexes below itemCount.
                    if (itemIndex + 5 <= player.bagItems.length - 1) {
                        itemIndex += 5;
                    }
                    requestScrollReset();
                }
                if (MainCanvas.isKeyDown(524288) || MainCanvas.isKeyDown(256)) {
                    if (itemIndex > 0) {
                        itemIndex--;
                    }
                    requestScrollReset();
                }
                if (MainCanvas.isKeyDown(4) || MainCanvas.isKeyDown(1024)) {
                    if (itemIndex < player.bagItems.length - 1) {
                        itemIndex++;
                    }
                    requestScrollReset();
                }
                if ((MainCanvas.isKeyDown(confirmOneMask) ||
                		MainCanvas.isKeyDown(512) ||
                		MainCanvas.isKeyDown(32768)) && itemIndex < player.itemCount) {
                    setState3(1);
                }

                if (MainCanvas.isKeyDown(cancelMask)) {
                    detailOpen = false;
                    itemIndex = 0;
                }
                return;

            case 1:
                if (MainCanvas.isKeyDown(cancelMask)) {
                    setState3(0);
                }

                // Options wrap through 0 to 2: 0 uses the item, 1 drops some of it, 2 goes back.
                if (MainCanvas.isKeyDown(1) || MainCanvas.isKeyDown(64)) {
                    if (opAmount1 > 0) {
                        opAmount1--;
                    } else {
                        opAmount1 = 2;
                    }
                    opAmount1 %= 3;
                }
                if (MainCanvas.isKeyDown(2) || MainCanvas.isKeyDown(4096)) {
                    opAmount1++;
                    opAmount1 %= 3;
                }
                if (!MainCanvas.isKeyDown(confirmOneMask) && !MainCanvas.isKeyDown(512) && !MainCanvas.isKeyDown(32768)) {
                    return;
                }
                if (opAmount1 == 2) {
                    setState3(0);
                }
                if (opAmount1 == 1) {
                    setState3(2);
                }
                if (opAmount1 == 0) {
                    // Only tier 3 items go on to shortcut assignment; any other item just shows a
                    // message.
                    if (player.bagItems[itemIndex].tier == 3) {
                        setState3(4);
                        return;
                    }
                    message = MenuText.returnLabels[2];
                    setState3(3);
                }
                return;

            case 2:
                if (MainCanvas.isKeyDown(cancelMask)) {
                    setState3(1);
                }

                // The drop count stays between 1 and the item's stackCount; its starting value
                // comes from setState3.
                if ((MainCanvas.isKeyDown(1) || MainCanvas.isKeyDown(64)) && equipCount > 1) {
                    equipCount--;
                }
                if ((MainCanvas.isKeyDown(2) || MainCanvas.isKeyDown(4096)) && equipCount < player.bagItems[itemIndex].stackCount) {
                    equipCount++;
                }
                if (!MainCanvas.isKeyDown(confirmOneMask) && !MainCanvas.isKeyDown(512) && !MainCanvas.isKeyDown(32768)) {
                    return;
                }
                player.removeItemStack(((Actor2) player.bagItems[itemIndex]).type, equipCount, player.bagItems[itemIndex]);
                message = MenuText.returnLabels[0];
                setState3(3);
                return;

            case 3:
                if (MainCanvas.isKeyDown(cancelMask)) {
                    setState3(0);
                }

                if (MainCanvas.isKeyDown(1) || MainCanvas.isKeyDown(64)) {
                    setState3(0);
                }

                if (MainCanvas.isKeyDown(2) || MainCanvas.isKeyDown(4096)) {
                    setState3(0);
                }
                if (MainCanvas.isKeyDown(confirmOneMask) || MainCanvas.isKeyDown(512) || MainCanvas.isKeyDown(32768)) {
                    setState3(0);
                }
                return;

            case 4:
                if (MainCanvas.isKeyDown(cancelMask)) {
                    setState3(1);
                }

                // Left and right both just flip itemRank between 0 and 1.
                if (MainCanvas.isKeyDown(4) || MainCanvas.isKeyDown(1024)) {
                    if (itemRank == 0) {
                        itemRank = 1;
                    } else {
                        itemRank = 0;
                    }
                }
                if (MainCanvas.isKeyDown(524288) || MainCanvas.isKeyDown(256)) {
                    if (itemRank == 1) {
                        itemRank = 0;
                    } else {
                        itemRank = 1;
                    }
                }

                if (!MainCanvas.isKeyDown(confirmOneMask) && !MainCanvas.isKeyDown(512) && !MainCanvas.isKeyDown(32768)) {
                    return;
                }
                // the same item is not put on both shortcuts
                if (itemRank == 0 && tauntCursor != ((Actor2) player.bagItems[itemIndex]).type) {
                    shoutCursor = ((Actor2) player.bagItems[itemIndex]).type;
                } else if (itemRank == 1 && shoutCursor != ((Actor2) player.bagItems[itemIndex]).type) {
                    tauntCursor = ((Actor2) player.bagItems[itemIndex]).type;
                }
                // If the type is already on the other shortcut, nothing is assigned and the screen
                // still returns to the grid.
                setState3(0);
                return;

            default:
                return;
        }
    }

    private void updateSellMenu() {

        // Equipment screen states: 0 bag grid, 1 option list, 2 discard, 3 message, 4 equip, 5
        // equipped slots, 6 return or destroy, 7 message.
        switch (sellState) {
            case 0:
                if (MainCanvas.isKeyDown(1) || MainCanvas.isKeyDown(64)) {
                    if (sellCursor - 4 >= 0) {
                        sellCursor -= 4;
                    }
                    requestScrollReset();
                }
                if (MainCanvas.isKeyDown(2) || MainCanvas.isKeyDown(4096)) {
                    // The grid has four items per row over bagItemsBackup; confirm works only on
                    // indexes below bagCount.
                    if (sellCursor + 4 <= player.bagItemsBackup.length - 1) {
                        sellCursor += 4;
                    }
                    requestScrollReset();
                }
                if (MainCanvas.isKeyDown(524288) || MainCanvas.isKeyDown(256)) {
                    if (sellCursor > 0) {
                        sellCursor--;
                    }
                    requestScrollReset();
                }
                if (MainCanvas.isKeyDown(4) || MainCanvas.isKeyDown(1024)) {
                    if (sellCursor < player.bagItemsBackup.length - 1) {
                        sellCursor++;
                    }
                    requestScrollReset();
                }
                if ((MainCanvas.isKeyDown(confirmOneMask) ||
                		MainCanvas.isKeyDown(512) ||
                		MainCanvas.isKeyDown(32768)) && sellCursor < player.bagCount) {
                    setState4(1);
                }
                if (MainCanvas.isKeyDown(cancelMask)) {
                    detailOpen = false;
                    sellCursor = 0;
                }
                if (MainCanvas.isKeyDown(16)) {
                    setState4(5);
                }
                break;

            case 1:
                if (MainCanvas.isKeyDown(1) || MainCanvas.isKeyDown(64)) {
                    if (opAmount1 > 0) {
                        opAmount1--;
                    } else {
                        opAmount1 = 2;
                    }
                    opAmount1 %= 3;
                }
                if (MainCanvas.isKeyDown(2) || MainCanvas.isKeyDown(4096)) {
                    opAmount1++;
                    opAmount1 %= 3;
                }
                if (MainCanvas.isKeyDown(confirmOneMask) || MainCanvas.isKeyDown(512) || MainCanvas.isKeyDown(32768)) {
                    if (opAmount1 == 2) {
                        setState4(0);
                    }
                    if (opAmount1 == 1) {
                        setState4(2);
                    }
                    // Options: 0 equips, 1 discards, 2 goes back.
                    if (opAmount1 == 0) {
                        setState4(4);
                    }
                }
                if (MainCanvas.isKeyDown(cancelMask)) {
                    setState4(0);
                }
                break;

            case 2:
                if (MainCanvas.isKeyDown(cancelMask)) {
                    setState4(1);
                }
                if (!MainCanvas.isKeyDown(confirmOneMask) && !MainCanvas.isKeyDown(512) && !MainCanvas.isKeyDown(32768)) {
                    break;
                }
                // drop the first item that matches the selected one
                for (int i = 0; i < player.bagCount && player.bagItemsBackup[i] != null; i++) {
                    // Items match on type, quality and name, so an earlier identical item may be
                    // removed instead of the one under the cursor. The scan stops at bagCount or
                    // at the first null entry.
                    if (((Actor2) player.bagItemsBackup[i]).type == ((Actor2) player.bagItemsBackup[sellCursor]).type
                            && player.bagItemsBackup[i].quality == player.bagItemsBackup[sellCursor].quality
                            && player.bagItemsBackup[i].name.equals(player.bagItemsBackup[sellCursor].name)) {
                        player.removeFromBackup(i);
                        updateEquipment(false);
                        break;
                    }
                }
                message = MenuText.returnLabels[0];
                setState4(3);
                break;

            case 3:
                if (MainCanvas.isKeyDown(cancelMask)) {
                    setState4(0);
                }
                if (MainCanvas.isKeyDown(1) || MainCanvas.isKeyDown(64)) {
                    setState4(0);
                }
                if (MainCanvas.isKeyDown(2) || MainCanvas.isKeyDown(4096)) {
                    setState4(0);
                }
                if (!MainCanvas.isKeyDown(confirmOneMask) && !MainCanvas.isKeyDown(512) && !MainCanvas.isKeyDown(32768)) {
                    break;
                }
                setState4(0);
                break;

            case 4: {
                // State 4 runs on the next call without waiting for a key. The item is read before
                // removeFromBackup, so it is still in hand for equipItem.
                Item item = player.bagItemsBackup[sellCursor];
                player.removeFromBackup(sellCursor);
                updateEquipment(false);
                player.equipItem(item);
                // This tests the array length, not bagCount.
                if (player.bagItemsBackup.length > 0) {
                    setState4(0);
                    break;
                }
                setState4(5);
                break;
            }

            case 5:
                if (MainCanvas.isKeyDown(16)) {
                    if (player.bagItemsBackup.length > 0) {
                        setState4(0);
                    } else {
                        setState4(7);
                        message = "\u80cc\u5305\u5185\u65e0\u88c5\u5907";
                    }
                }
                if (MainCanvas.isKeyDown(cancelMask)) {
                    detailOpen = false;
                    sellCursor = 0;
                    setState4(0);
                }

                if (MainCanvas.isKeyDown(1) || MainCanvas.isKeyDown(64)) {
                    // Up cycles through slots 5, 0, 1, 4, 2 and back to 5, and down runs in
                    // reverse. Slot 3 is not in the cycle, so a cursor on 3 stays there.
                    if (buyCursor == 5) {
                        buyCursor = 0;
                    } else if (buyCursor == 0) {
                        buyCursor = 1;
                    } else if (buyCursor == 1) {
                        buyCursor = 4;
                    } else if (buyCursor == 4) {
                        buyCursor = 2;
                    } else if (buyCursor == 2) {
                        buyCursor = 5;
                    }
                    requestScrollReset();
                }
                if (MainCanvas.isKeyDown(2) || MainCanvas.isKeyDown(4096)) {
                    if (buyCursor == 5) {
                        buyCursor = 2;
                    } else if (buyCursor == 2) {
                        buyCursor = 4;
                    } else if (buyCursor == 4) {
                        buyCursor = 1;
                    } else if (buyCursor == 1) {
                        buyCursor = 0;
                    } else if (buyCursor == 0) {
                        buyCursor = 5;
                    }
                    requestScrollReset();
                }

                // Only an occupied slot opens the return-or-destroy choice.
                if ((MainCanvas.isKeyDown(confirmOneMask) || MainCanvas.isKeyDown(512) || MainCanvas.isKeyDown(32768)) && player.equippedItems[buyCursor] != null) {
                    setState4(6);
                }
                break;

            case 6:
                if (MainCanvas.isKeyDown(cancelMask)) {
                    setState4(5);
                }
                if (MainCanvas.isKeyDown(1) || MainCanvas.isKeyDown(64)
                        || MainCanvas.isKeyDown(2) || MainCanvas.isKeyDown(4096)) {
                    sellSlot = sellSlot == 0 ? 1 : 0;
                }

                if (!MainCanvas.isKeyDown(confirmOneMask) && !MainCanvas.isKeyDown(512) && !MainCanvas.isKeyDown(32768)) {
                    break;
                }

                // sellSlot 0 puts the item back in the bag when there is room and otherwise shows
                // the full message. The item is added to the bag before its slot is cleared.
                if (sellSlot == 0) {
                    if (player.bagCount < player.bagCapacity) {
                        player.addItemToBag(player.equippedItems[buyCursor]);
                        player.unequipSlot(buyCursor);
                        updateEquipment(false);
                        setState4(5);
                    } else {
                        setState4(7);
                        message = MenuText.moneyMessages[1];
                    }
                }

                // sellSlot 1 clears the slot without keeping the item.
                if (sellSlot == 1) {
                    player.unequipSlot(buyCursor);
                    setState4(7);
                    updateEquipment(false);
                    message = "\u9500\u6bc1\u6210\u529f";
                }
                break;

            case 7:
                if (MainCanvas.isKeyDown(confirmOneMask) || MainCanvas.isKeyDown(512) || MainCanvas.isKeyDown(32768)) {
                    setState4(5);
                }
                if (MainCanvas.isKeyDown(cancelMask)) {
                    setState4(5);
                }
                break;

            default:
                break;
        }
        MainCanvas.clearKeys();
    }

    private void updateScroll() {
        if (MainCanvas.isKeyDown(2) || MainCanvas.isKeyDown(4096)) {
            // listCursor is a byte, so this bound holds only while taskCount is at most 128.
            if (listCursor < player.taskCount - 1) {
                listCursor++;
            }
            requestScrollReset();
        }

        if (MainCanvas.isKeyDown(1) || MainCanvas.isKeyDown(64)) {
            if (listCursor > 0) {
                listCursor--;
            }
            requestScrollReset();
        }

        if (MainCanvas.isKeyDown(cancelMask)) {
            detailOpen = false;
        }
    }

    private void resetScroll() {
        listCursor = 0;
    }
}
