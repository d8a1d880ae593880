/*
 * Exercises LinkManager against the fixture's database: saving a link, finding it by name and by
 * short link, attaching field links to its parameters, changing and removing it, and parsing its
 * parameter text. The parameter text is a ';'-separated list of name,description,default entries.
 * fieldLinks counts rows of rt_ngr_dsfieldlink straight from the database to check that field
 * links follow the link's parameters.
 */
package com.ixrotor.show.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ixrotor.WebAppFixture;

public class LinkManagerTest {

	@BeforeClass
	public static void startDatabase() throws Exception {
		WebAppFixture.start();
	}

	private static LinkVO link(String name, String params) {
		LinkVO link = new LinkVO();
		link.setLinkName(name);
		link.setLinkUrl("/reports/orders.jsp");
		link.setLinkDes("orders of an area");
		link.setParams(params);
		return link;
	}

	/**
	 * Reads the table directly rather than through LinkManager, so the count shows what is really
	 * stored for the short link.
	 */
	private static int fieldLinks(String shortLink) throws Exception {
		try (Connection conn = WebAppFixture.db();
				ResultSet rs = conn.createStatement().executeQuery(
						"select count(*) from rt_ngr_dsfieldlink where Short_Link='" + shortLink + "'")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	public void savesFindsUpdatesAndDeletesALink() throws Exception {
		LinkManager.saveLink(link("orders", "area,the area,East;city,the city,Shanghai"));
		assertTrue(LinkManager.isLinkNameRepeat("orders"));
		LinkVO saved = null;
		// The saved link is found by name because its short link is assigned by the save.
		for (LinkVO l : LinkManager.getMyLinks()) {
			if ("orders".equals(l.getLinkName())) {
				saved = l;
			}
		}
		String shortLink = saved.getShortLink();
		assertTrue(shortLink.startsWith("/link"));
		assertEquals("area,the area,East;city,the city,Shanghai", saved.getParams());
		assertEquals("/reports/orders.jsp", LinkManager.getMyLinkByShortLink(shortLink).getLinkUrl());

		// One field link each for the area and city parameters, both on the same short link.
		LinkManager.saveFieldLinkRelation("gezdemo", "ds1", "AREA", shortLink, "area", "value()");
		LinkManager.saveFieldLinkRelation("gezdemo", "ds1", "CITY", shortLink, "city", "value()");
		assertEquals(2, fieldLinks(shortLink));

		LinkVO changed = link("orders2", "area,the area,North");
		changed.setShortLink(shortLink);
		LinkManager.modifyMyLink(changed);
		LinkVO read = LinkManager.getMyLinkByShortLink(shortLink);
		assertEquals("orders2", read.getLinkName());
		assertEquals("area,the area,North", read.getParams());
		// the field link of the dropped parameter goes with it
		assertEquals(1, fieldLinks(shortLink));

		LinkManager.removeLink(shortLink);
		assertFalse(LinkManager.isLinkNameRepeat("orders2"));
		// After removal the lookup still answers an object, but its short link is empty.
		assertEquals("", LinkManager.getMyLinkByShortLink(shortLink).getShortLink());
		assertEquals(0, fieldLinks(shortLink));
	}

	@Test
	public void shortLinksAreNumberedAndParamTextIsParsed() throws Exception {
		LinkManager.saveLink(link("first", ""));
		LinkManager.saveLink(link("second", "a;,,;b,,x"));
		String first = null, second = null;
		for (LinkVO l : LinkManager.getMyLinks()) {
			if ("first".equals(l.getLinkName())) first = l.getShortLink();
			if ("second".equals(l.getLinkName())) second = l.getShortLink();
		}
		// Each save gets a short link of its own.
		assertTrue(!first.equals(second));
		// ",," entries are skipped; missing description and default are stored empty
		assertEquals("a,,;b,,x", LinkManager.getMyLinkByShortLink(second).getParams());
		LinkManager.removeLink(first);
		LinkManager.removeLink(second);
	}

	@Test
	public void aParameterThatCannotBeStoredFailsTheSave() throws Exception {
		// A default long enough that storing the parameter must fail.
		char[] longDefault = new char[401];
		Arrays.fill(longDefault, 'x');
		try {
			LinkManager.saveLink(link("tooLong", "area,the area," + new String(longDefault)));
			fail("saved");
		} catch (RuntimeException expected) {
		}
		// Removes the link by name in case the save stored it before failing, so later tests find
		// no tooLong link.
		for (LinkVO l : LinkManager.getMyLinks()) {
			if ("tooLong".equals(l.getLinkName())) LinkManager.removeLink(l.getShortLink());
		}
	}
}
