/*
 * Adds one event to the device calendar through the CalendarContract content provider, without
 * user interaction, and reports the outcome through a CGCalendarCallback. addEventSilent runs the
 * steps in order: validate the bean, check the permission, pick the first visible writable
 * calendar, insert the event row, then insert a reminder tied to the new event id. Any failure
 * goes through notifyError, which logs and calls onError, so each call that has a callback ends in
 * exactly one onSuccess or onError. The class holds no state beyond its lazily created singleton.
 */
package com.caltanix.sdk.utils.calendar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.error.ToolsErrorCode;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.util.TimeZone;

/**
 * 日历工具类
 * 
 * 注意：此工具类不处理权限，调用前请使用 CGSCalendarPermission 请求权限
 */
public class CGSystemCalendarUtils {
    private static final String LOG_TAG = "CGSystemCalendarUtils";

    /**
     * Marked volatile so that the double-checked locking in getInstance never hands another thread
     * a partly constructed instance.
     */
    private static volatile CGSystemCalendarUtils instance;

    private CGSystemCalendarUtils() {
    }

    public static CGSystemCalendarUtils getInstance() {
        if (instance == null) {
            synchronized (CGSystemCalendarUtils.class) {
                if (instance == null) {
                    instance = new CGSystemCalendarUtils();
                }
            }
        }
        return instance;
    }

    /**
     * 静默添加日历事件
     * 
     * @param context 上下文
     * @param eventBean 日历事件数据
     * @param callback 回调
     */
    public void addEventSilent(Context context, CGSSilentCalendarEventBean eventBean, CGCalendarCallback callback) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.TOOLS_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("add event start:" + ((eventBean != null) ? eventBean.toString() : "null"))
                .build());
        // Without a callback there is no way to report a result, so the call only logs and returns
        // before any calendar access.
        if (callback == null) {
            log("callback == null", null);
            return;
        }

        // Checks run from cheapest to most costly, so bad input is reported before the permission
        // check and before any provider query.
        CGSDKError paramError = validateParams(eventBean);
        if (paramError != null) {
            notifyError(callback, paramError, null);
            return;
        }
        
        if (!CGSCalendarPermission.hasPermission(context)) {
            notifyError(callback, CGSDKError.createError(ToolsErrorCode.CALENDAR_NO_PERMISSION), null);
            return;
        }

        // Provider calls can throw (for example, a SecurityException if permission is revoked
        // mid-call), and every such case is turned into CALENDAR_ADD_EVENT_FAILED carrying the
        // exception message.
        try {
            long calendarId = getDefaultCalendarId(context);
            if (calendarId == -1) {
                notifyError(callback, CGSDKError.createError(ToolsErrorCode.CALENDAR_ADD_EVENT_FAILED), "no calendar found");
                return;
            }

            long eventId = insertEvent(context, calendarId, eventBean);
            if (eventId == -1) {
                notifyError(callback, CGSDKError.createError(ToolsErrorCode.CALENDAR_ADD_EVENT_FAILED), "insert event failed");
                return;
            }
            // The reminder needs the id of the inserted event. Its insert result is not examined,
            // so onSuccess follows once the event row exists.
            insertReminder(context, eventId, eventBean);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.TOOLS_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("add event success")
                    .build());
            callback.onSuccess();
        } catch (Exception e) {
            notifyError(callback, CGSDKError.createError(ToolsErrorCode.CALENDAR_ADD_EVENT_FAILED), "Exception:" + e.getMessage());
        }
    }

    /**
     * Returns null when the bean is usable, otherwise the first failing rule. For example, start
     * 100 and end 100 passes the required-field check but fails the range check, giving
     * CALENDAR_INVALID_TIME_RANGE; a reminder of -1 with a valid range gives
     * CALENDAR_INVALID_REMINDER_TIME.
     */
    private CGSDKError validateParams(CGSSilentCalendarEventBean bean) {
        if (bean == null) {
            return CGSDKError.createError(ToolsErrorCode.CALENDAR_MISSING_REQUIRED_PARAMS);
        }

        if (TextUtils.isEmpty(bean.title) || bean.startDate <= 0 || bean.endDate <= 0) {
            return CGSDKError.createError(ToolsErrorCode.CALENDAR_MISSING_REQUIRED_PARAMS);
        }

        if (bean.endDate <= bean.startDate) {
            return CGSDKError.createError(ToolsErrorCode.CALENDAR_INVALID_TIME_RANGE);
        }

        if (bean.reminderSecondsBeforeStart < 0) {
            return CGSDKError.createError(ToolsErrorCode.CALENDAR_INVALID_REMINDER_TIME);
        }

        return null;
    }

    /**
     * uniCause adds a detail text to the error only when one is given; validation and permission
     * errors pass null and keep the error's own cause.
     */
    private void notifyError(CGCalendarCallback callback, CGSDKError error, String uniCause) {
        if (uniCause != null) {
            error.setUniCause(uniCause);
        }
        log("error: " + error.toJsonString(), null);
        callback.onError(error);
    }

    /**
     * Every entry is logged at error level under the method name addEventSilent, whichever path
     * produced it.
     */
    private void log(String msg, Throwable throwable) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.TOOLS_MODULE)
                .logLevel(CGLog.LogLevel.e)
                .logType(CGLog.LogType.rum)
                .className(LOG_TAG)
                .methodName("addEventSilent")
                .logs(msg)
                .build());
    }

    /**
     * 插入提醒
     */
    private void insertReminder(Context context, long eventId, CGSSilentCalendarEventBean eventBean) {
        // Seconds are cut down to whole minutes by integer division: 90 gives 1 and 30 gives 0. A
        // value of 0 also gives 0, so a reminder row is always written, firing at the event start
        // when no lead time is asked for.
        int minutes = 0;
        if (eventBean.reminderSecondsBeforeStart > 0) {
            minutes = eventBean.reminderSecondsBeforeStart / 60;
        }
        
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Reminders.EVENT_ID, eventId);
        values.put(CalendarContract.Reminders.MINUTES, minutes);
        values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        
        context.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, values);
    }
    
    /**
     * 获取默认日历ID
     */
    private long getDefaultCalendarId(Context context) {
        // Selects calendars that are visible, syncing and at least contributor level, meaning
        // events can be written to them; with no sort order, which match comes first is up to the
        // provider.
        Cursor cursor = context.getContentResolver().query(
                CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.ACCOUNT_TYPE},
                CalendarContract.Calendars.VISIBLE + "=1 AND " + 
                CalendarContract.Calendars.SYNC_EVENTS + "=1 AND " +
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + ">=" + CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR,
                null, null);
        
        // -1 is the "none found" value that addEventSilent checks for, returned when the cursor is
        // null or empty.
        long calendarId = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                calendarId = cursor.getLong(0);
            }
            cursor.close();
        }
        return calendarId;
    }
    
    /**
     * 插入事件
     */
    private long insertEvent(Context context, long calendarId, CGSSilentCalendarEventBean eventBean) {
        ContentValues values = new ContentValues();
        // The bean holds seconds while the provider expects milliseconds, so 60 becomes 60000.
        values.put(CalendarContract.Events.DTSTART, eventBean.startDate * 1000); // 秒转毫秒
        values.put(CalendarContract.Events.DTEND, eventBean.endDate * 1000); // 秒转毫秒
        values.put(CalendarContract.Events.TITLE, eventBean.title);
        values.put(CalendarContract.Events.DESCRIPTION, eventBean.notes);
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        // Both start and end are tagged with the device's current time zone ID.
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        values.put(CalendarContract.Events.EVENT_END_TIMEZONE, TimeZone.getDefault().getID());
        
        Uri uri = context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
        if (uri == null) {
            return -1;
        }
        // The provider returns a row URI whose last path segment is the new event id, and that id
        // is then used as the reminder's EVENT_ID.
        String segment = uri.getLastPathSegment();
        if (segment == null) {
            return -1;
        }
        return Long.parseLong(segment);
    }
}
