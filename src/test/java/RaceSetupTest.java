/*
 * Starts quick races and checks two things GameCanvas sets up for them: the sprite slots of
 * roadside and pickup objects, and the car and track a quick race chooses for a given amount of
 * money. Both read the game's tables as soon as the race state is reached.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

/**
 * Issue "Two gaps in GameCanvas": roadside sprites are loaded, and quick race picks only what the
 * money buys.
 */
public class RaceSetupTest
{
	@Rule
	public final Phone phone = new Phone();

	/**
	 * Every roadside or pickup type that the track's segments place draws through slot 13 + type:
	 * the slot holds a loaded cache index that no other slot of the race draws.
	 */
	@Test
	public void roadsideTypesDrawTheirOwnLoadedSprites()
	{
		phone.start(false);
		phone.mainMenu();
		phone.quickRace();
		final short[] slots = (short[]) phone.get("slotSprite");
		final byte[][] loaded = (byte[][]) phone.get("cacheWidth");
		final byte[] types = (byte[]) phone.get("pieceType");
		int placed = 0;
		for(final short code : (short[]) phone.get("segmentSprite"))
		{
			// Only codes with 3 or 6 in the top nibble count, and only if the piece type at their
			// low 11 bits has its top bit clear; 0x3005, for example, reads pieceType[5].
			if((code & 0xF000) != 0x3000 && (code & 0xF000) != 0x6000 || (types[code & 0x7FF] & 0x80) != 0)
			{
				continue;
			}
			final int type = types[code & 0x7FF];
			final int cache = slots[13 + type];
			assertTrue("type " + type + " cache " + cache, cache >= 0);
			assertNotNull("type " + type + " cache " + cache, loaded[cache]);
			// Slots 13 to 24 are the per-type slots themselves, so only slots 3 to 12 and 25 to 44
			// must hold other cache indexes.
			for(int slot = 3; slot < 45; slot++)
			{
				if(slot < 13 || slot > 24)
				{
					assertNotEquals("type " + type + " shares with slot " + slot, cache, slots[slot]);
				}
			}
			placed++;
		}
		assertTrue("roadside objects on the track", placed > 0);
	}

	/**
	 * Car 2 costs 150000, tracks 1 and 2 cost 60000 and 120000: 59999 buys none of them, though it
	 * passes their prices in thousands.
	 */
	@Test
	public void quickRaceNeverPicksWhatTheMoneyDoesNotBuy()
	{
		phone.start(false);
		phone.mainMenu();
		// Five races, with money set again before each one, so that more than one quick-race
		// choice is checked.
		for(int race = 0; race < 5; race++)
		{
			phone.set("money", 59999);
			phone.quickRace();
			final int[] saved = (int[]) phone.get("saveData");
			// With the prices above, 59999 allows only cars 0 and 1 and track 0.
			assertTrue("car " + saved[0], saved[0] < 2);
			assertEquals("track", 0, saved[1]);
			phone.quitRace();
		}
	}
}
