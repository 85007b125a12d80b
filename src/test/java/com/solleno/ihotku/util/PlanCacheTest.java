/*
 * Robolectric tests of PlanInfo's natural order, which Collections.sort must use to put plans in
 * order of their time, and of FileUtils' file cache, where a list saved under
 * Contst.SELF_FILE_NAME must read back with the same fields.
 */
package com.solleno.ihotku.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.solleno.ihotku.application.CApplication;
import com.solleno.ihotku.application.Contst;
import com.solleno.ihotku.entity.PlanInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PlanCacheTest {

	static PlanInfo plan(String time, String ml) {
		PlanInfo info = new PlanInfo();
		info.setTime(time);
		info.setMl(ml);
		return info;
	}

	@Test
	public void plansSortByTime() {
		ArrayList<PlanInfo> plans = new ArrayList<PlanInfo>(Arrays.asList(plan("2026-12-13 18:00:00", "3"),
				plan("2026-12-13 06:30:00", "1"), plan("2026-12-13 12:00:00", "2")));
		Collections.sort(plans);
		// The ml values 1, 2 and 3 mark the expected order 06:30, 12:00, 18:00 on the same day,
		// whatever the input order.
		assertEquals("1", plans.get(0).getMl());
		assertEquals("2", plans.get(1).getMl());
		assertEquals("3", plans.get(2).getMl());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void cachedPlanReadsBack() {
		CApplication app = CApplication.getInstance();
		// Nothing has been saved yet in this test, so reading the cache gives null.
		assertNull(FileUtils.getDataFromCache(app, Contst.SELF_FILE_NAME));
		ArrayList<PlanInfo> plans = new ArrayList<PlanInfo>(Arrays.asList(plan("2026-12-13 06:30:00", "90")));
		FileUtils.saveDataToCache(app, Contst.SELF_FILE_NAME, plans);
		ArrayList<PlanInfo> back = (ArrayList<PlanInfo>) FileUtils.getDataFromCache(app, Contst.SELF_FILE_NAME);
		assertEquals("90", back.get(0).getMl());
		assertEquals("2026-12-13 06:30:00", back.get(0).getTime());
	}
}
