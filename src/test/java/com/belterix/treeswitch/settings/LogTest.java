/*
 * Tests the log screen over frames the app sends to a stored 2.4G group. The test turns
 * can_see_log on, taps light buttons so 16 frames land in log_table, then opens the log from
 * settings. It checks three steps: the first page holds 15 rows, a pull down brings in the older
 * frame, and a frame sent while the log is open is appended through the footer. rows() reads every
 * data row from the list's wrapped adapter. drag() feeds a down, move, up gesture.
 */
package com.belterix.treeswitch.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belterix.treeswitch.activity.LogActivity;
import com.belterix.treeswitch.activity.MainActivity;
import com.belterix.treeswitch.activity.R;
import com.belterix.treeswitch.bean.HsBleTeam;
import com.belterix.treeswitch.database.HsBleTeamDriver;
import com.belterix.treeswitch.database.MyDatabaseHelper;
import com.belterix.treeswitch.view.XListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.util.ArrayList;
import java.util.List;

/** The log screen over the frames the 2.4G remote control sends. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class LogTest extends SettingsTestBase {
    /**
     * The three frames share their first six bytes, which include the group code "07 a3 1f" stored
     * below, and differ only in the last two.
     */
    private static final String COLD = "5A 01 03 07 a3 1f 14 14";
    private static final String WARM = "5A 01 03 07 a3 1f fe fe";
    private static final String NEUTRAL = "5A 01 03 07 a3 1f 02 7f";

    @Test
    public void sentFramesAreLoggedAndPagedNewestFifteenFirst() {
        // Without can_see_log the log row is not shown; grade 3 is the grade under which 2.4G
        // groups are listed.
        prefs.edit().putBoolean("can_see_log", true).putInt("device_grade_type", 3).commit();
        HsBleTeam team = new HsBleTeam();
        team.setTeamName("一组");
        team.setHasCode("1");
        team.setCode("07 a3 1f");
        // Stored before the first start so the app finds the group when it loads.
        HsBleTeamDriver.add(MyDatabaseHelper.getMyWritableDatabase(), team);
        MainActivity main = startWithRadio();
        // The group's name on screen means the group controls are up before any tap.
        host.waitFor(() -> host.visibleTexts(main).contains("一组"), 10000);
        tap(R.id.remotecontrolfragment_wuji_connected_lengguang_TextView);
        // One cold tap plus 15 warm taps make 16 frames, and the wait is for 16 rows in the table.
        for (int i = 0; i < 15; i++) {
            tap(R.id.remotecontrolfragment_wuji_connected_nuanguang_TextView);
        }
        host.waitFor(() -> logged() == 16, 20000);

        tap(R.id.remotecontrolfragment_shezhi_LinearLayout);
        assertTrue(main.findViewById(R.id.fragment_shezhi_log_LinearLayout).isShown());
        tap(R.id.fragment_shezhi_log_LinearLayout);
        LogActivity log = (LogActivity) host.current();
        XListView list = log.findViewById(R.id.listView);
        List<String> rows = rows(list);
        assertEquals(15, rows.size());
        // The first page's ends are both warm, so the single cold frame, the oldest, is left off
        // it.
        assertTrue(rows.get(0), rows.get(0).contains(WARM) && rows.get(14).contains(WARM));

        drag(list, 10, 400);
        rows = rows(list);
        assertEquals(16, rows.size());
        // After the pull the cold frame heads the list, so the list runs oldest at the top.
        assertTrue(rows.get(0), rows.get(0).contains(COLD));

        // One more frame goes out while the log is open; load more brings it in at the end.
        main.findViewById(R.id.fragment_shezhi_yaokongqi_LinearLayout).performClick();
        // Both clicks go through main because host.current() is now LogActivity, where tap() would
        // look the ids up.
        main.findViewById(R.id.remotecontrolfragment_wuji_connected_zhongxingguang_TextView).performClick();
        host.waitFor(() -> logged() == 17, 10000);
        // Scrolling to the last item brings the footer into view, and the footer is clicked only
        // once it exists.
        list.setSelection(list.getCount() - 1);
        host.waitFor(() -> log.findViewById(R.id.xlistview_footer_content) != null, 10000);
        log.findViewById(R.id.xlistview_footer_content).performClick();
        rows = rows(list);
        assertEquals(17, rows.size());
        // The new neutral frame lands last (index 16), right after a warm one.
        assertTrue(rows.get(16), rows.get(16).contains(NEUTRAL) && rows.get(15).contains(WARM));
    }

    private static int logged() {
        // Counts rows in the table directly, apart from what the screen shows.
        return (int) android.database.DatabaseUtils.queryNumEntries(MyDatabaseHelper.getMyReadableDatabase(), "log_table");
    }

    /** What each row of the list shows. */
    private static List<String> rows(XListView list) {
        // The unwrapped adapter counts only data rows, leaving out the list's header and footer
        // views.
        ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh with no reused view, so rows off screen are read too.
            rows.add(((TextView) adapter.getView(i, null, list)).getText().toString());
        }
        return rows;
    }

    /** A finger pulling the list down from y0 to y1 and letting go. */
    private void drag(XListView list, float y0, float y1) {
        // Every event shares down time t; the move comes 10 ms later and the up 20 ms later, with
        // x fixed at 50.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y0, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, y1, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, y1, 0));
        // Runs the work the release of the pull posts.
        host.pump();
    }
}
