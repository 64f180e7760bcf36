/*
 * Runs each unit's turn in a board game with up to four units, each unit's state kept in one
 * 30-byte row of unitStates. Rows are read and written through the STAT_ offsets, with big-endian
 * helpers for the two- and four-byte fields. tickUnit walks a unit cell by cell around a 40-cell
 * ring and picks sprite animations through moveUnit, and computeDrawPos and paintUnit draw the
 * unit between cells. performAction sends idle units' input to the menu for the player faction, or
 * to LoadThread and pendingAction for the computer faction. decideOrder and its helpers plan the
 * computer's moves by trying board changes, scoring them with computeValue and undoing them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Battle {
    // ── Constants ──────────────────────────────────────────────
    public static final int STAT_FACTION       = 0;
    public static final int STAT_MODE          = 1;
    public static final int STAT_COMMAND       = 2;
    public static final int STAT_POS           = 3;
    public static final int STAT_DEST          = 4;
    public static final int STAT_HOP           = 5;
    public static final int STAT_DELAY         = 6;
    public static final int STAT_FACING        = 7;
    public static final int STAT_STATE         = 8;
    public static final int STAT_TICK          = 9;
    public static final int STAT_STEP          = 13;
    public static final int STAT_FUNDS         = 17;
    public static final int STAT_PLANVAL       = 19;
    public static final int STAT_BASEFUNDS     = 21;
    public static final int STAT_SUPPLY        = 22;
    public static final int STAT_WAGE          = 23;
    public static final int STAT_ORDERS        = 24;
    public static final int STAT_FRAMES        = 26;
    public static final int STAT_FLAGS         = 27;
    public static final int STAT_ALLOY         = 28;

    /**
     * Sizes unitStates, countBuffer and timers. findBestTarget clears exactly four counters, so
     * owner values read from the board must stay below this.
     */
    public static final int MAX_UNITS          = 4;

    public static final byte FACTION_PLAYER    = 0;
    public static final byte FACTION_COMPUTER  = 1;

    /**
     * Length of the animation most recently chosen by moveUnit, shared by every unit. tickUnit
     * caps STAT_STEP at this value and computeDrawPos divides by it to interpolate, so it must be
     * positive.
     */
    public static int maxStep = 400;
    /**
     * Indexed first by a unit's STAT_FRAMES value and then by animation slot. moveUnit uses slots
     * 0-4 for cells up to 19 and slots 5-9 for cells above 19.
     */
    public static TileGrid[][] frameSets;
    public static AnimatedSprite[] units = null;
    /**
     * planUnit lets an accepted plan of a computer-faction unit through only while this is 0, and
     * advances it by one modulo 3 when it does.
     */
    public static int turnCounter = 0;
    /**
     * Indexed by a two-bit supply field of 0 to 2. computeValue uses baseCosts and bonusCosts as
     * weights for full and nearly full columns. scaleTable is in 1024ths, so 921, 1024 and 1126
     * scale funds by about 0.9, 1.0 and 1.1.
     */
    public static final short[] baseCosts = { 1200, 1000, 800 };
    public static final short[] bonusCosts = { 100, 40, 20 };
    public static final int[] scaleTable = { 921, 1024, 1126 };

    // ── Unit state ──────────────────────────────────────────────────
    public static byte[][] unitStates = new byte[MAX_UNITS][30];

    /* Per-owner cell counters used while scanning a column */
    private static byte[] countBuffer = new byte[MAX_UNITS];

    /**
     * While non-null, performAction returns order 13 for a computer-faction unit and does nothing
     * else.
     */
    public static Thread worker = null;

    public static short[] timers = new short[MAX_UNITS];
    public static byte[] buffer = new byte[40];
    /**
     * Order waiting for a computer-faction unit, with -1 meaning none. performAction consumes it,
     * and tickUnit on arrival and resetUnit for computer units clear it.
     */
    public static byte pendingAction = -1;
    /**
     * Output of computeDrawPos, read straight afterwards by paintUnit.
     */
    public static int drawX, drawY;

    /**
     * Switch the unit's sprite to the given animation of its frame set.
     */
    public static final void moveUnit(byte unit, int slot) {
        // Cells above 19 shift the slot into the second half of the frame set, and cells 10 to 29
        // mirror the sprite. For example, cell 25 with slot 1 plays frame 6 mirrored, cell 35
        // plays frame 6 unmirrored, and cell 5 plays frame 1 unmirrored.
        int orientation;
        byte pos = unitStates[unit][STAT_POS];
        if(pos > 19) 
                slot += 5;
        orientation = 1;
        if(pos > 9 && pos < 30)
                orientation = -1;
        units[unit].setSource(frameSets[getStat(unit, STAT_FRAMES)][slot], orientation, true);
        // Step counters are measured against this animation's length from now on, for every unit.
        maxStep = units[unit].cursor.totalLength;
    }

    /**
     * Initialize a unit's combat state with the given faction.
     */
    public static final void initUnit(byte unit, byte profile, byte baseStats) {
        // Clears position, destination, mode, funds and alloy, and sets both order slots to -1,
        // which setSlot treats as empty.
        byte[] stats = unitStates[unit];
        stats[STAT_FACTION] = profile;
        stats[STAT_MODE] = 0;
        stats[STAT_DEST] = 0;
        stats[STAT_POS] = 0;
        stats[STAT_ORDERS + 1] = -1;
        stats[STAT_ORDERS] = -1;
        BigEndianBytes.writeShort(stats, STAT_FUNDS, (short)0);
        BigEndianBytes.writeShort(stats, STAT_ALLOY, (short)0);
        // baseStats is clamped to 1..100 before being stored as STAT_BASEFUNDS. computeValue's
        // random noise shrinks to nothing at 100, and chooseAction switches strategy at 60.
        if(baseStats < 1) 
                baseStats = 1;
        if(baseStats > 100) 
                baseStats = 100;
        stats[STAT_BASEFUNDS] = baseStats;
        // Packs three random values of 0 to 2 into STAT_SUPPLY: bits 0-1, 2-3 and 4-5.
        // computeValue reads bits 0-1 and sumDamage reads bits 4-5. The first value, srcType, also
        // chooses the wage below.
        byte srcType = (byte)RecordStoreUtil.nextRandom(3);
        stats[STAT_SUPPLY] = (byte)(srcType << 0);
        stats[STAT_SUPPLY] |= (byte)(RecordStoreUtil.nextRandom(3) << 2);
        stats[STAT_SUPPLY] |= (byte)(RecordStoreUtil.nextRandom(3) << 4);
        // The wage is 200 for type 0, 100 or 106 for type 1 (106 when the random draw is even),
        // and 50 for type 2. A wage of 200 is stored as the byte -56, and accessStat reads it back
        // as 200.
        switch(srcType) {
            case 0:
                stats[STAT_WAGE] = (byte)200;
                break;
            case 1:
                stats[STAT_WAGE] = (byte)100;
                if((RecordStoreUtil.nextRandom(100) & 0x01) == 0)
                        stats[STAT_WAGE] = (byte)(256 - 150);
                break;
            case 2:
                stats[STAT_WAGE] = (byte)50;
                break;
        }
    }

    /**
     * Assign the skill identifier to an upgrade slot on the unit.
     */
    public static final boolean setSlot(byte unit, byte slot, byte skillId) {
        byte[] stats = unitStates[unit];
        boolean assigned = false;
        // slot 0 or 1 selects STAT_ORDERS or the byte after it. A filled slot, meaning one holding
        // a non-negative id, is left alone and false is returned.
        if(stats[STAT_ORDERS + slot] < 0) {
            stats[STAT_ORDERS + slot] = skillId;
            assigned = true;
        }
        return assigned;
    }

    /**
     * Clear the skill identifier from an upgrade slot on the unit.
     */
    public static final boolean clearSlot(byte unit, byte slot, byte skillId) {
        byte[] stats = unitStates[unit];
        boolean cleared = false;
        // The slot is emptied only if it still holds this very id, so clearing a skill that was
        // already replaced leaves the new one in place.
        if(stats[STAT_ORDERS + slot] == skillId) {
            stats[STAT_ORDERS + slot] = -1;
            cleared = true;
        }
        return cleared;
    }

    /**
     * Get combat statistic.
     */
    public static final int getStat(byte unit, int stat) {
        // Passing -1 with update false makes accessStat only read. Most stats come back as signed
        // bytes, while the two-byte stats and the unsigned wage are widened there.
        return accessStat(unitStates[unit], stat, -1, false);
    }

    /**
     * Set combat statistic.
     */
    public static final int updateStat(byte unit, int stat, int value) {
        return accessStat(unitStates[unit], stat, value, true);
    }

    /**
     * Access (get or set) a combat statistic on a unit state array.
     */
    private static int accessStat(byte[] stats, int stat,
                                      int value, boolean update) {
        // The raw byte is read or written first, and the switch then overrides the result for
        // wider or unsigned fields. On a two-byte update, writeShort overwrites the byte written
        // here, and the result becomes whatever writeShort returns.
        int result = stats[stat];
        if(update) {
            result = value;
            stats[stat] = (byte)value;
        }
        switch(stat) {
            case STAT_FUNDS:
            case STAT_PLANVAL:
            case STAT_ALLOY:
                // Two-byte values
                if(update)
                    result = BigEndianBytes.writeShort(stats, stat, (short)value);
                else
                    result = BigEndianBytes.readShort(stats, stat);
                break;
            // On read, a stored byte of -56 becomes 256 - 56 = 200, so wages from 128 to 255 come
            // back as positive values.
            case STAT_WAGE:
                if(update)
                    stats[stat] = (byte)value;
                else {
                    // Stored as a signed byte; read it back as unsigned.
                    if(result < 0)
                        result = 256 + result;
                }
                break;
        }
        return result;
    }

    /**
     * Set the activity mode.
     */
    public static final void setMode(byte unit, byte mode) {
        byte[] stats = unitStates[unit];
        // Any mode other than 1 clears STAT_DELAY, while mode 1 keeps it. Mode 1 also makes
        // paintUnit draw an overlay and decideOrder consult chooseAction, and isBalanced skips
        // units in mode 2.
        if(mode != 1) {
            stats[STAT_DELAY] = 0;
        }
        stats[STAT_MODE] = mode;
    }

    /**
     * Advance one node along a multi-hop path.
     */
    public static final void advanceUnit(byte unit) {
        byte[] stats = unitStates[unit];
        // Restarting the step counter makes computeDrawPos and tickUnit measure the next segment
        // from zero.
        BigEndianBytes.writeInt(stats, STAT_STEP, 0);
        byte savedFrom = stats[STAT_POS];
        byte savedTo = stats[STAT_DEST];
        /* Pick the animation for the reached cell */
        stats[STAT_POS] = savedTo;
        // POS is set to the reached cell only for this call, so moveUnit picks the frame half and
        // mirroring of that cell. It is restored just long enough to compare old and new cells.
        moveUnit(unit, 1);
        stats[STAT_POS] = savedFrom;
        boolean justArrived = savedFrom != savedTo;
        stats[STAT_POS] = savedTo;
        // Worked example: setWaitTurns(3) on cell 38. The first call only starts the walk (DEST
        // 39, hops 2). Later calls reach 39 (DEST 0, hops 1), then 0 (bonus paid, DEST 1, hops 0).
        // tickUnit's arrival branch then sets POS to 1, three cells ahead modulo 40.
        if(stats[STAT_HOP] > 0) {
            /* Continue advancing to next hop */
            stats[STAT_HOP]--;
            stats[STAT_DEST] = (byte)((savedTo + 1) % 40);
            /* Collect event money when entering origin cell. */
            if(justArrived && savedTo == 0) {
                short bonus = (short)MenuScreen.choices[4][MenuScreen.selected[4]];
                if(bonus > 0) {
                    /* Add event money to the unit's balance */
                    addPoints(unit, bonus);
                    /* Show message */
                    TextTable.formatArgs[0] = GameTables.formatNumber(bonus, true);
                    String msg = TextTable.getFormattedText(57, TextTable.formatArgs);
                    GameState.showMessage(msg, 10000, 14286848, TextPainter.fontDefault, true);
                    /* Clean formatting entry */
                    TextTable.formatArgs[0] = null;
                    GameState.setCoins(bonus, true, 0);
                }
            }
        } else if(stats[STAT_HOP] < 0) {
            /* Step backwards, wrapping around the board */
            stats[STAT_HOP]++;
            stats[STAT_DEST]--;
            if(stats[STAT_DEST] < 0)
                stats[STAT_DEST] = 39;
        }
    }

    /**
     * Set the destination board cell.
     */
    public static final void setTargetTile(byte unit, byte cell) {
        // Making POS equal to DEST with no hops is the state tickUnit treats as standing, so the
        // unit appears at the cell at once and does not walk.
        byte[] stats = unitStates[unit];
        stats[STAT_POS] = cell;
        stats[STAT_DEST] = cell;
        stats[STAT_HOP] = 0;
    }

    /**
     * Set the number of hops to travel.
     */
    public static final void setWaitTurns(byte unit, byte turns) {
        // A positive count starts the start animation (slot 0) and sets flag 0x40, which makes
        // tickUnit play slot 3 after the last hop. Zero or negative counts only store the count.
        unitStates[unit][STAT_HOP] = turns;
        if(turns > 0) {
            moveUnit(unit, 0);
            unitStates[unit][STAT_FLAGS] |= 0x40;
        }
    }

    /**
     * Add funds to a unit's wallet, clamped to an overflow cap.
     */
    public static final void addPoints(int unit, short amount) {
        byte[] stats = unitStates[unit];
        // The sum is taken in int so that it can be capped. For example, 32000 + 1000 is stored as
        // 32767. There is no lower bound, so negative amounts can drive funds below zero, the case
        // decideOrder handles through assignTroops.
        int total = BigEndianBytes.readShort(stats, STAT_FUNDS) + amount;
        if(total > 32767) total = 32767;  // overflow cap
        BigEndianBytes.writeShort(stats, STAT_FUNDS, (short)total);
    }

    /**
     * Synchronise the wallet and alloy fields of a unit, clamping both to
     * an overflow cap and back-filling the alloy from the wallet when stale.
     */
    public static final void syncStats(int unit) {
        byte[] stats = unitStates[unit];
        short funds = BigEndianBytes.readShort(stats, STAT_FUNDS);
        short alloy = BigEndianBytes.readShort(stats, STAT_ALLOY);
        if(funds > 32767) funds = 32767;  // overflow cap
        if(alloy > 32767) alloy = 32767;
        // Whenever the two fields differ, alloy is overwritten with funds, so after this call
        // alloy equals funds.
        if(alloy != funds)
            BigEndianBytes.writeShort(stats, STAT_ALLOY, funds);
    }

    /**
     * Set the facing direction.
     */
    public static final void setFacing(byte unit, byte facing) {
        byte[] stats = unitStates[unit];
        stats[STAT_FACING] = facing;
        // STAT_STATE counts facing changes made while the command is neither 0 nor 1. decideOrder
        // uses a positive count to try evaluateMove, and resetUnit sets it back to 0.
        if(stats[STAT_COMMAND] != 0 &&
                stats[STAT_COMMAND] != 1)
            stats[STAT_STATE]++;
    }

    /**
     * Set or clear the active flag.
     */
    public static final void setActive(byte unit, boolean active) {
        byte[] stats = unitStates[unit];
        // Bit 0 is the active flag. decideOrder checks it to choose between chooseAction and order
        // 7. The mask 0xfe clears only this bit.
        if(active)
            stats[STAT_FLAGS] |= 0x01;
        else
            stats[STAT_FLAGS] &= 0xfe;
    }

    /**
     * Roll a random outcome with the given permille probability.
     */
    public static final boolean rollChance(short permille) {
        boolean hit = false;
        int jackpot;
        // A negative permille returns false without drawing a number. Otherwise it hits when the
        // draw from nextRandom(1000) is at most permille, so 250 hits on draws 0 to 250.
        if(permille >= 0) {
            jackpot = RecordStoreUtil.nextRandom(1000);
            hit = jackpot <= permille;
        }
        return hit;
    }

    /**
     * Choose a combat action for the given unit.
     */
    public static final byte chooseAction(byte unit) {
        // The default order is 3. reload is true when either order slot holds a skill. Units with
        // base funds below 60 choose 9 when reloading, or otherwise 8 on about half the draws when
        // funds exceed 50.
        byte action = 3;
        boolean skip = getStat(unit, STAT_ORDERS) > -1;
        boolean reload = skip ||
                (getStat(unit,STAT_ORDERS + 1) > -1);
        short funds = (short)getStat(unit, STAT_FUNDS);
        if(getStat(unit,STAT_BASEFUNDS) < 60) {
            if(reload)
                action = 9;
            else if(funds > 50 && RecordStoreUtil.nextRandom(100) < 50)
                action = 8;
        } else {
            // Counts occupied cells among the first 22 entries of cellOrder. With two players the
            // draw is nextRandom(11 / 2) = nextRandom(5), so a crowded board makes acting more
            // likely.
            int pilots = 0;
            int i;
            for(i = 0; i < 22; i++) {
                if(BuildingData.readSlot(Board.cellOrder[i], 1) != 0)
                    pilots++;
            }
            if(RecordStoreUtil.nextRandom(11 / GameState.playerCountField) < pilots) {
                // Acting means order 8 when funds left after the wage exceed 200 plus a random
                // margin drawn from nextRandom(100). Otherwise the result is 9 when a slot is
                // filled, or 3 is kept.
                if(funds - getStat(unit, STAT_WAGE) >
                        RecordStoreUtil.nextRandom(100) + 200)
                    action = 8;
                else {
                    if(reload)
                        action = 9;
                }
            }
        }
        return action;
    }

    /**
     * Evaluate adding a pilot to a board unit.
     */
    public static final byte evaluateMove(byte unit, byte slot, short wage) {
        // A negative wage means the slot's current price (field 3) is offered and turns off the
        // overbid check below. The trial runs only if the wage fits within funds minus STAT_WAGE,
        // so that wage stays in reserve.
        byte action = 6;
        boolean predict = true;
        short current = (short)BuildingData.readSlot(slot, 3);
        if(wage < 0) {
            wage = current;
            predict = false;
        }
        if(wage <= getStat(unit,STAT_FUNDS) -
                getStat(unit,STAT_WAGE)) {
            // STAT_PLANVAL is the baseline set by resetUnit and decideOrder. It must be non-zero
            // here, because it is the divisor of the ratio below.
            short oldValue = (short)getStat(unit,STAT_PLANVAL);
            BuildingData.activate(slot, unit, wage);
            short value = getValueFor(unit, unit, false);
            // newValue is the new value divided by the baseline, in 1024ths. valFactor maps it to
            // a permille chance: 1000 plus 600 times the relative change. For example, value 900
            // against 1000 gives 921 and 1000 + (-61800 >> 10) = 939.
            short newValue = (short)(
                    (((long)value << 10) / oldValue));
            short valFactor = (short)
                    (1000 + (short)(((long)600 * (newValue - 1024)) >> 10));
            // After scoring, the wage is credited with addPoints and the slot's target is set to
            // -1.
            addPoints(unit,wage);
            BuildingData.setTarget(slot, (byte)-1);
            // Any gain accepts outright, and a loss still accepts with probability valFactor.
            if(newValue >= 1024 || rollChance(valFactor))
                action = 0;
            // When the offer exceeds the current price, acceptance is withdrawn with a chance that
            // grows with the excess. For example, current 100 and wage 140 withdraws when
            // nextRandom(150) < 40.
            if(predict && wage > current && RecordStoreUtil.nextRandom(current +
                            (current >> 1)) <
                            wage - current)
                action = 6;
        }
        return action;
    }

    /**
     * Return true if spare funds can be added to the value.
     */
    public static final boolean hasSpareStrength(byte unit) {
        // Keeps a quarter of funds in reserve, and scratch mode skips LevelScreen.syncTargets. The
        // result is true when at least one upgrade found a positive price rise.
        int spend = planAttack(unit,
                (short)(getStat(unit,STAT_FUNDS) >> 2),
                false, true);
        if(spend > 0)
            return true;
        return false;
    }

    /**
     * Report the attack strength.
     */
    public static final short getPower(byte unit, boolean initiate) {
        // Keeps the wage in reserve and syncs targets. The returned total price of all upgrades
        // feeds computeValue as the opposition term.
        return planAttack(unit,
                (short)getStat(unit,STAT_WAGE),
                initiate, false);
    }

    /**
     * Plan attack.
     */
    public static final short planAttack(byte unit,
                                          short cut, 
                                          boolean initiate,
                                          boolean scratch) {
        // A trade requested by initiate is applied before planning and reverted at the end, so the
        // plan is measured as if the trade had happened.
        if(initiate)
            BattleField.applyTrade();
        LevelScreen.openLevel(unit, (byte)0, false);
        short result = 0;
        /* Repeatedly apply the single upgrade with the largest gain. */
        for(byte attempt = 1; attempt > 0; ) {
            attempt = 0;
            short spend = 0;
            byte column = -1;
            byte location = -1;
            for(byte line = 0; line < 8; line++) {
                byte region = Board.packCell(line, 0);
                int options = BuildingData.queryState(Board.cellOrder[region],
                        (byte)1);
                /* Stop once the remaining funds fall short */
                if(getStat(unit,STAT_FUNDS) < cut + ((line >> 1) + 1) * 50)
                    break;
                // Only columns whose first cell belongs to the unit and whose whole group is owned
                // qualify, and a column with any cell marked 2 is skipped.
                if(BuildingData.readSlot(Board.cellOrder[region], 2) == unit &&
                        BuildingData.isGroupOwned(
                        Board.cellOrder[region])) {
                    int avoid = 0;
                    for(int segment = 0; segment < options; segment++) {
                        int marker = BuildingData.readSlot(
                                Board.cellOrder[region + segment], 1);
                        if(marker == 2) {
                            avoid = 1;
                            break;
                        }
                    }
                    if(avoid != 0)
                        continue;
                    // minLevel is the lowest level (field 5) in the column, capped at one below
                    // menu option 1. Only cells at this level are offered, so levels inside a
                    // column rise evenly.
                    int criterion = MenuScreen.choices[1][MenuScreen.selected[1]];
                    int minLevel = criterion - 1;
                    for(byte li = 0; li < options; li++) {
                        int quality =
                                BuildingData.readSlot(Board.cellOrder[region + li], 5);
                        if(quality < minLevel) {
                            minLevel = quality;
                        }
                    }
                    int factor = 1;
                    // When menu option 7 is 1, upgrades below the cap need difficulty above 0, and
                    // upgrades at the cap need viewStyle above 0. Otherwise factor 0 rejects them.
                    if(MenuScreen.choices[7][MenuScreen.selected[7]] == 1)
                            factor = (minLevel < criterion - 1 && GameState.difficulty > 0) ||
                                    (minLevel == criterion - 1 && GameState.viewStyle > 0) ?
                                            1 : 0;
                    for(byte li = 0; li < options; li++) {
                        if(BuildingData.readSlot(
                                Board.cellOrder[region + li], 5) == minLevel) {
                            // A unit with base funds of exactly 25 never takes the last level
                            // below the cap.
                            if(getStat(unit,STAT_BASEFUNDS) == 25 &&
                                    minLevel == criterion - 1)
                                continue;
                            // A cell's price is offset times cost, divided by 3262, computed in
                            // long so the product cannot overflow int. The rise is measured by
                            // raising the level, repricing, and lowering it again.
                            short originalPrice = (short)(
                                    ((long)OffsetTable.offsets[
                                            Board.cellOrder[region + li]] *
                                            BuildingData.computeCost(
                                                    Board.cellOrder[region + li], -1) /
                                            3262));
                            short increasedPrice;
                            LevelScreen.adjustValue(
                                    line,
                                    li,
                                    +1);
                            increasedPrice = (short)((((long)OffsetTable.offsets[
                                    Board.cellOrder[region + li]] *
                                    BuildingData.computeCost(
                                            Board.cellOrder[region + li], -1)) /
                                    3262) -
                                    originalPrice);
                            LevelScreen.adjustValue(
                                    line,
                                    li,
                                    -1);
                            // Only a strictly larger rise replaces the best, so on ties the first
                            // cell scanned wins.
                            if(factor == 0 || increasedPrice <= spend)
                                    continue;
                            /* Remember the largest gain */
                            spend = increasedPrice;
                            column = line;
                            location = li;
                        }
                    }
                }
            }
            if(column > -1) {
                /* Apply */
                attempt = 1;
                LevelScreen.adjustValue(column, location, +1);
                result += spend;
            }
        }
        if(!scratch)
                LevelScreen.syncTargets();
        if(initiate)
            BattleField.revertTrade();
        return result;
    }

    /**
     * Estimate total damage.
     */
    public static final short sumDamage(byte unit, byte propPlayer,
                                         boolean equip,
                                         boolean initiate) {
        // Adds up the worth of propPlayer's cells in the eight columns, in the same fixed-point
        // units computeValue adds them in. A trade requested by initiate is applied only for the
        // duration of the sum.
        short result = 0;
        if(initiate)
            BattleField.applyTrade();
        
        /* Count occupied cells */
        int actives = 0;
        // actives counts occupied cells among the first 22. While fewer than 5 are occupied, every
        // counted cell earns an extra bonus below.
        for(int segment = 0; segment < 22; segment++) {
            if(BuildingData.readSlot(Board.cellOrder[segment], 1) != 0)
                    actives++;
        }
        /* Sum damage */
        for(int line = 0; line < 8; line++) {
            byte region = Board.packCell(line, 0);
            int options = BuildingData.queryState(
                    Board.cellOrder[region], (byte)1);
            if(line == 8)
                line++;
            int owned = 0;
            /* Count the player's cells */
            for(int marker = 0; marker < options; marker++) {
                byte cell = Board.cellOrder[region + marker];
                if(BuildingData.readSlot(cell, 2) == propPlayer &&
                        BuildingData.readSlot(cell, 1) != 2)
                        owned++;
            }
            // Columns where propPlayer holds no cell outside marker 2 add nothing.
            if(owned == 0)
                    continue;
            for(int target = 0; target < options; target++) {
                byte cell = Board.cellOrder[region + target];
                if(BuildingData.readSlot(cell, 2) == propPlayer &&
                        BuildingData.readSlot(cell, 1) != 2) {
                    short offset = OffsetTable.offsets[cell];
                    int prize;
                    if(line < 8) {
                        // Cost is shifted up by 10 bits and the product with the offset is shifted
                        // down by 20, giving cost times offset divided by 1024. For example, cost
                        // 200 at offset 512 adds 100.
                        prize = BuildingData.computeCost(cell, -1) << 10;
                    } else if(line < 10) {
                        prize = 25 << owned - 11;
                    } else {
                        prize = 51200;
                    }
                    short subtotal = (short)(result +
                            (short)(((long)prize * offset) >> 20));
                    // The early-board bonus is half of bonusCosts, chosen by supply bits 4-5, when
                    // equip is set, and a flat 75 otherwise.
                    if(line < 8 && actives < 5) {
                        if(equip)
                            subtotal += bonusCosts[(getStat(unit,STAT_SUPPLY) >> 4) &
                                                 0x03] >> 1;
                        else
                            subtotal += 75;
                    }
                    // Field 3, the slot's price, is added as well, at half weight when equip is
                    // set.
                    int alloc = BuildingData.readSlot(cell, 3);
                    if(equip)
                        alloc >>= 1;
                    result = (short)(subtotal + alloc);
                }
            }
        }
        if(initiate)
            BattleField.revertTrade();
        return result;
    }

    /**
     * Get the current value.
     */
    public static final short getValue(byte unit, 
                                        boolean initiate) {
        return computeValue(unit, unit, false, initiate);
    }

    /**
     * Estimate the value of a unit by a stakeholder.
     */
    public static final short getValueFor(byte propBoss, byte propPlayer,
                                           boolean examine) {
        return computeValue(propBoss, propPlayer, true, examine);
    }

    /**
     * Compute the battle value.
     */
    public static final short computeValue(byte propBoss, byte propPlayer,
                                            boolean equip,
                                            boolean initiate) {
        // Sums a share of total funds, column-ownership weights, sumDamage and getPower for
        // propPlayer, as judged by propBoss. equip brings in the boss's wage, supply scaling and
        // random noise. The result is at least 1, so callers can divide by it.
        if(initiate)
            BattleField.applyTrade();
        byte supply = (byte)((getStat(propBoss,STAT_SUPPLY) >> 0) &
                0x03);
        int funds = getStat(propPlayer,STAT_FUNDS);
        // With equip, the boss's wage is deducted first, and the rest is scaled by scaleTable:
        // 921, 1024 or 1126 over 1024.
        if(equip)
            funds = (int)(((long)(funds - getStat(propBoss,STAT_WAGE)) *
                    scaleTable[supply]) >> 10);
        // Share of the total funds
        int total = 0;
        for(byte x = 0; x < GameState.playerCountField; x++)
            total += getStat(x,STAT_FUNDS);
        int building = 2000 * funds / total;
        // Sum up columns
        for(byte line = 0; line < 8; line++) {
            byte region = Board.packCell(line, 0);
            int clusters = BuildingData.queryState(
                    Board.cellOrder[region], (byte)1);
            int owned = 0;
            for(int segment = 0; segment < clusters; segment++) {
                if(BuildingData.readSlot(Board.cellOrder[region + segment], 2) ==
                        propPlayer)
                        owned++;
            }
            short factor = 0;
            // A fully owned column adds 1000, or baseCosts[supply] with equip. A column missing
            // one cell adds 200, or bonusCosts[supply]. Any other column adds nothing.
            switch(clusters - owned) {
                case 0:
                    factor = 1 * 1000;
                    if(equip)
                        factor = (short)(baseCosts[supply]);
                    break;
                case 1:
                    factor = 200;
                    if(equip)
                        factor = bonusCosts[supply];
                    break;
            }
            building += factor;
        }
        short opposition = getPower(propPlayer, false);
        // Combine concerns
        short money = (short)(sumDamage(propBoss, propPlayer, equip, false) +
                (short)(building + opposition));
        if(equip && getStat(propBoss,STAT_BASEFUNDS) < 100) {
            // Random noise, wider for lower base funds
            long variance = (long)(money / 5);
            if(variance > baseCosts[2] >> 1)
                variance = (long)(baseCosts[2] >> 1);
            money += variance * (RecordStoreUtil.nextRandom(
                    (100 - getStat(propBoss,STAT_BASEFUNDS)) << 1) -
                    (100 - getStat(propBoss,STAT_BASEFUNDS))) /
                    100;
        }
        if(initiate)
            BattleField.revertTrade();
        // The floor of 1 keeps ratios in evaluateMove and isBalanced from dividing by zero or
        // flipping sign.
        if(money < 1)
                money = 1;
        return money;
    }

    /**
     * Release cells until the funds are no longer negative.
     */
    public static final boolean assignTroops(byte unit) {
        // Frees up money until funds are not negative. Each round first releases the cheapest cell
        // of a column without levels (pass 0). If pass 0 finds none, it lowers the cheapest top
        // level of a leveled column (pass 1). When neither is possible, targets are synced and
        // false is returned.
        boolean rollback = false;
        LevelScreen.openLevel(unit, (byte)0, false);
        // target 0 keeps the loop running even with non-negative funds. It is set only when menu
        // option 7 is 1 and difficulty or viewStyle is below 0.
        int target = 1;
        if(MenuScreen.choices[7][MenuScreen.selected[7]] == 1)
                target = (GameState.difficulty > -1 &&
                        GameState.viewStyle > -1 ? 1 : 0);
        for(;!rollback &&
                (getStat(unit, STAT_FUNDS) < 0 ||
                target == 0);) {
            int bestValue = Integer.MAX_VALUE;
            byte bestColumn = -1;
            byte bestLocation = -1;
            for(int pass = 0; pass < 2; pass++) {
                // Columns 0-8 and 10 are scanned, with 9 skipped. Only columns below 8 whose first
                // cell and whole group belong to the unit count as local.
                for(byte line = 0; line < 11; line++) {
                    if(line == 9)
                            line++;
                    byte region = Board.packCell(line, 0);
                    int options = BuildingData.queryState(
                            Board.cellOrder[region], (byte)1);
                    boolean local = (line < 8 &&
                            BuildingData.readSlot(Board.cellOrder[region], 2) ==
                                    unit &&
                                    BuildingData.isGroupOwned(
                                            Board.cellOrder[region]));
                    // comparison holds the highest level in a local column and is 0 elsewhere.
                    // Pass 0 scans only columns at level 0 or below, and pass 1 only leveled ones.
                    int comparison = 0;
                    if(local) {
                        for(int segment = 0; segment < options; segment++) {
                            int marker = BuildingData.readSlot(
                                    Board.cellOrder[region + segment], 5);
                            if(comparison < marker)
                                comparison = marker;
                        }
                    }
                    for(byte segment = 0;
                            segment < options &&
                            (pass == 0 ? comparison <= 0 :
                                comparison != 0); segment++) {
                        byte marker = Board.cellOrder[region + segment];
                        int amount = Integer.MAX_VALUE;
                        boolean foreign = BuildingData.readSlot(marker, 2) != unit;
                        if(pass == 0) {
                            // Pass 0 considers only the unit's own cells that are not marked 2.
                            if(foreign ||
                                    (BuildingData.readSlot(marker, 1) == 2))
                                    continue;
                            switch(BuildingData.categoryOf(
                                    marker)) {
                                case 2: {
                                    // For category 2, share = 25 << (countGroupA - 1), so a count
                                    // of 3 gives 100. The cell counts in full and each other
                                    // unmarked cell in the column at half, all at this cell's
                                    // offset. Three unmarked cells give 200 times the offset.
                                    int share = 25 << BuildingData.countGroupA(unit) - 1;
                                    amount = 0;
                                    for(byte others = 0;
                                            others < options; others++) {
                                        byte thing = Board.cellOrder[region + others];
                                        if(others == segment) {
                                            amount += share *
                                                    OffsetTable.offsets[marker];
                                        } else {
                                            if(BuildingData.readSlot(thing, 1) != 2)
                                                    amount += share *
                                                    OffsetTable.offsets[marker] >>
                                                    1;
                                        }
                                    }
                                    break;
                                }
                                case 4:
                                    amount = (25) *
                                            OffsetTable.offsets[marker];
                                    break;
                                case 5:
                                    // For category 5, field 6 is doubled in a local column and
                                    // scaled by the offset. For category 4, the cost is 25 times
                                    // the offset. Other categories keep Integer.MAX_VALUE and
                                    // cannot be chosen.
                                    amount = BuildingData.readSlot(marker, 6);
                                    if(local)
                                        amount <<= 1;
                                    amount *=
                                            OffsetTable.offsets[marker];
                                    break;
                            }
                        } else {
                            // Pass 1 prices a level by the cost drop from weight to weight - 1,
                            // times the offset. Only the unit's cells at the column's top level
                            // qualify.
                            int weight = BuildingData.readSlot(marker, 5);
                            boolean valid =
                                    !foreign &&
                                    line < 8 &&
                                    weight >= comparison;
                            if(!valid)
                                    continue;
                            amount =
                                    (BuildingData.computeCost(marker, weight) -
                                            BuildingData.computeCost(marker,
                                                    weight - 1)) *
                                                    OffsetTable.offsets[marker];
                        }
                        if(amount < bestValue) {
                            bestValue = amount;
                            bestColumn = line;
                            bestLocation = segment;
                        }
                    }
                }
                // Releasing a cell ends the round at once, so pass 1 runs only when pass 0 found
                // nothing. A level drop re-evaluates target for menu option 7.
                if(bestColumn > -1) {
                    if(pass == 0) {
                        LevelScreen.toggleSlot(bestColumn, bestLocation, false);
                            break;
                    } else {
                        LevelScreen.adjustValue(bestColumn, bestLocation, -1);
                            if(MenuScreen.choices[7][MenuScreen.selected[7]] == 1)
                                        target = (GameState.difficulty > -1 &&
                                            GameState.viewStyle > -1 ? 1 : 0);
                    }
                } else {
                    if(pass == 1)
                            rollback = true;
                }
            }
        }
        if(rollback)
            LevelScreen.syncTargets();
        if(rollback)
                return false;
        return true;
    }

    /**
     * Attempt to raise the value by releasing inactive cells.
     */
    public static final boolean boostAttack(byte unit) {
        // Greedy loop: each of the unit's cells marked 2 is switched by adjustIncome for a trial,
        // the value is measured, and the switch is undone. The best value strictly above the plan
        // value is kept for good and becomes STAT_PLANVAL, and the loop repeats until nothing
        // improves.
        short minFunds = (short)getStat(unit,STAT_WAGE);
        boolean result = false;
        short oldValue;
        oldValue = (short)getStat(unit,STAT_PLANVAL);
        // bestColumn starts at 1 only so that the first round runs, and each round resets it to
        // -1.
        byte bestColumn = 1;
        short bestValue;
        while(bestColumn > -1) {
            bestValue = oldValue;
            bestColumn = -1;
            byte bestLocation = -1;
            for(byte line = 0; line < 11; line++) {
                byte region = Board.packCell(line, 0);
                int options = BuildingData.queryState(Board.cellOrder[region],
                        (byte)1);
                for(byte marker = 0; marker < options;
                        marker++) {
                    if(BuildingData.readSlot(Board.cellOrder[region + marker], 2) == unit &&
                            BuildingData.readSlot(Board.cellOrder[region + marker], 1) == 2) {
                        BuildingData.adjustIncome(Board.cellOrder[region +
                                                                  marker], false, true);
                        short value;
                        // Trials that drop funds below the wage are not scored, so the wage stays
                        // in reserve.
                        if(getStat(unit,STAT_FUNDS) >= minFunds &&
                                (value = getValueFor(unit,unit, false)) >
                                bestValue) {
                            bestValue = value;
                            bestColumn = line;
                            bestLocation = marker;
                        }
                        /* Revert status */
                        BuildingData.adjustIncome(Board.cellOrder[region + marker],
                                true, true);
                    }
                }
            }
            if(bestColumn > -1) {
                /* Apply */
                BuildingData.adjustIncome(Board.cellOrder[Board.packCell(bestColumn,
                        bestLocation)], false, true);
                result = true;
                oldValue = bestValue;
                updateStat(unit,STAT_PLANVAL,bestValue);
            }
        }
        return result;
    }

    /**
     * Roll acceptance against every other unit that is not in mode 2.
     */
    public static final boolean isBalanced(byte playerSelf) {
        // Makes one acceptance roll per other unit for a pending trade. damageRatio is this unit's
        // traded value over its plan value, in 1024ths. Any failed roll makes the result false,
        // but every unit is still rolled.
        boolean result = true;
        short selfValue = (short)getStat(playerSelf,STAT_PLANVAL);
        short powerSelf = getValueFor(playerSelf, playerSelf, true);
        int damageRatio = (int)(((long)powerSelf << 10) /
                selfValue);
        for(byte otherPlayer = 0; otherPlayer < GameState.playerCountField; otherPlayer++) {
            if(otherPlayer == playerSelf)
                continue;
            if(getStat(otherPlayer,STAT_MODE) == 2)
                        continue;
            // The chance starts at this unit's gain in permille. It drops by 1000/204 permille for
            // each 1024th by which the other unit's traded-to-untraded ratio exceeds its own. For
            // example, 1100 with a difference of 102 gives 1100 - 500 = 600.
            short ratio = (short)(1000 * damageRatio >> 10);
            short basePower = getValueFor(playerSelf,
                    otherPlayer, false);
            short selfPower = getValueFor(playerSelf,
                    otherPlayer, true);
            int baseRatio = (int)(((long)basePower << 10) /
                    selfValue);
            short probability = (short)(ratio - (short)(
                    1000L * ((int)(((long)selfPower << 10) / powerSelf) - baseRatio) / 204L));
            if(!rollChance(probability))
                result = false;
        }
        return result;
    }

    /**
     * Search for a fund transfer between two units that benefits both.
     */
    public static final boolean balanceSplit(byte playerSelf,
                                              byte playerNemesis) {
        // Searches for a transfer patch from playerSelf's score to playerNemesis's score under
        // which both gains are within about 5% of each other. Each trial is applied to
        // BattleField.scores, measured with the trade applied, and undone. There are at most 10
        // iterations.
        int minPatch = -50;
        int patch = 0;
        int maxPatch = 50;
        short selfValue = getValue(playerSelf, false);
        short nemesisValue = getValue(playerNemesis, false);
        int selfReshedule = 0;
        int nemesisReshedule = 0;
        /* Limits of what each side can pay */
        int distance = (short)(getStat(playerSelf,STAT_FUNDS) +
                BattleField.scores[playerSelf] -
                getStat(playerSelf,STAT_WAGE));
        int maxChange = (short)(getStat(playerNemesis,STAT_FUNDS) +
                BattleField.scores[playerNemesis]);
        for(byte iteration = 0; iteration < 10; iteration++) {
            /* Try the current transfer */
            BattleField.scores[playerNemesis] += patch;
            BattleField.scores[playerSelf] -= patch;
            int selfGain = getValue(playerSelf, true) -
                    selfValue;
            int nemesisGain = getValue(playerNemesis, true) -
                    nemesisValue;
            BattleField.scores[playerNemesis] -= patch;
            BattleField.scores[playerSelf] += patch;
            /* Relative imbalance of the two gains */
            int imbalance = 0;
            if(selfGain != 0 ||
                    nemesisGain != 0) {
                int spread = (selfGain < 0 ? -selfGain : selfGain) +
                        (nemesisGain < 0 ? -(nemesisGain) : nemesisGain);
                // imbalance is the difference of the two gains in 1/2048 of their combined size,
                // between -2048 and 2048. The value 102 is about 5 percent, the band taken as
                // balanced.
                imbalance = ((nemesisGain - selfGain) << 11) /
                        spread;
            }
            // Nemesis gains too much, so the patch is lowered. If even minPatch still favours the
            // nemesis, the lower bound is pushed out by twice the gap: from patch 0 and minPatch
            // -50, minPatch becomes -150 and the patch becomes -50. Otherwise the patch is
            // bisected toward minPatch.
            if(imbalance > 102) {
                if(patch <= -maxChange) {
                    patch = -maxChange;
                    break;
                }
                /* Probe the lower bound */
                BattleField.scores[playerNemesis] += minPatch;
                BattleField.scores[playerSelf] -= minPatch;
                selfReshedule = getValue(playerSelf,
                        true) -
                        selfValue;
                nemesisReshedule = getValue(playerNemesis,
                        true) -
                        nemesisValue;
                BattleField.scores[playerNemesis] -= minPatch;
                BattleField.scores[playerSelf] += minPatch;
                maxPatch = patch;
                if(nemesisReshedule > selfReshedule) {
                    int last = minPatch;
                    minPatch -= (patch - minPatch) << 1;
                    patch = last;
                } else
                    patch = (minPatch + patch) >> 1;
            } else if(imbalance < -102) {
                if(patch >= distance) {
                    patch = distance;
                    break;
                }
                /* Probe the upper bound */
                BattleField.scores[playerNemesis] += maxPatch;
                BattleField.scores[playerSelf] -= maxPatch;
                selfReshedule = getValue(playerSelf,
                        true) -
                        selfValue;
                nemesisReshedule = getValue(playerNemesis,
                        true) -
                        nemesisValue;
                BattleField.scores[playerNemesis] -= maxPatch;
                BattleField.scores[playerSelf] += maxPatch;
                minPatch = patch;
                if(nemesisReshedule < selfReshedule) {
                    int last = maxPatch;
                    maxPatch += (maxPatch - patch) << 1;
                    patch = last;
                } else
                    patch = (maxPatch + patch) >> 1;
            } else {
                /* Balanced enough; clamp to the limits */
                if(patch <= -maxChange) {
                    patch = -maxChange;
                }
                if(patch >= distance) {
                    patch = distance;
                }
                break;
            }
        }
        /* Apply best */
        BattleField.scores[playerNemesis] += patch;
        BattleField.scores[playerSelf] -= patch;
        selfReshedule = getValue(playerSelf, true) -
                selfValue;
        nemesisReshedule = getValue(playerNemesis,
                true) -
                nemesisValue;
        if(selfReshedule > 50 &&
                nemesisReshedule > 40 &&
                isBalanced(
                        playerSelf)) {
            BattleField.refreshStates();
            return BattleField.noPending;
        }
        return false;
    }

    /**
     * Apply the unit to every cell of a column.
     */
    public static final void applyColumn(byte unit,
                                            byte targetCol) {
        // Every cell index of the column is passed to BattleField.applyAction, and resetColumn
        // calls BattleField.applyAt per cell.
        byte amount = (byte)BuildingData.queryState(
                Board.cellOrder[Board.packCell(targetCol, 0)],
                (byte)1);
        // resetColumn undoes this per cell; findBestTarget pairs the two for trials.
        for(byte region = 0; region < amount; region++)
            BattleField.applyAction(unit, targetCol,
                    region, false);
    }

    /*
     * Reset every cell of a column.
     */
    public static final void resetColumn(byte column) {
        byte amount = (byte)BuildingData.queryState(
                Board.cellOrder[Board.packCell(column, 0)],
                (byte)1);
        for(byte region = 0; region < amount; region++)
            BattleField.applyAt(column, region);
    }

    /**
     * Find the column shared with another owner whose takeover gives the best value.
     */
    public static final byte findBestTarget(byte opponent,
                                             byte property) {
        // Up to two passes, each starting at a random column, look for a column shared by opponent
        // and one other owner. Each takeover is tried with applyColumn, scored by getValue with
        // the trade applied, and undone. The best positive result is applied, and its column is
        // returned, or -1 if none.
        byte bestPosition = -1;
        byte offset;
        for(int randomize = 0; randomize < 2; randomize++) {
            short bestValue = 0;
            // Scan in randomized column order
            offset = (byte)(RecordStoreUtil.nextRandom(8));
            for(byte column = 0; column < 8;
                    column++) {
                byte candidate = (byte)((column + offset) % 8);
                byte region = Board.packCell(candidate, 0);
                int bSize = BuildingData.queryState(
                        Board.cellOrder[region],
                        (byte)1);
                /* Count owners and empty cells */
                int spare = 0;
                int unknown = 0;
                for(byte r = 0; r < 4; r++)
                    countBuffer[r] = 0;
                /* Owner with most cells other than the opponent */
                byte otherOwner = -1;
                byte otherCount = 0;
                for(byte cursor = 0; cursor < bSize;
                        cursor++) {
                    // Negative holders count as empty cells. The holder value indexes countBuffer
                    // and BattleField.playerBoards, so it must be below MAX_UNITS.
                    byte holder = (byte)BuildingData.readSlot(
                            Board.cellOrder[region + cursor], 2);
                    if(holder < 0) {
                        spare++;
                        continue;
                    }
                    countBuffer[holder]++;
                    byte layerValue = Board.getCellValue(
                            BattleField.playerBoards[holder], region + cursor);
                    // A cell whose owner's board layer is not 2 or 3 marks the whole column
                    // unknown, and the column is skipped.
                    if(layerValue != 2 &&
                            layerValue != 3)
                            unknown = 1;
                    if(holder != opponent)
                        if(countBuffer[holder] > otherCount) {
                            otherCount = countBuffer[holder];
                            otherOwner = holder;
                        }
                }
                byte propCount = countBuffer[opponent];
                // The opponent must own some but not all cells, and another owner must exist.
                // Without a requested partner, the opponent must hold at least as many cells as
                // that owner.
                if(propCount == 0 ||
                        propCount == bSize ||
                        (unknown != 0) ||
                        otherOwner < 0)
                        continue;
                /* Only the requested partner, if any */
                if(property > -1 &&
                        otherOwner != property)
                        continue;
                if(property < 0 &&
                        propCount < otherCount)
                        continue;
                /* First pass: the two owners fill the column */
                if(randomize == 0 &&
                        propCount + otherCount < bSize)
                        continue;
                /* Second pass: the two owners hold every occupied cell */
                if(randomize == 1 &&
                        propCount + otherCount !=
                        bSize - spare)
                        continue;
                /* Try the takeover and measure it */
                applyColumn(opponent, candidate);
                short value = getValue(opponent,
                        true);
                resetColumn(candidate);
                // Only strictly better values are kept, and bestValue starts at 0 each pass, so a
                // takeover must score above zero to be chosen.
                if(value <= bestValue)
                        continue;
                bestValue = value;
                bestPosition = candidate;
            }
            if(bestValue > 0) {
                applyColumn(opponent, bestPosition);
                break;
            }
        }
        return bestPosition;
    }

    /**
     * Plan a column takeover together with a fund transfer.
     */
    public static final boolean planUnit(byte unit) {
        boolean result = false;
        // Starting from a reset field means the trial moves of earlier calls do not carry over.
        BattleField.reset();
        byte propertyCol = -1;
        if((propertyCol = findBestTarget(unit, (byte)-1)) > -1) {
            byte region = Board.packCell(propertyCol, 0);
            int clusters = Board.slotCount(propertyCol);
            byte opposition = -1;
            // opposition becomes the first owner in the chosen column other than the unit. That
            // owner then gets its own takeover of a column shared with the unit, and balanceSplit
            // prices the exchange.
            for(int segment = 0; segment < clusters; segment++) {
                byte player = (byte)BuildingData.readSlot(
                        Board.cellOrder[region + segment], 2);
                if(opposition < 0 && player != unit)  // first other owner
                    opposition = player;
            }
            /* Let the other owner take its counterpart */
            findBestTarget(opposition, unit);
            result = balanceSplit(unit, opposition);
        }
        /* Restore the board if not accepted */
        if(!result)
            BattleField.reset();
        byte[] stats = unitStates[unit];
        // Computer-faction plans need turnCounter at 0. Otherwise the board is reset and the plan
        // is dropped.
        if(result && stats[STAT_FACTION] == FACTION_COMPUTER) {
            if(turnCounter != 0) {
                BattleField.reset();
                return false;
            }
            turnCounter++;
            turnCounter %= 3;
        }
        return result;
    }

    /**
     * Update the unit and return the resulting order.
     */
    public static final byte performAction(byte unit,
                                            int delta,
                                            int keys,
                                            int newKeys) {
        byte order = -1;
        byte[] stats = unitStates[unit];
        // tickUnit runs first. Faction logic follows only when the unit is idle (order 15), has
        // flag 0x02, and has no hops left.
        order = tickUnit(unit, delta, keys, newKeys);
        if(order == 15 &&
                (stats[STAT_FLAGS] & 0x02) != 0 &&
                stats[STAT_HOP] == 0) {
                switch(stats[STAT_FACTION]) {
                    case Battle.FACTION_PLAYER:
                            order = executeCommand(unit, delta, keys, newKeys);
                            break;
                    case Battle.FACTION_COMPUTER:
                            order = 13;
                            if(worker != null)
                                    break;
                            // With nothing pending, LoadThread.start(4, unit, 0) is called and 13
                            // is returned. With flag 0x20 set, menu keys decide: 7 counts as 3,
                            // and 3 clears the flag and the pending order. Otherwise the pending
                            // order is returned once and cleared.
                            if(pendingAction < 0) {
                                    LoadThread.start(4, unit, 0);
                            } else {
                                if((stats[STAT_FLAGS] & 0x20) != 0) {
                                    if((order = (byte)MenuController.handleKey(delta, keys,
                                            newKeys)) ==
                                            7)
                                              order = 3;
                                    if(order == 3) {
                                        stats[STAT_FLAGS] &= (byte)~0x20;
                                        pendingAction = -1;
                                    }
                                } else {
                                    order = pendingAction;
                                    pendingAction = -1;
                                }
                            }
                            break;
                }
        }
        // Negative orders pass delta to the sprite's setIndex and request a repaint.
        if(order < 0) {
            units[unit].setIndex(delta);
            MenuController.needsPaint = true;
        }
        return order;
    }

    /**
     * Let the menu handle the input and return its order.
     */
    public static final byte executeCommand(byte unit,
                                             int delta,
                                             int keys,
                                             int newKeys) {
        byte order = (byte)MenuController.handleKey(delta, keys,
                newKeys);
        return order;
    }

    /**
     * Decide upon a proper order.
     */
    public static final byte decideOrder(byte unit,
                                          int delta,
                                          int keys,
                                          int newKeys) {
        // Tries steps in priority order and returns the first that applies. First, negative funds:
        // assignTroops, or 10 on failure. Next, one evaluateMove per arrival. Then spare strength
        // or boosting (order 2), a plan once per turn (12), and finally chooseAction for an active
        // mode-1 unit, or 7 if inactive.
        byte[] stats = unitStates[unit];
        byte order = 15;
        String unitName = TextTable.getText(308 +
                getStat(unit, STAT_FRAMES));
        if(getStat(unit, STAT_FUNDS) < 0) {
            if(assignTroops(unit)) {
                TextTable.formatArgs[0] = (unitName);
                String msg = TextTable.getFormattedText(121,
                        TextTable.formatArgs);
                GameState.showMessage(msg, 10000, 14286848, TextPainter.fontDefault, true);
            } else {
                    order = 10;
            }
        } else if(stats[STAT_STATE] > 0 &&
                (stats[STAT_FLAGS] & 0x80) == 0 &&
                (BuildingData.readSlot(
                        stats[STAT_POS], 1) == 0)) {
                int work = evaluateMove(unit, stats[STAT_POS], (short)-1);
                stats[STAT_FLAGS] |= 0x80;
                order = (byte)work;
                // A successful or attempted move refreshes the plan value baseline that later
                // evaluateMove and boostAttack calls compare against.
                if(order > -1) {
                    updateStat(unit,STAT_PLANVAL,
                            getValueFor(unit,unit, false));
                }
        } else if(hasSpareStrength(unit)) {
            order = 2;
            updateStat(unit,STAT_PLANVAL,getValueFor(unit,
                    unit, false));
            TextTable.formatArgs[0] = (unitName);
            String msg = TextTable.getFormattedText(119,
                    TextTable.formatArgs);
            GameState.showMessage(msg, 10000, 14286848, TextPainter.fontDefault, true);
        } else if(boostAttack(unit)) {
            order = 2;
            updateStat(unit,STAT_PLANVAL,getValueFor(unit,
                    unit, false));
            TextTable.formatArgs[0] = (unitName);
            String msg = TextTable.getFormattedText(120,
                    TextTable.formatArgs);
            GameState.showMessage(msg, 10000, 14286848, TextPainter.fontDefault, true);
        } else {
            /* Plan once per turn */
            if((stats[STAT_FLAGS] & 0x08) == 0) {
                stats[STAT_FLAGS] |= 0x08;
                if(planUnit(unit))
                        order = 12;
            } else {
                if((stats[STAT_FLAGS] & 0x01) != 0) {
                    order = 3;
                    if(stats[STAT_MODE] == 1)
                            order = chooseAction(unit);
                    // Order 3 is turned into 15 with flag 0x20 set, so performAction later asks
                    // the menu for the final order.
                    if(order == 3) {
                        stats[STAT_FLAGS] |= 0x20;
                        order = 15;
                    }
                } else {
                        order = 7;
                }
            }
        }
        TextTable.formatArgs[0] = null;
        return order;
    }

    /**
     * Reset properties (states) of the provided unit.
     */
    public static final void resetUnit(byte unit) {
        byte[] stats = unitStates[unit];
        // Reset the timer and the flags
        BigEndianBytes.writeInt(stats, STAT_TICK, 0);
        // 255 - 124 = 131 = 0x83: this sets 0x80, 0x02 and the active bit 0x01, and clears 0x40,
        // 0x20, 0x10, 0x08 and 0x04.
        stats[STAT_FLAGS] = (byte)(255 - (255 & 0x7c));
        BigEndianBytes.writeInt(stats, STAT_STEP, 0);
        stats[STAT_HOP] = 0;
        stats[STAT_STATE] = 0;
        // Command 3 is outside 0 and 1, so setFacing counts facing changes from here. Slot 2 is
        // the standing animation.
        updateStat(unit, STAT_COMMAND, 3);
        MenuController.rebuildMenus(unit);
        MenuController.setState((byte)1);
        moveUnit(unit, 2);
        if(stats[STAT_FACTION] == FACTION_COMPUTER) {
            // The plan value baseline is set afresh each turn for computer units, before any
            // evaluateMove or boostAttack compares against it.
            updateStat(unit,STAT_PLANVAL,getValueFor(unit,unit,false));
            pendingAction = -1;
        }
    }

    /**
     * Set the flags of a unit that has left the board.
     */
    public static final void markDead(byte unit) {
        byte[] stats = unitStates[unit];
        // Flags become exactly 0x04. Without 0x02, performAction skips the faction logic, and
        // without 0x01 decideOrder sees the unit as inactive.
        stats[STAT_FLAGS] = 0x04;
        stats[STAT_HOP] = 0;
        moveUnit(unit, 2);
    }

    /**
     * Paint the unit.
     */
    public static final void paintUnit(byte unit, Graphics g) {
        short x0 = Scroller.snapshot[4];
        short y0 = Scroller.snapshot[5];
        // The scroll offset is snapshot entries 4 and 5 minus position entries 0 and 1, added to
        // the board-relative position from computeDrawPos.
        int xs = x0 - Scroller.position[0];
        int ys = y0 - Scroller.position[1];
        computeDrawPos(unit,false);
        units[unit].paint(g, drawX + xs,
                       drawY + ys);
        // Units in mode 1 get image 17 drawn centred on them, its bottom edge a quarter of its
        // height below the unit's point.
        if(getStat(unit,STAT_MODE) == 1) {
            Image dim = ImageLoader.getImage(17, 0);
            g.drawImage(dim, drawX + xs,
                    drawY + ys + (dim.getHeight() >> 2),
                    Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /**
     * Compute the drawing position for the given unit.
     */
    public static final void computeDrawPos(byte unit,
                                             boolean unrotated) {
        byte[] stats = unitStates[unit];
        byte startTile = stats[STAT_POS];
        byte endTile = stats[STAT_DEST];
        drawX = 0;
        drawY = 0;
        TileGrid[] frames = frameSets[stats[STAT_FRAMES]];
        AnimatedSprite sprite = units[unit];
        byte sourceTile = -1;
        /* Standing animations are drawn at a single cell */
        if(sprite.source == frames[0] || sprite.source == frames[5]) {
            sourceTile = startTile;
        } else if(sprite.source == frames[3] || sprite.source == frames[8])
                sourceTile = endTile;
        if(sourceTile > -1) {
            BoardRenderer.computeOffset(sourceTile, unit);
            drawX = BoardRenderer.offsetX;
            drawY = BoardRenderer.offsetY;
            return;
        } else {
            BoardRenderer.computeOffset(startTile, unit);
            drawX = BoardRenderer.offsetX;
            drawY = BoardRenderer.offsetY;
            // Moves linearly between the two cells' offsets. For example, x 10 to 50 with step 100
            // of maxStep 400 draws at 10 + 40 × 100 / 400 = 20.
            if(startTile != endTile) {
                int step;
                // Interpolate towards the destination cell
                BoardRenderer.computeOffset(endTile, unit);
                step = BigEndianBytes.readInt(stats, STAT_STEP);
                if(step > Battle.maxStep)
                        step = Battle.maxStep;
                drawX += (BoardRenderer.offsetX - drawX) * step / Battle.maxStep;
                drawY += (BoardRenderer.offsetY - drawY) * step / Battle.maxStep;
            }
        }
    }

    /**
     * Advance the unit's timers and movement.
     */
    private static byte tickUnit(byte unit, int delta, int keys,
                                 int newKeys) {
        int result = 15;
        byte[] stats = unitStates[unit];
        /* Update timer */
        BigEndianBytes.writeInt(stats, STAT_TICK,
                BigEndianBytes.readInt(stats, STAT_TICK) + delta);
        // Step is capped at maxStep, so reaching it marks the end of the current animation or
        // segment.
        int step = BigEndianBytes.readInt(stats, STAT_STEP) + delta;
        if(step > Battle.maxStep)
                step = Battle.maxStep;
        BigEndianBytes.writeInt(stats, STAT_STEP, step);
        byte hops = stats[STAT_HOP];
        // Only walking units are advanced: they either have hops left or have not yet reached
        // DEST. Idle units return 15 unchanged.
        if((stats[STAT_POS] != stats[STAT_DEST]) || hops != 0) {
            boolean reached = step == Battle.maxStep;
            units[unit].setIndex(delta);
            TileGrid[] frames = frameSets[stats[STAT_FRAMES]];
            TileGrid frame = units[unit].source;
            /* A finished start or wait animation switches to the next one instead */
            if(reached && (frame == frames[0] ||
                    frame == frames[5])) {
                reached = false;
                moveUnit(unit, 1);
                BigEndianBytes.writeInt(stats, STAT_STEP, 0);
            } else if(reached && hops == 0 &&
                    (stats[STAT_FLAGS] & 0x40) != 0) {
                if(frame == frames[1] ||
                        frame == frames[6]) {
                    reached = false;
                    moveUnit(unit, 3);
                    BigEndianBytes.writeInt(stats, STAT_STEP, 0);
                }
            }
            // Order 4 means still moving. A reached segment with hops left calls advanceUnit for
            // the next cell.
            result = 4;
            if(reached) {
                if(hops != 0) {
                    advanceUnit(unit);
                } else {
                    /* Arrived at the destination */
                    stats[STAT_POS] = stats[STAT_DEST];
                    result = 5;
                    stats[STAT_FLAGS] &= 0x57;
                    pendingAction = -1;
                }
            }
        }
        return (byte)result;
    }
}
