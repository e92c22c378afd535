/*
 * Feeds a dialog list from three parallel arrays: the row at a position shows the icon, title and
 * subtitle at that index. The row count is the icon array's length, so titles and subtitles need
 * at least as many entries. getItem returns null and every item id is 0, so callers can only work
 * with the position.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtavo.R;

public final class IconTextAdapter extends BaseAdapter {

   public LayoutInflater inflater;
   public int[] _icons;
   public String[] _titles;
   public String[] _subtitles;

   @Override
   public final int getCount() {
      return _icons.length;
   }

   @Override
   public final Object getItem(int i) {
      return null;
   }

   @Override
   public final long getItemId(int i) {
      return 0L;
   }

   public IconTextAdapter(Context context, int[] icons, String[] titles, String[] subtitles) {
      _icons = icons;
      _titles = titles;
      _subtitles = subtitles;
      inflater = LayoutInflater.from(context);
   }

   @Override
   public final View getView(int position, View convertView, ViewGroup parent) {
      // Inflates a fresh row on each call, without a parent, and ignores convertView.
      View customView = inflater.inflate(R.layout.dialog_item, null);
      ImageView imageView = customView.findViewById(R.id.item_icon);
      TextView textView = customView.findViewById(R.id.item_title);
      TextView textView2 = customView.findViewById(R.id.item_subtitle);
      imageView.setImageResource(_icons[position]);
      textView.setText(_titles[position]);
      textView2.setText(_subtitles[position]);
      return customView;
   }

}
