/*
 * Backs an ExpandableListView: group titles come from a list, and child names come from a map
 * keyed by those titles. Each child row shows its name, a ping read from preferences under
 * "selected_ping" plus the child position, and a signal level derived from that ping. The first
 * child in every group is drawn as "Auto search" instead. Tapping a child row stores its position
 * as "selected2", shows its name in a toast and finishes the hosting activity, so the context must
 * be an Activity. A group row is highlighted when its position matches MyApplication's selected
 * index.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.alvaza.vpn.R;
import com.duangs.signalv.SignalView;
import com.utils.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class CountryExpandableAdapter extends BaseExpandableListAdapter {
	public final Context context;
	public final HashMap<String, List<String>> children;
	public final List<String> groups;

	public CountryExpandableAdapter(Context context, ArrayList<String> groups, HashMap<String, List<String>> children) {
		this.context = context;
		this.groups = groups;
		this.children = children;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Throws a NullPointerException if the map has no entry for the group's title.
		return this.children.get(this.groups.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// childPosition is final so the click listener below can capture it.
		final String name = (String) getChild(groupPosition, childPosition);
		if (convertView == null) {
			convertView = ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(R.layout.list_global_items, null);
		}

		// A new listener is set on every bind, replacing any listener from a recycled row, so the
		// stored position always matches the row now shown.
		convertView.findViewById(R.id.listFlagRow).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only the child position is stored, not the group, so the same position in
				// different groups writes the same value; commit writes synchronously before the
				// activity finishes.
				PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("selected2", childPosition).commit();
				Toast.makeText(context, name, Toast.LENGTH_SHORT).show();
				((android.app.Activity) context).finish();
			}
		});
		TextView nameText = convertView.findViewById(R.id.expandedListItems);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		// -1 marks a server with no recorded ping.
		Long ping = prefs.getLong("selected_ping" + childPosition, -1L);
		TextView pingText = convertView.findViewById(R.id.expandedListPing);
		pingText.setText(ping + " ms");
		nameText.setText(name);
		SignalView signalView = convertView.findViewById(R.id.signal);
		if (ping == -1) {
			signalView.setConnected(false);
		} else {
			signalView.setConnected(true);
			// Each full second of ping lowers the level by one: 250 ms gives 5 - 0 = 5, 2400 ms
			// gives 5 - 2 = 3, 5000 ms gives 0, and longer pings go negative.
			signalView.setSignalLevel(5 - ((int) (ping / 1000.0)));
		}
		// Position 0 overrides whatever the ping lookup set, so that row always shows full signal
		// and the "Auto search" text.
		if (childPosition == 0) {
			signalView.setConnected(true);
			signalView.setSignalLevel(5);
			pingText.setText("Auto search");
		}
		try {
			if (prefs.getInt("selected2", 0) == childPosition) {
			}
		} catch (Exception e) {
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return this.children.get(this.groups.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		String group = (String) getGroup(groupPosition);
		if (convertView == null) {
			convertView = ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(R.layout.list_global_group, null);
		}
		TextView titleText = convertView.findViewById(R.id.listTitle);
		titleText.setTypeface(null, Typeface.BOLD);
		titleText.setText(group);
		try {
			if (MyApplication.instance.getSelected() == groupPosition) {
				// The else branch resets the background because convertView may be a recycled row
				// that was highlighted before.
				convertView.setBackgroundColor(Color.parseColor("#cbcbcb"));
			} else {
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
		} catch (Exception e) {
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children report as not selectable; selection is handled by the click listener on
		// listFlagRow instead.
		return false;
	}
}
