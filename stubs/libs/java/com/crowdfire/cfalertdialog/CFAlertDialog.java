// Stand-in for the CFAlertDialog library (not served by the registry here): a dialog with a title, a
// message and a footer view; the BOTTOM_SHEET style sits full-width at the bottom of the window.
package com.crowdfire.cfalertdialog;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

public class CFAlertDialog extends AppCompatDialog {

    public enum CFAlertStyle { ALERT, BOTTOM_SHEET }

    private final CFAlertStyle style;

    private CFAlertDialog(Context context, CFAlertStyle style) {
        super(context);
        this.style = style;
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window w = getWindow();
        if (w != null && style == CFAlertStyle.BOTTOM_SHEET) {
            w.setGravity(Gravity.BOTTOM);
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public static class Builder {
        private final Context context;
        private CFAlertStyle style = CFAlertStyle.ALERT;
        private int textGravity = Gravity.START;
        private CharSequence title, message;
        private View footer;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setDialogStyle(CFAlertStyle style) {
            this.style = style;
            return this;
        }

        public Builder setTextGravity(int gravity) {
            textGravity = gravity;
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setFooterView(View footer) {
            this.footer = footer;
            return this;
        }

        public CFAlertDialog create() {
            CFAlertDialog d = new CFAlertDialog(context, style);
            float dp = context.getResources().getDisplayMetrics().density;
            LinearLayout box = new LinearLayout(context);
            box.setOrientation(LinearLayout.VERTICAL);
            int pad = (int) (16 * dp);
            box.setPadding(pad, pad, pad, pad);
            if (title != null) {
                TextView t = new TextView(context);
                t.setText(title);
                t.setTextSize(20);
                t.setTypeface(Typeface.DEFAULT_BOLD);
                t.setGravity(textGravity);
                box.addView(t, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            if (message != null) {
                TextView m = new TextView(context);
                m.setText(message);
                m.setGravity(textGravity);
                m.setPadding(0, pad / 2, 0, pad / 2);
                box.addView(m, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            if (footer != null) {
                if (footer.getParent() instanceof ViewGroup) ((ViewGroup) footer.getParent()).removeView(footer);
                box.addView(footer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            d.setContentView(box);
            return d;
        }
    }
}
