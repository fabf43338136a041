/*
 * Declares one call that takes a context and a file path.
 */
package com.landerex.dynamicJarInterf;

import android.content.Context;

public interface DynamicInter {
	 public void loadJar(Context context, String filePath);

}
