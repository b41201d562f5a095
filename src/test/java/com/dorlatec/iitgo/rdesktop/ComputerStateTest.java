/*
 * Feeds a fixed catalog XML to ComputerState.parseXml and checks each field it maps, including the
 * defaults for missing elements.
 */
package com.dorlatec.iitgo.rdesktop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/** The computer-list XML of the locator parses into its computers. */
@RunWith(RobolectricTestRunner.class)
public class ComputerStateTest {
	@Test
	public void listParsesComputersAndDropsOneWithoutId() {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><catalog>"
				+ "<computer id=\"CERT-1\"><nickName>Office PC</nickName><url>https://h/login.php?id=CERT-1</url>"
				+ "<status>Online</status><wol>yes</wol><group>Team A</group><group>Lab</group></computer>"
				+ "<computer><nickName>Lost</nickName><status>Offline</status><wol>no</wol></computer>"
				+ "<computer id=\"CERT-2\"><status>Offline</status><wol>no</wol></computer></catalog>";
		// The XML is encoded as UTF-8 bytes, matching the encoding its declaration names.
		ComputerState[] list = ComputerState.parseXml(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		// The second computer has no id attribute and is dropped, so three entries give two.
		assertEquals(2, list.length);
		assertEquals("CERT-1", list[0].getCertificate());
		assertEquals("Office PC", list[0].getNickname());
		assertEquals("https://h/login.php?id=CERT-1", list[0].getUrl());
		// Status "Online" and wol "yes" map to true; "Offline" and "no" map to false.
		assertTrue(list[0].isOnline() && list[0].isWakeupAllowed());
		// Repeated group elements are kept in document order.
		assertArrayEquals(new String[] { "Team A", "Lab" }, list[0].getGroups());
		assertEquals("CERT-2", list[1].getCertificate());
		// A computer without a nickName gets "<No Nickname>".
		assertEquals("<No Nickname>", list[1].getNickname());
		assertFalse(list[1].isOnline() || list[1].isWakeupAllowed());
		// With no group element the groups are null, not an empty array.
		assertNull(list[1].getGroups());
	}
}
