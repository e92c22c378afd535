/*
 * Looks up the device's country through a JSON web service and records on the application whether
 * it is one of two restricted codes. A failed request or parse leaves the stored flag untouched.
 */
package app.ads;

import android.content.Context;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import com.utils.MyApplication;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class CountryChecker 
{
	// Flags the app when the reported country code is "ir" or "cn"
	public final void restrictByCountry()
	{
		// Stays empty if the request throws, which makes the parsing block skip entirely.
		String responseBody = "";
		try 
		{
			// The endpoint is stored Base64-encoded and decoded at run time.
			String countryUrl = new String(Base64.decode("aHR0cDovL2lwLWFwaS5jb20vanNvbi8", Base64.DEFAULT));
			r1.x_2.a_2 clientBuilder = new r1.x_2.a_2();
			clientBuilder.a(5000L, TimeUnit.MILLISECONDS);
			r1.x_2 client = new r1.x_2(clientBuilder);
			r1.z_2.a_2 requestBuilder = new r1.z_2.a_2();
			requestBuilder.g(countryUrl);
			responseBody = ((v1.e_2) client.a(requestBuilder.b())).d().g.z();
		} 
		catch (Exception e) {}
		try 
		{
			if (!responseBody.equals(""))
			{
				JSONObject  jsonObject =new JSONObject(responseBody);	
				// Lowercased with a fixed US locale so "IR" and "ir" compare equal whatever the
				// device language is; a missing countryCode key throws, and the exception is
				// ignored.
				String countryCode  =jsonObject.getString("countryCode").toLowerCase(Locale.US).trim();
			
				MyApplication.instance.setRestrictedCountry(
                countryCode.equals("ir") || countryCode.equals("cn"));
			}
		} catch (Exception e) {}		
	}
	public CountryChecker(Context context)
	{
		PreferenceManager.getDefaultSharedPreferences(context);
	}
}
