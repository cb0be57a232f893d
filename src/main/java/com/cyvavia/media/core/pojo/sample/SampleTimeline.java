/*
 * Records timestamped, described events on top of the generic Timeline, and converts the whole
 * timeline to and from JSON with one shared Gson. Each event is stamped with
 * Timeline.Event.currentTime() when it is added, using either a plain description or a "module
 * class.description" label. addEventDeprecated builds the label from the calling class's code
 * location and short name, found by reading the class context at a fixed depth. testAdd adds five
 * events with sleeps between them. testMethods then logs the longest and shortest events, the
 * event list and two sorted copies.
 */
package com.cyvavia.media.core.pojo.sample;

import com.cyvavia.media.util.gson.GsonHelper;
import com.cyvavia.media.util.securitymanager.ClassContextManager;
import com.cyvavia.media.util.timeline.Timeline;

import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.google.gson.Gson;

public class SampleTimeline extends Timeline<SampleTimeline.Event> {

  /**
   * Adds a description to the base event; toString prints it with the inherited duration field.
   */
  public static class Event extends Timeline.Event {

    protected final String description;

    public Event(long timestamp, String description) {
      super(timestamp);
      this.description = description;
    }

    public String getDescription() {
      return description;
    }

    @Override
    public String toString() {
      return String.format("%s, Duration %d ms", description, duration);
    }
  }

  /**
   * Static, so fromJsonString and toJsonBytes share one Gson instance built once per class load.
   */
  protected static final Gson GSON = GsonHelper.newGson();
  private static final Logger logger = Logger.getLogger(SampleTimeline.class.getName());

  public static SampleTimeline fromJsonString(String json) {
    return GSON.fromJson(json, SampleTimeline.class);
  }

  public static void testAdd(SampleTimeline timeline) {

    try {
      // Each label becomes "AgisMediaCore SampleTimeline.testAddTn".
      timeline.addEvent("AgisMediaCore", "SampleTimeline", "testAddT0");

      // Sleeps of 10, 20, 40 and 30 ms space the five events unevenly, so testMethods has distinct
      // spacings to rank.
      Thread.sleep(10);

      timeline.addEvent("AgisMediaCore", "SampleTimeline", "testAddT1");

      Thread.sleep(20);

      timeline.addEvent("AgisMediaCore", "SampleTimeline", "testAddT2");

      Thread.sleep(40);

      timeline.addEvent("AgisMediaCore", "SampleTimeline", "testAddT3");

      Thread.sleep(30);

      timeline.addEvent("AgisMediaCore", "SampleTimeline", "testAddT4");
    } catch (InterruptedException ex) {
      Logger.getLogger(Timeline.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

  public static void testMethods(SampleTimeline timeline) {
    Event largest;
    largest = timeline.getMaxDurationEvent();
    // A null result is skipped rather than logged.
    if (largest != null) {
      String str = largest.getDescription();
      long start = largest.getStart();
      long duration = largest.getDuration();
      logger.info("Max Duration - " + largest.toString());
    }
    Event smallest;
    smallest = timeline.getMinDurationEvent();
    if (smallest != null) {
      logger.info("Min Duration - " + smallest.toString());
    }
    List<Event> vecOrigEvents = timeline.getEvent();
    logger.info("Events  - " + vecOrigEvents.toString());
    // The two sorted copies are logged after the list returned by getEvent.
    List<Event> vecEventsSortByDuration = timeline.copyEventsSortByDuration();
    logger.info("Events Copy Sort Duration - " + vecEventsSortByDuration.toString());
    List<Event> vecEventsSortByDurationReverse = timeline.copyEventsSortByDurationReversed();
    logger.info("Events Copy Sort Duration Reversed - " + vecEventsSortByDurationReverse.toString());
  }

  public boolean addEvent(String description) {
    long timestamp = Timeline.Event.currentTime();
    // The timestamp is taken at the moment of the call, not passed in.
    return super.addEvent(new Event(timestamp, description));
  }

  public boolean addEvent(String module, String className, String description) {
    // For example, ("AgisMediaCore", "SampleTimeline", "testAddT0") gives "AgisMediaCore
    // SampleTimeline.testAddT0".
    String eventDescription = String.format("%s %s.%s", module, className, description);
    return addEvent(eventDescription);
  }

  protected boolean addEventDeprecated(String description) {

    // Works only when addEventDeprecated is called directly by the class to be named, because
    // getCaller reads a fixed position in the class context.
    Class<?> caller = getCaller();
    String jar = getJar(caller);
    String callerName = getSimpleName(caller);
    // For example, a jar named core.jar, caller Foo and description start give "core.jar Foo
    // start".
    String eventDescription = String.format("%s %s %s", jar, callerName, description);
    return addEvent(eventDescription);
  }

  protected Class<?> getCaller() {
    // Skip the entries of the context lookup and of this timeline to reach the calling class
    Class<?>[] classes = ClassContextManager.INSTANCE.getClassContext();
    // Index 3 is tied to the exact call chain from the caller through addEventDeprecated and
    // getCaller; adding or removing a call in between changes which class comes back.
    return classes[3];
  }

  protected String getJar(Class<?> caller) {
    String jar = null;
    try {
      // Yields the last path element of the caller's code source location, such as a jar file
      // name, or a directory name when classes load from a folder.
      jar = Paths.get(caller.getProtectionDomain().getCodeSource().getLocation().toURI())
          .getFileName()
          .toString();
    } catch (URISyntaxException e) {
    }
    // Stays null if the location can't be converted to a URI.
    return jar;
  }

  protected String getSimpleName(Class<?> caller) {
    // Class name without its package prefix
    String base = caller.getName();
    String packageName = caller.getPackage().getName();
    // For com.example.Foo, the package com.example has 11 characters, so substring(12) leaves Foo;
    // a nested class keeps its form, such as Outer$Inner.
    int len = packageName.length() + 1; // Include trailing period in the length
    return base.substring(len);
  }

  public byte[] toJsonBytes() {
    // Serializes with the same Gson that fromJsonString reads with.
    return GsonHelper.toJsonBytes(GSON, this);
  }
}
