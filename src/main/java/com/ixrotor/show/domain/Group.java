/*
 * A node of a grouping tree with a field name, its values, child groups and an optional total row
 * with its field names.
 */
package com.ixrotor.show.domain;

import java.util.List;

public class Group {
	public List<Group> nextGroups = null;
	public List<Object> values = null;
	public Object[] totalRowData = null;// 可能没有
	public Object[] totalFieldName = null;
	public String fieldName = null;

	public Object[][] toData() {
		return null;
	}
}
