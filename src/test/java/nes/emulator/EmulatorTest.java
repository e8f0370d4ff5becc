/*
 * Tests a running game through JSConnect against the NesEngine shadow, which counts one frame per
 * doFrame and keeps the last input bits. Frames advance on their own while a game runs, so the
 * tests poll with waitFor or sleep. Engine state is read by saving to scratch slot 9 and reading
 * the file back as {frames, input}.
 */
package nes.emulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.ViewGroup;

import com.mbs.emulator.EmuView;
import com.valranex.download.DownloadMgr;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import nes.emulator.engine.EmuEngine;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class EmulatorTest {
	private static final String ID = "g1";
	@Rule
	public final AppHost app = new AppHost();

	@Before
	public void setUp() throws Exception {
		// Storage is granted first so the game folder exists; its callback takes JS entry 0.
		app.allowStorage();
	}

	/** Puts the bundled game into storage, with the battery bit set when asked, and opens it. */
	private void openStoredGame(boolean battery) throws Exception {
		byte[] rom = app.bundledGame();
		// Byte 6 of the iNES header holds flags, 0x02 marking battery-backed RAM; the shadow
		// writes a .sav file on flush only when this bit is set.
		if (battery) rom[6] |= 0x02;
		Files.write(new File(DownloadMgr.instance().getGamePath(ID)).toPath(), rom);
		JSConnect.openGame(ID, "not used: the game is stored");
	}

	/** {frames, input} as the engine has them now, through saveGame. */
	private long[] state() throws Exception {
		JSConnect.saveGame(ID, "9");
		// The shadow writes a magic int, the frame count as a long and the input as an int; with
		// no game open it writes nothing and the read fails.
		return AppHost.savedState(DownloadMgr.instance().getGameSlotPath(ID, "9"));
	}

	private long framesAfter(long frames) throws Exception {
		long[] now = {0};
		// An exception, such as a missing slot file, counts as not yet; the array lets the lambda
		// keep the last count read.
		AppHost.waitFor(() -> {
			try {
				now[0] = state()[0];
			} catch (Exception e) {
				return false;
			}
			return now[0] > frames;
		});
		return now[0];
	}

	/** Lets a frame that was already under way when the game paused end. */
	private static void settle() throws InterruptedException {
		Thread.sleep(30);
	}

	private EmuView view() {
		ViewGroup content = app.nes.findViewById(android.R.id.content);
		return (EmuView) content.getChildAt(content.getChildCount() - 1);
	}

	@Test
	public void openGameRunsAStoredGame() throws Exception {
		openStoredGame(false);
		assertEquals(ID + ".nes", EmuEngine.getROMNameExt());
		framesAfter(5);
	}

	@Test
	public void gamePadBitsReachTheEngineWithTheViewKeysAndNotWhilePaused() throws Exception {
		openStoredGame(false);
		view().onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		JSConnect.gamePadPress(EmuEngine.EMU_BUTTON_PRESS_A);
		// Waiting past the current frame makes sure a doFrame has run with both bits, UP from the
		// view and A from the pad, ORed together.
		framesAfter(state()[0] + 1);
		assertEquals(EmuEngine.EMU_BUTTON_PRESS_A | EmuEngine.EMU_BUTTON_PRESS_UP, state()[1]);

		JSConnect.pauseGame(1);
		settle();
		long paused = state()[0];
		JSConnect.gamePadPress(EmuEngine.EMU_BUTTON_PRESS_B);
		Thread.sleep(100);
		assertEquals(paused, state()[0]);

		JSConnect.pauseGame(0);
		framesAfter(paused + 1);
		// A|UP after resuming shows that the B press made while paused was dropped.
		assertEquals(EmuEngine.EMU_BUTTON_PRESS_A | EmuEngine.EMU_BUTTON_PRESS_UP, state()[1]);
	}

	@Test
	public void resetAndCloseGame() throws Exception {
		openStoredGame(false);
		long before = framesAfter(20);
		JSConnect.resetGame(ID, "");
		// The shadow's reset sets frames back to 0, so the count drops below the 20 waited for.
		assertTrue(state()[0] < before);

		JSConnect.closeGame();
		assertFalse(EmuEngine.isOpened());
		new File(DownloadMgr.instance().getGameSlotPath(ID, "9")).delete();
		// With no game open the shadow's saveState returns false, so the deleted slot file stays
		// absent.
		JSConnect.saveGame(ID, "9");
		assertFalse(new File(DownloadMgr.instance().getGameSlotPath(ID, "9")).exists());
	}

	@Test
	public void saveLoadDeleteAndListSlots() throws Exception {
		openStoredGame(false);
		framesAfter(3);
		JSConnect.pauseGame(1);
		settle();
		JSConnect.saveGame(ID, "1");
		long saved = AppHost.savedState(DownloadMgr.instance().getGameSlotPath(ID, "1"))[0];
		JSConnect.pauseGame(0);
		framesAfter(saved + 3);
		JSConnect.pauseGame(1);
		settle();
		JSConnect.loadGame(ID, "1");
		assertEquals(saved, state()[0]);

		JSConnect.getSaveFiles(ID, "onFiles");
		// Entry 1, after the permission callback; slots are listed as files named id_slot.bin.
		String files = AppHost.js().get(1);
		assertTrue(files, files.startsWith("onFiles(\"") && files.contains(ID + "_1.bin") && files.contains(ID + "_9.bin"));

		JSConnect.deleteSlot(ID, "1");
		AppHost.idle();
		assertFalse(new File(DownloadMgr.instance().getGameSlotPath(ID, "1")).exists());
	}

	@Test
	public void enableSoundWritesAudioAndDisableStopsIt() throws Exception {
		AtomicInteger writes = new AtomicInteger();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> writes.incrementAndGet());
		openStoredGame(false);
		framesAfter(3);
		// Sound starts disabled: frames run with no AudioTrack writes.
		assertEquals(0, writes.get());

		JSConnect.enableSound(1);
		AppHost.waitFor(() -> writes.get() > 3);
		JSConnect.enableSound(0);
		Thread.sleep(50);
		int stopped = writes.get();
		framesAfter(state()[0] + 3);
		assertEquals(stopped, writes.get());
	}

	@Test
	public void engineFacadeForwardsToTheCore() throws Exception {
		openStoredGame(false);
		String game = DownloadMgr.instance().getGamePath(ID);
		String slot = DownloadMgr.instance().getGameSlotPath(ID, "9");
		state();
		assertEquals(ID, EmuEngine.getROMName());
		assertEquals(new File(game).getParent() + File.separator, EmuEngine.getROMPath());
		assertTrue(EmuEngine.isROM(game));
		assertFalse(EmuEngine.isROM(slot));
		assertTrue(EmuEngine.getStateBitmap(slot, view().getBitmap()));
		File genie = new File(DownloadMgr.instance().getFolderStorage(), "codes.txt");
		Files.write(genie.toPath(), "SXIOPO\nAEKPTZGA\n".getBytes());
		assertTrue(EmuEngine.loadGenie(genie.getPath()));
	}

	@Test
	public void resizeGameTogglesPal() throws Exception {
		openStoredGame(false);
		// The shadow gives 50 only when PAL is forced, so the test expects PAL forced after
		// opening and each resizeGame to flip it.
		assertEquals(50f, EmuEngine.getFrameRate(), 0);
		JSConnect.resizeGame();
		assertEquals(60f, EmuEngine.getFrameRate(), 0);
		JSConnect.resizeGame();
		assertEquals(50f, EmuEngine.getFrameRate(), 0);
	}

	@Test
	public void lifecyclePausesFlushesResumesAndStops() throws Exception {
		openStoredGame(true);
		framesAfter(2);
		app.controller.pause();
		settle();
		// Pausing the activity is expected to flush save RAM, which the shadow writes next to the
		// ROM as ID.sav because the battery bit is set.
		assertTrue(new File(DownloadMgr.instance().getFolderStorage(), ID + ".sav").exists());
		long paused = state()[0];
		Thread.sleep(50);
		assertEquals(paused, state()[0]);
		app.controller.resume();
		framesAfter(paused);

		view().onKeyDown(KeyEvent.KEYCODE_BUTTON_B, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B));
		// Losing focus stops frames too; B is pressed first to show that regaining focus clears
		// the view's key state.
		app.nes.onWindowFocusChanged(false);
		settle();
		paused = state()[0];
		Thread.sleep(50);
		assertEquals(paused, state()[0]);
		app.nes.onWindowFocusChanged(true);
		assertEquals(0, view().getKeyState());
		framesAfter(paused);

		app.controller.pause().stop().destroy();
		assertFalse(EmuEngine.isOpened());
	}
}
