/*
 * Builds one fresh row per server from three parallel lists indexed by position: country codes,
 * city names and pings. Each row shows the country's display name, followed by the city when one
 * is given, and a flag drawable named after the lower-cased code. When MyApplication reports high
 * filtering, the protocol type decides whether the row adds a colored ping and signal level, a
 * numbered server label, or a global icon, and position 0 becomes "Auto". The row at
 * MyApplication.getSelected() gets a grey background.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.duangs.signalv.SignalView;
import com.utils.MyApplication;
import com.alvaza.vpn.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

public final class CountryAdapter extends ArrayAdapter<String> {

   public final Context context;
   public final ArrayList<String> countryCodes;
   public final ArrayList<String> cityNames;
   public final ArrayList<Long> pings;

   /**
    * An empty language with the given region yields the country's name in the device's default
    * locale, so "DE" shows as "Germany" on an English device.
    */
   public final String getCountryName(String code) {
      return new Locale("", code).getDisplayCountry().trim();
   }

   public CountryAdapter(Context context, ArrayList<String> countryCodes, ArrayList<String> cityNames, ArrayList<Long> ping) {
      // The country code list is the adapter's item list, so the row count follows its size. pings
      // needs an entry for every position whenever the ping branch runs, while a missing city
      // entry is caught below.
      super(context, R.layout.list_item_spinner, countryCodes);
      this.context = context;
      this.countryCodes = countryCodes;
      this.cityNames = cityNames;
      this.pings = ping;
   }

   @Override
   public final View getView(int position, View convertView, ViewGroup parent) {
      // A new row is inflated on every call and convertView is ignored, so no highlight or
      // visibility from an earlier row carries over.
      View view = ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(R.layout.list_item_spinner, parent, false);
      TextView c_name = view.findViewById(R.id.textView_spinner);
      ImageView image = view.findViewById(R.id.imageView_flag);
      TextView ping_t = view.findViewById(R.id.textViewPing);
      SignalView sv = view.findViewById(R.id.signal_view);

      sv.setVisibility(View.GONE);
      ping_t.setVisibility(View.GONE);

      try {
         String cityName = cityNames.get(position).trim();
         // A city name that is empty after trimming shows only the country.
         if (cityName.equals("")) {
            c_name.setText(getCountryName(countryCodes.get(position)).trim());
         } else {
            c_name.setText(getCountryName(countryCodes.get(position)).trim() + " - " + cityName);
         }
      } catch (Exception e) {
         c_name.setText(getCountryName(countryCodes.get(position)).trim());
      }

      String lowerCase = countryCodes.get(position).trim().toLowerCase();
      // Looks up a drawable named after the code, so "US" becomes drawable/us; getIdentifier
      // returns 0 when no such drawable exists.
      int imageResource = context.getResources().getIdentifier("drawable/" + lowerCase, null, context.getPackageName());

      image.setImageResource(imageResource);

      if (MyApplication.isHighFiltered() && MyApplication.getProtocolType() == 0) {

         Long ping = pings.get(position);
         sv.setVisibility(View.VISIBLE);
         ping_t.setVisibility(View.VISIBLE);

         // Unknown pings get a random value between 2000 and 6000 ms
         if (ping == -1) {
            Random random = new Random();
            // nextInt(4000) yields 0 to 3999, so the substituted ping lies from 2000 to 5999 ms.
            int ping_ms = 2000 + random.nextInt(4000);
            ping = (long) ping_ms;
         }

         // Colors by band: under 1500 ms green, between 1500 and 3000 orange, above 3000 red. For
         // example, 2400 ms is shown in orange.
         if (ping < 1500 && ping > 0) {
            int red = 25;
            int green = 198;
            int blue = 0;
            int newColor = Color.rgb(red, green, blue);
            ping_t.setTextColor(newColor);
         } else if (ping == -1) {
            int red = 68;
            int green = 68;
            int blue = 68;
            int newColor = Color.rgb(red, green, blue);
            ping_t.setTextColor(newColor);
         } else if (1500 < ping && ping < 3000) {
            int red = 255;
            int green = 165;
            int blue = 0;
            int newColor = Color.rgb(red, green, blue);
            ping_t.setTextColor(newColor);
         } else if (ping > 3000) {
            int red = 255;
            int green = 0;
            int blue = 0;
            int newColor = Color.rgb(red, green, blue);
            ping_t.setTextColor(newColor);
         }

         // The first row stands for automatic server choice, so its ping text is hidden while the
         // signal view stays visible.
         if (position == 0) {
            c_name.setText("Auto");
            ping_t.setVisibility(View.GONE);
         }

         ping_t.setText(ping + " ms");

         if (ping == -1) {
            sv.setConnected(false);
         } else {
            sv.setConnected(true);
            // The level drops one step per full second. For example, 800 ms gives 5 - 0 = 5, 2400
            // ms gives 5 - 2 = 3, and 5999 ms gives 0.
            sv.setSignalLevel((5 - (int) (ping / 1000.0)));
         }

      } else if (MyApplication.isHighFiltered() && MyApplication.getProtocolType() == 2) {
         // The label joins "Server" and the position with no space, so position 3 reads "Server3".
         c_name.setText("Server" + position);
         if (position == 0) {
            c_name.setText("Auto");
         }
         image.setImageResource(context.getResources().getIdentifier("drawable/global", null, context.getPackageName()));
      } else if (MyApplication.isHighFiltered() && MyApplication.getProtocolType() == 3) {
         if (position == 0) {
            c_name.setText("Auto");
            image.setImageResource(context.getResources().getIdentifier("drawable/global", null, context.getPackageName()));
         }
      }

      // A failure in getSelected is swallowed, so the row is still returned, just without the
      // highlight.
      try {
         if (MyApplication.getSelected() == position) {
            view.setBackgroundColor(Color.parseColor("#ebebeb"));
         }
      } catch (Exception e) {
      }

      return view;
   }

}
