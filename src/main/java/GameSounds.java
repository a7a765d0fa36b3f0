/**
 * Shared constant tables and tuning values for implementing classes, held in interface fields that
 * are static and final. Each array is built once, when the interface is initialized. The builder
 * methods fill only the slots that need values and leave the rest at zero. Several values are
 * passed through GameCanvas2.toFixed and then scaled by 480/176. The multiply comes first, so
 * integer division truncates only once.
 */
interface GameSounds {
    int[] frameDelays = { 21, 23, 23, 23, 41, 21, 13, 21, 18, 0x289 };
    int[] layerCounts = { 2, 3, 3, 3, 4, 4, 4 };
    int[][] actionTable = buildActionTable();

    static int[][] buildActionTable() {
        // Rows 1–3 and 9–11 hold 14 in the third column, the same indices that buildTypeCodes
        // gives non-zero codes. Rows 9 onward hold 1 in the second column.
        int[][] table = new int[19][];
        table[0] = new int[]{ 1, 0, 1, 1 };
        table[1] = new int[]{ 1, 0, 14, 1 };
        table[2] = new int[]{ 1, 0, 14, 1 };
        table[3] = new int[]{ 1, 0, 14, 1 };
        table[4] = new int[]{ 1, 0, 1, 1 };
        table[5] = new int[]{ 1, 0, 1, 1 };
        table[6] = new int[]{ 1, 0, 1, 1 };
        table[7] = new int[]{ 1, 0, 1, 1 };
        table[8] = new int[]{ 1, 0, 1, 1 };
        table[9] = new int[]{ 1, 1, 14, 1 };
        table[10] = new int[]{ 1, 1, 14, 1 };
        table[11] = new int[]{ 1, 1, 14, 1 };
        table[12] = new int[]{ 1, 1, 1, 1 };
        table[13] = new int[]{ 1, 1, 1, 1 };
        table[14] = new int[]{ 1, 1, 1, 1 };
        table[15] = new int[]{ 1, 1, 1, 1 };
        table[16] = new int[]{ 1, 1, 1, 1 };
        table[17] = new int[]{ 1, 1, 1, 1 };
        table[18] = new int[]{ 1, 1, 1, 1 };
        return table;
    }
    int[] typeCodes = buildTypeCodes();

    static int[] buildTypeCodes() {
        // Indices that are not assigned stay 0, so only 1–3 and 9–11 of the 19 hold a code.
        int[] codes = new int[19];
        codes[1] = 61440;
        codes[2] = 61441;
        codes[3] = 61442;
        codes[9] = 61443;
        codes[10] = 61444;
        codes[11] = 61445;
        return codes;
    }
    int[] offsetTable = buildOffsetTable();

    static int[] buildOffsetTable() {
        int[] offsets = new int[3];
        offsets[0] = -35;
        offsets[2] = 35;
        return offsets;
    }
    int leftBound = GameCanvas2.toFixed(50);
    int rightBound = GameCanvas2.toFixed(95);
    int topLeftX = GameCanvas2.toFixed(-120) * 480 / 176;
    int topRightX = GameCanvas2.toFixed(120) * 480 / 176;
    int midLine = GameCanvas2.toFixed(160);
    int lowerLine = GameCanvas2.toFixed(260);
    int leftShift = GameCanvas2.toFixed(-30) * 480 / 176;
    int rightShift = GameCanvas2.toFixed(30) * 480 / 176;
    int jitter = GameCanvas2.toFixed(5) * 480 / 176;
    int centerX = StadiumScene.encodeAngle(346);
    int[] pitchRange = { GameCanvas2.toFixed(37), GameCanvas2.toFixed(37) };
    /**
     * Eight two-element arrays. The final modifier fixes only the outer reference, so the contents
     * are mutable state shared by every user of the interface.
     */
    int[][] scratchSlots = { new int[2], new int[2], new int[2], new int[2], new int[2], new int[2], new int[2], new int[2] };
    String[] soundNames = { "theme", "training_theme", "victory", "kick", "boo", "cheer", "ping", "whistle", "end_theme" };
    int[] limits = buildLimits();

    static int[] buildLimits() {
        int[] thresholds = new int[3];
        thresholds[1] = 5;
        thresholds[2] = 38;
        return thresholds;
    }
}
