package com.sz.easyway.ewaylink;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The device lists of BTClientActivity (paired and new devices).
 */
public class BTListView extends ListView {

    /**
     * The two-argument constructor is the one that layout inflation calls.
     */
    public BTListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
