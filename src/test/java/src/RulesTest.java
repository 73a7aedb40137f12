package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules the jobs rest on, through the game's own classes: key and touch masks, and the
 * table layouts DataTables reads.
 */
public class RulesTest {

	@Test
	public void aKeyIsSeenForOneFrameAndHeldUntilReleased() {
		InputState.press(-5);
		assertFalse("not before the next commit", InputState.wasPressed(262176));
		InputState.commitFrame();
		assertTrue(InputState.wasPressed(262176));
		assertTrue("fire and '5' share the select mask", InputState.wasPressed(327712));
		assertFalse(InputState.wasPressed(131072));
		InputState.commitFrame();
		assertFalse("a press shows for one frame", InputState.wasPressed(262176));
		assertTrue("still held", InputState.isPrevDown(262176));
		InputState.release(-5);
		InputState.commitFrame();
		assertFalse(InputState.isPrevDown(262176));
		assertTrue("the release shows for one frame", InputState.wasReleased(262176));
	}

	@Test
	public void aTouchOnTheSidePadActsAsItsKeyUntilLifted() {
		// Set 8 (map and battle): the left pad area at x 0..70, y 95..180 is left and '4'.
		InputState.pressAt(30, 130, 8);
		InputState.commitFrame();
		assertTrue(InputState.wasPressed(16400));
		InputState.releaseAt(30, 130, 8);
		InputState.commitFrame();
		assertFalse("lifting the finger releases the key", InputState.isPrevDown(16400));
		assertTrue(InputState.wasReleased(16400));
		// Set 6 (logo, loading) has no regions.
		InputState.pressAt(30, 130, 6);
		InputState.commitFrame();
		assertFalse(InputState.wasPressed(16400));
	}

	@Test
	public void shortGroupsGiveShapesFramesAndSequences() {
		DataTables.loadShortGroups("/data/ui.data");
		// Each shape is {image, x, y, w, h}, each frame part {shape, transform, dx, dy}, each
		// sequence step {frame, ticks}.
		assertEquals(5, DataTables.shortTableB[0].length);
		assertTrue(DataTables.shortTableB.length > 100);
		short[] part = DataTables.shortCubes[6][0];
		assertEquals(4, part.length);
		assertTrue(part[0] < DataTables.shortTableB.length);
		for (int i = 0; i < DataTables.byteGroups.length; i++) {
			for (int j = 0; j < DataTables.byteGroups[i].length; j++) {
				assertTrue("ticks are 1 or more", DataTables.byteGroups[i][j][1] >= 1);
			}
		}
		DataTables.clearSetC();
		assertEquals(null, DataTables.shortTableB);
	}
}
