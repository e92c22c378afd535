/*
 * Builds a package-and-server list for choosing a package and shares it through static fields.
 * onCreate clamps the stored selection and creates one group per package, each holding an "Auto"
 * entry and one entry per stored config count. It then binds the groups to an expandable list with
 * the selected group opened. Tapping a group stores it as selected and reruns the server config
 * initializer.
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

public class GlobalActivity extends AppCompatActivity {

    /**
     * Public static and assigned on every onCreate, so it refers to the most recently created
     * instance.
     */
    public static GlobalActivity instance;
    public static HashMap<String,List<String>> serverMap;
    public static ExpandableListView expandableListView;
    public static ArrayList packageNames;

    public SharedPreferences preferences;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_global);
        expandableListView = findViewById(R.id.expandableListView);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Reset the selection when it no longer points at an existing package
        if(MyApplication.getSelected() >= MyApplication.instance.packageCount){
            MyApplication.setSelected(0);
        }

        final int selected = MyApplication.getSelected();

        HashMap<String, List<String>> map = new HashMap<>();
        packageNames = new ArrayList<String>();

        // Every package gets a list of the same length; for example, packageCount 2 and
        // config_count 3 give "Package 1" with Auto1 and Server 1–3, and "Package 2" with Auto2
        // and Server 1–3.
        for(int i=0;i<MyApplication.instance.packageCount;i++){
            ArrayList<String> servers = new ArrayList<String>();
            servers.add("Auto"+ (i+1));
            int configCount = PreferenceManager.getDefaultSharedPreferences(MyApplication.instance).getInt("config_count",0);
            for (int k=0;k<configCount;k++){
                servers.add("Server " + (k+1));
            }
            map.put("Package " + (i+1),servers);
            packageNames.add("Package " + (i+1));
        }
        GlobalActivity.serverMap=map;
        CountryExpandableAdapter adapter = new CountryExpandableAdapter(this,packageNames,serverMap);
        expandableListView.setAdapter(adapter);
        // expandGroup is only safe because selected was clamped below packageCount above; an
        // out-of-range index would not match any package group.
        expandableListView.expandGroup(selected);
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
                // The stored "selected" value is read before setSelected runs so that a change of
                // package can be detected, and "selected2" is reset to 0 only in that case.
                int selectedPackage = preferences.getInt("selected",0);
                MyApplication.setSelected(groupPosition);
                if(selectedPackage != groupPosition)    preferences.edit().putInt("selected2",0).commit();
                ServerConfigInitializer initializer = new ServerConfigInitializer(GlobalActivity.this);
                initializer.initDefaults();
                Toast.makeText(GlobalActivity.this,(CharSequence) packageNames.get(groupPosition),Toast.LENGTH_SHORT).show();
                // Returning true marks the click as handled, so the list does not expand or
                // collapse the tapped group itself.
                return true;
            }
        });
        // Runs the initializer once when the screen opens, in addition to the run after each group
        // tap.
        ServerConfigInitializer initializer = new ServerConfigInitializer(GlobalActivity.this);
        initializer.initDefaults();
    }
}
