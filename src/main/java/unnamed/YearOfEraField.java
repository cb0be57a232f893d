/*
 * Presents a year field as year-of-era: reading folds years at or before zero into positive
 * counts, and writing maps them back. The chronology passed in supplies the current year, which
 * picks the era when setting, and the eras duration field. Adding, rounding and the maximum are
 * all passed straight to the wrapped field.
 */
package unnamed;

import org.joda.time.Chronology;
import org.joda.time.DateTimeField;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DurationField;
import org.joda.time.field.DecoratedDateTimeField;
import org.joda.time.field.FieldUtils;

final class YearOfEraField extends DecoratedDateTimeField {

    private final Chronology iBase;

    YearOfEraField(DateTimeField base, Chronology year) {
        super(base, DateTimeFieldType.yearOfEra());
        iBase = year;
    }

    @Override
    public int get(long instant) {
        int year = getWrappedField().get(instant);
        if (year <= 0) {
            // Example: a wrapped year of 0 reads as 1 and -1 reads as 2, while positive years pass
            // through unchanged.
            year = 1 - year;
        }
        return year;
    }

    @Override
    public long set(long instant, int year) {
        // Values below 1 or above the maximum are rejected before any mapping is done.
        FieldUtils.verifyValueBounds(this, year, 1, getMaximumValue());
        // The instant's current year decides the era. So on an instant whose year is -4, setting 3
        // writes 1 - 3 = -2.
        if (iBase.year().get(instant) <= 0) {
            year = 1 - year; // map back to the years before year one
        }
        return getWrappedField().set(instant, year);
    }

    @Override
    public long add(long instant, int years) {
        return getWrappedField().add(instant, years);
    }

    @Override
    public long roundFloor(long instant) {
        return getWrappedField().roundFloor(instant);
    }

    @Override
    public long roundCeiling(long instant) {
        return getWrappedField().roundCeiling(instant);
    }

    @Override
    public long remainder(long instant) {
        return getWrappedField().remainder(instant);
    }

    @Override
    public DurationField getRangeDurationField() {
        return iBase.eras();
    }

    @Override
    public int getMinimumValue() {
        return 1;
    }

    @Override
    public int getMaximumValue() {
        return getWrappedField().getMaximumValue();
    }
}
