/*
 * Backs a list view of Bluetooth clients. Callers fill or prune the list through addDevice,
 * removeDevice and the state-based clear methods, and getView renders each client's name, address
 * and state into a recycled row. Each row has one button, shown or hidden by the client's state,
 * and a tap on it reports a connect or disconnect request to the registered OnDeviceClickListener.
 * The adapter makes no notify calls itself, so a change to the list shows only after the caller
 * notifies the view.
 */
package com.sz.easyway.ewaylink;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sz.easyway.blutoothlibrary.BluetoothClient;

import java.util.ArrayList;

public class DeviceAdapter extends BaseAdapter {

	/**
	 * When true, clients that are neither connecting nor connected get a connect button; otherwise
	 * their button is hidden.
	 */
	private boolean isBoundedAdapter = false;
	private Context context;
	private ArrayList<BluetoothClient> bleDeviceList;

	public DeviceAdapter(Context context) {
		this.context = context;
		bleDeviceList = new ArrayList<>();
	}

	public void setBoundedAdapter() {
		isBoundedAdapter = true;
	}

	/**
	 * Keeps the given list itself rather than a copy, so later add and remove calls also change
	 * the caller's list.
	 */
	public void setBleDeviceList(ArrayList<BluetoothClient> bleDeviceList) {
		this.bleDeviceList = bleDeviceList;
	}

	public void addDevice(BluetoothClient bleDevice) {
		// Drops every equal entry first, so a client reported again appears once and moves to the
		// end of the list.
		removeDevice(bleDevice);
		bleDeviceList.add(bleDevice);
	}

	public void removeDevice(BluetoothClient bleDevice) {
		for (int i = 0; i < bleDeviceList.size(); i++) {
			BluetoothClient device = bleDeviceList.get(i);
			// Matching uses equals, so BluetoothClient's equality decides which entries count as
			// the same client.
			if (bleDevice.equals(device)) {
				bleDeviceList.remove(i);
				// Steps back after a removal because the next element shifts into index i; for [A,
				// B, B] removing B, index 1 is removed, index 1 is checked again, and the second B
				// goes too.
				i--;
			}
		}
	}

	// state 3 means connected
	public void clearConnectedDevice() {
		// Removes every connected client and keeps the rest; clearScanDevice below keeps exactly
		// the opposite set.
		for (int i = 0; i < bleDeviceList.size(); i++) {
			BluetoothClient device = bleDeviceList.get(i);
			if (device.getState() == BluetoothClient.STATE_CONNECTED) {
				bleDeviceList.remove(i);
				i--;
			}
		}
	}

	public void clearScanDevice() {
		for (int i = 0; i < bleDeviceList.size(); i++) {
			BluetoothClient device = bleDeviceList.get(i);
			if (device.getState() != BluetoothClient.STATE_CONNECTED) {
				bleDeviceList.remove(i);
				i--;
			}
		}
	}

	public void clear() {
		bleDeviceList.clear();
	}

	@Override
	public int getCount() {
		return bleDeviceList.size();
	}

	@Override
	public BluetoothClient getItem(int position) {
		// Returns null past the end instead of throwing; getView then leaves the row's text as it
		// was.
		return position >= bleDeviceList.size() ? null : bleDeviceList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView != null) {
			// A recycled row already carries its ViewHolder as its tag, so the findViewById
			// lookups run only when a row is first inflated.
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = View.inflate(context, R.layout.adapter_device, null);
			holder = new ViewHolder();
			convertView.setTag(holder);
			holder.txt_name = (TextView) convertView.findViewById(R.id.txt_name);
			holder.txt_mac = (TextView) convertView.findViewById(R.id.txt_mac);
			holder.txt_state = (TextView) convertView.findViewById(R.id.tv_state);
			holder.layout_connected = (LinearLayout) convertView.findViewById(R.id.layout_connected);
			holder.btn_disconnect_connect_unbound = (Button) convertView.findViewById(R.id.btn_disconnect);
		}
		final BluetoothClient bluetoothClient = getItem(position);
		if (bluetoothClient != null) {
			String name = bluetoothClient.getName();
			String mac = bluetoothClient.getAddress();
			holder.txt_name.setText(name);
			holder.txt_mac.setText(mac);
			// 1 and 2: connecting, 3: connected
			switch (bluetoothClient.getState()) {
				case BluetoothClient.STATE_LISTEN:
				case BluetoothClient.STATE_CONNECTING:
					holder.txt_state.setText(R.string.title_connecting);
					holder.btn_disconnect_connect_unbound.setVisibility(View.GONE);
					break;
				case BluetoothClient.STATE_CONNECTED:
					holder.btn_disconnect_connect_unbound.setText(R.string.bt_disp_disconnect);
					holder.btn_disconnect_connect_unbound.setVisibility(View.VISIBLE);
					holder.txt_state.setText(R.string.bt_disp_connected);
					break;

				default:
					// Any other state counts as idle: only a bounded adapter offers connect, and
					// the state text is cleared so a recycled row shows no stale state.
					if (isBoundedAdapter) {
						holder.btn_disconnect_connect_unbound.setText(R.string.bt_disp_state_connect);
						holder.btn_disconnect_connect_unbound.setVisibility(View.VISIBLE);
						holder.txt_state.setText("");
					} else {
						holder.btn_disconnect_connect_unbound.setVisibility(View.GONE);
						holder.txt_state.setText("");
					}

					break;
			}
		}

		// A new listener is set on every bind so a recycled button acts on this row's client; the
		// state is read again at click time, so the click follows the client's current state
		// rather than the state when the row was drawn.
		holder.btn_disconnect_connect_unbound.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (mListener != null) {
					switch (bluetoothClient.getState()) {
						case BluetoothClient.STATE_LISTEN:
						case BluetoothClient.STATE_CONNECTING:
							break;
						case BluetoothClient.STATE_CONNECTED:
							mListener.onDisConnect(bluetoothClient);
							break;
						default:
							if (isBoundedAdapter) {
								mListener.onConnect(bluetoothClient);
							}
							break;
					}
				}
			}
		});

		return convertView;
	}

	/**
	 * Holds the row's views so rebinding a recycled row needs no lookups.
	 */
	class ViewHolder {
		TextView txt_name, txt_mac, txt_state;
		LinearLayout layout_connected;
		Button btn_disconnect_connect_unbound;
	}

	public void setOnDeviceClickListener(OnDeviceClickListener listener) {
		mListener = listener;
	}

	private OnDeviceClickListener mListener;

	public interface OnDeviceClickListener {
		void onConnect(BluetoothClient bleDevice);

		void onDisConnect(BluetoothClient bleDevice);
	}
}
