package com.renrovo.passenger.pojo;

import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * One opening window of a service location: from and to as local times, and the ISO days
 * (1 = Monday to 7 = Sunday) it applies on, kept as a comma-separated string such as "1,2,3".
 */
public class Timing {

    /**
     * Reads and writes the times as 24-hour text, for example "07:30".
     */
    public static final DateTimeFormatter formatter = DateTimeFormat.forPattern("HH:mm");

    private LocalTime from;
    private LocalTime to;
    private int locationId;
    private String days = "";

    public LocalTime getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = formatter.parseLocalTime(from);
    }

    public LocalTime getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = formatter.parseLocalTime(to);
    }

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public String getDayString() {
        return days;
    }

    public void setDays(String days) {
        this.days = days == null ? "" : days;
    }

    public int[] getDays() {
        if (days.trim().isEmpty()) {
            return new int[0];
        }
        String[] parts = days.split(",");
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = Integer.parseInt(parts[i].trim());
        }
        return result;
    }
}
