package game2;

public final class MapLayout extends BlockTables
{
	public static int baseScale = tableL[3] << 16;
	public static int halfScale = baseScale >> 1;
	public static int[][] routeA =
		{
			readIntArray(27,
				""),
			readIntArray(36,
				"") };
	public static int[][] routeB =
		{
			readIntArray(54,
				""),
			readIntArray(9,
				"") };
	public static int[][] routeC =
		{
			readIntArray(18,
				""),
			readIntArray(63,
				"") };
	public static int[][] routeD =
		{
			readIntArray(0,
				""),
			readIntArray(45,
				"") };
	public static int lastSlotX = 4 * halfScale;
	public static int[] slotXs =
		{
			lastSlotX,
			5 * halfScale,
			6 * halfScale,
			7 * halfScale
		};

	// The char at offset holds the count; the values follow it, one char each.
	public static int[] readIntArray(int offset,
		String s)
	{
		char length = s.charAt(offset);
		int i = 0;
		int values[] = new int[length];
		offset++;
		while (i < values.length)
		{
			values[i] = s.charAt(offset);
			i++;
			offset++;
		}
		return values;
	}
}
