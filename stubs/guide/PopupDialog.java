// Stand-in for the guide library's PopupDialog: a dialog with a title and text shown just below
// its anchor view; any touch dismisses it, and guideListener is told once it is dismissed.
// gravity, dismissType and pointerType are kept as the caller sets them.
package guide;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PopupDialog {
    public int gravity;
    public int dismissType;
    public int pointerType;
    public GuideListener guideListener;

    private final Context context;
    private final View anchor;
    private String title = "";
    private String contentText = "";
    private Dialog dialog;

    public PopupDialog(Context context, View anchor) {
        this.context = context;
        this.anchor = anchor;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContentText(String contentText) {
        this.contentText = contentText;
    }

    public void showGuide() {
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(pad, pad, pad, pad);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        TextView textView = new TextView(context);
        textView.setText(contentText);
        box.addView(titleView);
        box.addView(textView);

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(box);
        dialog.setCanceledOnTouchOutside(true);
        box.setOnClickListener(v -> dismiss());
        dialog.setOnDismissListener(d -> {
            if (guideListener != null) guideListener.onDismiss();
        });

        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = location[0];
        params.y = location[1] + anchor.getHeight();
        window.setAttributes(params);
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }
}
