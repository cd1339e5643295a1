/*
 * Plays quick races and checks driving and the race rules through the player's Car and the other
 * cars GameCanvas holds. Each test starts from race(), which waits for the end of the countdown
 * and keeps the player's car. Car fields are read and written by reflection, and helpers place a
 * car in front, hold the throttle or jump to the last lap. Racers and traffic are switched off or
 * placed by hand, so that each outcome rests on one event.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

/**
 * Issue "Write the missing class Car": a race plays, through Car as GameCanvas drives it.
 */
public class RaceTest
{
	@Rule
	public final Phone phone = new Phone();

	private Object player;

	/**
	 * A quick race, to the end of the countdown.
	 */
	private void race()
	{
		phone.start(false);
		phone.mainMenu();
		phone.quickRace();
		// gameState 14 follows the countdown state 15 that quickRace waits for; from here the car
		// can be driven.
		phone.waitFor("the start", () -> phone.num("gameState") == 14, 10000);
		player = phone.get("player");
	}

	private int num(final Object car, final String name)
	{
		return ((Number) phone.field(car, name)).intValue();
	}

	/**
	 * Puts a car on the player's line, one segment ahead, driving slowly.
	 */
	private void ahead(final Object car)
	{
		// One segment ahead at the same fraction and line puts the car in the player's path; at
		// speed 300 it is slower than the more than 1500 throttle() asserts, so the player closes
		// on it.
		phone.set(car, "segment", num(player, "segment") + 1);
		phone.set(car, "segmentFrac", num(player, "segmentFrac"));
		phone.set(car, "offsetX", num(player, "offsetX"));
		phone.set(car, "speed", 300);
		phone.set(car, "active", true);
	}

	/**
	 * n frames with the car held on the road centre, out of the curves' push and the grass.
	 */
	private void onTheRoad(final int n)
	{
		for(int i = 0; i < n; i++)
		{
			// offsetX is reset before every frame, so no frame's drift carries over into the next.
			phone.set(player, "offsetX", 0);
			phone.frames(1);
		}
	}

	/**
	 * A quick race driven over the line at the end of lap 3, all racers wrecked out of the way.
	 */
	private void finish()
	{
		race();
		throttle();
		final int[][] rows = (int[][]) phone.get("Car.rowData");
		for(int i = 0; i < phone.num("rowCount"); i++)
		{
			// Column 4 of a racer row is taken as its health, as the takedown test shows, so 0
			// takes every racer out.
			rows[i][4] = 0;
		}
		// The player is put on segment segmentCount - 2 in lap 3, with spawnCursor one segment
		// behind, so the next pass over the line ends lap 3.
		final int last = phone.num("segmentCount") - 2;
		phone.set("lapCount", (byte) 3);
		phone.set("spawnCursor", last - 1);
		phone.set(player, "segment", last);
		phone.waitFor("finish", () -> phone.num("lapCount") > 3, 5000);
	}

	private void throttle()
	{
		// Up is held for 1.5 s, plus the two frames hold waits on each side.
		phone.hold(Phone.UP, 1500);
		assertTrue("speed " + num(player, "speed"), num(player, "speed") > 1500);
	}

	@Test
	public void acceleratingGainsSpeedAndAdvancesAlongTheTrack()
	{
		race();
		assertEquals(0, num(player, "speed"));
		throttle();
		final int travelled = num(player, "travelled");
		phone.frames(10);
		assertTrue("the throttle stays open", num(player, "speed") > 2000);
		assertTrue("distance", num(player, "travelled") > travelled + 500);
		assertTrue("segment", num(player, "segment") > 0);
	}

	/**
	 * The last gear's speed is the top speed; a nitro charge lifts it for a while.
	 */
	@Test
	public void lastGearLimitsTheSpeedUntilNitro()
	{
		race();
		final int top = ((int[]) phone.field(player, "gearSpeeds"))[4];
		// no racer or traffic to run into
		for(final int[] row : (int[][]) phone.get("Car.rowData"))
		{
			row[4] = 0;
		}
		phone.set("laneMaskCount", 0);
		phone.set(((Object[]) phone.get("trafficCars"))[0], "active", false);
		throttle();
		// Speed starts 100 below top, so ten frames on the road must reach top and stay there.
		phone.set(player, "speed", top - 100);
		onTheRoad(10);
		assertEquals("top speed", top, num(player, "speed"));
		// A race starts with two nitro charges; Fire spends one and starts nitroTimer.
		assertEquals("nitro charges", 2, phone.num("nitroCharges"));
		phone.press(Phone.FIRE);
		assertEquals("nitro charges", 1, phone.num("nitroCharges"));
		assertTrue("boost", phone.num("nitroTimer") > 0);
		onTheRoad(10);
		assertTrue("speed " + num(player, "speed"), num(player, "speed") > top);
	}

	/**
	 * Ramming traffic scores through onCarCollision: its count, points and notoriety.
	 */
	@Test
	public void contactWithTrafficScores()
	{
		race();
		throttle();
		ahead(((Object[]) phone.get("trafficCars"))[0]);
		// statCounters[6] counts traffic hits; score of 50 or more and notoriety of 5 or more are
		// the least one hit must add.
		phone.waitFor("traffic hit", () -> ((int[]) phone.get("statCounters"))[6] == 1, 5000);
		assertTrue("points", phone.num("score") >= 50);
		assertTrue("notoriety", phone.num("notoriety") >= 5);
	}

	/**
	 * An oncoming car that runs into the standing car stops behind it: it does not drive into it
	 * again every frame until it is wrecked, nor stand in its way, where each start would run into
	 * it again at a crawl.
	 */
	@Test
	public void anOncomingCarStopsBehindTheCarAfterAHeadOnHit()
	{
		race();
		phone.set("laneMaskCount", 0);
		final Object traffic = ((Object[]) phone.get("trafficCars"))[0];
		ahead(traffic);
		// direction -1 makes the traffic car oncoming, at speed 2500 towards the standing player.
		phone.set(traffic, "direction", -1);
		phone.set(traffic, "speed", 2500);
		final int health = num(player, "health");
		phone.waitFor("head-on", () -> num(player, "health") < health, 3000);
		phone.frames(20);
		// Twenty frames after the first hit, less than 20 more health lost shows the car stopped
		// hitting; the throttle check then shows the road is clear.
		assertTrue("health " + num(player, "health"), num(player, "health") > health - 20);
		throttle();
	}

	/**
	 * A racer rammed until its health is gone is a takedown: the slow-motion scene, its bonus,
	 * and in points mode its points.
	 */
	@Test
	public void rammingARacerToAWreckIsATakedown()
	{
		race();
		((int[]) phone.get("saveData"))[2] = 2;
		throttle();
		final Object racer = ((Object[]) phone.get("opponents"))[0];
		// A racer gets a row only once it is on the road; until then rowIndex stays below 0.
		phone.waitFor("a racer", () -> num(racer, "rowIndex") >= 0, 5000);
		final int[] row = ((int[][]) phone.get("Car.rowData"))[num(racer, "rowIndex")];
		// Health 1 lets the first ram wreck it.
		row[4] = 1;
		ahead(racer);
		// statCounters[0] counts takedowns.
		phone.waitFor("takedown", () -> ((int[]) phone.get("statCounters"))[0] == 1, 5000);
		assertTrue("wrecked", row[4] <= 0);
		assertTrue("slow motion", phone.num("flashTimer") > 0);
		assertTrue("points", phone.num("pointsEarned") >= 1);
		assertTrue("bonus", phone.num("score") >= 2000);
	}

	/**
	 * With no health left the player is wrecked: the race stops for 3.5 s, then the car restarts
	 * on the spot and the score halves.
	 */
	@Test
	public void aWreckPausesThenRestartsWithHalfTheScore()
	{
		race();
		throttle();
		phone.set("score", 1000);
		// Health 1 makes the next hit a wreck, and score 1000 gives the halving something to show.
		phone.set(player, "health", 1);
		ahead(((Object[]) phone.get("trafficCars"))[0]);
		phone.waitFor("wreck", () -> (Boolean) phone.get("paused"), 5000);
		// state 9 is the stopped state of a wreck, and of a bust below; 0 is driving again.
		assertEquals("wrecked", 9, num(player, "state"));
		// The traffic car is switched off so it cannot hit the restarted car.
		phone.set(((Object[]) phone.get("trafficCars"))[0], "active", false);
		final int score = phone.num("score");

		phone.waitFor("restart", () -> !(Boolean) phone.get("paused"), 6000);
		// The score is read after the wreck, so the halving is checked against what it was at the
		// pause.
		assertEquals(score / 2, phone.num("score"));
		assertEquals(0, num(player, "state"));
		assertTrue("repaired", num(player, "health") > 1);
	}

	/**
	 * The notoriety meter brings the police car at 190 and the back-up at 420; standing still
	 * beside the police car gets the player busted.
	 */
	@Test
	public void notorietyBringsThePoliceWhoBustASlowPlayer()
	{
		race();
		phone.set("notoriety", 189);
		phone.frames(5);
		assertFalse("no police below 190", (Boolean) phone.field(phone.get("rival"), "active"));
		phone.set("notoriety", 190);
		phone.waitFor("police car", () -> (Boolean) phone.field(phone.get("rival"), "active"), 2000);
		assertFalse("no back-up below 420", (Boolean) phone.field(phone.get("cop"), "active"));
		phone.set("notoriety", 420);
		phone.waitFor("back-up", () -> (Boolean) phone.field(phone.get("cop"), "active"), 2000);
		// No throttle is held in this test, so the player stands still beside the police.
		phone.waitFor("busted", () -> (Boolean) phone.get("paused"), 10000);
		assertEquals(9, num(player, "state"));
	}

	/**
	 * After the third lap the car coasts to a stop, the prize for the place is paid and saved,
	 * the results show, and select goes back to the main menu.
	 */
	@Test
	public void aFinishedRacePaysItsPrizeAndReturnsToTheMenus()
	{
		finish();
		phone.waitFor("results", () -> phone.num("gameState") == 4 && phone.num("menuId") == 14, 20000);
		// infoTable[16] × 100 is the first-place prize; statCounters[22] holds the place (0 is
		// first) and [21] the prize paid.
		final int prize = ((byte[]) phone.get("infoTable"))[16] * 100;
		assertEquals("first place", 0, ((int[]) phone.get("statCounters"))[22]);
		assertEquals("prize", prize, ((int[]) phone.get("statCounters"))[21]);
		assertTrue("money", phone.num("money") >= prize);
		final int money = phone.num("money");
		phone.press(Phone.SELECT);
		phone.mainMenu();
		// start(true) keeps the records, so the money after the restart is what the race saved.
		phone.start(true);
		phone.mainMenu();
		assertEquals("saved money", money, phone.num("money"));
	}

	/**
	 * Issues 8 and 11: a racer whose row comes up behind the car stopped after the finish, on its
	 * line, is taken up there and gets round it, and a police car that joins after the finish
	 * brakes to a stop; one hit would wreck the car, and the race pays the whole score and prize.
	 */
	@Test
	public void theCarsBehindLeaveTheCarStoppedAfterTheFinishAlone()
	{
		finish();
		phone.set("notoriety", 190);
		phone.waitFor("police car", () -> (Boolean) phone.field(phone.get("rival"), "active"), 2000);
		phone.waitFor("stopped", () -> num(player, "speed") == 0, 5000);
		final Object[] racers = (Object[]) phone.get("opponents");
		phone.set(racers[0], "active", false);
		phone.set(racers[1], "active", false);
		// Racer 0's row is put on the player's line with health 100, 3000 behind the player's
		// travelled distance, so it comes up from behind.
		final int[] row = ((int[][]) phone.get("Car.rowData"))[0];
		final int[] distance = (int[]) phone.field(racers[0], "rowDistance");
		row[3] = num(player, "offsetX");
		row[4] = 100;
		distance[0] = num(player, "travelled") - 3000;
		// With health 1, any hit would wreck the car, and state would no longer be 0.
		phone.set(player, "health", 1);
		final int score = phone.num("score");
		// The racer has passed once its distance is more than 1024 beyond the player's.
		phone.waitFor("passed", () -> distance[0] > num(player, "travelled") + 1024, 5000);
		phone.waitFor("results", () -> phone.num("gameState") == 13, 5000);
		assertEquals("not wrecked", 0, num(player, "state"));
		final int[] stats = (int[]) phone.get("statCounters");
		// statCounters[23] is the total paid: the score plus the prize in [21].
		assertEquals("paid", score + stats[21], stats[23]);
	}
}
