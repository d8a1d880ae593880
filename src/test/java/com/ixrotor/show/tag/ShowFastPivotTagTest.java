package com.ixrotor.show.tag;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ixrotor.WebAppFixture;

public class ShowFastPivotTagTest {

	@Test
	public void thePageRendersTheViewerForAReport() throws Exception {
		String body = WebAppFixture.request("/showFastReport.jsp?reportId=demoFast&reportType=fast&filePath=x'y", null);
		assertTrue(body, body.contains("/mis2/vrsr/show/js/DataViewer.js?v=1"));
		assertTrue(body, body.contains("new DataViewer('', 'demoFast','x\\u0027y', 'fast'"));
		// no JSP directive reaches the browser as text
		assertFalse(body, body.contains("<%@include"));
	}
}
