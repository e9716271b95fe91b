/*
 * Drives the coach app's measurement screens end to end under Robolectric, against the stub
 * server. Records are seeded through call(), and the history and add screens are started with the
 * bound member's id. The test then waits with await() for the lists to fill. The Bluetooth scale
 * is played by Robolectric's shadow adapter, device and GATT: the form's QR-code result starts a
 * LE scan, and the test answers that scan, offers the service and feeds frames into the notify
 * callback. Pickers and dialogs are driven through the tap and choose helpers, which idle the main
 * looper so posted work runs before the next step.
 */
package com.tellatra.fitness.coach.jobs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lorrorix.zxing.activity.CaptureActivity;
import com.teltetia.blecontrol.BLEClient;
import com.tellatra.fitness.coach.AppContext;
import com.tellatra.fitness.coach.JobTest;
import com.tellatra.fitness.coach.R;
import com.tellatra.fitness.coach.ScanDevice;
import com.tellatra.fitness.coach.activity.MeasurementsActivity;
import com.tellatra.fitness.coach.activity.MeasurementsAddActivity;
import com.tellatra.fitness.coach.activity.PhysicalActivity;
import com.tellatra.fitness.coach.activity.PhysicalAddActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import quarero.redo.ble.readwrite2.R.id;
import quarero.redo.ble.readwrite2.SettingActivity;
import quarero.redo.ble.util.SettingUtil;
import stubserver.StubServer;
import x.y.z.User;
import x.y.z.manager.DateManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Body measurements, by hand and from the Bluetooth scale, physical tests and the scale's settings. */
@RunWith(RobolectricTestRunner.class)
public class MeasurementsJobTest extends JobTest {

    /**
     * Runs before each test: signs in, then reports Bluetooth LE as present so the add form can
     * use the scale. The one test that needs a phone without it switches the feature off again.
     */
    @Before
    public void coachWithBlePhone() throws Exception {
        signIn();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    @Test
    public void measurementHistoryShowsOneColumnPerRecordAndRefreshes() throws Exception {
        // tice_time is in seconds, 50 years of 365 days after the epoch. The date header below
        // formats the same instant given in milliseconds, 86400000 × 365 × 50.
        call("action/coachjson/member.jsp", "setMemberTice", "member_id", StubServer.BOUND_MEMBER, "tice_time", 86400L * 365 * 50, "mem_weight", "70", "summary", "多喝水");
        MeasurementsActivity history = start(MeasurementsActivity.class, member());
        GridView grid = history.findViewById(R.id.gridView);
        // Each record makes one column of 16 cells, so one record gives 16 cells and two records
        // give 32.
        await("one record", () -> grid.getAdapter().getCount() == 16);
        assertEquals(DateManager.string(86400000L * 365 * 50, "yyyy-MM-dd"),
                ((TextView) ((LinearLayout) history.findViewById(R.id.ll_add_time)).getChildAt(0)).getText());

        call("action/coachjson/member.jsp", "setMemberTice", "member_id", StubServer.BOUND_MEMBER, "tice_time", 86400L * 365 * 51, "mem_weight", "68");
        // onRefresh is called directly, as a pull-to-refresh would call it, once the second record
        // has been seeded.
        history.onRefresh();
        await("two records", () -> grid.getAdapter().getCount() == 32);
        // Row by row, newest record first.
        assertEquals("68", cell(grid, 0));
        // A row holds one cell per record, so cell 1 is the same first row in the older record's
        // column.
        assertEquals("70", cell(grid, 1));
        // Cell 31 is the last row in the older record's column (15 × 2 + 1). That record is the
        // only one seeded with a summary.
        assertEquals("多喝水", cell(grid, 31));
    }

    @Test
    public void measurementRecordedByHandShowsInTheHistory() throws Exception {
        MeasurementsActivity history = start(MeasurementsActivity.class, member());
        // Robolectric only records the intent that the add menu item started, so the test takes
        // that intent from the shadow and starts the form itself.
        shadowOf(history).clickMenuItem(R.id.action_add);
        MeasurementsAddActivity add = start(MeasurementsAddActivity.class, shadowOf(history).getNextStartedActivity());
        ((EditText) add.findViewById(R.id.et_weight)).setText("72.5");
        ((EditText) add.findViewById(R.id.et_suggest)).setText("坚持训练");
        add.findViewById(R.id.ll_xw).performClick();
        // The two pickers of this dialog, set to 92 and 5, come back below as 92.5 in cell 10.
        choose(ShadowDialog.getLatestDialog(), R.id.np_first, 92, R.id.np_second, 5);
        add.findViewById(R.id.ll_sbw).performClick();
        // These pickers, set to 30 and 31, come back as 30/31 in cell 9.
        choose(ShadowDialog.getLatestDialog(), R.id.np_first, 30, R.id.np_first2, 31);

        add.findViewById(R.id.btn_save).performClick();
        // Saving finishes the form. The awaits after it show that the history behind the form
        // refreshes without the test calling onRefresh.
        await("saved", add::isFinishing);
        GridView grid = history.findViewById(R.id.gridView);
        await("history refreshed", () -> grid.getAdapter().getCount() == 16);
        // One record means one column, so each cell index equals its row.
        assertEquals("72.5", cell(grid, 0));
        assertEquals("30/31", cell(grid, 9));
        assertEquals("92.5", cell(grid, 10));
        assertEquals("坚持训练", cell(grid, 15));
    }

    @Test
    public void scaleFoundByItsQrCodeFillsTheFields() throws Exception {
        // The coach's own sex, height and birthday are saved locally, because the user frame that
        // the app writes to the scale below carries the height and the age.
        User coach = new User(RuntimeEnvironment.getApplication());
        coach.sex = 1;
        coach.height = 170;
        coach.birthday = DateManager.timestamp("1990-06-01", "yyyy-MM-dd");
        coach.save();
        // Age is the current year minus the birth year, with no adjustment for a birthday not yet
        // reached in the current year.
        int age = DateManager.year(System.currentTimeMillis()) - 1990;
        MeasurementsAddActivity add = scanScale();

        // The scale answers the scan, takes the connection and offers its service.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // This address has the same hex digits as the v= value in scanScale's QR code, so the scan
        // should treat this device as the scale.
        BluetoothDevice scale = adapter.getRemoteDevice("C8:B2:1E:0A:1F:3D");
        // The first registered scan callback receives the device, at -60 dBm and with an empty
        // advertisement record.
        shadowOf(adapter).getLeScanCallbacks().iterator().next().onLeScan(scale, -60, new byte[0]);
        // A GATT appears on the shadow device once the app has called connectGatt on it.
        await("connect", () -> !shadowOf(scale).getBluetoothGatts().isEmpty());
        BluetoothGatt gatt = shadowOf(scale).getBluetoothGatts().get(0);
        // The service uses the UUIDs that BLEClient declares. It has one writable characteristic
        // and one that can both notify and be read.
        BluetoothGattService service = new BluetoothGattService(BLEClient.UUID_SERVICE1, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(BLEClient.UUID_READ,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        // This is the standard Client Characteristic Configuration descriptor, through which
        // notifications on the read characteristic are switched on.
        read.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(BLEClient.UUID_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(read);
        // The service is registered before the connection change, so a service discovery started
        // on connecting can find it.
        shadowOf(gatt).addDiscoverableService(service);
        // Reports a successful connection through the app's GATT callback, which starts the
        // exchange.
        shadowOf(scale).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);

        // This is the frame the app must write: a 0xFE lead byte, the saved height 170 and the age
        // in the fifth and sixth bytes, and a last byte that is the XOR of the six bytes between
        // the first and the last. The zero byte adds nothing to that XOR.
        byte[] user = {(byte) 0xFE, 1, 1, 0, (byte) 170, (byte) age, 1, (byte) (1 ^ 1 ^ 170 ^ age ^ 1)};
        // getLatestWrittenBytes holds only the newest write, so the wait ends as soon as this
        // frame is the last one written.
        await("user parameters", () -> Arrays.equals(user, shadowOf(gatt).getLatestWrittenBytes()));
        // A longer reply is dropped whole, and the frame after it is read.
        read.setValue(new byte[20]);
        // The callback is invoked directly, as a notification from the scale would invoke it.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, read);
        // 70.0 kg, fat 25.0 %, bone 3.0 kg, muscle 40.0 %, visceral fat 5, water 55.0 %, 1500 kcal.
        read.setValue(new byte[]{(byte) 0xCF, 0, (byte) 0x9E, 0, 0x02, (byte) 0xBC, 0, (byte) 0xFA, 30, 1, (byte) 0x90, 5, 0x02, 0x26, 0x05, (byte) 0xDC});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, read);
        // Whole values show without a decimal, so 70.0 kg appears as 70.
        await("reading", () -> text(add, R.id.et_weight).equals("70"));
        assertEquals("25", text(add, R.id.et_tzbfb));
        // The expected 17.5, 28 and 38.5 are 70 kg times 25 %, 40 % and 55 %. The 24.2 is 70 /
        // 1.70², kept to one decimal, using the 170 cm saved above.
        assertEquals("17.5", text(add, R.id.et_tzf));
        assertEquals("28", text(add, R.id.et_ggj));
        assertEquals("55", text(add, R.id.et_xbwsf));
        assertEquals("38.5", text(add, R.id.et_sf));
        assertEquals("24.2", text(add, R.id.et_zl));
    }

    @Test
    public void formWithoutBleTakesAMeasurementByHandAndIgnoresACodeWithoutAScale() throws Exception {
        // Overrides the setup's feature flag for this test only, leaving the phone without
        // Bluetooth LE.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        MeasurementsAddActivity add = start(MeasurementsAddActivity.class, member());
        shadowOf(add).clickMenuItem(R.id.action_scan);
        // The scanned code's query carries no scale address. The form still accepts the weight
        // typed next and saves it.
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(CaptureActivity.ARG_RESULT, "http://scale.example/app?id=7"));
        ((EditText) add.findViewById(R.id.et_weight)).setText("66");
        add.findViewById(R.id.btn_save).performClick();
        await("saved", add::isFinishing);
    }

    @Test
    public void scanForAllDevicesHandsANamedDeviceToTheCaller() throws Exception {
        MeasurementsAddActivity add = start(MeasurementsAddActivity.class, member());
        List<BluetoothDevice> found = new ArrayList<>();
        // The callback only collects the devices it receives. The scan counts as running once a LE
        // callback is registered with the adapter.
        new ScanDevice(add, (device, type) -> found.add(device)).startConnect("");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        await("scan", () -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        BluetoothDevice scale = adapter.getRemoteDevice("C8:B2:1E:0A:1F:3D");
        // The device is given a name before the scan reports it. The list must then hold exactly
        // this one device.
        shadowOf(scale).setName("Scale");
        shadowOf(adapter).getLeScanCallbacks().iterator().next().onLeScan(scale, -60, new byte[0]);
        await("device handed on", () -> found.equals(Collections.singletonList(scale)));
        // This scan has no time limit; ended here, it leaves no timer to later tests.
        ((AppContext) add.getApplication()).getBleManager().scanLeDeviceStop();
    }

    @Test
    public void scaleOutOfRangeIsReported() throws Exception {
        scanScale();
        // Nothing answers; the scan gives up 10 s after it began.
        Thread.sleep(9000);
        // The sleep above covers most of the 10 s, so this await only needs to wait out the
        // remainder until the toast appears.
        await("out of range", () -> "在附近未搜索到设备请检查后再试".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void physicalHistoryShowsTheTestItemsAndResults() throws Exception {
        // The result array holds a single item with two results and their units, and the summary
        // is sent alongside it.
        call("action/coachjson/member.jsp", "setMemberTineng", "member_id", StubServer.BOUND_MEMBER, "result_array", "[{\"item_id\":\"2\",\"first_result\":\"4\",\"first_unit\":\"分\","
                + "\"second_result\":\"10\",\"second_unit\":\"秒\"}]", "summary", "耐力不错");
        PhysicalActivity history = start(PhysicalActivity.class, member());
        GridView grid = history.findViewById(R.id.gridView);
        // The one record fills eight rows: seven test items, then the summary under the 总建议 label
        // at row 7.
        await("results", () -> grid.getAdapter().getCount() == 8);
        assertEquals("总建议", ((TextView) ((LinearLayout) history.findViewById(R.id.ll_add_item)).getChildAt(7)).getText());
        // Only item 2 has a result, and it lands in cell 1, so cell 0 is empty. A result is shown
        // joined with its units, as 4分10秒.
        assertEquals("", cell(grid, 0));
        assertEquals("4分10秒", cell(grid, 1));
        assertEquals("耐力不错", cell(grid, 7));
    }

    @Test
    public void physicalTestRecordedShowsInTheHistory() throws Exception {
        PhysicalActivity history = start(PhysicalActivity.class, member());
        shadowOf(history).clickMenuItem(R.id.action_add);
        PhysicalAddActivity add = start(PhysicalAddActivity.class, shadowOf(history).getNextStartedActivity());
        RecyclerView list = add.findViewById(R.id.recycler_view);
        // Seven test items are listed, and each row opens its own kind of picker when tapped.
        await("test items", () -> list.getAdapter().getItemCount() == 7);
        choose(tap(list, 0), R.id.numberPicker, 25);
        choose(tap(list, 1), R.id.np_min, 4, R.id.np_sec, 30);
        // Four digit pickers, from thousands down to ones: 3, 2, 0 and 5 give 3205, shown as
        // 3205毫升 in cell 6.
        choose(tap(list, 6), R.id.np_four, 3, R.id.np_three, 2, R.id.np_two, 0, R.id.np_one, 5);
        assertEquals("4分30秒", ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.txt_value)).getText());

        // The first save has no summary yet, so a snackbar asks for one and the form stays open.
        shadowOf(add).clickMenuItem(R.id.action_save);
        await("summary asked for", () -> "请随便说点什么...".equals(snackbar(add)));
        assertFalse(add.isFinishing());
        ((EditText) add.findViewById(R.id.et_suggest)).setText("下周加强耐力");
        shadowOf(add).clickMenuItem(R.id.action_save);
        await("saved", add::isFinishing);
        GridView grid = history.findViewById(R.id.gridView);
        await("history refreshed", () -> grid.getAdapter().getCount() == 8);
        assertEquals("25个", cell(grid, 0));
        assertEquals("4分30秒", cell(grid, 1));
        assertEquals("30个/分钟", cell(grid, 2));
        assertEquals("3205毫升", cell(grid, 6));
        assertEquals("下周加强耐力", cell(grid, 7));
    }

    @Test
    public void scaleSettingsSavedComeBackAndCancelKeepsThem() throws Exception {
        SettingActivity settings = start(SettingActivity.class);
        settings.findViewById(id.btnAge).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 4 is May and the button later reads 1990-5-20.
        date.updateDate(1990, 4, 20);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settings.findViewById(id.btnType).performClick();
        // Picks row 2 of the type dialog. It reads back below as 婴儿秤, and the check after cancel
        // shows it is stored as 3.
        choose(2);
        settings.findViewById(id.btnAuto).performClick();
        choose(1);
        settings.findViewById(id.btnSave).performClick();

        // A fresh screen shows only what the save stored.
        SettingActivity again = start(SettingActivity.class);
        assertEquals("1990-5-20", text(again, id.btnAge));
        assertEquals("婴儿秤", text(again, id.btnType));
        assertEquals("否", text(again, id.btnAuto));
        // Confirming without tapping a row keeps the shown choice; an emptied number is refused.
        again.findViewById(id.btnType).performClick();
        confirm();
        again.findViewById(id.btnAuto).performClick();
        confirm();
        assertEquals("婴儿秤", text(again, id.btnType));
        assertEquals("否", text(again, id.btnAuto));
        ((EditText) again.findViewById(id.etNumber)).setText("");
        // With the number emptied, save shows a toast and keeps the screen open.
        again.findViewById(id.btnSave).performClick();
        assertEquals("请输入编号和身高", ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());
        ((EditText) again.findViewById(id.etNumber)).setText("7");
        again.findViewById(id.btnType).performClick();
        choose(0);
        // Cancel closes without storing anything: the number stays 1 and the type stays 3, despite
        // the 7 typed and row 0 chosen.
        again.findViewById(id.btnCancel).performClick();
        assertEquals(1, new SettingUtil(again).getNumber());
        assertEquals(3, new SettingUtil(again).getType());
    }

    /** Opens the form and hands it the scale's QR code, as the scanner does; the scan then starts. */
    private MeasurementsAddActivity scanScale() throws Exception {
        MeasurementsAddActivity add = start(MeasurementsAddActivity.class, member());
        shadowOf(add).clickMenuItem(R.id.action_scan);
        Intent scan = shadowOf(add).getNextStartedActivity();
        // The scan menu item must start the QR scanner. Its result is then delivered by hand
        // through receiveResult.
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(add).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra(CaptureActivity.ARG_RESULT, "http://scale.example/app?v=c8b21e0a1f3d;cf"));
        // The scan is under way once the adapter holds a LE scan callback. The out-of-range test
        // counts its 10 s from roughly here.
        await("scan", () -> !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        return add;
    }

    private static Intent member() {
        // Each screen here takes the member under test through the id extra.
        return new Intent().putExtra("id", StubServer.BOUND_MEMBER);
    }

    private static String cell(GridView grid, int position) {
        // getView with no view to reuse makes the adapter build the cell from scratch, so any
        // position can be read, not only the visible ones.
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.txt_value)).getText().toString();
    }

    /** Taps a row of the list with a finger, as its item touch listener expects; a picker opens. */
    private static Dialog tap(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // Finds the centre of the row. The row's bounds are relative to the list, which is what
        // the list's touch events expect.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Sends the up event at the same point, 50 ms after the down event, so the pair reads as a
        // short tap.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        return ShadowDialog.getLatestDialog();
    }

    /** Turns the pickers (id, value pairs) of the dialog and confirms. */
    private static void choose(Dialog dialog, int... idValues) {
        // idValues alternate a picker id and its value, so the array's length must be even. An odd
        // length fails on the last index.
        for (int i = 0; i < idValues.length; i += 2) {
            ((NumberPicker) dialog.findViewById(idValues[i])).setValue(idValues[i + 1]);
        }
        // AppCompat alert dialogs confirm through their positive button; any other dialog confirms
        // through its own tv_confirm view.
        View ok = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : dialog.findViewById(R.id.tv_confirm);
        ok.performClick();
        // Runs the work that the confirm posted to the main looper before the caller reads the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a row of the open single-choice dialog and confirms. */
    private static void choose(int row) {
        // The single-choice dialogs are framework AlertDialogs, and ShadowAlertDialog returns the
        // latest of these.
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(row);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
