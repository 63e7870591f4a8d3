/*
 * Tests the About screen and renaming in the names screen, for both a Bluetooth switch and a 2.4G
 * group. The About test builds the expected version line from the package info. The switch test
 * names a new switch in the connect dialog, then renames it in EditNameManagerActivity. It checks
 * that an empty name is refused with a toast, then that the new name reaches
 * DeviceNameManagerDriver and the remote-control label. The grade 3 test checks the rows hidden
 * for groups, a group row without signal, and a rename stored through HsBleTeamDriver by id.
 * openList() waits until the names list has rows.
 */
package com.belterix.treeswitch.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belterix.treeswitch.activity.AboutMeActivity;
import com.belterix.treeswitch.activity.EditNameManagerActivity;
import com.belterix.treeswitch.activity.MainActivity;
import com.belterix.treeswitch.activity.NameManageListActivity;
import com.belterix.treeswitch.activity.R;
import com.belterix.treeswitch.bean.HsBleTeam;
import com.belterix.treeswitch.database.DeviceNameManagerDriver;
import com.belterix.treeswitch.database.HsBleTeamDriver;
import com.belterix.treeswitch.database.MyDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.util.Arrays;

/** About and the names of the saved switches and 2.4G groups. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class NamesAndAboutTest extends SettingsTestBase {

    @Test
    public void aboutRowShowsTheAppsNameAndVersion() throws Exception {
        start();
        tap(R.id.remotecontrolfragment_shezhi_LinearLayout);
        tap(R.id.fragment_shezhi_guanyuwomen_LinearLayout);
        assertTrue(host.current() instanceof AboutMeActivity);
        // The expected text follows whatever versionName and versionCode the build has.
        PackageInfo info = host.app.getPackageManager().getPackageInfo(host.app.getPackageName(), 0);
        // For example, versionName 1.2 and versionCode 5 give "版本号: V1.2 (5)".
        assertTrue(host.visibleTexts(host.current()).containsAll(Arrays.asList(
                "dodo易控", "版本号: V" + info.versionName + " (" + info.versionCode + ")")));
    }

    @Test
    public void aSavedSwitchIsListedWithItsSignalAndRenamed() {
        startConnected(1);
        ((EditText) nameDialog().findViewById(R.id.add_fri_dialog_edittext)).setText("客厅");
        // nameDialog() searches the shown dialogs on each call, so this finds the same open
        // dialog.
        nameDialog().findViewById(R.id.add_fri_dialog_saveTextView).performClick();
        // The dialog closing means the name was saved.
        host.waitFor(() -> nameDialog() == null, 10000);
        MainActivity main = (MainActivity) host.current();
        tap(R.id.remotecontrolfragment_shezhi_LinearLayout);
        tap(R.id.fragment_shezhi_mingchengguanli_LinearLayout);
        ListView list = openList();
        // The first row is the one saved switch.
        View row = list.getChildAt(0);
        assertEquals("客厅", ((TextView) row.findViewById(R.id.namemanagerfragment_devicename_TextView)).getText().toString());
        // A Bluetooth switch's row shows its signal; the group row in the next test does not.
        assertTrue(row.findViewById(R.id.namemanagerfragment_signal_LinearLayout).isShown());

        row.performClick();
        // Lets the edit activity finish starting before host.current() is read.
        host.pump();
        EditNameManagerActivity edit = (EditNameManagerActivity) host.current();
        // The edit screen shows the switch's MAC and its current name.
        assertTrue(host.visibleTexts(edit).containsAll(Arrays.asList(MAC, "客厅")));
        tap(R.id.editnamemanageractivity_save);
        // Saving with the field empty only toasts and leaves the screen open.
        assertEquals("请输入新名称", toast());
        ((EditText) edit.findViewById(R.id.editnamemanageractivity_newnameeditview)).setText("书房");
        tap(R.id.editnamemanageractivity_save);
        host.waitFor(edit::isFinishing, 10000);
        assertEquals("修改成功", toast());
        SQLiteDatabase db = new MyDatabaseHelper(host.app).getReadableDatabase();
        assertEquals("书房", DeviceNameManagerDriver.find(db, MAC).getDeviceName());
        // Still one entry, so the rename changed the saved row rather than adding another.
        assertEquals(1, DeviceNameManagerDriver.find(db).size());
        // The connected screen's name label follows the rename.
        assertEquals("书房", ((TextView) main.findViewById(R.id.remotecontrolfragment_wuji_connected_deviceName_TextView)).getText().toString());
    }

    @Test
    public void withGrade3TheGroupsAreListedAndRenamed() {
        prefs.edit().putInt("device_grade_type", 3).commit();
        HsBleTeam team = new HsBleTeam();
        team.setTeamName("一组");
        team.setHasCode("1");
        team.setCode("07 a3 1f");
        // add() returns the row id, used at the end to read the renamed team back.
        int id = HsBleTeamDriver.add(MyDatabaseHelper.getMyWritableDatabase(), team);
        MainActivity main = startWithRadio();
        tap(R.id.remotecontrolfragment_shezhi_LinearLayout);
        // isShown() is also false when a parent is hidden, so this checks only that none of the
        // six is visible.
        for (int hidden : new int[]{R.id.fragment_shezhi_saomiaofangshi_LinearLayout, R.id.fragment_shezhi_kaiguangongnengshezhi_LinearLayout,
                R.id.fragment_shezhi_lanyakaiguan_LinearLayout, R.id.fragment_shezhi_gaojishengjioption_LinearLayout,
                R.id.fragment_shezhi_gujianshengji_LinearLayout, R.id.fragment_shezhi_dingshirenwu_LinearLayout}) {
            assertFalse(main.findViewById(hidden).isShown()); // rows that do not apply to 2.4G groups
        }
        tap(R.id.fragment_shezhi_mingchengguanli_LinearLayout);
        View row = openList().getChildAt(0);
        assertEquals("一组", ((TextView) row.findViewById(R.id.namemanagerfragment_devicename_TextView)).getText().toString());
        // Group rows have no signal area.
        assertFalse(row.findViewById(R.id.namemanagerfragment_signal_LinearLayout).isShown());
        row.performClick();
        host.pump();
        EditNameManagerActivity edit = (EditNameManagerActivity) host.current();
        // The ID area stays hidden for a group.
        assertFalse(edit.findViewById(R.id.editnamemanageractivity_IDLinearLayout).isShown());
        ((EditText) edit.findViewById(R.id.editnamemanageractivity_newnameeditview)).setText("二组");
        tap(R.id.editnamemanageractivity_save);
        host.waitFor(edit::isFinishing, 10000);
        // The new name is stored on the same team row, found by its id.
        assertEquals("二组", HsBleTeamDriver.find(MyDatabaseHelper.getMyReadableDatabase(), id).getTeamName());
    }

    /** The names screen, once its list has rows. */
    private ListView openList() {
        // The cast fails at once if the tap did not open the names screen.
        NameManageListActivity names = (NameManageListActivity) host.current();
        ListView list = names.findViewById(R.id.namemanagerfragment_listview);
        // Rows appear after the activity starts, so the wait is for at least one child view.
        host.waitFor(() -> list.getChildCount() > 0, 10000);
        return list;
    }
}
