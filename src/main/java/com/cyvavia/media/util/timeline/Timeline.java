package com.cyvavia.media.util.timeline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Class that retains data comprising individual events along the
 * timeline of the running application. Individual events can be added
 * and later retrieved or erased. Duration of events stored into the
 * timeline is calculated as the time difference between the event
 * start time and the start time of the subsequent event added to the
 * timeline, if further events are added beyond the current event.
 */
public class Timeline<T extends Timeline.Event> {


	/**
	 * Single event on the timeline. Records a single discrete event
	 * together with its start time and a calculated duration of the
	 * event.
	 */
	public static class Event {
		static final Comparator<Event>
			START_COMPARATOR = new Comparator<Event> () {
			@Override
			public int compare(Event a, Event b) {
				return Long.compare(a.getStart(), b.getStart());
			}
		};
		static final Comparator<Event>
			DURATION_COMPARATOR = new Comparator<Event> () {
			@Override
			public int compare(Event a, Event b) {
				return Long.compare(a.getDuration(), b.getDuration());
			}
		};
		protected long duration = 0;
		protected final long start;
		public Event(long start) {
			this.start = start;
		}
		public static long currentTime() {
			return System.currentTimeMillis();
		}
		public long getDuration() {
			return duration;
		}
		public long getStart() {
			return start;
		}
	} // end of class Event
	/**
	 * Every access to this list synchronizes on the list itself, and subclasses must do the same.
	 */
	protected final List<T> events = new ArrayList<T> (); // synchronize


	/**
	 * Adds an event to the timeline, calculating the duration of the
	 * currently last event in the timeline.
	 * @param event event to add to the timeline.
	 * @return true upon successful addition of the event.
	 */
	public boolean addEvent(T event) {
		// Each new event closes the previous one: starts 100, 250, 400 give durations 150, 150 and
		// 0. The newest event keeps duration 0 until another is added. There is no order check, so
		// an earlier start gives a negative duration.
		synchronized (events) {
			int lastEvent = events.size() - 1;
			if ( lastEvent >= 0 ) {
				Event lastEventEntry = events.get(lastEvent);
				lastEventEntry.duration =
					event.start - lastEventEntry.start;
			}
			return events.add(event);
		}
	}


	/**
	 * Clears the timeline of any recorded events.
	 */
	public void clearEvents() {
		synchronized (events) {
			events.clear();
		}
	}


	/**
	 * Copies the list of events currently in this timeline. Note that
	 * the order in which events are copied is the same order as they
	 * were added to the timeline.
	 * @return copy of the currently recorded events.
	 */
	public List<T> copyEvents() {
		synchronized (events) {
			// The new list can be sorted or changed without touching the timeline, but it holds
			// the same Event objects. A copied last event still gets its duration set by a later
			// addEvent.
			return
				new ArrayList<T> (
					Collections.unmodifiableList(events));
		}
	}

	public List<T> copyEventsSortByDuration() {
		List<T> copiedEvents = copyEvents();
		// Collections.sort is stable, so events with equal durations keep the order they were
		// added in.
		Collections.sort(copiedEvents, Event.DURATION_COMPARATOR);
		return copiedEvents;
	}

	public List<T> copyEventsSortByDurationReversed() {
		List<T> copiedEvents = copyEvents();
		Collections.sort(
			copiedEvents, Event.DURATION_COMPARATOR.reversed());
		return copiedEvents;
	}

	public List<T> copyEventsSortByStartTime() {
		List<T> copiedEvents = copyEvents();
		Collections.sort(copiedEvents, Event.START_COMPARATOR);
		return copiedEvents;
	}

	public List<T> copyEventsSortByStartTimeReversed() {
		List<T> copiedEvents = copyEvents();
		Collections.sort(
			copiedEvents, Event.START_COMPARATOR.reversed());
		return copiedEvents;
	}


	/**
	 * Duration of the timeline as calculated as a sum of durations of
	 * all contained events.
	 * @return sum of durations of all contained events.
	 */
	public long duration() {
		// The last event always counts as 0. With starts 100, 250, 400 this returns 300.
		synchronized (events) {
			long sumDuration = 0;
			for (Event event : events)
				sumDuration += event.duration;
			return sumDuration;
		}
	}


	/**
	 * Gets the event currently located at the specified
	 * <code>index</code> position.
	 * @param index position of the event to retrieve.
	 * @return event currently located at the specified
	 *   <code>index</code> position.
	 * @throws IndexOutOfBoundsException if <code>index</code> is out
	 *   of range <code>(index &lt; 0 || index &gt;= size())</code>.
	 */
	public T getEvent(int index) {
		synchronized (events) {
			return events.get(index);
		}
	}


	/**
	 * Gets an unmodifiable list of events currently in this timeline.
	 * @return unmodifiable list of currently recorded events.
	 */
	public List<T> getEvent() {
		// This is a live read-only view, not a snapshot. Later additions show through it, and
		// reads through it do not take the lock.
		synchronized (events) {
			return
				Collections.unmodifiableList(events);
		}
	}


	/**
	 * Gets an Event with a maximum duration.
	 * @return event with the maximum duration, or null if there are
	 *   no events.
	 */
	public T getMaxDurationEvent() {
		synchronized (events) {
			T event = null;
			// Collections.max throws NoSuchElementException on an empty list, and that case is
			// reported as null.
			try {
				event =
					Collections.max(events, Event.DURATION_COMPARATOR);
			} catch ( NoSuchElementException ignore ) { }
			return event;
		}
	}


	/**
	 * Gets an Event with a minimum duration.
	 * @return event with the minimum duration, or null if there are
	 *   no events.
	 */
	public T getMinDurationEvent() {
		synchronized (events) {
			T event = null;
			// Collections.min throws NoSuchElementException on an empty list, and that case is
			// reported as null.
			try {
				event =
					Collections.min(events, Event.DURATION_COMPARATOR);
			} catch ( NoSuchElementException ignore ) { }
			return event;
		}
	}


	/**
	 * Number of events currently recorded into the timeline.
	 * @return number of currently contained events.
	 */
	public int size() {
		synchronized (events) {
			return events.size();
		}
	}


	@Override
	public String toString() {
		synchronized (events) {
			StringBuilder stringBuilder = new StringBuilder(events.size());
			stringBuilder.append(
				Timeline.class.getSimpleName() + "\n");
			for (Iterator<T> i=events.iterator(); i.hasNext(); )
				stringBuilder.append(String.format("%s%n", i.next().toString()));
			return stringBuilder.toString();
		}
	}

} // end of class Timeline
