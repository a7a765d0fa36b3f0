/*
 * Holds the game's settings and progress in memory and stores them as one record in the "prefs"
 * record store. reset puts progress back to start values and allocates the arrays that loadPrefs
 * reads into, so it must run before a load; the constructor does this. Progress is kept in a 2 by
 * 4 stage grid (0 locked, 1 open, 2 the marked cell), nine claimable slots, a 16-row cup team
 * table and high-score tables. resetCupTeams, populateTourneyVector and setNextTeamStats build a
 * cup draw and roll the next opponent's stats into the shared game object.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

class PrefsStore
    implements Difficulty
{

    String recordStoreName;
    GameCanvas2 game;
    String language;
    boolean soundEnabled;
    boolean vibrationEnabled;
    boolean progressFlag;
    boolean progressToggle;
    boolean progressMarker;
    boolean cupInProgress;
    boolean stageAdvanced;
    /**
     * One flag per stage-grid row, set by advanceMarker when it opens the next column of that row.
     */
    boolean readyPerRound[];
    /**
     * Indexed [row][column]; when more than one cell holds 2, findMarked and advanceMarker act
     * only on the first in row-major order.
     */
    int stageMatrix[][];
    int roundCounter;
    int pickIndex;
    /**
     * A value of -1 marks an empty pick, and resetPicks fills all four entries with it.
     */
    int pickedSlots[];
    boolean claimedSlots[];
    /**
     * Only one of the two score tables is allocated, chosen by GameCanvas2.splitHiScores; the flat
     * one is indexed [bracket][rank], the 3d one [bracket][difficulty][rank], and
     * insertSortedScore keeps each rank list in descending order.
     */
    int scoreTableFlat[][];
    int scoreTable3d[][][];
    /**
     * Sixteen cup entries of {team id, flag}; row 0 is the player with id 0, and only rows whose
     * flag is 1 go into pendingMatches.
     */
    int teamTable[][];
    /**
     * Copy of the opponent's three stats, so savePrefs can store them and loadPrefs can push them
     * back into opponentTeam.
     */
    int nextOppStats[];

    PrefsStore(GameCanvas2 gc)
    {
        recordStoreName = "prefs";
        game = gc;
        // reset writes to game.playerTeam, so the game object must already hold a playerTeam when
        // this runs.
        reset();
    }

    void reset()
    {
        // Only a null language is replaced, so a language chosen earlier survives a reset;
        // soundEnabled and vibrationEnabled are not touched here either.
        if(language == null)
            language = "";
        progressFlag = false;
        progressToggle = false;
        progressMarker = false;
        stageAdvanced = false;
        roundCounter = 0;
        readyPerRound = new boolean[2];
        game.playerTeam.setAll(1, 1, 1);
        game.playerTeam.restoreSource = game.playerTeam.copyValues();
        game.playerTeam.savedValues = game.playerTeam.copyValues();
        nextOppStats = (new int[] {1, 1, 1});
        game.opponentTeam = new Skills(game);
        initTeamTable();
        resetPicks();
        initStageMatrix();
        // The table not chosen stays null, so any code touching a score table has to branch on
        // splitHiScores the same way.
        if(GameCanvas2.splitHiScores)
            scoreTable3d = new int[9][4][GameCanvas2.maxHiScores];
        else
            scoreTableFlat = new int[9][GameCanvas2.maxHiScores];
    }

    /**
     * Zeroes every rank of one bracket; in split mode all four difficulties of that bracket are
     * cleared. index must be 0 to 8.
     */
    void clearScoreRow(int index)
    {
        if(GameCanvas2.splitHiScores)
        {
            for(int i = 0; i < 4; i++)
            {
                for(int j = 0; j < GameCanvas2.maxHiScores; j++)
                    scoreTable3d[index][i][j] = 0;

            }

        } else
        {
            for(int i = 0; i < GameCanvas2.maxHiScores; i++)
                scoreTableFlat[index][i] = 0;

        }
    }

    void resetPicks()
    {
        pickIndex = 0;
        pickedSlots = new int[4];
        for(int i = 0; i < 4; i++)
            pickedSlots[i] = -1;

    }

    void initTeamTable()
    {
        teamTable = new int[16][];
        for(int i = 0; i < 16; i++)
            teamTable[i] = new int[2];

    }

    void initStageMatrix()
    {
        // Only row 0, column 0 starts at 1, so a fresh grid has exactly one open stage.
        stageMatrix = new int[2][];
        for(int i = 0; i < 2; i++)
        {
            stageMatrix[i] = new int[4];
            for(int j = 0; j < 4; j++)
                if(i == 0 && j == 0)
                    stageMatrix[i][j] = 1;
                else
                    stageMatrix[i][j] = 0;

        }

        // Rebuilding the grid also forgets every claimed slot and ends any cup in progress.
        claimedSlots = new boolean[9];
        cupInProgress = false;
    }

    /**
     * Turns each marked cell back to an open one, leaves cells at 0 as they are, and ends the cup.
     */
    void clearPendingMarks()
    {
        for(int i = 0; i < 2; i++)
        {
            for(int j = 0; j < 4; j++)
                if(stageMatrix[i][j] == 2)
                    stageMatrix[i][j] = 1;

        }

        cupInProgress = false;
    }

    /**
     * Scans row 1 before row 0 and returns the higher row whose first cell is exactly 1; a marked
     * first cell (2) does not count, and 0 comes back when neither matches. For example, with row
     * 1 starting {1,0,0,0} the result is 1.
     */
    int findFirstRowWithOne()
    {
        int res = 0;
        for(int i = 1; i >= 0; i--)
        {
            if(stageMatrix[i][0] != 1)
                continue;
            res = i;
            break;
        }

        return res;
    }

    /**
     * Returns the highest column in the row holding exactly 1, or 0 when none does; a row
     * {1,1,2,0} gives 1 because the marked cell is skipped.
     */
    int findLastInRow(int row)
    {
        int res = 0;
        for(int i = 3; i >= 0; i--)
        {
            if(stageMatrix[row][i] != 1)
                continue;
            res = i;
            break;
        }

        return res;
    }

    /**
     * Returns the row of the first cell equal to 2 when row is true, else its column. With no
     * marked cell both cases give 0, which looks the same as a mark at row 0 or column 0.
     */
    int findMarked(boolean row)
    {
        for(int i = 0; i < 2; i++)
        {
            for(int j = 0; j < 4; j++)
                if(stageMatrix[i][j] == 2)
                {
                    if(row)
                        return i;
                    else
                        return j;
                }

        }

        if(row)
            return 0;
        else
            return 0;
    }

    /**
     * A slot counts as available once claimed, or in every case when game.isCheatUnlocked() is
     * true; idx must be 0 to 8.
     */
    boolean isSlotAvailable(int idx)
    {
        return (claimedSlots[idx] || game.isCheatUnlocked());
    }

    /**
     * Claims an unclaimed slot and saves at once; true reports the claim, since the result of
     * savePrefs is not checked. A slot already claimed gives false with no save.
     */
    boolean tryClaimSlot(int idx)
    {
        if(!claimedSlots[idx])
        {
            claimedSlots[idx] = true;
            savePrefs();
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Writes the fields with DataOutputStream in a fixed order that loadPrefs reads back field by
     * field, so adding, removing or reordering a write needs the same change in loadPrefs. The
     * record length depends on maxHiScores and on splitHiScores, which writes 9*4*maxHiScores
     * score ints instead of 9*maxHiScores.
     */
    boolean savePrefs()
    {
        try
        {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bo);
            data.writeUTF(language);
            data.writeBoolean(soundEnabled);
            data.writeBoolean(vibrationEnabled);
            data.writeBoolean(progressFlag);
            data.writeBoolean(progressToggle);
            data.writeBoolean(progressMarker);
            data.writeInt(roundCounter);
            data.writeInt(pickIndex);
            data.writeBoolean(cupInProgress);
            data.writeBoolean(stageAdvanced);
            for(int i = 0; i < 2; i++)
                data.writeBoolean(readyPerRound[i]);

            for(int i = 0; i < 4; i++)
                data.writeInt(pickedSlots[i]);

            for(int i = 0; i < 3; i++)
                data.writeInt(game.playerTeam.values[i]);

            for(int i = 0; i < 3; i++)
                data.writeInt(game.playerTeam.restoreSource[i]);

            for(int i = 0; i < 3; i++)
                data.writeInt(nextOppStats[i]);

            if(GameCanvas2.splitHiScores)
            {
                for(int i = 0; i < 9; i++)
                {
                    for(int j = 0; j < 4; j++)
                    {
                        for(int k = 0; k < GameCanvas2.maxHiScores; k++)
                            data.writeInt(scoreTable3d[i][j][k]);

                    }
                }

            } else
            {
                for(int i = 0; i < 9; i++)
                {
                    for(int j = 0; j < GameCanvas2.maxHiScores; j++)
                        data.writeInt(scoreTableFlat[i][j]);

                }
            }
            for(int i = 0; i < 16; i++)
                for(int j = 0; j < 2; j++)
                    data.writeInt(teamTable[i][j]);

            for(int i = 0; i < 2; i++)
            {
                for(int j = 0; j < 4; j++)
                    data.writeInt(stageMatrix[i][j]);

            }
            for(int i = 0; i < 9; i++)
                data.writeBoolean(claimedSlots[i]);

            // resourcesLoaded is written before it is cleared below, so the record keeps the value
            // it had at save time while the live flag is false after any successful write.
            data.writeBoolean(game.resourcesLoaded);
            byte barray[] = bo.toByteArray();
            // The store is created if needed and holds a single record: the first save adds it,
            // later saves overwrite record id 1, which is the id the record store gives the first
            // added record.
            RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
            if(rs.getNumRecords() == 0)
                rs.addRecord(barray, 0, barray.length);
            else
                rs.setRecord(1, barray, 0, barray.length);
            rs.closeRecordStore();
            if(game.resourcesLoaded)
                game.resourcesLoaded = false;
            return true;
        }
        catch(Exception e)
        {
            // Any exception from building the bytes or from the record store lands here, and the
            // method then returns false.
            System.out.println((new StringBuffer()).append("error in save prefs: ").append(e.toString()).toString());
        }
        return false;
    }

    /**
     * Reads into arrays that reset allocated, so their sizes must match what was saved. A missing
     * store makes openRecordStore throw, which is caught and gives false, the same result as an
     * empty store.
     */
    boolean loadPrefs()
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(recordStoreName, false);
            if(rs.getNumRecords() == 0)
            {
                rs.closeRecordStore();
                return false;
            }
            byte barray[] = rs.getRecord(1);
            ByteArrayInputStream bi = new ByteArrayInputStream(barray);
            DataInputStream data = new DataInputStream(bi);
            language = data.readUTF();
            soundEnabled = data.readBoolean();
            vibrationEnabled = data.readBoolean();
            progressFlag = data.readBoolean();
            progressToggle = data.readBoolean();
            progressMarker = data.readBoolean();
            roundCounter = data.readInt();
            pickIndex = data.readInt();
            cupInProgress = data.readBoolean();
            stageAdvanced = data.readBoolean();
            for(int i = 0; i < 2; i++)
                readyPerRound[i] = data.readBoolean();

            for(int i = 0; i < 4; i++)
                pickedSlots[i] = data.readInt();

            for(int i = 0; i < 3; i++)
                game.playerTeam.values[i] = data.readInt();

            // savedValues is taken right after the player's values are read and before
            // restoreSource, so it mirrors the loaded stats.
            game.playerTeam.savedValues = game.playerTeam.copyValues();
            for(int i = 0; i < 3; i++)
                game.playerTeam.restoreSource[i] = data.readInt();

            for(int i = 0; i < 3; i++)
                nextOppStats[i] = data.readInt();

            // The stored opponent stats go into the existing opponentTeam instead of being rolled
            // again by setNextTeamStats, so a reload keeps the same opponent; opponentTeam.level
            // is not stored and keeps whatever it held.
            System.arraycopy(nextOppStats, 0, game.opponentTeam.values, 0, nextOppStats.length);
            // This branch must follow the same splitHiScores value used at save time, or every int
            // after it is read from the wrong offset.
            if(GameCanvas2.splitHiScores)
            {
                for(int i = 0; i < 9; i++)
                {
                    for(int j = 0; j < 4; j++)
                    {
                        for(int k = 0; k < GameCanvas2.maxHiScores; k++)
                            scoreTable3d[i][j][k] = data.readInt();

                    }
                }

            } else
            {
                for(int i = 0; i < 9; i++)
                {
                    for(int j = 0; j < GameCanvas2.maxHiScores; j++)
                        scoreTableFlat[i][j] = data.readInt();

                }
            }
            for(int i = 0; i < 16; i++)
                for(int j = 0; j < 2; j++)
                    teamTable[i][j] = data.readInt();

            for(int i = 0; i < 2; i++)
            {
                for(int j = 0; j < 4; j++)
                    stageMatrix[i][j] = data.readInt();

            }
            for(int i = 0; i < 9; i++)
                claimedSlots[i] = data.readBoolean();

            game.resourcesLoaded = data.readBoolean();
            rs.closeRecordStore();
            return true;
        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer()).append("error in load prefs: ").append(e.toString()).toString());
        }
        return false;
    }

    /**
     * Starts a new cup draw: row 0 is the player with id 0, rows 1 to 15 get 15 distinct ids drawn
     * from 1 to 31, all flags are set to 1, and then the pending list and the first opponent are
     * built.
     */
    void resetCupTeams()
    {
        System.out.println("resetCupTeams");
        roundCounter = 0;
        initTeamTable();
        // playerTeam.reset runs before restoreSource is copied, so the copy holds the reset
        // values.
        game.playerTeam.reset();
        game.playerTeam.restoreSource = game.playerTeam.copyValues();
        Vector avail = new Vector();
        for(int i = 1; i < 32; i++)
        {
            avail.addElement(new Integer(i));
        }

        teamTable[0][0] = 0;
        teamTable[0][1] = 1;
        for(int i = 1; i < 16; i++)
        {
            // Math.abs of nextInt modulo the list size gives an index from 0 to size-1, and
            // removing the picked entry keeps the drawn ids distinct.
            int pick = Math.abs(game.random.nextInt() % avail.size());
            int val = ((Integer)avail.elementAt(pick)).intValue();
            avail.removeElementAt(pick);
            teamTable[i][0] = val;
            teamTable[i][1] = 1;
            System.out.println((new StringBuffer()).append("team: ").append(i).append(" id is: ").append(teamTable[i][0]).toString());
        }

        populateTourneyVector();
        setNextTeamStats();
    }

    /**
     * Rebuilds pendingMatches from the rows flagged 1, in row order, and treats the entry at index
     * 1 as the next opponent; with fewer than two entries the opponent's level is left as it was.
     */
    void populateTourneyVector()
    {
        System.out.println("populateTourneyVector");
        game.pendingMatches.removeAllElements();
        for(int i = 0; i < 16; i++)
        {
            if(teamTable[i][1] == 1)
                game.pendingMatches.addElement(new Integer(i));
        }

        if(game.pendingMatches.size() > 1)
        {
            int nextOpp = ((Integer)game.pendingMatches.elementAt(1)).intValue();
            game.opponentTeam.level = teamTable[nextOpp][0];
            System.out.println((new StringBuffer()).append("set nextOpp.id to: ").append(game.opponentTeam.level).toString());
        }
        System.out.println("<--populateTourneyVector");
    }

    /**
     * Needs at least two entries in pendingMatches, since elementAt(1) throws otherwise. It
     * replaces opponentTeam with a new Skills, sets its level from that row's team id, then builds
     * a point budget from the player's stat total plus the marked column plus 1 plus the marked
     * row.
     */
    void setNextTeamStats()
    {
        System.out.println("setNextTeamStats");
        game.opponentTeam = new Skills(game);
        int nextOpp = ((Integer)game.pendingMatches.elementAt(1)).intValue();
        game.opponentTeam.level = teamTable[nextOpp][0];
        System.out.println((new StringBuffer()).append("nextOpp tourneyid: ").append(nextOpp).append(" teamId: ").append(game.opponentTeam.level).toString());
        int total = game.playerTeam.total();
        int markedCup = findMarked(false);
        int markedDifficulty = findMarked(true);
        // For example, a player total of 6 with the mark at row 0, column 1 gives 6+1+1+0 = 8, so
        // remaining starts at 5; a budget of 30 or more skips the random spread and sets all three
        // stats to 10.
        total += markedCup + 1 + markedDifficulty;
        if(total < 30)
        {
            int remaining = total - 3;
            // Spread the remaining points randomly over the three stats, each capped at 10
            while(remaining > 0) 
            {
                // Each pass starts at a random stat and visits all three in turn, skipping any
                // stat already at 10.
                int index = Math.abs(game.random.nextInt() % 3);
                for(int iter = 0; iter < 3; iter++)
                {
                    int marginLeft = 10 - game.opponentTeam.values[index];
                    if(marginLeft != 0)
                    {
                        // The modulo bound min(marginLeft, remaining + 1) keeps each add at least
                        // 1 and no more than the stat's margin or the points left, so no stat
                        // passes 10 and remaining never drops below 0; marginLeft 9 with remaining
                        // 5 gives an add of 1 to 5.
                        int add = Math.max(1, Math.abs(game.random.nextInt() % Math.min(marginLeft, remaining + 1)));
                        game.opponentTeam.values[index] += add;
                        remaining -= add;
                        if(remaining == 0)
                            break;
                    }
                    index++;
                    index %= 3;
                }

            }
        } else
        {
            game.opponentTeam.setAll(10, 10, 10);
        }
        // The final values are mirrored into nextOppStats so the next savePrefs stores them.
        System.arraycopy(game.opponentTeam.values, 0, nextOppStats, 0, game.opponentTeam.values.length);
        System.out.println("<--setNextTeamStats");
    }

    // Unlocks the stage that follows the one marked as current
    void advanceMarker()
    {
        // Only the first marked cell is used. Inside a row it opens the next column if that column
        // is still 0 and sets readyPerRound for the row; from column 3 of row 0 it opens row 1,
        // column 0 and sets stageAdvanced; a mark at row 1, column 3 opens nothing. A next cell
        // already at 1 or 2 is left alone and no flag is set.
        for(int i = 0; i < 2; i++)
        {
            for(int j = 0; j < 4; j++)
                if(stageMatrix[i][j] == 2)
                {
                    if(j < 3)
                    {
                        if(stageMatrix[i][j + 1] == 0)
                        {
                            stageMatrix[i][j + 1] = 1;
                            readyPerRound[i] = true;
                        }
                    } else
                    if(i <= 0 && stageMatrix[i + 1][0] == 0)
                    {
                        stageMatrix[i + 1][0] = 1;
                        stageAdvanced = true;
                    }
                    return;
                }

        }

    }

    // Returns the rank the score was inserted at, or -1
    int insertSortedScore(int score, int bracket, int difficulty)
    {
        // Only scores above 0 are ranked. The first rank whose stored score is less than or equal
        // to the new one takes it, lower ranks shift down one and the last is dropped, so an equal
        // score goes above the older one. For example, a bracket {50,30,10} with score 30 becomes
        // {50,30,30} and returns 1.
        if(score > 0)
        {
            if(GameCanvas2.splitHiScores)
            {
                for(int i = 0; i < GameCanvas2.maxHiScores; i++)
                    if(score >= scoreTable3d[bracket][difficulty][i])
                    {
                        for(int j = GameCanvas2.maxHiScores - 1; j > i; j--)
                            scoreTable3d[bracket][difficulty][j] = scoreTable3d[bracket][difficulty][j - 1];

                        scoreTable3d[bracket][difficulty][i] = score;
                        return i;
                    }

                return -1;
            }
            for(int i = 0; i < GameCanvas2.maxHiScores; i++)
                if(score >= scoreTableFlat[bracket][i])
                {
                    for(int j = GameCanvas2.maxHiScores - 1; j > i; j--)
                        scoreTableFlat[bracket][j] = scoreTableFlat[bracket][j - 1];

                    scoreTableFlat[bracket][i] = score;
                    return i;
                }

            return -1;
        } else
        {
            return -1;
        }
    }
}
