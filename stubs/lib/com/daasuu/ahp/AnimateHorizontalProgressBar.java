// Stand-in for AnimateHorizontalProgressBar (com.daasuu.ahp), which the registry does not serve:
// a plain horizontal progress bar; setMax and setProgress are the ones the app calls.
package com.daasuu.ahp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class AnimateHorizontalProgressBar extends ProgressBar {
    public AnimateHorizontalProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }
}
