/*
 * Renders each server row from two parallel lists: a country code picks the flag drawable and the
 * display name, and a label adds an optional suffix. When MyApplication reports high filtering
 * with protocol type 0 or 3, rows drop the country and show a global flag with "Package N". The
 * row at MyApplication's selected index gets a light grey background.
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

import com.alvaza.vpn.R;
import com.duangs.signalv.SignalView;
import com.utils.MyApplication;

import java.util.ArrayList;
import java.util.Locale;

public final class CountryListAdapter extends ArrayAdapter<String> {
	public final ArrayList<String> countryCodes;
	public final Context context;
	public final ArrayList<String> labels;

	public CountryListAdapter(Context context, ArrayList<String> countryCodes, ArrayList<String> labels) {
		super(context, R.layout.country_list_item, countryCodes);
		this.context = context;
		this.countryCodes = countryCodes;
		this.labels = labels;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String rowText;
		String globalFlagName;
		// A code such as "DE " becomes the resource name "drawable/de", which getIdentifier
		// resolves against this app's package.
		String flagName = String.format("drawable/%s", this.countryCodes.get(position).trim().toLowerCase());
		// A fresh view is inflated on every call and convertView is ignored, so the highlight
		// below never needs resetting.
		View inflate = ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(R.layout.country_list_item, parent, false);
		TextView textView = inflate.findViewById(R.id.txtViewCountryName);
		ImageView imageView = inflate.findViewById(R.id.imgViewFlag);
		TextView textView2 = inflate.findViewById(R.id.txtPing);
		SignalView signalView = inflate.findViewById(R.id.signal);
		signalView.setVisibility(View.GONE);
		textView2.setVisibility(View.GONE);
		if (MyApplication.instance.isHighFiltered() && (MyApplication.instance.getProtocolType() == 0 || MyApplication.instance.getProtocolType() == 3)) {
			globalFlagName = String.format("drawable/%s", "global");
			signalView.setVisibility(View.GONE);
			textView2.setVisibility(View.GONE);
			// position is zero-based, so the first row reads "Package 1".
			textView.setText("Package " +(position + 1));
			imageView.setImageResource(this.context.getResources().getIdentifier(globalFlagName, null, this.context.getPackageName()));

		} else {
			try {
				// labels must be at least as long as countryCodes; an out-of-range index or a null
				// label falls to the catch, which shows the country name alone.
				if (this.labels.get(position).trim().equals("")) {
					// A Locale with an empty language and the code as its region yields the
					// country's name in the device's language.
					rowText = new Locale("", this.countryCodes.get(position)).getDisplayCountry().trim().trim();
				} else {
					rowText = new Locale("", this.countryCodes.get(position)).getDisplayCountry().trim().trim() + " - " + this.labels.get(position).trim();
				}
				textView.setText(rowText);
			} catch (Exception e) {
				textView.setText(new Locale("", this.countryCodes.get(position)).getDisplayCountry().trim().trim());
			}
			imageView.setImageResource(this.context.getResources().getIdentifier(flagName, null, this.context.getPackageName()));
		}
		try {
			if (MyApplication.instance.getSelected() == position) {
				inflate.setBackgroundColor(Color.parseColor("#ebebeb"));
			}
		} catch (Exception e) {}
		return inflate;
	}
}
