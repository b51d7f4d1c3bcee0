package game2;

public class BlockTables {
    public static int[] tableK;
    public static int[] tableL;
    public static int halfStep;
    public static int halfUnit;
    public static int[] tableP;
    public static int[] tableQ;
    public static int rowFour;
    public static int[] tableS;
    public static int[] tableT;
    public static int[] tableU;
    public static int lowerLimit;
    public static int upperLimit;
    public static int[] tableX;
    public static int gapLimit;
    public static int[] tableZ;
    public static int maxHeight;
    public static int stepX;
    public static int initialY;
    public static final int maxCoord;

    // The char at index holds the length; the values follow it.
    public static int[] readIntArray(int index, String s) {
        char length = s.charAt(index);
        int[] result = new int[length];
        for (int i = 0; i < length; i++) {
            result[i] = s.charAt(index + 1 + i);
        }
        return result;
    }

    static {
        tableK = readIntArray(57, "");
        tableL = readIntArray(20, "");
        stepX = 3 << 16;
        halfStep = tableL[3] << 16;
        halfUnit = halfStep >> 1;
        maxCoord = (tableL[1] << 16) - 1;
        int[][] firstPair = {
            readIntArray(48, ""),
            new int[0]
        };
        int[][] secondPair = {
            readIntArray(39, ""),
            new int[0]
        };
        int[][] thirdPair = {
            readIntArray(73, ""),
            new int[0]
        };
        int[][] end = {
            readIntArray(30, ""),
            new int[0]
        };
        tableP = readIntArray(68, "");
        tableQ = readIntArray(63, "");
        int[][] dirs = {
            readIntArray(10, ""),
            readIntArray(0, "")
        };
        int unit = halfUnit;
        rowFour = unit * 4;
        int[] angles = {unit * 4, unit * 5, unit * 6, unit * 7};
        tableS = readIntArray(92, "");
        tableT = readIntArray(87, "");
        tableU = readIntArray(82, "");
        lowerLimit = -20 << 16;
        upperLimit = -2 << 16;
        tableX = readIntArray(25, "");
        gapLimit = -4 << 16;
        tableZ = readIntArray(25, "");
        maxHeight = 30 << 16;
        initialY = lowerLimit;
    }

}
