/*
 * Robolectric tests of DBHelper's local table. Position rows and rider rows share one id sequence
 * and come back from selectFromSQLLite in insert order. deleteLocation removes only the rows it is
 * given. Three deleteLocationJSONArray calls that name no stored id together remove just the
 * oldest row.
 */
package com.tcs.vehicletrackingsystem.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tcs.vehicletrackingsystem.models.InfoDto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;

import stubs.Phone;

/** The local trip table that tracking uploads from and end trip clears. */
@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    @Test
    public void storesLocationAndRiderRowsAndDeletesTheUploadedRange() {
        DBHelper db = DBHelper.getInstance(new Phone().app);
        long location = db.setLocation("T1", "dev", new Date(), 12.5, 77.25, "NA", 0f);
        long rider = db.setEmployeeInfo("T1", "dev", new Date(), "E100", "1234", "I",
                12.5, 77.25, 80, 1000, 0, "P");
        // Ids grow across both kinds of insert, so the two kinds share one sequence.
        assertTrue(location > 0 && rider > location);

        ArrayList<InfoDto> rows = db.selectFromSQLLite();
        assertEquals(2, rows.size());
        assertEquals("NA", rows.get(0).getFlag());
        // A position row reports "NA" as its rider id.
        assertEquals("NA", rows.get(0).getEmpId());
        assertEquals("12.5", rows.get(0).getLatitude());
        assertEquals("I", rows.get(1).getFlag());
        assertEquals("E100", rows.get(1).getEmpId());
        assertEquals("1234", rows.get(1).getToken());
        assertEquals("P", rows.get(1).getAssociateType());
        assertEquals((int) location, (int) rows.get(0).getLocationId());
        assertEquals((int) rider, (int) rows.get(1).getLocationId());

        // Inserted after the select, so it is not in the list handed to deleteLocation.
        long later = db.setLocation("T1", "dev", new Date(), 12.6, 77.3, "L", 0f);
        assertTrue(db.deleteLocation(rows));
        ArrayList<InfoDto> left = db.selectFromSQLLite();
        assertEquals(1, left.size());
        // Only the newer row is left, so deletion goes by the listed ids and does not clear the
        // table.
        assertEquals((int) later, (int) left.get(0).getLocationId());
        assertEquals("L", left.get(0).getFlag());
    }

    @Test
    public void afterThreeRangesThatMatchNothingTheOldestRowsGoOnce() throws Exception {
        DBHelper db = DBHelper.getInstance(new Phone().app);
        long first = db.setLocation("T1", "dev", new Date(), 12.5, 77.25, "NA", 0f);
        db.setLocation("T1", "dev", new Date(), 12.6, 77.25, "NA", 0f);
        db.setLocation("T1", "dev", new Date(), 12.7, 77.25, "NA", 0f);
        // first + 100 lies past the three stored ids, so the range matches nothing.
        JSONArray gone = new JSONArray("[{\"locationId\":" + (first + 100) + "}]");
        for (int i = 0; i < 3; i++) {
            // Each call reports true even though it matches nothing.
            assertTrue(db.deleteLocationJSONArray(gone));
        }
        assertEquals(2, db.selectFromSQLLite().size());
        // Together the three calls removed exactly one row, the oldest.
        assertEquals((int) first + 1, (int) db.selectFromSQLLite().get(0).getLocationId());
        // The count starts again: a range that matches removes its rows alone.
        assertTrue(db.deleteLocationJSONArray(new JSONArray("[{\"locationId\":" + (first + 1) + "}]")));
        assertEquals(1, db.selectFromSQLLite().size());
    }
}
