package app.messages;

/**
 * The source record attached to a track's details: the payload of its source type (a
 * LabeledValue, VersionTriplet, TextFields, ...), the track numbers of the databases that
 * hold it, and the body with the vital-sign metrics of a biometric source.
 */
public class Frame {

	/** Track numbers in the VTR database and the tracker. */
	public static class Extent {
		public int vtrdb = -1;
		public int trkr = -1;
	}

	/** Track numbers in the VTR and intelligence databases. */
	public static class Bounds {
		public int vtrTn;
		public int intelTn;
	}

	/** One vital-sign reading: minimum, ratio, limit, maximum and current value. */
	public static class Metrics {
		private final int minValue;
		private final float ratio;
		private final int limitValue;
		private final int maxValue;
		private final int currentValue;

		public Metrics(int minValue, float ratio, int limitValue, int maxValue, int currentValue) {
			this.minValue = minValue;
			this.ratio = ratio;
			this.limitValue = limitValue;
			this.maxValue = maxValue;
			this.currentValue = currentValue;
		}
		public int getMinValue() {return minValue;}
		public float getRatio() {return ratio;}
		public int getLimitValue() {return limitValue;}
		public int getMaxValue() {return maxValue;}
		public int getCurrentValue() {return currentValue;}
	}

	/** The biometric body of the frame. */
	public static class Body {
		private Metrics metrics;
		public Metrics getMetrics() {return metrics;}
		public void setMetrics(Metrics metrics) {this.metrics = metrics;}
	}

	public Extent extent = new Extent();
	public Bounds bounds = new Bounds();
	private Object payload;
	private Body body;

	public Frame() {
	}

	public Object getPayload() {return payload;}
	public void setPayload(Object payload) {this.payload = payload;}
	public void setTextFields(TextFields fields) {this.payload = fields;}
	public Body getBody() {return body;}
	public void setBody(Body body) {this.body = body;}
	/** The payload: the profile's text fields (TextFields), which also serve as its alias. */
	public Object getFields() {return payload;}
	public Object getAlias() {return payload;}
}
