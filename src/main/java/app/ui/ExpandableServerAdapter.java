/*
 * Supplies an expandable list whose group titles come from groups and whose children are looked up
 * in children by group title. Group rows reuse convertView and are highlighted when their position
 * matches the server manager's selected server. Child rows show a cached ping read from default
 * shared preferences, with a signal level derived from it. Tapping a child stores its position
 * under "selected2", shows its text in a toast, and finishes GlobalActivity.instance.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.duangs.signalv.SignalView;
import com.utils.MyApplication;
import com.valtavo.GlobalActivity;
import com.valtavo.R;

import java.util.HashMap;
import java.util.List;

public final class ExpandableServerAdapter extends BaseExpandableListAdapter {

   public Context context;
   public HashMap<String, List<String>> children;
   public List<String> groups;

   @Override
   public final boolean isChildSelectable(int groupPosition, int childPosition) {
      return false;
   }

   @Override
   public final boolean hasStableIds() {
      return false;
   }

   @Override
   public final Object getChild(int groupPosition, int childPosition) {
      // Every group title needs a key in children; a missing key makes get return null, and the
      // chained get then throws.
      return this.children.get(this.groups.get(groupPosition)).get(childPosition);
   }

   @Override
   public final long getChildId(int groupPosition, int childPosition) {
      // IDs are plain positions, matching hasStableIds returning false.
      return childPosition;
   }

   @Override
   public final Object getGroup(int groupPosition) {
      return this.groups.get(groupPosition);
   }

   @Override
   public final int getGroupCount() {
      return this.groups.size();
   }

   @Override
   public final long getGroupId(int groupPosition) {
      return groupPosition;
   }

   @Override
   public final int getChildrenCount(int groupPosition) {
      return this.children.get(this.groups.get(groupPosition)).size();
   }

   public ExpandableServerAdapter(Context context, List<String> list, HashMap<String, List<String>> hashMap) {
      this.context = context;
      this.groups = list;
      this.children = hashMap;
   }

   @Override
   public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
      String str = (String) getGroup(groupPosition);
      if (convertView == null) {
         convertView = ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(R.layout.list_item_group, null);
      }
      TextView textView = convertView.findViewById(R.id.title_group);
      textView.setTypeface(null, Typeface.BOLD);
      textView.setText(str);

      try {
         // Highlights the selected group and clears the highlight a recycled view may carry;
         // errors are ignored.
         if (MyApplication.serverManager.getSelectedServer() == groupPosition) {
            convertView.setBackgroundColor(Color.parseColor("#cbcbcb"));
         } else {
            convertView.setBackgroundColor(Color.TRANSPARENT);
         }
      } catch (Exception e) {
      }

      return convertView;
   }

   @Override
   public final View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

      String str = (String) getChild(groupPosition, childPosition);
      if (convertView == null) {
         convertView = ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(R.layout.list_item, null);
      }

      RelativeLayout base = convertView.findViewById(R.id.layout_child_list);
      // A new listener is attached each time a row is bound, so a recycled view always carries the
      // current child's position and text.
      base.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View v) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // commit writes synchronously, so the choice is stored before GlobalActivity finishes.
            prefs.edit().putInt("selected2", childPosition).commit();
            Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
            GlobalActivity.instance.finish();
         }
      });

      TextView ping_c = convertView.findViewById(R.id.ping_child);
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      // The ping for child N is stored under "selected_ping" plus N, for example "selected_ping2";
      // -1 is returned when nothing is stored.
      Long ping_1 = prefs.getLong("selected_ping" + String.valueOf(childPosition), -1);
      TextView location = convertView.findViewById(R.id.location_child);

      // Cleared first so that a recycled view does not keep the "Auto search" label from child 0.
      location.setText("");
      ping_c.setText(ping_1 + " ms");

      SignalView sv = convertView.findViewById(R.id.signal_view);

      if (ping_1 == -1) {
         sv.setConnected(false);
      } else {
         sv.setConnected(true);
         // One level is lost per full second, so 1500 ms gives 5 - 1 = 4.
         sv.setSignalLevel((5 - (int) (ping_1 / 1000.0)));
      }

      // Child 0 is the automatic choice. It always shows full signal and "Auto search", overriding
      // the ping-based level, though its ping text still shows the stored value.
      if (childPosition == 0) {
         sv.setConnected(true);
         sv.setSignalLevel(5);
         location.setText("Auto search");
      }

      try {
         prefs.getInt("selected2", 0);
      } catch (Exception e) {
      }

      return convertView;
   }
}
