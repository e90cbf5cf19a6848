package com.jalrolix.mm.warning;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A log4j appender that checks every logging event against each configured Event and sends
 * matching ones by SMS.
 */
public class MmAppender extends AppenderSkeleton {

    @Override
    public boolean requiresLayout() {
        return false;
    }

    @Override
    public void close() {
    }

    @Override
    protected void append(LoggingEvent logEvent) {
        // Iterates a copy of the event list.
        for (Event event : EventConfig.getInstance().getEvents()) {
            // The interval is checked only after a match. lastTime is updated after every send
            // attempt, whatever the gateway returns.
            if (needWarning(logEvent, event) && event.checkInterval()) {
                String message = getSmsMessage(logEvent, event);
                MmPostman.getInstance().postWarning(message, event.getMsisdns());
                event.updateLastWarningTime();
            }
        }
    }

    /**
     * @param logEvent
     * @param event
     * @return sự kiện logEvent hiện tại có cần gửi sms cảnh báo với các thuộc tính (tham số để xét) của đối tượng Event (người quản trị cấu
     * hinh) hay không.
     */
    public boolean needWarning(LoggingEvent logEvent, Event event) {
        boolean found = false;
        // With no level set, only events at ERROR or above match; otherwise the
        // logging event's level must be at least the configured one.
        if ((event.getLevel() == null && logEvent.getLevel().toInt() >= Level.ERROR_INT) || (event.getLevel() != null && logEvent.getLevel().isGreaterOrEqual(event.getLevel()))) {
            // A null or empty name matches any logger; otherwise only an exact name matches, not
            // child loggers.
            if (event.getLoggerName() == null || event.getLoggerName().equals("") || event.getLoggerName().equals(logEvent.getLoggerName())) {
                // The hour range is inclusive and does not wrap: start 22 with end 6 never
                // matches. The defaults 0..0 match only hour 0.
                if (getCurrentHour() >= event.getStartWarnTime() && getCurrentHour() <= event.getEndWarnTime()) {
                    // Case-sensitive substring match; a null or empty keyword matches every
                    // message.
                    if (event.getMessage() == null || logEvent.getRenderedMessage().contains(event.getMessage())) {
                        found = true;
                    }
                }
            }
        }

        return found;
    }

    /**
     * @summary : @return giờ hiện tại trong ngày (0-23)
     */
    public static int getCurrentHour() {
        Calendar c = Calendar.getInstance();

        return c.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * @param logEvent : @return thông tin sự kiện log thỏa điều kiện sms cảnh báo
     * @param event : @return mẫu tin sms cảnh báo theo người quản trị quy định
     * @return cũng cấp đầy đủ nội dung sms theo mẫu tin gửi cảnh báo được quy định ở tham số sms của Event (template message) và nội dung log thỏa
     * điều kiện cảnh báo sms trong LoggingEvent
     */
    public static String getSmsMessage(LoggingEvent logEvent, Event event) {
        StringBuilder sb = new StringBuilder();

        Date date = new Date(logEvent.getTimeStamp());

        sb.append(logEvent.getLevel().toString());
        sb.append(" [" + logEvent.getThreadName() + "] ");
        sb.append(logEvent.getLoggerName());
        sb.append(" " + logEvent.getRenderedMessage());
        sb.append("(" + event.getSms() + " ");
        // HH is the 24-hour clock.
        sb.append(new SimpleDateFormat("dd/MM HH:mm:ss").format(date));
        sb.append(" Acme Warning System)");

        return sb.toString();
    }
}
