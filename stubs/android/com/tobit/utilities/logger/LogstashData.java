package com.tobit.utilities.logger;

/**
 * Stand-in for the maker's logger library (not served): log values meant for the log server, with
 * the person the line is about.
 */
public class LogstashData extends LogData {

    private String personId;

    @Override
    public LogstashData add(String key, Object value) {
        super.add(key, value);
        return this;
    }

    public String getPersonId() {
        return personId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    @Override
    public String toString() {
        return personId == null ? super.toString() : "personId=" + personId + " " + super.toString();
    }
}
