package com.zaldedex.Classic.Country.Music;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A position shows as m:ss below an hour and as h:mm:ss from one hour on.
 */
public class TimeFormatterTest
{
	@Test
	public void formatsMinutesAndHours()
	{
		// Part seconds are dropped, so 999 ms shows as 0:00.
		assertEquals("0:00", TimeFormatter.format(999));
		assertEquals("1:05", TimeFormatter.format(65000));
		assertEquals("59:59", TimeFormatter.format(3599000));
		// 3607000 ms is 1 h 0 min 7 s, the first width with hours.
		assertEquals("1:00:07", TimeFormatter.format(3607000));
	}
}
