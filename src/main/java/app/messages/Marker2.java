package app.messages;

/**
 * Holds an index, two scale factors and a name; there is no behaviour.
 */
public class Marker2 {
	
	int index;
	float scaleX;
	float scaleY;
	String name;
	
}
