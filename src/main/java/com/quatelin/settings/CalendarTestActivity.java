/*
 * Puts a call on the device calendar from a test screen in one of two ways. One view writes an
 * event directly through the calendar content provider via insertCalendarEvent. That method picks
 * a writable calendar, inserts the event row, and then may add reminder and attendee rows keyed by
 * the new event id. The other view sends an edit intent to whichever calendar app handles events,
 * and the user completes the event there. A direct write needs calendar permission at runtime, so
 * the click handler turns a SecurityException into a toast.
 */
package com.quatelin.settings;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.quatelin.R;

import dialogs.CustomFloatingToast;

import java.util.Calendar;
import java.util.TimeZone;

public class CalendarTestActivity extends AppCompatActivity {

    /* attributes */
    private final String tag = "CalendarTestActivity";
    // views
    private TextView scheduleCallView;
    private TextView manualScheduleCallView;

    /* methods */
    private long insertCalendarEvent(Activity activity, String title, String description, String location, int status, long date, boolean needReminder, boolean needMailService) {
        // Writes into the first calendar the user can add events to, else the calendar with id 1.
        long calID = 1;
        // Both values are overwritten before use, so the zero starting values never reach the
        // provider.
        long startMillis = 0;
        long endMillis = 0;

        // Times are epoch milliseconds. For example, a date of 1,000,000 gives an end of 1,000,000
        // + 3,600,000 = 4,600,000.
        startMillis = date;
        // events last one hour
        endMillis = date + DateUtils.HOUR_IN_MILLIS;

        ContentResolver cr = activity.getApplicationContext().getContentResolver();
        // The selection keeps only calendars with contributor-level access or higher, which are
        // ones that accept new events. With a null sort order, the provider's default order
        // decides which one comes first.
        Cursor calendars = cr.query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID},
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= " + CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR,
                null, null);
        // ContentResolver.query may return null, and then calID stays 1.
        if (calendars != null) {
            try {
                if (calendars.moveToFirst()) {
                    calID = calendars.getLong(0);
                }
            } finally {
                // Closing in finally releases the cursor even if reading the id throws.
                calendars.close();
            }
        }
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.DTSTART, startMillis);
        values.put(CalendarContract.Events.DTEND, endMillis);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DESCRIPTION, description);
        values.put(CalendarContract.Events.EVENT_LOCATION, location);
        values.put(CalendarContract.Events.CALENDAR_ID, calID);
        // The provider needs a time zone for events that are not all-day, so the device default
        // zone id is stored with the start and end times.
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        // The status comes from the caller; the click handler below passes STATUS_TENTATIVE.
        values.put(CalendarContract.Events.STATUS, status);
        // HAS_ALARM is set only when a reminder row is added below.
        values.put(CalendarContract.Events.HAS_ALARM, needReminder ? 1 : 0);
        Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
        // The insert returns the new event's URI, and its last path segment is the numeric row id.
        // The reminder and attendee rows use that id to refer to this event.
        long eventID = Long.parseLong(uri.getLastPathSegment());

        if (needReminder) {
            ContentValues reminders;
            reminders = new ContentValues();
            reminders.put(CalendarContract.Reminders.EVENT_ID, eventID);
            // This adds one popup alert, five minutes before DTSTART.
            reminders.put(CalendarContract.Reminders.MINUTES, 5);
            reminders.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            cr.insert(CalendarContract.Reminders.CONTENT_URI, reminders);
        }
        // add an attendee to the event
        if (needMailService) {
            ContentValues attendees = new ContentValues();
            // The attendee row is tied to the event by eventID, with no relationship, type or
            // status set.
            attendees.put(CalendarContract.Attendees.EVENT_ID, eventID);
            attendees.put(CalendarContract.Attendees.ATTENDEE_NAME, "xxxxx"); //User full name
            attendees.put(CalendarContract.Attendees.ATTENDEE_EMAIL, "yyyy@gmail.com"); // User email address
            attendees.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP,
                    CalendarContract.Attendees.RELATIONSHIP_NONE);
            attendees.put(CalendarContract.Attendees.ATTENDEE_TYPE,   CalendarContract.Attendees.TYPE_NONE);
            attendees.put(CalendarContract.Attendees.ATTENDEE_STATUS, CalendarContract.Attendees.ATTENDEE_STATUS_NONE);

            getContentResolver().insert(CalendarContract.Attendees.CONTENT_URI, attendees);
        }

        // This returns the provider's row id for the event; the click handler ignores it.
        return eventID;
    }


    /**
     * This must run after setContentView, because before that findViewById finds nothing.
     */
    private void initViews() {
        scheduleCallView = (TextView) findViewById(R.id.tvScheduleCall);
        manualScheduleCallView = (TextView) findViewById(R.id.tvManualScheduleCall);
    }


    /* overridden methods */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before initViews looks up the two views.
        setContentView(R.layout.activity_calendar_test);
        // init views
        initViews();
        // set onclick listeners
        scheduleCallView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SecurityException must stay ahead of the generic catch. Any other failure is
                // logged and shows a toast.
                try {
                    Calendar calendarInstance = Calendar.getInstance();
                    // The event starts at the current time and lasts one hour. Both flags are
                    // false, so only the event row is written and HAS_ALARM is 0.
                    insertCalendarEvent(CalendarTestActivity.this, "Acme call", "some info", "somewhere", CalendarContract.Events.STATUS_TENTATIVE, calendarInstance.getTimeInMillis(), false, false);
                    CustomFloatingToast.showFloatingToast(CalendarTestActivity.this, 0, "Successfully scheduled a call");
                } catch (SecurityException e){
                    CustomFloatingToast.showFloatingToast(CalendarTestActivity.this, 2, "Calendar permission is not granted");
                } catch (Exception e){
                    e.printStackTrace();
                    CustomFloatingToast.showFloatingToast(CalendarTestActivity.this, 2, "Could not schedule the call");
                }
            }
        });
        manualScheduleCallView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendarInstance = Calendar.getInstance();

                // This prefills a new event starting now and ending one hour later, with the
                // all-day flag set and a yearly repeat rule. The event is saved only if the user
                // saves it in the calendar app.
                Intent intent = new Intent(Intent.ACTION_EDIT)
                        .setType("vnd.android.cursor.item/event")
                        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, calendarInstance.getTimeInMillis())
                        .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true)
                        .putExtra(CalendarContract.Events.RRULE, "FREQ=YEARLY")
                        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, calendarInstance.getTimeInMillis() + DateUtils.HOUR_IN_MILLIS)
                        .putExtra(CalendarContract.Events.TITLE, "Acme call");
                // On this path the calendar app does the writing, so this screen needs no calendar
                // permission of its own.
                startActivity(intent);
            }
        });
    }

}
