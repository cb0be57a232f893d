// Stand-in for the Nox library (com.github.pedrovgs.nox, not served by Maven Central): e is the
// listener told which item of a NoxView was tapped.
package com.github.pedrovgs.nox;

public interface e {
	void a(int position, b item);
}
