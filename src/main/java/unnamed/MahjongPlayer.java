/*
 * Keeps one seat's mahjong hand and makes its decisions: planning a dealt hand, claiming offered
 * tiles, choosing discards, testing for ready and complete hands, scoring a win and painting the
 * hand. setHandPattern and buildPlan fill the plan arrays and drawnHand through game.takeMeld;
 * dealPlannedHand turns drawnHand into hand, and updateWaits then compares hand with the plan to
 * list discard candidates. hand keeps exposed melds in its first meldCount * 3 slots, loose tiles
 * after them, and the drawn or offered tile in slot 13. evaluateShape underlies the claim, ready
 * and win tests, and it shares sortBuffer, scratchHand and the group arrays with checkSets and
 * scoreHand, so those hold nothing lasting between calls.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MahjongPlayer
  implements LayoutTables
{
  /**
   * Hand index picked for the next discard, or -1 when none is picked; 13 means the tile in the
   * drawn slot.
   */
  public int discardSlot = -1;
  /**
   * Tile value that checkRiichi found leaves the hand ready, or -1. selectDiscard looks it up
   * again by value because sorting moves tiles.
   */
  public int riichiDiscard;
  public int seat;
  /**
   * Five entries, matching the caps in findKongs. findChows stores run start values here and
   * findKongs stores tile values; candidateCount says how many are live.
   */
  public int[] candidates;
  /**
   * lowBound and highBound are set by adjustRanges; generateHandPattern rolls
   * game.randomBelow(highBound - lowBound) and adds lowBound to get shuffleCount.
   */
  public int lowBound;
  public int highBound;
  /**
   * Bit set built by evaluateClaims; computeClaimChoice reduces it to the single highest bit, kept
   * in claimChoice.
   */
  public int claimOptions;
  public int claimChoice;
  public int candidateIndex;
  public int candidateCount;
  /**
   * Number of hand slots in use, meld slots included: 13 between turns and 14 while slot 13 holds
   * a drawn or offered tile. sortLooseTiles and the kong and claim counts stop at it.
   */
  public int handSize;
  /**
   * Fourteen slots. Each exposed meld takes three slots from index 0, even a kong, whose fourth
   * tile is only drawn by paintHand; loose tiles follow, and -1 marks an empty slot.
   */
  public short[] hand;
  public int handPattern;
  /**
   * True for patterns 6, 9 and 27 (see isSpecialType); those fill targetHand with exact tiles
   * instead of using the five plan slots.
   */
  public boolean fixedPattern;
  /**
   * Up to 13 tiles that complete the hand, written by findWaits when asked to store them;
   * waitCount says how many are valid.
   */
  public short[] waitTiles;
  /**
   * Set by evaluateShape in its special-hand check: the unpaired tile of a pair hand, the first
   * missing orphanTiles entry, or -1.
   */
  public short singleWait;
  public int waitCount;
  public int startPoints;
  public int turnNumber;
  public boolean justKonged;
  public int points;
  public boolean justClaimed;
  /**
   * The turnNumber at which a ready declaration succeeded in discardAndDraw, or -1 before that;
   * reset restores -1.
   */
  public int riichiTurn;
  public int fitCount;
  public boolean declaringRiichi;
  public boolean canRiichi;
  /**
   * Six flags, one per skill slot. chooseSkill skips some actions while their flag is nonzero, and
   * paintActiveSkills draws an icon for each positive one.
   */
  public byte[] skillActive;
  public int skillUses;
  public int pointsChange;
  public int portraitRow;
  public int expression;
  public int expressionTimer;
  public int portraitX;
  public int portraitY;
  /**
   * Only bit 0 is read in this class: selectDiscard avoids the waits of another seat that has it
   * set, and paintHand then draws tiles not in style 3 in style 1.
   */
  public int stateFlags;
  /**
   * Values per fan id, filled by scoreHand: most through addFan band weights, 39 and 40 as raw
   * counts, and 41 as a fallback of 1.
   */
  public short[] fanValues;
  public boolean isHuman;
  /**
   * Number of planned tiles that dealPlannedHand swaps for wall tiles; set by generateHandPattern.
   */
  public int shuffleCount;
  public int leftCount;
  public int candidateLen;
  public short[] tileStyles;
  public short[] scratchHand;
  public short[] trialHand;
  public short[] sortBuffer;
  /**
   * Special shape last seen by evaluateShape: 27 for pairs, 9 for six pairs within one group, 6
   * for the orphanTiles shape. It is not cleared when no special shape is found.
   */
  public short handType;
  /**
   * Exposed meld count, 0 to 4; hand slots before meldCount * 3 belong to melds.
   */
  public int meldCount;
  /**
   * Per plan slot, whether updateWaits found that meld complete; savedMeldDone keeps a copy while
   * evaluateClaims runs a trial.
   */
  public boolean[] meldDone;
  public int pendCount;
  public boolean[] savedMeldDone;
  /**
   * Plan slot that the last human trial in evaluateClaims completed; decideAction claims it.
   */
  public int claimSlot;
  /**
   * Per tile group, one fewer than groupBases entries: start index and count in sortBuffer from
   * the last evaluateShape call, and whether the wait search may place a tile there.
   */
  public short[]  groupStart;
  public short[]  groupLen;
  public boolean[] groupHasWait;
  /**
   * Exposed melds sit in slots 0 to meldCount - 1. After fillFromPending, slots up to 3 hold every
   * set and slot 4 the pair, which is what scoreHand reads.
   */
  public short[] meldKinds;
  public short[] meldValues;
  /**
   * Sets found by checkSets when evaluateShape runs in mode 1: sets in slots 0 to pendCount - 1,
   * and the pair always in slot 4.
   */
  public short[] pendKinds;
  public short[] pendValues;
  /**
   * The 14 tiles taken from the game for the plan, three per plan slot in slot order for normal
   * patterns; dealPlannedHand copies it into hand.
   */
  public short[] drawnHand;
  /**
   * leftTiles and fitTiles log tiles outside and inside the plan on a new hand, counted by
   * leftCount and fitCount; dealPlannedHand also logs returned tiles in leftTiles.
   */
  public short[] leftTiles;
  public short[] fitTiles;
  /**
   * Tiles of the current 13-tile hand that fit no plan slot; pickDiscardIndex and selectDiscard
   * choose discards from them.
   */
  public short[] candidateTiles;
  /**
   * Five plan slots: meld kind, chosen tile, and the value range tryMeld draws from. Slot 4 ends
   * up as the pair slot.
   */
  public short[] planKinds;
  public short[] planTiles;
  public short[] rangeStarts;
  public short[] rangeEnds;
  /**
   * Exact 14 tiles wanted by a fixed pattern, taken one by one by tryTargetTiles.
   */
  public short[] targetHand;
  public MahjongCanvas game;

  /**
   * Sets the range for shuffleCount. While points < startPoints, a human's bounds drop by up
   * to 2. With startPoints 10 and points 0, 2 * 10 / 10 = 2 gives 4 and 7; at points 6,
   * 2 * 4 / 10 = 0 gives 6 and 9. The clamps always keep highBound above lowBound.
   */
  public final void adjustRanges()
  {
      lowBound = 6;
      highBound = 9;
      if ((isHuman) && (points < startPoints))
      {
          lowBound = (6 - 2 * (startPoints - points) / startPoints);
          highBound = (9 - 2 * (startPoints - points) / startPoints);
      }
      if (lowBound < 4)
      {
          lowBound = 4;
      }
      if (lowBound > 6)
      {
          lowBound = 6;
      }
      if (highBound < 7)
      {
          highBound = 7;
      }
      if (highBound > 9)
      {
          highBound = 9;
      }
  }

  /**
   * Fills candidates with the start value of each run the offered tile t can join using two tiles
   * already held, and returns their count. t - gb is t's place in its group, so a run from t - 2
   * needs place 2 or more and a run from t needs place 6 or less. For example, t = 5 in a group
   * based at 1 is at place 4, so runs from 3, 4 and 5 are all tested. Values of 28 or more give
   * none.
   */
  private int findChows(int t)
  {
    candidateCount = 0;
    int gb = groupBase(t);
    int offset;
    if (t < 28)
    {
      // The search covers slots meldCount * 3 through 13, so it also sees slot 13.
      offset = meldCount * 3;
      int size = 14 - meldCount * 3;
      if (t - gb >= 2)
      {
        int pa = indexOfTile(t - 2, hand, offset, size);
        int pb = indexOfTile(t - 1, hand, offset, size);
        if ((pa >= 0) && (pb >= 0))
        {
          candidates[(candidateCount++)] = (t - 2);
        }
      }
      if ((t - gb >= 1) && (t - gb <= 7))
      {
        int pb = indexOfTile(t - 1, hand, offset, size);
        int pc = indexOfTile(t + 1, hand, offset, size);
        if ((pb >= 0) && (pc >= 0))
        {
          candidates[(candidateCount++)] = (t - 1);
        }
      }
      if (t - gb <= 6)
      {
        int pb = indexOfTile(t + 1, hand, offset, size);
        int pc = indexOfTile(t + 2, hand, offset, size);
        if ((pb >= 0) && (pc >= 0))
        {
          candidates[(candidateCount++)] = t;
        }
      }
    }
    return candidateCount;
  }

  /**
   * Fills candidates with tiles that can make a kong and returns the count, up to 5. First come
   * exposed triplets with a matching loose tile, which can be raised to kongs; then values held
   * four times among the loose tiles.
   */
  public final int findKongs()
  {
    candidateCount = 0;
    for (int i = 0; i < meldCount; i++)
    {
      if (meldKinds[i] != 2) {
        continue;
      }
      for (int j = meldCount * 3; j < handSize; j++)
        if (hand[j] == meldValues[i])
        {
          candidates[candidateCount] = hand[j];
          if (++candidateCount >= 5) {
        	  return candidateCount;
        	  }
        }
    }
    // Counting only copies after i means a value held four times is added once, at its first copy;
    // i stops at handSize - 4 because three copies must follow.
    for (int i = meldCount * 3; i < handSize - 3; i++)
    {
      int j = 1;
      for (int k = i + 1; k < handSize; k++)
        if (hand[k] == hand[i]) {
          j++;
        }
      if (j != 4) {
        continue;
      }
      candidates[(candidateCount++)] = hand[i];
      if (candidateCount >= 5) {
    	  return candidateCount;
    	  }
    }
    return candidateCount;
  }

  /**
   * Takes a meld's tiles out of the loose area: four copies for kinds 3 and 4, three copies
   * otherwise, or t, t + 1 and t + 2 for a run (kind 1). Each removal shifts earlier loose tiles
   * one place right and leaves -1 in the first loose slot, so three removals leave slots meldCount
   * * 3 to meldCount * 3 + 2 empty for addMeld. Every tile must be present; the search reaches
   * slot 13.
   */
  private void removeMeldTiles(int t, int type)
  {
    int times;
    if ((type == 3) || (type == 4)) {
    	times = 4;
    	}else {
    		times = 3;
    		}
    for (int i = 0; i < times; i++) {
      shiftHand(indexOfTile(t, hand, meldCount * 3, 14 - meldCount * 3), false);
    	if (type == 1) {
    		t++;
    		}
    }
  }

  /**
   * Acts on the tile in slot 13 according to claimChoice. It returns 4 for a win, 0 after a run or
   * triplet is claimed, 3 after a kong, 1 when several runs need a choice, and 2 when nothing is
   * taken.
   */
  public final int decideAction()
  {
    int flag = 2;
    // Set to 14 so evaluateHand and the final sort include the tile in slot 13.
    handSize = 14;
    int f = claimChoice;
    // A win is only taken when claimChoice is 8 and all 14 slots form a hand.
    if ((f == 8) && (evaluateHand(0) != 0))
    {
      game.attacker = seat;
      flag = 4;
    }
    if (flag == 2)
    {
      if (isHuman)
      {
        // A human claims the slot that evaluateClaims stored in claimSlot.
        removeMeldTiles(planTiles[claimSlot], planKinds[claimSlot]);
        addMeld(planKinds[claimSlot], planTiles[claimSlot]);
        game.playOnce(7, 0);
        game.musicTrack = 7;
        flag = 0;
      }
      else
      {
        short t = hand[13];
        switch (f)
        {
        case 1:
          // A single possible run is claimed at once. With several, selectChowOption(0) marks the
          // first one and the return of 1 leaves the pick to the caller.
          findChows(t);
          if (candidateCount == 1) {
            claimChow(candidates[0]); 
            flag = 0;
        		}else {
          selectChowOption(0);
          flag = 1;
        		}
          break;
        case 2:
          removeMeldTiles(t, 2);
          addMeld(2, t);
          game.playOnce(7, 0);
          justClaimed = true;
          flag = 0;
          break;
        case 4:
          removeMeldTiles(t, 3);
          addMeld(3, t);
          // Four removals and a three-slot meld leave one -1 at the first loose slot; shifting
          // left closes it and frees slot 13.
          shiftHand(meldCount * 3, true);
          game.playOnce(7, 0);
          justKonged = true;
          flag = 3;
        }
      }
    }
    // Only a claimed run or triplet leaves 14 slots, since the claimer must discard. After a kong
    // the three meld slots stand for four tiles, so 13 slots remain.
    if ((flag == 3) || (flag == 2) || (flag == 1) || (flag == 4)) {
    	handSize = 13; 
    }else {
    	handSize = 14; 
    }
    sortLooseTiles();
    return flag;
  }

  /**
   * Matches the hand against the planned melds or target tiles. scratchHand ends with -1 on every
   * tile that fits the plan. On a new hand, fitting tiles go to fitTiles and missing planned
   * tiles to leftTiles, and the rest become discard candidates.
   */
  public final void updateWaits(int handLen, boolean isNewHand)
  {
    if (isNewHand)
    {
      leftCount = 0;
      fitCount = 0;
    }
    // scratchHand starts as a copy; every tile matched to the plan is set to -1 in it.
    for (int i = 0; i < handLen; i++) {
      scratchHand[i] = hand[i];
    }
    int offset = meldCount * 3;
    int size = handLen - offset;
    if (fixedPattern)
    {
      if ((isNewHand) && (meldCount == 0))
      {
        short[] match = null;
        switch (handType)
        {
        // orphanTiles and the sorted hand are walked together below.
        case 6:
          match = orphanTiles;
          break;
        case 27:
          // Walks the sorted hand in adjacent pairs: a pair goes to fitTiles twice and both copies
          // are used up, and an unpaired tile goes to leftTiles. For example, 1,1,3,5,5 gives fit
          // 1,1,5,5 and left 3.
          int i = 0;
          while (i < handLen - 1) {
            if (hand[i] == hand[(i + 1)])
            {
              fitTiles[(fitCount)] = (fitTiles[(fitCount + 1)] = hand[i]);
              scratchHand[(i + 1)] = (scratchHand[i] = -1);
              fitCount += 2;
              i += 2;
            }
            else {
              leftTiles[(leftCount++)] = hand[(i++)];
            }
          }
          if (i < handLen) {
            leftTiles[(leftCount++)] = scratchHand[(handLen - 1)];
          }
          break;
        case 9:
          match = drawnHand;
        }
        if (match != null)
        {
          int i = 0;
          int j = 0;
          // Both lists must be ascending. A hand tile equal to the match entry fits; a larger one
          // skips that entry; a smaller one is not in the pattern and goes to leftTiles, as does
          // every tile left after match runs out. For example, hand 1,1,9 against 1,9 fits 1 and 9
          // and leaves the second 1.
          for (; (j < handLen) && (i < match.length);) {
            if (hand[j] == match[i]) {
              fitTiles[(fitCount++)] = hand[j];
              scratchHand[j] = -1;
              j++;
              i++;
            } else if (hand[j] > match[i]) {
              i++;
            } else {
              leftTiles[(leftCount++)] = hand[(j++)];
            }
          }
          while (j < handLen) {
            leftTiles[(leftCount++)] = hand[(j++)];
          }
        }
      }
    }
    else {
      // Plan slots already present as exposed melds are done, and their three hand slots (meld j
      // sits at j * 3) are taken out of scratchHand.
      for (int i = 0; i < 5; i++)
      {
        meldDone[i] = false;
        for (int j = 0; j < meldCount; j++) {
          if ((meldValues[j] == planTiles[i]) && (meldKinds[j] == planKinds[i])) {
            meldDone[i] = true;
            scratchHand[(j * 3)] = -1;
            scratchHand[(j * 3 + 1)] = -1;
            scratchHand[(j * 3 + 2)] = -1;
          }
        }
      }
      // Three passes in the order pair, runs, triplets, so pair slots claim their tiles before any
      // set slot.
      for (int i = 0; i < 3; i++)
      {
        int kindMatch = 5;
        switch (i) {
        case 0:
          kindMatch = 5;
          break;
        case 1:
          kindMatch = 1;
          break;
        case 2:
          kindMatch = 2;
        }
        for (int j = 0; j < 5; j++)
        {
          if ((meldDone[j]) || (planKinds[j] != kindMatch)) {
            continue;
          }
          int p1 = -1;
          int p2 = -1;
          int p3 = -1;
          switch (planKinds[j])
          {
          case 1:
            p1 = indexOfTile(planTiles[j], scratchHand, offset, size);
            p2 = indexOfTile(planTiles[j] + 1, scratchHand, offset, size);
            p3 = indexOfTile(planTiles[j] + 2, scratchHand, offset, size);
            if ((p1 >= 0) && (p2 >= 0) && (p3 >= 0))
            {
              scratchHand[p1] = -1;
              scratchHand[p2] = -1;
              scratchHand[p3] = -1;
              meldDone[j] = true;
            }
            break;
          case 2:
            // Each copy is set to -1 before the next search, so the same slot cannot be found
            // twice.
            p1 = indexOfTile(planTiles[j], scratchHand, offset, size);
            if (p1 >= 0)
            {
              scratchHand[p1] = -1;
              p2 = indexOfTile(planTiles[j], scratchHand, offset, size);
            }
            if (p2 >= 0)
            {
              scratchHand[p2] = -1;
              p3 = indexOfTile(planTiles[j], scratchHand, offset, size);
            }
            if (p3 >= 0)
            {
              scratchHand[p3] = -1;
              meldDone[j] = true;
            }
            break;
          case 5:
            p1 = indexOfTile(planTiles[j], scratchHand, offset, size);
            if (p1 >= 0)
            {
              scratchHand[p1] = -1;
              p2 = indexOfTile(planTiles[j], scratchHand, offset, size);
            }
            if (p2 >= 0)
            {
              scratchHand[p2] = -1;
              meldDone[j] = true;
            }
            break;
          }
          // A pair or triplet found only in part gives its tiles back so later slots can use them.
          // A run marks tiles only when all three are found, so it has nothing to give back.
          if ((!meldDone[j]) && ((planKinds[j] == 2) || (planKinds[j] == 5)))
          {
            if (p1 >= 0) {
            	scratchHand[p1] = planTiles[j];
            	}
            if (p2 >= 0) {
            	scratchHand[p2] = planTiles[j];
            	}
            if (p3 >= 0) {
            	scratchHand[p3] = planTiles[j];
            	}
          }
        }
      }
      // Unfinished slots take whatever tiles they find one by one. On a new hand, found tiles are
      // logged in fitTiles and missing ones in leftTiles.
      for (int i = 0; i < 5; i++) {
        if (meldDone[i])
        {
          continue;
        }
        short st = planTiles[i];
        // Pairs look for two tiles and other kinds for three; for a run st steps up, so it looks
        // for st, st + 1 and st + 2.
        int numTiles = planKinds[i] == 5 ? 2 : 3;
        for (int j = 0; j < numTiles; j++)
        {
          int p = indexOfTile(st, scratchHand, offset, size);
          if (p >= 0)
          {
            scratchHand[p] = -1;
            if (isNewHand) {
            fitTiles[(fitCount++)] = st; 
            }
          }else if (isNewHand) {
            leftTiles[(leftCount++)] = st;
          }

          if (planKinds[i] == 1) {
            st++;
          }

        }

      }

    }
    if (isNewHand)
    {
      // Every hand tile the plan did not use becomes a discard candidate.
      candidateLen = 0;
      for (int i = 0; i < handLen; i++) {
        if (scratchHand[i] != -1) {
          candidateTiles[(candidateLen++)] = scratchHand[i];
        }
      }
      // This must stay after the candidate scan, because findWaits reaches checkSets, which
      // writes over scratchHand. A 13-tile hand refreshes waitTiles and waitCount here.
      if (handLen != 14) {
        findWaits(hand, offset, size, true);
      }
    }
  }

  /**
   * claimOptions is a bit set, so the ladder keeps its highest bit. For example, 6 (triplet and kong)
   * gives 4, and 9 gives 8.
   */
  public final void computeClaimChoice()
  {
      if (claimOptions >= 8)
      {
          claimChoice = 8;
      }
      else
      {
          if (claimOptions >= 4)
          {
              claimChoice = 4;
          }
          else
          {
              if (claimOptions >= 2) {
                  claimChoice = 2;
              }
              else
              {
                  if (claimOptions >= 1) {
                      claimChoice = 1;
                  } else {
                      claimChoice = 0;
                  }
              }
          }
      }
  }

  /**
   * Builds claimOptions as bit flags for an offered tile: 8 win, 4 kong, 2 triplet, 1 run.
   */
  public final void evaluateClaims(short tile) {
    int claims = 0;
    // trialHand copies the loose tiles up to handSize and then takes the offered tile in slot 13.
    for (int i = meldCount * 3; i < handSize; i++) {
      trialHand[i] = hand[i];
    }
    trialHand[13] = tile;
    // offset is meldCount * 3, so the special shapes, which need offset 0, can only be found with
    // no exposed melds.
    if (evaluateShape(trialHand, meldCount * 3, 14 - meldCount * 3, 0, true) != 0) {
      claims = 8;
    }
    // With a fixed pattern a human is only offered the win.
    if ((fixedPattern) && (isHuman)) {
      claimOptions = claims;
      return;
    }
    // After a ready declaration (riichiTurn 0 or more) only the win bit can be set.
    if (riichiTurn < 0) {
      if (isHuman) {
        // A human only claims tiles the plan is missing. The tile is put in slot 13 and waits are
        // rerun without touching the lists. The first plan slot that newly becomes done is the
        // claim, and claimSlot keeps it for decideAction.
        if (indexOfTile(tile, leftTiles, 0, leftCount) >= 0)
        {
          hand[13] = tile;
          for (int i = 0; i < 5; i++) {
        	  savedMeldDone[i] = meldDone[i];
        	  }
          updateWaits(14, false);
          for (int i = 0; i < 5; i++) {
            // Only the first plan slot that the tile newly completes counts. A run slot sets bit 1
            // and a triplet slot bit 2; a pair slot sets no bit but still ends the search.
            if ((savedMeldDone[i]) || (!meldDone[i])) {
            	continue;
            }
            claimSlot = i;
            switch (planKinds[i]) {
            case 1:
              claims |= 1;
              break;
            case 2:
              claims |= 2;
            }
              break;
          }

          // Restores meldDone so the trial leaves the plan state as it was; hand[13] keeps the
          // offered tile.
          for (int i = 0; i < 5; i++) {
        	  meldDone[i] = savedMeldDone[i];
        	  }
        }
      }
      else {
    	  // Counts copies among the loose tiles up to handSize, so with handSize 13 the offered
    	  // tile in slot 13 is not counted. Three copies allow a kong and a triplet, two only a
    	  // triplet.
    	  int same = 0;
          for (int i = meldCount * 3; i < handSize; i++) {
            if (trialHand[i] == tile) {
              same++;
            }
          }
          if (same == 3) {
        	  claims |= 4;
        	  }
          if (same >= 2) {
        	  claims |= 2;
        	  }
        int gb = groupBase(tile);
        // The same three run tests as findChows: by the tile's place in its group, runs from tile
        // - 2, tile - 1 and tile each need to fit inside the group.
        if (tile < 28) {
        	int t = tile - gb;
          int i = meldCount * 3;
          int size = handSize - i;
          if ((t >= 2) && (indexOfTile(tile - 2, trialHand, i, size) >= 0) && (indexOfTile(tile - 1, trialHand, i, size) >= 0)) {
        	  claims |= 1;
        	  }
          if ((t >= 1) && (t <= 7) && (indexOfTile(tile - 1, trialHand, i, size) >= 0) && (indexOfTile(tile + 1, trialHand, i, size) >= 0)) {
        	  claims |= 1;
        	  }
          if ((t <= 6) && (indexOfTile(tile + 1, trialHand, i, size) >= 0) && (indexOfTile(tile + 2, trialHand, i, size) >= 0)) {
        	  claims |= 1;
        	  }
        }
      }
    }
    this.claimOptions = claims;
  }

  /**
   * Logs a tile given back to the game in leftTiles; past 14 entries further tiles are not logged.
   */
  private void addLeftover(short tile) {
    if (leftCount < 14) {
      leftTiles[(leftCount++)] = tile;
    }
  }

  /**
   * Marks the chosen slot with style 3 and passes its tile and this seat to game.pushDiscard; the
   * hand slot itself is not changed here, discardAndDraw moves the tiles.
   */
  public final void discardSelected()
  {
    setTileStyle(3, discardSlot, 1);
    game.pushDiscard(hand[discardSlot], seat);
  }

  /**
   * The drawn tile in slot 13 replaces the thrown tile at discardSlot. When declaringRiichi is set, it
   * returns false if the 13 tiles are not ready; a ready hand stores the current turn in
   * riichiTurn.
   */
  public final boolean discardAndDraw()
  {
    boolean flag = true;
    handSize = 13;
    // Copying before clearing matters when discardSlot is 13: that slot is then simply emptied.
    hand[discardSlot] = hand[13];
    hand[13] = -1;
    setTileStyle(0, discardSlot, 1);
    // handSize is already 13, so the sort leaves the emptied slot 13 outside.
    sortLooseTiles();
    // Before a ready declaration every slot is reset to style 0; afterwards the styles set on
    // declaring are kept.
    if (riichiTurn < 0) {
      setTileStyle(0, 0, handSize);
    }
    if (declaringRiichi) {
      // isReady tests the 13 - meldCount * 3 loose tiles. A failed declaration returns false, but
      // the discard has still been made.
      if (isReady(hand, meldCount * 3, false))
      {
        riichiTurn = turnNumber;
        setTileStyle(2, meldCount * 3, 13 - meldCount * 3);
        setAnimation(5, 25);
      }
      else
      {
        flag = false;
      }
      declaringRiichi = false;
    }
    // Incremented after riichiTurn is stored, so scoreHand sees turnNumber == riichiTurn + 1 on
    // the turn after the declaration.
    turnNumber += 1;
    // Rebuilds the plan lists, the discard candidates and the waits for the new 13-tile hand.
    updateWaits(13, true);
    justKonged = false;
    justClaimed = false;
    return flag;
  }

  /**
   * Removes slot idx. Moving left pulls later tiles down and puts -1 in slot 13; moving right
   * pushes the loose tiles before idx up by one and puts -1 in the first loose slot, meldCount *
   * 3.
   */
  private void shiftHand(int idx, boolean left)
  {
    if (left) {
      for (int i = idx; i < 13; i++) {
        hand[i] = hand[(i + 1)];
      }
      hand[13] = -1;
    }
    else
    {
      for (int i = idx; i > meldCount * 3; i--) {
        hand[i] = hand[(i - 1)];
      }
      hand[meldCount * 3] = -1;
    }
  }

  /**
   * Turns the planned drawnHand into the dealt hand. A seat other than game.dealer gives one
   * random tile back through game.addTile and keeps 13; if that call returns false, nothing more
   * is done and false is returned. Then shuffleCount random slots each swap their tile for one
   * from game.removeTile(-1), the returned tiles are logged in leftTiles, and the hand order is
   * shuffled.
   */
  public final boolean dealPlannedHand()
  {
    boolean flag = true;
    for (int i = 0; i < 14; i++) {
      hand[i] = drawnHand[i];
    }
    int handLen = 14;
    leftCount = 0;
    if (game.dealer != seat)
    {
      int p = game.randomBelow(14);
      flag = game.addTile(hand[p]);
      if (flag)
      {
        addLeftover(hand[p]);
        shiftHand(p, true);
      }
      handLen--;
      // Pattern 21 keeps all its planned tiles when not dealing.
      if (handPattern == 21) {
        shuffleCount = 0;
      }
    }
    if (flag)
    {
      for (int i = 0; i < shuffleCount; i++)
      {
        // The same slot may be picked more than once, so fewer than shuffleCount distinct slots
        // can change.
        int p = game.randomBelow(handLen);
        short t = game.removeTile(-1);
        game.addTile(hand[p]);
        addLeftover(hand[p]);
        hand[p] = t;
      }
      game.shuffleTiles(hand, 0, handLen);
    }
    return flag;
  }

  /**
   * Mode 1 makes evaluateShape record the hand's sets and pair in the pending arrays;
   * fillFromPending copies them after the exposed melds so scoreHand can read all five meld slots.
   */
  public final void scoreWinningHand()
  {
    if (evaluateShape(hand, meldCount * 3, 14 - meldCount * 3, 1, true) != 0) {
      scoreHand(!fillFromPending());
    }
  }

  /**
   * Returns the absolute index of the first slot in arr[offset, offset + len) holding t, or -1.
   * Callers set used slots to -1 so later searches pass over them.
   */
  private static int indexOfTile(int t, short[] arr, int offset, int len)
  {
    for (int i = 0; i < len; i++) {
      if (t == arr[(i + offset)]) {
        return i + offset;
      }
    }
    return -1;
  }

  /**
   * Proceeds only when exposed and pending sets add up to four; the pair in pending slot 4 goes to
   * meld slot 4.
   */
  private boolean fillFromPending()
  {
    if (meldCount + pendCount != 4) {
      return false;
    }
    for (int i = 0; i < pendCount; i++)
    {
      meldKinds[(meldCount + i)] = pendKinds[i];
      meldValues[(meldCount + i)] = pendValues[i];
    }
    meldKinds[4] = pendKinds[4];
    meldValues[4] = pendValues[4];
    return true;
  }

  /**
   * Records an exposed meld and writes three tiles into its hand slots: t, t + 1 and t + 2 for a
   * run (kind 1), three copies otherwise. A fifth meld and a pair (kind 5) are refused with false.
   * The caller must have freed the three slots first, as removeMeldTiles does.
   */
  private boolean addMeld(int type, int start)
  {
	  int t = start;
	  
    if (meldCount >= 4) {
      return false;
    }
    if (type == 5) {
      return false;
    }
    meldKinds[meldCount] = ((short)type);
    meldValues[meldCount] = ((short)start);
    for (int i = meldCount * 3; i <= meldCount * 3 + 2; i++)
    {
      hand[i] = ((short)t);
      if (type == 1) {
        t++; 
      }
    }
    meldCount += 1;
    return true;
  }

  /**
   * Sets fill pending slots 0 to 3 and are counted in pendCount; a pair always overwrites slot 4
   * and is not counted. Once four sets are held, only a pair is accepted.
   */
  private boolean addPendingMeld(int type, int start)
  {
    if (pendCount >= 5) {
      return false;
    }
    if ((pendCount == 4) && (type != 5)) {
      return false;
    }
    if (type == 5)
    {
      pendKinds[4] = ((short)type);
      pendValues[4] = ((short)start);
    }
    else
    {
      pendKinds[pendCount] = ((short)type);
      pendValues[pendCount] = ((short)start);
      pendCount += 1;
    }
    return true;
  }

  /**
   * Stores the canvas, seat and whether the seat is human, then allocates the arrays. riichiTurn
   * and the hand slots get their starting value of -1 only in reset.
   */
  public MahjongPlayer(MahjongCanvas canvas, int seatIndex, boolean human) {
	  discardSlot = -1;
	  riichiDiscard = 0;
	  seat = 0;
	  startPoints = 0;
	  points = 0;
	  pointsChange = 0;
	  portraitRow = 0;
	  expression = 0;
	  expressionTimer = 0;
	  fanValues = null;
	  leftCount = 0;
	  candidateLen = 0;
	  shuffleCount = 0;
	  fitCount = 0;

    game = canvas;
    seat = seatIndex;
    isHuman = human;
    allocateArrays();
  }

  /**
   * The sizes here fix the limits used elsewhere: 14 hand slots, 5 plan and meld slots, 13 waits,
   * 5 candidates, 42 fan ids and 6 skill flags.
   */
  private void allocateArrays() {
    waitTiles = new short[13];
    hand = new short[14];
    tileStyles = new short[14];
    drawnHand = new short[14];
    leftTiles = new short[14];
    fitTiles = new short[14];
    candidateTiles = new short[14];
    planKinds = new short[5];
    planTiles = new short[5];
    rangeStarts = new short[5];
    rangeEnds = new short[5];
    targetHand = new short[14];
    scratchHand = new short[14];
    trialHand = new short[14];
    sortBuffer = new short[14];
    meldDone = new boolean[5];
    savedMeldDone = new boolean[5];
    meldKinds = new short[5];
    meldValues = new short[5];
    pendKinds = new short[5];
    pendValues = new short[5];
    // groupBases holds group boundaries: group g covers values from groupBases[g] up to, but not
    // including, groupBases[g + 1]. That gives one group fewer than entries.
    groupStart = new short[groupBases.length - 1];
    groupLen = new short[groupBases.length - 1];
    groupHasWait = new boolean[groupBases.length - 1];
    candidates = new int[5];
    fanValues = new short[42];
    skillActive = new byte[6];
    points = 0;
  }

  /**
   * Clears per-hand state: hand slots become -1, tile styles 3, riichiTurn -1, and meld, pending,
   * wait and fan data 0. points, startPoints and the plan arrays are left as they are.
   */
  public final void reset()
  {
    stateFlags = 0;
    waitCount = 0;
    handSize = 0;
    skillUses = 0;
    int i = 0;
    for (i = 0; i < 6; i++) {
      skillActive[i] = 0;
    }
    justKonged = false;
    justClaimed = false;
    for (i = 0; i < 42; i++) {
      fanValues[i] = 0;
    }
    for (i = 0; i < 14; i++) {
         trialHand[i] = (scratchHand[i] = hand[i] = drawnHand[i] = -1);
      tileStyles[i] = 3;
    }
    for (i = 0; i < groupBases.length - 1; i++) {
       groupStart[i] = (groupLen[i] = 0); 
       groupHasWait[i] = false;
    }
    for (i = 0; i < 5; i++) {
      pendValues[i] = (pendKinds[i] = (meldKinds[i] = meldValues[i] = 0));
      meldDone[i] = false;
    }
    for (i = 0; i < 13; i++) {
      waitTiles[i] = 0;
    }
    meldCount = 0;
    pendCount = 0;
    turnNumber = 0;
    riichiTurn = -1;
    declaringRiichi = false;
    leftCount = 0;
    fitCount = 0;
    expression = 0;
    expressionTimer = 0;
  }

  /**
   * Applies the style to every loose slot, up to slot 13.
   */
  public final void fillRange(int style)
  {
    setTileStyle(style, meldCount * 3, 14 - meldCount * 3);
  }

  /**
   * start + count must not pass 14.
   */
  public final void setTileStyle(int style, int start, int count)
  {
    for (int j = start; j < start + count; j++)
    {
      tileStyles[j] = ((short)style);
    }
  }

  /**
   * Returns the group index g with groupBases[g] <= t < groupBases[g + 1], or -1 when t lies in
   * none.
   */
  private static int groupOf(int t)
  {
    for (int i = 0; i < groupBases.length - 1; i++) {
      if ((t >= groupBases[i]) && (t < groupBases[(i + 1)])) {
        return i;
      }
    }
    return -1;
  }

  /**
   * t must lie in a group, since the index from groupOf is used directly.
   */
  public static int groupBase(int t)
  {
    int idx = groupOf(t);
    return groupBases[idx];
  }

  // Returns the hand index of a tile whose removal leaves a ready hand, or -1.
  public final int findReadyDiscard(boolean storeWaits)
  {
    // Works on sorted local copies, so hand is not reordered.
    short[] tiles = new short[14];
    short[] sortedCopy = new short[14];
    int offset = meldCount * 3;
    int size = 14 - offset;
    int bestIdx = -1;
    for (int i = 0; i < size; i++) {
      tiles[i] = hand[(i + offset)];
    }
    sortTiles(tiles, 0, size);
    for (int i = 0; i < size; i++) {
      sortedCopy[i] = tiles[i];
    }
    // findWaits reads the first size - 1 sorted tiles, so the first try leaves out the largest
    // tile.
    if (findWaits(tiles, 0, size - 1, storeWaits))
    {
      int target = tiles[(size - 1)];
      bestIdx = indexOfTile(target, hand, offset, size);
    }
    // On each step down, tiles[i] takes sortedCopy[i + 1], so the first size - 1 entries are always
    // sortedCopy with index i left out. For example, sortedCopy a,b,c,d gives [a,b,c], then
    // [a,b,d], then [a,c,d].
    int i = size - 2; 
    while ((i >= 0) && (bestIdx < 0))
    {
      short orig = tiles[i];
      tiles[i] = sortedCopy[i + 1];
      // When neighbours are equal the new subset equals the previous one, so the test is not
      // repeated.
      if (orig != tiles[i])
      {
        if (findWaits(tiles, 0, size - 1, storeWaits))
        {
          int target = sortedCopy[i];
          // The result is the first slot in hand holding that value. The search stops at the first
          // success, so stored waits belong to that discard.
          bestIdx = indexOfTile(target, hand, offset, size);
        }
      }
      i--;
    }
    return bestIdx;
  }

  /**
   * Tests the 13 - startIdx tiles from startIdx; special hands are only considered when startIdx
   * is 0.
   */
  private boolean isReady(short[] tiles, int startIdx, boolean storeWaits)
  {
    return findWaits(tiles, startIdx, 13 - startIdx, storeWaits);
  }

  // Counts the tiles that would complete the hand; stores them in waitTiles when asked to.
  private boolean findWaits(short[] tiles, int offset, int tileCount, boolean storeWaits)
  {
    int count = 0;
    if (storeWaits) {
      waitCount = 0;
    }
    // Mode 2 makes evaluateShape set singleWait and, for a regular shape, groupHasWait.
    int result = evaluateShape(tiles, offset, tileCount, 2, true);
    if (result == 0) {
      return false;
    }
    if (result == 2)
    {
      switch (this.handType)
      {
      // A complete orphanTiles set waits on any of its tiles; otherwise the one missing tile is
      // the wait.
      case 6:
        if (singleWait == -1)
        {
          count = 13;
          if (storeWaits) {
            for (int i = 0; i < orphanTiles.length; i++) {
              waitTiles[i] = orphanTiles[i];
            }
          }
        }
        else
        {
          count = 1;
          if (storeWaits) {
            waitTiles[0] = singleWait;
          }
        }
        break;
      // For the pair shape the wait is the unpaired tile.
      case 27:
        count = 1;
        if (storeWaits) {
          waitTiles[0] = singleWait;
        }
      }
    }
    // Real tiles are also tried for regular shapes and the two pair shapes, whose lists may gain
    // entries after the special ones. groupHasWait comes from the call above; the trial calls use
    // mode 0, which leaves it alone.
    if ((result == 1) || ((result == 2) && ((handType == 9) || (handType == 27))))
    {
      short[] augmented = new short[tileCount + 1];
      for (int i = 0; i < tileCount; i++) {
        augmented[i] = tiles[(offset + i)];
      }
      for (int g = 0; g < groupBases.length - 1; g++) {
        if (!groupHasWait[g]) {
          continue;
        }
        // The first three groups try every value; each later group only tries its base value. For
        // example, a flagged group from 10 to 18 gives nine trials.
        boolean isTileGroup = g < 3;
        if (isTileGroup)
        {
          for (int v = groupBases[g]; v < groupBases[(g + 1)]; v++)
          {
            augmented[tileCount] = (short)v;
            if (evaluateShape(augmented, 0, tileCount + 1, 0, false) != 0)
            {
              if (storeWaits) {
                waitTiles[count] = (short)v;
              }
              count += 1;
            }
          }
        }
        else
        {
          augmented[tileCount] = groupBases[g];
          if (evaluateShape(augmented, 0, tileCount + 1, 0, false) != 0)
          {
            if (storeWaits) {
              waitTiles[count] = groupBases[g];
            }
            count += 1;
          }
        }
      }
    }
    // Only waitTiles[0] is compared with the rest; a repeat is dropped by moving the last entry
    // into slot 0. For example, 5,8,5 becomes 5,8 with count 2.
    if (storeWaits)
    {
      boolean dup = false;
      for (int i = 1; i < count; i++) {
        if (waitTiles[i] == waitTiles[0])
        {
          dup = true;
          break;
        }
      }
      if (dup)
      {
        waitTiles[0] = waitTiles[(count - 1)];
        count -= 1;
      }
      waitCount = count;
    }
    return count > 0;
  }

  // Checks whether the sorted tiles split into triplets and runs only.
  private boolean checkSets(short[] tiles, int offset, int size, boolean storePending)
  {
    // Needs a multiple of three tiles, and the input must be sorted.
    if (size % 3 != 0) {
      return false;
    }
    int usedTiles = 0;
    // Copies into scratchHand from index 0, writing over whatever it held.
    for (int i = 0; i < size; i++) {
      scratchHand[i] = tiles[(i + offset)];
    }
    for (int i = 0; i < size;) {
      // Takes a triplet first when the next two tiles match; otherwise tries a run starting at
      // this tile.
      if ((scratchHand[i] == scratchHand[(i + 1)]) && (scratchHand[i] == scratchHand[(i + 2)]))
      {
        if (storePending) {
          addPendingMeld(2, scratchHand[i]);
        }
        scratchHand[(i + 2)] = (scratchHand[(i + 1)] = (scratchHand[i] = -1));
        usedTiles += 3;
        i += 3;
      }
      else
      {
        int gb = groupBase(scratchHand[i]);
        if (gb < 28)
        {
          // A run cannot start past place 6 of its group.
          if (scratchHand[i] >= gb + 7) {
            break;
          }
          int j1 = 0;
          int j2 = 0;
          int j = i + 1;
          // The second search continues from the first match, so t + 2 must lie after t + 1. An
          // index of 0 means not found, since any match lies after i.
          for (; j < size; j++) {
            if (scratchHand[j] == scratchHand[i] + 1) {
              j1 = j; 
              break;
            }
          }
          for (; j < size; j++) {
            if (scratchHand[j] == scratchHand[i] + 2) {
              j2 = j; 
              break;
            }
          }
          if ((j1 == 0) || (j2 == 0)) {
            break;
          }
          if (storePending) {
            addPendingMeld(1, scratchHand[i]);
          }
          scratchHand[(j2)] = (scratchHand[(j1)] = (scratchHand[i] = -1));
          usedTiles += 3;
        }

      }

      // Moves i to the next tile not yet used.
      for (; i < size; i++) {
        if (scratchHand[i] > 0) {
          break;
        }
      }

    }

    // True only when every tile went into a set. For example, 1,1,1,2,3,4 gives a triplet of 1 and
    // a run from 2.
    return usedTiles == size;
  }

  public final void sortLooseTiles()
  {
    sortTiles(hand, meldCount * 3, handSize - meldCount * 3);
  }

  /**
   * Bubble sort, ascending and in place, over arr[start, start + n).
   */
  public static void sortTiles(short[] arr, int start, int n)
  {
    boolean changed;
    do
    {
      changed = false;
      for (int i = start; i < start + n - 1; i++) {
        if (arr[i] > arr[(i + 1)])
        {
          short tmp = arr[i];
          arr[i] = arr[(i + 1)];
          arr[(i + 1)] = tmp;
          changed = true;
        }
      }
    }
    while (changed);
  }

  /**
   * Mode 0 only tests, mode 1 also records the sets, and mode 2 is the wait search used by
   * findWaits.
   */
  public final int evaluateHand(int mode)
  {
    return evaluateShape(hand, meldCount * 3, 14 - meldCount * 3, mode, true);
  }

  // Returns 0 when the tiles form no hand, 1 for a regular shape and 2 for one of the special hands.
  private int evaluateShape(short[] tiles, int offset, int tileCount, int mode, boolean allowSpecialHand)
  {
    int result = 1;
    // sortBuffer copies at the same indices, so offset + tileCount must stay within 14.
    for (int i = offset; i < offset + tileCount; i++) {
      sortBuffer[i] = tiles[i];
    }
    sortTiles(sortBuffer, offset, tileCount);
    // Special shapes are only tried with no exposed melds and when the caller allows them.
    if ((allowSpecialHand) && (offset == 0))
    {
      singleWait = -1;
      int pairsFound = 0;
      boolean checkSpecial = true;
      short[] remaining = null;
      // Counts pairs in sorted order, stepping over both tiles of each. In mode 2 singleWait keeps
      // the last unpaired tile; for example, 1,1,4,5,5 gives two pairs and singleWait 4.
      for (int i = offset; i < tileCount - 1; i++)
      {
        if (sortBuffer[i] == sortBuffer[(i + 1)])
        {
          pairsFound++;
          i++;
        }
        else if (mode == 2)
        {
          singleWait = sortBuffer[i];
        }
      }
      // With an odd count whose scan paired every tile it saw, the last tile is the single.
      if ((tileCount % 2 == 1) && (mode == 2) && (singleWait == -1)) {
        singleWait = sortBuffer[(tileCount - 1)];
      }
      // Seven pairs, or six pairs in a 13-tile wait search, give type 27. Six pairs all in one
      // group below 28, with no tile on the group's first or last position, are reported as type 9
      // and skip the orphanTiles test.
      if ((pairsFound == 7) || ((pairsFound == 6) && (mode == 2)))
      {
        handType = 27;
        if (pairsFound == 6)
        {
          boolean consecutive = true;
          int base = groupBase(sortBuffer[offset]);
          if (base >= 28) {
            consecutive = false;
          }
          for (int i = offset + 1; (i < tileCount) && (consecutive); i++) {
            if (groupBase(sortBuffer[i]) != base) {
              consecutive = false;
            } else if ((sortBuffer[i] == base) || (sortBuffer[i] == base + 8)) {
              consecutive = false;
            }
          }
          if (consecutive)
          {
            checkSpecial = false;
            handType = 9;
          }
        }
        result = 2;
      }
      if (checkSpecial)
      {
        // remaining is a copy whose entries are set to -1 as tiles use them.
        remaining = new short[orphanTiles.length];
        for (int i = 0; i < orphanTiles.length; i++) {
          remaining[i] = orphanTiles[i];
        }
        int extraCount = 0;
        int unmatchedCount = 0;
        int matchedCount = 0;
        // Each tile uses up one copy from orphanTiles. One further tile may repeat an orphanTiles entry, and
        // the scan stops at the third tile outside orphanTiles.
        for (int i = offset; i < tileCount; i++)
        {
          boolean found = false;
          for (int k = 0; k < remaining.length; k++) {
            if (sortBuffer[i] == remaining[k])
            {
              found = true;
              remaining[k] = -1;
              matchedCount++;
              break;
            }
          }
          if (!found)
          {
            if (extraCount == 0) {
              for (int k = 0; k < orphanTiles.length; k++) {
                if (sortBuffer[i] == orphanTiles[k])
                {
                  found = true;
                  extraCount++;
                  break;
                }
              }
            }
            if (!found)
            {
              unmatchedCount++;
              if (unmatchedCount > 2) {
                break;
              }
            }
          }
        }
        // Every tile fit orphanTiles with at most one repeat, so the shape is returned at once as
        // type 6.
        if (unmatchedCount == 0)
        {
          handType = 6;
          // In the wait search, singleWait becomes the first orphanTiles tile still missing. It is -1
          // when none is missing, which findWaits turns into a wait on every orphanTiles tile.
          if (mode == 2)
          {
            if (matchedCount != remaining.length)
            {
              for (int i = 0; i < remaining.length; i++) {
                if (remaining[i] != -1)
                {
                  singleWait = remaining[i];
                  break;
                }
              }
            }
            else {
              singleWait = -1;
            }
          }
          return 2;
        }
      }
    }
    // Splits the sorted tiles into group runs and counts defects: a group of 3n + 1 tiles is one,
    // and each 3n + 2 group beyond the first is one. For example, 14 tiles split 3/5/6 have one 3n
    // + 2 group and no defect, so they may form a hand.
    int pos = offset;
    int pairGroups = 0;
    int defectCount = 0;
    for (int g = 0; g < groupBases.length - 1; g++)
    {
      groupStart[g] = (groupLen[g] = 0);
      // pos < 14 keeps the read inside sortBuffer after the last tile.
      if ((pos < 14) && (sortBuffer[pos] >= groupBases[g]) && (sortBuffer[pos] < groupBases[(g + 1)]))
      {
        groupStart[g] = ((short)pos);
        while ((pos < offset + tileCount) && (sortBuffer[pos] < groupBases[(g + 1)])) {
          pos++;
        }
        groupLen[g] = ((short)(pos - groupStart[g]));
        switch (groupLen[g] % 3)
        {
        case 1:
          defectCount++;
          break;
        case 2:
          pairGroups++;
          if (pairGroups > 1) {
            defectCount++; 
          }
          break;
        }

      }

    }

    // Two defects rule out a regular shape, though a special result found above is still returned.
    if (defectCount >= 2)
    {
      if (result == 2) {
        return result; 
      }
      return 0;
    }
    // With one defect, only the 13-tile wait search goes on. For example, 13 tiles split 5/5/3
    // give two remainder-2 groups, which is one defect, and both 5-tile groups are flagged as
    // places a wait can lie. No split into sets is tried here; findWaits then tests real tiles.
    if (defectCount == 1)
    {
      if (mode == 2)
      {
        for (int g = 0; g < groupBases.length - 1; g++) {
          groupHasWait[g] = (groupLen[g] % 3 != 0);
        }

        if (result == 2) {
          return result; 
        }
        return 1;
      }
      if (result == 2) {
        return result; 
      }
      return 0;
    }
    // A special result returns before any split into sets is tried.
    if (result == 2) {
      return result; 
    }
    // Mode 1 clears the pending sets first so only this hand's sets are recorded.
    short[] groupRest = new short[14];
    if (mode == 1)
    {
      for (int i = 0; i < 5; i++) {
        pendValues[i] = (pendKinds[i] = 0);
      }

      pendCount = 0;
    }
    // With no defects each group has 3n or 3n + 2 tiles; the loop stops at the first group that
    // fails.
    for (int g = 0; (g < groupBases.length - 1) && (result != 0); g++) {
      if (groupLen[g] <= 0)
      {
        continue;
      }
      switch (groupLen[g] % 3)
      {
      case 0:
        // A 3n group must split fully into sets.
        result = checkSets(sortBuffer, groupStart[g], groupLen[g], mode == 1) ? 1 : 0;
        break;
      case 2:
        boolean found = false;
        int aux = 0;
        // try each pair in the group as the hand's pair
        while ((aux < groupLen[g] - 1) && (!found))
        {
          short first = groupRest[aux] = sortBuffer[(groupStart[g] + aux)];
          if (groupRest[aux] == sortBuffer[(groupStart[g] + aux + 1)])
          {
            int savedPendCount = pendCount;
            for (int k = aux + 2; k < groupLen[g]; k++) {
              groupRest[(k - 2)] = sortBuffer[(groupStart[g] + k)];
            }

            // groupRest holds the group minus the two pair tiles. The tiles before aux were copied
            // on earlier steps, and the ones after the pair are moved down by two.
            found = checkSets(groupRest, 0, groupLen[g] - 2, mode == 1);
            groupRest[aux] = first;
            if (!found)
            {
              // After a failed pair, the further copies of that value are skipped, since they
              // would leave the same rest, and are copied into groupRest to keep its prefix.
              for (; (first == sortBuffer[(groupStart[g] + aux)]) && (aux < groupLen[g] - 1); aux++)
              {
                groupRest[aux] = sortBuffer[(groupStart[g] + aux)];
              }
              // Drops the sets recorded by the failed attempt.
              pendCount = savedPendCount;
              continue;
            }
            if (mode == 1) {
              // The pair goes to pending slot 4.
              addPendingMeld(5, first); 
            }
          }
          aux++;
        }

        result = found ? 1 : 0;
        break;
      }

    }
    return result;
  }

  /**
   * Up to three tries, each with a fresh generateHandPattern. A try takes tiles from the game slot
   * by slot; when a slot fails, game.restoreMeld hands back the slots already taken, in reverse
   * order, before the next try. Returns true when a try succeeded.
   */
  public final boolean buildPlan()
  {
    int i;
    for (i = 0; i < 3; i++) {
      boolean success = true;
      generateHandPattern();
      if (fixedPattern) {
    	  success = tryTargetTiles(); 
      }else
      {
        int j;
        // Stops at the first failing slot with j on it, so the undo loop covers only slots that
        // succeeded.
        for (j = 0; (j < 5) && (success = tryMeld(j)); j++) {
        }
        if (!success)
        {
          while (--j >= 0) {
            game.restoreMeld(planKinds[j], planTiles[j]);
          }
        }
      }
      if (success) {
        break;
      }
    }
    return i != 3;
  }

  /**
   * The pattern types that use targetHand instead of plan slots.
   */
  public static boolean isSpecialType(int type) {
	  return (type == 9 || type == 27 || type == 6);
  }

  /**
   * planTiles is left for tryMeld to fill.
   */
  private void setMeld(int idx, int kind, int rangeStart, int rangeEnd) {
    planKinds[idx] = ((short)kind);
    rangeStarts[idx] = ((short)rangeStart);
    rangeEnds[idx] = ((short)rangeEnd);
  }

  /**
   * Takes the targetHand tiles one by one into drawnHand with kind 6; on a failure the tiles
   * already taken are given back in reverse order.
   */
  private boolean tryTargetTiles() {
    boolean success = true;
    int j = 0;
    for (; (j < 14) && (success = game.takeMeld(6, targetHand[j], drawnHand, j, true)); j++) {
    }
    if (!success)
    {
      while (--j >= 0) {
        game.restoreMeld(6, drawnHand[j]);
      }
    }
    return success;
  }

  /**
   * Turns plan slot idx into a real meld through game.takeMeld, with up to three attempts of fresh
   * random picks. Kind 0 and empty or unusable ranges become random choices; on success the chosen
   * kind, tile and range are stored back in the slot.
   */
  private boolean tryMeld(int idx)
  {
    int attempt = 0;
    boolean success = false;
    int tileVal = 0;
    int meldType = 0;
    int rangeEnd = 0;
    int rangeStart = 0;
    while ((attempt < 3) && (!success)) {
      meldType = planKinds[idx];
      rangeStart = rangeStarts[idx];
      rangeEnd = rangeEnds[idx];
      if (meldType == 0)
      {
        // Kind 0 becomes a run when game.randomBelow(4) is above 0, else a triplet, but a range of
        // 0 to 28 forces a triplet.
        meldType = game.randomBelow(4) > 0 ? 1 : 2;
        if ((rangeStart == 0) && (rangeEnd == 28) && (meldType == 1)) {
          meldType = 2;
        }
      }
      if (meldType == 1)
      {
        // For runs, 0 to 28 means no range. A range reaching 28, or spanning two groups, is
        // dropped; otherwise both ends are clamped to place 6 so the run fits in its group.
        if ((rangeEnd == 28) && (rangeStart == 0)) {
          rangeEnd = 0;
        }
        if (rangeStart != 0)
        {
          if ((rangeStart >= 28) || (rangeEnd >= 28))
          {
            rangeEnd = (rangeStart = 0);
          }
          else
          {
            int startBase = groupBase(rangeStart);
            int endBase = groupBase(rangeEnd);
            if (startBase != endBase)
            {
              rangeEnd = (rangeStart = 0);
            }
            else
            {
              if (rangeStart > startBase + 6) {
                rangeStart = startBase + 6;
              }
              if (rangeEnd > endBase + 6) {
                rangeEnd = endBase + 6;
              }
            }
          }
        }
      }
      // rangeStart 0 means one value is picked here. With no rangeEnd, a random group base is
      // picked, from the first three for runs and four otherwise. Bases 1, 10 and 19 get
      // randomBelow(7) added for runs or randomBelow(9) otherwise; any other value becomes 28 plus
      // randomBelow(7). For example, a triplet slot with range 0 to 28 takes the default case, so
      // its value starts at 28.
      if (rangeStart == 0)
      {
        if (rangeEnd == 0)
        {
          int r = game.randomBelow(meldType == 1 ? 3 : 4);
          rangeEnd = groupBases[r];
        }
        switch (rangeEnd)
        {
        case 1:
        case 10:
        case 19:
          rangeEnd += game.randomBelow(meldType == 1 ? 7 : 9);
          break;
        default:
          rangeEnd = 28 + game.randomBelow(7);
        }
        rangeStart = rangeEnd;
      }
      // Tries as many random values in the range as the range is wide; values may repeat, so not
      // every value is sure to be tried.
      for (int a = 0; (a < rangeEnd + 1 - rangeStart) && (!success); a++)
      {
        tileVal = rangeStart + game.randomBelow(rangeEnd + 1 - rangeStart);
        success = game.takeMeld(meldType, tileVal, drawnHand, idx * 3, true);
      }
      attempt++;
    }
    if (success)
    {
    	planKinds[idx] = ((short)meldType);
    	planTiles[idx] = ((short)tileVal);
      rangeStarts[idx] = ((short)rangeStart);
      rangeEnds[idx] = ((short)rangeEnd);
    }
    return success;
  }

  // Sets up the planned melds or target tiles for the current hand pattern.
  private void generateHandPattern()
  {
    // drawnHand is cleared here and then filled by the takeMeld calls in buildPlan.
    for (int i = 0; i < 14; i++) {
      drawnHand[i] = 0;
    }
    // Rolled from the bounds set by adjustRanges; some patterns below override it.
    shuffleCount = (game.randomBelow(highBound - lowBound) + lowBound);
    for (int i = 0; i < 5; i++) {
      // -1 marks slots the pattern leaves unset; for plan patterns they become kind 0 with a range
      // of 0 to 0 at the end.
      rangeEnds[i] = (rangeStarts[i] = (planTiles[i] = (planKinds[i] = -1)));
    }
    int i;
    switch (handPattern)
    {
    case 0:
      shuffleCount = 0;
      break;
    case 1:
    case 2:
    case 21:
      shuffleCount = 1;
      break;
    // Triplets on 28 to 31; pattern 4 turns a random one into the pair.
    case 3:
    case 4:
      for (i = 0; i < 4; i++) {
        setMeld(i, 2, 28 + i, 28 + i);
      }
      if (handPattern == 4) {
        planKinds[game.randomBelow(4)] = 5;
      }
      break;
    // Triplets on 32 to 34; pattern 16 turns a random one into the pair.
    case 5:
    case 16:
      for (i = 0; i < 3; i++) {
        setMeld(i, 2, 32 + i, 32 + i);
      }
      if (handPattern == 16) {
        planKinds[game.randomBelow(3)] = 5;
      }
      break;
    case 6:
      // Takes all of orphanTiles, then random repeats of it for the remaining 14 - orphanTiles.length slots.
      for (i = 0; i < orphanTiles.length; i++) {
    	  targetHand[i] = orphanTiles[i]; 
    	  }
      for (; i < 14; i++) {
        targetHand[i] = orphanTiles[game.randomBelow(orphanTiles.length)];
      }
      break;
    // Triplets on the first or last value of a random group among the first three, four of them
    // for pattern 7 and one to three for 23; the remaining sets are open kind 0 picks. The pair
    // follows the same end rule, or gets a range ending at the base when a base of 28 or more is
    // picked.
    case 7:
    case 23:
    {
      int count = handPattern == 7 ? 4 : game.randomBelow(3) + 1;
      for (i = 0; i < count; i++)
      {
        int v = groupBases[game.randomBelow(3)];
        v += (game.randomBelow(2) == 0 ? 0 : 8);
        setMeld(i, 2, v, v);
      }
      for (; i < 4; i++) {
    	  setMeld(i, 0, 0, 28); 
    	  }
      int extra = groupBases[game.randomBelow(handPattern == 7 ? 3 : 4)];
      if (extra >= 28)
      {
        setMeld(4, 5, 0, extra);
        break;
         }
      extra += (game.randomBelow(2) == 0 ? 0 : 8);
      setMeld(4, 5, extra, extra);
      break;
    }
    // One slot per allRedTiles entry, so it can have at most five entries; one random slot is the
    // pair and the others triplets.
    case 8:
    {
      int pairSlot = game.randomBelow(allRedTiles.length);
      for (i = 0; i < allRedTiles.length; i++) {
        setMeld(i, pairSlot == i ? 5 : 2, allRedTiles[i], allRedTiles[i]);
      }
      break;
    }
    // Seven pairs on places 1 to 7 of one random group, each value twice.
    case 9:
    {
      int base = groupBases[game.randomBelow(3)];
      for (i = 0; i < 7; i++)
      {
        targetHand[(i * 2)] = (targetHand[(i * 2 + 1)] = (short)(base + i + 1));
      }
      break;
    }
    case 10:
    {
      // One allGreenTiles entry is skipped and the next five are used, one of them as the pair, so allGreenTiles
      // needs at least six entries.
      int skipIndex = game.randomBelow(allGreenTiles.length);
      int pairSlot = game.randomBelow(5);
      int src = 0;
      for (i = 0; i < 5; i++)
      {
        if (src == skipIndex) {
          src++;
        }
        short tile = allGreenTiles[(src++)];
        setMeld(i, pairSlot == i ? 5 : 2, tile, tile);
      }
      break;
    }
    // Triplets on consecutive values, four for pattern 11 and three for 19, starting at base plus
    // randomBelow(9 - nSteps) so the last one stays in the group; the remaining sets are random
    // runs.
    case 11:
    case 19:
    {
      int base = groupBases[game.randomBelow(3)];
      int nSteps = handPattern == 11 ? 4 : 3;
      int p = base + game.randomBelow(9 - nSteps);
      for (i = 0; i < nSteps; i++)
      {
        setMeld(i, 2, p, p);
        p++;
      }
      for (; i < 4; i++) {
    	  setMeld(i, 1, 0, 0); 
    	  }
      break;
    }
    // Four triplets for patterns 12 and 28, three for 18, all with random values; leftover set
    // slots are random runs.
    case 12:
    case 18:
    case 28:
    {
      int tripCount = (handPattern != 12) && (handPattern != 28) ? 3 : 4;
      for (i = 0; i < tripCount; i++) {
        setMeld(i, 2, 0, 0);
      }
      for (; i < 4; i++) {
    	  setMeld(i, 1, 0, 0); 
    	  }
      break;
    }
    // Runs from places 0, 3 and 6 of one group. Pattern 13 adds a triplet and a pair on 28 and 31,
    // with which gets which picked at random.
    case 13:
    case 26:
    {
      int base = groupBases[game.randomBelow(3)];
      for (i = 0; i < 3; i++) {
        setMeld(i, 1, base + i * 3, base + i * 3);
      }
      if (handPattern == 13)
      {
        int tileIdx = game.randomBelow(2);
        setMeld(3, tileIdx == 0 ? 2 : 5, 28, 28);
        setMeld(4, tileIdx == 1 ? 2 : 5, 31, 31);
      }
      break;
    }
    // Five triplet slots with range 0 to 28; slot 4 is made the pair at the end, since no pair was
    // set.
    case 14:
      for (i = 0; i < 5; i++) {
        setMeld(i, 2, 0, 28);
      }
      break;
    // Pattern 15 has no triplets and 17 has one or two with range 0 to 28. The other sets are kind
    // 0 with range end base, and the pair ends at base, or at 28 for pattern 17 when its roll is
    // 0.
    case 15:
    case 17:
    {
      int nTrip = handPattern == 15 ? 0 : game.randomBelow(2) + 1;
      int base = groupBases[game.randomBelow(3)];
      for (i = 0; i < nTrip; i++) {
        setMeld(i, 2, 0, 28);
      }
      for (; i < 4; i++) {
        setMeld(i, 0, 0, base);
      }
      setMeld(4, 5, 0, (game.randomBelow(4) <= 0) && (handPattern != 15) ? 28 : base);
      break;
    }
    // Each set gets a random kind and group. A group base of 28 gives a range of 0 to 28 and
    // counts in honorCount; other groups use their first value or the last start that fits, place
    // 8 for a triplet and 6 for a run. Pattern 25 moves the pair to a range ending at 28 when no
    // set used that base.
    case 20:
    case 25:
    {
      int honorCount = 0;
      for (i = 0; i < 4; i++)
      {
        int kind = game.randomBelow(2) == 0 ? 2 : 1;
        int tileIdx = groupBases[game.randomBelow(handPattern == 20 ? 3 : 4)];
        if (tileIdx == 28)
        {
          setMeld(i, kind, 0, 28);
          honorCount++;
        }
        else
        {
          tileIdx += (game.randomBelow(2) == 0 ? 0 : kind == 2 ? 8 : 6);
          setMeld(i, kind, tileIdx, tileIdx);
        }
      }
      int tileIdx = groupBases[game.randomBelow(handPattern == 20 ? 3 : 4)];
      if ((handPattern == 25) && (honorCount == 0)) {
        tileIdx = 28;
      }
      if (tileIdx >= 28)
      {
        setMeld(4, 5, 0, tileIdx);
        break;
      }
      tileIdx += (game.randomBelow(2) == 0 ? 0 : 8);
      setMeld(4, 5, tileIdx, tileIdx);
      break;
    }
    // The same place in each of the first three groups: triplets for pattern 22 with a shift from
    // randomBelow(9), runs for 29 with one from randomBelow(7).
    case 22:
    case 29:
    {
      int kind = handPattern == 22 ? 2 : 1;
      int shift = game.randomBelow(kind == 2 ? 9 : 7);
      for (int j = 0; j < 3; j++) {
        setMeld(j, kind, groupBases[j] + shift, groupBases[j] + shift);
      }
      break;
    }
    // Two identical runs in one group, once for pattern 32 and twice for 24; the retry loop keeps
    // the second pair of runs out of the first pair's group.
    case 24:
    case 32:
    {
      int prev = -1;
      int doubleCount = handPattern == 32 ? 1 : 2;
      for (int j = 0; j < doubleCount; j++)
      {
        int v;
        while ((v = groupBases[game.randomBelow(3)]) == prev)
        {
        }
        prev = v;
        int t = game.randomBelow(7) + v;
        setMeld(j * 2, 1, t, t);
        setMeld(j * 2 + 1, 1, t, t);
      }
      break;
    }
    // Seven distinct values, each placed twice; a value already used is rolled again.
    case 27:
    {
      int t = -1;
      for (int j = 0; j < 7; j++)
      {
        int ok = 0;
        while (ok == 0)
        {
          ok = 1;
          t = game.randomBelow(34) + 1;
          for (i = 0; i < j; i++) {
            if (t == targetHand[(i * 2)])
            {
              ok = 0;
              break;
            }
          }
        }
        targetHand[(j * 2)] = (targetHand[(j * 2 + 1)] = (short)t);
      }
      break;
    }
    // Five run slots; slot 4 becomes the pair at the end.
    case 30:
      for (i = 0; i < 5; i++) {
        setMeld(i, 1, 0, 0);
      }
    }
    // For plan patterns, unset slots become kind 0 with range 0 to 0, and the pair is made to sit
    // in slot 4: set there when none exists, or swapped there from the first four slots.
    if (!fixedPattern)
    {
      boolean noPair = true;
      for (i = 0; i < 5; i++) {
        if (planKinds[i] < 0) {

          setMeld(i, 0, 0, 0);
        } else if (planKinds[i] == 5) {
        	noPair = false;
        	}
      }
      if (noPair)
      {
        planKinds[4] = 5;
        return;
      }
      // move the pair to the last slot
      for (i = 0; i < 4; i++) {
        if (planKinds[i] == 5)
        {
          // planTiles need no swap: they stay -1 until tryMeld resolves them.
          short tmp = planKinds[i]; 
          planKinds[i] = planKinds[4]; 
          planKinds[4] = tmp; 
          tmp = rangeStarts[i]; 
          rangeStarts[i] = rangeStarts[4]; 
          rangeStarts[4] = tmp; 
          tmp = rangeEnds[i]; 
          rangeEnds[i] = rangeEnds[4]; 
          rangeEnds[4] = tmp;
        }
      }
    }
  }

  public final void setHandPattern(int pattern)
  {
    int i;
    if (pattern == -1)
    {
      // weighted pick from the (pattern, weight) pairs
      pattern = game.randomBelow(game.cursor);
      
      // patternWeights alternates pattern and weight, and game.cursor must not exceed the weight
      // total. For example, pairs 0,5,3,2 with a roll of 6 give 6 - 5 = 1 < 2, so pattern 3.
      for (i = 1; i < patternWeights.length; i += 2) {
        if (pattern < patternWeights[i]) {
          break;
        }
        pattern -= patternWeights[i];
      }
      handPattern = patternWeights[(i - 1)];
    }
    else
    {
      handPattern = pattern;
    }
    // Patterns 6, 9 and 27 use the exact tiles in targetHand.
    fixedPattern = isSpecialType(handPattern);
  }

  private void setFan(int fanId, int value)
  {
    fanValues[fanId] = ((short)value);
  }

  /**
   * Fan id t falls in band k when fanThresholds[k] <= t < fanThresholds[k + 1], and fanValues[t]
   * gets that band's weight. Ids at or past the last threshold get nothing, and setting an id
   * twice adds nothing.
   */
  private void addFan(int t)
  {
    int k = -1;
    for (int i = 1; i < fanThresholds.length; i++) {
      if (t < fanThresholds[i])
      {
        k = i - 1;
        break;
      }
    }
    if (k >= 0) {
      setFan(t, fanWeights[k]);
    }
  }

  /**
   * Claims the run starting at face; one of its tiles is the offered tile in slot 13, which
   * removeMeldTiles reaches because its search runs through slot 13.
   */
  public final void claimChow(int face)
  {
    removeMeldTiles(face, 1);
    addMeld(1, face);
    justClaimed = true;
    game.playOnce(7, 0);
    game.musicTrack = 7;
  }

  /**
   * Makes a kong from target and reports whether a new meld was formed. An exposed triplet (kind
   * 2) of target takes its loose copy and becomes kind 3; that path returns false, plays no sound
   * and does not run updateWaits. Otherwise four loose copies become a kind 4 meld and the plan
   * lists are rebuilt.
   */
  public final boolean claimKong(int target)
  {
    boolean handled = false;
    int offset = meldCount * 3;
    int size = 14 - offset;
    int cnt = 0;
    for (int i = 0; i < meldCount; i++) {
      if ((meldKinds[i] == 2) && (meldValues[i] == target))
      {
        shiftHand(indexOfTile(target, hand, offset, size), true);
        handSize = 13;
        meldKinds[i] = 3;
        sortLooseTiles();
        justKonged = true;
        return false;
      }
    }
    // Counts up to handSize, so slot 13 is included when handSize is 14.
    for (int i = meldCount * 3; i < handSize; i++) {
      if (hand[i] == target) {
        cnt++;
      }
    }
    if (cnt >= 4)
    {
      removeMeldTiles(target, 4);
      addMeld(4, target);
      handSize = 13;
      // Four removals and a three-slot meld leave one empty slot to close, which gives 13 slots.
      shiftHand(meldCount * 3, true);
      sortLooseTiles();
      justKonged = true;
      updateWaits(13, true);
      handled = true;
    }
    if (handled)
    {
      game.playOnce(7, 0);
      game.musicTrack = 7;
    }
    return handled;
  }

  /**
   * Stores in game.scores the positions of the two tiles that join the offered tile in slot 13 to
   * form the run starting at candidates[option]. For example, offered 5 with a run from 3 gives
   * diff -2, so scores hold the positions of 3 and 4. The search stops before slot 13.
   */
  public final void selectChowOption(int option)
  {
    candidateIndex = option;
    int offset = meldCount * 3;
    int size = 13 - offset;
    // The first marked tile is the run start, or start + 1 when the start is the offered tile
    // itself.
    if (candidates[candidateIndex] == hand[13]) {
    	game.scores[0] = indexOfTile(candidates[candidateIndex] + 1, hand, offset, size);
    	}else {
    		game.scores[0] = indexOfTile(candidates[candidateIndex], hand, offset, size);
    		}
    int delta = 0;
    int diff = candidates[candidateIndex] - hand[13];
    // The second tile is found from the offered tile: diff -2 gives offered - 1, -1 gives offered
    // + 1, and 0 gives offered + 2.
    switch (diff) {
    case -2:
      delta = -1; 
      break;
    case -1:
      delta = 1; 
      break;
    case 0:
      delta = 2;
    }
    game.scores[1] = indexOfTile(hand[13] + delta, hand, offset, size);
  }

  /**
   * Stores in game.scores the first four slots holding the chosen tile and pads with the first
   * slot found. The search starts at slot 0, so meld slots holding that value count too.
   */
  public final void selectKongOption(int option)
  {
    candidateIndex = option;
    int k = 0;
    for (int i = 0; (i < handSize) && (k < 4); i++) {
      if (hand[i] == candidates[candidateIndex]) {
        game.scores[(k++)] = i;
      }
    }
    while (k < 4) {
      game.scores[(k++)] = game.scores[0];
    }
  }

  /**
   * Picks a random discard candidate and finds its slot; with no candidates, or none found in the
   * hand, slot 13 is used.
   */
  public final int pickDiscardIndex()
  {
    discardSlot = -1;
    if (candidateLen > 0)
    {
      int i = game.randomBelow(candidateLen);
      discardSlot = indexOfTile(candidateTiles[i], hand, meldCount * 3, 14 - meldCount * 3);
    }
    if (discardSlot < 0) {
      discardSlot = 13;
    }
    return discardSlot;
  }

  /**
   * Only the first waitCount entries are checked.
   */
  private boolean containsWait(int t)
  {
    for (int i = 0; i < waitCount; i++) {
      if (waitTiles[i] == t) {
        return true;
      }
    }
    return false;
  }

  private boolean canRiichiWait()
  {
    if ((candidateLen == 1) && (candidateTiles[0] == hand[discardSlot])) {
      return true;
    }
    if (waitCount > 1)
    {
      return true;
    }
    return true;
  }

  /**
   * Only runs with no claim turn recorded and every exposed meld of kind 4, or none. riichiDiscard is
   * the tile whose removal leaves the hand ready.
   */
  public final boolean checkRiichi()
  {
    canRiichi = false;
    declaringRiichi = false;
    if ((riichiTurn < 0) && (isConcealed()))
    {
      // storeWaits is true, so waitTiles and waitCount describe the hand after this discard.
      discardSlot = findReadyDiscard(true);
      riichiDiscard = -1;
      if (discardSlot != -1)
      {
        riichiDiscard = hand[discardSlot];
        if (canRiichiWait())
        {
          canRiichi = true;
          return true;
        }
      }
      return false;
    }
    return false;
  }

  /**
   * Once riichiTurn is set, slot 13 is always thrown, and a ready hand throws riichiDiscard. Otherwise a
   * candidate is replaced while it is in the waits of a seat with stateFlags bit 0. The next
   * fallback is a random loose tile, scanned forward the same way, and the last a plain random
   * loose tile.
   */
  public final int selectDiscard()
  {
    if (riichiTurn >= 0)
    {
      discardSlot = 13;
      return discardSlot;
    }
    // Declaring throws the stored riichiDiscard, looked up by value; discardAndDraw then tests the
    // ready hand again.
    declaringRiichi = ((isConcealed()) && (canRiichi));
    if (declaringRiichi)
    {
      discardSlot = indexOfTile(riichiDiscard, hand, meldCount * 3, 14 - meldCount * 3);
      if (discardSlot < 0) {
        discardSlot = 13;
      }
      return discardSlot;
    }
    justKonged = false;
    discardSlot = pickDiscardIndex();
    boolean isSafe = false;
    int next = 0;
    // avoid tiles that an opponent is waiting on
    while ((discardSlot >= 0) && (!isSafe))
    {
      isSafe = true;
      int opponent = -1;
      // Only seats 0 and 1 are checked.
      for (int i = 0; i < 2; i++) {
        if ((i != seat) && ((game.players[i].stateFlags & 0x1) != 0) && (game.players[i].containsWait(hand[discardSlot])))
        {
          isSafe = false;
          opponent = i;
          break;
        }
      }
      if (!isSafe)
      {
        discardSlot = -1;
        // next keeps its place across passes, so each candidate is tried once; a replacement is
        // checked against both seats again at the top of the loop.
        for (; next < candidateLen; next++) {
          if (!game.players[opponent].containsWait(candidateTiles[next]))
          {
            discardSlot = indexOfTile(candidateTiles[next], hand, meldCount * 3, 14 - meldCount * 3);
            break;
          }
        }
      }
    }
    if (discardSlot < 0)
    {
      // A random loose slot; after a clash the scan starts over from the first loose slot, not
      // from the random one.
      int j = meldCount * 3;
      discardSlot = game.randomBelow(14 - j) + j;
      boolean safe = false;
      while ((discardSlot >= 0) && (!safe))
      {
        safe = true;
        int opponent = -1;
        for (int i = 0; i < 2; i++) {
          if ((i != seat) && ((game.players[i].stateFlags & 0x1) != 0) && (game.players[i].containsWait(hand[discardSlot])))
          {
            safe = false;
            opponent = i;
            break;
          }
        }
        if (!safe)
        {
          discardSlot = -1;
          for (; j < 14; j++) {
            if (!game.players[opponent].containsWait(hand[j]))
            {
              discardSlot = j;
              break;
            }
          }
        }
      }
    }
    // Last resort: any loose slot, with no wait check.
    if (discardSlot < 0) {
      discardSlot = (game.randomBelow(14 - meldCount * 3) + meldCount * 3);
    }
    return discardSlot;
  }

  /**
   * True when there are no exposed melds or every one is kind 4, the kong made from four loose
   * tiles.
   */
  public final boolean isConcealed()
  {
    boolean allDone = true;
    for (int i = 0; i < meldCount; i++) {
      if (meldKinds[i] != 4)
      {
        allDone = false;
        break;
      }
    }
    return allDone;
  }

  /**
   * Fills fanValues for a winning hand. Fans for the turn, self-draw and ready declaration come
   * first; pair hands and the orphanTiles shape then end scoring early. Otherwise meldValues from
   * fillFromPending are counted by group, kind and place to set the remaining fans, and the dora
   * and fallback entries are set last.
   */
  private int scoreHand(boolean noMeld)
  {
    for (int i = 0; i < 42; i++) {
      fanValues[i] = 0;
    }
    // A self-draw: this seat is game.currentPlayer and did not just claim a tile.
    boolean isTsumo = (game.currentPlayer == seat) && (!justClaimed);
    // On the first turn with no melds: fan 0 for a self-drawing dealer, 2 for another self-drawing
    // seat, and 1 otherwise.
    if ((meldCount == 0) && (turnNumber == 0))
    {
      if (isTsumo) {
        addFan(seat == game.dealer ? 0 : 2);
      }else {
        addFan(1);
      }
    }
    if (isTsumo) {
    	addFan(38); 
    	}
    // Fan 21 when the dealer declared on turn 0 with no melds, fan 36 for other declarations, and
    // fan 37 on the turn after declaring.
    if (riichiTurn >= 0)
    {
      if ((game.dealer == seat) && (riichiTurn == 0) && (meldCount == 0)) {
        addFan(21);
      }else {
        addFan(36);
      }
      if (turnNumber == riichiTurn + 1) {
        addFan(37); 
      }
    }
    // From turn 29 on, fan 33 on a self-draw and 34 otherwise.
    if (turnNumber >= 29) {
      addFan(isTsumo ? 33 : 34);
    }
    boolean skipCounting = false;
    boolean allGroups = true;
    // A sorted copy of all 14 slots, meld slots included; it writes over scratchHand.
    for (int i = 0; i < 14; i++) {
      scratchHand[i] = hand[i];
    }
    sortTiles(scratchHand, 0, 14);
    boolean isSevenPairs = meldCount == 0;
    for (int i = 0; (i < 14) && (isSevenPairs); i += 2) {
      if (scratchHand[i] != scratchHand[i + 1]) {
        isSevenPairs = false;
      }
    }
    if (isSevenPairs)
    {
      // Consecutive means the first pair is at place 1 of a group below 28 and each later pair is
      // one higher in the same group, as in 2,2,3,3 up to 8,8 for a group based at 1; that gives
      // fan 9, and other pair hands get 27.
      boolean consecutive = true;
      int base = groupBase(scratchHand[0]);
      if ((base >= 28) || (scratchHand[0] - base != 1)) {
        consecutive = false;
      }
      for (int i = 0; (i < 12) && (consecutive); i += 2) {
        if ((scratchHand[i] != scratchHand[(i + 2)] - 1) || (groupBase(scratchHand[(i + 2)]) != base)) {
          consecutive = false;
        }
      }
      addFan(consecutive ? 9 : 27);
      skipCounting = true;
    }
    else
    {
      // Same rule as evaluateShape: each tile uses up one orphanTiles copy, and one further tile
      // may repeat an entry.
      int[] remaining = new int[orphanTiles.length];
      for (int i = 0; i < orphanTiles.length; i++) {
        remaining[i] = orphanTiles[i];
      }
      int extraCount = 0;
      for (int i = 0; (i < 14) && (allGroups); i++)
      {
        boolean found = false;
        for (int k = 0; k < remaining.length; k++) {
          if (scratchHand[i] == remaining[k])
          {
            found = true;
            remaining[k] = -1;
            break;
          }
        }
        if (!found)
        {
          if (extraCount == 0)
          {
            found = false;
            for (int k = 0; k < orphanTiles.length; k++) {
              if (scratchHand[i] == orphanTiles[k])
              {
                found = true;
                extraCount++;
                break;
              }
            }
          }
          if (!found) {
        	  allGroups = false;
        	  }
        }
      }
      if (allGroups)
      {
        skipCounting = true;
        addFan(6);
      }
    }
    if (skipCounting)
    {
      // For pair hands, d is the first tile outside the first tile's group: fan 15 when there is
      // none, and fan 17 when it lies at 28 or above.
      if (isSevenPairs)
      {
        int d = 1; 
        while (d < 14)
        {
          if (groupBase(scratchHand[d]) != groupBase(scratchHand[0])) {
        	  break;
        	  }
          d++;
        }
        if (d == 14) {
        	addFan(15);
        	}else if (groupBase(scratchHand[d]) >= 28) {
          addFan(17);
          }
      }
      // The return value is always 0; results live in fanValues.
      return 0; 
      }
    int bcnt = 0;
    int tcnt = 0;
    int dcnt = 0;
    boolean skipCount = false;
    int terminalSets = 0;
    int terminalTriplets = 0;
    int terminalPair = 0;
    int tripletSets = 0;
    int runSets = 0;
    int honourSets = 0;
    int openTriplets = 0;
    int windSets = 0;
    int dragonSets = 0;
    // Counts per tile value: runCounts for runs by start tile, and tripletCounts for triplets and
    // kongs. Tile values must stay below 35.
    int[] runCounts = new int[35];
    int[] tripletCounts = new int[35];
    boolean finishedByWinTile = false;
    // Slot 4, the pair, counts toward the group totals and honourSets but leaves the loop before
    // the kind checks.
    for (int i = 0; i < 5; i++)
    {
      int base = groupBase(meldValues[i]);

      switch (base)
      {
      case 1:
        bcnt++;
        break;
      case 10:
        tcnt++;
        break;
      case 19:
        dcnt++;
        break;
      default:
    	  honourSets++;
      }

      if (i == 4) {
    	  break;
    	  }
      switch (meldKinds[i])
      {
      case 1:
        // A run is terminal when it starts at place 0 or 6, so it holds its group's first or last
        // value.
        if ((base < 28) && ((meldValues[i] == base) || (meldValues[i] == base + 6))) {
        	terminalSets++;
        	}
        runSets++;
        runCounts[(meldValues[i])] += 1;
        break;
      default:
        // Triplets and kongs are terminal at place 0 or 8. Exposed ones count as open unless they
        // are kind 4.
        if ((base < 28) && ((meldValues[i] == base) || (meldValues[i] == base + 8)))
        {
          terminalSets++;
          terminalTriplets++;
        }
        tripletCounts[(meldValues[i])] += 1;
        tripletSets++;
        if ((i < meldCount) && (meldKinds[i] != 4)) {
          openTriplets++;
        }
        // A set in the hand on the winning tile, with fewer than three copies among the first 13
        // slots, was finished by that tile. On a claim it also counts in openTriplets.
        if ((i >= meldCount) && (meldValues[i] == hand[13]))
        {
          int cnt = 0;
          for (int j = meldCount * 3; j < 13; j++) {
            if (hand[j] == hand[13]) {
              cnt++;
            }
          }
          if (cnt < 3)
          {
            finishedByWinTile = true;
            if (isTsumo == false) {
              openTriplets++;
            }
          }
        }
        // windSets counts triplets and kongs on 28 to 31, dragonSets those on 32 to 34.
        if ((meldValues[i] >= 28) && (meldValues[i] < 32)) {
          windSets++;
        }
        if ((meldValues[i] >= 32) && (meldValues[i] < 35)) {
          dragonSets++;
        }
        break;
      }

    }

    // Counts how many of the groups based at 1, 10 and 19 hold a set or the pair.
    int suitsUsed = 0;
    if (bcnt > 0) {
      suitsUsed++;
    }
    if (tcnt > 0) {
      suitsUsed++;
    }
    if (dcnt > 0) {
      suitsUsed++;
    }
    int pairBase = groupBase(meldValues[4]);
    boolean pingHu = false;
    int lastBase;
    // When the win tile finished a set, sits at place 3 or more of a group below 28, the hand has
    // three triplets and one run, and the pair is win tile - 3 with a run from there, a
    // non-self-draw no longer counts that set as open. pingHu further needs no windSets, suitsUsed
    // of 1, and triplets on win tile - 4 and - 5.
    if ((finishedByWinTile) && ((lastBase = groupBase(hand[13])) < 28) && (hand[13] - lastBase >= 3) && (tripletSets == 3) && (runSets == 1) && (meldValues[4] == hand[13] - 3) && (runCounts[(hand[13] - 3)] > 0))
    {
      if (isTsumo == false) {
        openTriplets--;
      }
      if ((windSets == 0) && (suitsUsed == 1) && (tripletSets == 3) && (runSets == 1) && (hand[13] - lastBase >= 5) && (tripletCounts[(hand[13] - 4)] > 0) && (tripletCounts[(hand[13] - 5)] > 0))
      {
        pingHu = true;
      }
    }
    // A pair at place 0 or 8 of a group below 28 is terminal.
    if ((pairBase < 28) && ((meldValues[4] == pairBase) || (meldValues[4] == pairBase + 8)))
    {
      terminalSets++;
      terminalPair++;
    }
    // Fans 3 and 4 follow windSets, with 4 also needing the pair on 28 to 31; fans 5 and 16 follow
    // dragonSets the same way with the pair on 32 to 34.
    if (windSets == 4) {
      addFan(3);
    }
    if ((windSets == 3) && (pairBase >= 28) && (pairBase < 32)) {
      addFan(4);
    }
    if (dragonSets == 3) {
      addFan(5);
    }
    if ((dragonSets == 2) && (pairBase >= 32) && (pairBase < 35)) {
      addFan(16);
    }
    // All five slots outside the groups based at 1, 10 and 19 give fan 14; a single such group
    // gives 15 without honourSets and 17 with them.
    if (honourSets == 5) {
      addFan(14);
    }
    if (suitsUsed == 1) {
    	addFan(honourSets == 0 ? 15 : 17);
    	}
    // With four runs and no honourSets, fan 30 needs a run that starts at the win tile or ends at
    // it.
    if ((runSets == 4) && (honourSets == 0))
    {
      boolean winOnRunEnd = false;
      for (int i = 0; i < 4; i++)
      {
        int base = groupBase(meldValues[i]);
        int offset = meldValues[i] - base;
        if ((meldValues[i] == hand[13]) || ((offset <= 6) && (meldValues[i] + 2 == hand[13])))
        {
          winOnRunEnd = true;
          break;
        }
      }
      if (winOnRunEnd) {
    	  addFan(30);
    	  }
    }
    // Concealed triplets are tripletSets minus openTriplets: four give fan 12 and three give fan
    // 18.
    switch (tripletSets - openTriplets)
    {
    case 4:
      addFan(12);
      break;
    case 3:
      addFan(18);
    }
    if (pingHu) {
      addFan(19);
    }
    // A second route to fan 12: self-draw, no melds, one triplet and three runs, a pair below
    // place 6, one run from the pair value and two from the next value.
    if ((isTsumo) && (meldCount == 0) && (pairBase < 28) && (meldValues[4] < pairBase + 6) && (tripletSets == 1) && (runSets == 3) && (runCounts[meldValues[4]] == 1) && (runCounts[(meldValues[4] + 1)] == 2))
    {
      addFan(12);
    }
    // Four triplets give fan 28 only when fan 18 was not given.
    if ((tripletSets == 4) && (fanValues[18] == 0)) {
      addFan(28); 
      }
    if (tripletSets == 4)
    {
      boolean allRed = true;
      boolean allGreen = true;
      // Every slot, pair included, must appear in allRedTiles for fan 8 or in allGreenTiles for
      // fan 10; the scan stops once both fail.
      for (int i = 0; (i < 5) && ((allRed) || (allGreen)); i++)
      {
        boolean inRed = false;
        boolean inGreen = false;
        for (int j = 0; (j < allRedTiles.length) && (allRed); j++) {
          if (meldValues[i] == allRedTiles[j]) {
        	  inRed = true;
        	  }
        }
        for (int j = 0; (j < allGreenTiles.length) && (allGreen); j++) {
          if (meldValues[i] == allGreenTiles[j]) {
        	  inGreen = true;
        	  }
        }
        if (!inRed) {
        	allRed = false;
        	}
        if (!inGreen) {
        	allGreen = false;
        	}
      }
      if (allRed) {
    	  addFan(8);
    	  }
      if (allGreen) {
    	  addFan(10);
    	  }
    }
    // Fan 31 when no slot is terminal and none lies outside the three base groups.
    if ((terminalSets == 0) && (honourSets == 0)) {
    	addFan(31);
    }
    // Fan 7 when all five slots are terminal triplets or the terminal pair; fan 23 when that total
    // includes honourSets and at least one terminal set.
    if (terminalTriplets + terminalPair + honourSets == 5)
    {
      if (honourSets == 0) {
    	  addFan(7);
    	  }
      if ((honourSets != 0) && (terminalSets > 0)) {
    	  addFan(23);
    	  }
    }
    // Fan 20 when all five are terminal; otherwise fan 25 for a mix of terminal slots and
    // honourSets not already given fan 23.
    if (terminalSets == 5) {
      addFan(20);
    }else if (terminalSets + honourSets == 5) {
        if ((honourSets > 0) && (terminalSets > 0) && (fanValues[23] == 0)) {
        	addFan(25);
        	}
      }
    // Fan 35 for a self-draw right after a kong.
    if ((justKonged) && (isTsumo)) {
      addFan(35);
    }

    // For each place 0 to 8, fan 29 when runs start there in all three base groups and fan 22 when
    // triplets sit there; for example, runs from 3, 12 and 21.
    for (int i = 0; i < 9; i++)
    {
      if ((runCounts[(1 + i)] > 0) && (runCounts[(10 + i)] > 0) && (runCounts[(19 + i)] > 0)) {
        	addFan(29);
        	}
      if ((tripletCounts[(1 + i)] > 0) && (tripletCounts[(10 + i)] > 0) && (tripletCounts[(19 + i)] > 0)) {
        	addFan(22);
        	}
    }
    // Fan 26 for runs from places 0, 3 and 6 of one group, and fan 13 when that comes with a
    // triplet on 28 and the pair on 31, or the reverse. Only the first such group counts.
    for (int i = 0; i < 3; i++)
    {
      if ((runCounts[groupBases[i]] <= 0) || (runCounts[(groupBases[i] + 3)] <= 0) || (runCounts[(groupBases[i] + 6)] <= 0)) {
        continue;
      }
      addFan(26);
      if (((tripletCounts[28] > 0) && (meldValues[4] == 31)) || ((tripletCounts[31] > 0) && (meldValues[4] == 28))) {
    	  addFan(13);
    	  }
      break;
    }
    int doubleRuns = 0;
    int tripletChain = 0;
    // doubleRuns counts run starts used two to four times. tripletChain is the longest chain of
    // triplets on consecutive values in a group: at most 4, or 3 from position 6.
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < 7; j++)
      {
        switch (runCounts[(groupBases[i] + j)])
        {
        case 2:
        case 3:
        case 4:
        	doubleRuns++;
        }
        if (tripletCounts[(groupBases[i] + j)] <= 0) {
          continue;
        }
        int limit = j == 6 ? 3 : 4;
        int a = 1;
        for (; (a < limit) && (tripletCounts[(groupBases[i] + j + a)] > 0); a++) {
        }
        if (a > tripletChain) {
          tripletChain = a;
        }
      }
    }
    // A chain of four gives fan 11 and a chain of three fan 19; either one skips the repeated-run
    // fans below.
    switch (tripletChain)
    {
    case 4:
      addFan(11);
      skipCount = true;
      break;
    case 3:
      addFan(19);
      skipCount = true;
    }
    if (pingHu) {
      addFan(19);
    }
    // One run start used more than once gives fan 32; two such starts give fan 24.
    if (!skipCount) {
      switch (doubleRuns)
      {
      case 1:
        addFan(32);
        break;
      case 2:
        addFan(24);
      }
      // With three or more concealed triplets and at least three slots in one base group, fan 32
      // when three consecutive values each match a triplet slot from meldCount to 3, that is one
      // held in the hand.
      if (tripletSets - openTriplets >= 3)
      {
        boolean flag = false;
        int suitBase = 0;
        if (bcnt >= 3) {
          suitBase = 1;
        } else if (tcnt >= 3) {
          suitBase = 10;
        } else if (dcnt >= 3) {
          suitBase = 19;
        }
        if (suitBase != 0) {
          for (int side = 0; side < 7; side++)
          {
            boolean ok = true;
            for (int i = suitBase + side; (i <= suitBase + side + 2) && (ok); i++)
            {
              ok = tripletCounts[i] != 0;
              if (ok)
              {
                flag = false;
                for (int m = meldCount; m < 4; m++) {
                  if ((meldKinds[m] != 2) || (meldValues[m] != i)) {
                    continue;
                  }
                  flag = true;
                  break;
                }

                ok = flag;
              }
            }
            if (ok)
            {
              addFan(32);
              break;
            }
          }
        }
      }
    }

    int doraMatches = 0;
    // Fan 40 takes dragonSets as a raw count, raised by one for a triplet on 29 and by one for a
    // triplet on 28 when seat is not 0.
    if (tripletCounts[29] > 0) {
      dragonSets++;
    }
    if ((tripletCounts[28] > 0) && (seat != 0)) {
      dragonSets++;
    }
    setFan(40, dragonSets);
    // doraTile is the value after game.doraIndicator in its group, wrapping to the group start. For
    // example, 31 wraps to 28 and 34 to 32.
    int doraTile = game.doraIndicator + 1;
    int indicatorBase;
    if ((indicatorBase = groupBase(game.doraIndicator)) < 28)
    {
      if (groupBase(doraTile) != indicatorBase) {
        doraTile = groupBase(game.doraIndicator);
      }
    }
    else if (doraTile == 32) {
      doraTile = 28;
    } else if (doraTile == 35) {
      doraTile = 32;
    }
    // Counts slots holding the indicator or the tile after it; a kong's fourth tile has no slot
    // and is not counted.
    for (int i = 0; i < 14; i++) {
      if ((hand[i] == game.doraIndicator) || (hand[i] == doraTile)) {
        doraMatches++;
      }
    }
    setFan(39, doraMatches);
    int sum = 0;
    for (int i = 0; i < 42; i++) {
      sum += fanValues[i];
    }
    // When no fan is set, fan 41 becomes 1, so the sum is never zero.
    if (sum == 0) {
      fanValues[41] = 1;
    }
    return 0;
  }

  /**
   * Clips to the strip one seat's 14 tiles cover and repaints the background there. Seat 0's strip
   * runs right from its origin and starts 3 pixels higher; seat 1's strip extends left from its
   * origin tile. Other seats get an empty clip.
   */
  public final void clearHandArea(Graphics g)
  {
	  int rx = 0; 
	  int ry = 0; 
    int rw = 0;
    int rh = 0;
    int i = seat;
    int bx = handOrigins[(i * 2)];
    int by = handOrigins[(i * 2 + 1)];
    switch (i)
    {
    case 0:
      rx = bx;
      ry = by - 3;
      rw = 14 * offsetsX[(i * 2)] + 1;
      rh = offsetsY[(i * 2 + 1)] + 3;
      break;
    case 1:
      rw = 14 * offsetsX[(i * 2)] + 1;
      rh = offsetsY[(i * 2 + 1)];
      rx = bx - rw + offsetsX[(i * 2)] - 1;
      ry = by;
    }

    g.setClip(rx, ry, rw, rh);
    this.game.paintBackground(g, false);
  }

  /**
   * digitImage is cut into six equal frames. Each active skill draws frame i, placed right to left
   * from the seat's icon origin; the clip shows one frame while the image is shifted left by i
   * frames. Anchor 20 is Graphics.TOP | Graphics.LEFT.
   */
  private void paintActiveSkills(Graphics g)
  {
    int x = skillIconOrigins[(this.seat * 2)];
    int y = skillIconOrigins[(this.seat * 2 + 1)];
    int wid = this.game.digitImage.getWidth() / 6;
    int hei = this.game.digitImage.getHeight();
    for (int i = 0; i < 6; i++) {
    	if (this.skillActive[i] > 0)
    	{
    		x -= wid;
    		g.setClip(x, y, wid, hei);
    		g.drawImage(this.game.digitImage, x - i * wid, y, 20);
    	}
    }
  }

  /**
   * Draws melds first, then loose tiles, stepping right for seat 0 and left for seat 1. sx and sy
   * keep each meld's middle tile, where a kong's fourth tile is drawn with kongTileOffsets added.
   * Kind 4 melds use style 2 and other melds style 1.
   */
  public final void paintHand(Graphics g)
  {
    int i = this.seat;
    int sx = 0;
    int sy = 0;
    int rc = 0;
    int mc = this.meldCount;
    int hs = 14;
    int j = 0;
    int x = handOrigins[(i * 2)];
    int y = handOrigins[(i * 2 + 1)];
    for (j = 0; j < mc; j++)
    {
      int v = this.meldValues[j];
      int runStep = this.meldKinds[j] == 1 ? 1 : 0;
      int meldStyle = this.meldKinds[j] == 4 ? 2 : 1;

      for (int k = 0; k < 3; k++)
      {
        if (k == 1)
        {
          sx = x;
          sy = y;
        }
        
        this.game.drawCardBack(g, x, y, v, i, meldStyle);
        v += runStep;
        switch (i)
        {
        case 0:
          x += this.offsetsX[(i * 2)]; 
          break;
        case 1:
          x -= this.offsetsX[(i * 2)];
        }

      }
      if ((this.meldKinds[j] == 3) || (this.meldKinds[j] == 4))
      {
        this.game.drawCardBack(g, sx + kongTileOffsets[(i * 2)], sy + this.kongTileOffsets[(i * 2 + 1)], this.meldValues[j], i, 1);
      }

    }

    // At most 14 slots are drawn.
    if (14 < this.handSize) {
    	hs = 14;
    	}else {
    		hs = this.handSize;
    		}
    // rc is set when seat equals game.meldCount; only then can tiles be raised.
    if (this.seat == this.game.meldCount) {
    	rc = 1;
    	}else {
    		rc = 0;
    		}
    int k = 0;
    // A one-pixel gap separates melds from loose tiles.
    if (mc > 0)
    {
      switch (i)
      {
      case 0:
        x++; 
        break;
      case 1:
        x--;
      }

    }
    for (j = mc * 3; j < hs; j++)
    {
      int style = this.tileStyles[j];
      // With bit 0 of stateFlags set, every tile not in style 3 is drawn in style 1.
      if (((this.stateFlags & 0x1) != 0) && (style != 3)) {
    	  style = 1;
    	  }
      short t = this.hand[j];
      int tileY = y;
      // For the acting seat, the first game.eventCount entries of game.scores raise tiles by 3
      // pixels. k only advances on a match, so the entries must be in ascending slot order.
      if ((rc != 0) && (k < this.game.eventCount) && (j == this.game.scores[k]))
      {
        tileY += (i == 0 ? -3 : 3);
        k++;
      }
      
      this.game.drawCardBack(g, x, tileY, t, i, style);
      switch (i)
      {
      case 0:
        x += this.offsetsX[(i * 2)]; 
        break;
      case 1:
        x -= this.offsetsX[(i * 2)];
      }

    }
    paintActiveSkills(g);
  }

  /**
   * Shows a bubble near the seat for the action type and sets expression 1 for ttl paints. Without
   * arrowImage the text comes from lookupString(4 + type); with it, the image strip from
   * pageOffsets[type] to pageOffsets[type + 1] is shown and the bubble gets draw flags 3. ttl only
   * affects the portrait; the message always gets 25 and 10.
   */
  public final void setAnimation(int type, int ttl)
  {
    setExpression(1, ttl);
    String txt = "";
    int hh = 0;
    if (this.game.arrowImage == null) {
    	txt = this.game.lookupString(4 + type);
    	}else {
    		hh = this.game.arrowImage.getHeight();
    		}
    this.game.showMessage(MahjongCanvas.dialogBounds[(this.seat * 2)] - 2, MahjongCanvas.dialogBounds[(this.seat * 2 + 1)] + this.game.cellHeight() / 2, 0, txt, 25, 10, this.game.arrowImage, MahjongCanvas.pageOffsets[type], 0, MahjongCanvas.pageOffsets[(type + 1)] - MahjongCanvas.pageOffsets[type], hh);
    if (this.game.arrowImage != null){
    	this.game.bubble.setDrawFlags(3, 0);
    }
  }

  /**
   * Maps claimChoice 1, 2, 4 and 8 to bubble types 0 to 3; any other value shows nothing. A win
   * keeps the expression for 1000 paints, the others for 25.
   */
  public final void showActionBubble()
  {
    int type;
    switch (claimChoice)
    {
    case 1:
      type = 0;
      break;
    case 2:
      type = 1;
      break;
    case 4:
      type = 2;
      break;
    case 8:
      type = 3;
      break;
    default:
      return;
    }
    setAnimation(type, claimChoice == 8 ? 1000 : 25);
  }

  public final void setExpression(int state, int ttl)
  {
    expression = state;
    expressionTimer = ttl;
  }

  public final void paintPortrait(Graphics g)
  {
    game.drawCell(g, portraitRow, expression, portraitX, portraitY, MahjongCanvas.palette[15], MahjongCanvas.palette[42], MahjongCanvas.palette[16]);
    
    // A timer of 0 never clears the state. A positive one counts down once per paint and clears
    // expression when it reaches 0.
    if (expressionTimer > 0)
    {
      expressionTimer -= 1;
      if (expressionTimer == 0) {
    	  expression = 0;
    	  }
    }
  }

  /**
   * Returns an action index for this seat, or -1. Action 4 needs the dealer's first turn, and 3
   * needs turn 3 or later with no declaration; neither is chosen while riichiPossible is true.
   * Action 2 needs the opponent to have declared or turn 0, 0 the opponent's declaring turn or
   * turn 0, and 1 and 5 that this seat has declared or can.
   */
  public final int chooseSkill(boolean riichiPossible)
  {
    // portraitRow must be at least 2, since portraitRow - 2 indexes the MahjongCanvas tables.
    int k = portraitRow - 2;
    byte maxR = MahjongCanvas.tileGroups[k];
    int minR = MahjongCanvas.tileSuits[k];
    // Interpolates from tileGroups[k] down to tileSuits[k] as points nears startPoints, which
    // must be nonzero. For example, 80 and 20 with startPoints 10 and points 5 give 60 * 50 /
    // 100 + 20 = 50. Past the limit the value goes negative and is clamped.
    int r = (maxR - minR) * ((startPoints - points) * 100 / startPoints) / 100 + minR;
    if (r < minR) {
      r = minR;
    }
    // skillUses at or above the limit r blocks every action.
    if (skillUses >= r)
    {
      return -1;
    }
    // r is reused as a percent chance, compared with a roll from game.randomBelow(100).
    r = skillChance();
    int roll = game.randomBelow(100);
    // There are two seats, so the other one is 1 - seat.
    int opp = 1 - seat;
    MahjongPlayer opponent = this.game.players[opp];
    // Actions are checked in priority order, each enabled by one bit of actionFlags[k]. Actions 0,
    // 1, 2 and 5 also need skillActive at the same index to be 0.
    if (((MahjongCanvas.actionFlags[k] & 0x10) != 0) && (turnNumber == 0) && 
      (seat == this.game.dealer) && (roll < r) && (!riichiPossible)) {
      return 4;
    }
    if (((MahjongCanvas.actionFlags[k] & 0x8) != 0) && (turnNumber >= 3) && 
      (roll < r) && (riichiTurn < 0) && (!riichiPossible)) {
      return 3;
    }
    if (((MahjongCanvas.actionFlags[k] & 0x4) != 0) && (this.skillActive[2] == 0) && ((opponent.riichiTurn >= 0) || (turnNumber == 0)) && 
      (roll < r)) {
      return 2;
    }
    if (((MahjongCanvas.actionFlags[k] & 0x1) != 0) && (this.skillActive[0] == 0) && ((opponent.riichiTurn == opponent.turnNumber) || (turnNumber == 0)) && 
      (roll < r)) {
      return 0;
    }
    if (((MahjongCanvas.actionFlags[k] & 0x2) != 0) && (this.skillActive[1] == 0) && ((riichiTurn >= 0) || (canRiichi)) && 
      (roll < r)) {
      return 1;
    }
    if (((MahjongCanvas.actionFlags[k] & 0x20) != 0) && (this.skillActive[5] == 0) && ((riichiTurn >= 0) || (canRiichi)) && 
      (roll < r)) {
      return 5;
    }
    return -1;
  }

  /**
   * Uses the same interpolation, from readNumber(42 + k) down to readNumber(48 + k). At or past
   * startPoints the minimum is returned.
   */
  private int skillChance()
  {
    int k = portraitRow - 2;
    int minChance = this.game.readNumber(48 + k);
    int maxChance = this.game.readNumber(42 + k);
    
    if (points >= startPoints) {
    return minChance;
    	}

    return (maxChance - minChance) * ((startPoints - points) * 100 / startPoints) / 100 + minChance;
  }
}
