/*
 * Manages the file cache and row state behind a grouped report, where each summary level (group
 * field count plus one) gets its own pair of .idx and .dat files under the cache directory. Each
 * constructor resolves a FastReportConfig, builds the index manager and cache files for those
 * levels, and then stores the maximum row and column counts on the config. Every query resets the
 * shared config with initQueryConfig, sets its own selects, groups or conditions, and fetches
 * through the data engine. Fetched arrays carry a header row at index 0. Display rows map to a
 * level and an index in that level's file through rowIndexRecodeManager, while rowState holds one
 * Byte array per display row with one slot per group field.
 */
package com.ixrotor.show.cache.fast;

import com.runqian.report4.usermodel.IReport;
import com.ixrotor.impl.dataset.BigDataSetFactory;
import com.ixrotor.show.cache.CacheFileReader;
import com.ixrotor.show.cache.CacheFileWriter;
import com.ixrotor.show.cache.ReportCacheDataManager;
import com.ixrotor.show.data.engine.CustomDataSetDataEngine;
import com.ixrotor.show.data.engine.DataEngineFactory;
import com.ixrotor.show.data.engine.IDataEngine;
import com.ixrotor.show.data.engine.SQLDataSetDataEngine;
import com.ixrotor.show.domain.IndexRecodeManager;
import com.ixrotor.show.domain.Position;
import com.ixrotor.show.domain.ReportConfigManager;
import com.ixrotor.show.domain.fast.FastReportConfig;
import com.ixrotor.show.utils.ArrayUtils;
import com.ixrotor.show.utils.FileUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.commons.collections.map.ListOrderedMap;
import org.jdom.Document;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FastReportCacheDataManager extends ReportCacheDataManager {
	/**
	 * Shared, mutable query settings: every count and statistics method overwrites its selects and
	 * conditions, so after any call it holds the last query's settings.
	 */
	private FastReportConfig reportConfig = null;

	public FastReportCacheDataManager(Document doc, String dic, String reportId, String userId, Map<String, Object> customMap) {
		this.doc = doc;
		this.dic = dic;
		// Normalizes the directory so file names can be appended directly, e.g. "C:\cache" becomes
		// "C:/cache/".
		this.dic = this.dic.replace("\\", "/");
		if (!this.dic.endsWith("/")) {
			this.dic = this.dic + "/";
		}
		this.reportId = reportId;
		this.userId = userId;
		initConfig(doc, customMap);
	}

	public FastReportCacheDataManager(String reportDefineId, String dic, String reportId, String userId, Map<String, Object> customMap) {
		// Set before initConfig so getCacheFileName builds names from this id rather than from
		// reportId.
		this.reportDefineId = reportDefineId;
		this.dic = dic;
		this.dic = this.dic.replace("\\", "/");
		if (!this.dic.endsWith("/")) {
			this.dic = this.dic + "/";
		}
		this.reportId = reportId;
		this.userId = userId;
		initConfig(reportDefineId, customMap);
	}

	/**
	 * Uses the given config as is, but still creates the level files and recomputes the max counts
	 * on it.
	 */
	public FastReportCacheDataManager(Document doc, String dic, String reportId, String userId, FastReportConfig reportConfig) {
		this.doc = doc;
		this.dic = dic;
		this.dic = this.dic.replace("\\", "/");
		if (!this.dic.endsWith("/")) {
			this.dic = this.dic + "/";
		}
		this.reportId = reportId;
		this.userId = userId;
		this.reportConfig = reportConfig;
		initConfig();
	}

	/**
	 * Failures in the count queries are printed and swallowed, so construction still finishes and
	 * the config keeps whatever counts it had before.
	 */
	private void setMaxCounts() {
		try {
			reportConfig.setMaxRowCount(getMaxRowCount());
			reportConfig.setMaxColCount(getMaxColCount());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据总的数据集合创建rowState
	 * @param allData
	 * @param levelCount
	 * @param statsList
	 */
	public void initRowState(List allData, int levelCount, List statsList) {
		int firstLevelRowCount = 0;
		// The levelCount argument is used directly as the list index; rowState is appended to, not
		// cleared, with one zero-filled array per data row of that array, excluding the header.
		Object[][] firstLevelDataArray = (Object[][]) allData.get(levelCount);
		firstLevelRowCount = firstLevelDataArray.length - 1;
		for (int i = 0; i < firstLevelRowCount; i++) {
			Byte[] state = new Byte[reportConfig.getGroupFields().size()];
			for (int j = 0; j < state.length; j++) {
				state[j] = 0;
			}
			rowState.add(state);
		}
	}

	public void initRowState() {
		int firstLevelRowCount = 0;
		try {
			// On any failure the count stays 0 and no state arrays are added.
			firstLevelRowCount = getFirstLevelRowCount();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		for (int i = 0; i < firstLevelRowCount; i++) {
			Byte[] state = new Byte[reportConfig.getGroupFields().size()];
			for (int j = 0; j < state.length; j++) {
				state[j] = 0;
			}
			rowState.add(state);
		}
	}

	/**
	 * With no group fields both branches count the first select field. With groups, the custom
	 * engine returns a "dcount" value in data[1][0], while other engines return one row per
	 * distinct value of the first group field, so 3 regions give a 4-row result and a count of 3.
	 */
	private int getFirstLevelRowCount() throws NumberFormatException, Exception {
		IDataEngine engine = DataEngineFactory.getDataEngineInstance(reportConfig.getDatasetType());
		reportConfig.initQueryConfig();
		ListOrderedMap selects = new ListOrderedMap();
		int rlt = 0;
		if (engine instanceof CustomDataSetDataEngine) {
			if (reportConfig.getGroupFields().size() <= 0) {
				selects.put(reportConfig.getSelectFields().get(0), "count");
			} else {
				selects.put(reportConfig.getGroupFields().get(0), "dcount");
			}
			reportConfig.setSelects(selects);
			reportConfig.setQueryType(CustomDataSetDataEngine.QueryType_GroupData);
			Object[][] data = engine.fetch(reportConfig);
			if (data.length > 1) {
				rlt = Integer.parseInt(data[1][0].toString());
			}
		} else {
			// 得到第一级汇总的行数
			if (reportConfig.getGroupFields().size() <= 0) {
				selects.put(reportConfig.getSelectFields().get(0), "count");
			} else {
				selects.put(reportConfig.getGroupFields().get(0), "distinct");
			}
			reportConfig.setSelects(selects);
			reportConfig.setQueryType(CustomDataSetDataEngine.QueryType_GroupData);
			Object[][] data = engine.fetch(reportConfig);
			if (reportConfig.getGroupFields().size() <= 0) {
				if (data.length > 1) {
					rlt = Integer.parseInt(data[1][0].toString());
				}
			} else {
				if (data.length > 1) {
					// 去掉标题行
					rlt = data.length - 1;
				}
			}
		}
		return rlt;
	}

	private int getMaxRowCount() throws NumberFormatException, Exception {
		IDataEngine engine = DataEngineFactory.getDataEngineInstance(reportConfig.getDatasetType());
		if (engine instanceof SQLDataSetDataEngine) {
			reportConfig.initQueryConfig();
			ListOrderedMap selects = new ListOrderedMap();
			// First query: the "temp_field_count" count, read from data[1][0], is the base row
			// count before adding one summary row per distinct group value.
			selects.put("temp_field_count", "count"); // 得到最大序列列的数据
			Object[][] data = null;
			reportConfig.setSelects(selects);
			data = engine.fetch(reportConfig);
			int selectValueCount = 0;
			if (data.length > 1) {
				selectValueCount = Integer.parseInt(data[1][0].toString());
			}
			int groupValueCount = 0;
			// Adds each group field's distinct count, e.g. 100 base rows plus 5 and 12 distinct
			// values give 117. The config is reset before each field so earlier selects do not
			// carry over.
			for (int i = 0; i < reportConfig.getGroupFields().size(); i++) {
				reportConfig.initQueryConfig();
				selects = new ListOrderedMap();
				selects.put(reportConfig.getGroupFields().get(i), "dcount");
				reportConfig.setSelects(selects);
				data = engine.fetch(reportConfig);
				if (data.length > 1) {
					groupValueCount += Integer.parseInt(data[1][0].toString());
				} else {
					//有一些指标可能没统计出值来导致得不到总行数的数据，如COUNT_DISTINCT，所以这里又用COUNT尝试一次有没数据
					selects.put(reportConfig.getGroupFields().get(i), "count");
					reportConfig.setSelects(selects);
					data = engine.fetch(reportConfig);
					if (data.length > 1) {
						if (Integer.parseInt(data[1][0].toString()) > 0) {
							groupValueCount++;
						}
					}
				}
			}
			return selectValueCount + groupValueCount;
		} else {
			// Stays -1 unless a custom dataset class is configured and its instance is a
			// BigDataSetFactory. The class is instantiated only to test its type.
			int groupValueCount = -1;
			if (reportConfig.getCustomDataSetClass() != null && !"".equals(reportConfig.getCustomDataSetClass())) {
				Object dsObject = Class.forName(reportConfig.getCustomDataSetClass()).newInstance();
				if (dsObject instanceof BigDataSetFactory) { // 自定义大数据集限定
					reportConfig.initQueryConfig();
					ListOrderedMap selects = new ListOrderedMap();
					selects.put(reportConfig.getSelectFields().get(0), "count");
					reportConfig.setSelects(selects);
					reportConfig.setQueryType(CustomDataSetDataEngine.QueryType_TotalCount);
					Object[][] data = engine.fetch(reportConfig);
					if (data.length > 1) {
						groupValueCount = Integer.parseInt(data[1][0].toString());
					}
				}
				return groupValueCount;
			} else {
				return groupValueCount;
			}
		}
	}

	private int getMaxColCount() {
		// Same width as getColNames and readCacheRow: group fields followed by select fields.
		return reportConfig.getSelectFields().size() + reportConfig.getGroupFields().size();
	}

	private void initConfig(Document doc, Map<String, Object> customMap) {
		reportConfig = new FastReportConfig(doc, customMap);
		// 先获取汇总层数，以初始化索引记统管理器等
		int levelCount = reportConfig.getGroupFields().size() + 1;
		rowIndexRecodeManager = new IndexRecodeManager(levelCount);
		createCacheFiles(levelCount); //根据doc先创建好缓存文件
		// Runs last because the count queries need the config and the cache files set up first.
		setMaxCounts();
	}

	private void initConfig(String reportDefineId, Map<String, Object> customMap) {
		reportConfig = (FastReportConfig) ReportConfigManager.getInstance().getReportConfig(reportDefineId);
		// 先获取汇总层数，以初始化索引记统管理器等
		int levelCount = reportConfig.getGroupFields().size() + 1;
		rowIndexRecodeManager = new IndexRecodeManager(levelCount);
		createCacheFiles(levelCount); //先创建好缓存文件
		setMaxCounts();
	}

	private void initConfig() {
		// 先获取汇总层数，以初始化索引记统管理器等
		int levelCount = reportConfig.getGroupFields().size() + 1;
		rowIndexRecodeManager = new IndexRecodeManager(levelCount);
		createCacheFiles(levelCount); //先创建好缓存文件
		setMaxCounts();
	}

	private void createCacheFiles(int levelCount) {
		// 依次创建文件
		for (int level = 0; level < levelCount; level++) {
			// Each level gets a name built by getCacheFileName plus ".idx" and ".dat" in dic, e.g.
			// "r1_u7_0.idx" and "r1_u7_0.dat".
			String fileName = getCacheFileName(level);
			String indexFileName = dic + fileName + "." + "idx";
			String dataFileName = dic + fileName + "." + "dat";
			FileUtils.createFile(indexFileName);
			FileUtils.createFile(dataFileName);
		}
	}

	private String getCacheFileName(int level) {
		// Report "r1", user "u7", level 2 gives "r1_u7_2"; a non-empty reportDefineId replaces the
		// report id in the name.
		String fileName = reportId + "_" + userId;
		if (reportDefineId != null && !"".equals(reportDefineId)) {
			fileName = reportDefineId + "_" + userId;
		}
		fileName += "_" + level;
		return fileName;
	}

	public void writeCacheFile(Object[][] data, int level) {
		String fileName = getCacheFileName(level);
		// The writer takes the path without an extension.
		CacheFileWriter writer = new CacheFileWriter(dic + fileName);
		// Arrays with only a header row, or none, write nothing.
		if (data == null || data.length < 2) {
			return;
		}
		// Drops the header row so that file index 0 is the first data row, which is the index that
		// Position records point at.
		Object[][] dataToWrite = new Object[data.length - 1][];
		System.arraycopy(data, 1, dataToWrite, 0, data.length - 1);
		writer.write(dataToWrite);
	}

	/**
	 * Groups by category and series and selects both columns plus one aggregated stat column. Each
	 * value list becomes a parenthesized OR of equalities; a null or "null" value becomes "is
	 * null", and single quotes are doubled. Values ["a","null"] on column c give "( c='a'  or  c
	 * is null )". On any error, null is returned.
	 */
	public Object[][] getStatisticsData(String categoryColumn, String[] categoryValues, String seryColumn, String[] seryValues, String stat) {
		Object[][] rlt = null;
		ArrayList<String> group = new ArrayList<String>();
		group.add(categoryColumn);
		group.add(seryColumn);
		ListOrderedMap selects = new ListOrderedMap();
		selects.put(categoryColumn, null);
		selects.put(seryColumn, null);

		// stat must have the form "alias-aggregate", e.g. "amt-sum". Without a "-", reading index
		// 1 throws before the query runs.
		String statColumnAndExp[] = stat.split("-");
		String statName = getFieldName(statColumnAndExp[0]); // stat中的字段名使用别名，这里在使用时改回真实的字段名
		selects.put(statName, statColumnAndExp[1]);

		ArrayList<String> conditionList = new ArrayList<String>();
		String categoryCond = "";
		if (categoryValues.length > 0) {
			categoryCond = "(";
			for (int i = 0; i < categoryValues.length; i++) {
				if (categoryValues[i] == null || "null".equalsIgnoreCase(categoryValues[i])) {
					categoryCond += " " + categoryColumn + " is null ";
				} else {
					categoryCond += " " + categoryColumn + "='" + categoryValues[i].replace("'", "''") + "' ";
				}
				if (i < categoryValues.length - 1) {
					categoryCond += " or ";
				}
			}
			categoryCond += ")";
			conditionList.add(categoryCond);
		}
		String seryCond = "";
		if (seryValues.length > 0) {
			seryCond = "(";
			for (int i = 0; i < seryValues.length; i++) {
				if (seryValues[i] == null || "null".equalsIgnoreCase(seryValues[i])) {
					seryCond += " " + seryColumn + " is null ";
				} else {
					seryCond += " " + seryColumn + "='" + seryValues[i].replace("'", "''") + "' ";
				}
				if (i < seryValues.length - 1) {
					seryCond += " or ";
				}
			}
			seryCond += ")";
			conditionList.add(seryCond);
		}
		// 抽取数据
		try {
			reportConfig.initQueryConfig();
			reportConfig.setGroups(group);
			reportConfig.setSelects(selects);
			reportConfig.setConditions(conditionList);
			// Begin and length are both set to 0 for this query.
			reportConfig.setBegin(0);
			reportConfig.setLength(0);
			IDataEngine engine = DataEngineFactory.getDataEngineInstance(reportConfig.getDatasetType());
			rlt = engine.fetch(reportConfig);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rlt;
	}

	private String getFieldName(String alias) {
		// Returns null for an alias that is not in the config's alias map.
		return (String) reportConfig.getAliasFieldMap().get(alias);
	}

	/**
	 * Groups by category only. Each seryValues entry is a measure alias, paired by position with
	 * statTypes[i], so statTypes must be at least as long. No series condition is built, and begin
	 * and length are not reset.
	 */
	public Object[][] getStatisticsData(String categoryColumn, String[] categoryValues, String[] seryValues, String[] statTypes) {
		Object[][] rlt = null;
		ArrayList<String> group = new ArrayList<String>();
		group.add(categoryColumn);
		ListOrderedMap selects = new ListOrderedMap();
		selects.put(categoryColumn, null);
		for (int i = 0; i < seryValues.length; i++) {
			selects.put(getFieldName(seryValues[i]), statTypes[i]);// stat中的字段名使用别名，这里在使用时改回真实的字段名
		}

		ArrayList<String> conditionList = new ArrayList<String>();
		String categoryCond = "";
		if (categoryValues.length > 0) {
			categoryCond = "(";
			for (int i = 0; i < categoryValues.length; i++) {
				if (categoryValues[i] == null || "null".equalsIgnoreCase(categoryValues[i])) {
					categoryCond += " " + categoryColumn + " is null ";
				} else {
					categoryCond += " " + categoryColumn + "='" + categoryValues[i].replace("'", "''") + "' ";
				}
				if (i < categoryValues.length - 1) {
					categoryCond += " or ";
				}
			}
			categoryCond += ")";
			conditionList.add(categoryCond);
		}
		// 抽取数据
		try {
			reportConfig.initQueryConfig();
			reportConfig.setGroups(group);
			reportConfig.setSelects(selects);
			reportConfig.setConditions(conditionList);
			IDataEngine engine = DataEngineFactory.getDataEngineInstance(reportConfig.getDatasetType());
			rlt = engine.fetch(reportConfig);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

		}
		return rlt;
	}

	/**
	 * Replaces each cell in place with {"v": value, "s": state}. Group columns take their state
	 * from rowState[begin + i], and select columns get 0.
	 */
	public JSONArray addState(JSONArray result, int begin) {
		try {
			for (int i = 0; i < result.length(); i++) {
				JSONArray row = result.getJSONArray(i);
				for (int j = 0; j < row.length(); j++) {
					JSONObject cell = new JSONObject();
					byte state = j < reportConfig.getGroupFields().size() ? rowState.get(begin + i)[j] : (byte) 0;
					String value = row.getString(j);
					// 新加汇总
					if (state == (byte) -1 && !"".equals(value.trim())) {// 此刻本行汇总行
						// Marks a subtotal label only on the deepest non-blank group column. With
						// groups [region, city], a row ["East", "", 10] in state -1 shows
						// "East合计".
						if ((j < reportConfig.getGroupFields().size() - 1 && "".equals(row.getString(j + 1).trim())) || j == reportConfig.getGroupFields().size() - 1) {
							// 保证正确的数据行上才添加合记字眼
							value += "合计";
						}
					}
					// 新加汇总结束
					cell.put("v", value);
					cell.put("s", state);
					row.put(j, cell);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Removes from the end backward so that earlier indices stay valid while the list shrinks. It
	 * removes begin through begin+length-1.
	 */
	public void removeState(int begin, int length) {
		for (int i = begin + length - 1; i >= begin; i--) {
			rowState.remove(i);
		}
	}

	/**
	 * 获取数据从缓存文件
	 * @param begin
	 *            开始行，rowno，应该与getData中的保持一至
	 * @param length
	 * 				 长度，表示要去取的行数
	 * @param level
	 * 				 级别，表示从第level级开始取值
	 * @return
	 */
	public JSONArray getDataFromCacheFile(int begin, int length, int level) {
		JSONArray result = new JSONArray();
		List<Position> poss = rowIndexRecodeManager.getPositionList(begin, length);
		for (int i = 0; i < poss.size(); i++) {
			Position position = poss.get(i);
			// Rows shallower than the requested level are skipped. Each row read is an Object[][]
			// put at the position of its display row i.
			if (position.getLevel() >= level) {
				String fileName = getCacheFileName(position.getLevel());
				Object[][] row = readCacheRow(fileName, position.getIndex());
				try {
					result.put(i, row);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * 获取数据根据rowIndexRecodeManager
	 * @return
	 */
	public Object[][] getData(int begin, int length) {
		if (length <= 0) {
			// A length of zero or less means all rows that rowState tracks.
			length = rowState.size();
		}
		List<Object[]> rlt = new ArrayList<Object[]>();
		rlt.add(getColNames());
		List<Position> poss = rowIndexRecodeManager.getPositionList(begin, length);
		for (int i = 0; i < poss.size(); i++) {
			Position position = poss.get(i);
			String fileName = getCacheFileName(position.getLevel());
			// readCacheRow returns a one-row block, so only row[0] is added after the header.
			Object[][] row = readCacheRow(fileName, position.getIndex());
			if (row != null && row.length > 0) {
				rlt.add(row[0]);
			}
		}
		return rlt.toArray(new Object[rlt.size()][]);
	}

	/**
	 * 获取数据根据rowIndexRecodeManager
	 * @return
	 */
	public Object[][] getFirstPageData(List allData, int begin, int length) {
		// Same as getData, but rows come from the in-memory level arrays instead of the cache
		// files.
		if (length <= 0) {
			length = rowState.size();
		}
		List<Object[]> rlt = new ArrayList<Object[]>();
		rlt.add(getColNames());
		List<Position> poss = rowIndexRecodeManager.getPositionList(begin, length);
		for (int i = 0; i < poss.size(); i++) {
			Position position = poss.get(i);
			Object[] row = getRowFromAllData(allData, position.getLevel(), position.getIndex());
			if (row != null) {
				rlt.add(row);
			}
		}
		return rlt.toArray(new Object[rlt.size()][]);
	}

	/**
	 * 从总的数据集合中获取某行的数据
	 * @param allData
	 * @param level
	 * @param index
	 * @return
	 */
	private Object[] getRowFromAllData(List allData, int level, int index) {
		// Level 0 is the last element of allData, so with three arrays level 0 reads index 2 and
		// level 2 reads index 0. Dropping the header makes index match the file index.
		Object[][] levelData = (Object[][]) allData.get(allData.size() - level - 1);
		Object[][] dataToWrite = new Object[levelData.length - 1][];
		System.arraycopy(levelData, 1, dataToWrite, 0, levelData.length - 1);
		return dataToWrite[index];
	}

	public String[] getColNames() {
		List<String> rlt = new ArrayList<String>();
		// Group columns come first, then select columns, the same order used for the width in
		// readCacheRow.
		rlt.addAll(reportConfig.getGroupFields());
		rlt.addAll(reportConfig.getSelectFields());
		return rlt.toArray(new String[rlt.size()]);
	}

	private Object[][] readCacheRow(String fileName, int index) {
		CacheFileReader reader = new CacheFileReader(dic + fileName);
		int width = reportConfig.getGroupFields().size() + reportConfig.getSelectFields().size();
		// Reads one row of full width starting at the given file index, returned as a one-row
		// Object[][].
		return reader.read(index, 1, width);
	}

	public Object[][] getSubSumRow(int rowno, int level) {
		Object[][] row = null;
		// Level 0 returns null without reading; deeper levels return the cached row of that
		// display row.
		if (level >= 1) {// 本级以下的层级才能对比自己和上级的值
			// 得到本行在文件中的位置信息
			Position position = rowIndexRecodeManager.getPosition(rowno);
			String fileName = getCacheFileName(position.getLevel());
			row = readCacheRow(fileName, position.getIndex());
		}
		if (row != null) {
			for (int i = 0; i < row.length; i++) {
				for (int j = 0; j < row[i].length; j++) {
				}
			}
		}
		return row;
	}

	/**
	 * Each array is inserted at the same index, so the count new rows occupy index to
	 * index+count-1 and push the existing rows down. With level 1, three group fields and
	 * stateValue -1, each array is [1, -1, -1].
	 */
	public void insertRowState(int level, int index, int count, byte stateValue) {
		for (int i = 0; i < count; i++) {
			Byte[] state = new Byte[reportConfig.getGroupFields().size()];
			for (int j = 0; j < state.length; j++) {
				if (j < level) {
					state[j] = 1;
				} else {
					state[j] = stateValue;
				}
			}
			rowState.add(index, state);
		}
	}

	public void insertRowState(int level, int index, int count) {
		// New rows default to state 0 from the given level onward.
		insertRowState(level, index, count, (byte) 0);
	}

	public void setRowState(int level, int begin, int length) {
		// When begin + length is past the end, the list is first padded with zero-filled arrays up
		// to begin + length, so the set calls below have slots to fill.
		if (begin + length > rowState.size()) {
			for (int i = rowState.size(); i < (begin + length); i++) {
				Byte[] padding = new Byte[reportConfig.getGroupFields().size()];
				Arrays.fill(padding, (byte) 0);
				rowState.add(padding);
			}
		}
		// Overwrites each row with 1 below the level and 0 from it on, e.g. level 2 with three
		// group fields gives [1, 1, 0].
		for (int i = begin; i < begin + length; i++) {
			Byte[] state = new Byte[reportConfig.getGroupFields().size()];
			for (int j = 0; j < state.length; j++) {
				if (j < level) {
					state[j] = 1;
				} else {
					state[j] = 0;
				}
			}
			rowState.set(i, state);
		}
	}

	public void printState() {
		for (Byte[] state : rowState) {
			ArrayUtils.printArray(state);
		}
	}

	@Override
	public String getDic() {
		return dic;
	}

	@Override
	public void setDic(String dic) {
		// Stored as given, without the slash normalization the constructors apply. A value lacking
		// a trailing "/" joins directly onto the file names.
		this.dic = dic;
	}

	@Override
	public String getReportId() {
		return reportId;
	}

	@Override
	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	@Override
	public IReport getReport() {
		return report;
	}

	@Override
	public void setReport(IReport report) {
		this.report = report;
	}

	@Override
	public String getUserId() {
		return userId;
	}

	@Override
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Returns the config in use by this manager.
	 */
	public FastReportConfig getReportConfig() {
		return reportConfig;
	}

	public void setReportConfig(FastReportConfig reportConfig) {
		this.reportConfig = reportConfig;
	}

	@Override
	public String getCellStateMD5() {
		return cellStateMD5;
	}

	@Override
	public void setCellStateMD5(String cellStateMD5) {
		this.cellStateMD5 = cellStateMD5;
	}

	@Override
	public Map<String, JSONArray> getCacheDataMap() {
		return cacheDataMap;
	}

	@Override
	public void setCacheDataMap(Map<String, JSONArray> cacheDataMap) {
		this.cacheDataMap = cacheDataMap;
	}

	@Override
	public ExecutorService getThreadPool() {
		return threadPool;
	}

	@Override
	public void setThreadPool(ExecutorService threadPool) {
		this.threadPool = threadPool;
	}

	@Override
	public List<Byte[]> getRowState() {
		// Returns the live list, so callers that change it also change what addState and
		// removeState see.
		return rowState;
	}

	@Override
	public void setRowState(List<Byte[]> rowState) {
		this.rowState = rowState;
	}

	/**
	 *
	 * @param categoryColumn
	 * @param categoryValue 对应图表的x轴的可以多个，逗号分隔
	 * @param seryColumn
	 * @param seryValue 系列值可多个，逗号分隔
	 * @param stat 格式为：字段名-统计方式
	 * @return 按x轴值、系列值顺序排列的统计值，逗号分隔
	 */
	public String getStatValue(String categoryColumn, String categoryValue, String seryColumn, String seryValue, String stat) {
		// Both lists are split on commas, and the grid starts at "0" so that missing combinations
		// still print. Categories "Q1,Q2" and series "A,B" with only (Q1, B) = 5 give "0,5,0,0",
		// in row-major order.
		String[] categoryValues = categoryValue.split(",");
		String[] seryValues = seryValue.split(",");
		String[][] data = new String[categoryValues.length][seryValues.length];
		for (int i = 0; i < data.length; i++) {
			for (int j = 0; j < data[i].length; j++) {
				data[i][j] = "0";
			}
		}
		Object[][] rs = getStatisticsData(categoryColumn, categoryValues, seryColumn, seryValues, stat);
		// Starts at 1 to skip the header. Result rows whose category or series value is not in the
		// lists are ignored.
		for (int i = 1; rs != null && i < rs.length; i++) {
			int rowIndex = getIndex(categoryValues, rs[i][0]);
			int colIndex = getIndex(seryValues, rs[i][1]);
			if (rowIndex < 0 || colIndex < 0) {
				continue;
			}
			data[rowIndex][colIndex] = rs[i][2].toString();
		}
		String rlt = "";
		for (int i = 0; i < categoryValues.length; i++) {
			for (int j = 0; j < seryValues.length; j++) {
				rlt += data[i][j] + ",";
			}
		}
		if (rlt.endsWith(",")) {
			rlt = rlt.substring(0, rlt.lastIndexOf(","));
		}
		return rlt;
	}

	/**
	 * @param categoryColumn
	 * @param categoryValue 对应图表的x轴的可以多个，逗号分隔
	 * @param seryColumn
	 * @param seryValue 系列值可多个，逗号分隔
	 * @param statType 格式为：统计方式1,统计方式2,统计方式3,...
	 * @return 按x轴值、系列值顺序排列的统计值，逗号分隔
	 */
	public String getStatValue2(String categoryColumn, String categoryValue, String seryColumn, String seryValue, String statType) {
		String[] categoryValues = categoryValue.split(",");
		String[] seryValues = seryValue.split(",");
		String[][] data = new String[categoryValues.length][seryValues.length];
		for (int i = 0; i < data.length; i++) {
			for (int j = 0; j < data[i].length; j++) {
				data[i][j] = "0";
			}
		}
		// Each entry of statType pairs by position with a series alias in getStatisticsData.
		Object[][] rs = getStatisticsData(categoryColumn, categoryValues, seryValues, statType.split(","));
		for (int i = 1; rs != null && i < rs.length; i++) {
			int rowIndex = getIndex(categoryValues, rs[i][0]);
			if (rowIndex < 0) {
				continue;
			}
			// Result column j+1 (after the category) fills series slot j, so the result columns
			// follow the order of the series list.
			for (int j = 0; j < rs[i].length - 1; j++) {
				data[rowIndex][j] = rs[i][j + 1].toString();
			}
		}
		String rlt = "";
		for (int i = 0; i < categoryValues.length; i++) {
			for (int j = 0; j < seryValues.length; j++) {
				rlt += data[i][j] + ",";
			}
		}
		if (rlt.endsWith(",")) {
			rlt = rlt.substring(0, rlt.lastIndexOf(","));
		}
		return rlt;
	}

	protected int getIndex(Object[] values, Object obj) {
		for (int i = 0; i < values.length; i++) {
			// Compares as strings, so a null result value becomes "null" and matches a "null"
			// entry, which is the same token the conditions turn into "is null".
			if (values[i].toString().equals(String.valueOf(obj))) {
				return i;
			}
		}
		return -1;
	}
}
