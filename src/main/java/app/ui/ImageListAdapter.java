/*
 * Lists rows from three parallel arrays that share one index: image resource ids, titles and
 * subtitles. The row count comes from the images array, so titles and subtitles must be at least
 * that long.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvaza.vpn.R;

/**
 * Adapter برای نمایش لیست تصاویر و متن‌ها.
 */
public final class ImageListAdapter extends BaseAdapter {
	public final int[] images;
	public final String[] subtitles;
	public final String[] titles;
	public final LayoutInflater mInflater;

	public ImageListAdapter(Context context, int[] imgs, String[] texts, String[] subt) {
		images = imgs;
		titles = texts;
		subtitles = subt;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public final int getCount() {
		return images.length;
	}

	@Override
	public final Object getItem(int i) {
		// No item object or id is exposed; callers that need row data must index the arrays
		// themselves.
		return null;
	}

	@Override
	public final long getItemId(int i) {
		return 0L;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call, ignoring any recycled convertView.
		convertView = mInflater.inflate(R.layout.main_list, null);
		ImageView imageView = convertView.findViewById(R.id.imageView);
		TextView textView = convertView.findViewById(R.id.textView);
		TextView textView2 = convertView.findViewById(R.id.textView2);
		imageView.setImageResource(images[position]);
		textView.setText(titles[position]);
		textView2.setText(subtitles[position]);
		return convertView;
	}
}
