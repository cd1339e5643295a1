/**
 * Every vehicle and pickup of a race. kind: 0 player, 1 racer (one of the rows of rowData near
 * the player), 2 traffic, 3 police car, 4 pickup, 5 police back-up (a roadblock), 6 bonus car.
 * Positions are a segment (1024 road units long) and segmentFrac into it; offsetX is the lateral
 * offset from the road centre, positive to the right; speed 7111 is 200 km/h, and a car covers
 * speed × dt / 1400 road units in dt ms. state 9 is the player wrecked or busted, 1 a racer just
 * shunted.
 */
public final class Car
{
	/**
	 * One row per racer, filled by loadTrack: [0] pace /256 of the stock top speed, [1] start gap
	 * ahead of the player, [2] ms to reach full pace, [3] driving line, [4] health left, [5]
	 * starting health, [6] rank (-2 passed by the player, -1 out).
	 */
	public static int[][] rowData;
	/**
	 * Distance covered by each row since the start, also while no opponent car stands for it.
	 */
	private static int[] rowDistance;
	/**
	 * Milliseconds since the race start; only opponents[0].think advances it, and pace reads it to
	 * ramp each row up to full speed.
	 */
	private static int   raceTime;
	/**
	 * 0 until escalatePursuit raises it to 1, then reinforcePursuit sets 2 and callBackup 3;
	 * pursue only checks for 2 or more. resetAll returns it to 0.
	 */
	private static int   pursuitLevel;
	/**
	 * Milliseconds the player has spent slow beside the police car; pursue clears it on any frame
	 * the condition fails, and past 2000 the player is busted.
	 */
	private static int   bustTimer;
	/**
	 * Keeps the leftover milliseconds above 7111 speed, so updateScoring(3) fires once per full
	 * second and no time is lost between frames.
	 */
	private static int   speedTimer;
	private static int   bonusTimer;
	/**
	 * Output of project, read straight after it by drawBody or drawSprite; being static, the
	 * values hold only until the next project call.
	 */
	private static int   screenX;
	private static int   screenY;
	private static int   screenW;

	public int     kind;
	public boolean active;
	public int[]   animSlots;
	public int     segment;
	public int     segmentFrac;
	public int     offsetX;
	public int     speed;
	/**
	 * 9 stops the player's input and braking to rest; 1 marks a shunted racer for 3000 ms of
	 * hitTimer.
	 */
	public int     state;
	/**
	 * The absolute along-track gap at the last meet; 466 or more is handled as a nose-to-tail hit,
	 * less as side by side.
	 */
	public int     hitDistance;
	/**
	 * 1 after a wreck, 2 after a bust; while nonzero drawBody shows smoke. reset clears it.
	 */
	public int     impact;
	public int     startBlock;
	public int     rowIndex;
	/**
	 * For a pickup, 0 while waiting and 1 once collected, when it rises and then goes.
	 */
	public int     phase;
	public int     age;
	public int     variant;
	public int     spawnSegment;
	public boolean playerControlled;
	public int[]   handling;
	public int[]   gearSpeeds;
	public short[] partStats;

	private int health;
	/**
	 * Total road units moved through advance, never wrapped at the lap, so distances from
	 * different laps compare directly.
	 */
	private int travelled;
	/**
	 * Above speed the car accelerates, below 0 it brakes, otherwise it coasts down to the target.
	 */
	private int targetSpeed;
	private int targetX;
	private int steer;
	private int airTime;
	private int hitTimer;
	private int scrapeTimer;
	/**
	 * 1 drives with the player, -1 is an oncoming traffic car; it multiplies the traffic car's
	 * motion and its speed in collisions.
	 */
	private int direction = 1;

	/**
	 * slotCount is the number of animation slots, each taken from the free slots 25–44.
	 */
	public Car(final int kind, final int slotCount)
	{
		this.kind = kind;
		animSlots = new int[slotCount];
		for(int i = 0; i < slotCount; i++)
		{
			// release later clears only slots numbered 25 and up.
			animSlots[i] = GameCanvas.allocSlot(-1);
		}
		// handling as simulate reads it: [0] steering rate, [1] acceleration, [2] braking, [3]
		// coasting drag, [4] nitro boost. gearSpeeds [1]–[3] are the gear change points, [4] the
		// top speed, [0] the speed below which the grass does not slow the car.
		handling = new int[5];
		gearSpeeds = new int[5];
		rowIndex = -1;
	}

	/**
	 * Before each race: every car inactive and at rest, every row back at its start.
	 */
	public static void resetAll()
	{
		// Must run after loadTrack has filled rowData.
		rowDistance = new int[rowData.length];
		for(int i = 0; i < GameCanvas.rowCount; i++)
		{
			rowData[i][4] = rowData[i][5];
			rowData[i][6] = -1;
			// Each row starts its start gap ahead of the player, whose travelled is zeroed below
			// so both count from the same point.
			rowDistance[i] = rowData[i][1];
		}
		for(int i = 0; i < GameCanvas.opponents.length; i++)
		{
			GameCanvas.opponents[i].stop();
		}
		for(int i = 0; i < GameCanvas.trafficCars.length; i++)
		{
			GameCanvas.trafficCars[i].stop();
		}
		for(int i = 0; i < GameCanvas.pickups.length; i++)
		{
			GameCanvas.pickups[i].stop();
		}
		GameCanvas.rival.stop();
		GameCanvas.cop.stop();
		GameCanvas.bonusCar.stop();
		GameCanvas.player.travelled = 0;
		GameCanvas.impactTime = 0;
		raceTime = 0;
		pursuitLevel = 0;
		bustTimer = 0;
		speedTimer = 0;
		bonusTimer = 0;
	}

	private void stop()
	{
		// rowIndex -1 frees the row for the other opponent's search; the position is left as it
		// was.
		active = false;
		speed = 0;
		state = 0;
		rowIndex = -1;
		phase = 0;
		age = 0;
		airTime = 0;
	}

	/**
	 * The notoriety meter crossed 190 (or holds 500 with no police): the police car joins the
	 * chase from behind the player.
	 */
	public static void escalatePursuit()
	{
		final Car rival = GameCanvas.rival;
		final Car player = GameCanvas.player;
		// Only raises the level, so a later crossing does not undo levels 2 or 3.
		if(pursuitLevel < 1)
		{
			pursuitLevel = 1;
		}
		if(!rival.active)
		{
			// Put two segments behind the player, 200 units to the left of it when the player is
			// right of centre and to the right otherwise: player at 350 gives 150, at -100 gives
			// 100. Matching the player's speed keeps it from dropping back at once.
			rival.reset(player.segment, player.segmentFrac);
			rival.advance(-2 * 1024);
			rival.offsetX = player.offsetX > 0 ? player.offsetX - 200 : player.offsetX + 200;
			rival.speed = player.speed;
			rival.active = true;
		}
	}

	/**
	 * The meter crossed 345 or holds 500: the police car drives faster and rams harder.
	 */
	public static void reinforcePursuit()
	{
		// Sets 2 whatever the level was.
		pursuitLevel = 2;
	}

	/**
	 * The meter holds 420 and up: a back-up police car blocks the player's lane further ahead.
	 */
	public static void callBackup()
	{
		final Car cop = GameCanvas.cop;
		final Car player = GameCanvas.player;
		pursuitLevel = 3;
		if(!cop.active)
		{
			cop.reset(player.segment, player.segmentFrac);
			// Seven segments ahead on the centre of the player's current lane, at rest from reset;
			// blockRoad never moves it.
			cop.advance(7 * 1024);
			cop.offsetX = laneCentre(laneOf(player.offsetX));
			cop.active = true;
		}
	}

	/**
	 * Puts the car at rest on the given spot, with full health. The player also gets the input
	 * lock that GameCanvas lifts when countdownTimer runs out.
	 */
	public void reset(final int segment, final int segmentFrac)
	{
		this.segment = segment;
		this.segmentFrac = segmentFrac;
		offsetX = 0;
		speed = 0;
		targetSpeed = 0;
		steer = 0;
		impact = 0;
		airTime = 0;
		hitTimer = 0;
		scrapeTimer = 0;
		direction = 1;
		// A car with no partStats has health 1. Otherwise partStats[5] of 500 gives the player 100
		// and any other car 50.
		health = 1;
		if(partStats != null)
		{
			health = partStats[5] / (kind == 0 ? 5 : 10);
		}
		if(kind == 0)
		{
			startBlock = 1;
			GameCanvas.countdownTimer = 0;
			bustTimer = 0;
		}
	}

	/**
	 * Above 0 the car races; at 0 or below it is wrecked. A racer's health is its row's.
	 */
	public int healthLeft()
	{
		if(kind == 1)
		{
			// An opponent holding no row reports 0, as if wrecked.
			return rowIndex < 0 ? 0 : rowData[rowIndex][4];
		}
		return health;
	}

	private void damage(final int amount)
	{
		if(kind == 1)
		{
			// A racer's damage goes to its row, so it stays when the car drops the row and the
			// other opponent later takes it up. Traffic takes none.
			rowData[rowIndex][4] -= amount;
		}
		else if(kind != 2)
		{
			health -= amount;
		}
	}

	/**
	 * Moves the car dist road units along the track (negative goes back), wrapping at the
	 * segment count.
	 */
	private void advance(final int dist)
	{
		// The loops handle moves over several segments in either direction: -2048 from segment 0,
		// frac 100 gives frac 100 on segment segmentCount − 2.
		travelled += dist;
		segmentFrac += dist;
		while(segmentFrac >= 1024)
		{
			segmentFrac -= 1024;
			if(++segment >= GameCanvas.segmentCount)
			{
				segment = 0;
			}
		}
		while(segmentFrac < 0)
		{
			segmentFrac += 1024;
			if(--segment < 0)
			{
				segment = GameCanvas.segmentCount - 1;
			}
		}
	}

	/**
	 * Distance from the player to this car along the track, negative when behind, taken the
	 * short way round the loop.
	 */
	private int gap()
	{
		final Car player = GameCanvas.player;
		final int length = GameCanvas.segmentCount * 1024;
		int d = segment * 1024 + segmentFrac - player.segment * 1024 - player.segmentFrac;
		// With 50 segments (length 51200), the player at segment 49 and the car at segment 1 give
		// -49152, corrected to 2048: two segments ahead across the wrap.
		if(d > length / 2)
		{
			d -= length;
		}
		else if(d < -length / 2)
		{
			d += length;
		}
		return d;
	}

	private static int laneOf(final int x)
	{
		// Rounds to the nearest lane: with laneOffset -300 and width 200, x = -220 gives lane 0
		// and x = -190 lane 1.
		int lane = (x - GameCanvas.laneOffset + GameCanvas.laneWidth / 2) / GameCanvas.laneWidth;
		// Integer division truncates toward zero, so a numerator down to -199 already gives 0;
		// this check also brings anything further left to lane 0.
		if(x - GameCanvas.laneOffset + GameCanvas.laneWidth / 2 < 0)
		{
			lane = 0;
		}
		return lane >= GameCanvas.laneCount ? GameCanvas.laneCount - 1 : lane;
	}

	private static int laneCentre(final int lane)
	{
		return GameCanvas.laneOffset + lane * GameCanvas.laneWidth;
	}

	/**
	 * Half the width of the road on the car's segment; segment flag 0x10 halves it.
	 */
	private int roadEdge()
	{
		return (GameCanvas.segmentFlags[segment] & 0x10) != 0 ? GameCanvas.roadHalfWidth / 2 : GameCanvas.roadHalfWidth;
	}

	/**
	 * Traffic: drives its lane at its own speed, toward the player in an oncoming lane (high
	 * nibble of the lane bits), and comes back ahead of the player once left behind.
	 */
	public void moveForward(final int dt)
	{
		if(!active)
		{
			// Spawns only on a frame with time passing, lanes to use, and a random draw of 0.
			if(dt == 0 || GameCanvas.laneMaskCount == 0 || GameCanvas.randomInRange(0, 20, -1) != 0)
			{
				return;
			}
			final int lane = GameCanvas.randomInRange(0, GameCanvas.laneCount, -1);
			if((GameCanvas.laneMaskLo >> lane & 1) == 0 || GameCanvas.laneTimers[lane] > 0)
			{
				return;
			}
			// Marking the lane with 100 makes the check above refuse it while the value stays
			// positive.
			GameCanvas.laneTimers[lane] = 100;
			direction = (GameCanvas.laneMaskHi >> lane & 1) != 0 ? -1 : 1;
			final Car player = GameCanvas.player;
			segment = player.segment;
			segmentFrac = player.segmentFrac;
			// Oncoming traffic starts three segments further out than traffic going the player's
			// way.
			advance((direction > 0 ? 8 : 11) * 1024);
			offsetX = laneCentre(lane);
			speed = gearSpeeds[3];
			active = true;
			return;
		}
		// At speed 3500 and dt 40 the car moves 100 units, backward when oncoming.
		advance(direction * speed * dt / 1400);
		final int d = gap();
		// The window reaches past both spawn distances (8 and 11 segments), so a new car is never
		// dropped on its first step.
		if(d < -2 * 1024 || d > 14 * 1024)
		{
			active = false;
		}
	}

	/**
	 * The player's input. Up opens the throttle, down brakes and closes it, left and right steer,
	 * fire spends a nitro charge. The phone reports one key at a time, so the throttle stays open
	 * while steering or with no key down. Nothing answers while the start lock holds, while
	 * wrecked or busted, or after the finish, when the car coasts to a stop.
	 */
	public void drive(final int dt)
	{
		final int keys = GameCanvas.keysHeld;
		steer = 0;
		// A target of 0 makes simulate coast down.
		if(startBlock != 0 || state == 9)
		{
			targetSpeed = 0;
			return;
		}
		if(GameCanvas.lapCount > 3)
		{
			targetSpeed = -1;
			return;
		}
		// The throttle latches: once the target is positive it is reset to topSpeed each frame
		// with no key held, so the nitro's higher top takes effect.
		if((keys & 0x2) != 0 || targetSpeed > 0)
		{
			targetSpeed = topSpeed();
		}
		// Releasing down drops the target to 0, coasting, not back to the throttle; only up
		// reopens it.
		if((keys & 0x4) != 0)
		{
			targetSpeed = -1;
		}
		else if(targetSpeed < 0)
		{
			targetSpeed = 0;
		}
		if((keys & 0x8) != 0)
		{
			steer = -1;
		}
		else if((keys & 0x10) != 0)
		{
			steer = 1;
		}
		// keysPressed, not keysHeld, so one press spends one charge, and only when no burn is
		// running.
		if((GameCanvas.keysPressed & 0x80) != 0 && GameCanvas.nitroCharges > 0 && GameCanvas.nitroTimer <= 0)
		{
			GameCanvas.nitroCharges--;
			GameCanvas.nitroTimer = partStats[7] * 100;
		}
	}

	/**
	 * The last gear's speed, a quarter more while the nitro burns.
	 */
	private int topSpeed()
	{
		if(GameCanvas.nitroTimer > 0)
		{
			return gearSpeeds[4] * 5 / 4;
		}
		return gearSpeeds[4];
	}

	/**
	 * A racer: takes a row that comes near the player, drives its line at the row's pace and
	 * keeps the row's distance; the first opponent also moves the rows that no car stands for.
	 */
	public void think(final int dt)
	{
		// Only the first opponent keeps the clock and the free rows, so think must be called for
		// it every frame, active or not.
		if(this == GameCanvas.opponents[0])
		{
			raceTime += dt;
			stepRows(dt);
		}
		if(!active)
		{
			// The row the other opponent holds, -1 when it holds none, so both never take the same
			// row.
			final int other = this == GameCanvas.opponents[0] ? GameCanvas.opponents[1].rowIndex : GameCanvas.opponents[0].rowIndex;
			for(int i = 0; i < GameCanvas.rowCount; i++)
			{
				final int d = rowDistance[i] - GameCanvas.player.travelled;
				// Rows up to one segment behind or seven ahead of the player, and not wrecked.
				if(i != other && rowData[i][4] > 0 && d > -1024 && d < 7 * 1024)
				{
					rowIndex = i;
					segment = GameCanvas.player.segment;
					segmentFrac = GameCanvas.player.segmentFrac;
					travelled = GameCanvas.player.travelled;
					// Starting from the player's spot and travelled, advance(d) puts the car at
					// the row's distance.
					advance(d);
					offsetX = rowData[i][3];
					// A row come up behind the player on its line is taken up beside it: at the
					// player's speed and this close, it could not steer round it in time.
					if(d < 0 && Math.abs(GameCanvas.player.offsetX - offsetX) < 250)
					{
						offsetX = besidePlayer();
					}
					speed = GameCanvas.player.speed;
					state = 0;
					hitTimer = 0;
					if(rowData[i][6] == -2)
					{
						// A passed row taken up again loses its passed mark.
						rowData[i][6] = 0;
					}
					active = true;
					break;
				}
			}
			return;
		}
		if(healthLeft() <= 0)
		{
			// A wrecked racer brakes.
			targetSpeed = -1;
		}
		else
		{
			targetSpeed = pace(rowIndex);
			targetX = rowData[rowIndex][3];
			// Swerves round traffic ahead on its line.
			final Car traffic = GameCanvas.trafficCars[0];
			final int d = gap();
			// The distance from this racer to traffic car 0; no other traffic car is checked. The
			// swerve is 300 units to the road-centre side of it.
			final int ahead = traffic.gap() - d;
			if(traffic.active && ahead > 0 && ahead < 3000 && Math.abs(traffic.offsetX - targetX) < 250)
			{
				targetX = traffic.offsetX > 0 ? traffic.offsetX - 300 : traffic.offsetX + 300;
			}
			// And round the player when closing on it from behind on its line, on the side it is
			// already on unless that leaves the road, until it is clear ahead.
			final Car player = GameCanvas.player;
			if(speed > player.speed && d > -3000 && d < 700 && Math.abs(player.offsetX - targetX) < 250)
			{
				targetX = besidePlayer();
			}
		}
		// hitTimer counts only while state is 1, since && skips the addition otherwise.
		if(state == 1 && (hitTimer += dt) > 3000)
		{
			state = 0;
		}
		// The row keeps the car's distance, so stepRows carries on from here once the car drops
		// it.
		rowDistance[rowIndex] = travelled;
		final int d = lapProgress();
		// Dropped beyond 2 segments behind or 9 ahead, both outside the pick-up window of 1 behind
		// and 7 ahead, so the row is not taken again the very next frame.
		if(d < -2 * 1024 || d > 9 * 1024)
		{
			if(d < 0 && rowData[rowIndex][4] > 0)
			{
				rowData[rowIndex][6] = -2;
			}
			active = false;
			rowIndex = -1;
		}
	}

	/**
	 * A line beside the player on the side this car is on, or on the other side when that leaves
	 * the road.
	 */
	private int besidePlayer()
	{
		final int x = GameCanvas.player.offsetX;
		// Player at 400, car at 100: side -300 gives 100, inside a road edge of 600. Car at 500
		// gives 700, past the edge, so the line becomes 100.
		final int side = offsetX > x ? 300 : -300;
		return Math.abs(x + side) <= roadEdge() ? x + side : x - side;
	}

	/**
	 * A row's speed: its share of the stock top speed, reached over its start time.
	 */
	private static int pace(final int row)
	{
		// Every row scales opponents[0]'s top speed: pace 230 of 7000 gives 6289; with [2] = 5000
		// and raceTime 2500 that is 3144. A row with [2] = 0 skips the division.
		final int full = rowData[row][0] * GameCanvas.opponents[0].gearSpeeds[4] / 256;
		if(raceTime < rowData[row][2])
		{
			return full * raceTime / rowData[row][2];
		}
		return full;
	}

	private static void stepRows(final int dt)
	{
		final int taken0 = GameCanvas.opponents[0].active ? GameCanvas.opponents[0].rowIndex : -1;
		final int taken1 = GameCanvas.opponents[1].active ? GameCanvas.opponents[1].rowIndex : -1;
		for(int i = 0; i < GameCanvas.rowCount; i++)
		{
			// Rows that a car drives are moved by think, and wrecked rows stay put.
			if(i == taken0 || i == taken1 || rowData[i][4] <= 0)
			{
				continue;
			}
			rowDistance[i] += pace(i) * dt / 1400;
			// The rank reads -2 while behind the player and 0 once ahead again.
			if(rowDistance[i] < GameCanvas.player.travelled)
			{
				rowData[i][6] = -2;
			}
			else if(rowData[i][6] == -2)
			{
				rowData[i][6] = 0;
			}
		}
	}

	/**
	 * The police car: keeps up with the player and steers into it, faster once the pursuit is
	 * reinforced. It gives up when left far behind, and brakes to a stop once the player has
	 * finished. Staying slow beside it gets the player busted.
	 */
	public void pursue(final int dt)
	{
		if(!active)
		{
			return;
		}
		final Car player = GameCanvas.player;
		final int d = gap();
		if(health <= 0)
		{
			// Once the wrecked car is over 3 segments behind, or has stood over 4000 ms (age
			// counts while stopped in updateEffects), it goes; age is cleared for its next run.
			if(d < -3 * 1024 || age > 4000)
			{
				active = false;
				age = 0;
			}
			return;
		}
		if(GameCanvas.lapCount > 3)
		{
			targetSpeed = -1;
			return;
		}
		int top = gearSpeeds[4];
		if(pursuitLevel >= 2)
		{
			top = top * 115 / 100;
		}
		// Closes in fast from behind, then eases alongside.
		targetSpeed = d < -600 ? player.speed + 1500 : d < 0 ? player.speed + 300 : player.speed - 300;
		if(targetSpeed > top)
		{
			targetSpeed = top;
		}
		targetX = player.offsetX;
		if(d < -12 * 1024)
		{
			active = false;
		}
		// Within 1200 along and 400 across, with the player under 1800, the timer runs; one frame
		// outside these bounds clears it.
		if(Math.abs(d) < 1200 && Math.abs(offsetX - player.offsetX) < 400 && player.speed < 1800 && player.state != 9)
		{
			bustTimer += dt;
			if(bustTimer > 2000)
			{
				player.state = 9;
				player.impact = 2;
				bustTimer = 0;
				GameCanvas.pauseGame((byte) 0);
			}
		}
		else
		{
			bustTimer = 0;
		}
	}

	/**
	 * The back-up roadblock: stands across the player's lane until the player has gone by.
	 */
	public void blockRoad(final int dt)
	{
		if(!active)
		{
			return;
		}
		final Car player = GameCanvas.player;
		if(gap() < -2 * 1024)
		{
			active = false;
			return;
		}
		if(player.state != 9 && touches(player))
		{
			GameCanvas.onCarCollision(player, this);
			// After the push, 160 across from a player that stood level with it, the player is
			// past the 150 reach of touches, so the hit is not taken again on the next frame.
			player.speed /= 3;
			player.damage(20);
			player.offsetX += player.offsetX < offsetX ? -160 : 160;
			player.checkWreck();
		}
	}

	private boolean touches(final Car player)
	{
		final int d = gap();
		// An airborne player passes over; contact is under 700 along the track and 150 across.
		return player.airTime <= 0 && d > -700 && d < 700 && Math.abs(offsetX - player.offsetX) < 150;
	}

	/**
	 * Meets the player. A pickup is collected by driving through it; a car collides: the player's
	 * ram damages it (from behind or the side), the player takes the other car's, and the hit is
	 * scored through onCarCollision once the damage is dealt, so a hit that wrecks the car scores
	 * as a takedown, in slow motion.
	 */
	public void meet(final Car player, final int dt)
	{
		if(player.state == 9 || !touches(player))
		{
			return;
		}
		if(kind == 4)
		{
			// A collected pickup (phase 1) cannot be taken twice.
			if(phase == 0 && Math.abs(gap()) < 400)
			{
				collect(player);
			}
			return;
		}
		final int d = gap();
		final int dx = offsetX - player.offsetX;
		hitDistance = Math.abs(d);
		// Oncoming speeds add: the player at 5000 and an oncoming car at 3000 give 8000, the same
		// car going the player's way 2000.
		final int relative = Math.abs(player.speed - direction * speed);
		if(kind != 2)
		{
			// The player rams it from behind or from the side; a car ramming the player from
			// behind only hurts the player.
			if(d > 0 || hitDistance < 466)
			{
				// Player ram 200 and relative 2048 give 200·2048/20480 = 20 to this car; a car ram
				// of 200 does half that, 10, to the player.
				damage(player.partStats[6] * (1024 + relative / 2) / 20480);
			}
			player.damage(partStats[6] * (1024 + relative / 2) / 40960);
		}
		else
		{
			// Traffic costs relative/256: 8000 gives 31.
			player.damage(relative / 256);
		}
		GameCanvas.onCarCollision(player, this);
		if(kind == 1)
		{
			state = 1;
			hitTimer = 0;
			GameCanvas.impactTime = 0;
		}
		if((kind == 1 || kind == 3) && healthLeft() <= 0)
		{
			GameCanvas.flashTimer = 1800;
		}
		final int weight = partStats[4];
		final int playerWeight = player.partStats[4];
		if(hitDistance >= 466)
		{
			// Nose to tail: the two speeds meet, the heavier car keeping more of its own; the car
			// in front gains, the one behind loses, and they are put back out of contact. An
			// oncoming car hit head-on stops and is put behind the player, so it neither drives
			// into the player again nor stands in its way.
			int shared = (player.speed * playerWeight + direction * speed * weight) / (playerWeight + weight);
			if(shared < 0)
			{
				shared = 0;
			}
			if(d > 0)
			{
				player.speed = shared * 7 / 8;
				speed = direction > 0 ? shared + 200 : 0;
			}
			else
			{
				speed = shared * 7 / 8;
				player.speed = shared + 200;
			}
			// Moved to exactly 700 ahead or behind; touches needs under 700, so the cars are just
			// out of contact.
			advance(d > 0 && direction > 0 ? 700 - d : -700 - d);
		}
		else
		{
			// Side by side: pushed apart, the lighter car further.
			final int overlap = 190 - Math.abs(dx);
			final int side = dx >= 0 ? 1 : -1;
			offsetX += side * overlap * playerWeight / (playerWeight + weight);
			player.offsetX -= side * overlap * weight / (playerWeight + weight);
			player.speed -= player.speed / 16;
		}
		player.checkWreck();
	}

	private void collect(final Car player)
	{
		phase = 1;
		age = 0;
		switch(variant)
		{
		case 1:
			if(GameCanvas.nitroCharges < 8)
			{
				GameCanvas.nitroCharges++;
			}
			break;
		case 2:
			GameCanvas.addScore(false, 200, 0, 0, 15, -1);
			break;
		case 3:
			// The same full health reset gives the player.
			player.health = player.partStats[5] / 5;
			break;
		case 4:
			GameCanvas.notoriety = 0;
			GameCanvas.rival.active = false;
			break;
		}
		// Every collection scores this, whatever the variant.
		GameCanvas.updateScoring(6);
	}

	/**
	 * The player wrecked: it stops where it is, and the race pauses for the fine and restart.
	 */
	private void checkWreck()
	{
		if(health <= 0 && state != 9)
		{
			// state 9 makes this happen once, so the game pauses only once.
			state = 9;
			impact = 1;
			GameCanvas.pauseGame((byte) 0);
		}
	}

	/**
	 * The physics step: speed toward the target (accelerating through the gears, braking, or
	 * coasting), forward motion, steering, the push of curves, the grass and the walls.
	 */
	public void simulate(final int dt)
	{
		if(dt == 0)
		{
			return;
		}
		if(kind == 0)
		{
			GameCanvas.impactTime += dt;
		}
		if(airTime > 0)
		{
			// Airborne, the speed holds: no throttle, brake or drag.
			airTime -= dt;
		}
		else if(targetSpeed > speed && state != 9)
		{
			// The gear is the first of 1–3 whose speed is above the car's, else 4.
			int gear = 1;
			while(gear < 4 && speed >= gearSpeeds[gear])
			{
				gear++;
			}
			// Lower gears pull harder: handling[1] of 2000 gives 2500 in gear 1 and 1000 in gear
			// 4; gear 2 adds 80 over dt 40.
			int accel = handling[1] * (6 - gear) / 4;
			if(GameCanvas.nitroTimer > 0 && kind == 0)
			{
				accel += handling[4] * 2;
			}
			speed += accel * dt / 1000;
			if(speed > targetSpeed)
			{
				speed = targetSpeed;
			}
		}
		else if(targetSpeed < 0 || state == 9)
		{
			// After the finish the player brakes at a third of the rate.
			speed -= (GameCanvas.lapCount > 3 && kind == 0 ? handling[2] / 3 : handling[2]) * dt / 1000;
		}
		else
		{
			// Coasting stops at the target, 0 or a top speed that has fallen below the speed.
			speed -= handling[3] / 4 * dt / 1000;
			if(speed < targetSpeed)
			{
				speed = targetSpeed;
			}
		}
		final int edge = roadEdge();
		if(Math.abs(offsetX) > edge && speed > gearSpeeds[0])
		{
			speed -= partStats[1] * 4 * dt / 1000;
		}
		if(speed < 0)
		{
			speed = 0;
		}
		// Read from the global nitro timer for every car.
		if(speed > topSpeed() * 5 / 4)
		{
			speed = topSpeed() * 5 / 4;
		}
		final int before = segment;
		advance(speed * dt / 1400);
		// Steering grows with speed up to 3556: handling[0] of 1000 gives 200 at full, 100 at
		// 1778.
		final int rate = handling[0] / 5 * (speed < 3556 ? speed : 3556) / 3556;
		if(kind == 0)
		{
			if(airTime <= 0)
			{
				offsetX += steer * rate * dt / 1000;
				if(GameCanvas.lapCount <= 3 && speed > partStats[2])
				{
					// Curves push outward: positive curves bend left, so they push right.
					offsetX += (int) ((long) GameCanvas.segmentCurve[segment] * partStats[0] * (speed - partStats[2]) * dt / 40000000L);
				}
			}
			// Entering a segment of sprite type 0x7000 above 4000 sets airTime to speed/5: 5000
			// gives 1000 ms.
			if(segment != before && (GameCanvas.segmentSprite[segment] & 0xF000) == 0x7000 && speed > 4000)
			{
				airTime = speed / 5;
			}
		}
		else if(offsetX != targetX && state != 9)
		{
			// At least one unit a frame, and never past targetX.
			final int step = rate * dt / 1000 + 1;
			offsetX += Math.abs(targetX - offsetX) < step ? targetX - offsetX : (targetX > offsetX ? step : -step);
		}
		walls();
		if(kind == 0)
		{
			checkWreck();
		}
	}

	/**
	 * Tunnels and fences stop the car at the road edge, walls further out, and the car is kept
	 * within reach of the road. A fast hit on a wall damages the car.
	 */
	private void walls()
	{
		final int sprite = GameCanvas.segmentSprite[segment];
		// Open road lets the car 800 past the road edge; type 0x1000 stops it 75 inside the edge
		// on both sides, type 0x2000 puts a wall on one side only, the left when bit 0x800 is set.
		int right = roadEdge() + 800;
		int left = -right;
		final boolean hard = (sprite & 0xF000) == 0x1000 || (sprite & 0xF000) == 0x2000;
		if((sprite & 0xF000) == 0x1000)
		{
			right = roadEdge() - 75;
			left = -right;
		}
		else if(hard)
		{
			if((sprite & 0x800) != 0)
			{
				left = -(GameCanvas.roadHalfWidth + GameCanvas.wallOffset) + 75;
			}
			else
			{
				right = GameCanvas.roadHalfWidth + GameCanvas.wallOffset - 75;
			}
		}
		if(offsetX > right || offsetX < left)
		{
			// Put back 40 inside the limit.
			offsetX = offsetX > right ? right - 40 : left + 40;
			scrapeTimer = 300;
			if(speed > 3000 && hard)
			{
				// A hard hit at 6400 costs 50 health and a quarter of the speed; anything else
				// loses an eighth.
				damage(speed / 128);
				speed = speed * 3 / 4;
			}
			else
			{
				speed -= speed / 8;
			}
		}
	}

	/**
	 * Animation and timers after the step: the car's steering pose, the scrape sparks, and the
	 * player's driving events (drifting, the oncoming lane, speed above 200 km/h).
	 */
	public void updateEffects(final int dt)
	{
		if(scrapeTimer > 0)
		{
			scrapeTimer -= dt;
		}
		if(kind != 0)
		{
			// GameCanvas steps a wrecked car only here: it slides to a stop.
			if((kind == 1 || kind == 3) && healthLeft() <= 0)
			{
				// age counts only once stopped, for pursue's 4000 ms limit.
				speed -= handling[2] * dt / 1000;
				if(speed <= 0)
				{
					speed = 0;
					age += dt;
				}
				advance(speed * dt / 1400);
			}
			return;
		}
		if(dt == 0 || state == 9 || GameCanvas.lapCount > 3 || airTime > 0)
		{
			return;
		}
		final int curve = GameCanvas.segmentCurve[segment];
		// Scores every frame it holds, not once per curve.
		if((curve >= 12 || curve <= -12) && speed > partStats[2] * 2)
		{
			GameCanvas.updateScoring(1);
		}
		// On the road, in a lane flagged oncoming, above 2000.
		if(Math.abs(offsetX) <= roadEdge() && (GameCanvas.laneMaskHi >> laneOf(offsetX) & 1) != 0 && speed > 2000)
		{
			GameCanvas.updateScoring(2);
		}
		if(speed > 7111)
		{
			speedTimer += dt;
			if(speedTimer >= 1000)
			{
				speedTimer -= 1000;
				GameCanvas.updateScoring(3);
			}
		}
	}

	/**
	 * The bonus car: shows up ahead while the player leads with no police about (bonusAllowed),
	 * drives slowly, and ramming it pays.
	 */
	public void updateBonus(final int dt)
	{
		final Car player = GameCanvas.player;
		if(!active)
		{
			bonusTimer += dt;
			// The timer keeps running while the other conditions fail, so past 20 s the car comes
			// as soon as they hold.
			if(bonusTimer > 20000 && GameCanvas.bonusAllowed && GameCanvas.lapCount >= 1 && GameCanvas.lapCount <= 3)
			{
				bonusTimer = 0;
				GameCanvas.bonusAllowed = false;
				reset(player.segment, player.segmentFrac);
				advance(8 * 1024);
				offsetX = laneCentre(GameCanvas.randomInRange(0, GameCanvas.laneCount, -1));
				// 45% of the player's top speed.
				speed = player.gearSpeeds[4] * 45 / 100;
				active = true;
			}
			return;
		}
		advance(speed * dt / 1400);
		if(gap() < -3 * 1024)
		{
			active = false;
		}
		else if(player.state != 9 && touches(player))
		{
			GameCanvas.onCarCollision(player, this);
			// The pay comes through onCarCollision; the car goes after one hit.
			player.speed -= player.speed / 4;
			active = false;
		}
	}

	/**
	 * A pickup ages each frame; once collected it rises for 400 ms, and it goes once the player
	 * has left it behind.
	 */
	public void update()
	{
		if(!active)
		{
			return;
		}
		age += GameCanvas.frameDelta;
		// Collected, it goes 400 ms later; otherwise one segment behind the player or at 60 s old.
		if(phase == 1 ? age > 400 : gap() < -1024 || age > 60000)
		{
			active = false;
		}
	}

	/**
	 * Projects the car's spot on visible segment i: x = 64 + x·128/z, y = cameraHeight − y·128/z,
	 * and the sprite's projected width for drawScaled. False when too close to the camera.
	 */
	private boolean project(final int i, final int lift, final int width)
	{
		// z is interpolated along the segment by segmentFrac; below 200 the car is at or behind
		// the camera.
		final int z = GameCanvas.objDist[i] + GameCanvas.objDw[i] * segmentFrac / 1024;
		if(z < 200)
		{
			return false;
		}
		final int x = GameCanvas.objX[i] + GameCanvas.objW[i] * segmentFrac / 1024 + offsetX;
		final int y = GameCanvas.objY[i] + GameCanvas.objH[i] * segmentFrac / 1024 + lift;
		// x = 600 at z = 1200 gives screenX 64 + 64 = 128.
		screenX = 64 + x * 128 / z;
		screenY = GameCanvas.cameraHeight - y * 128 / z;
		screenW = width * 128 / z;
		return true;
	}

	/**
	 * The player's car, raised while airborne, with the nitro flame behind it and smoke or sparks
	 * over it. playerScreenY keeps its screen row for the jump photo.
	 */
	public void drawBody(final int i)
	{
		int lift = 0;
		if(airTime > 0)
		{
			// With A = speed/5 at take-off, lift is airTime·(A − airTime)/4000: zero at both ends,
			// highest halfway. A = 1000 at airTime 500 gives 62. The speed holds in the air, so A
			// stays the same.
			lift = Math.max(0, airTime * (speed / 5 - airTime) / 4000);
		}
		if(!project(i, lift, 3000))
		{
			return;
		}
		GameCanvas.playerScreenY = screenY;
		final int body = animSlots[0];
		final int effect = animSlots[1];
		GameCanvas.slotPalette[body] = (byte) GameCanvas.saveData[4 + GameCanvas.saveData[0] * 8 + 0];
		// Sequence 1 steering left, 2 right, 0 straight, as in drawSprite.
		GameCanvas.setAnimSeq(body, steer < 0 ? 1 : steer > 0 ? 2 : 0);
		if(GameCanvas.nitroTimer > 0 && state != 9)
		{
			GameCanvas.setAnimSeq(effect, 2);
			GameCanvas.playFrame(effect, screenX, screenY + 4);
		}
		GameCanvas.drawScaled(body, screenX, screenY, screenW, 0);
		// Smoke when wrecked or busted, below a twentieth of partStats[5] (a quarter of full
		// health: 25 of 100 for 500), or moving off the road; otherwise sparks on the scraped
		// side.
		if(impact != 0 || health < partStats[5] / 20 || Math.abs(offsetX) > roadEdge() && speed > 0)
		{
			GameCanvas.setAnimSeq(effect, 0);
			GameCanvas.playFrame(effect, screenX, screenY - 6);
		}
		else if(scrapeTimer > 0)
		{
			GameCanvas.setAnimSeq(effect, 1);
			GameCanvas.playFrame(effect, offsetX > 0 ? screenX + 12 : screenX - 12, screenY - 4);
		}
	}

	/**
	 * Every car but the player's, and the pickups: racers through slot 9 in the rival colour,
	 * traffic through slot 7, the others through their own first slot.
	 */
	public void drawSprite(final int i)
	{
		int slot = 7;
		int width = 3000;
		int lift = 0;
		if(kind == 1)
		{
			slot = 9;
			// Both racers share slot 9, so palette and pose are set before each draw.
			GameCanvas.slotPalette[9] = (byte) GameCanvas.rivalColor;
			// The pose follows the way it is heading, not the key state: left of its line by more
			// than 8 shows sequence 2.
			GameCanvas.setAnimSeq(9, offsetX < targetX - 8 ? 2 : offsetX > targetX + 8 ? 1 : 0);
		}
		else if(kind != 2)
		{
			slot = animSlots[0];
		}
		if(kind == 4)
		{
			final int type = slot - 13;
			width = GameCanvas.spriteWidth[type];
			// A collected pickup rises by its age, up to 400.
			lift = GameCanvas.spriteLift[type] + (phase == 1 ? age : 0);
		}
		if(!project(i, lift, width))
		{
			return;
		}
		GameCanvas.drawScaled(slot, screenX, screenY, screenW, 0);
		if((kind == 1 || kind == 3) && healthLeft() <= 0)
		{
			// Slot 10 is drawn over every wrecked racer or police car.
			GameCanvas.setAnimSeq(10, 0);
			GameCanvas.playFrame(10, screenX, screenY - screenW / 40);
		}
	}

	/**
	 * How far this racer is ahead of the player, negative when behind.
	 */
	public int lapProgress()
	{
		// Uses travelled, so it holds across laps.
		return travelled - GameCanvas.player.travelled;
	}

	/**
	 * Frees the animation slots the car took.
	 */
	public void release()
	{
		for(int i = 0; i < animSlots.length; i++)
		{
			// Slots below 25 are left as they are.
			if(animSlots[i] >= 25)
			{
				GameCanvas.slotSprite[animSlots[i]] = 0;
			}
		}
	}
}
