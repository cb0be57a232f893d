// Stand-in for the Nox library (com.github.pedrovgs.nox, not served by Maven Central): f holds a
// NoxView's layout sizes in pixels: a() item margin, b() item size, d() view height, e() view width.
package com.github.pedrovgs.nox.h;

public class f {
	private final float margin;
	private final float itemSize;
	private final int height;
	private final int width;

	public f(float margin, float itemSize, int width, int height) {
		this.margin = margin;
		this.itemSize = itemSize;
		this.width = width;
		this.height = height;
	}

	public float a() {
		return margin;
	}

	public float b() {
		return itemSize;
	}

	public int d() {
		return height;
	}

	public int e() {
		return width;
	}
}
