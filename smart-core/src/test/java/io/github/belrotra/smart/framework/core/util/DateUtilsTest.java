/*
 * Runs four threads that each parse and format their own date-time and date strings 5,000 times
 * through DateUtils, and expects every round trip to return its input.
 */
package io.github.belrotra.smart.framework.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

class DateUtilsTest {

	@Test
	void threadsParsingAndFormattingAtOnceEachGetTheirOwnDates() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(4);
		try {
			List<String> expected = new ArrayList<>();
			List<Future<String>> results = new ArrayList<>();
			for (int t = 1; t <= 4; t++) {
				// Each thread's strings differ from the others' in every field, so a value picked
				// up from another thread's parse shows up as a mismatch.
				String dateTime = "201" + t + "-0" + t + "-1" + t + " 0" + t + ":1" + t + ":2" + t;
				String date = "202" + t + "-0" + (t + 4) + "-2" + t;
				expected.add(dateTime + "|" + date);
				results.add(pool.submit(() -> {
					for (int i = 0; i < 5000; i++) {
						String back = DateUtils.formatDateTime(DateUtils.parse(dateTime)) + "|"
								+ DateUtils.formatDate(DateUtils.parseDate(date));
						if (!back.equals(dateTime + "|" + date)) {
							// Returning the first wrong round trip puts that text in the assertion
							// message instead of a bare failure.
							return back;
						}
					}
					return dateTime + "|" + date;
				}));
			}
			for (int i = 0; i < expected.size(); i++) {
				assertEquals(expected.get(i), results.get(i).get());
			}
		} finally {
			// shutdownNow stops the pool even when an assertion fails.
			pool.shutdownNow();
		}
	}
}
