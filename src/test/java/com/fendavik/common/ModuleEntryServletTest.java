/*
 * Names java.lang.String as the module entry class and expects a reply that starts with the entry
 * name and refuses the class.
 */
package com.fendavik.common;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ixrotor.WebAppFixture;

public class ModuleEntryServletTest {

	@Test
	public void theUnifiedEntryServesOnlyModuleEntries() throws Exception {
		String body = WebAppFixture.request("/moduleEntry?moduleEntryName=probe&moduleEntryClass=java.lang.String", null);
		assertTrue(body, body.startsWith("probe"));
		assertTrue(body, body.contains("not a module entry"));
	}
}
