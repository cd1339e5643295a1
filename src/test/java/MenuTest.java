/*
 * Starts the game on the emulated phone and walks its menus: the splash and loading sequence into
 * the main menu, the main menu cursor wrapping, the units option, the help and about pages, and
 * the exit dialog with its save. Every test gets a fresh game from the Phone rule. The exit tests
 * then start a second game with keepSaves true, so that it reads what the first one saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;

/**
 * Issue "Build it": the game starts, and its menus work, on the phone.
 */
public class MenuTest
{
	@Rule
	public final Phone phone = new Phone();

	@Test
	public void startsThroughSplashScreensAndLoadingToMainMenu()
	{
		phone.start(false);
		phone.mainMenu();
		// 17 frames of splash screens, then 6 loading stages, each counted in two places; a
		// splash image that fails to load starts the loading at once
		assertEquals("frames", 17 + 6 * 2, phone.num("loadingFrames"));
		assertEquals("loading stages", 6, phone.num("waitTimer"));
		// menuTable[2] is the main menu's list; the low 16 bits of each entry go to getMenuText,
		// for indexes 1 to length - 3 only.
		final int[] items = ((int[][]) phone.get("menuTable"))[2];
		for(int i = 1; i < items.length - 2; i++)
		{
			assertFalse("label of item " + i, ((String) phone.call("getMenuText", items[i] & 0xFFFF)).trim().isEmpty());
		}
	}

	@Test
	public void mainMenuWrapsAtBothEnds()
	{
		phone.start(false);
		phone.mainMenu();
		assertEquals(1, phone.num("menuIndex"));
		// The cursor starts on 1; Up from it lands on 7 and Down from 7 back on 1, so the items
		// run 1..7.
		phone.press(Phone.UP);
		assertEquals("up from the first item", 7, phone.num("menuIndex"));
		phone.press(Phone.DOWN);
		assertEquals("down from the last item", 1, phone.num("menuIndex"));
	}

	@Test
	public void optionsToggleUnitsAndTheLabelFollows()
	{
		phone.start(false);
		phone.mainMenu();
		phone.pick(4);
		assertEquals(10, phone.num("menuId"));
		// The label of item 10 ends in string 14 before Fire and in string 15 after it, while
		// useMetric turns false, so the label follows the flag.
		assertTrue(((String) phone.call("getMenuText", 10)).endsWith((String) phone.call("getString", 14)));
		phone.press(Phone.FIRE);
		assertFalse(((Boolean) phone.get("useMetric")).booleanValue());
		assertTrue(((String) phone.call("getMenuText", 10)).endsWith((String) phone.call("getString", 15)));
		phone.press(Phone.BACK);
		assertEquals(2, phone.num("menuId"));
	}

	/**
	 * Help (item 5) and about (item 6): select turns the pages, and the last one goes back to the
	 * main menu. One page shows the MIDlet-Version in place of "~".
	 */
	@Test
	public void helpAndAboutPagesTurnAndShowTheVersion() throws Exception
	{
		// The regex keeps the rest of the last MIDlet-Version line, up to its line end; with no
		// such line, replaceAll returns the whole file and the indexOf check below fails.
		final String version = new String(Files.readAllBytes(Paths.get("target/racer.jad")), "UTF-8").replaceAll("(?s).*MIDlet-Version: *([^\r\n]*).*", "$1");
		phone.start(false);
		phone.mainMenu();
		final StringBuilder pages = new StringBuilder();
		for(int item = 5; item <= 6; item++)
		{
			phone.pick(item);
			// pageCount is read once after the pick; each Select must advance textOffset by
			// exactly one.
			final int count = phone.num("pageCount");
			for(int page = 0; page < count; page++)
			{
				assertEquals(11, phone.num("menuId"));
				assertEquals(page, phone.num("textOffset"));
				pages.append(page()).append('\n');
				phone.press(Phone.SELECT);
			}
			// Two more frames let the last Select take the game back to the main menu before
			// menuId is read.
			phone.frames(2);
			assertEquals("after the last page", 2, phone.num("menuId"));
		}
		assertTrue(pages.toString(), pages.indexOf(version) >= 0);
		assertEquals(pages.toString(), -1, pages.indexOf("~"));
	}

	/**
	 * The page menu 11 shows: string pageBase + textOffset of TEXT entry 1, read as drawFrame does.
	 */
	private String page()
	{
		// textBytes is swapped for TEXT entry 1 only while the string is read; the finally puts
		// the game's own table back before its next frame.
		final Object strings = phone.get("textBytes");
		phone.call("openPak", "/TEXT.pak");
		phone.set("textBytes", phone.call("readPakEntry", 1));
		try
		{
			return (String) phone.call("getString", phone.num("pageBase") + phone.num("textOffset"));
		}
		finally
		{
			phone.set("textBytes", strings);
		}
	}

	@Test
	public void exitAsksAndNoGoesBack()
	{
		phone.start(false);
		phone.mainMenu();
		phone.pick(7);
		assertEquals("asks", 12, phone.num("menuId"));
		// The dialog opens on "no", so Fire alone declines; exitYesAndStartAgain presses Up first
		// to reach "yes".
		assertEquals("\"no\" chosen", 2, phone.num("menuIndex"));
		phone.press(Phone.FIRE);
		assertEquals(2, phone.num("menuId"));
		assertEquals(7, phone.num("menuIndex"));
		assertFalse(phone.ended());
	}

	@Test
	public void exitYesSavesAndEndsAndTheNextStartLoadsIt()
	{
		phone.start(false);
		phone.mainMenu();
		phone.set("money", 123456);
		((int[]) phone.get("saveData"))[0] = 2;
		// Options, Fire to switch the units off, Back to the main menu.
		phone.pick(4);
		phone.press(Phone.FIRE);
		phone.press(Phone.BACK);
		exitYesAndStartAgain();
		assertEquals(123456, phone.num("money"));
		assertEquals(2, ((int[]) phone.get("saveData"))[0]);
		assertFalse("units", ((Boolean) phone.get("useMetric")).booleanValue());
	}

	/**
	 * Quitting a race also goes through menu 12's "yes"; the exit after it still saves.
	 */
	@Test
	public void exitAfterQuittingARaceStillSaves()
	{
		phone.start(false);
		phone.mainMenu();
		phone.quickRace();
		phone.quitRace();
		phone.set("money", 4321);
		exitYesAndStartAgain();
		assertEquals(4321, phone.num("money"));
	}

	/**
	 * Exit (item 7), "yes", then a new start with what was saved.
	 */
	private void exitYesAndStartAgain()
	{
		phone.pick(7);
		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		// Only the game itself ends the MIDlet here; start(true) then keeps the record files it
		// wrote.
		phone.waitFor("end of the MIDlet", phone::ended, 5000);
		phone.start(true);
		phone.mainMenu();
	}
}
