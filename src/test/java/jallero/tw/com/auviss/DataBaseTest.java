/*
 * Checks how DataBase reorders rows and keeps the default flag, on a store of four DVRs A to D
 * with A as the default. rows() prints row 0's name, a colon, then each device's name, with "*"
 * marking a default.
 */
package jallero.tw.com.auviss;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The store's rules behind reordering and the default device.
 */
@RunWith(RobolectricTestRunner.class)
public class DataBaseTest {
	private DataBase db;

	@Before
	public void open() {
		db = new DataBase(RuntimeEnvironment.getApplication());
		for (String name : new String[] { "A", "B", "C", "D" })
			db.addObject("DVR", name, "", "67", "68", "aa", "11", "N", "Extra", name.equals("A") ? "1" : "0", "32", "4", "", "N", "554", "", "80", "");
	}

	@After
	public void close() {
		db.close();
	}

	/** Each row's name, "*" marking the default. */
	private String rows() {
		String s = "";
		for (int i = 1; i < db.GetDevicesCount(); i++)
			s += db.getDeviceData(i).m_dev_name + (db.getDeviceData(i).m_is_default_DVR == 1 ? "*" : "");
		return db.getDeviceData(0).m_dev_name + ":" + s;
	}

	@Test
	public void insertAfterMovesRowWithItsValuesAfterTheTarget() {
		// Moving row 1 (A) after row 3 (C) turns ABCD into BCAD, and A's default mark travels with
		// it.
		db.InsertAfter(1, 3);
		assertEquals("Custom/Multiple:BCA*D", rows());
		db.InsertAfter(4, 1);
		assertEquals("Custom/Multiple:BDCA*", rows());
		// Target 0 puts row 3 (C) first: BDCA becomes CBDA.
		db.InsertAfter(3, 0);
		assertEquals("Custom/Multiple:CBDA*", rows());
	}

	@Test
	public void updateDefaultDvrTurnsOneRowOnOrOffAndOthersOff() {
		// Without a flag the call toggles row 2 and clears the others: A loses its mark and B
		// gains it; the repeated call clears B.
		db.UpdateDefaultDVR(2);
		assertEquals("Custom/Multiple:AB*CD", rows());
		db.UpdateDefaultDVR(2);
		assertEquals("Custom/Multiple:ABCD", rows());
		db.UpdateDefaultDVR(3, true);
		db.UpdateDefaultDVR(3, true);
		assertEquals("Custom/Multiple:ABC*D", rows());
		// false clears C's mark as well, leaving no default.
		db.UpdateDefaultDVR(1, false);
		assertEquals("Custom/Multiple:ABCD", rows());
	}
}
