/*
 * Drives the MIDlet through a headless MicroEmulator host and checks its animation canvas by
 * reading and writing its private fields through reflection. startHost launches the host once, and
 * every test shares the running MainApp. Each test depends on the state the one before it left:
 * the canvas is showing, the pictures are loaded, the timer is stopped and frames are stepped by
 * hand, and exit comes last. Pixel checks paint the canvas into an off-screen 240x192 image over a
 * chosen background, then count the white pixels.
 */
package ant5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// MainApp started by MicroEmulator's headless host; the jobs run in order, exit last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainAppTest {
	private static final int WHITE = 0xffffff;
	private static final int BLACK = 0x000000;
	private static MainApp app;

	@BeforeClass
	public static void startHost(){
		Headless.main(new String[] {"--usesystemclassloader", "ant5.MainApp"});
		app = (MainApp) MIDletBridge.getCurrentMIDlet();
	}

	@Test
	public void test1Start() throws Exception {
		waitFor(() -> Display.getDisplay(app).getCurrent() instanceof MainApp.AniCanvas);
		assertEquals("退出", quit().getLabel());
	}

	@Test
	public void test2Load() throws Exception {
		// the first tick loads the pictures, then the host's paint ends the progress display
		waitFor(() -> (Integer) get("oFrameSeq") >= 0 && !(Boolean) get("oShowProgress"));
		// From here on the test drives the ticks itself.
		((Timer) get("oTimer")).cancel();
		// An empty block on the shared lock waits until any thread holding it lets go, so a tick
		// still running when the timer was cancelled ends before the fields are read.
		synchronized (get("oSyncLock")){
		}
		canvas().serviceRepaints();
		int loaded = 0;
		for (Image[] frame : (Image[][]) get("oImg")){
			for (Image picture : frame){
				loaded += picture == null ? 0 : 1;
			}
		}
		// Null slots are skipped, so this is the number of pictures actually created across all
		// frames.
		assertEquals(28, loaded);

		set("oShowProgress", true);
		set("oLoadedFrame", 15);
		int[] px = paint(WHITE);
		for (int x = 0; x < 240; x++){
			// With progress at 15 on row 100, odd columns up to 61 and from 179 on are black. For
			// example, x=1 and x=61 are black, while x=63 through x=177 stay white.
			boolean line = (x & 1) == 1 && (x <= 61 || x >= 178);
			assertEquals("column " + x, line ? BLACK : WHITE, px[100 * 240 + x]);
		}

		set("oLoadedFrame", 30);
		// Every pixel comes out white even over a black background, and painting at 30 also clears
		// the progress flag.
		assertEquals(240 * 192, count(paint(BLACK), WHITE));
		assertFalse((Boolean) get("oShowProgress"));
	}

	@Test
	public void test3Play() throws Exception {
		tickTo(1);
		int[] px = paint(WHITE);
		// Frame 1 draws three 16x16 pictures, so 768 pixels differ from white. Each one is placed
		// by its top-left and bottom-right corners (x+15, y+15).
		assertEquals(3 * 16 * 16, 240 * 192 - count(px, WHITE));
		int[][] at = {{132, 61}, {65, 93}, {96, 97}};
		for (int[] p : at){
			assertTrue(px[p[1] * 240 + p[0]] != WHITE && px[(p[1] + 15) * 240 + p[0] + 15] != WHITE);
		}
		// a picture that failed to load ends its frame's drawing
		Image[] frame = ((Image[][]) get("oImg"))[1];
		Image second = frame[1];
		// With the second picture null, only the first one's 256 pixels appear. Drawing stops at
		// the null instead of skipping it.
		frame[1] = null;
		assertEquals(16 * 16, 240 * 192 - count(paint(WHITE), WHITE));
		frame[1] = second;

		tickTo(2);
		assertEquals(240 * 192, count(paint(WHITE), WHITE));
		tickTo(28);
		for (int i = 0; i < 5; i++){
			tick();
			assertEquals(240 * 192, count(paint(WHITE), WHITE));
		}
		// The sixth tick after reaching 28 brings oFrameSeq back to 0, and frame 0 fills the
		// screen white.
		tick();
		assertEquals(0, get("oFrameSeq"));
		assertEquals(240 * 192, count(paint(BLACK), WHITE));
	}

	@Test
	public void test4Exit() throws Exception {
		// Fires the command through the emulator's display access, the same path a key press would
		// take.
		MIDletBridge.getMIDletAccess(app).getDisplayAccess().commandAction(quit(), canvas());
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != app);
	}

	private static MainApp.AniCanvas canvas(){
		return (MainApp.AniCanvas) Display.getDisplay(app).getCurrent();
	}

	private static Command quit() throws Exception {
		// getCommands is not public, so it is called through reflection.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		Vector<?> list = (Vector<?>) commands.invoke(canvas());
		assertEquals(1, list.size());
		return (Command) list.get(0);
	}

	private static void tick(){
		((MainApp.AniTimerTask) get("oTask")).run();
	}

	private static void tickTo(int frameSeq){
		while ((Integer) get("oFrameSeq") != frameSeq){
			tick();
		}
	}

	// Paints the canvas over a screen filled with one colour and returns its pixels.
	private static int[] paint(int background){
		Image screen = Image.createImage(240, 192);
		Graphics g = screen.getGraphics();
		g.setColor(background);
		g.fillRect(0, 0, 240, 192);
		g.setColor(BLACK);
		canvas().paint(g);
		int[] px = new int[240 * 192];
		screen.getRGB(px, 0, 240, 0, 0, 240, 192);
		for (int i = 0; i < px.length; i++){
			// Masking off alpha keeps comparisons to RGB only.
			px[i] &= 0xffffff;
		}
		return px;
	}

	private static int count(int[] px, int colour){
		int n = 0;
		for (int p : px){
			n += p == colour ? 1 : 0;
		}
		return n;
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 50 ms and fails the assertion after 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()){
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	private static Object get(String name){
		try {
			return field(name).get(app);
		}
		catch (ReflectiveOperationException ex){
			// Reflection failures become AssertionError, so the helpers need no throws clause.
			throw new AssertionError(ex);
		}
	}

	private static void set(String name, Object value){
		try {
			field(name).set(app, value);
		}
		catch (ReflectiveOperationException ex){
			throw new AssertionError(ex);
		}
	}

	private static Field field(String name) throws NoSuchFieldException {
		Field f = MainApp.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
