/*
 * Stand-in for the speech grammar client (shared.voice.grammar.GrammarClient: matches recognised
 * speech against the app's command grammar; closed, not published): only the members the app
 * calls. There is no grammar engine, so input is taken and processed without matching anything.
 */
package shared.voice.grammar;

import java.util.ArrayList;
import java.util.List;

public class GrammarClient {

	private final List<String> pending = new ArrayList<String>();

	/** Queues recognised text for the next process(). */
	public void addInput(String text) {
		if (text != null) {
			pending.add(text);
		}
	}

	/** Runs the queued text through the grammar; without an engine nothing matches. */
	public void process() {
		pending.clear();
	}
}
