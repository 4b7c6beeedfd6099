// Stand-in for the Android-SpinKit library (not served by the registry here): an indeterminate
// ProgressBar that draws the drawable it is given (DoubleBounce by default).
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.github.ybq.android.spinkit.style.DoubleBounce;

public class SpinKitView extends ProgressBar {

    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
        setIndeterminateDrawable(new DoubleBounce());
    }
}
