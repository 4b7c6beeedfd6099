// Stand-in for the libRG CustomTextView library (not served by the registry here): a plain
// AppCompatTextView (the screens only set its background colour and click listener).
package com.libRG;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class CustomTextView extends AppCompatTextView {

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
