/*
 * Builds a Base64-encoded JSON query definition from the querys element of a parsed XML document.
 * When querys is absent the result is null. When its trimmed text is empty, a default definition
 * is assembled from the root's dataset children and its fieldTitleMap entries. Otherwise the text
 * is decoded, its filters are scanned, and the definition is re-encoded, gaining createType "1"
 * when no filter has a positive compare value. JSONExceptions are caught and printed rather than
 * thrown, and the class keeps no state between calls.
 */
package com.ixrotor.show.utils;

import com.ixrotor.common.util.Base64Util;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonQueryUtils {
	
	/**
	 * Loads the document through XMLUtils and hands it to the Document overload, so a null
	 * document from the loader gives a null result.
	 */
	public static String getCommonQueryJSON(String fileName){
		Document doc = XMLUtils.getDocument(fileName);
		return getCommonQueryJSON(doc);
	}

	/**
	 * Picks one of three outcomes from the querys element: null when the document or the element
	 * is missing, a freshly built default definition when its text is blank, or the stored
	 * definition after normalizeQuery has re-encoded it.
	 */
	@SuppressWarnings("rawtypes")
	public static String getCommonQueryJSON(Document doc) {
		if (doc != null) {
			Element root = doc.getRootElement();
			// This check must come before hasQueryContent, which reads querys.getText() without
			// its own null check.
			if (root.getChild("querys") == null) {
				return null;
			}
			// Blank or whitespace-only querys text counts as no content, so the default definition
			// is built from the root's other children instead.
			if (!CommonQueryUtils.hasQueryContent(doc)) {
				return buildDefaultQuery(root);
			}
			Element querys = root.getChild("querys");
			if (querys == null) {
				return null;
			}
			// Trimming keeps surrounding whitespace or line breaks from the XML out of the Base64
			// text passed to the decoder.
			String queryContent = querys.getText().trim();
			if (!"".equals(queryContent)) {
				// The stored text is not returned as is; it is decoded, checked and encoded again,
				// so the output can differ from the XML text even when nothing is added.
				queryContent = normalizeQuery(queryContent);
				return queryContent;
			}
			return null;
		} else
			return null;
	}
	
	/**
     * Sets createType to "1" unless some filter has a compare value above 0.
     */
    private static String normalizeQuery(String queryContent) {
    	// Starts true and only turns false when some filter has compare above 0; for example,
    	// compare values 0 and 3 give false, while 0 and 0 leave it true.
    	boolean isCreate = true;
		JSONObject query = null;
		try {
			// A JSONException on any read below ends the scan early, so isCreate reflects only the
			// filters seen before the failing one; a filter without a compare key stops the scan
			// at getInt.
			query = new JSONObject(Base64Util.Base64Decode(queryContent));
			JSONArray group = query.getJSONArray("groups");
			// Every filter of every group is visited; an empty groups or filters array leaves
			// isCreate true.
			for(int i = 0; i < group.length(); i++) {
				JSONObject field = (JSONObject) group.getJSONObject(i);
				JSONArray filters = field.getJSONArray("filters");
				for(int j = 0; j < filters.length(); j++) {
					JSONObject filter = (JSONObject) filters.getJSONObject(j);
					if(filter.getInt("compare") > 0) {
						isCreate = false;
					}
				}
			}
		} catch (JSONException e) {
			// Only JSONException is caught here; any other exception from decoding or parsing
			// propagates to the caller.
			e.printStackTrace();
		}
		// query stays null only when the decoded text could not be parsed as a JSON object, which
		// is the only case that yields null here.
		if (query == null) {
			return null;
		}
		// If parsing succeeded but the scan failed, for example on a missing groups key, isCreate
		// may still be true and createType is set. When isCreate is false, any createType already
		// present is kept unchanged.
		if(isCreate) {
			try {
				query.put("createType", "1");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The whole object is serialised again, so key order and formatting follow JSONObject's
		// output rather than the input text.
		return Base64Util.Base64Encode(query.toString());
	}
	
	/**
	 * Reports whether the querys text is non-empty after trimming; the caller must already have
	 * confirmed that querys exists.
	 */
	private static boolean hasQueryContent(Document doc) {
		Element root = doc.getRootElement();
		Element querys = root.getChild("querys");
		String queryContent = querys.getText().trim();
			if("".equals(queryContent)) {
				return false;
			}else {
				return true;
			}
	}

	/**
	 * Builds a default query with one filter per entry of fieldTitleMap.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked", "deprecation", "unused" })
	private static String buildDefaultQuery(Element root) {
		// Base template for the whole definition; groups and createType are added to it below.
		String json = "{\"width\":\"800\",\"height\":\"500\",\"editTag\":\"no\",\"conditionDefaultHeight\":\"30\"," +
				"\"fieldnameWidth\":\"4\",\"lines\":\"0\",\"conditionNum\":\"1\",\"fieldfontSize\":\"12\",\"conditionDefaultWidth\":\"300\"," +
				"\"unitWidth\":\"10\",\"queryMode\":0,\"toMycanvasMode\":\"no\",\"hasCondition\":1}";
		try {
			JSONObject commonQryJson = new JSONObject(json);
			JSONArray groups = new JSONArray();
			JSONArray filters = new JSONArray();
			// Template for one filter, with compare 0; this is consistent with the createType "1"
			// set unconditionally further down.
			String filterStr = "{\"width\":300,\"condition\":\"0\",\"height\":30,\"row\":-1,\"logic\":0," +
					"\"rightBrace\":0,\"leftBrace\":0,\"editorArg\":null,\"editor\":\"\",\"quickQuery\":\"0\"," +
					"\"col\":-1,\"similarFields\":\"\",\"compare\":0,\"editorConfig\":\"\",\"required\":\"0\",\"editorConfigArg\":\"\"}";
			
			// The default definition always has exactly one group, describing the main dataset.
			JSONObject group = new JSONObject();
			
			// Each missing child element becomes an empty string instead of a null value. title
			// and name are both taken from mainDatasetName.
			group.put("title", root.getChildText("mainDatasetName")==null?"":root.getChildText("mainDatasetName"));
			group.put("dbType", root.getChildText("datasetType")==null?"":root.getChildText("datasetType"));
			group.put("name", root.getChildText("mainDatasetName")==null?"":root.getChildText("mainDatasetName"));
			group.put("dataSource", root.getChildText("mainDataSourceName")==null?"":root.getChildText("mainDataSourceName"));
			// Without a fieldTitleMap element the list is empty, so the group gets an empty
			// filters array rather than failing.
			Element fieldTitleMap = root.getChild("fieldTitleMap");
			List<Element> cols = fieldTitleMap == null ? new ArrayList<Element>() : (List<Element>) fieldTitleMap
					.getChildren("fieldTitleEntry");
			for (Element element : cols) {
				// The template is parsed again for each entry so that every filter is a separate
				// object; reusing one instance would make all entries share the last title, name
				// and dataType.
				JSONObject filter = new JSONObject(filterStr);
				// title, name and dataType come from the entry's title, field and dataType
				// attributes. For example, two fieldTitleEntry children produce a filters array of
				// length 2.
				filter.put("title", element.getAttributeValue("title"));
				filter.put("name", element.getAttributeValue("field"));
				
				filter.put("dataType", element.getAttributeValue("dataType"));
				filters.put(filter);
			}
			group.put("filters", filters);
			groups.put(group);
			commonQryJson.put("groups", groups);
			// Set without scanning, since every filter built above carries compare 0.
			commonQryJson.put("createType", "1");
			return Base64Util.Base64Encode(commonQryJson.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only after a JSONException, so callers receive null instead of a partial
		// definition.
		return null;
	}
    
    /**
     * Runs normalizeQuery on a fixed encoded definition; any JSON error is printed by
     * normalizeQuery itself.
     */
    public static void main(String[] args) {
    	String sampleQuery = "eyJ3aWR0aCI6IjgwMCIsImhhc0NvbmRpdGlvbiI6MSwiaGVpZ2h0IjoiNTAwIiwiZ3JvdXBzIjpbeyJuYW1lIjoiZGVtb19zYWxlcyIsInRpdGxlIjoiZGVtb19zYWxlcyIsImZpbHRlcnMiOlt7IndpZHRoIjozMDAsImhlaWdodCI6MzAsImVkaXRvckNvbmZpZyI6IiIsImVkaXRvckNvbmZpZ0FyZyI6IiIsImNvbmRpdGlvbiI6IjEiLCJkYXRhVHlwZSI6MTEsImVkaXRvciI6IiIsInNpbWlsYXJGaWVsZHMiOiIiLCJxdWlja1F1ZXJ5IjoiMCIsImVkaXRvckFyZyI6IjMwMCIsImxvZ2ljIjowLCJsZWZ0QnJhY2UiOjAsInJvdyI6LTEsInJpZ2h0QnJhY2UiOjAsIm5hbWUiOiLplIDllK7ph5Hpop0iLCJjb2wiOi0xLCJjb21wYXJlIjozLCJyZXF1aXJlZCI6IjAiLCJ0aXRsZSI6IumUgOWUrumHkeminSJ9LHsid2lkdGgiOjMwMCwiaGVpZ2h0IjozMCwiZWRpdG9yQ29uZmlnIjoiIiwiZWRpdG9yQ29uZmlnQXJnIjoiIiwiY29uZGl0aW9uIjoiMCIsImRhdGFUeXBlIjoxMSwiZWRpdG9yIjoiIiwic2ltaWxhckZpZWxkcyI6IiIsInF1aWNrUXVlcnkiOiIwIiwiZWRpdG9yQXJnIjpudWxsLCJsb2dpYyI6MCwibGVmdEJyYWNlIjowLCJyb3ciOi0xLCJyaWdodEJyYWNlIjowLCJuYW1lIjoi6LWE6YeR57G75Z6LIiwiY29sIjotMSwiY29tcGFyZSI6MCwicmVxdWlyZWQiOiIwIiwidGl0bGUiOiLotYTph5HnsbvlnosifSx7IndpZHRoIjozMDAsImhlaWdodCI6MzAsImVkaXRvckNvbmZpZyI6IiIsImVkaXRvckNvbmZpZ0FyZyI6IiIsImNvbmRpdGlvbiI6IjAiLCJkYXRhVHlwZSI6MTEsImVkaXRvciI6IiIsInNpbWlsYXJGaWVsZHMiOiIiLCJxdWlja1F1ZXJ5IjoiMCIsImVkaXRvckFyZyI6bnVsbCwibG9naWMiOjAsImxlZnRCcmFjZSI6MCwicm93IjotMSwicmlnaHRCcmFjZSI6MCwibmFtZSI6IuaKmOaJo_avlOS_iyIsImNvbCI6LTEsImNvbXBhcmUiOjAsInJlcXVpcmVkIjoiMCIsInRpdGxlIjoi5oqY5omj5q_U5L6LIn0seyJ3aWR0aCI6MzAwLCJoZWlnaHQiOjMwLCJlZGl0b3JDb25maWciOiIiLCJlZGl0b3JDb25maWdBcmciOiIiLCJjb25kaXRpb24iOiIwIiwiZGF0YVR5cGUiOjExLCJlZGl0b3IiOiIiLCJzaW1pbGFyRmllbGRzIjoiIiwicXVpY2tRdWVyeSI6IjAiLCJlZGl0b3JBcmciOm51bGwsImxvZ2ljIjowLCJsZWZ0QnJhY2UiOjAsInJvdyI6LTEsInJpZ2h0QnJhY2UiOjAsIm5hbWUiOiLorqLotK3ml6XmnJ8iLCJjb2wiOi0xLCJjb21wYXJlIjowLCJyZXF1aXJlZCI6IjAiLCJ0aXRsZSI6Iuiuoui0reaXpeacnyJ9LHsid2lkdGgiOjMwMCwiaGVpZ2h0IjozMCwiZWRpdG9yQ29uZmlnIjoiIiwiZWRpdG9yQ29uZmlnQXJnIjoiIiwiY29uZGl0aW9uIjoiMCIsImRhdGFUeXBlIjoxMSwiZWRpdG9yIjoiIiwic2ltaWxhckZpZWxkcyI6IiIsInF1aWNrUXVlcnkiOiIwIiwiZWRpdG9yQXJnIjpudWxsLCJsb2dpYyI6MCwibGVmdEJyYWNlIjowLCJyb3ciOi0xLCJyaWdodEJyYWNlIjowLCJuYW1lIjoi5a6i5oi35ZCN56ewIiwiY29sIjotMSwiY29tcGFyZSI6MCwicmVxdWlyZWQiOiIwIiwidGl0bGUiOiLlrqLmiLflkI3np7AifSx7IndpZHRoIjozMDAsImhlaWdodCI6MzAsImVkaXRvckNvbmZpZyI6IiIsImVkaXRvckNvbmZpZ0FyZyI6IiIsImNvbmRpdGlvbiI6IjAiLCJkYXRhVHlwZSI6MTEsImVkaXRvciI6IiIsInNpbWlsYXJGaWVsZHMiOiIiLCJxdWlja1F1ZXJ5IjoiMCIsImVkaXRvckFyZyI6bnVsbCwibG9naWMiOjAsImxlZnRCcmFjZSI6MCwicm93IjotMSwicmlnaHRCcmFjZSI6MCwibmFtZSI6IumUgOWUruaVsOmHjyIsImNvbCI6LTEsImNvbXBhcmUiOjAsInJlcXVpcmVkIjoiMCIsInRpdGxlIjoi6ZSA5ZSu5pWw6YePIn0seyJ3aWR0aCI6MzAwLCJoZWlnaHQiOjMwLCJlZGl0b3JDb25maWciOiIiLCJlZGl0b3JDb25maWdBcmciOiIiLCJjb25kaXRpb24iOiIwIiwiZGF0YVR5cGUiOjExLCJlZGl0b3IiOiIiLCJzaW1pbGFyRmllbGRzIjoiIiwicXVpY2tRdWVyeSI6IjAiLCJlZGl0b3JBcmciOm51bGwsImxvZ2ljIjowLCJsZWZ0QnJhY2UiOjAsInJvdyI6LTEsInJpZ2h0QnJhY2UiOjAsIm5hbWUiOiLln47luIIiLCJjb2wiOi0xLCJjb21wYXJlIjowLCJyZXF1aXJlZCI6IjAiLCJ0aXRsZSI6IuWfjuW4giJ9LHsid2lkdGgiOjMwMCwiaGVpZ2h0IjozMCwiZWRpdG9yQ29uZmlnIjoiIiwiZWRpdG9yQ29uZmlnQXJnIjoiIiwiY29uZGl0aW9uIjoiMCIsImRhdGFUeXBlIjoxMSwiZWRpdG9yIjoiIiwic2ltaWxhckZpZWxkcyI6IiIsInF1aWNrUXVlcnkiOiIwIiwiZWRpdG9yQXJnIjpudWxsLCJsb2dpYyI6MCwibGVmdEJyYWNlIjowLCJyb3ciOi0xLCJyaWdodEJyYWNlIjowLCJuYW1lIjoi5Lqn5ZOB5ZCN56ewIiwiY29sIjotMSwiY29tcGFyZSI6MCwicmVxdWlyZWQiOiIwIiwidGl0bGUiOiLkuqflk4HlkI3np7AifSx7IndpZHRoIjozMDAsImhlaWdodCI6MzAsImVkaXRvckNvbmZpZyI6IiIsImVkaXRvckNvbmZpZ0FyZyI6IiIsImNvbmRpdGlvbiI6IjAiLCJkYXRhVHlwZSI6MTEsImVkaXRvciI6IiIsInNpbWlsYXJGaWVsZHMiOiIiLCJxdWlja1F1ZXJ5IjoiMCIsImVkaXRvckFyZyI6bnVsbCwibG9naWMiOjAsImxlZnRCcmFjZSI6MCwicm93IjotMSwicmlnaHRCcmFjZSI6MCwibmFtZSI6IuWcsOWMuiIsImNvbCI6LTEsImNvbXBhcmUiOjAsInJlcXVpcmVkIjoiMCIsInRpdGxlIjoi5Zyw5Yy6In0seyJ3aWR0aCI6MzAwLCJoZWlnaHQiOjMwLCJlZGl0b3JDb25maWciOiIiLCJlZGl0b3JDb25maWdBcmciOiIiLCJjb25kaXRpb24iOiIwIiwiZGF0YVR5cGUiOjExLCJlZGl0b3IiOiIiLCJzaW1pbGFyRmllbGRzIjoiIiwicXVpY2tRdWVyeSI6IjAiLCJlZGl0b3JBcmciOm51bGwsImxvZ2ljIjowLCJsZWZ0QnJhY2UiOjAsInJvdyI6LTEsInJpZ2h0QnJhY2UiOjAsIm5hbWUiOiLorqLljZVJRCIsImNvbCI6LTEsImNvbXBhcmUiOjAsInJlcXVpcmVkIjoiMCIsInRpdGxlIjoi6K6i5Y2VSUQifSx7IndpZHRoIjozMDAsImhlaWdodCI6MzAsImVkaXRvckNvbmZpZyI6IiIsImVkaXRvckNvbmZpZ0FyZyI6IiIsImNvbmRpdGlvbiI6IjAiLCJkYXRhVHlwZSI6MTEsImVkaXRvciI6IiIsInNpbWlsYXJGaWVsZHMiOiIiLCJxdWlja1F1ZXJ5IjoiMCIsImVkaXRvckFyZyI6bnVsbCwibG9naWMiOjAsImxlZnRCcmFjZSI6MCwicm93IjotMSwicmlnaHRCcmFjZSI6MCwibmFtZSI6IumUgOWUruexu_WeiyIsImNvbCI6LTEsImNvbXBhcmUiOjAsInJlcXVpcmVkIjoiMCIsInRpdGxlIjoi6ZSA5ZSu57G75Z6LIn1dLCJkYXRhU291cmNlIjoiZGVtbyIsImRiVHlwZSI6MH1dLCJ0b015Y2FudmFzTW9kZSI6Im5vIiwidW5pdEhlaWdodCI6IjEwIiwiZmllbGRuYW1lV2lkdGgiOiI0IiwiZmllbGRmb250U2l6ZSI6IjEyIiwiYnRuR3JvdXBzIjpudWxsLCJjb25kaXRpb25EZWZhdWx0SGVpZ2h0IjoiMzAiLCJjb25kaXRpb25EZWZhdWx0V2lkdGgiOiIzMDAiLCJjb25kaXRpb25OdW0iOiIxIiwicXVlcnlNb2RlIjowLCJsaW5lcyI6IjAiLCJ1bml0V2lkdGgiOiIxMCIsImVkaXRUYWciOiJ5ZXMiLCJ2ZXJzaW9uIjoiMjAxMy0wNyBtb2QifQ,,";
    	String encodedQuery = "eyJ3aWR0aCI6IjgwMCIsImxpbmVzIjoiMCIsImhlaWdodCI6IjUwMCIsImhhc0NvbmRpdGlvbiI6MCwidW5pdFdpZHRoIjoiMTAiLCJ1bml0SGVpZ2h0IjoiMTAiLCJmaWVsZGZvbnRTaXplIjoiMTIiLCJjb25kaXRpb25OdW0iOiIxIiwiZWRpdFRhZyI6InllcyIsImNvbmRpdGlvbkRlZmF1bHRIZWlnaHQiOiIzMCIsImNvbmRpdGlvbkRlZmF1bHRXaWR0aCI6IjMwMCIsInF1ZXJ5TW9kZSI6MCwidmVyc2lvbiI6IjIwMTMtMDcgbW9kIiwiZmllbGRuYW1lV2lkdGgiOiI0IiwiZ3JvdXBzIjpbeyJkYlR5cGUiOjEzLCJ0aXRsZSI6Iua8lOekul`plIDllK7ooagiLCJmaWx0ZXJzIjpbeyJ3aWR0aCI6LTEsImhlaWdodCI6LTEsImNvbCI6LTEsInJlcXVpcmVkIjoiMCIsImVkaXRvckNvbmZpZyI6IiIsImNvbmRpdGlvbiI6IjAiLCJlZGl0b3JDb25maWdBcmciOiIiLCJkYXRhVHlwZSI6MSwic2ltaWxhckZpZWxkcyI6IiIsInJvdyI6LTEsImVkaXRvciI6IiIsImVkaXRvckFyZyI6bnVsbCwibGVmdEJyYWNlIjowLCJ0aXRsZSI6IumUgOWUruaVsOmHjyIsImxvZ2ljIjowLCJxdWlja1F1ZXJ5IjoiMCIsImNvbXBhcmUiOjAsInJpZ2h0QnJhY2UiOjAsIm5hbWUiOiLplIDllK7mlbDph48ifSx7IndpZHRoIjotMSwiaGVpZ2h0IjotMSwiY29sIjotMSwicmVxdWlyZWQiOiIwIiwiZWRpdG9yQ29uZmlnIjoiIiwiY29uZGl0aW9uIjoiMCIsImVkaXRvckNvbmZpZ0FyZyI6IiIsImRhdGFUeXBlIjoxMSwic2ltaWxhckZpZWxkcyI6IiIsInJvdyI6LTEsImVkaXRvciI6IiIsImVkaXRvckFyZyI6bnVsbCwibGVmdEJyYWNlIjowLCJ0aXRsZSI6IuS6p_WTgeWQjeensCIsImxvZ2ljIjowLCJxdWlja1F1ZXJ5IjoiMCIsImNvbXBhcmUiOjAsInJpZ2h0QnJhY2UiOjAsIm5hbWUiOiLkuqflk4HlkI3np7AifSx7IndpZHRoIjotMSwiaGVpZ2h0IjotMSwiY29sIjotMSwicmVxdWlyZWQiOiIwIiwiZWRpdG9yQ29uZmlnIjoiIiwiY29uZGl0aW9uIjoiMCIsImVkaXRvckNvbmZpZ0FyZyI6IiIsImRhdGFUeXBlIjoxMSwic2ltaWxhckZpZWxkcyI6IiIsInJvdyI6LTEsImVkaXRvciI6IiIsImVkaXRvckFyZyI6bnVsbCwibGVmdEJyYWNlIjowLCJ0aXRsZSI6IuiuouWNlUlEIiwibG9naWMiOjAsInF1aWNrUXVlcnkiOiIwIiwiY29tcGFyZSI6MCwicmlnaHRCcmFjZSI6MCwibmFtZSI6IuiuouWNlUlEIn0seyJ3aWR0aCI6LTEsImhlaWdodCI6LTEsImNvbCI6LTEsInJlcXVpcmVkIjoiMCIsImVkaXRvckNvbmZpZyI6IiIsImNvbmRpdGlvbiI6IjAiLCJlZGl0b3JDb25maWdBcmciOiIiLCJkYXRhVHlwZSI6Nywic2ltaWxhckZpZWxkcyI6IiIsInJvdyI6LTEsImVkaXRvciI6IiIsImVkaXRvckFyZyI6bnVsbCwibGVmdEJyYWNlIjowLCJ0aXRsZSI6IumUgOWUrumHkeminSIsImxvZ2ljIjowLCJxdWlja1F1ZXJ5IjoiMCIsImNvbXBhcmUiOjAsInJpZ2h0QnJhY2UiOjAsIm5hbWUiOiLplIDllK7ph5Hpop0ifSx7IndpZHRoIjotMSwiaGVpZ2h0IjotMSwiY29sIjotMSwicmVxdWlyZWQiOiIwIiwiZWRpdG9yQ29uZmlnIjoiIiwiY29uZGl0aW9uIjoiMCIsImVkaXRvckNvbmZpZ0FyZyI6IiIsImRhdGFUeXBlIjoxMSwic2ltaWxhckZpZWxkcyI6IiIsInJvdyI6LTEsImVkaXRvciI6IiIsImVkaXRvckFyZyI6bnVsbCwibGVmdEJyYWNlIjowLCJ0aXRsZSI6IuWuouaIt_WQjeensCIsImxvZ2ljIjowLCJxdWlja1F1ZXJ5IjoiMCIsImNvbXBhcmUiOjAsInJpZ2h0QnJhY2UiOjAsIm5hbWUiOiLlrqLmiLflkI3np7AifSx7IndpZHRoIjotMSwiaGVpZ2h0IjotMSwiY29sIjotMSwicmVxdWlyZWQiOiIwIiwiZWRpdG9yQ29uZmlnIjoiIiwiY29uZGl0aW9uIjoiMCIsImVkaXRvckNvbmZpZ0FyZyI6IiIsImRhdGFUeXBlIjoxMSwic2ltaWxhckZpZWxkcyI6IiIsInJvdyI6LTEsImVkaXRvciI6IiIsImVkaXRvckFyZyI6bnVsbCwibGVmdEJyYWNlIjowLCJ0aXRsZSI6IuWcsOWMuiIsImxvZ2ljIjowLCJxdWlja1F1ZXJ5IjoiMCIsImNvbXBhcmUiOjAsInJpZ2h0QnJhY2UiOjAsIm5hbWUiOiLlnLDljLoifSx7IndpZHRoIjotMSwiaGVpZ2h0IjotMSwiY29sIjotMSwicmVxdWlyZWQiOiIwIiwiZWRpdG9yQ29uZmlnIjoiIiwiY29uZGl0aW9uIjoiMCIsImVkaXRvckNvbmZpZ0FyZyI6IiIsImRhdGFUeXBlIjoxMSwic2ltaWxhckZpZWxkcyI6IiIsInJvdyI6LTEsImVkaXRvciI6IiIsImVkaXRvckFyZyI6bnVsbCwibGVmdEJyYWNlIjowLCJ0aXRsZSI6Iui1hOmHkeexu_WeiyIsImxvZ2ljIjowLCJxdWlja1F1ZXJ5IjoiMCIsImNvbXBhcmUiOjAsInJpZ2h0QnJhY2UiOjAsIm5hbWUiOiLotYTph5HnsbvlnosifSx7IndpZHRoIjotMSwiaGVpZ2h0IjotMSwiY29sIjotMSwicmVxdWlyZWQiOiIwIiwiZWRpdG9yQ29uZmlnIjoiIiwiY29uZGl0aW9uIjoiMCIsImVkaXRvckNvbmZpZ0FyZyI6IiIsImRhdGFUeXBlIjoxMSwic2ltaWxhckZpZWxkcyI6IiIsInJvdyI6LTEsImVkaXRvciI6IiIsImVkaXRvckFyZyI6bnVsbCwibGVmdEJyYWNlIjowLCJ0aXRsZSI6IumUgOWUruexu_WeiyIsImxvZ2ljIjowLCJxdWlja1F1ZXJ5IjoiMCIsImNvbXBhcmUiOjAsInJpZ2h0QnJhY2UiOjAsIm5hbWUiOiLplIDllK7nsbvlnosifSx7IndpZHRoIjotMSwiaGVpZ2h0IjotMSwiY29sIjotMSwicmVxdWlyZWQiOiIwIiwiZWRpdG9yQ29uZmlnIjoiIiwiY29uZGl0aW9uIjoiMCIsImVkaXRvckNvbmZpZ0FyZyI6IiIsImRhdGFUeXBlIjoxMSwic2ltaWxhckZpZWxkcyI6IiIsInJvdyI6LTEsImVkaXRvciI6IiIsImVkaXRvckFyZyI6bnVsbCwibGVmdEJyYWNlIjowLCJ0aXRsZSI6Iuiuoui0reaXpeacnyIsImxvZ2ljIjowLCJxdWlja1F1ZXJ5IjoiMCIsImNvbXBhcmUiOjAsInJpZ2h0QnJhY2UiOjAsIm5hbWUiOiLorqLotK3ml6XmnJ8ifSx7IndpZHRoIjotMSwiaGVpZ2h0IjotMSwiY29sIjotMSwicmVxdWlyZWQiOiIwIiwiZWRpdG9yQ29uZmlnIjoiIiwiY29uZGl0aW9uIjoiMCIsImVkaXRvckNvbmZpZ0FyZyI6IiIsImRhdGFUeXBlIjo3LCJzaW1pbGFyRmllbGRzIjoiIiwicm93IjotMSwiZWRpdG9yIjoiIiwiZWRpdG9yQXJnIjpudWxsLCJsZWZ0QnJhY2UiOjAsInRpdGxlIjoi5oqY5omj5q_U5L6LIiwibG9naWMiOjAsInF1aWNrUXVlcnkiOiIwIiwiY29tcGFyZSI6MCwicmlnaHRCcmFjZSI6MCwibmFtZSI6IuaKmOaJo_avlOS_iyJ9LHsid2lkdGgiOi0xLCJoZWlnaHQiOi0xLCJjb2wiOi0xLCJyZXF1aXJlZCI6IjAiLCJlZGl0b3JDb25maWciOiIiLCJjb25kaXRpb24iOiIwIiwiZWRpdG9yQ29uZmlnQXJnIjoiIiwiZGF0YVR5cGUiOjExLCJzaW1pbGFyRmllbGRzIjoiIiwicm93IjotMSwiZWRpdG9yIjoiIiwiZWRpdG9yQXJnIjpudWxsLCJsZWZ0QnJhY2UiOjAsInRpdGxlIjoi5Z_O5biCIiwibG9naWMiOjAsInF1aWNrUXVlcnkiOiIwIiwiY29tcGFyZSI6MCwicmlnaHRCcmFjZSI6MCwibmFtZSI6IuWfjuW4giJ9XSwibmFtZSI6ImRlbW9fc2FsZXMiLCJkYXRhU291cmNlIjoiZGVtbyJ9XSwiYnRuR3JvdXBzIjpbXSwidG9NeWNhbnZhc01vZGUiOiJubyJ9";
    	normalizeQuery(encodedQuery);
	}
}
