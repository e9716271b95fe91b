/*
 * Backs a list view of scanned BLE devices, with one row per ScannedDevice showing its name, its
 * colon-stripped MAC and its RSSI. update adds a device only when its address is new, reorders the
 * list by signal strength and asks the view to redraw. getView draws each row and highlights the
 * one whose address matches the public mDevice field, so callers that change mDevice must refresh
 * the adapter before the highlight moves.
 */
package quarero.redo.ble.readwrite2;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import quarero.redo.ble.util.ScannedDevice;

public class DeviceAdapter extends ArrayAdapter<ScannedDevice> {

	private LayoutInflater mInflater;
	private int mResId;
	public List<ScannedDevice> mList;
	public BluetoothDevice mDevice;

	private static final String PREFIX_RSSI = "RSSI:";

	public DeviceAdapter(Context context, int resource,
			List<ScannedDevice> objects) {
		super(context, resource, objects);

		mResId = resource;
		mList = objects;

		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ScannedDevice item = getItem(position);

		View view;
		if (convertView != null) {
			view = convertView;
		} else {
			view = mInflater.inflate(mResId, null);
		}

		TextView tDeviceName = (TextView) view.findViewById(R.id.device_name);

		// Rows are recycled, so both branches set text and colour; otherwise a reused red row
		// would keep its colour.
		if (mDevice != null
				&& mDevice.getAddress().equals(item.getDevice().getAddress())) {
			tDeviceName.setText(item.getDisplayName() + "(已连接)");
			tDeviceName.setTextColor(Color.RED);
		} else {
			tDeviceName.setText(item.getDisplayName());
			tDeviceName.setTextColor(Color.BLACK);
		}

		TextView tDeviceAddress = (TextView) view
				.findViewById(R.id.device_address);

		String deviceMac=item.getDevice().getAddress();
		// For example "AA:BB:CC:DD:EE:FF" is shown as "mac:AABBCCDDEEFF".
		deviceMac=deviceMac.replace(":","");
		tDeviceAddress.setText("mac:"+deviceMac);

		TextView tDeviceRssi = (TextView) view.findViewById(R.id.device_rssi);
		tDeviceRssi.setText(PREFIX_RSSI + Integer.toString(item.getRssi()));
		return view;
	}

	/**
	 * Devices are matched by address alone, so a repeat sighting keeps the stored RSSI and only
	 * triggers a redraw. A null device or address is ignored.
	 */
	public void update(BluetoothDevice device, int rssi, byte[] scanRecord) {

		if (device == null || device.getAddress() == null) {
			return;
		}
		boolean isListed = false;
		// 重复项をチェックする
		for (ScannedDevice item : mList) {
			if (device.getAddress().equals(item.getDevice().getAddress())) {
				isListed = true;
				break;
			}
		}
		if (isListed == false) {
			mList.add(new ScannedDevice(device, rssi));
			// rebuild the list ordered by RSSI, strongest first
			List<ScannedDevice> list = new ArrayList<ScannedDevice>();
			for (int i = 0; i < mList.size(); i++) {
				boolean isFind = false;
				ScannedDevice item1 = mList.get(i);
				for (int j = 0; j < list.size(); j++) {
					ScannedDevice item2 = list.get(j);
					// Insertion sort: each item goes before the first entry with a strictly weaker
					// RSSI, so equal values keep their order; RSSIs -60, -40, -70 become -40, -60,
					// -70.
					if (item1.getRssi() > item2.getRssi()) {
						list.add(j, item1);
						isFind = true;
						break;
					}
				}
				if (isFind == false) {
					list.add(item1);
				}
			}
			// mList is the list given to the superclass, so it is cleared and refilled in place
			// and getItem sees the new order.
			mList.clear();
			mList.addAll(list);
		}
		notifyDataSetChanged();
	}
}
