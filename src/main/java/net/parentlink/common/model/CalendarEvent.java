package net.parentlink.common.model;

import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.text.format.DateUtils;

import net.parentlink.common.DateUtil;

import org.joda.time.DateTime;
import org.json.JSONObject;

import java.util.Formatter;
import java.util.Locale;

/**
 * A calendar event. start and end are ISO 8601; an all-day event ends at the next midnight.
 */
public class CalendarEvent {
    private String summary;
    private String location;
    private String description;
    private boolean allDay;
    private DateTime start;
    private DateTime end;

    public static CalendarEvent fromJSON(JSONObject json) {
        CalendarEvent event = new CalendarEvent();
        event.summary = json.optString("summary");
        event.location = json.optString("location");
        event.description = json.optString("description");
        event.allDay = json.optBoolean("allDay");
        event.start = DateUtil.parseDateTime(json.optString("start"));
        event.end = DateUtil.parseDateTime(json.optString("end"));
        // A missing end takes the start, so the event has no length.
        if (event.end == null) {
            event.end = event.start;
        }
        return (event);
    }

    /**
     * Opens the device calendar's insert screen with the fields filled in. Nothing is saved until
     * the user confirms. start must have parsed, because getMillis is called on it.
     */
    public Intent getAddToDeviceIntent() {
        return (new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, summary)
                .putExtra(CalendarContract.Events.EVENT_LOCATION, location)
                .putExtra(CalendarContract.Events.DESCRIPTION, description)
                .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, allDay)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start.getMillis())
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end.getMillis()));
    }

    public boolean isAllDay() {
        return (allDay);
    }

    public DateTime getStart() {
        return (start);
    }

    public DateTime getEnd() {
        return (end);
    }

    /** The day, or the range of days, of the event. */
    public static String getStreamDateString(Context context, DateTime start, DateTime end, boolean allDay) {
        // allDay does not change the date line.
        return (formatRange(context, start, end, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH));
    }

    /** The time range of the event; empty for an all-day event, which hides the row. */
    public static String getStreamTimeString(Context context, DateTime start, DateTime end, boolean allDay) {
        if (allDay) {
            // The empty string is what hides the time row.
            return ("");
        }
        return (formatRange(context, start, end, DateUtils.FORMAT_SHOW_TIME));
    }

    /** Formats in the zone of the start, the zone that the card's day number uses. */
    private static String formatRange(Context context, DateTime start, DateTime end, int flags) {
        // A new Formatter is made each call, because formatDateRange appends to the one it is
        // given. The end is also shown in the start's zone.
        return (DateUtils.formatDateRange(context, new Formatter(Locale.getDefault()), start.getMillis(), end.getMillis(), flags,
                start.getZone().toTimeZone().getID()).toString());
    }
}
