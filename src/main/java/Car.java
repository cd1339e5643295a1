/**
 * Every vehicle and pickup of a race. kind: 0 player, 1 racer (one of the rows of rowData near
 * the player), 2 traffic, 3 police car, 4 pickup, 5 police back-up (a roadblock), 6 bonus car.
 * Positions are a segment (1024 road units long) and sideOffset into it; score is the lateral
 * offset from the road centre, positive to the right; heat is the speed (7111 = 200 km/h), and a
 * car covers heat × dt / 1400 road units in dt ms.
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
	private static int   raceTime;
	private static int   pursuitLevel;
	private static int   bustTimer;
	private static int   speedTimer;
	private static int   bonusTimer;
	private static int   screenX;
	private static int   screenY;
	private static int   screenW;

	public int     kind;
	public boolean active;
	public int[]   animSlots;
	public int     segment;
	public int     sideOffset;
	public int     score;
	public int     heat;
	public int     lane;
	public int     posY;
	public int     impact;
	public int     startBlock;
	public int     rowIndex;
	public int     phase;
	public int     age;
	public int     variant;
	public int     spawnSegment;
	public boolean playerControlled;
	public int[]   steerBias;
	public int[]   tuneValues;
	public short[] partStats;

	private int health;
	private int travelled;
	private int targetHeat;
	private int targetX;
	private int steer;
	private int airTime;
	private int hitTimer;
	private int scrapeTimer;
	private int direction = 1;

	/**
	 * n is the number of animation slots, each taken from the free slots 25–44.
	 */
	public Car(final int kind, final int n)
	{
		this.kind = kind;
		animSlots = new int[n];
		for(int i = 0; i < n; i++)
		{
			animSlots[i] = GameCanvas.allocSlot(-1);
		}
		steerBias = new int[5];
		tuneValues = new int[5];
		rowIndex = -1;
	}

	/**
	 * Before each race: every car inactive and at rest, every row back at its start.
	 */
	public static void resetAll()
	{
		rowDistance = new int[rowData.length];
		for(int i = 0; i < GameCanvas.rowCount; i++)
		{
			rowData[i][4] = rowData[i][5];
			rowData[i][6] = -1;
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
		active = false;
		heat = 0;
		lane = 0;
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
		if(pursuitLevel < 1)
		{
			pursuitLevel = 1;
		}
		if(!rival.active)
		{
			rival.reset(player.segment, player.sideOffset);
			rival.advance(-2 * 1024);
			rival.score = player.score > 0 ? player.score - 200 : player.score + 200;
			rival.heat = player.heat;
			rival.active = true;
		}
	}

	/**
	 * The meter crossed 345 or holds 500: the police car drives faster and rams harder.
	 */
	public static void reinforcePursuit()
	{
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
			cop.reset(player.segment, player.sideOffset);
			cop.advance(7 * 1024);
			cop.score = laneCentre(laneOf(player.score));
			cop.active = true;
		}
	}

	/**
	 * Puts the car at rest on the given spot, with full health. The player also gets the input
	 * lock that GameCanvas lifts when countdownTimer runs out.
	 */
	public void reset(final int segment, final int sideOffset)
	{
		this.segment = segment;
		this.sideOffset = sideOffset;
		score = 0;
		heat = 0;
		targetHeat = 0;
		steer = 0;
		impact = 0;
		airTime = 0;
		hitTimer = 0;
		scrapeTimer = 0;
		direction = 1;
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
			return rowIndex < 0 ? 0 : rowData[rowIndex][4];
		}
		return health;
	}

	private void damage(final int n)
	{
		if(kind == 1)
		{
			rowData[rowIndex][4] -= n;
		}
		else if(kind != 2)
		{
			health -= n;
		}
	}

	/**
	 * Moves the car dist road units along the track (negative goes back), wrapping at the
	 * segment count.
	 */
	private void advance(final int dist)
	{
		travelled += dist;
		sideOffset += dist;
		while(sideOffset >= 1024)
		{
			sideOffset -= 1024;
			if(++segment >= GameCanvas.segmentCount)
			{
				segment = 0;
			}
		}
		while(sideOffset < 0)
		{
			sideOffset += 1024;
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
		int d = segment * 1024 + sideOffset - player.segment * 1024 - player.sideOffset;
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
		int lane = (x - GameCanvas.laneOffset + GameCanvas.laneWidth / 2) / GameCanvas.laneWidth;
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
			if(dt == 0 || GameCanvas.laneMaskCount == 0 || GameCanvas.randomInRange(0, 20, -1) != 0)
			{
				return;
			}
			final int lane = GameCanvas.randomInRange(0, GameCanvas.laneCount, -1);
			if((GameCanvas.laneMaskLo >> lane & 1) == 0 || GameCanvas.laneTimers[lane] > 0)
			{
				return;
			}
			GameCanvas.laneTimers[lane] = 100;
			direction = (GameCanvas.laneMaskHi >> lane & 1) != 0 ? -1 : 1;
			final Car player = GameCanvas.player;
			segment = player.segment;
			sideOffset = player.sideOffset;
			advance((direction > 0 ? 8 : 11) * 1024);
			score = laneCentre(lane);
			heat = tuneValues[3];
			active = true;
			return;
		}
		advance(direction * heat * dt / 1400);
		final int d = gap();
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
		if(startBlock != 0 || lane == 9)
		{
			targetHeat = 0;
			return;
		}
		if(GameCanvas.lapCount > 3)
		{
			targetHeat = -1;
			return;
		}
		if((keys & 0x2) != 0 || targetHeat > 0)
		{
			targetHeat = topSpeed();
		}
		if((keys & 0x4) != 0)
		{
			targetHeat = -1;
		}
		else if(targetHeat < 0)
		{
			targetHeat = 0;
		}
		if((keys & 0x8) != 0)
		{
			steer = -1;
		}
		else if((keys & 0x10) != 0)
		{
			steer = 1;
		}
		if((GameCanvas.keysPressed & 0x80) != 0 && GameCanvas.lives > 0 && GameCanvas.boostFrames <= 0)
		{
			GameCanvas.lives--;
			GameCanvas.boostFrames = partStats[7] * 100;
		}
	}

	/**
	 * The last gear's speed, a quarter more while the nitro burns.
	 */
	private int topSpeed()
	{
		if(GameCanvas.boostFrames > 0)
		{
			return tuneValues[4] * 5 / 4;
		}
		return tuneValues[4];
	}

	/**
	 * A racer: takes a row that comes near the player, drives its line at the row's pace and
	 * keeps the row's distance; the first opponent also moves the rows that no car stands for.
	 */
	public void think(final int dt)
	{
		if(this == GameCanvas.opponents[0])
		{
			raceTime += dt;
			stepRows(dt);
		}
		if(!active)
		{
			final int other = this == GameCanvas.opponents[0] ? GameCanvas.opponents[1].rowIndex : GameCanvas.opponents[0].rowIndex;
			for(int i = 0; i < GameCanvas.rowCount; i++)
			{
				final int d = rowDistance[i] - GameCanvas.player.travelled;
				if(i != other && rowData[i][4] > 0 && d > -1024 && d < 7 * 1024)
				{
					rowIndex = i;
					segment = GameCanvas.player.segment;
					sideOffset = GameCanvas.player.sideOffset;
					travelled = GameCanvas.player.travelled;
					advance(d);
					score = rowData[i][3];
					// A row come up behind the player on its line is taken up beside it: at the
					// player's speed and this close, it could not steer round it in time.
					if(d < 0 && Math.abs(GameCanvas.player.score - score) < 250)
					{
						score = besidePlayer();
					}
					heat = GameCanvas.player.heat;
					lane = 0;
					hitTimer = 0;
					if(rowData[i][6] == -2)
					{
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
			targetHeat = -1;
		}
		else
		{
			targetHeat = pace(rowIndex);
			targetX = rowData[rowIndex][3];
			// Swerves round traffic ahead on its line.
			final Car traffic = GameCanvas.trafficCars[0];
			final int d = gap();
			final int ahead = traffic.gap() - d;
			if(traffic.active && ahead > 0 && ahead < 3000 && Math.abs(traffic.score - targetX) < 250)
			{
				targetX = traffic.score > 0 ? traffic.score - 300 : traffic.score + 300;
			}
			// And round the player when closing on it from behind on its line, on the side it is
			// already on unless that leaves the road, until it is clear ahead.
			final Car player = GameCanvas.player;
			if(heat > player.heat && d > -3000 && d < 700 && Math.abs(player.score - targetX) < 250)
			{
				targetX = besidePlayer();
			}
		}
		if(lane == 1 && (hitTimer += dt) > 3000)
		{
			lane = 0;
		}
		rowDistance[rowIndex] = travelled;
		final int d = lapProgress();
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
		final int x = GameCanvas.player.score;
		final int side = score > x ? 300 : -300;
		return Math.abs(x + side) <= roadEdge() ? x + side : x - side;
	}

	/**
	 * A row's speed: its share of the stock top speed, reached over its start time.
	 */
	private static int pace(final int row)
	{
		final int full = rowData[row][0] * GameCanvas.opponents[0].tuneValues[4] / 256;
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
			if(i == taken0 || i == taken1 || rowData[i][4] <= 0)
			{
				continue;
			}
			rowDistance[i] += pace(i) * dt / 1400;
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
	public void tick(final int dt)
	{
		if(!active)
		{
			return;
		}
		final Car player = GameCanvas.player;
		final int d = gap();
		if(health <= 0)
		{
			if(d < -3 * 1024 || age > 4000)
			{
				active = false;
				age = 0;
			}
			return;
		}
		if(GameCanvas.lapCount > 3)
		{
			targetHeat = -1;
			return;
		}
		int top = tuneValues[4];
		if(pursuitLevel >= 2)
		{
			top = top * 115 / 100;
		}
		// Closes in fast from behind, then eases alongside.
		targetHeat = d < -600 ? player.heat + 1500 : d < 0 ? player.heat + 300 : player.heat - 300;
		if(targetHeat > top)
		{
			targetHeat = top;
		}
		targetX = player.score;
		if(d < -12 * 1024)
		{
			active = false;
		}
		if(Math.abs(d) < 1200 && Math.abs(score - player.score) < 400 && player.heat < 1800 && player.lane != 9)
		{
			bustTimer += dt;
			if(bustTimer > 2000)
			{
				player.lane = 9;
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
	public void tickSpecial(final int dt)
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
		if(player.lane != 9 && touches(player))
		{
			GameCanvas.onCarCollision(player, this);
			player.heat /= 3;
			player.damage(20);
			player.score += player.score < score ? -160 : 160;
			player.checkWreck();
		}
	}

	private boolean touches(final Car player)
	{
		final int d = gap();
		return player.airTime <= 0 && d > -700 && d < 700 && Math.abs(score - player.score) < 150;
	}

	/**
	 * Meets the player. A pickup is collected by driving through it; a car collides: the player's
	 * ram damages it (from behind or the side), the player takes the other car's, and the hit is
	 * scored through onCarCollision once the damage is dealt, so a hit that wrecks the car scores
	 * as a takedown, in slow motion.
	 */
	public void chase(final Car player, final int dt)
	{
		if(player.lane == 9 || !touches(player))
		{
			return;
		}
		if(kind == 4)
		{
			if(phase == 0 && Math.abs(gap()) < 400)
			{
				collect(player);
			}
			return;
		}
		final int d = gap();
		final int dx = score - player.score;
		posY = Math.abs(d);
		final int relative = Math.abs(player.heat - direction * heat);
		if(kind != 2)
		{
			// The player rams it from behind or from the side; a car ramming the player from
			// behind only hurts the player.
			if(d > 0 || posY < 466)
			{
				damage(player.partStats[6] * (1024 + relative / 2) / 20480);
			}
			player.damage(partStats[6] * (1024 + relative / 2) / 40960);
		}
		else
		{
			player.damage(relative / 256);
		}
		GameCanvas.onCarCollision(player, this);
		if(kind == 1)
		{
			lane = 1;
			hitTimer = 0;
			GameCanvas.impactTime = 0;
		}
		if((kind == 1 || kind == 3) && healthLeft() <= 0)
		{
			GameCanvas.flashTimer = 1800;
		}
		final int weight = partStats[4];
		final int playerWeight = player.partStats[4];
		if(posY >= 466)
		{
			// Nose to tail: the two speeds meet, the heavier car keeping more of its own; the car
			// in front gains, the one behind loses, and they are put back out of contact. An
			// oncoming car hit head-on stops and is put behind the player, so it neither drives
			// into the player again nor stands in its way.
			int shared = (player.heat * playerWeight + direction * heat * weight) / (playerWeight + weight);
			if(shared < 0)
			{
				shared = 0;
			}
			if(d > 0)
			{
				player.heat = shared * 7 / 8;
				heat = direction > 0 ? shared + 200 : 0;
			}
			else
			{
				heat = shared * 7 / 8;
				player.heat = shared + 200;
			}
			advance(d > 0 && direction > 0 ? 700 - d : -700 - d);
		}
		else
		{
			// Side by side: pushed apart, the lighter car further.
			final int overlap = 190 - Math.abs(dx);
			final int side = dx >= 0 ? 1 : -1;
			score += side * overlap * playerWeight / (playerWeight + weight);
			player.score -= side * overlap * weight / (playerWeight + weight);
			player.heat -= player.heat / 16;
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
			if(GameCanvas.lives < 8)
			{
				GameCanvas.lives++;
			}
			break;
		case 2:
			GameCanvas.addScore(false, 200, 0, 0, 15, -1);
			break;
		case 3:
			player.health = player.partStats[5] / 5;
			break;
		case 4:
			GameCanvas.speed = 0;
			GameCanvas.rival.active = false;
			break;
		}
		GameCanvas.updateScoring(6);
	}

	/**
	 * The player wrecked: it stops where it is, and the race pauses for the fine and restart.
	 */
	private void checkWreck()
	{
		if(health <= 0 && lane != 9)
		{
			lane = 9;
			impact = 1;
			GameCanvas.pauseGame((byte) 0);
		}
	}

	/**
	 * The physics step: speed toward the target (accelerating through the gears, braking, or
	 * coasting), forward motion, steering, the push of curves, the grass and the walls.
	 */
	public void brake(final int dt)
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
			airTime -= dt;
		}
		else if(targetHeat > heat && lane != 9)
		{
			int gear = 1;
			while(gear < 4 && heat >= tuneValues[gear])
			{
				gear++;
			}
			int accel = steerBias[1] * (6 - gear) / 4;
			if(GameCanvas.boostFrames > 0 && kind == 0)
			{
				accel += steerBias[4] * 2;
			}
			heat += accel * dt / 1000;
			if(heat > targetHeat)
			{
				heat = targetHeat;
			}
		}
		else if(targetHeat < 0 || lane == 9)
		{
			heat -= (GameCanvas.lapCount > 3 && kind == 0 ? steerBias[2] / 3 : steerBias[2]) * dt / 1000;
		}
		else
		{
			heat -= steerBias[3] / 4 * dt / 1000;
			if(heat < targetHeat)
			{
				heat = targetHeat;
			}
		}
		final int edge = roadEdge();
		if(Math.abs(score) > edge && heat > tuneValues[0])
		{
			heat -= partStats[1] * 4 * dt / 1000;
		}
		if(heat < 0)
		{
			heat = 0;
		}
		if(heat > topSpeed() * 5 / 4)
		{
			heat = topSpeed() * 5 / 4;
		}
		final int before = segment;
		advance(heat * dt / 1400);
		final int rate = steerBias[0] / 5 * (heat < 3556 ? heat : 3556) / 3556;
		if(kind == 0)
		{
			if(airTime <= 0)
			{
				score += steer * rate * dt / 1000;
				if(GameCanvas.lapCount <= 3 && heat > partStats[2])
				{
					// Curves push outward: positive curves bend left, so they push right.
					score += (int) ((long) GameCanvas.segmentCurve[segment] * partStats[0] * (heat - partStats[2]) * dt / 40000000L);
				}
			}
			if(segment != before && (GameCanvas.segmentSprite[segment] & 0xF000) == 0x7000 && heat > 4000)
			{
				airTime = heat / 5;
			}
		}
		else if(score != targetX && lane != 9)
		{
			final int step = rate * dt / 1000 + 1;
			score += Math.abs(targetX - score) < step ? targetX - score : (targetX > score ? step : -step);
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
		if(score > right || score < left)
		{
			score = score > right ? right - 40 : left + 40;
			scrapeTimer = 300;
			if(heat > 3000 && hard)
			{
				damage(heat / 128);
				heat = heat * 3 / 4;
			}
			else
			{
				heat -= heat / 8;
			}
		}
	}

	/**
	 * Animation and timers after the step: the car's steering pose, the scrape sparks, and the
	 * player's driving events (drifting, the oncoming lane, speed above 200 km/h).
	 */
	public void render(final int dt)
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
				heat -= steerBias[2] * dt / 1000;
				if(heat <= 0)
				{
					heat = 0;
					age += dt;
				}
				advance(heat * dt / 1400);
			}
			return;
		}
		if(dt == 0 || lane == 9 || GameCanvas.lapCount > 3 || airTime > 0)
		{
			return;
		}
		final int curve = GameCanvas.segmentCurve[segment];
		if((curve >= 12 || curve <= -12) && heat > partStats[2] * 2)
		{
			GameCanvas.updateScoring(1);
		}
		if(Math.abs(score) <= roadEdge() && (GameCanvas.laneMaskHi >> laneOf(score) & 1) != 0 && heat > 2000)
		{
			GameCanvas.updateScoring(2);
		}
		if(heat > 7111)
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
	 * The bonus car: shows up ahead while the player leads with no police about (retryAllowed),
	 * drives slowly, and ramming it pays.
	 */
	public void updateBonus(final int dt)
	{
		final Car player = GameCanvas.player;
		if(!active)
		{
			bonusTimer += dt;
			if(bonusTimer > 20000 && GameCanvas.retryAllowed && GameCanvas.lapCount >= 1 && GameCanvas.lapCount <= 3)
			{
				bonusTimer = 0;
				GameCanvas.retryAllowed = false;
				reset(player.segment, player.sideOffset);
				advance(8 * 1024);
				score = laneCentre(GameCanvas.randomInRange(0, GameCanvas.laneCount, -1));
				heat = player.tuneValues[4] * 45 / 100;
				active = true;
			}
			return;
		}
		advance(heat * dt / 1400);
		if(gap() < -3 * 1024)
		{
			active = false;
		}
		else if(player.lane != 9 && touches(player))
		{
			GameCanvas.onCarCollision(player, this);
			player.heat -= player.heat / 4;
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
		final int z = GameCanvas.objDist[i] + GameCanvas.objDw[i] * sideOffset / 1024;
		if(z < 200)
		{
			return false;
		}
		final int x = GameCanvas.objX[i] + GameCanvas.objW[i] * sideOffset / 1024 + score;
		final int y = GameCanvas.objY[i] + GameCanvas.objH[i] * sideOffset / 1024 + lift;
		screenX = 64 + x * 128 / z;
		screenY = GameCanvas.cameraHeight - y * 128 / z;
		screenW = width * 128 / z;
		return true;
	}

	/**
	 * The player's car, raised while airborne, with the nitro flame behind it and smoke or sparks
	 * over it. lastDrawX keeps its screen row for the jump photo.
	 */
	public void drawBody(final int i)
	{
		int lift = 0;
		if(airTime > 0)
		{
			lift = Math.max(0, airTime * (heat / 5 - airTime) / 4000);
		}
		if(!project(i, lift, 3000))
		{
			return;
		}
		GameCanvas.lastDrawX = screenY;
		final int body = animSlots[0];
		final int effect = animSlots[1];
		GameCanvas.slotFrame[body] = (byte) GameCanvas.saveData[4 + GameCanvas.saveData[0] * 8 + 0];
		GameCanvas.setAnimSeq(body, steer < 0 ? 1 : steer > 0 ? 2 : 0);
		if(GameCanvas.boostFrames > 0 && lane != 9)
		{
			GameCanvas.setAnimSeq(effect, 2);
			GameCanvas.playFrame(effect, screenX, screenY + 4);
		}
		GameCanvas.drawScaled(body, screenX, screenY, screenW, 0);
		if(impact != 0 || health < partStats[5] / 20 || Math.abs(score) > roadEdge() && heat > 0)
		{
			GameCanvas.setAnimSeq(effect, 0);
			GameCanvas.playFrame(effect, screenX, screenY - 6);
		}
		else if(scrapeTimer > 0)
		{
			GameCanvas.setAnimSeq(effect, 1);
			GameCanvas.playFrame(effect, score > 0 ? screenX + 12 : screenX - 12, screenY - 4);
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
			GameCanvas.slotFrame[9] = (byte) GameCanvas.rivalColor;
			GameCanvas.setAnimSeq(9, score < targetX - 8 ? 2 : score > targetX + 8 ? 1 : 0);
		}
		else if(kind != 2)
		{
			slot = animSlots[0];
		}
		if(kind == 4)
		{
			final int type = slot - 13;
			width = GameCanvas.spriteWidth[type];
			lift = GameCanvas.spriteX[type] + (phase == 1 ? age : 0);
		}
		if(!project(i, lift, width))
		{
			return;
		}
		GameCanvas.drawScaled(slot, screenX, screenY, screenW, 0);
		if((kind == 1 || kind == 3) && healthLeft() <= 0)
		{
			GameCanvas.setAnimSeq(10, 0);
			GameCanvas.playFrame(10, screenX, screenY - screenW / 40);
		}
	}

	/**
	 * How far this racer is ahead of the player, negative when behind.
	 */
	public int lapProgress()
	{
		return travelled - GameCanvas.player.travelled;
	}

	/**
	 * Frees the animation slots the car took.
	 */
	public void release()
	{
		for(int i = 0; i < animSlots.length; i++)
		{
			if(animSlots[i] >= 25)
			{
				GameCanvas.slotSprite[animSlots[i]] = 0;
			}
		}
	}
}
