// Stand-in for the Nox library (com.github.pedrovgs.nox, a circular item menu view; not served by
// Maven Central), under the short names this project calls: b is one item, an image resource or a bitmap.
package com.github.pedrovgs.nox;

import android.graphics.Bitmap;

public class b {
	final int resourceId;
	final Bitmap bitmap;

	public b(int resourceId) {
		this.resourceId = resourceId;
		this.bitmap = null;
	}

	public b(Bitmap bitmap) {
		this.resourceId = 0;
		this.bitmap = bitmap;
	}
}
