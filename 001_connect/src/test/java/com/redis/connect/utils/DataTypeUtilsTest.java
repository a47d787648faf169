/*
 * Checks DataTypeUtils' default DATE and DATE_TIME formats on 2024-12-30, a date whose week-based
 * year is 2025, so only a calendar year pattern prints 2024.
 */
package com.redis.connect.utils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DataTypeUtilsTest {

    @Test
    void defaultDateFormatsUseTheCalendarYear() throws Exception {
        // DATE takes a count of epoch days, with a null format.
        assertEquals("2024-12-30", DataTypeUtils.INSTANCE.convert(LocalDate.of(2024, 12, 30).toEpochDay(), "DATE", null));
        // The millis are computed in the system default zone, so the expected local time holds on
        // any machine.
        long millis = LocalDateTime.of(2024, 12, 30, 12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertEquals("2024-12-30 12:00:00.0", DataTypeUtils.INSTANCE.convert(millis, "DATE_TIME", ""));
    }
}
