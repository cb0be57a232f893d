package app.messages;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.Whiteboard.DrawSegment;
import com.lornevex.android.apps.lifering.util.Logger2;
import app.protocol.message.DrawingSegmentMessage;

import java.util.LinkedList;

public class DrawingSegmentQueue {

	private final static String className = DrawingSegmentQueue.class.getSimpleName();
	private final static String logTag = AppConstants.appTag;
	/**
	 * Static, so every instance shares one queue; all access locks on the list itself.
	 */
	private static LinkedList<DrawingSegmentMessage> segments = new LinkedList<DrawingSegmentMessage>();

	/**
	 * @return number of queued segments
	 */
	public int size() {
		synchronized (segments) {
			if ((segments != null) && !segments.isEmpty()) {
				return segments.size();
			}
		}
		return 0;
	}

	/**
	 * Queue a segment, keeping at most 120 entries
	 * @param drawingSegmentMessage
	 */
	public void add(DrawingSegmentMessage drawingSegmentMessage) {

		if (drawingSegmentMessage != null) {
			synchronized (segments) {
				// Drop the oldest entry once full
				if (segments.size() >= 120) {
					segments.remove(0);
				}

				// Insert the message data packet...
				segments.add(drawingSegmentMessage);
			}
		}
		else {
			// Null segments are logged and not queued.
			Logger2.error(logTag, String.format("%s - Error adding drawing segment entry to list - segment was null",
					className));
		}
	}

	/**
	 * Convert a segment message into a drawing packet
	 * @param drawingUpdateMessage
	 * @return the packet, or null when no message was given
	 */
	public DrawSegment toPacket(DrawingSegmentMessage drawingUpdateMessage) {
		if (drawingUpdateMessage != null) {
			DrawSegment packet = new DrawSegment();
			packet.user.setUserId(drawingUpdateMessage.getHeader().getSender().getId());
			// Registers the sender and sequence with the state manager as a side effect of
			// conversion.
			LifeRingApplication.getInstance().registerSender(
					drawingUpdateMessage.getHeader().getSender(),
					drawingUpdateMessage.getHeader().getSequence());
			// The packet always starts at the first point and counts every point in the path.
			// The colour travels as thickness/line style/brightness (see MessageProcessor.sendDrawingSegmentFromPoint).
			packet.startIndex = 0;
			packet.endIndex = drawingUpdateMessage.getPointData().getPoints().size();
			packet.red = drawingUpdateMessage.getThickness();
			packet.green = drawingUpdateMessage.getLineStyle();
			packet.blue = drawingUpdateMessage.getBrightness();
			packet.opacity = drawingUpdateMessage.getOpacity();
			packet.lat = drawingUpdateMessage.getOriginX();
			packet.lon = drawingUpdateMessage.getOriginY();
			packet.degreesPerPixel = drawingUpdateMessage.getZoom();
			return packet;
		}
		return null;
	}

	/**
	 * @return the oldest queued segment, or null when empty
	 */
	public DrawingSegmentMessage poll() {
		synchronized (segments) {
			if (!segments.isEmpty()) {
				return segments.poll();
			}
		}
		return null;
	}

	/**
	 * @param drawingSegmentMessage
	 */
	public void enqueue(DrawingSegmentMessage drawingSegmentMessage) {
		// Unlike add, a null segment is skipped here without logging.
		if (drawingSegmentMessage != null) {
			add(drawingSegmentMessage);
		}
	}
}
