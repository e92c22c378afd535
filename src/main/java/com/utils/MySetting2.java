/*
 * Refreshes the app's ad and server settings in the background from a Base64-encoded JSON payload
 * kept in the default preferences. doInBackground decodes the payload and copies ad identifiers
 * into preferences through checkAdConfig and checkJson. It stores the decoded "ad_content" and a
 * language list, and may set "isHighFiltered". loadConfig then fills the server list from a source
 * chosen by that flag and the protocol type. Finally the stored ad content is parsed again to copy
 * version settings and to rebuild the myBanner and myInterstitial tables.
 */
package com.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Base64;

import app.config.AdConfigDefaults;
import app.config.AdLoader;
import app.config.PromoHelper;
import app.config.ServerListLoader;

import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The String params and Integer progress are never read, and the result is the string "ok" once
 * every step has run, since each step swallows its own exceptions.
 */
public class MySetting2 extends AsyncTask<String, Integer, String> {
	
	public final Context context;
	public final SharedPreferences prefs;
	
	public MySetting2(Context _context){
		this.context=_context;
		// These are the androidx default preferences for the given context; other steps open the
		// default preferences again through MyApplication.instance or context.
		prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(_context);
	}

	@Override
	public final void onPreExecute() {
		super.onPreExecute();
        prefs.getBoolean("firstRunA", true);
	}

	@Override
	public final String doInBackground(String... params) {
		
		String str = "";
		
		try {
			// The payload is stored as Base64 text; when it is empty nothing is decoded and str
			// stays "".
			str = prefs.getString("mainStr", "");
			str = str.trim();
			if ((str.equals("")==false))
			{
				str = new String(android.util.Base64.decode(str.trim(), Base64.DEFAULT),"UTF-8").trim();
			}
			// A non-empty "mainStrkey" replaces whatever "mainStr" produced, so it takes
			// precedence. If decoding throws, str keeps the value reached before the failure.
			String key = prefs.getString("mainStrkey", "");
			if ((key.equals("")==false))
			{
				str = key.trim();
				str = new String(android.util.Base64.decode(str.trim(), Base64.DEFAULT),"UTF-8").trim();
			}
		} catch (Exception e) {
		}
		
		
		try {
			// In a matching timezone "isHighFiltered" is committed as true. Otherwise ads are
			// loaded only when PromoHelper reports no running VPN. This class only ever sets the
			// flag to true.
			String id = TimeZone.getDefault().getID().trim().toLowerCase(Locale.US);
			if (id.contains("tehran")) {
				androidx.preference.PreferenceManager.getDefaultSharedPreferences(MyApplication.instance).edit()
						.putBoolean("isHighFiltered", true).commit();

			}
			else {
				if (!PromoHelper.isVpnRunning(context)) {
					new AdLoader(context)
							.load();
				}
			}
			
		} catch (Exception e1) {
		}
		
		JSONObject json = null;
		
		try
		{
			SharedPreferences pref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(MyApplication.instance);
			String jdata = "";
			
			try {
				// With an empty payload json stays null, so the lookups below throw inside their
				// own catches and nothing is stored.
				if ((str.equals("")==false)) {
					str = str.trim();
					json = new JSONObject(str);
		
				}
				
				checkAdConfig(json);
				try {
					// "ad_content" is Base64 nested inside the payload; it is stored as plain JSON
					// text, which the second half of doInBackground reads back.
					jdata = json.getString("ad_content").trim();
					jdata = new String(android.util.Base64.decode(jdata, Base64.DEFAULT),"UTF-8").trim();
					pref.edit().putString("ad_content", jdata).commit();
				} catch (Exception e) {
				}
			} catch (Exception e) {
			}
	
			try {
				jdata = "";
				if ((str.equals("")==false)) {
					str = str.trim();
					json = new JSONObject(str);
		
				}
							
				jdata = json.getString("lang").trim();
				pref.edit().putString("lang", jdata).commit();
			} catch (Exception e) {
				// A missing "lang" key resets jdata to "" so that the default list below applies.
				jdata = "";
			}
			
			
			try {
				if ((jdata.equals(""))) {
					// When the payload gives no language list, this default is used instead. For
					// example, a system language of "fa" matches the first entry and sets the
					// flag.
					jdata = "fa,zh";
				}
				String[] langs = jdata.split(",");
				// getLanguage gives a code such as "en". It is compared exactly with each
				// comma-separated entry, and entries are not trimmed, so in "fa, zh" the second
				// entry is " zh".
				String sysLang = Locale.getDefault().getLanguage();
				sysLang=sysLang.toLowerCase(Locale.US);
				for (int j =0;j <langs.length ;j++){
					if (sysLang.equals(langs[j]))	{
						androidx.preference.PreferenceManager.getDefaultSharedPreferences(MyApplication.instance).edit()
								.putBoolean("isHighFiltered", true).commit();

						break;
					}
				}
			} catch (Exception e) {
			}
			
			// loadConfig runs after both places that may set "isHighFiltered", so the server
			// source it picks follows the final flag.
			loadConfig();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		json = null;
		
		
		// This reads back the decoded ad content stored above, or the value from an earlier run if
		// this run stored none.
		str = prefs.getString("ad_content", "");
		try {
			str = str.trim();
			json = new JSONObject(str);
		} catch (Exception e) {
		}
		
		try {
			
			// The third argument selects string (true) or int (false) storage for each key.
			checkJson(json, "V_", true);
			checkJson(json, "V_pn_", true);
			checkJson(json, "V_pn_check", true);
			checkJson(json, "V_force", false);
			checkJson(json, "V_again", false);
			
		} catch (Exception e) {
		}
		
		JSONObject tmpObj; JSONArray jarray; int i;
		
		try {
			checkJson(json, "RandomBanner", false);
			
			// The table is emptied before the array is read, so a missing "myBanner" array leaves
			// it empty. An entry lacking any field throws and skips the remaining entries, keeping
			// the rows already inserted.
			MyApplication.database.execSQL("DELETE from myBanner;");
			jarray = json.getJSONArray("myBanner");
			
			for ( i = 0; i < jarray.length(); i++) {
				tmpObj = jarray.getJSONObject(i);
				String id = tmpObj.getString("id");
				String pn = tmpObj.getString("pn");
				String imgUrl = tmpObj.getString("imgUrl");
				String pnUn = tmpObj.getString("pn_");
				String pncheck = tmpObj.getString("pn_check");

				// An entry is kept only when PromoHelper.isAppMissing reports its "pn" package.
				if ((PromoHelper.isAppMissing(context, pn))) {
					// The values bind to the placeholders in table column order: id, package,
					// image URL, "pn_" and "pn_check".
					MyApplication.database.execSQL("INSERT INTO myBanner VALUES(?,?,?,?,?);",
							new Object[] {id, pn, imgUrl, pnUn, pncheck});
				}
			}
			
		} catch (Exception e) {
		}
		
		try {
			checkJson(json, "NumInterstitial", false);
			checkJson(json, "RandomInterstitial", false);
			// Same rebuild as myBanner, with nine values per row including dialog title, text and
			// button labels.
			MyApplication.database.execSQL("DELETE from myInterstitial;");
			jarray = json.getJSONArray("myInterstitial");
			
			for ( i = 0; i < jarray.length(); i++) {
				tmpObj = jarray.getJSONObject(i);
				String id = tmpObj.getString("id");
				String pn = tmpObj.getString("pn");
				String imgUrl = tmpObj.getString("imgUrl");
				String pnUn = tmpObj.getString("pn_");
				String pncheck = tmpObj.getString("pn_check");
				String title = tmpObj.getString("title");
				String content = tmpObj.getString("content");
				String btnOK = tmpObj.getString("btnOK");
				String btn = tmpObj.getString("btnCancel");
				if ((PromoHelper.isAppMissing(context, pn))) {
					MyApplication.database.execSQL("INSERT INTO myInterstitial VALUES(?,?,?,?,?,?,?,?,?);",
							new Object[] {id, pn, imgUrl, pnUn, pncheck, title, content, btnOK, btn});
				}
			}
		} catch (Exception e) {
		}			
		
		
		
		return "ok";
	}
	
	
	/**
	 * Copies the string ad identifiers and the integer "AType" into preferences; the comparison
	 * results from checkJson are not used here.
	 */
	public final void checkAdConfig(JSONObject json) {

		try {
			
			checkJson(json, "AId", true);
			checkJson(json, "ABanner", true);
			checkJson(json, "AInterstitial", true);
			checkJson(json, "ANative", true);
			checkJson(json, "AAppOpen", true);
			checkJson(json, "ARewarded", true);
			
			checkJson(json, "ABanner2", true);
			checkJson(json, "AInterstitial2", true);
			checkJson(json, "ANative2", true);
			checkJson(json, "AAppOpen2", true);
			checkJson(json, "ARewarded2", true);
			
			checkJson(json, "AType", false);
			
		} catch (Exception e) {
		}
	}
	
	/**
	 * Returns whether the stored value, or by default the public AdConfigDefaults field of the
	 * same name, equals the JSON value. It then stores the JSON value. A key with no such field
	 * makes getField throw, so the result is false but the store still runs. For example, a stored
	 * "AType" of 1 and a JSON value of 2 return false and store 2.
	 */
	public final boolean checkJson(JSONObject parentObj, String key, boolean isString) {
		SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		boolean flag=false;
		try {			
			
			if (isString) {
				// The default is the value of the AdConfigDefaults field of the same name.
				String s = prefs.getString(key, String.valueOf(AdConfigDefaults.class.getField(key).get(new AdConfigDefaults())));
				flag = s.equals(parentObj.getString(key));
			}
			else {
				int j=prefs.getInt(key, AdConfigDefaults.class.getField(key).getInt(new AdConfigDefaults()));
				if (j==parentObj.getInt(key)) {
					flag=true;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			if (isString) {
				prefs.edit().putString(key, parentObj.getString(key)).commit();
			} 
			else {
				// getString turns a JSON number into text, so both 3 and "3" parse; non-numeric
				// text leaves the stored int unchanged.
				prefs.edit().putInt(key, Integer.parseInt(parentObj.getString(key))).commit();
			}
		} 
		catch (Exception e) {		}
		
		return flag;
	}

	
	public final void loadConfig() {
		
			// The empty branch falls through to the high-filter code below; the other branch
			// returns early.
			if (MyApplication.instance.isHighFiltered()){

			}
			else{
				SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
				int serverCount = 0;
				try {
					ServerListLoader loader = new ServerListLoader(context);
					// A result of 0 leaves any previous "config_count" in place.
					serverCount += loader.fetchServerList();
					if (serverCount != 0) {
						prefs.edit().putInt("config_count",serverCount).commit();

					}
					// -1 means no server is chosen yet; the pick lies in [0, serverCount).
					if (MyApplication.instance.getSelectedRandom() == -1) {
						MyApplication.instance.setSelectedRandom(new Random().nextInt(serverCount));
					}
				} catch (Exception e) {
				}
				return;
			}

			// high filter mode
		prefs.edit().putInt("b_count", 20).commit();

		// The protocol type decides how the server entry and selection are set up.
		switch (MyApplication.instance.getProtocolType()) {
			case 0: {
				if (MyApplication.instance.getSelectedRandom() == -1) {
					MyApplication.instance.setSelectedRandom(0);
				}
				if (MyApplication.instance.getSelected() == 2) {
					new AdLoader(context).load();
				}
				break;
			}
			case 1: {
				if (MyApplication.instance.getSelectedRandom() == -1) {
					// "b_count" was just set to 20, so the pick lies in [0, 20).
					MyApplication.instance.setSelectedRandom(new Random().nextInt(prefs.getInt("b_count", 20)));
				}
				String srv, hash, bke, mer, met, bke21;
				// Each value is read from preferences or from its default and decoded from Base64
				// with the platform charset.
				SharedPreferences vpr = PreferenceManager.getDefaultSharedPreferences(context);
				srv = vpr.getString("srv2", "aHR0cHM6Ly9iYWJ1ZGxpdGUuY29t");
				srv = new String(android.util.Base64.decode(srv, android.util.Base64.DEFAULT));
				hash = vpr.getString("hash2", "d0ZVSWlLTzRGY1BydE1qU2pPTUxodmtBR18vbjRhSUE2SFZRZlp0Nmx6UDlXMENsMFRpaC9fVlBOLmxhdC0vLWNvbS52cG4ubGF0LS8tMjEzMTg4NjExMi0vLTMuOC4zLjkuOC0vLTc2ODc");
				hash = new String(android.util.Base64.decode(hash, android.util.Base64.DEFAULT));
				bke = vpr.getString("bke2", "NGQxZGFkNDI3ZGE5ZGIyNmExZDc2YTIwNWQ3NmZlYjQ");
				bke = new String(android.util.Base64.decode(bke, android.util.Base64.DEFAULT));
				mer = vpr.getString("mer2", "QmVhcmVyIGV5SmhiR2NpT2lKSVV6STFOaUlzSW5SNWNDSTZJa3BYVkNKOS5leUp1WVcxbElqb2lSV1JsYldOdklpd2ljbTlzWlNJNklrWjFiR3dpTENKdVltWWlPakUyT1RVek9UVXhPRGtzSW1WNGNDSTZNVFk1TlRNNU5qazRPU3dpYVdGMElqb3hOamsxTXprMU1UZzVMQ0pwYzNNaU9pSkRSREUxUlRCQlJrVTRNRE13UmpneU56ZzBOek5CTXpRd09FRkZNREV5TkVFME5EaENPVGRETXpKQk9EazBNVUUwTlRjNFJqTkdRakl3TmpZMU5qQkZJaXdpWVhWa0lqb2lNREUwTmtNeE1EQXlRMEV3UVRRMU9UTXpOVFJFUTBWQk9ETkRNVUZCTmpsRFJrSTNNVGRET1RrMlJUY3lPVU5GUVVZME5rWTBOamM0UmpNNVJUVTNSaUo5LlhtVVAzUG90WmMyU0N0ckotMEtyUjM1eEVvZVhHb0h0YmRKa041bkd5MGc");

				mer = new String(android.util.Base64.decode(mer, android.util.Base64.DEFAULT));
				met = vpr.getString("met2", "QUVT");
				met = new String(android.util.Base64.decode(met, android.util.Base64.DEFAULT));
				bke21 = vpr.getString("bke21", "NWZlNjg5MmEwNTJjYjY1YmQzZWEwMDU1ODQ0MWJkYmU");
				bke21 = new String(android.util.Base64.decode(bke21, android.util.Base64.DEFAULT));

				// "b_count" is written again after the stored values are read, so the bound below
				// is always 20.
				vpr.edit().putInt("b_count", 20).commit();

				if (MyApplication.instance.getSelectedRandom() == -1) {
					MyApplication.instance.setSelectedRandom(new Random().nextInt(vpr.getInt("b_count", 20)));
				}

				int serverCount = 0;

				try {
					// Each asset in "d" is named "<flag>-<city>.data"; "us-dallas.data" gives flag
					// "us" and city "dallas". Decoded contents go under indexed keys such as
					// "hoast0" and "city0". A name without "-" makes substring throw and stops the
					// loop, keeping earlier entries.
					String[] files = context.getAssets().list("d");
					for (String file : files) {
						try {
							String encodedData = PromoHelper.readAsset(context, "d/" + file);
							String decodedData = new String(Base64.decode(encodedData, Base64.DEFAULT));
							String cleanName = file.replace(".data", "").replace(".DATA", "");
							String flag = cleanName.substring(0, cleanName.indexOf("-"));
							String city = cleanName.substring(cleanName.indexOf("-") + 1);
							vpr.edit().putString("hoast" + serverCount, decodedData).commit();
							vpr.edit().putString("city" + serverCount, city).commit();
							vpr.edit().putString("flag" + serverCount, flag).commit();
							vpr.edit().putInt("type" + serverCount, 1).commit();
							serverCount++;
						} catch (Exception fileEx) {
							break;
						}
					}
				} catch (Exception ex) {
				}

				// The count is stored only when at least one asset was parsed.
				if (serverCount != 0) {
					vpr.edit().putInt("config_count", serverCount).commit();
				}
				break;
			}
			// Protocols 2 and 4 only default the selection to index 0.
			case 2:
			case 4: {
				if (MyApplication.instance.getSelectedRandom() == -1) {
					MyApplication.instance.setSelectedRandom(0);
				}
				break;
			}
			case 3: {
				if (MyApplication.instance.getSelectedRandom() == -1) {
					MyApplication.instance.setSelectedRandom(0);
				}
				// As in case 0, ads load only when getSelected() returns 2.
				if (MyApplication.instance.getSelected() == 2) {
					new AdLoader(context).load();
				}
				break;
			}
		}
	}		
}
