/*
 * Lists servers from default SharedPreferences. The count is stored under config_count and each
 * entry under indexed keys (flag0, city0, ping0, and so on). Tapping a row stores its index as the
 * selection in MyApplication and closes the screen. After a short delay the list scrolls to the
 * current selection. In filtered mode, the refresh menu item starts a SpeedTestTask for protocol 0
 * or a ServerRefreshTask for protocol 2.
 */
package com.valtavo;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import app.ui.CountryAdapter;
import app.ui.ServerRefreshTask;
import app.ui.SpeedTestTask;

import com.alvaza.vpn.R;
import com.utils.MyApplication;

import java.util.ArrayList;

public class CountryActivity extends AppCompatActivity{

    /**
     * Set in onCreate to the latest created instance and never cleared here.
     */
    public static CountryActivity instance;
    public SharedPreferences prefs;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        setContentView(R.layout.activity_country);

        // In filtered mode with protocol 0, the list length is forced to packageCount.
        if(MyApplication.instance.isHighFiltered() && MyApplication.instance.getProtocolType()==0) {
            // Written before loadCountries runs, so the count it reads below is this value.
            prefs.edit().putInt("config_count", MyApplication.instance.packageCount).commit();
        }

        loadCountries();

    }

    public final void loadCountries(){

        // Re-fetched so the method also works when called on its own, outside onCreate.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        ArrayList<String> country = new ArrayList<>();
        ArrayList<String> city=new ArrayList<>();
        ArrayList<Long> ping=new ArrayList<>();

        // With no stored count, 20 rows are built; a stored 0 gives an empty list.
        int count = prefs.getInt("config_count", 20);
        for (int i = 0; i < count; i++) {
            // Missing entries fall back to "us" for the flag and "" for the city, both lowercased.
            country.add(prefs.getString("flag" + i, "us").toLowerCase());
            city.add(prefs.getString("city" + i,"").toLowerCase());

            if(MyApplication.instance.isHighFiltered() && MyApplication.instance.getProtocolType()==0) {
                // Pings are only collected in filtered protocol 0 mode; otherwise the adapter gets
                // an empty ping list.
                ping.add(prefs.getLong("ping" + i, -1));
            }
        }

        ListView listView = findViewById(R.id.listView);
        CountryAdapter adapter = new CountryAdapter(this, country, city, ping);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position equals the index i used in the preference keys above.
                MyApplication.instance.setSelected(position);
                finish();
            }
        });

        // The Handler uses this thread's looper, so the scroll runs about 100 ms after this method
        // returns, not during it.
        new Handler().postDelayed(new ScrollRunnable(listView), 100);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_country, menu);

        // The first menu item starts hidden.
        menu.getItem(0).setVisible(false);

        if(MyApplication.instance.isHighFiltered() && (MyApplication.instance.getProtocolType()==0 || MyApplication.instance.getProtocolType()==2)){
            menu.getItem(0).setVisible(true);
        }
        menu.getItem(0).setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_cancel) {
            // There is no return here, so control still reaches the refresh check and the call to
            // super.
            finish();
        }

        if (id == R.id.action_refresh) {

            if (MyApplication.instance.isHighFiltered() && MyApplication.instance.getProtocolType() == 0) {

                SpeedTestTask task = new SpeedTestTask(CountryActivity.this);
                task.execute("");
                // This is called right after execute() returns, not after the speed test ends.
                MyApplication.mainActivity.updateServerInfo();

            } else {
                if (MyApplication.instance.isHighFiltered() && MyApplication.instance.getProtocolType() == 2) {
                    ServerRefreshTask task = new ServerRefreshTask(CountryActivity.this);
                    // Reset before execute(), so the new task's background work never sees an
                    // earlier cancel.
                    ServerRefreshTask.cancelled = false;
                    task.execute("");
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

}
