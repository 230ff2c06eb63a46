/*
 * Checks that both parsers return an empty list, not null or an exception, for null, empty,
 * non-JSON, error-object and wrongly shaped replies.
 */
package com.example.wondershare.gamemarket;

import static org.junit.Assert.*;

import com.example.wondershare.gamemarket.getAndPullData.PullJSONData;

import org.junit.Test;

public class PullJSONDataTest {

	@Test
	public void badRepliesGiveEmptyLists() {
		String[] replies = { null, "", "<html>", "{\"error\":1}", "{\"dataList\":{\"id\":\"1\"}}" };
		for (String reply : replies) {
			assertTrue(reply, PullJSONData.pullApkData(reply).isEmpty());
			assertTrue(reply, PullJSONData.pullSortData(reply).isEmpty());
		}
	}
}
