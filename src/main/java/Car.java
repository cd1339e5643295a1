/**
 * Skeleton under construction.
 */
public final class Car
{
	public static int[][] rowData;
	public int kind;
	public boolean active;
	public int[] animSlots;
	public int segment;
	public int sideOffset;
	public int score;
	public int heat;
	public int lane;
	public int posY;
	public int impact;
	public int startBlock;
	public int rowIndex;
	public int phase;
	public int age;
	public int variant;
	public int spawnSegment;
	public boolean playerControlled;
	public int[] steerBias;
	public int[] tuneValues;
	public short[] partStats;

	public Car(final int kind, final int slots)
	{
		this.kind = kind;
		animSlots = new int[slots];
		for(int i = 0; i < slots; i++)
		{
			animSlots[i] = GameCanvas.allocSlot(-1);
		}
		steerBias = new int[5];
		tuneValues = new int[5];
		rowIndex = -1;
	}

	public static void resetAll() {}
	public static void escalatePursuit() {}
	public static void reinforcePursuit() {}
	public static void callBackup() {}
	public void reset(final int segment, final int sideOffset) { this.segment = segment; this.sideOffset = sideOffset; }
	public int healthLeft() { return 1; }
	public void moveForward(final int dt) {}
	public void drive(final int dt) {}
	public void think(final int dt) {}
	public void tick(final int dt) {}
	public void tickSpecial(final int dt) {}
	public void chase(final Car player, final int dt) {}
	public void brake(final int dt) {}
	public void render(final int dt) {}
	public void updateBonus(final int dt) {}
	public void update() {}
	public void drawBody(final int i) {}
	public void drawSprite(final int i) {}
	public int lapProgress() { return 0; }
	public void release() {}
}
