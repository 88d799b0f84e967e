package com.selrato.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.selrato.common.util.BitmapUtils;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	private static final byte[] MARK = "--&&DATA&&--".getBytes();

	@Test
	public void implantedDataComesBackFromBehindTheMarker() {
		byte[] image = {1, 2, 3};
		byte[] data = "setting=1".getBytes();
		byte[] packed = Utils.joinArrays(image, null, MARK, Utils.compress(data));
		assertArrayEquals(data, BitmapUtils.deimplantBuffer(packed, true, "--&&DATA&&--"));
		assertArrayEquals(image, Utils.splitOnce(packed, MARK, false));
		assertNull(Utils.splitOnce(image, MARK, true));
		assertNull(Utils.decompress(image));
	}

	@Test
	public void sampleSizesArePowersOfTwoUpToEight() {
		assertEquals(8, Utils.nextPowerOf2(5));
		assertEquals(4, Utils.prevPowerOf2(5));
		assertEquals(1, Utils.nextPowerOf2(1));
	}

	@Test
	public void jsonArrayHelpersMatchIntValues() throws Exception {
		JSONArray ids = new JSONArray("[3,5,3]");
		assertEquals(true, Utils.hasElementinJSONArray(ids, 5));
		assertEquals("[5]", Utils.removeAllElementsFromJSONArray(ids, 3).toString());
		assertEquals("a, b", Utils.join(", ", new Object[] {"a", "b"}));
	}
}
