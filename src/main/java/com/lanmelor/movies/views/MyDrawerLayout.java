/*
 * A DrawerLayout with no added behavior, offering only the constructor used for XML inflation.
 */
package com.lanmelor.movies.views;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

public class MyDrawerLayout extends DrawerLayout{

	public MyDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
