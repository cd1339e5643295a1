/*
 * Runs the built game in MicroEmulator's headless mode inside the test JVM and gives tests control
 * of it: start and stop, reads and writes of fields, calls of static methods, key presses, and
 * waits on frames or conditions. All reflection goes through the running MIDlet's class loader, so
 * tests touch the classes the game itself uses, not copies loaded by the test's own loader. Waits
 * poll every few milliseconds against a deadline and fail with the game's state when it passes. As
 * a JUnit rule it stops the game after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.junit.rules.ExternalResource;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.StdOutAppender;

/**
 * The phone with the game on it: MicroEmulator's headless mode runs the built MIDlet
 * (target/classes with target/racer.jad) in this JVM. Its MIDlet class loader loads the game,
 * so the game's classes, static fields and resources are the ones it runs with; tests read and
 * set GameCanvas's static fields through that loader, and press keys through the emulator's
 * display, as its window does. Each start is a new game. Records are kept in files under
 * target/phone, which "user.home" points to, so a start can read what the last one saved.
 */
public final class Phone extends ExternalResource
{
	/**
	 * MicroEmulator's negative key codes for the arrows, fire and the two soft keys.
	 */
	public static final int UP = -1;
	public static final int DOWN = -2;
	public static final int LEFT = -3;
	public static final int RIGHT = -4;
	public static final int FIRE = -5;
	public static final int SELECT = -6;
	public static final int BACK = -7;
	private static final File HOME = new File("target/phone").getAbsoluteFile();

	static
	{
		// Set before any start, because the file record store lives under user.home in
		// .microemulator, which start(false) deletes.
		System.setProperty("user.home", HOME.getPath());
		StdOutAppender.enabled = false;
	}

	private MIDlet midlet;
	private ClassLoader loader;

	/**
	 * Starts the game; keepSaves false starts it with no saved game.
	 */
	public void start(final boolean keepSaves)
	{
		// A game still running is stopped first, so every start begins from a stopped phone.
		stop();
		if(!keepSaves)
		{
			delete(new File(HOME, ".microemulator"));
		}
		Headless.main(new String[]{"--logCallLocation", "false", "--rms", "file", "--appclasspath", new File("target/classes").getAbsolutePath(), "cMIDlet", "--propertiesjad", new File("target/racer.jad").getAbsolutePath()});
		midlet = MIDletBridge.getCurrentMIDlet();
		assertEquals("the MIDlet that runs", "cMIDlet", midlet.getClass().getName());
		// load() uses this loader for every field and method lookup.
		loader = midlet.getClass().getClassLoader();
	}

	/**
	 * Ends the game the way its own loop ends: gameState -1 stops run(), which destroys the MIDlet.
	 */
	public void stop()
	{
		// gameState -1 is written again every 10 ms until the MIDlet is no longer current; after 5
		// s the test fails.
		final long end = System.currentTimeMillis() + 5000;
		while(midlet != null && !ended())
		{
			set("gameState", -1);
			pause(10);
			if(System.currentTimeMillis() > end)
			{
				fail("the game did not stop");
			}
		}
	}

	@Override
	protected void after()
	{
		stop();
	}

	public boolean ended()
	{
		return MIDletBridge.getCurrentMIDlet() != midlet;
	}

	/**
	 * A static field of GameCanvas ("money"), or of a class named first ("Car.rowData"), then
	 * public fields of what it holds ("player.speed").
	 */
	public Object get(final String path)
	{
		try
		{
			final String[] names = path.split("\\.");
			int i = 0;
			Class<?> type = load("GameCanvas");
			// A capitalised first name counts as a class only when more names follow:
			// "Car.rowData" reads Car's static rowData, while "money" and "player.speed" start
			// from GameCanvas.
			if(names.length > 1 && Character.isUpperCase(names[0].charAt(0)))
			{
				type = load(names[i++]);
			}
			Object value = type.getField(names[i++]).get(null);
			for(; i < names.length; i++)
			{
				// Later names use getField on the value's runtime class, so only public fields; a
				// null on the way throws a NullPointerException, not the AssertionError below.
				value = value.getClass().getField(names[i]).get(value);
			}
			return value;
		}
		catch (ReflectiveOperationException ex)
		{
			throw new AssertionError(path, ex);
		}
	}

	public int num(final String path)
	{
		// A field that holds no Number, such as a Boolean, gives a ClassCastException; use get for
		// those.
		return ((Number) get(path)).intValue();
	}

	public void set(final String field, final Object value)
	{
		try
		{
			// The value must fit the field's type without narrowing, which is why tests pass
			// (byte) 3 for lapCount: an Integer into a byte field is refused.
			load("GameCanvas").getField(field).set(null, value);
		}
		catch (ReflectiveOperationException ex)
		{
			throw new AssertionError(field, ex);
		}
	}

	/**
	 * A field of a game object, private ones too (Car's health).
	 */
	public Object field(final Object target, final String name)
	{
		try
		{
			return declared(target, name).get(target);
		}
		catch (ReflectiveOperationException ex)
		{
			throw new AssertionError(name, ex);
		}
	}

	public void set(final Object target, final String name, final Object value)
	{
		try
		{
			declared(target, name).set(target, value);
		}
		catch (ReflectiveOperationException ex)
		{
			throw new AssertionError(name, ex);
		}
	}

	private static Field declared(final Object target, final String name) throws NoSuchFieldException
	{
		// getDeclaredField searches only the runtime class, not its superclasses.
		final Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/**
	 * Calls a static method of GameCanvas, such as getString(int).
	 */
	public Object call(final String name, final Object... args)
	{
		try
		{
			for(final Method m : load("GameCanvas").getMethods())
			{
				// The first method with this name and argument count is used; overloads with the
				// same count are not told apart by type.
				if(m.getName().equals(name) && m.getParameterCount() == args.length)
				{
					// a method handle: Method.invoke, called often, defines an accessor class in
					// the MIDlet's class loader, which cannot reach the JDK's internals
					return MethodHandles.publicLookup().unreflect(m).invokeWithArguments(args);
				}
			}
			throw new NoSuchMethodException(name);
		}
		catch (Throwable ex)
		{
			// Any throwable, including one thrown by the called method, becomes an AssertionError
			// naming the method.
			throw new AssertionError(name, ex);
		}
	}

	/**
	 * Waits until the condition holds; fails at once if the game has ended.
	 */
	public void waitFor(final String what, final BooleanSupplier condition, final long millis)
	{
		final long end = System.currentTimeMillis() + millis;
		while(!condition.getAsBoolean())
		{
			// The end check runs before the deadline check, so a game that stopped, as after an
			// exception in a frame, fails at once and not after the full wait.
			if(ended())
			{
				fail("the game ended while waiting for " + what);
			}
			if(System.currentTimeMillis() > end)
			{
				fail("no " + what + " in " + millis + " ms: gameState " + get("gameState") + ", menu " + get("menuId") + " item " + get("menuIndex"));
			}
			pause(5);
		}
	}

	/**
	 * Waits for n frames to begin (drawFrame stamps lastTickTime), or for the game to end.
	 */
	public void frames(final int n)
	{
		for(int i = 0; i < n && !ended(); i++)
		{
			// The old stamp is kept, and each frame waits up to 5 s for lastTickTime to change or
			// the game to end.
			final Object tick = get("lastTickTime");
			waitFor("frame", () -> ended() || !tick.equals(get("lastTickTime")), 5000);
		}
	}

	/**
	 * Key codes as MicroEmulator sends them (UP ... BACK, '0'..'9' for the digits).
	 */
	public void press(final int code)
	{
		hold(code, 0);
	}

	public void hold(final int code, final long millis)
	{
		if(ended())
		{
			fail("the game has ended");
		}
		// Keys go in through the display as the emulator window sends them; the two frames after
		// each edge give the game frames that see the key down and then up before the next key.
		final DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		display.keyPressed(code);
		frames(2);
		pause(millis);
		display.keyReleased(code);
		frames(2);
	}

	public void mainMenu()
	{
		// The main menu is gameState 4 with menuId 2; the 20 s covers the splash screens and
		// loading.
		waitFor("main menu", () -> num("gameState") == 4 && num("menuId") == 2, 20000);
	}

	/**
	 * Moves down the current menu to item index (from 1) and fires it.
	 */
	public void pick(final int index)
	{
		// index must be an item the menu has: this loop has no limit of its own.
		while(num("menuIndex") != index)
		{
			press(DOWN);
		}
		press(FIRE);
	}

	/**
	 * From the main menu: quick race (item 1), until the countdown.
	 */
	public void quickRace()
	{
		pick(1);
		waitFor("race", () -> num("gameState") == 15, 20000);
	}

	/**
	 * Pause, quit the race (item 3), "yes", until the main menu is back.
	 */
	public void quitRace()
	{
		// Select opens pause menu 13; item 3 quits, and Up moves the confirm dialog from "no" to
		// "yes".
		press(SELECT);
		assertEquals("pause menu", 13, num("menuId"));
		pick(3);
		press(UP);
		press(FIRE);
		mainMenu();
	}

	private Class<?> load(final String name) throws ClassNotFoundException
	{
		// initialize true runs the class's static initialisers in the MIDlet's loader if they have
		// not run yet.
		return Class.forName(name, true, loader);
	}

	private static void pause(final long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException ex)
		{
			throw new AssertionError(ex);
		}
	}

	/**
	 * Deletes depth first, because a folder must be empty before it can be removed; a missing path
	 * does nothing and failed deletes are ignored.
	 */
	private static void delete(final File file)
	{
		final File[] files = file.listFiles();
		if(files != null)
		{
			for(final File f : files)
			{
				delete(f);
			}
		}
		file.delete();
	}
}
