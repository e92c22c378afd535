/*
 * Shows numbered packages in an expandable list, each with the same server entries, and records
 * which package the user taps. The package count comes from the application singleton and the
 * server count from the "config_count" preference, so onCreate rebuilds both lists each time. The
 * stored selection is kept in range before its group is expanded. A group click stores the new
 * selection, zeroes "selected2" when the package changes, reruns ServerConfigInitializer and shows
 * the package name.
 */
package com.valtavo;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.alvaza.vpn.R;
import com.utils.MyApplication;

import app.ui.CountryExpandableAdapter;
import app.ui.ServerConfigInitializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PackageListActivity extends AppCompatActivity {
    public ExpandableListView packageListView;
    public HashMap<String, List<String>> packageServers;
    public ArrayList packageNames;
    public CountryExpandableAdapter adapter;
    public PackageListActivity instance;
    public SharedPreferences prefs;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The fields belong to this activity, so nothing keeps it once it is destroyed.
        instance = this;

        setContentView(R.layout.activity_global);
        packageListView = findViewById(R.id.expandableListView);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int selected = MyApplication.instance.getSelected();

        // A stored selection at or past packageCount, such as 3 when the count is 2, is reset to 0
        // so that expandGroup gets a group that exists.
        if (selected >= MyApplication.instance.packageCount) {
            MyApplication.instance.setSelected(0);
        }
        // Read again, the selection may have been reset above
        int expandedGroup = MyApplication.instance.getSelected();

        HashMap<String, List<String>> serverMap = new HashMap();
        packageNames = new ArrayList();

        // With packageCount 2 and config_count 3, "Package 1" maps to Auto1, Server 1, Server 2
        // and Server 3, and "Package 2" maps to Auto2 and the same three servers; packageNames
        // keeps the keys in order, since the HashMap keeps none.
        for (int i = 0; i < MyApplication.instance.packageCount; i++) {
            List<String> servers = new ArrayList();

            servers.add("Auto" + (i + 1));

            // A missing count reads as 0, leaving only the Auto entry in each group.
            int config_count = PreferenceManager.getDefaultSharedPreferences(MyApplication.instance).getInt("config_count", 0);

            for (int j = 0; j < config_count; j++) {
                servers.add("Server " + (j + 1));
            }

            serverMap.put("Package " + (i + 1), servers);
            packageNames.add("Package " + (i + 1));
        }

        packageServers = serverMap;
        adapter = new CountryExpandableAdapter(this, packageNames, packageServers);
        packageListView.setAdapter(adapter);
        packageListView.expandGroup(expandedGroup);

        adapter.notifyDataSetChanged();

        packageListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public final boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
                int previous = prefs.getInt("selected", 0);
                MyApplication.instance.setSelected(groupPosition);
                // Switching to another package resets the chosen server
                if (previous != groupPosition) {
                    // commit() writes synchronously, so the reset server index is stored before
                    // the server lists below are fetched.
                    prefs.edit().putInt("selected2", 0).commit();
                }
                new ServerConfigInitializer(PackageListActivity.this).initDefaults();
                Toast.makeText(PackageListActivity.this, (CharSequence) packageNames.get(groupPosition), Toast.LENGTH_SHORT).show();
                // Returning true marks the click as handled, so the list does not expand or
                // collapse the group on its own.
                return true;
            }
        });

        // The server lists are fetched on every creation of this screen, not only on a click.
        new ServerConfigInitializer(this).initDefaults();
    }
}
