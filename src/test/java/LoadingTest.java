/*
 * Drives a career race on each of the three tracks, so that the track, car and part menus and the
 * race itself load without the game ending. Each step picks an item through Phone and checks the
 * menuId it lands on. After each race the loop quits back to the main menu and starts over with
 * the next track.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

/**
 * Issue "Ship the game's data": every entry the game reads loads. Any exception in a frame ends
 * the game (paint sets gameState -1), which fails the wait that follows.
 */
public class LoadingTest
{
	@Rule
	public final Phone phone = new Phone();

	/**
	 * Career, a mode, each track on menu 5, each car on menu 6 with its part rows on menu 8, then
	 * the race loads; pause, quit, and the menus load again.
	 */
	@Test
	public void menusAndEachTrackLoad()
	{
		phone.start(false);
		phone.mainMenu();
		phone.set("money", 1000000);
		for(int track = 0; track < 3; track++)
		{
			phone.pick(2);
			assertEquals(4, phone.num("menuId"));
			phone.pick(1);
			assertEquals(5, phone.num("menuId"));
			phone.pick(track + 1);
			assertEquals(6, phone.num("menuId"));
			// Right steps the car shown until saveData[0] equals the loop index, so each pass also
			// loads a different car: car 0 with track 0, car 1 with track 1.
			while(((int[]) phone.get("saveData"))[0] != track)
			{
				phone.press(Phone.RIGHT);
			}
			phone.press(Phone.FIRE);
			assertEquals(7, phone.num("menuId"));
			phone.pick(1);
			assertEquals(8, phone.num("menuId"));
			// Eight Right presses, each followed by the two frames Phone.hold waits, so menu 8
			// draws after every change.
			for(int row = 0; row < 8; row++)
			{
				phone.press(Phone.RIGHT);
			}
			phone.press(Phone.BACK);
			assertEquals(7, phone.num("menuId"));
			phone.pick(2);
			// The 20 s wait covers the race's loading stages before gameState reaches 15.
			phone.waitFor("race", () -> phone.num("gameState") == 15, 20000);
			assertEquals(track, ((int[]) phone.get("trackInfo"))[0]);
			// the racer rows are the last part of a track, so a cut-short entry leaves them out
			assertNotNull("racer rows", phone.get("Car.rowData"));
			assertTrue("racers", phone.num("rowCount") > 0);
			phone.quitRace();
		}
	}
}
