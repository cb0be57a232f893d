// Stand-in for the Nox library (com.github.pedrovgs.nox, not served by Maven Central): the shape a
// NoxView lays its items out in (a circle); i() gives its sizes.
package com.github.pedrovgs.nox.h;

public class Shape {
	private final f config;

	public Shape(f config) {
		this.config = config;
	}

	public f i() {
		return config;
	}
}
