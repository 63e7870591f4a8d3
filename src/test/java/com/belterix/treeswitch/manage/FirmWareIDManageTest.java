/*
 * Checks that FirmWareIDManage hands out ids from 01 up to Constant.max_timetask_firmware_id and
 * then returns "". It also checks that a freed id is handed out again after the in-memory map is
 * dropped and read back from storage.
 */
package com.belterix.treeswitch.manage;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.belterix.treeswitch.util.Constant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirmWareIDManageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // A null map makes each test read the stored ids anew.
        FirmWareIDManage.INSTANCE.hashMap = null;
    }

    @Test
    public void idsAreHandedOutUpToTheMaximumAndFreedAgain() {
        FirmWareIDManage ids = FirmWareIDManage.INSTANCE;
        for (int i = 1; i <= Constant.max_timetask_firmware_id; i++) {
            String id = ids.getValiableFirmWareID(context);
            // Ids have two digits: i = 3 gives "03", and i = 12 gives "12".
            assertEquals(i < 10 ? "0" + i : "" + i, id);
            ids.putValue(context, id, id);
        }
        assertEquals("", ids.getValiableFirmWareID(context));

        ids.removeValue(context, "03");
        // A restart reads the ids back from the stored list.
        ids.hashMap = null;
        assertEquals("03", ids.getValiableFirmWareID(context));
        assertEquals("01", ids.getValue(context, "01"));
    }
}
