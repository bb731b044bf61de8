package com.tobit.utilities.logger;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the maker's logger library (not served): named values that go with a log line.
 */
public class LogData {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public LogData add(String key, Object value) {
        values.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
