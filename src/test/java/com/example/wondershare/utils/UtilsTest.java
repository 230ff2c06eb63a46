package com.example.wondershare.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class UtilsTest {
	@Test
	public void refreshPutsNewerRowsFirstAndLoadMoreAppends() {
		Utils u = Utils.getInstance();
		List<String> held = new ArrayList<String>(Arrays.asList("b", "c"));
		assertEquals(Arrays.asList("a", "b", "c"), u.appendListData(held, Arrays.asList("a"), 0));
		assertEquals(Arrays.asList("b", "c", "d"), u.appendListData(held, Arrays.asList("d"), 1));
		// The first bind has no rows yet.
		assertEquals(Arrays.asList("a"), u.appendListData(null, Arrays.asList("a"), 0));
	}

	@Test
	public void countdownIsDaysThenTwoDigitFields() {
		long left = Utils.calculateTimeDifference("2015-03-01 23:59:58", "2015-03-03 02:03:04");
		assertEquals(((26 * 60 + 3) * 60 + 6) * 1000L, left);
		assertEquals("1,02,03,06", Utils.getTimeDifference(left));
		assertEquals("0,00,25,00", Utils.getTimeDifference(25 * 60 * 1000L));
		assertTrue(Utils.calculateTimeDifference("2015-03-03 02:03:05", "2015-03-03 02:03:04") < 0);
	}

	@Test
	public void plusOneTimeRollsOverInTheServerFormat() {
		assertEquals("2015-03-01 00:00:00", Utils.getPlusOneTime("2015-02-28 23:59:59"));
		String now = Utils.getCurrentTime();
		assertEquals(1000L, Utils.calculateTimeDifference(now, Utils.getPlusOneTime(now)));
	}

	@Test
	public void emojiAndControlCharactersAreIllegal() {
		assertFalse(Utils.isContainedOtherChar("好笑！Ha ha, 100%\n第二行"));
		assertTrue(Utils.isContainedOtherChar("好笑\uD83D\uDE02"));
		assertTrue(Utils.isContainedOtherChar("a\u0000b"));
	}
}
