/*
 * Converts Long or Integer values into formatted text using a caller-supplied DateTimeFormatter
 * pattern, treating them as epoch-based counts. Any other value, null included, comes back as its
 * String.valueOf text.
 */
package com.redis.connect.utils;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public enum DateTimeUtils {
	INSTANCE;

	/**
	 * The number is read as days since the epoch and formatted as a LocalDate, so the pattern must
	 * hold only date fields or formatting throws.
	 */
	public Object getDate(Object value, String format) {
		if (value instanceof Long || value instanceof Integer) {
			value = LocalDate.ofEpochDay(((Number) value).longValue())
					.format(DateTimeFormatter.ofPattern(format));
		} else {
			value = String.valueOf(value);
		}
		return value;
	}

	public Object getDateTime(Object value, String format) {
		if (value instanceof Long || value instanceof Integer) {
			// More than 13 digits means the value is in microseconds
			if (value.toString().length() > 13L) {
				value = LocalDateTime
						.ofInstant(Instant.ofEpochMilli(((Number) value).longValue() / 1000), ZoneId.systemDefault())
						.format(DateTimeFormatter.ofPattern(format));
			} else {
				value = LocalDateTime
						.ofInstant(Instant.ofEpochMilli(((Number) value).longValue()), ZoneId.systemDefault())
						.format(DateTimeFormatter.ofPattern(format));
			}
		} else {
			value = String.valueOf(value);
		}
		return value;
	}
}
