/*
 * Serves fast-report requests for one report definition held in a FastReportConfig, whose cache
 * manager keeps the level cache files, the per-row state list and the index records. For grouped
 * reports, cacheData either builds every level at once or caches only the top level, leaving
 * deeper levels to be fetched when a row is unfolded. In the full build, detail rows are folded
 * bottom-up into statistic records and each level is written to its own cache file. Paging,
 * export, printing and charting then read pages from the cache and turn them into corner,
 * row-header, column-header and data JSON cells, which are decorated with alarms, links and
 * formats. Fold and unfold calls edit the shared row-state list, so any later paging call sees the
 * changed row numbering.
 */
package com.ixrotor.show.service.fast;

import com.runqian.mis2.access.UserInfo;
import com.runqian.report4.cache.CacheManager;
import com.runqian.report4.cache.ReportCache;
import com.runqian.report4.cache.ReportEntry;
import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.view.html.LinkUrlListener;
import com.ixrotor.common.log.Logger;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.export.domain.FastReportObject;
import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.show.cache.ReportCacheDataManager;
import com.ixrotor.show.cache.fast.FastReportCacheDataManager;
import com.ixrotor.show.config.ShowConfig;
import com.ixrotor.show.data.engine.CustomDataSetDataEngine;
import com.ixrotor.show.data.engine.DataEngineFactory;
import com.ixrotor.show.data.engine.IDataEngine;
import com.ixrotor.show.domain.IndexRecode;
import com.ixrotor.show.domain.Node;
import com.ixrotor.show.domain.Pointer;
import com.ixrotor.show.domain.Position;
import com.ixrotor.show.domain.ReportConfigManager;
import com.ixrotor.show.domain.fast.FastReportConfig;
import com.ixrotor.show.exporter.Exporter;
import com.ixrotor.show.service.ACommonQueryOper;
import com.ixrotor.show.service.ADocOperate;
import com.ixrotor.show.service.IUpdateConfigDoc;
import com.ixrotor.show.service.ShowReportService;
import com.ixrotor.show.utils.ArrayUtils;
import com.ixrotor.show.utils.CommonUtils;
import com.ixrotor.show.utils.FileUtils;
import com.ixrotor.show.utils.GraphUtils;
import com.ixrotor.show.utils.ParamUtils;
import com.ixrotor.show.utils.RAQTo16Color;
import com.ixrotor.show.utils.UnitUtils;
import com.ixrotor.show.utils.XMLUtils;
import com.ixrotor.showReport.record.SRPerfRecord;
import com.ixrotor.showReport.utils.ShowReportUtils;
import com.ixrotor.utils.CustomerDataWriter;
import com.ixrotor.utils.IDataReader;
import com.ixrotor.utils.IDataWriter;
import com.ixrotor.utils.NGRPathUtils;
import com.ixrotor.utils.SampleDataReader;
import com.ixrotor.view.listener.LinkForSecListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.MathContext;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 快表显示服务层.
 * easy报表服务类
 * 报表查看功能的业务层
 * <p>
 * Serves fast-report requests: clearing the cache, paging rows out of the cache, appending
 * expression (target) columns, and turning the rows into JSON cells. In those cells, area 0 is the
 * corner, 1 the column header, 2 the row header and 3 the data.
 */
public class ShowFastReportService extends ShowReportService {
	/**
	 * 快速报表 单元格联动
	 * 数据单元格链接监听器
	 */
	private LinkUrlListener linkUrlListener = new LinkForSecListener();

	/**
	 * Set by getData(HttpServletRequest, ...) and getUnfoldData, and handed to the link listener
	 * in addHrefs; other entry points leave whatever an earlier call on the same instance stored.
	 */
	private HttpServletRequest request;

	/** The number of detail rows that each group row of a stat stands for; a detail row stands for one. */
	private Map<Object[], Integer> rowCounts = new IdentityHashMap<Object[], Integer>();

	/**
	 * 生成快速报表缓存
	 *
	 * @param cacheDataManager
	 * @param length
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private void writeReportCache(FastReportCacheDataManager cacheDataManager, boolean cacheSelectFields, int length) throws Exception {
		// Full build for a grouped report below the cell limit: fetch every detail row up to
		// maxRowCount, append target columns, fold the rows into group levels from the deepest
		// upward, index the rows, then write one cache file per level. allData ends as [detail
		// rows, deepest group level, …, top group level], each array keeping its header row at
		// index 0. The cacheSelectFields and length arguments are not read in this method.
		FastReportConfig config = cacheDataManager.getReportConfig();
		// 统计公式
		Map<String, String> statMap = config.getStatMap();
		// 分组级数
		int levelCount = config.getGroupFields().size();

		// 保存所有层级的数据
		List allData = new ArrayList();
		// 本报表需要计算的统计公式列表
		List statsList = parseStatMap(statMap);

		// 获取报表数据
		Object[][] selectFiledsData = fetchLevelData(config, levelCount, 0, config.getMaxRowCount(), "");

		// 计算汇总列及分组总计和总计行
		selectFiledsData = calcTarget(config, selectFiledsData);

		// 保存有汇总记录的数据层级
		Object[][] selectFiledsDataCopy = new Object[selectFiledsData.length][];
		// Shallow per-row copy, so the detail level stored in allData has its own row arrays,
		// separate from those handed to computeLastLevel. Cell values are still shared between the
		// two.
		for (int i = 0; i < selectFiledsData.length; i++) {
			selectFiledsDataCopy[i] = new Object[selectFiledsData[i].length];
			System.arraycopy(selectFiledsData[i], 0, selectFiledsDataCopy[i], 0, selectFiledsData[i].length);
		}
		// Index 0 of allData is the detail level; writeLevelCaches and buildRowIndexes both rely
		// on that position.
		allData.add(selectFiledsDataCopy);
		// 有分组的情况生成更高分组的汇总层级
		if (levelCount > 0) {
			// 最底一层统计数据
			List<Object[]> lastLevelData = computeLastLevel(config.getStatMap(), selectFiledsData, levelCount, statsList);

			// 转为为二维数组
			Object[][] lastLevelDataArray = toArray2D(lastLevelData);
			// 保存最底一层分组层级
			allData.add(lastLevelDataArray);

			// 生成高层级的汇总数据
			buildUpperLevels(config, levelCount, allData, lastLevelData, statsList);
		}
		// Indexing runs before writing because, for statPosition 1 or 2, buildRowIndexes replaces
		// the top level in allData with a copy that has the grand-total row appended. That
		// extended array is the one writeLevelCaches then stores.
		buildRowIndexes(cacheDataManager, allData, levelCount, config.getStatPosition(), statsList);
		// 写缓存文件
		writeLevelCaches(cacheDataManager, levelCount, allData);
	}

	/**
	 * 转为为二维数组
	 *
	 * @param list
	 * @return
	 */
	private Object[][] toArray2D(List<Object[]> list) {
		// A null list entry becomes a one-cell row holding an empty string; computeLastLevel and
		// computeLevel add null when a statistic slot was never filled. Other rows are copied cell
		// by cell, so the stored arrays are new objects and rowCounts, which is keyed by array
		// identity, does not find them.
		Object[][] array = new Object[list.size()][];
		for (int i = 0; i < list.size(); i++) {
			Object[] s = (Object[]) list.get(i);
			if (s == null) {
				array[i] = new Object[1];
				for (int j = 0; j < 1; j++) {
					array[i][j] = "";
				}
			} else {
				array[i] = new Object[s.length];
				for (int j = 0; j < s.length; j++) {
					array[i][j] = s[j];
				}
			}
		}
		return array;
	}

	/**
	 * 写缓存文件
	 *
	 * @param cacheDataManager
	 * @param levelCount
	 * @param allData
	 * @throws Exception
	 */
	private void writeLevelCaches(FastReportCacheDataManager cacheDataManager, int levelCount, List allData) throws Exception {
		// After the increment, allData index i is written to cache level levelCount - i - 1. With
		// two group fields and details shown, the detail rows (index 0) go to level 2, the deepest
		// group (index 1) to level 1 and the top group (index 2) to level 0. With details hidden,
		// the loop starts at 1 and the same mapping puts the top group at level 0.
		FastReportConfig config = cacheDataManager.getReportConfig();
		if (config.isShowDetails()) {
			levelCount++;
			for (int i = 0; i < levelCount; i++) {
				cacheDataManager.writeCacheFile((Object[][]) allData.get(i), levelCount - i - 1);
			}
		} else {
			levelCount++;
			for (int i = 1; i < levelCount; i++) {
				cacheDataManager.writeCacheFile((Object[][]) allData.get(i), levelCount - i - 1);
			}
		}
	}

	/**
	 * 获取第一页
	 *
	 * @param cacheDataManager
	 * @param allData
	 * @return
	 */
	private Object[][] getFirstPage(FastReportCacheDataManager cacheDataManager, List allData, int length) {
		// 起始行号
		int begin = 0;
		// begin is fixed at 0, so the cache manager is always asked for the first length rows of
		// allData.
		Object[][] orgiData = cacheDataManager.getFirstPageData(allData, begin, length);
		return orgiData;
	}

	/**
	 * 生成高层级的汇总数据
	 *
	 * @param config
	 * @param levelCount
	 * @param allData
	 * @param lastLevelData
	 */
	private void buildUpperLevels(FastReportConfig config, int levelCount, List allData, List<Object[]> lastLevelData, List statsList) {
		// 先计算最底一层分组层级的数据
		List<Object[]> prevLevelData = lastLevelData;
		// Walks from level levelCount - 1 down to 1, each pass folding the previous list into
		// coarser groups. With three group fields the passes run at levels 2 and 1, adding two
		// arrays after the deepest one. The list itself, not its array copy, is carried into the
		// next pass, so rowCounts entries that accumulateStat set on those records stay reachable
		// for weighted averages.
		for (int level = levelCount - 1; level > 0; level--) {
			// 计算较高层级的统计结果
			List<Object[]> tempLevelData = computeLevel(config.getStatMap(), prevLevelData, level, levelCount, statsList);

			// 低层级数据（为上一个数据集）
			Object[][] tempLevelDataArray = toArray2D(tempLevelData);
			// 保存一个分组层级
			allData.add(tempLevelDataArray);

			prevLevelData = tempLevelData;
		}
	}

	/**
	 * Groups the detail rows (row 0 is the header) on their first levelCount columns and emits one
	 * record per statistic for each group, in statsList order. The result is the header followed
	 * by blocks of statsList.size() rows, one block per group, e.g. 1 + 2 × 2 = 5 rows for two
	 * groups with sum and count. Rows must arrive sorted on the group columns, because a group
	 * ends as soon as the next row differs. statGroupMap holds the open record for each statistic,
	 * and null means the next row starts a new record.
	 */
	private List<Object[]> computeLastLevel(Map<String, String> statMap, Object[][] selectFiledsData, int levelCount, List statsList) {
		int level = levelCount;
		// 低层级数据（为上一个数据集）
		List<Object[]> lastLevelData = new ArrayList<Object[]>();
		// 每种统计的结果
		Map<String, Object[]> statGroupMap = new HashMap<String, Object[]>();
		// 统计还没有存值的处理
		Map<Integer, HashSet<Object>> dcount = new HashMap<Integer, HashSet<Object>>();

		// 保存数据行
		lastLevelData.add(selectFiledsData[0]);
		// Every statistic starts with no open record; the array built on the next line is
		// discarded before the map sees it.
		for (Object stat : statsList) {
			Object[] statGroup = new Object[selectFiledsData[0].length];
			// 改成null  有利于判断计算是否完成  因为有可能下一组的数据刚好只有一行
			statGroup = null;
			statGroupMap.put((String) stat, statGroup);
		}

		// 只有一行数据的情况
		if (selectFiledsData.length == 2) {
			// With a header and one data row, each statistic's record is built from that row alone
			// and emitted at once. The main loop below needs at least two data rows because it
			// compares row with row + 1.
			for (Object stat : statsList) {
				Object[] statGroup = statGroupMap.get((String) stat);
				statGroup = accumulateStat(statGroup, selectFiledsData[1], level, levelCount, statMap, (String) stat, dcount);

				lastLevelData.add(statGroup);

				statGroup = null;
				statGroupMap.put((String) stat, statGroup);
			}
		} else {
			// 逐行扫描数据，判断当前层级与下一行是否相等
			for (int row = 1; row < selectFiledsData.length - 1; row++) {
				// 判断是否与下一行的分组相同
				boolean isNewRow = isRowChanged(selectFiledsData[row], selectFiledsData[row + 1], level);

				// isNewRow means the current row is the last of its group. The row is folded into
				// each open record, the finished records are emitted, and the slots are reset to
				// null so the next row opens new records.
				if (isNewRow) {
					// 当前层级需要产生一条记录
					for (Object stat : statsList) {
						Object[] statGroup = statGroupMap.get((String) stat);
						statGroup = accumulateStat(statGroup, selectFiledsData[row], level, levelCount, statMap, (String) stat, dcount);

						lastLevelData.add(statGroup);

						statGroup = null;
						statGroupMap.put((String) stat, statGroup);
					}
					// Distinct-value sets are kept per group, keyed by column offset, so they are
					// emptied here before the next group's first row seeds them again.
					dcount.clear();
					// 如果下一行已经没有数据，则需要加上最后一行
					if (row == selectFiledsData.length - 2) {
						// When row is the second-to-last data row, the loop will not visit the
						// final row. That row is therefore folded into fresh records here, and
						// those records are emitted after the loop.
						for (Object stat : statsList) {
							Object[] statGroup = statGroupMap.get((String) stat);
							statGroup = accumulateStat(statGroup, selectFiledsData[row + 1], level, levelCount, statMap, (String) stat, dcount);
							statGroupMap.put((String) stat, statGroup);
						}
					}
				} else {
					// 当前层级不需要新的记录
					for (Object stat : statsList) {
						Object[] statGroup = statGroupMap.get((String) stat);
						statGroup = accumulateStat(statGroup, selectFiledsData[row], level, levelCount, statMap, (String) stat, dcount);
						statGroupMap.put((String) stat, statGroup);
					}

					// 如果下一行已经没有数据，则需要加上最后一行
					if (row == selectFiledsData.length - 2) {
						// Tail case when the last two rows share a group: the final row joins the
						// still-open records instead of starting new ones.
						for (Object stat : statsList) {
							Object[] statGroup = statGroupMap.get((String) stat);
							statGroup = accumulateStat(statGroup, selectFiledsData[row + 1], level, levelCount, statMap, (String) stat, dcount);
							statGroupMap.put((String) stat, statGroup);
						}
					}
				}
			}

			// 加上最后一组的统计结果
			for (Object stat : statsList) {
				// Emits the open record of each statistic for the final group, which the loop
				// never emits.
				Object[] statGroup = statGroupMap.get((String) stat);
				lastLevelData.add(statGroup);
			}
		}

		// Holds the header plus groups × statsList.size() records; toArray2D turns any null record
		// into a one-cell empty row.
		return lastLevelData;
	}

	/**
	 * Folds one row or record into the open record for one statistic and returns that record. A
	 * null record starts as a copy of the incoming row. Otherwise each statistic column whose
	 * statMap entry names this stat is combined by that stat's rule. The i-th statMap entry, in
	 * iteration order, is paired with column levelCount + i, so the map's order has to follow the
	 * row's statistic column order.
	 */
	private Object[] accumulateStat(Object[] tempGroup, Object[] selectFiledsData, int level, int levelCount, Map<String, String> statMap, String stat, Map<Integer, HashSet<Object>> dcount) {
		if (tempGroup == null) {
			// 记录行
			tempGroup = (Object[]) selectFiledsData.clone();
			rowCounts.put(tempGroup, rowCount(selectFiledsData));
			// 需要计算新的初始值
			int i = 0;
			// For a new record, each statistic column is either seeded for this stat or blanked
			// when its entry does not apply.
			for (Map.Entry<String, String> e : statMap.entrySet()) {
				// indexOf matches substrings and an entry may list several stats, e.g. sum,max.
				// Because dcount contains count, the third clause stops a column marked dcount
				// from being seeded in a count record. An entry marked empty blanks the column.
				if (!e.getValue().equalsIgnoreCase("empty") && e.getValue().indexOf(stat) >= 0
						&& (!e.getValue().equals("dcount") || !stat.equals("count"))) {
					// 本列有需要统计的情况
					if (e.getValue().indexOf(stat) >= 0) {
						// Only at the detail level is a count seeded with 1. At upper levels the
						// incoming record already holds a count, and the copy keeps it.
						if ((level == levelCount) && stat.equalsIgnoreCase("count")) {
							// 计数类的每一行长度为1
							tempGroup[levelCount + i] = 1;
						}
						// The first value is added to this column's distinct set before the cell
						// is overwritten with 1, so later rows compare against it.
						if ((level == levelCount) && stat.equalsIgnoreCase("dcount")) {
							// 给dcount初始化为1并存准备的值
							HashSet<Object> temp = new HashSet<Object>();
							temp.add(tempGroup[levelCount + i]);
							dcount.put(i, temp);
							tempGroup[levelCount + i] = 1;
						}
					}
				} else {
					// 无统计，或去重列不参与计数
					tempGroup[levelCount + i] = "";
				}
				i++;
			}
		} else {
			// the rows that the group's average and the incoming one each stand for
			int n = rowCount(tempGroup);
			// n is the number of detail rows behind the open record and m the number behind the
			// incoming row. A detail row counts as 1, and a group record counts as the value
			// rowCounts stored for it.
			int m = rowCount(selectFiledsData);
			int i = 0;
			// One pass over the statistic columns; a column is changed only when its entry names
			// the current stat and a branch below matches that stat's name.
			for (Map.Entry<String, String> e : statMap.entrySet()) {
				// Sum adds the incoming cell to the record's cell. The type check is made on the
				// incoming cell only, so the record's cell must hold the same boxed type or the
				// cast throws ClassCastException.
				if (e.getValue().indexOf(stat) >= 0 && stat.equalsIgnoreCase("sum")) {
					// 一行的统计
					if (selectFiledsData[levelCount + i] instanceof Integer) {
						int selectFiledsDataValue = (Integer) selectFiledsData[levelCount + i];
						int tempGroupValue = (Integer) tempGroup[levelCount + i];
						tempGroup[levelCount + i] = selectFiledsDataValue + tempGroupValue;
					} else if (selectFiledsData[levelCount + i] instanceof Double) {
						double selectFiledsDataValue = (Double) selectFiledsData[levelCount + i];
						double tempGroupValue = (Double) tempGroup[levelCount + i];
						tempGroup[levelCount + i] = selectFiledsDataValue + tempGroupValue;
					} else if (selectFiledsData[levelCount + i] instanceof Float) {
						float selectFiledsDataValue = (Float) selectFiledsData[levelCount + i];
						float tempGroupValue = (Float) tempGroup[levelCount + i];
						tempGroup[levelCount + i] = selectFiledsDataValue + tempGroupValue;
					} else if (selectFiledsData[levelCount + i] instanceof Long) {
						long selectFiledsDataValue = (Long) selectFiledsData[levelCount + i];
						long tempGroupValue = (Long) tempGroup[levelCount + i];
						tempGroup[levelCount + i] = selectFiledsDataValue + tempGroupValue;
					} else if (selectFiledsData[levelCount + i] instanceof BigDecimal) {
						BigDecimal selectFiledsDataValue = (BigDecimal) selectFiledsData[levelCount + i];
						BigDecimal tempGroupValue = (BigDecimal) tempGroup[levelCount + i];
						tempGroup[levelCount + i] = ((BigDecimal) tempGroup[levelCount + i]).add(selectFiledsDataValue);
					}
				} else if (e.getValue().indexOf(stat) >= 0 && stat.equalsIgnoreCase("count") && !e.getValue().equals("dcount")) {
					// 计数类的每一行长度为1
					if (level == levelCount) {
						// At the detail level each row adds 1 to the count. Above it, the incoming
						// cell is already a count, so the two counts are added, e.g. sub-groups of
						// 3 and 4 rows give 7.
						tempGroup[levelCount + i] = (Integer) tempGroup[levelCount + i] + 1;
					} else {
						// 当合并行的时候，两组的值要相加
						int selectFiledsDataValue = (Integer) selectFiledsData[levelCount + i];
						int tempGroupValue = (Integer) tempGroup[levelCount + i];
						tempGroup[levelCount + i] = selectFiledsDataValue + tempGroupValue;
					}
				} else if (e.getValue().indexOf(stat) >= 0 && stat.equalsIgnoreCase("dcount")) {
					// 统计去重数,把行数据放到temp中比较有几个不同的值，不同的值的个数为它的去重值
					if (level == levelCount) {
						// At the detail level, the distinct count is the size of this column's set
						// of seen values, so a repeated value leaves it unchanged, e.g. A, B, A
						// gives 2. At upper levels the sub-group figures are added.
						HashSet<Object> temp = dcount.get(i);
						temp.add(selectFiledsData[levelCount + i]);
						tempGroup[levelCount + i] = temp.size();
					} else {
						// 当合并行的时候，两组的值要相加
						int selectFiledsDataValue = (Integer) selectFiledsData[levelCount + i];
						int tempGroupValue = (Integer) tempGroup[levelCount + i];
						tempGroup[levelCount + i] = selectFiledsDataValue + tempGroupValue;
					}
				} else if (e.getValue().indexOf(stat) >= 0 && stat.equalsIgnoreCase("max")) {
					// Max keeps the larger value, and the record keeps its own cell on a tie.
					// BigDecimal uses its max method.
					if (selectFiledsData[levelCount + i] instanceof Integer) {
						int selectFiledsDataValue = (Integer) selectFiledsData[levelCount + i];
						int tempGroupValue = (Integer) tempGroup[levelCount + i];
						if (selectFiledsDataValue > tempGroupValue) {
							tempGroup[levelCount + i] = selectFiledsData[levelCount + i];
						}
					} else if (selectFiledsData[levelCount + i] instanceof Double) {
						double selectFiledsDataValue = (Double) selectFiledsData[levelCount + i];
						double tempGroupValue = (Double) tempGroup[levelCount + i];
						if (selectFiledsDataValue > tempGroupValue) {
							tempGroup[levelCount + i] = selectFiledsData[levelCount + i];
						}
					} else if (selectFiledsData[levelCount + i] instanceof Float) {
						float selectFiledsDataValue = (Float) selectFiledsData[levelCount + i];
						float tempGroupValue = (Float) tempGroup[levelCount + i];
						if (selectFiledsDataValue > tempGroupValue) {
							tempGroup[levelCount + i] = selectFiledsData[levelCount + i];
						}
					} else if (selectFiledsData[levelCount + i] instanceof Long) {
						long selectFiledsDataValue = (Long) selectFiledsData[levelCount + i];
						long tempGroupValue = (Long) tempGroup[levelCount + i];
						if (selectFiledsDataValue > tempGroupValue) {
							tempGroup[levelCount + i] = selectFiledsData[levelCount + i];
						}
					} else if (selectFiledsData[levelCount + i] instanceof BigDecimal) {
						BigDecimal selectFiledsDataValue = (BigDecimal) selectFiledsData[levelCount + i];
						BigDecimal tempGroupValue = (BigDecimal) tempGroup[levelCount + i];
						tempGroup[levelCount + i] = ((BigDecimal) tempGroup[levelCount + i]).max(selectFiledsDataValue);
					}
				} else if (e.getValue().indexOf(stat) >= 0 && stat.equalsIgnoreCase("min")) {
					// Min mirrors max with the comparison reversed; ties keep the record's cell.
					if (selectFiledsData[levelCount + i] instanceof Integer) {
						int selectFiledsDataValue = (Integer) selectFiledsData[levelCount + i];
						int tempGroupValue = (Integer) tempGroup[levelCount + i];
						if (selectFiledsDataValue < tempGroupValue) {
							tempGroup[levelCount + i] = selectFiledsData[levelCount + i];
						}
					} else if (selectFiledsData[levelCount + i] instanceof Double) {
						double selectFiledsDataValue = (Double) selectFiledsData[levelCount + i];
						double tempGroupValue = (Double) tempGroup[levelCount + i];
						if (selectFiledsDataValue < tempGroupValue) {
							tempGroup[levelCount + i] = selectFiledsData[levelCount + i];
						}
					} else if (selectFiledsData[levelCount + i] instanceof Float) {
						float selectFiledsDataValue = (Float) selectFiledsData[levelCount + i];
						float tempGroupValue = (Float) tempGroup[levelCount + i];
						if (selectFiledsDataValue < tempGroupValue) {
							tempGroup[levelCount + i] = selectFiledsData[levelCount + i];
						}
					} else if (selectFiledsData[levelCount + i] instanceof Long) {
						long selectFiledsDataValue = (Long) selectFiledsData[levelCount + i];
						long tempGroupValue = (Long) tempGroup[levelCount + i];
						if (selectFiledsDataValue < tempGroupValue) {
							tempGroup[levelCount + i] = selectFiledsData[levelCount + i];
						}
					} else if (selectFiledsData[levelCount + i] instanceof BigDecimal) {
						BigDecimal selectFiledsDataValue = (BigDecimal) selectFiledsData[levelCount + i];
						BigDecimal tempGroupValue = (BigDecimal) tempGroup[levelCount + i];
						tempGroup[levelCount + i] = ((BigDecimal) tempGroup[levelCount + i]).min(selectFiledsDataValue);
					}
				} else if (e.getValue().indexOf(stat) >= 0 && stat.equalsIgnoreCase("avg")) {
					// 平均值按两边所代表的行数加权: (已有值 * n + 当前值 * m) / (n + m)
					if (selectFiledsData[levelCount + i] instanceof Integer) {
						// Weighted mean: a record averaging 10 over n = 3 rows merged with an
						// incoming 20 over m = 1 gives (20·1 + 10·3) / 4 = 12.5 for doubles.
						// Integer and long types use integer division, so the int case gives 12.
						int selectFiledsDataValue = (Integer) selectFiledsData[levelCount + i];
						int tempGroupValue = (Integer) tempGroup[levelCount + i];
						tempGroup[levelCount + i] = (selectFiledsDataValue * m + tempGroupValue * n) / (n + m);
					} else if (selectFiledsData[levelCount + i] instanceof Double) {
						double selectFiledsDataValue = (Double) selectFiledsData[levelCount + i];
						double tempGroupValue = (Double) tempGroup[levelCount + i];
						tempGroup[levelCount + i] = (selectFiledsDataValue * m + tempGroupValue * n) / (n + m);
					} else if (selectFiledsData[levelCount + i] instanceof Float) {
						float selectFiledsDataValue = (Float) selectFiledsData[levelCount + i];
						float tempGroupValue = (Float) tempGroup[levelCount + i];
						tempGroup[levelCount + i] = (selectFiledsDataValue * m + tempGroupValue * n) / (n + m);
					} else if (selectFiledsData[levelCount + i] instanceof Long) {
						long selectFiledsDataValue = (Long) selectFiledsData[levelCount + i];
						long tempGroupValue = (Long) tempGroup[levelCount + i];
						tempGroup[levelCount + i] = (selectFiledsDataValue * m + tempGroupValue * n) / (n + m);
					} else if (selectFiledsData[levelCount + i] instanceof BigDecimal) {
						BigDecimal selectFiledsValue = (BigDecimal) selectFiledsData[levelCount + i];
						BigDecimal tempGroupDataValue = (BigDecimal) tempGroup[levelCount + i];
						// The division uses MathContext.DECIMAL64, which rounds to 16 significant
						// digits, so a non-terminating quotient such as 10 / 3 yields a rounded
						// value instead of throwing ArithmeticException.
						BigDecimal temp = new BigDecimal(n + m);
						tempGroup[levelCount + i] = selectFiledsValue.multiply(new BigDecimal(m)).add(tempGroupDataValue.multiply(new BigDecimal(n)))
								.divide(temp, MathContext.DECIMAL64);
					}
				}
				i++;
			}
			// The merged record now stands for n + m detail rows. Storing that count is what lets
			// the next merge weight this record correctly, and the key is this exact array object.
			rowCounts.put(tempGroup, n + m);
		}
		// 后续分组值都需要设置为空
		for (int i = level; i < levelCount; i++) {
			// Runs on every call, so group columns finer than level are always blank in the
			// returned record. For example, a level-1 record of a three-column grouping shows only
			// its first group value.
			tempGroup[i] = "";
		}
		return tempGroup;
	}

	/**
	 * Arrays that accumulateStat never stored, including every raw detail row and every array
	 * copied by toArray2D, count as one detail row.
	 */
	private int rowCount(Object[] row) {
		Integer count = rowCounts.get(row);
		return count == null ? 1 : count;
	}

	/**
	 * Folds the records of the level below into coarser groups at level. prevLevelData is the
	 * header followed by blocks of statsList.size() records, one block per lower group, and record
	 * k of a block is folded into this level's k-th statistic. Adjacent blocks are compared on
	 * their first record's first level columns, and the output keeps the same header-then-blocks
	 * shape.
	 */
	private List<Object[]> computeLevel(Map statMap, List<Object[]> prevLevelData, int level, int levelCount, List statsList) {
		List<Object[]> currentLevelData = new ArrayList<Object[]>();
		Map<String, Object[]> statGroupMap = new HashMap<String, Object[]>();
		// 统计还没有存值的处理
		Map<Integer, HashSet<Object>> dcount = new HashMap<Integer, HashSet<Object>>();
		// 保存数据行
		currentLevelData.add(prevLevelData.get(0));
		// Every statistic slot starts empty, so the first block of each group opens new records.
		for (Object stat : statsList) {
			Object[] statGroup = (Object[]) null;
			statGroupMap.put((String) stat, statGroup);
		}
		// 逐行扫描数据，判断当前层级与下一组的最后一行是否相等
		if (prevLevelData.size() == statsList.size() + 1) {
			// A single lower block means a single group, so its records are cloned and passed
			// straight through instead of being accumulated.
			for (int row = 1; row < prevLevelData.size(); row++) {
				Object[] statGroup = (Object[]) prevLevelData.get(row).clone();
				for (int j = level; j < levelCount; j++) {
					statGroup[level] = "";
				}

				currentLevelData.add(statGroup);

				statGroup = (Object[]) null;
			}
		} else {
			// row moves by statsList.size(), so it always points at the first record of a block.
			// The loop stops one block before the end because each pass compares the block with
			// the following one.
			for (int row = 1; row < prevLevelData.size() - statsList.size(); row += statsList.size()) {
				// 判断是否与下一组的分组相同
				boolean isNewRow = isRowChanged(prevLevelData.get(row), prevLevelData.get(row + statsList.size()), level);

				// A change means this block closes its group: record i of the block is folded into
				// statistic i's open record, and the finished records are emitted in statsList
				// order.
				if (isNewRow) {
					// 当前层级需要产生一条记录
					int i = 0;
					for (Object stat : statsList) {
						Object[] statGroup = statGroupMap.get((String) stat);
						statGroup = accumulateStat(statGroup, prevLevelData.get(row + i), level, levelCount, statMap, (String) stat, dcount);

						currentLevelData.add(statGroup);

						statGroup = (Object[]) null;
						statGroupMap.put((String) stat, statGroup);
						i++;
					}
					// 如果下一组已经没有数据，则需要加上最后一行
					if (row == prevLevelData.size() - statsList.size() * 2) {
						// When this was the second-to-last block, the last block opens new records
						// here, since the loop ends before reaching it. With 2 statistics and 7
						// rows (a header plus 3 blocks), row takes 1 and 3, and 3 = 7 − 2 × 2
						// triggers this step.
						int j = 0;
						for (Object stat : statsList) {
							Object[] statGroup = statGroupMap.get((String) stat);
							statGroup = accumulateStat(statGroup, prevLevelData.get(row + statsList.size() + j), level, levelCount, statMap, (String) stat, dcount);
							statGroupMap.put((String) stat, statGroup);
							j++;
						}
					}
				} else {
					// 当前层级不需要新的记录
					int k = 0;
					// Same group continues: each record of the block joins its statistic's open
					// record without emitting anything.
					for (Object stat : statsList) {
						Object[] statGroup = statGroupMap.get((String) stat);
						statGroup = accumulateStat(statGroup, prevLevelData.get(row + k), level, levelCount, statMap, (String) stat, dcount);
						statGroupMap.put((String) stat, statGroup);
						k++;
					}
					// 如果下一行已经没有数据，则需要加上最后一行
					if (row == prevLevelData.size() - statsList.size() * 2) {
						// Tail case when the last two blocks share a group: the final block joins
						// the still-open records.
						int p = 0;
						for (Object stat : statsList) {
							Object[] statGroup = statGroupMap.get((String) stat);
							statGroup = accumulateStat(statGroup, prevLevelData.get(row + statsList.size() + p), level, levelCount, statMap, (String) stat, dcount);
							statGroupMap.put((String) stat, statGroup);
							p++;
						}
					}
				}
			}

			// 加上最后一组的统计结果
			for (Object stat : statsList) {
				// Emits the final group's records, which the loop never emits.
				Object[] statGroup = statGroupMap.get((String) stat);

				currentLevelData.add(statGroup);
			}
		}

		return currentLevelData;
	}

	/**
	 * 判断两行的分组列是否不同
	 *
	 * @param v1
	 * @param v2
	 * @return
	 */
	private boolean isRowChanged(Object[] v1, Object[] v2, int level) {
		// 分组层级值
		v1 = ArrayUtils.subArray(v1, 0, level);
		// Compares only the group prefix (the first level cells) of the two rows; true means the
		// rows fall into different groups at this level.
		v2 = ArrayUtils.subArray(v2, 0, level);

		if (ArrayUtils.equals(v1, v2)) {
			return false;
		} else {
			return true;
		}
	}

    /**
     * Seeds the row-state list from allData, then registers index records from the top group
     * downward. Loop level 0 is the top group, stored last in allData, and deeper levels use
     * decreasing indexes. The detail array (index 0) is reached only when details are shown. The
     * top level gets one record spanning all of its rows, and each other level goes through
     * indexLevelRows, which splits it into runs and edits the row state.
     */
    private void buildRowIndexes(FastReportCacheDataManager cacheDataManager, List allData, int levelCount,
			int statPosition, List statsList) throws Exception {
		cacheDataManager.initRowState(allData, levelCount, statsList);
		FastReportConfig config = cacheDataManager.getReportConfig();
		int groupStyle = config.getGroupStyle();
		if (config.isShowDetails()) {
			levelCount++;
		}
		int index = 0;
		for (int level = 0; level < levelCount; level++) {
			if (config.isShowDetails()) {
				index = levelCount - level - 1;
			} else {
				index = levelCount - level;
			}
			Object[][] orgiData = (Object[][]) allData.get(index);
			if (level == 0) {
				Object[][] orgiTotalData;
				// statPosition 0 adds no total row. For 1 and 2, the first data row of the
				// grand-total data is appended to the top level and a state marked -2 is pushed at
				// the end of the state list, so the total row is indexed along with the group
				// rows.
				if (statPosition == 0) {
					cacheDataManager.addRowIndexRecode(0, 0, orgiData.length - 1, statPosition);
				} else if (statPosition == 1) {
					orgiTotalData = getTotalRowData(cacheDataManager);
					orgiData = ArrayUtils.concat(orgiData, ArrayUtils.subArray(orgiTotalData, 1, 1));
					cacheDataManager.insertRowState(-1, cacheDataManager.getRowState().size(), 1, (byte) -2);
					cacheDataManager.addRowIndexRecode(0, 0, orgiData.length - 1, statPosition);
				} else if(statPosition == 2){
					orgiTotalData = getTotalRowData(cacheDataManager);// 添加合计到数据下侧末尾
					orgiData = ArrayUtils.concat(orgiData, ArrayUtils.subArray(orgiTotalData, 1, 1));
					cacheDataManager.insertRowState(-1, cacheDataManager.getRowState().size(), 1, (byte) -2);
					cacheDataManager.addRowIndexRecode(0, 0, orgiData.length - 1, statPosition);
				}
				// The possibly extended array replaces the top level in allData, so
				// writeLevelCaches also stores the total row.
				allData.set(index, orgiData);
			} else {
				indexLevelRows(cacheDataManager, orgiData, level, groupStyle, statsList);
			}
		}
	}

	/**
	 * Builds a cache manager straight from a definition document and stores it in a session map.
	 * The map is kept under the cacheDataManagerName setting and keyed by reportID. Any exception
	 * is printed and swallowed, so the caller cannot tell a failure from success except by the
	 * manager's absence.
	 */
	public void createCacheDataManager1(Document doc, String reportID, String userID, HttpServletRequest request) {
		try {
			HttpSession session = request.getSession();
			int tempId = -1;
			try {
				tempId = Integer.parseInt(reportID);
			} catch (Exception e) {
			}
			String cacheDataManagerName = ParamUtils.getParameter(request, "cacheDataManagerName", true);
			String cacheFileParam = ParamUtils.getParameter(request, "cacheFileDir", true);
			// A null setting is taken to mean the show config is not initialised yet, so it is
			// loaded from the web app's showConfig.xml and both settings are read again.
			if (cacheFileParam == null || cacheDataManagerName == null) {
				String configFile = "/WEB-INF/showConfig.xml";
				configFile = PathUtils.getGezRealPath(request, configFile);
				ShowConfig.init(configFile);
				cacheFileParam = ParamUtils.getParameter(request, "cacheFileDir", true);
				cacheDataManagerName = ParamUtils.getParameter(request, "cacheDataManagerName", true);
			}
			String cacheFileDir = CommonUtils.getAbsolutePath(request, cacheFileParam);

			if (doc != null) {
				// The session holds one map of managers under the setting's name. A missing map is
				// created here and stored back after the new manager is added, and the new manager
				// replaces any earlier one for the same report id.
				Object obj = session.getAttribute(cacheDataManagerName);
				if (obj == null) {
					obj = new HashMap<String, ReportCacheDataManager>();
				}
				Map<String, ReportCacheDataManager> cacheDataManagerMap = (Map<String, ReportCacheDataManager>) obj;
				// The document is rewritten before the manager reads it: every field becomes a
				// select field, and the request parameters and the common query are written into
				// it.
				IUpdateConfigDoc iuc = new CustomUpdateConfigDoc(doc);
				iuc.changeAllFieldsToSelectField();
				addParamsToDoc(request, doc);
				addCommonQueryToDoc(request, doc);
				Map<String, Object> customMap = new HashMap<String, Object>();
				customMap.put("request", request);
				FastReportCacheDataManager result = new FastReportCacheDataManager(doc, cacheFileDir, reportID, userID,
						customMap);
				cacheDataManagerMap.put(reportID, result);
				session.setAttribute(cacheDataManagerName, cacheDataManagerMap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	/**
	 * Loads the definition from the fast-report store by resource id. If that throws, the
	 * definition is fetched by report-define id instead. The document is then adjusted as in
	 * createCacheDataManager1, with applyQueryToDoc in place of a direct addCommonQueryToDoc call.
	 */
	private Document loadReportDocument(HttpServletRequest request) throws Exception {
		String reportId = ParamUtils.getParameter(request, "resID", true);
		String reportPath = ParamUtils.getParameter(request, "fastReportDir", true);
		String serverPath = ParamUtils.getParameter(request, "serverPath", true);
		Document doc = null;

		try{
			doc = ShowReportUtils.getFastPivotDocument(reportId, reportPath, serverPath);
		}catch(Exception e){
			doc = ShowReportUtils.getDocumentByReportDefineId(getReportDefineId(request), doc);
		}

		IUpdateConfigDoc iuc = new CustomUpdateConfigDoc(doc);
		iuc.changeAllFieldsToSelectField();
		addParamsToDoc(request, doc);
		applyQueryToDoc(request, doc);
		return doc;
	}

	/**
	 * A blank query parameter leaves the document unchanged. A query object with an sql key goes
	 * through addCommonQueryToDoc, and any other object is saved as a common query through
	 * FastCommonQueryOper. Parse and save errors are printed and otherwise ignored.
	 */
	private void applyQueryToDoc(HttpServletRequest request, Document doc) {
		String query = ParamUtils.getParameterFromRequest(request, "query", true, "");
		if(query == null || "".equals(query.trim())){
			return;
		}
		try{
			JSONObject jo = new JSONObject(query);
			if(jo.has("sql")){
				addCommonQueryToDoc(request, doc);
			}else{
				ACommonQueryOper aqo = new FastCommonQueryOper(doc, request);
				aqo.saveCommonQuery();
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
	}



	/**
	 * Applies the query parameter to the document and to the report context. A condition object
	 * sets context parameters, rewrites the stored querys defaults, and copies matching values
	 * into macro defaults and context macros. A query object has each sql entry's value passed
	 * through removePrefix and is stored, Base64-encoded, as commonQueryCondition. Values shorter
	 * than two characters are ignored, and all errors are printed and swallowed.
	 */
	@Override
	protected void addCommonQueryToDoc(HttpServletRequest request, Document doc) {

		try {
			String query = ParamUtils.getParameterFromRequest(request, "query", true, "");
			if (query == null || query.length() < 2)
				return;
			JSONObject json = new JSONObject(query);

			if (json.has("condition")) {
				// The context lives on the cache manager, so the config is resolved first;
				// getFastReportConfig creates a manager when none is attached. A missing context
				// is built from the request before any parameter is set on it.
				FastReportConfig fastConfig = getFastReportConfig(request);
				FastReportCacheDataManager cacheDataManager = (FastReportCacheDataManager) fastConfig.getCacheDataManager();
				Context ctx = cacheDataManager.getContext();
				if (ctx == null) {
					cacheDataManager.initContext(request);
					ctx = cacheDataManager.getContext();
				}
				JSONObject condJSON = json.getJSONObject("condition");
				String[] names = JSONObject.getNames(condJSON);
				if (names != null) {
					for (String name : names) {
						ctx.setParamValue(name, condJSON.get(name));
					}
				}

				Element root = doc.getRootElement();
				// querys holds Base64-encoded JSON. It is decoded, merged with the condition
				// values as new defaults, and replaced by a fresh element at the end of the root's
				// content. It is only touched when its text is longer than one character.
				if(root.getChild("querys")!=null && root.getChildText("querys").length()>1){
				JSONObject querys = new JSONObject(Base64Util.Base64Decode(root.getChildText("querys")));
				JSONObject _query = this.changeCommonQueryDefaultValue(querys, condJSON);
				root.removeChild("querys");
				Element querysElement = new Element("querys");
				querysElement.setText(Base64Util.Base64Encode(_query.toString()));
				root.addContent(querysElement);
				}

				// The dataset element is looked up under datasets first and then directly under
				// the root. If neither exists, dataset stays null, the getChild call below throws
				// NullPointerException, and the catch prints it.
				Element dataset = null;
				Element datasetsNode = root.getChild("datasets");
				if (datasetsNode != null) {
					dataset = datasetsNode.getChild("dataset");
				}
				if (dataset == null) {
					dataset = root.getChild("dataset");
				}
				Element macrosNode = dataset.getChild("macros");
				if (macrosNode != null) {
					List<Element> macrosList = macrosNode.getChildren("macro");
					for (int f = 0; f < macrosList.size(); f++) {
						Element macroNode = macrosList.get(f);
						// A macro's text is its name with @ markers around it, so stripping them
						// gives the key looked up in the condition. Null or empty condition values
						// leave the macro's default and the context unchanged.
						String paramName = macroNode.getTextTrim().replace("@", "");
						if (condJSON.has(paramName)) {
							Object o = condJSON.get(paramName);
							if (o != null && !"".equals(o)) {
								macroNode.setAttribute("defaultValue", o.toString());
								ctx.setMacroValue(paramName, o.toString());
							}
						}
					}
				}
			}
			// Each sql entry's value is passed through removePrefix before the whole query object
			// replaces the existing commonQueryCondition child. jdom's removeChild drops only the
			// first child with that name.
			if (json.has("query")) {
				JSONObject jo = null;
				jo = json.getJSONObject("query");
				JSONArray sqlJSON = jo.getJSONArray("sql");
				for (int i = 0; i < sqlJSON.length(); i++) {
					JSONObject jsonObjMcro = (JSONObject) sqlJSON.get(i);
					String value = jsonObjMcro.getString("value");
					value = removePrefix(value, doc);
					jsonObjMcro.put("value", value);
				}
				Element root = doc.getRootElement();
				root.removeChild("commonQueryCondition");
				Element commonQuery = new Element("commonQueryCondition");
				commonQuery.setText(Base64Util.Base64Encode(jo.toString()));
				root.addContent(commonQuery);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies the request's query to the live definition and reloads the config from it, so later
	 * fetches use the new conditions. The cache manager is not cleared here. The fixed success
	 * text is returned unless config lookup or reload throws, since addCommonQueryToDoc swallows
	 * its own errors.
	 */
	public String saveQuerysToDoc(HttpServletRequest request)throws Exception{

		FastReportConfig frConfig = getFastReportConfig(request);
		Document doc = frConfig.getDoc();
		addCommonQueryToDoc(request, doc);
		Map<String, Object> customMap = new HashMap<String, Object>();
		customMap.put("request", request);

		frConfig.reload(doc, customMap);


		String result = "{\"result\":\"success\"}";
		return result;

	}

	/**
	 * Resolves the config for the request and guarantees it has a cache manager. With a
	 * report-define id the config comes from ReportConfigManager. Without one, the definition is
	 * loaded and a new config is registered, which yields the id. refresh=no discards the current
	 * manager but keeps its context. setJson, when given, applies one column's filter, hide flag
	 * and sort to the definition before the new manager is built.
	 */
	public FastReportConfig getFastReportConfig(HttpServletRequest request) {
		FastReportConfig fastReportConfig = null;
		String reportDefineId = getReportDefineId(request);
		String reportId = ParamUtils.getParameter(request, "resID", true);
		String userId = (String) request.getSession().getAttribute("userId");
		String refreshData = ParamUtils.getParameter(request, "refresh", false);
		String setJson = ParamUtils.getParameter(request, "setJson", true);
		String cacheFileDir = CommonUtils.getAbsolutePath(request, ParamUtils.getParameter(request, "cacheFileDir", true));

		// A define id whose entry is gone leaves fastReportConfig null, and the getDoc call below
		// then throws NullPointerException.
		if (reportDefineId != null) {
			fastReportConfig = (FastReportConfig) ReportConfigManager.getInstance().getReportConfig(reportDefineId);
		} else {
			try {
				Document doc = loadReportDocument(request);
				Map<String, Object> customMap = new HashMap<String, Object>();
				customMap.put("request", request);
				fastReportConfig = new FastReportConfig(doc, customMap);
				reportDefineId = ReportConfigManager.getInstance().cacheReportConfig(fastReportConfig);
			} catch (Exception e) {
				e.printStackTrace();
				throw new IllegalStateException(e);
			}
		}

		Document doc = fastReportConfig.getDoc();
		JSONObject json = null;
		Context ctx = null;
		FastReportCacheDataManager cacheDataManager = (FastReportCacheDataManager) fastReportConfig
				.getCacheDataManager();

		// refresh=no clears the old manager's cache files but keeps its context, so the new
		// manager reuses the same parameter and macro values.
		if ("no".equals(refreshData) && cacheDataManager != null) {
			ctx = cacheDataManager.getContext();
			doc = fastReportConfig.getDoc();
			cacheDataManager.clearCache();
			cacheDataManager = null;
		}
		if (cacheDataManager == null) {
			Map<String, Object> customMap = new HashMap<String, Object>();
			customMap.put("request", request);
			try {
				// setJson carries one column action. colName and the filterData entries are
				// Base64-encoded, while sort, inVisible and clearHid are read with getString. Each
				// of those keys must be present, or the resulting JSONException lands in the
				// catch, which still builds a plain manager without the column action.
				if (setJson != null) {
					json = new JSONObject(setJson);
					if (json.has("colName")) {
						String key = json.getString("colName");
						key = Base64Util.Base64Decode(key);
						json.getString("sort");
						String hideCol = json.getString("inVisible");
						String clearHid = json.getString("clearHid");
						JSONArray arr = json.getJSONArray("filterData");
						JSONArray fieldArr = new JSONArray();
						String where = "";
						// Filter values are decoded and joined with commas, e.g. two entries
						// decoding to North and South give North,South.
						if (arr.length() > 0) {
							where = Base64Util.Base64Decode(arr.getString(0));
							for (int ii = 1; ii < arr.length(); ii++) {
								where = where + "," + Base64Util.Base64Decode(arr.getString(ii)) + "";
							}
						}
						List<String> hidFiles = fastReportConfig.getInVisibleCols();
						JSONObject tmpObj = null;
						// With clearHid true, every other hidden column is sent back as visible
						// with no filter, so after this request only the acted-on column can stay
						// hidden. The display name is used when the field has one.
						if ("true".equals(clearHid)) {
							for (int ii = 0; ii < hidFiles.size(); ii++) {
								if (!key.equals(hidFiles.get(ii))) {
									tmpObj = new JSONObject();
									String _key = (String)fastReportConfig.getDispFieldMap().get(hidFiles.get(ii));
									tmpObj.put("name", _key!=null? _key : (String) hidFiles.get(ii));
									tmpObj.put("inVisible", "false");
									tmpObj.put("data", "");
									fieldArr.put(tmpObj);
								}
							}
						}
						// The acted-on column is always included with its hide flag and filter,
						// and FastDocOperate writes the whole list into the definition.
						tmpObj = new JSONObject();
						tmpObj.put("name", key);
						if ("true".equals(hideCol)) {
							tmpObj.put("inVisible", "true");
						} else {
							tmpObj.put("inVisible", "false");
						}
						tmpObj.put("data", where);
						fieldArr.put(tmpObj);
						FastDocOperate fdo = new FastDocOperate(doc, request);
						fdo.setFilterInfo(fieldArr);
					}
					// Sorting: when the column is not a group field, every non-group entry is
					// removed from the order map first, so only one select field sorts at a time
					// while group-field sorts stay. The name is then mapped through the
					// display-field map before the direction is stored.
					Map<String, String> map = fastReportConfig.getOrderMap();
					if (json.has("colName")) {
						String key = json.getString("colName");
						key = Base64Util.Base64Decode(key);
						String sort = json.getString("sort");
						Map<String,String> tempMap=fastReportConfig.getDispFieldMap();
						Iterator<String> iter=map.keySet().iterator();
						List<String> grouplist=fastReportConfig.getGroupFields();
						List<String> tempList=new ArrayList<String>();
						if(grouplist.contains(key)==false){
							while(iter.hasNext()) {
								String it = iter.next();
								if(grouplist.contains(it)==false){
									tempList.add(it);
								}
							}
						}
						iter=tempMap.keySet().iterator();
						while(iter.hasNext()) {
							String a=iter.next();
							if(key.equals(a)){
								key=tempMap.get(a);
							}
						}
						for(int i=0;i<tempList.size();i++){
							map.remove(tempList.get(i));
						}
						// Only asc or desc, in any letter case, set a direction; any other value
						// leaves the map as trimmed above.
						if ("asc".equals(sort.toLowerCase())) {
							map.put(key, "asc");
						} else if ("desc".equals(sort.toLowerCase())) {
							map.put(key, "desc");
						}
						// reload rebuilds the config from the document, so the edited order map is
						// set again afterwards to keep it.
						fastReportConfig.reload(doc, customMap);
						fastReportConfig.setOrderMap(map);
					}
					cacheDataManager = new FastReportCacheDataManager(reportDefineId, cacheFileDir, reportId, userId,
							customMap);
				} else {
					cacheDataManager = new FastReportCacheDataManager(reportDefineId, cacheFileDir, reportId, userId,
							customMap);
				}
			} catch (JSONException e1) {
				// Malformed setJson still yields a working manager, just without the column
				// action.
				cacheDataManager = new FastReportCacheDataManager(reportDefineId, cacheFileDir, reportId, userId,
						customMap);
			}
			// A context saved on the refresh=no path is reused and its values are pushed into the
			// config; otherwise a fresh context is built from the request.
			if (ctx != null) {
				cacheDataManager.setContext(ctx);
				fastReportConfig.setParamValue(cacheDataManager.getContext());
			} else {
				cacheDataManager.initContext(request);
			}
		}
		// Reached on every path with a non-null manager, so callers can cast and use
		// getCacheDataManager directly.
		fastReportConfig.setCacheDataManager(cacheDataManager);
		return fastReportConfig;
	}



	/**
	 * 快速报表保存操作
	 */
	public String saveReportConfigDocument(HttpServletRequest request, HttpServletResponse response) throws Throwable {
		// Saves the current definition. For save_as, the file is written to a path built from
		// filePath, fileName and fileExtName, and a new resource is then registered. For any other
		// operation, the existing resource is updated first, and the file is written to serverPath
		// only when the resource service does not answer saveAs. The result is status JSON; an
		// exception becomes fail with its message.
		JSONObject result = new JSONObject();

		try {

			FastReportConfig frConfig = getFastReportConfig(request);
			Document doc = frConfig.getDocument();
			// The grouped condition is copied into querys before widths are applied, so the saved
			// document carries both changes.
			copyGroupedConditionToQuerys(doc.getRootElement());

			Base64Util.Base64Decode("colWidthStr", request);
			updateRowHeightAndColWidths(doc.getRootElement(), request, frConfig);

            // The session user fills the creator and modifier fields. A session without
            // sys_UserInfo leaves ui null, and the save then fails through the catch.
            UserInfo ui = (UserInfo)request.getSession().getAttribute("sys_UserInfo");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = new Date(System.currentTimeMillis());
            String currentTime = sdf.format(date);


            String operation = request.getParameter("operation");
			if ("save_as".equals(operation)) {

				String filePath = request.getParameter("filePath");
				String fileName = request.getParameter("fileName");
				String fileExtName = request.getParameter("fileExtName");
				// Backslashes become slashes, then each doubled slash collapses. For example, a
				// directory dir\ with name report and extension xml gives dir\/report.xml, then
				// dir//report.xml, and finally dir/report.xml.
				String realFilePath = filePath + "/" + fileName + "." + fileExtName;
				realFilePath = realFilePath.replace("\\", "/");
				realFilePath = realFilePath.replace("//", "/");

				// Fields of the new resource entry. Its path opens the viewer page with the
				// Base64-encoded resource name, and serverPath records where the file was written.
				Map<String, Object> resourceParams = new HashMap();
				resourceParams.put("order", request.getParameter("order"));
				resourceParams.put("fatherId",  request.getParameter("resDirId"));
				resourceParams.put("type", 12);
				resourceParams.put("name",  request.getParameter("resName"));
				resourceParams.put("description",  request.getParameter("resDes"));
				resourceParams.put("path", "/mis2/fastReport/jsbb/fastreport.jsp?usemodel=integrat&resName="+ Base64Util.Base64Encode(request.getParameter("resName"))+"&sys_docType=12");
				resourceParams.put("isLeaf", 1);
				resourceParams.put("isEncodePath", 0);
				resourceParams.put("hasArg", 0);
				resourceParams.put("inherited", 1);
				resourceParams.put("sysStatus", 1);
				resourceParams.put("haspostil", 0);
				resourceParams.put("isAbsolute", 1);
				resourceParams.put("isMenu", 0);
				resourceParams.put("creator", ui.getUserId());
				resourceParams.put("showLeaf", 0);
				resourceParams.put("urlTarget", 0);
				resourceParams.put("appointResId", 0);
				resourceParams.put("modifyUser", ui.getUserId());
				resourceParams.put("createDate", currentTime);
				resourceParams.put("modifyDate", currentTime);
				resourceParams.put("openWith", 0);
				resourceParams.put("alias", "");
				resourceParams.put("domainId", 0);
				resourceParams.put("serverPath", realFilePath);
				Map<String, Object> entityParams = new HashMap<String, Object>();
				entityParams.put("realFilePath", realFilePath);
				entityParams.put("configDoc", doc);
				// The file is written before the resource is registered, so a failing registration
				// leaves the file in place and reports fail.
				saveConfigDoc(entityParams);
				invokeResourceService(resourceParams);
				result.put("status", "success");
			} else {
				Map<String, Object> resourceParams = new HashMap();
				// An unparsable resID becomes -1 and is still sent to the resource service.
				int id = -1;
				try{
					id = Integer.parseInt(ParamUtils.getParameter(request, "resID", true));
				}catch(Exception e){}
				resourceParams.put("id", id);
				resourceParams.put("modifyTime", new Date().getTime());
				resourceParams.put("modifyUser", ui.getUserId());
	            resourceParams.put("modifyDate", currentTime);

				String resource = invokeResourceService(resourceParams);
				// The resource service answers saveAs on a modification conflict. In that case the
				// file is left unwritten and the caller is told to save as a new resource.
				if("saveAs".equals(resource)){
					result.put("status", "fail");
					result.put("message", "该资源修改冲突，需要另存为新资源。");
				}else{
					String realFilePath = ParamUtils.getParameter(request, "serverPath", true);
					Map<String, Object> entityParams = new HashMap<String, Object>();
					entityParams.put("realFilePath", realFilePath);
					entityParams.put("configDoc", doc);
					saveConfigDoc(entityParams);
					result.put("status", "success");
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			try {
				result.put("status", "fail");
				result.put("message", e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return result.toString();
	}

	/**
	 * Writes the definition (configDoc) to its stored file (realFilePath) through the storage
	 * layer.
	 */
	private void saveConfigDoc(Map<String, Object> entityParams) throws Exception {
		// The stream is closed before the writer, and both closes run even when output fails; if
		// getting the stream fails, only the writer is closed.
		IDataWriter idw = IOManagerUtils.getWriter();
		OutputStream out = null;
		try {
			out = idw.getOutputStream((String) entityParams.get("realFilePath"));
			new XMLOutputter().output((Document) entityParams.get("configDoc"), out);
		} finally {
			if (out != null) {
				out.close();
			}
			idw.close();
		}
	}

	/**
	 * Calls resourceService(Map) on a new instance of a class looked up by name, so the service is
	 * resolved only at run time. Any failure, including a missing class, is rethrown as
	 * RuntimeException. The returned string is the service's answer, which the caller compares
	 * with saveAs.
	 */
	private String invokeResourceService(Map<String, Object> resourceParams){
		String resource = "";
		try {
			Class<?> cla = null;
			cla = Class.forName("com.fendavik.resource.service.GroupReportResourceService");
			Method method = cla.getMethod("resourceService", new Class[] {Map.class});
			Object[] params = new Object[1];
			params[0] = resourceParams;
			resource = (String)method.invoke(cla.newInstance(), params);
		} catch (Throwable e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return resource;
	}

    /**
     * 根据请求中的列宽设置更新报表定义的行高与列宽
     */
    private void updateRowHeightAndColWidths(Element rootElement, HttpServletRequest request, FastReportConfig config) {
        // Applies a width request to both the definition and the live config. colWidthStr is
        // either a JSON map from field name to width, or basic, which resets every field to the
        // definition's colWidth. With basic, the stored rowHeight is kept; otherwise the request's
        // rowHeight replaces it. A missing or empty value changes nothing at all.
        String rowHeight = "";
        String basicColWidth = rootElement.getChild("colWidth").getText();
        String colWidthStr = Base64Util.Base64Decode("colWidthStr", request);
        if (colWidthStr != null && !"".equals(colWidthStr)) {
            if (!"basic".equals(colWidthStr)) {
                rowHeight = request.getParameter("rowHeight");
            } else {
                rowHeight = rootElement.getChild("rowHeight").getText();
                config.setColWidth(basicColWidth);
            }
            rootElement.getChild("rowHeight").setText(rowHeight);
            config.setRowHeight(rowHeight);
            try {
                JSONObject colJson = null;
                if (!"basic".equals(colWidthStr) && !"".equals(colWidthStr)) {
                    colJson = new JSONObject(colWidthStr);
                } else {
                    colJson = new JSONObject();
                }
                List groupFieldList = rootElement.getChild("groupFields").getChildren();
                for (int i = 0; i < groupFieldList.size(); i++) {
                    Element fieldElement = (Element) groupFieldList.get(i);
                    String fieldName = fieldElement.getAttributeValue("name");
                    // In JSON mode every group field must appear in the map, because getString
                    // throws JSONException for a missing name and that skips the remaining
                    // updates, including the select fields.
                    if (!"basic".equals(colWidthStr) && !"".equals(colWidthStr)) {
                        fieldElement.setAttribute("width", colJson.getString(fieldName));
                    } else {
                        colJson.put(fieldName, basicColWidth);
                        fieldElement.setAttribute("width", basicColWidth);
                    }
                }
                applySelectFieldWidths(rootElement.getChild("selectFields"), colJson, colWidthStr, basicColWidth);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The config's width lists are parsed again from the edited elements, so the next
            // page's cellWidth values follow the change.
            config.setGroupFieldsWidth(config.parseGroupFieldsWidth(rootElement));
            config.setSelectFieldsWidth(config.parseSelectFieldsWidth(rootElement));
        }
    }

    /**
     * 递归设置选择字段（含文件夹下的字段）的列宽
     */
    private void applySelectFieldWidths(Element node, JSONObject colJson, String colWidthStr, String basicColWidth) throws JSONException {
        // Recurses into folder elements so nested fields get widths as well; elements with other
        // names are skipped. In JSON mode a field missing from the map throws JSONException.
        List<Element> children = node.getChildren();
        for (Element child : children) {
            if ("field".equalsIgnoreCase(child.getName())) {
                String fieldName = child.getAttributeValue("name");
                if (colWidthStr.equals("basic")) {
                    child.setAttribute("width", basicColWidth);
                    continue;
                }
                child.setAttribute("width", colJson.getString(fieldName));
                continue;
            }
            if ("folder".equalsIgnoreCase(child.getName())) {
                applySelectFieldWidths(child, colJson, colWidthStr, basicColWidth);
            }
        }
    }

    /**
     * 通用查询条件含分组时，将其作为查询条件
     */
    private void copyGroupedConditionToQuerys(Element root) {
        // When the stored common condition (Base64 JSON) has a groups key, its encoded text is
        // copied unchanged into querys, replacing what was there. A definition without a querys
        // element makes setText throw NullPointerException, which this catch does not handle.
        try {
            String commonQueryCondition = Base64Util.Base64Decode(root.getChildText("commonQueryCondition"));
            if (commonQueryCondition != null && !"".equals(commonQueryCondition)) {
                JSONObject jo = new JSONObject(commonQueryCondition);
                if (jo.has("groups")) {
                    root.getChild("querys").setText(root.getChildText("commonQueryCondition"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 清除缓存
     */
    public String clearCache(HttpServletRequest request,
                             HttpServletResponse response) {
        // Resolves the config, which itself attaches a manager when none is present, clears the
        // manager's cache files and detaches it so the next request builds a new one. true is
        // passed along with the two error messages.
        try {
            FastReportConfig frConfig = getFastReportConfig(request);
            FastReportCacheDataManager cdManager = null;
            if (frConfig != null) {
                cdManager = (FastReportCacheDataManager) frConfig.getCacheDataManager();
            }
            if (frConfig == null || cdManager == null) {
                return CommonUtils.getRespMess(true, "当前报表缓存已失效");
            }
            cdManager.clearCache();
            // The config is detached from the cleared manager. An exception returns a failure
            // response.
            frConfig.setCacheDataManager(null);
        } catch (Exception e) {
            e.printStackTrace();
            return CommonUtils.getRespMess(true, "清除缓存失败");
        }
        return CommonUtils.getRespMess(false, "");
    }


    /**
     * 格式化数据
     */
    public String getData(HttpServletRequest request,
                          HttpServletResponse response) throws Exception, JSONException {
        // Stores the request for link building, reads begin, length and level (default 0 each) and
        // returns the page as JSON text. Hidden-column lists are added, CommonUtils replaces
        // empty-string markers, and group styles 3 and up are reshaped by handlerGroupStyle using
        // statPosition.
        this.request = request;

        ParamUtils.getParameter(request, "resID", true);
        int begin = Integer.parseInt(ParamUtils.getParameterFromRequest(request,
                "begin", false, "0"));
        int length = Integer.parseInt(ParamUtils.getParameterFromRequest(
                request, "length", false, "0"));
        int level = Integer.parseInt(ParamUtils.getParameterFromRequest(request,
                "level", false, "0"));
        FastReportConfig frc = getFastReportConfig(request);
        FastReportCacheDataManager cacheDataManager = (FastReportCacheDataManager) frc.getCacheDataManager();
        String refreshData = ParamUtils.getParameter(request, "refresh", false);
        // refresh=no has already made getFastReportConfig build a new manager, so its caches are
        // filled here before the page is read.
        if ("no".equals(refreshData)) {
            cacheData(cacheDataManager, length);
        }
        JSONObject rlt = getData(cacheDataManager, begin, length, level);
        // 隐藏列功能
        rlt.put("inVisibleCols", toJsonArray(frc.getInVisibleCols()));
        rlt.put("hiddenFields", toJsonArray(frc.getHiddenFields()));
        String result = CommonUtils.replaceEmptyStr(rlt.toString());
        int statPosition = Integer.parseInt(ParamUtils.getParameterFromRequest(request,
                "statPosition", false, "0"));
        //表体分组样式
        int groupStyle = Integer.parseInt(ParamUtils.getParameterFromRequest(
                request, "groupStyle", false, "0"));

        // Styles 0 to 2 are rendered from cell states alone, while 3 and higher have group rows
        // rebuilt on the server.
        if (groupStyle >= 3) {
            result = handlerGroupStyle(result, groupStyle, statPosition);
        }

        return result;
    }

    /**
     * Adds the setJson column to the config's hidden list and to the response when inVisible is
     * true and the name is not yet listed.
     */
    public void confirmInVisibleCols(HttpServletRequest request, JSONObject rlt, FastReportConfig frc) throws Exception, JSONException {
        JSONObject json = new JSONObject();
        String setJson = ParamUtils.getParameter(request, "setJson", true);
        if (setJson != null) {
            json = new JSONObject(setJson);
            if (json.has("colName")) {
                String key = json.getString("colName");
                key = Base64Util.Base64Decode(key);
                String hideCol = json.getString("inVisible");
                // The presence check is a substring search on the serialised array, so a name
                // contained in another hidden name counts as already listed.
                if ("true".equals(hideCol) && rlt.get("inVisibleCols").toString().indexOf(key) == -1) {
                    frc.getInVisibleCols().add(key);
                    rlt.put("inVisibleCols", toJsonArray(frc.getInVisibleCols()));
                }
            }
        }
    }

    /**
     * 取缓存中的报表数据并组装成角、行、列、数据区的JSON
     */
    public JSONObject getData(FastReportCacheDataManager cacheDataManager,
                              int begin, int length, int level) throws JSONException,
            Exception {

        // Builds one page from cached rows begin to begin + length. The rows are split into
        // corner, row header (group columns), column header and data (select columns), and each
        // part is turned into cells carrying state, area and width. Row-header and data cells are
        // then decorated with alarms, links and display formats.
        FastReportConfig config = cacheDataManager.getReportConfig();
        int groupStyle = config.getGroupStyle();
        // 获取报表数据
        Object[][] orgiData = null;
        if (orgiData == null)
            orgiData = cacheDataManager.getData(begin, length);

        // 无分组且缓存数据不足时重新取数并写入缓存
        if ((orgiData == null || orgiData.length <= 1) && config.getGroupFields().size() <= 0
                || orgiData.length <= length && begin + orgiData.length <= config.getMaxRowCount()
                && config.getGroupFields().size() <= 0) {
            // Only ungrouped reports come here: when the cache gave back at most a header, or a
            // short page that stays within maxRowCount, the page is fetched at level 0, target
            // columns are added, and it is indexed and appended to the level cache. For example,
            // begin 100, length 50, maxRowCount 1000 and 30 cached rows trigger a refetch.
            orgiData = fetchLevelData(config, 0, begin, length, "");
            orgiData = calcTarget(config, orgiData);
            int maxIndex = cacheDataManager.getRowIndexRecodeManager().getMaxIndex(level);
            // The new record starts after the highest index already held at this level and spans
            // the fetched rows minus the header.
            cacheDataManager.addRowIndexRecode(level, maxIndex + 1, orgiData.length - 1, 0);
            cacheDataManager.writeCacheFile(orgiData, level);
        }

        // The corner and column header come from the config alone. The row header and data are
        // column selections by name from the page's header row.
        Object[][] cornerData = buildCornerData(config);
        Object[][] rowData = selectColumns(orgiData, config.getGroupFields());
        Object[][] colData = buildColHeaderData(config);
        Object[][] data = selectColumns(orgiData, config.getSelectFields());

        // begin offsets the row-state lookup, so page row i reads state begin + i.
        JSONArray cornerJSON = toJsonCells(cornerData, cacheDataManager, (byte) 0, begin);
        JSONArray rowDataJSON = toJsonCells(rowData, cacheDataManager, (byte) 2, begin);
        JSONArray colDataJSON = toJsonCells(colData, cacheDataManager, (byte) 1, begin);
        JSONArray dataJSON = toJsonCells(data, cacheDataManager, (byte) 3, begin);

        // Both decorate calls receive all four arrays, so link parameters can read values from the
        // row-header and data areas of the same page row.
        decorateCells(rowDataJSON, cacheDataManager, (byte) 2,
                cornerJSON, rowDataJSON, colDataJSON, dataJSON);
        // When grouped and the style is neither 0 nor 3, the row headers pass through
        // addSumTotalSign before the data cells are decorated.
        if (config.getGroupFields().size() > 0 && groupStyle != 0 && groupStyle != 3) {
            rowDataJSON = addSumTotalSign(rowDataJSON, cacheDataManager);
        }
        decorateCells(dataJSON, cacheDataManager, (byte) 3,
                cornerJSON, rowDataJSON, colDataJSON, dataJSON);

        JSONObject rlt = new JSONObject();
        rlt.put("title", config.getTitle());
        rlt.put("foot", config.getFoot());
        rlt.put("cornerData", cornerJSON);
        rlt.put("rowData", rowDataJSON);
        rlt.put("colData", colDataJSON);
        rlt.put("data", dataJSON);
        rlt.put("dispValues", new JSONObject(config.getDispValues()));

        return rlt;
    }

    /**
     * 按照条件获取数据
     */
    private Object[][] fetchLevelData(FastReportConfig config, int level, int begin,
                           int length, String condition) throws Exception {
        // Fills the config's query settings and runs the data engine. Below the last group level,
        // group columns up to level are selected and deeper ones marked empty, which returns
        // grouped data. At or past the last level, groups are cleared and plain rows are returned.
        // The row window ends at begin + length - 1, so begin 0 with length 0 sets end to -1.
        // condition becomes the query's condition list.
        config.initQueryConfig();
        List<String> groupFields = config.getGroupFields();
        List<String> selectFields = config.getSelectFields();
        config.getStatMap();
        Map<String, String> orderMap = config.getOrderMap();
        Object[][] orgiData = null;
        if (level < groupFields.size()) {
            Map<String, String> selects = config.getSelects();
            for (int i = 0; i < groupFields.size(); ++i) {
                // With three group fields and level 1, fields 0 and 1 are selected and field 2 is
                // marked empty, so the engine groups at the second level.
                if (i <= level) {
                    selects.put(groupFields.get(i), null);
                } else {
                    selects.put(groupFields.get(i), "empty");
                }
            }
            for (int i = 0; i < selectFields.size(); ++i) {
                // A select field that maps to target expression sources is replaced by those
                // source fields, so calcTarget can compute the expression from the fetched
                // columns.
                if (config.getTargetFields().containsKey(selectFields.get(i))) {
                    for (String field : config.getTargetFields().get(
                            selectFields.get(i))) {
                        selects.put(field, null);
                    }
                } else
                    selects.put(selectFields.get(i), null);
            }
            Map<String, String> orders = config.getOrders();
            // Entries from the order map are merged over any orders already set.
            orders.putAll(orderMap);
            config.setBegin(begin);
            config.setLength(length);
            config.setEnd(begin + length - 1);

            config.setConditions(getConditionList(condition));

            config.setQueryType(CustomDataSetDataEngine.QueryType_GroupData);
            IDataEngine engine = DataEngineFactory
                    .getDataEngineInstance(config.getDatasetType());
            orgiData = engine.fetch(config);
        } else {

            Map<String, String> selects = config.getSelects();
            // Groups are cleared so the engine returns plain rows rather than grouped ones.
            config.setGroups(new ArrayList<String>());

            for (int i = 0; i < groupFields.size(); ++i) {
                selects.put(groupFields.get(i), null);
            }
            for (int i = 0; i < selectFields.size(); ++i) {
                if (config.getTargetFields().containsKey(selectFields.get(i))) {
                    for (String field : config.getTargetFields().get(
                            selectFields.get(i))) {
                        selects.put(field, null);
                    }
                } else
                    selects.put(selectFields.get(i), null);
            }
            Map<String, String> orders = config.getOrders();
            orders.putAll(orderMap);
            config.setBegin(begin);
            config.setLength(length);
            config.setEnd(begin + length - 1);

            config.setConditions(getConditionList(condition));

            config.setQueryType(CustomDataSetDataEngine.QueryType_LastLevelAllData);
            IDataEngine engine = DataEngineFactory
                    .getDataEngineInstance(config.getDatasetType());
            orgiData = engine.fetch(config);
        }

        return orgiData;
    }

    /**
     * 计算目标字段
     * <p>
     * 目标字段的计算：拿表达式和对应的字段去计算得到值，
     * 再按分组字段、选择字段的顺序重排各列
     */
    public Object[][] calcTarget(FastReportConfig config, Object[][] selectFieldsData) {
        // Adds a column for each target expression that is a select field, evaluating it per row
        // with its source fields as parameters. Source columns that are neither select nor group
        // fields are then dropped, and the columns are reordered as group fields followed by
        // select fields. Row 0 is the header, and the expression's key becomes its column name.
        // Without a matching expression, the input is returned unchanged.
        boolean flag = false;
        Map<String, List<String>> srcTargetFields = config.getTargetFields();
        Map<String, List<String>> targetFields = new HashMap<String, List<String>>();
        for (String field : config.getSelectFields()) {
            if (srcTargetFields.containsKey(field)) {
                targetFields.put(field, srcTargetFields.get(field));
                flag = true;
            }
        }
        // 无目标字段
        if (!flag) {
            return selectFieldsData;
        } else {
            int rowLength = selectFieldsData.length;
            // One extra column per matched expression, so 4 fetched columns and 2 expressions give
            // 6.
            int colLength = selectFieldsData[0].length + targetFields.size();

            //复制原数据，并为目标字段预留列
            Object[][] result = new Object[rowLength][colLength];
            for (int i = 0; i < result.length; i++) {
                for (int j = 0; j < selectFieldsData[0].length; j++) {
                    result[i][j] = selectFieldsData[i][j];
                }
            }


            config.getFieldAliasMap();
            int count = 0, count2 = 0;
            for (String exp : targetFields.keySet()) {
                List<String> fields = targetFields.get(exp);
                // Source positions are case-insensitive matches against the header row.
                List<Integer> position = getFieldsPosition(fields, selectFieldsData[0]);
                for (int i = 1; i < result.length; i++) {
                    // Each row gets a fresh context holding only its own source values, so no
                    // value carries over between rows.
                    Context context = new Context();
                    for (int j = 0; j < position.size(); j++) {
                        context.setParamValue(fields.get(j), result[i][position.get(j)]);
                    }
                    Expression ex = new Expression(context, exp);
                    Object value = ex.calculate(context, false);
                    //目标字段的值追加在原有列之后
                    result[i][selectFieldsData[0].length + count] = value;

                    //清空表达式中用到的、既非选择字段也非分组字段的列
                    for (int k = 0; k < position.size(); k++) {
                        // Source cells that are neither select nor group fields are blanked in
                        // each row. The header cell is blanked only after the row loop, because
                        // each row's check still reads the header name.
                        if (!(config.getSelectFields().contains(result[0][position.get(k)]) || config.getGroupFields().contains(result[0][position.get(k)]))) {
                            result[i][position.get(k)] = "";
                        }
                    }
                }

                result[0][selectFieldsData[0].length + count] = exp;

                for (int k = 0; k < position.size(); k++) {
                    if (!(config.getSelectFields().contains(result[0][position.get(k)]) || config.getGroupFields().contains(result[0][position.get(k)]))) {
                        result[0][position.get(k)] = "";
                    }
                }

                count++;
            }

            // Columns whose header is now empty are dropped from every row, the header row
            // included, so source-only columns vanish. The check is on the header, so data cells
            // that hold an empty string are kept.
            for (String exp : targetFields.keySet()) {
                List<String> fields = targetFields.get(exp);
                getFieldsPosition(fields, selectFieldsData[0]);
                //去掉被清空的单元格
                Object[] header = result[0];
                for (int i = 0; i < result.length; i++) {
                    List<Object> temp = new ArrayList<Object>();
                    for (int c = 0; c < result[i].length; c++) {
                        if (!"".equals(header[c])) {
                            temp.add(result[i][c]);
                        }
                    }
                    result[i] = temp.toArray();
                }

                count2++;
            }

            List<String> groupFields = config.getGroupFields();
            List<String> selectFields = config.getSelectFields();
            // Columns are placed by name: group fields first in config order, then select fields.
            // A name with no header match leaves its column null.
            Object[][] resultCopy = new Object[result.length][result[0].length];
            //过滤分组字段与选择字段
            for (int i = 0; i < groupFields.size(); i++) {
                for (int j = 0; j < result[0].length; j++) {
                    if (groupFields.get(i).equals(result[0][j])) {
                        for (int k = 0; k < result.length; k++) {
                            resultCopy[k][i] = result[k][j];
                        }
                        break;
                    }
                }
            }
            for (int i = 0; i < selectFields.size(); i++) {
                for (int j = 0; j < result[0].length; j++) {
                    if (selectFields.get(i).equals(result[0][j])) {
                        for (int k = 0; k < result.length; k++) {
                            resultCopy[k][i + groupFields.size()] = result[k][j];
                        }
                        break;
                    }
                }
            }
            return resultCopy;
        }
    }

    /**
     * Appends a column for every target expression in the config and keeps the original column
     * order. Cells and header cells equal to an empty string are removed row by row as each
     * expression is applied, so a data cell whose value is an empty string also drops out and
     * shifts that row's later cells left.
     */
    public Object[][] calcTargetForNoGroup(FastReportConfig config, Object[][] selectFieldsData) {
        Map<String, List<String>> targetFields = config.getTargetFields();
        int rowLength = selectFieldsData.length;
        int colLength = selectFieldsData[0].length + targetFields.size();

        //复制原数据，并为目标字段预留列
        Object[][] result = new Object[rowLength][colLength];
        for (int i = 0; i < result.length; i++) {
            for (int j = 0; j < selectFieldsData[0].length; j++) {
                result[i][j] = selectFieldsData[i][j];
            }
        }


        config.getFieldAliasMap();
        int count = 0;
        for (String exp : targetFields.keySet()) {
            List<String> fields = targetFields.get(exp);
            List<Integer> position = getFieldsPosition(fields, selectFieldsData[0]);
            for (int i = 1; i < result.length; i++) {
                Context context = new Context();
                for (int j = 0; j < position.size(); j++) {
                    context.setParamValue(fields.get(j), result[i][position.get(j)]);
                }
                Expression ex = new Expression(context, exp);
                Object value = ex.calculate(context, false);
                //目标字段的值追加在原有列之后
                result[i][selectFieldsData[0].length + count] = value;

                //清空表达式中用到的、既非选择字段也非分组字段的列
                for (int k = 0; k < position.size(); k++) {
                    if (!(config.getSelectFields().contains(result[0][position.get(k)]) || config.getGroupFields().contains(result[0][position.get(k)]))) {
                        result[i][position.get(k)] = "";
                    }
                }

                //重组
                List<Object> temp1 = new ArrayList<Object>();
                for (Object cell : result[i]) {
                    if (!"".equals(cell)) {
                        temp1.add(cell);
                    }
                }
                result[i] = temp1.toArray();
            }

            result[0][selectFieldsData[0].length + count] = exp;

            for (int k = 0; k < position.size(); k++) {
                if (!(config.getSelectFields().contains(result[0][position.get(k)]) || config.getGroupFields().contains(result[0][position.get(k)]))) {
                    result[0][position.get(k)] = "";
                }
            }

            List<Object> temp = new ArrayList<Object>();
            for (Object cell : result[0]) {
                if (!"".equals(cell)) {
                    temp.add(cell);
                }
            }
            result[0] = temp.toArray();
            count++;
        }


        return result;
    }

    /**
     * 在数据列中获取
     */
    public List<Integer> getFieldsPosition(List<String> fields, Object[] colName) {

        // Returns header indexes in field order. A field with no match adds nothing, and one that
        // matches several headers adds each, so the list may be shorter or longer than fields.
        // Header cells must be non-null because toString is called on each.
        List<Integer> position = new ArrayList<Integer>();
        for (int i = 0; i < fields.size(); i++) {
            for (int j = 0; j < colName.length; j++) {
                if (fields.get(i).equalsIgnoreCase(colName[j].toString())) {
                    position.add(j);
                }
            }
        }
        return position;
    }

    /**
     * 数据格式：单元格样式、单元格区域、具体数值、单元格宽度
     */
    private JSONArray toJsonCells(Object[][] data,
                          FastReportCacheDataManager cacheDataManager, byte area, int index)
            throws JSONException {
        // Each cell becomes {s, v, a, cellWidth}. State comes from the manager's row-state list
        // for row headers, and for data when the report is grouped. Corner and column-header cells
        // carry no s.
        JSONArray rlt = new JSONArray();
        List<Byte[]> state = null;
        if (area == 2 || (area == 3 && cacheDataManager.getReportConfig().getGroupFields().size() > 0)) {
            state = cacheDataManager.getRowState();
        }
        for (int i = 0; i < data.length; ++i) {
            JSONArray row = new JSONArray();
            for (int j = 0; j < data[i].length; ++j) {
                JSONObject cell = new JSONObject();
                if (state != null) {
                    // A state row shorter than the page row reuses its last entry for the
                    // remaining columns.
                    if (j < state.get(index + i).length)
                        cell.put("s", state.get(index + i)[j]);
                    else
                        cell.put("s", state.get(index + i)[state.get(index + i).length - 1]);
                }
                cell.put("v", data[i][j]);
                cell.put("a", area);

                String cellWidth = getCellWidth(cacheDataManager, area, j);
                cell.put("cellWidth", cellWidth);

                row.put(cell);
            }
            rlt.put(row);
        }
        return rlt;
    }

    /**
     * Uses the report's single width unless the group and select width lists together hold more
     * than one distinct value. In that case, corner and row-header cells read the group width at
     * column j and other cells read the select width, falling back to the single width when the
     * entry is empty. For example, group widths [80] and select widths ["", 120] give select
     * column 0 the default and column 1 120.
     */
    private String getCellWidth(FastReportCacheDataManager cacheDataManager, byte area, int j) {
        String width = cacheDataManager.getReportConfig().getColWidth();
        if (!isUniformWidth(cacheDataManager.getReportConfig().getGroupFieldsWidth(), cacheDataManager.getReportConfig().getSelectFieldsWidth())) {
            if (area == 2 || area == 0)
                width = ((String) cacheDataManager.getReportConfig().getGroupFieldsWidth().get(j)).equals("") ? width : (String) cacheDataManager.getReportConfig().getGroupFieldsWidth().get(j);
            else
                width = ((String) cacheDataManager.getReportConfig().getSelectFieldsWidth().get(j)).equals("") ? width : (String) cacheDataManager.getReportConfig().getSelectFieldsWidth().get(j);
        }
        return width;
    }

    /**
     * True when all group and select widths together hold at most one distinct string, so empty
     * lists count as uniform. An empty string is a value of its own, so ["", "80"] is not uniform.
     */
    private boolean isUniformWidth(List<String> groupFieldsWidth, List<String> selectFieldsWidth) {
        boolean b = true;
        HashSet<String> set = new HashSet<String>();
        for (int i = 0; i < groupFieldsWidth.size(); i++) {
            set.add(groupFieldsWidth.get(i));
        }
        for (int i = 0; i < selectFieldsWidth.size(); i++) {
            set.add(selectFieldsWidth.get(i));
        }
        if (set.size() > 1) {
            b = false;
        }
        return b;
    }

    /**
     * The column-header grid has one row more than the value getMaxLevel returns for the complex fields,
     * and one column per select field.
     */
    private Object[][] buildColHeaderData(FastReportConfig config) {
        int rowCount = this.getMaxLevel(config.getComplexSelectFields()) + 1;
        int colCount = config.getSelectFields().size();
        String[][] data = new String[rowCount][colCount];
        List<Node> selectFields = config.getComplexSelectFields();
        // Fills from the top-left cell; the recursion moves one row down for each level of child
        // nodes.
        this.fillColHeader(data, selectFields, 0, 0);
        return data;
    }

    /**
     * Replaces, in place, any cell whose text is a key of the display-value map with its mapped
     * text. The inner bound uses row 0's width, so all rows must be at least that wide.
     */
    private void replaceDispValues(String[][] data,FastReportConfig fastReportConfig){
        Map<String,String> dispValues = fastReportConfig.getDispValues();
        for (int i = 0; i < data.length; i++) {
            for (int j = 0; j < data[0].length; j++) {
                if(dispValues.containsKey(data[i][j])){
                    data[i][j] = dispValues.get(data[i][j]);
                }
            }
        }
    }

    /**
     * A leaf fills its column from row to the last row, so a shallow leaf spans the deeper rows
     * below it. A parent writes its label in its first column and empty strings across the rest of
     * its span, then lays out its children from the next row. For example, parent P over leaves a
     * and b, followed by leaf c, gives rows [P, "", c] and [a, b, c].
     */
    private void fillColHeader(String[][] data, List<Node> selectFields, int row, int col) {
        for (Node node : selectFields) {
            if (node.getChildren().size() == 0) {
                for (int i = row; i < data.length; i++) {
                    data[i][col] = node.getValue();
                }
            } else {
                for (int j = 0; j < node.getColCount(); j++) {
                    if (j == 0) {
                        data[row][col + j] = node.getValue();
                    } else {
                        data[row][col + j] = "";
                    }
                }
                this.fillColHeader(data, node.getChildren(), row + 1, col);
            }
            col += node.getColCount();
        }
    }

    /**
     * Same row count as the column header and one column per group field, with every row repeating
     * the field names. Two header rows and groups [region, city] therefore give two identical
     * rows.
     */
    private Object[][] buildCornerData(FastReportConfig config) {
        int rowCount = this.getMaxLevel(config.getComplexSelectFields()) + 1;
        int colCount = config.getGroupFields().size();
        String[][] data = new String[rowCount][colCount];
        List<String> groupFields = config.getGroupFields();
        for (int i = 0; i < data.length; i++) {
            for (int j = 0; j < groupFields.size(); j++) {
                data[i][j] = groupFields.get(j);
            }
        }
        return data;
    }

    /**
     * Largest getLevel() among the nodes and all their descendants; 0 for an empty list.
     */
    private int getMaxLevel(List<Node> complexSelectFields) {
        int r = 0;
        for (Node node : complexSelectFields) {
            if (r < node.getLevel()) {
                r = node.getLevel();
            }
            if(node.getChildren().size() > 0){
                r = Math.max(r, this.getMaxLevel(node.getChildren()));
            }
        }
        return r;
    }

    /**
     * Applies alarms, then links, then display formats to the same cell objects. A JSONException
     * stops the remaining steps for this area, and the error is printed.
     */
    private void decorateCells(JSONArray ja, FastReportCacheDataManager cacheDataManager, byte cellType,JSONArray cornerJSON,JSONArray rowDataJSON,JSONArray colDataJSON,JSONArray dataJSON) {
        try {
            ja=applyAlarms(ja, cacheDataManager, cellType);
            ja=addHrefs(ja, cacheDataManager, cellType,cornerJSON,rowDataJSON,colDataJSON,dataJSON);
            ja=applyDisplayFormats(ja, cacheDataManager, cellType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Only data cells (type 3) are checked, with alarmMap keyed by data column. A matching alarm
     * expression sets the configured style key, with 0x colours rewritten as #, on the whole row
     * when wholeLine is yes. foreColor and backColor expressions are evaluated with value()
     * replaced by the cell text, and the integer result becomes a # colour through RAQTo16Color.
     */
    private JSONArray applyAlarms(JSONArray ja, FastReportCacheDataManager cacheDataManager, byte cellType) throws JSONException {
        FastReportConfig rc = cacheDataManager.getReportConfig();
        Map<Integer,JSONObject> alarmMap = rc.getAlarmMap();
        if (cellType == 3) {
            for (int i = 0; i < ja.length(); i++) {//行
                JSONArray rowArray = ja.getJSONArray(i);
                for (int j = 0; j < rowArray.length(); j++) {//列
                    if (alarmMap.get(j) != null) {
                        String value = rowArray.getJSONObject(j).getString("v");
                        if(rowArray.getJSONObject(j).has("s")) {
                            String state = rowArray.getJSONObject(j).getString("s");
                            // Negative states mark statistic (-1) and total (-2) rows, which are
                            // skipped, as are empty values.
                            if ((state.equals("0") || state.equals("1")) && (value != null && !"".equals(value))) {
                                if (alarmMap.get(j).has("exp") && UnitUtils.getIsAlarm(value, alarmMap.get(j).getString("exp"))) {
                                    String style = alarmMap.get(j).getString("style");
                                    String styleValue = alarmMap.get(j).getString("styleValue");
                                    styleValue = styleValue.replaceAll("0x", "#");
                                    if ("yes".equals(alarmMap.get(j).get("wholeLine"))) {
                                        this.applyStyleToRow(i, ja, style, styleValue);
                                    }
                                    rowArray.getJSONObject(j).put(style, styleValue);
                                }
                                if (alarmMap.get(j).has("expForeColor") && alarmMap.get(j).getString("expForeColor") != null && !"".equals(alarmMap.get(j).getString("expForeColor"))) {
                                    Context context = new Context();
                                    RAQTo16Color color = new RAQTo16Color();
                                    if (rc.getSelectFields().get(j) != null && !"".equals(rc.getSelectFields().get(j)) && value != null && !"".equals(value)) {
                                        if (alarmMap.get(j) != null) {
                                            try {
                                                // The cell text is substituted raw first, which
                                                // suits numbers, e.g. 42 turns value()>10 into
                                                // 42>10. If evaluation or the integer parse throws,
                                                // the expression is rebuilt with the text wrapped in
                                                // single quotes and evaluated again.
                                                String expForeColor = alarmMap.get(j).getString("expForeColor").replace("value()", value);
                                                Expression ex = new Expression(context, expForeColor);
                                                Object foreColor = ex.calculate(context, false);
                                                if (foreColor != null) {
                                                    if ("yes".equals(alarmMap.get(j).get("wholeLine")) || "true".equals(alarmMap.get(j).get("wholeLine"))) {
                                                        // The result is read as an int through its string
                                                        // form; a result that is not an integer throws
                                                        // NumberFormatException, which sends control to the
                                                        // quoted retry.
                                                        this.applyStyleToRow(i, ja, "foreColor", "#" + color.get16color(Integer.parseInt(String.valueOf(foreColor))));
                                                    }
                                                    rowArray.getJSONObject(j).put("foreColor", "#" + color.get16color(Integer.parseInt(String.valueOf(foreColor))));
                                                }
                                            } catch (Exception e) {
                                                String expForeColor = alarmMap.get(j).getString("expForeColor").replace("value()", "'" + value + "'");
                                                Expression ex = new Expression(context, expForeColor);
                                                Object foreColor = ex.calculate(context, false);
                                                if (foreColor != null) {
                                                    if ("yes".equals(alarmMap.get(j).get("wholeLine")) || "true".equals(alarmMap.get(j).get("wholeLine"))) {
                                                        this.applyStyleToRow(i, ja, "foreColor", "#" + color.get16color(Integer.parseInt(String.valueOf(foreColor))));
                                                    }
                                                    rowArray.getJSONObject(j).put("foreColor", "#" + color.get16color(Integer.parseInt(String.valueOf(foreColor))));
                                                }
                                            }
                                        }
                                    }
                                }
                                // The background colour follows the same raw-then-quoted
                                // evaluation. wholeLine accepts yes or true here, while the plain
                                // alarm style above needs yes.
                                if (alarmMap.get(j).has("expBackColor") && alarmMap.get(j).getString("expBackColor") != null && !"".equals(alarmMap.get(j).getString("expBackColor"))) {
                                    Context context = new Context();
                                    RAQTo16Color color = new RAQTo16Color();
                                    if (rc.getSelectFields().get(j) != null && !"".equals(rc.getSelectFields().get(j)) && value != null && !"".equals(value)) {
                                        try {
                                            String expBackColor = alarmMap.get(j).getString("expBackColor").replace("value()", value);
                                            Expression ex = new Expression(context, expBackColor);
                                            Object backColor = ex.calculate(context, false);
                                            if (backColor != null) {
                                                if ("yes".equals(alarmMap.get(j).get("wholeLine")) || "true".equals(alarmMap.get(j).get("wholeLine"))) {
                                                    this.applyStyleToRow(i, ja, "backColor", "#" + color.get16color(Integer.parseInt(String.valueOf(backColor))));
                                                }
                                                rowArray.getJSONObject(j).put("backColor", "#" + color.get16color(Integer.parseInt(String.valueOf(backColor))));
                                            }
                                        } catch (Exception e) {
                                            String expBackColor = alarmMap.get(j).getString("expBackColor").replace("value()", "'" + value + "'");
                                            Expression ex = new Expression(context, expBackColor);
                                            Object backColor = ex.calculate(context, false);
                                            if (backColor != null) {
                                                if ("yes".equals(alarmMap.get(j).get("wholeLine")) || "true".equals(alarmMap.get(j).get("wholeLine"))) {
                                                    this.applyStyleToRow(i, ja, "backColor", "#" + color.get16color(Integer.parseInt(String.valueOf(backColor))));
                                                }
                                                rowArray.getJSONObject(j).put("backColor", "#" + color.get16color(Integer.parseInt(String.valueOf(backColor))));
                                            }
                                        }
                                    }
                                }
                            }
                        }else {
                            // Cells without a state, as in ungrouped reports, run the same three
                            // checks. Here the empty-value guard applies only to the colour
                            // expressions, not to the alarm expression.
                            if (alarmMap.get(j).has("exp") && UnitUtils.getIsAlarm(value, alarmMap.get(j).getString("exp"))) {
                                String style = alarmMap.get(j).getString("style");
                                String styleValue = alarmMap.get(j).getString("styleValue");
                                styleValue = styleValue.replaceAll("0x", "#");
                                if ("yes".equals(alarmMap.get(j).get("wholeLine"))) {
                                    this.applyStyleToRow(i, ja, style, styleValue);
                                }
                                rowArray.getJSONObject(j).put(style, styleValue);
                            }
                            if (value != null && !"".equals(value)) {
                                if (alarmMap.get(j).has("expForeColor") && alarmMap.get(j).getString("expForeColor") != null && !"".equals(alarmMap.get(j).getString("expForeColor"))) {
                                    Context context = new Context();
                                    RAQTo16Color color = new RAQTo16Color();
                                    if (rc.getSelectFields().get(j) != null && !"".equals(rc.getSelectFields().get(j)) && value != null && !"".equals(value)) {
                                        if (alarmMap.get(j) != null) {
                                            try {
                                                String expForeColor = alarmMap.get(j).getString("expForeColor").replace("value()", value);
                                                Expression ex = new Expression(context, expForeColor);
                                                Object foreColor = ex.calculate(context, false);
                                                if (foreColor != null) {
                                                    if ("yes".equals(alarmMap.get(j).get("wholeLine")) || "true".equals(alarmMap.get(j).get("wholeLine"))) {
                                                        this.applyStyleToRow(i, ja, "foreColor", "#" + color.get16color(Integer.parseInt(String.valueOf(foreColor))));
                                                    }
                                                    rowArray.getJSONObject(j).put("foreColor", "#" + color.get16color(Integer.parseInt(String.valueOf(foreColor))));
                                                }
                                            } catch (Exception e) {
                                                String expForeColor = alarmMap.get(j).getString("expForeColor").replace("value()", "'" + value + "'");
                                                Expression ex = new Expression(context, expForeColor);
                                                Object foreColor = ex.calculate(context, false);
                                                if (foreColor != null) {
                                                    if ("yes".equals(alarmMap.get(j).get("wholeLine")) || "true".equals(alarmMap.get(j).get("wholeLine"))) {
                                                        this.applyStyleToRow(i, ja, "foreColor", "#" + color.get16color(Integer.parseInt(String.valueOf(foreColor))));
                                                    }
                                                    rowArray.getJSONObject(j).put("foreColor", "#" + color.get16color(Integer.parseInt(String.valueOf(foreColor))));
                                                }
                                            }
                                        }
                                    }
                                }
                                if (alarmMap.get(j).has("expBackColor") && alarmMap.get(j).getString("expBackColor") != null && !"".equals(alarmMap.get(j).getString("expBackColor"))) {
                                    Context context = new Context();
                                    RAQTo16Color color = new RAQTo16Color();
                                    if (rc.getSelectFields().get(j) != null && !"".equals(rc.getSelectFields().get(j)) && value != null && !"".equals(value)) {
                                        try {
                                            String expBackColor = alarmMap.get(j).getString("expBackColor").replace("value()", value);
                                            Expression ex = new Expression(context, expBackColor);
                                            Object backColor = ex.calculate(context, false);
                                            if (backColor != null) {
                                                if ("yes".equals(alarmMap.get(j).get("wholeLine")) || "true".equals(alarmMap.get(j).get("wholeLine"))) {
                                                    this.applyStyleToRow(i, ja, "backColor", "#" + color.get16color(Integer.parseInt(String.valueOf(backColor))));
                                                }
                                                rowArray.getJSONObject(j).put("backColor", "#" + color.get16color(Integer.parseInt(String.valueOf(backColor))));
                                            }
                                        } catch (Exception e) {
                                            String expBackColor = alarmMap.get(j).getString("expBackColor").replace("value()", "'" + value + "'");
                                            Expression ex = new Expression(context, expBackColor);
                                            Object backColor = ex.calculate(context, false);
                                            if (backColor != null) {
                                                if ("yes".equals(alarmMap.get(j).get("wholeLine")) || "true".equals(alarmMap.get(j).get("wholeLine"))) {
                                                    this.applyStyleToRow(i, ja, "backColor", "#" + color.get16color(Integer.parseInt(String.valueOf(backColor))));
                                                }
                                                rowArray.getJSONObject(j).put("backColor", "#" + color.get16color(Integer.parseInt(String.valueOf(backColor))));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return ja;
    }

    /**
     * Writes one style key onto every cell of row rowNum, overwriting any earlier value for that
     * key.
     */
    private void applyStyleToRow(int rowNum, JSONArray ja, String style, String styleValue) throws JSONException {
        for (int i = 0; i < ja.getJSONArray(rowNum).length(); i++) {
            ja.getJSONArray(rowNum).getJSONObject(i).put(style, styleValue);
        }
    }

    /**
     * Sets each cell's link target ht, with 0 when none is configured. Where a link is configured
     * for the column, it also sets the resolved link h and its query string hrefParams. Config
     * keys are g plus the column index for row headers and s plus the column index otherwise.
     * Corner and column-header texts give the name-to-column maps for parameter values.
     */
    private JSONArray addHrefs(JSONArray ja, FastReportCacheDataManager cacheDataManager, byte cellType,JSONArray cornerJSON,JSONArray rowDataJSON,JSONArray colDataJSON,JSONArray dataJSON) throws JSONException {
        FastReportConfig frc = cacheDataManager.getReportConfig();
        Map<String, String> hrefMap = frc.getHrefMap();
        Map<String, String> hrefExpMap = frc.getHrefExpMap();
        Map<String, String> hrefTargetMap = frc.getHrefTargetMap();
        String gs = (cellType == 2 ? "g" : "s");
        HashMap conerFiledMap = buildFieldIndexMap(cornerJSON);
        HashMap colFiledMap = buildFieldIndexMap(colDataJSON);
        for (int i = 0; i < ja.length(); i++) {//行
            JSONArray rowArray = ja.getJSONArray(i);
            if(rowArray.length()>0) {
                // Rows whose first cell has a negative state, meaning statistic and total rows,
                // get no link settings at all.
                if (!rowArray.getJSONObject(0).has("s") || rowArray.getJSONObject(0).getInt("s") >= 0) {
                    for (int j = 0; j < rowArray.length(); j++) {//列
                        String href = hrefMap.get(gs + j);
                        String hrefExp = hrefExpMap.get(gs + j);
                        String hrefTarget = hrefTargetMap.get(gs + j);

                        if (hrefTarget != null && !"".equals(hrefTarget.trim())) {
                            rowArray.getJSONObject(j).put("ht", hrefTarget);
                        } else {
                            hrefTarget = "0"; // 默认不弹窗
                            rowArray.getJSONObject(j).put("ht", "0");
                        }
                        if (href != null && !"".equals(href.trim())) {
                            // UnitUtils expands the link from the cell value, data source,
                            // dataset, title and the manager's context. The listener then rewrites
                            // it for the stored request.
                            href = UnitUtils.getHref(href, hrefExp, frc.getMainDataSourceName

                                    (), frc.getMainDatasetName(), frc.getTitle(), rowArray.getJSONObject(j)
                                    .getString("v"), cacheDataManager.getContext
                                    ());

                            href = linkUrlListener.getLinkUrl(request, href);

                            String hrefParams = buildHrefParams(href,rowDataJSON,dataJSON,i,j,conerFiledMap,colFiledMap);

                            // 取得超链接参数并赋值
                            rowArray.getJSONObject(j).put("h", href);
                            rowArray.getJSONObject(j).put("hrefParams", hrefParams);
                        }
                    }
                }
            }
        }

        return ja;
    }

    /**
     * Turns the part of href after the first ? into a JSON map of literal parameters, skipping
     * values that contain a ${ placeholder, and wraps the map, Base64-encoded, in a cellHrefEntry
     * call. For example, a.jsp?x=1&y=${f} keeps only x=1. A value containing = keeps only the text
     * before its second =. An href without ? throws ArrayIndexOutOfBoundsException.
     */
    private String buildHrefEntryJs(String href,String hrefTarget) {
        String paramStr = href.split("\\?")[1]; // 取得参数字符串
        String[] paramArr = paramStr.split("&");
        JSONObject paramObj = new JSONObject();
        try {
            for (int i = 0; i < paramArr.length; i++) {
                String paramName = paramArr[i].split("=")[0];
                String paramValue = "";
                if (paramArr[i].split("=").length > 1) {
                    paramValue = paramArr[i].split("=")[1];// 取得参数值
                } else {
                    paramValue = "";// 取得参数值
                }
                if (paramValue.indexOf("${") != -1) {
                    continue; // 如果参数值为字段，则直接跳到下个参数
                }
                // 如果不是字段，而是实际参数值，则直接放入参数Map
                paramObj.put(paramName, paramValue);

            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        String jsFunction = "cellHrefEntry('"+Base64Util.Base64Encode(paramObj.toString())+"','"+hrefTarget+"')";
        return jsFunction;
    }

    /**
     * Builds a query string with one pair per field name found in either header map. A corner
     * field reads row i of rowDataJSON and a column field reads row i of dataJSON. New pairs are
     * prepended, so with region=East and amt=5 the result is "amt=5&region=East" or the reverse,
     * following HashMap order.
     */
    private String buildHrefParams(String href,JSONArray rowDataJSON,JSONArray dataJSON,int i,int j,HashMap conerFiledMap,HashMap colFiledMap) throws JSONException {
        HashMap paramMap = this.mergeFieldNames(conerFiledMap,colFiledMap);
        Iterator it = paramMap.keySet().iterator();
        String params = "";
        String paramName = "";
        while (it.hasNext()) {
            paramName = (String) it.next();
            String fieldName = paramMap.get(paramName).toString();
            String fieldValue = "";
            // The corner map is checked first, so a name found in both headers reads the
            // row-header value.
            if(conerFiledMap.containsKey(fieldName)){
                String index = conerFiledMap.get(fieldName).toString();
                fieldValue = getCellValue(index,rowDataJSON, i);
            }else if(colFiledMap.containsKey(fieldName)){
                String index = colFiledMap.get(fieldName).toString();
                fieldValue = getCellValue(index,dataJSON, i);
            }else{
                fieldValue="";
            }
            if ("".equals(params)) {
                params = paramName + "=" + fieldValue;
            } else {
                params = paramName + "="
                        + fieldValue + "&" + params;
            }
        }
        return params;
    }

    /**
     * Collects the names of both maps into one name-to-same-name map, so a name present in both
     * appears once.
     */
    private HashMap mergeFieldNames(HashMap conerFiledMap,HashMap colFiledMap){
        HashMap fieldMap = new HashMap();
        Iterator it = conerFiledMap.keySet().iterator();
        while (it.hasNext()) {
            String fieldName = (String) it.next();
            fieldMap.put(fieldName,fieldName);
        }
        it = colFiledMap.keySet().iterator();
        while (it.hasNext()) {
            String fieldName = (String) it.next();
            fieldMap.put(fieldName,fieldName);
        }
        return fieldMap;
    }

    /**
     * Reads the v text at column index of row i. A missing row, column or value prints the error
     * and returns an empty string.
     */
    private String getCellValue(String index,JSONArray dataJSON,int i){
        String fieldValue = "";
        try {
            JSONArray rowArray = dataJSON.getJSONArray(i);
            int j = Integer.parseInt(index);
            fieldValue = rowArray.getJSONObject(j).getString("v");
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return fieldValue;
    }


    /**
     * Maps each cell's text to its column number. When a text repeats across rows, the last row
     * wins, so a corner made of identical rows still maps each field to its own column.
     */
    private HashMap buildFieldIndexMap(JSONArray dataJSON){
        HashMap fieldMap = new HashMap();
        for(int i = 0;i<dataJSON.length();i++){
            try {
                JSONArray rowArray = dataJSON.getJSONArray(i);
                for(int j=0;j<rowArray.length();j++){
                    String fieldName = rowArray.getJSONObject(j).getString("v");
                    fieldMap.put(fieldName,j);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return fieldMap;
    }


    /**
     * Maps parameter names to field names for pairs written as name=${field}, e.g. a=${region}&b=2
     * gives {a=region}. Literal parameters are ignored.
     */
    private HashMap parsePlaceholderParams(String paramStr) {
        HashMap paramMap = new HashMap();
        String[] paramArr = paramStr.split("&");
        for (int i = 0; i < paramArr.length; i++) {
            String param = paramArr[i];
            if (param.indexOf("${") != -1) {
                String[] arr = param.split("=");
                String paramName = arr[0];
                String paramFiledName = arr[1];
                paramFiledName = paramFiledName.replace("${", "");
                paramFiledName = paramFiledName.replace("}", "");
                paramMap.put(paramName, paramFiledName);
            }
        }
        return paramMap;

    }

    /**
     * 给每个JSONArray对象的每个单元格对象添加表示显示格式和显示表达式的属性.
     * 
     * @param ja 每个单元格对象
     * @param cacheDataManager 快表缓存管理器
     * @param cellType 单元格类型
     * @return 单元格对象
     * @throws JSONException
     */
    private JSONArray applyDisplayFormats(JSONArray ja, FastReportCacheDataManager cacheDataManager, byte cellType)
            throws JSONException {

        // Adds fv (formatted text) to cells. Display expressions run first. A column's display
        // format then applies to cells with a non-negative state unless it is the no-format
        // marker, and statistic cells (negative state) use a per-statistic format from
        // statFormatMap. statPointer advances after each statistic cell that used a kind-specific
        // format, choosing which statistic the next cell's format comes from.
        FastReportConfig frc = cacheDataManager.getReportConfig();
        Map<String, String> statMap = frc.getStatMap();
        List statsList = this.parseStatMap(statMap);
        int statPointer = 0;
        Map<String, String> formatMap = frc.getDispFormatMap();
        Map<String, String> dispExpMap = frc.getDispExpMap();
        Map<String, Map<String, String>> statFormatMap = frc.getStatFormatMap();

        String gs = "g";// 获得显示表达式和显示格式的key的前缀；

        if (cellType == 2) {
            gs = "g";
        } else {
            gs = "s";
        }

        for (int i = 0; i < ja.length(); i++) {
            JSONArray rowArray = ja.getJSONArray(i);

            if ((statPointer >= statsList.size()) && (statsList.size() != 0)) {
                statPointer %= statPointer;
            }

            for (int j = 0; j < rowArray.length(); j++) {
                // Display expressions are stored as expression-_-type, and the part after the
                // marker is parsed as a byte, e.g. x*2-_-1 gives expression x*2 and type 1.
                String expAndType = dispExpMap.get(gs + j);

                if ((expAndType != null) && !"".equals(expAndType)) {
                    String fValue = UnitUtils.getExpValue(rowArray.getJSONObject(j).getString("v"), expAndType
                            .substring(0, expAndType.indexOf("-_-")), Byte.valueOf(expAndType.substring(expAndType
                            .indexOf("-_-") + 3)), frc.getMainDataSourceName());

                    if (fValue != null) {
                        rowArray.getJSONObject(j).put("fv", fValue);
                    }
                }

                int stat = 0;

                try {
                    // A cell without a numeric s, such as a data cell of an ungrouped report, is
                    // treated as state 0.
                    stat = Integer.parseInt(rowArray.getJSONObject(j).getString("s"));
                } catch (Exception e) {
                }

                // Formats are stored as format_type, split at the first underscore, e.g.
                // #,##0.00_2 gives format #,##0.00 and type 2.
                String formatAndType = formatMap.get(gs + j);
                Map<String, String> statFormatAndTypeMap = statFormatMap.get(gs + j);

                // fv is set only when formatting actually changes the text, so clients can fall
                // back to v.
                if (((formatAndType != null) && !"".equals(formatAndType.trim())) && (stat >= 0) &&!(formatAndType
                        .substring(0, formatAndType.indexOf("_")).equals("无特定格式"))) {
                    String fValue = UnitUtils.getFormatValue(rowArray.getJSONObject(j).getString("v"), formatAndType
                            .substring(0, formatAndType.indexOf("_")), Byte.valueOf(formatAndType.substring(formatAndType
                            .indexOf("_") + 1)));

                    if ((fValue != null) &&!fValue.equals(rowArray.getJSONObject(j).getString("v"))) {
                        rowArray.getJSONObject(j).put("fv", fValue);
                    }
                    // 统计列格式
                } else if ((statFormatAndTypeMap != null) && (stat < 0)) {
                    // Each statistic kind needs its own key (sumFormat, maxFormat and so on).
                    // statFormat is the fallback when the current kind has no specific key, and it
                    // does not advance statPointer.
                    if ("sum".equalsIgnoreCase(statsList.get(statPointer).toString()) && statFormatAndTypeMap
                            .containsKey("sumFormat")) {
                        String statFormatAndType = statFormatAndTypeMap.get("sumFormat");

                        if ((statFormatAndType != null) && !"".equals(statFormatAndType)) {
                            String fValue = UnitUtils.getFormatValue(rowArray.getJSONObject(j).getString("v"),
                                    statFormatAndType.substring(0, statFormatAndType.indexOf("_")), Byte.valueOf(statFormatAndType
                                            .substring(statFormatAndType.indexOf("_") + 1)));

                            if ((fValue != null) &&!fValue.equals(rowArray.getJSONObject(j).getString("v"))) {
                                rowArray.getJSONObject(j).put("fv", fValue);
                            }
                        }

                        statPointer++;
                    } else if ("max".equalsIgnoreCase(statsList.get(statPointer).toString()) && statFormatAndTypeMap
                            .containsKey("maxFormat")) {
                        String statFormatAndType = statFormatAndTypeMap.get("maxFormat");

                        if ((statFormatAndType != null) && !"".equals(statFormatAndType)) {
                            String fValue = UnitUtils.getFormatValue(rowArray.getJSONObject(j).getString("v"),
                                    statFormatAndType.substring(0, statFormatAndType.indexOf("_")), Byte.valueOf(statFormatAndType
                                            .substring(statFormatAndType.indexOf("_") + 1)));

                            if ((fValue != null) &&!fValue.equals(rowArray.getJSONObject(j).getString("v"))) {
                                rowArray.getJSONObject(j).put("fv", fValue);
                            }
                        }

                        statPointer++;
                    } else if ("min".equalsIgnoreCase(statsList.get(statPointer).toString()) && statFormatAndTypeMap
                            .containsKey("minFormat")) {
                        String statFormatAndType = statFormatAndTypeMap.get("minFormat");

                        if ((statFormatAndType != null) && !"".equals(statFormatAndType)) {
                            String fValue = UnitUtils.getFormatValue(rowArray.getJSONObject(j).getString("v"),
                                    statFormatAndType.substring(0, statFormatAndType.indexOf("_")), Byte.valueOf(statFormatAndType
                                            .substring(statFormatAndType.indexOf("_") + 1)));

                            if ((fValue != null) &&!fValue.equals(rowArray.getJSONObject(j).getString("v"))) {
                                rowArray.getJSONObject(j).put("fv", fValue);
                            }
                        }

                        statPointer++;
                    } else if ("avg".equalsIgnoreCase(statsList.get(statPointer).toString()) && statFormatAndTypeMap
                            .containsKey("avgFormat")) {
                        String statFormatAndType = statFormatAndTypeMap.get("avgFormat");

                        if ((statFormatAndType != null) && !"".equals(statFormatAndType)) {
                            String fValue = UnitUtils.getFormatValue(rowArray.getJSONObject(j).getString("v"),
                                    statFormatAndType.substring(0, statFormatAndType.indexOf("_")), Byte.valueOf(statFormatAndType
                                            .substring(statFormatAndType.indexOf("_") + 1)));

                            if ((fValue != null) &&!fValue.equals(rowArray.getJSONObject(j).getString("v"))) {
                                rowArray.getJSONObject(j).put("fv", fValue);
                            }
                        }

                        statPointer++;
                    } else if ("dcount".equalsIgnoreCase(statsList.get(statPointer).toString()) && statFormatAndTypeMap
                            .containsKey("dcountFormat")) {
                        String statFormatAndType = statFormatAndTypeMap.get("dcountFormat");

                        if ((statFormatAndType != null) && !"".equals(statFormatAndType)) {
                            String fValue = UnitUtils.getFormatValue(rowArray.getJSONObject(j).getString("v"),
                                    statFormatAndType.substring(0, statFormatAndType.indexOf("_")), Byte.valueOf(statFormatAndType
                                            .substring(statFormatAndType.indexOf("_") + 1)));

                            if ((fValue != null) &&!fValue.equals(rowArray.getJSONObject(j).getString("v"))) {
                                rowArray.getJSONObject(j).put("fv", fValue);
                            }
                        }

                        statPointer++;
                    } else if ("count".equalsIgnoreCase(statsList.get(statPointer).toString()) && statFormatAndTypeMap
                            .containsKey("countFormat")) {
                        String statFormatAndType = statFormatAndTypeMap.get("countFormat");

                        if ((statFormatAndType != null) && !"".equals(statFormatAndType)) {
                            String fValue = UnitUtils.getFormatValue(rowArray.getJSONObject(j).getString("v"),
                                    statFormatAndType.substring(0, statFormatAndType.indexOf("_")), Byte.valueOf(statFormatAndType
                                            .substring(statFormatAndType.indexOf("_") + 1)));

                            if ((fValue != null) &&!fValue.equals(rowArray.getJSONObject(j).getString("v"))) {
                                rowArray.getJSONObject(j).put("fv", fValue);
                            }
                        }

                        statPointer++;
                    } else if (statFormatAndTypeMap.containsKey("statFormat")) {
                        String statFormatAndType = statFormatAndTypeMap.get("statFormat");

                        if ((statFormatAndType != null) && !"".equals(statFormatAndType)) {
                            String fValue = UnitUtils.getFormatValue(rowArray.getJSONObject(j).getString("v"),
                                    statFormatAndType.substring(0, statFormatAndType.indexOf("_")), Byte.valueOf(statFormatAndType
                                            .substring(statFormatAndType.indexOf("_") + 1)));

                            if ((fValue != null) &&!fValue.equals(rowArray.getJSONObject(j).getString("v"))) {
                                rowArray.getJSONObject(j).put("fv", fValue);
                            }
                        }
                    }
                }
            }
        }

        return ja;
    }

    /**
     * 报表按级折叠时，调用的服务.
     * 
     * @param request 客户端请求对象
     * @param response 客户端响应对象
     * @return JSON字符串
     * @throws Exception
     * @throws JSONException
     */
    public String getFoldData(HttpServletRequest request, HttpServletResponse response) throws Exception, JSONException {
        // Folds the group at rowno and level in the row state and answers only status 200; no rows
        // are returned.
        Logger.debug("**** 折叠 ****");

        int level = Integer.parseInt(ParamUtils.getParameterFromRequest(request, "level", false, "0")); // 折叠层次
        int rowno = Integer.parseInt(ParamUtils.getParameterFromRequest(request, "rowno", false, "0")); // 折叠/展开行
        FastReportConfig fastReportConfig = getFastReportConfig(request);
        FastReportCacheDataManager cacheDataManager = (FastReportCacheDataManager) fastReportConfig.getCacheDataManager();

        foldRows(cacheDataManager, rowno, level);

        JSONObject rlt = new JSONObject();
        rlt.put("statu", 200);

        return rlt.toString();
    }

    /**
     * 处理折叠表格操作.
     * 
     * @param cacheDataManager 快表缓存管理器
     * @param rowno 行号
     * @param level 行层次
     */
    private void foldRows(FastReportCacheDataManager cacheDataManager, int rowno, int level) {
        // The index manager returns [first removed row, count], and those state entries are
        // removed. For styles 2, 5 and 6 (statistics after the group) the statistic rows from
        // foldedBegin onward are reset, and for 1 and 4 (statistics before) the rows just above it
        // are reset. Reset entries become 1 below level and 0 from level on, which
        // findNextFoldedCell later reads as folded. Other styles insert one plain state at the
        // fold point.
        FastReportConfig config = cacheDataManager.getReportConfig();
        Map<String, String> statMap = config.getStatMap();
        List statsList = this.parseStatMap(statMap);
        int groupStyle = config.getGroupStyle();
        int[] foldedSize = cacheDataManager.getRowIndexRecodeManager().fold(rowno, level, groupStyle);
        int foldedBegin = foldedSize[0];
        int foldedCount = foldedSize[1];

        if ((groupStyle == 2) || (groupStyle == 5) || (groupStyle == 6)) {
            cacheDataManager.removeState(foldedBegin, foldedCount);

            for (int k = 0; k < statsList.size(); k++) {
                Byte[] subState = cacheDataManager.getRowState().get(foldedBegin + k);

                for (int i = 0; i < subState.length; i++) {
                    if (i < level) {
                        subState[i] = 1;
                    } else {
                        subState[i] = 0;
                    }
                }
            }
        } else if ((groupStyle == 1) || (groupStyle == 4)) {
            cacheDataManager.removeState(foldedBegin, foldedCount);

            for (int k = 0; k < statsList.size(); k++) {
                Byte[] subState = cacheDataManager.getRowState().get(foldedBegin - k - 1);

                for (int i = 0; i < subState.length; i++) {
                    if (i < level) {
                        subState[i] = 1;
                    } else {
                        subState[i] = 0;
                    }
                }
            }
        } else {
            cacheDataManager.removeState(foldedBegin, foldedCount);
            cacheDataManager.insertRowState(level, foldedBegin, 1);
        }
    }

    /**
     * 报表按级展开时，调用的服务.
     * 
     * @param request 客户端请求对象
     * @param response 客户端响应对象
     * @return JSON字符串
     * @throws Exception
     * @throws JSONException
     */
    public String getUnfoldData(HttpServletRequest request, HttpServletResponse response) throws Exception,
            JSONException {
        // Stores the request, opens the group at rowno one level deeper and answers status 200
        // without rows.
        this.request = request;

        int level = Integer.parseInt(ParamUtils.getParameterFromRequest(request, "level", false, "0")); // 折叠层次
        int rowno = Integer.parseInt(ParamUtils.getParameterFromRequest(request, "rowno", false, "0")); // 折叠/展开行
        FastReportConfig fastReportConfig = getFastReportConfig(request);
        FastReportCacheDataManager cacheDataManager = (FastReportCacheDataManager) fastReportConfig.getCacheDataManager();

        unfoldRows(cacheDataManager, rowno, level);

        JSONObject rlt = new JSONObject();
        rlt.put("statu", 200);

        return rlt.toString();
    }

    /**
     * 处理展开表格.
     * 
     * @param cacheDataManager 快表缓存管理对象
     * @param rowno 行号
     * @param level 行层次
     * @throws Exception
     * @throws JSONException
     */
    private void unfoldRows(FastReportCacheDataManager cacheDataManager, int rowno, int level) throws Exception,
            JSONException {
        // Expands the row at rowno from level to level + 1. If an index record for the child level
        // exists, the index manager reinstates it. Otherwise the child rows are fetched with a
        // condition built from the row's group values, indexed and appended to the level cache.
        // The row's statistic state entries are then replaced by child states plus statistic rows.
        FastReportConfig config = cacheDataManager.getReportConfig();
        Map<String, String> statMap = config.getStatMap();
        List statsList = this.parseStatMap(statMap);
        int levelCount = (config.isShowDetails()) ? (config.getGroupFields().size() + 1) : config.getGroupFields()
                .size();

        // With details shown there is one more level to open. The last level has nothing beneath
        // it, so requests for it change nothing.
        if (level < (levelCount - 1)) {
            Position pos = cacheDataManager.getRowIndexRecodeManager().getPosition(rowno);
            // The condition is built before any state is removed, while rowno still addresses the
            // group row being opened.
            String condition = this.groupCondition(cacheDataManager, pos.getLevel(), rowno);
            int groupStyle = config.getGroupStyle();
            int count = 0;
            Object[][] orgiData = null;
            IndexRecode ir = cacheDataManager.getRowIndexRecode(rowno, level + 1);

            // A stored record means the children were fetched before, so only the index is
            // restored, with no data query.
            if (ir != null) {
                count = cacheDataManager.getRowIndexRecodeManager().unfold(ir.getLevel(), ir.getParentIndex(),
                        groupStyle);
            } else {
                orgiData = fetchLevelData(config, level + 1, 0, 0, condition);
                count = orgiData.length - 1;
                cacheDataManager.addRowIndexRecode(level + 1, rowno, count, groupStyle);
                cacheDataManager.writeCacheFile(orgiData, level + 1);
            }

            // Removes statsList.size() entries at rowno, each removal shifting the next entry up
            // into that position.
            for (Object stat : statsList) {
                cacheDataManager.getRowState().remove(rowno);
            }

            // Styles 1 and 4 put the statistic rows (state -1) at rowno, with the child rows after
            // them; styles 2, 5 and 6 put the child rows first, followed by the statistic rows.
            if ((groupStyle == 1) || (groupStyle == 4)) {
                cacheDataManager.insertRowState(0, rowno, statsList.size(), (byte) -1);
                cacheDataManager.insertRowState(level + 1, rowno + statsList.size(), count);
                count++;
            } else if ((groupStyle == 2) || (groupStyle == 5) || (groupStyle == 6)) {
                cacheDataManager.insertRowState(level + 1, rowno, count);
                cacheDataManager.insertRowState(0, rowno + count, statsList.size(), (byte) -1);
                count++;
            } else {
                cacheDataManager.insertRowState(level + 1, rowno, count);
            }

        }
    }

    /**
     * 构造分组行的条件.
     * 
     * @param cacheDataManager 快表缓存管理对象
     * @param level 行所处的层次
     * @param index 行索引
     * @return 条件
     * @throws JSONException
     * @throws Exception
     */
    private String groupCondition(FastReportCacheDataManager cacheDataManager, int level, int index)
            throws JSONException, Exception {
        // Reads the single row at index through getData and joins its first level + 1 row-header
        // values as field=value pairs, e.g. level 1 with East and Lyon gives
        // region=East&city=Lyon. An empty page yields an empty string.
        String cond = "";
        JSONObject data = this.getData(cacheDataManager, index, 1, level);
        JSONArray row = data.getJSONArray("rowData");
        if ((row != null) && (row.length() > 0)) {
            row = row.getJSONArray(0);
            cond = buildRowCondition(cacheDataManager, row, level);
        }
        return cond;
    }

    /**
     * 获得快表报表样式具体属性值.
     * 
     * @param request 客户请求对象
     * @return JSON字符串
     * @throws Exception
     */
    protected JSONObject getReportCss(HttpServletRequest request) throws Exception {
        // Resolves the style directory from fastReportStyleDir, makes sure it ends in a slash and
        // delegates to the overload that also adds the custom styles.
        FastReportConfig fastConfig = getFastReportConfig(request);
        String styleFilePath = CommonUtils.getAbsolutePath(request, ParamUtils.getParameter(request,
                "fastReportStyleDir", true)).replace("\\", "/");

        if (!styleFilePath.endsWith("/")) {
            styleFilePath = styleFilePath + "/";
        }

        return getReportCss(fastConfig, styleFilePath);
    }

    /**
     * 获得快表报表样式具体属性值.
     * 
     * @param config FastReportConfig对象.
     * @param styleFilePath 样式文件所在目录
     * @return JSON字符串
     */
    protected JSONObject getReportCss(FastReportConfig config, String styleFilePath) {
        // Reads <style>.xml from the directory and turns each section's attributes into a JSON
        // object; the corner reuses the ColHeader element. Non-empty custom CSS for the five
        // recognised keys is parsed and added, and other keys are ignored. A style file missing a
        // section makes element2JSON throw NullPointerException, which is not caught here.
        Map<String, String> styleMap = config.getStyleMap();

        if (!styleFilePath.endsWith("/")) {
            styleFilePath = styleFilePath + "/";
        }

        String styleFileName = styleFilePath + config.getStyle() + ".xml";
        Document styleDoc = XMLUtils.getDoc(styleFileName);

        Element root = styleDoc.getRootElement();
        JSONObject jo = new JSONObject();

        try {
            jo.put("title", this.element2JSON(root.getChild("Title")));
            jo.put("corner", this.element2JSON(root.getChild("ColHeader")));
            jo.put("colHeader", this.element2JSON(root.getChild("ColHeader")));
            jo.put("rowHeader", this.element2JSON(root.getChild("RowHeader")));
            jo.put("sumHeader", this.element2JSON(root.getChild("SumHeader")));
            jo.put("subSumHeader", this.element2JSON(root.getChild("SubSumHeader")));
            jo.put("data1", this.element2JSON(root.getChild("Data1")));
            jo.put("data2", this.element2JSON(root.getChild("Data2")));
            jo.put("foot", this.element2JSON(root.getChild("Foot")));

            for (String key : styleMap.keySet()) {
                if (key.equalsIgnoreCase("colHeaderStyle")) {
                    if ((styleMap.get(key) != null) && !"".equals(styleMap.get(key))) {
                        jo.put(key, this.parseCss(styleMap.get(key)));
                    }
                } else if (key.equalsIgnoreCase("detailStyle")) {
                    if ((styleMap.get(key) != null) && !"".equals(styleMap.get(key))) {
                        jo.put(key, this.parseCss(styleMap.get(key)));
                    }
                } else if (key.equalsIgnoreCase("subSumHeaderStyle")) {
                    if ((styleMap.get(key) != null) && !"".equals(styleMap.get(key))) {
                        jo.put(key, this.parseCss(styleMap.get(key)));
                    }
                } else if (key.equalsIgnoreCase("sumHeaderStyle")) {
                    if ((styleMap.get(key) != null) && !"".equals(styleMap.get(key))) {
                        jo.put(key, this.parseCss(styleMap.get(key)));
                    }
                } else if (key.equalsIgnoreCase("groupEmptyStyle")) {
                    if ((styleMap.get(key) != null) && !"".equals(styleMap.get(key))) {
                        jo.put(key, this.parseCss(styleMap.get(key)));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.debug(e.getMessage());
        }

        return jo;
    }

    /**
     * 获得快表报表样式具体属性值.
     * 
     * @param request 客户端请求对象
     * @param config FastReportConfig对象
     * @return JSON字符串
     */
    protected JSONObject getReportCss(HttpServletRequest request, FastReportConfig config) {
        // Same as the directory overload but without the custom style entries;
        // getConfigJsonForExport uses this one.
        String styleFilePath = CommonUtils.getAbsolutePath(request, ParamUtils.getParameter(request,
                "fastReportStyleDir", true)).replace("\\", "/");

        if (!styleFilePath.endsWith("/")) {
            styleFilePath = styleFilePath + "/";
        }

        String styleFileName = styleFilePath + config.getStyle() + ".xml";
        Document styleDoc = XMLUtils.getDoc(styleFileName);

        Element root = styleDoc.getRootElement();
        JSONObject jo = new JSONObject();

        try {
            jo.put("title", this.element2JSON(root.getChild("Title")));
            jo.put("corner", this.element2JSON(root.getChild("ColHeader")));
            jo.put("colHeader", this.element2JSON(root.getChild("ColHeader")));
            jo.put("rowHeader", this.element2JSON(root.getChild("RowHeader")));
            jo.put("sumHeader", this.element2JSON(root.getChild("SumHeader")));
            jo.put("subSumHeader", this.element2JSON(root.getChild("SubSumHeader")));
            jo.put("data1", this.element2JSON(root.getChild("Data1")));
            jo.put("data2", this.element2JSON(root.getChild("Data2")));
            jo.put("foot", this.element2JSON(root.getChild("Foot")));
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.debug(e.getMessage());
        }

        return jo;
    }

    /**
     * jdom→JSON的转换.
     * 
     * @param element 待转换Element对象
     * @return JSONObject对象
     * @throws JSONException
     */
    @SuppressWarnings("unchecked")
	protected JSONObject element2JSON(Element element) throws JSONException {
        // Copies each attribute as a string property; child elements and text are ignored.
        JSONObject result = new JSONObject();
        List<Attribute> attrNameList = element.getAttributes();

        for (Attribute attr : attrNameList) {
            result.put(attr.getName(), attr.getValue());
        }

        return result;
    }

    /**
     * 获得报表配置信息的JSON对象.
     * 
     * @param request 客户端请求对象
     * @param response 客户端响应对象
     * @return 报表配置信息的JSON字符串
     * @throws JSONException
     * @throws NumberFormatException
     * @throws Exception
     */
    public String getReportConfig(HttpServletRequest request, HttpServletResponse response) throws JSONException,
            NumberFormatException, Exception {
        // clearCache=true drops the current manager first, so getFastReportConfig builds a new
        // one. The context is rebuilt from the request on every call and pushed into the config.
        // The config JSON is built once per manager: the first call builds it and fills the
        // caches, and later calls reuse the stored JSON.
        String clearCache = request.getParameter("clearCache");
        int length = 0;
        if ((clearCache != null) && "true".equals(clearCache.trim())) {
            clearCache(request, response);
        }

        FastReportConfig frc = this.getFastReportConfig(request);
        FastReportCacheDataManager cacheDataManager = (FastReportCacheDataManager) frc.getCacheDataManager();

        cacheDataManager.initContext(request);
        frc.setParamValue(cacheDataManager.getContext());

        JSONObject jo = cacheDataManager.getReportConfigJSON();

        // A null JSON marks a manager whose caches have not been filled yet, so caching happens on
        // this first request.
        if (jo == null) {
            jo = this.getConfigJson(frc, request);
            cacheData(cacheDataManager, length);
            cacheDataManager.setReportConfigJSON(jo);
        }
        jo.put("reportDefineId", cacheDataManager.getReportDefineId()); // the page sends it back in later requests

        Logger.debug(jo.toString());

        return jo.toString();
    }

	/**
	 * Rebuilds the context and reloads the config from its own definition before building the
	 * JSON, so edits made since the last load are reflected. It neither reads nor stores the
	 * manager's cached JSON, and it fills no caches.
	 */
	public String getReportConfig(HttpServletRequest request) throws JSONException, NumberFormatException, Exception {
		FastReportConfig fastConfig = getFastReportConfig(request);
		FastReportCacheDataManager cacheDataManager = (FastReportCacheDataManager) fastConfig.getCacheDataManager();
		Map<String, Object> customMap = new HashMap<String, Object>();
		customMap.put("request", request);
		fastConfig.getDoc().getRootElement().getChildText("style");
		cacheDataManager.initContext(request);
		fastConfig.setParamValue(cacheDataManager.getContext());
		fastConfig.reload(fastConfig.getDoc(), customMap);
		JSONObject jo = getConfigJson(fastConfig, request);
		return jo.toString();
	}

	/**
	 * Resolves the style directory the same way getReportCss does, then calls the overload with
	 * the slash-terminated path.
	 */
	public JSONObject getConfigJson(FastReportConfig frc, HttpServletRequest request) throws Exception {
		String styleFilePath = CommonUtils.getAbsolutePath(request,
				ParamUtils.getParameter(request, "fastReportStyleDir", true)).replace("\\","/");
		if(!styleFilePath.endsWith("/")){
			styleFilePath += "/";
		}
		return getConfigJson(frc, styleFilePath);
	}

	/**
	 * Collects what the viewer page needs: title and foot, CSS, sizes, group style, field lists
	 * and their styles, hidden fields and page settings.
	 */
	public JSONObject getConfigJson(FastReportConfig frc, String styleFilePath) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("title", frc.getTitle());
		jo.put("foot", frc.getFoot());
		jo.put("css", getReportCss(frc, styleFilePath));
		jo.put("colWidth", frc.getColWidth());
		jo.put("rowHeight", frc.getRowHeight());
		jo.put("groupStyle", frc.getGroupStyle());
		jo.put("groupFields", toJsonArray(frc.getGroupFields()));
		jo.put("selectFields", toJsonArray(frc.getSelectFields()));
		jo.put("fieldStyles", CommonUtils.getFiledStyles(frc.getFieldStyles()));
		jo.put("newFieldStyles", newFieldStylesToJson(frc.getNewFieldStyles()));
		jo.put("fieldStatStyles", fieldStatStylesToJson(frc.getFieldStatStyles()));
		jo.put("hiddenFields", toJsonArray(frc.getHiddenFields()));
		jo.put("pageConfig", frc.getPageConfig());
		return jo;
	}
	
	/**
	 * Export variant without newFieldStyles and fieldStatStyles, and with CSS that omits the
	 * custom style entries.
	 */
	public JSONObject getConfigJsonForExport(FastReportConfig frc, HttpServletRequest request) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("title", frc.getTitle());
		jo.put("foot", frc.getFoot());
		jo.put("css", getReportCss(request, frc));
		jo.put("colWidth", frc.getColWidth());
		jo.put("rowHeight", frc.getRowHeight());
		jo.put("groupStyle", frc.getGroupStyle());
		jo.put("groupFields", toJsonArray(frc.getGroupFields()));
		jo.put("selectFields", toJsonArray(frc.getSelectFields()));
		jo.put("fieldStyles", CommonUtils.getFiledStyles(frc.getFieldStyles()));
		jo.put("hiddenFields", toJsonArray(frc.getHiddenFields()));
		jo.put("pageConfig", frc.getPageConfig());
		return jo;
	}

	/**
	 * Prepares the caches before paging. Ungrouped reports only seed the row state, and their
	 * pages are fetched on demand by getData. A zero row or column maximum returns without
	 * caching. Grouped reports whose maxRowCount is below the maxCellCount setting get every level
	 * built now; larger ones cache only the top level and open deeper levels through unfoldRows.
	 * The zero-size exit skips the end counter.
	 */
	public void cacheData(FastReportCacheDataManager cacheDataManager, int length) throws Exception {
		SRPerfRecord.calcReportStartNum++;
		FastReportConfig config = cacheDataManager.getReportConfig();
		if (config.getGroupFields().size() <= 0) {
			cacheDataManager.initRowState();
			SRPerfRecord.calcReportEndNum++;
			return;
		}
		int maxRowCount = config.getMaxRowCount();
		int maxColCount = config.getMaxColCount();
		if (maxRowCount * maxColCount == 0) {// 防止数据记录为空
			return;
		}
		// Only maxRowCount is compared with the cell limit, e.g. 5000 rows against a limit of
		// 10000 takes the full build.
		boolean bool = maxRowCount < Long.parseLong(ShowConfig.getConfigValue("maxCellCount"));
		if (bool) {// 行数小于配置的个数
			boolean cacheSelectFields = true;
			// 读取报表数据的行数
			length = 20;
			writeReportCache(cacheDataManager, cacheSelectFields, length);
		} else {
			writeTopLevelCache(cacheDataManager);
		}
		SRPerfRecord.calcReportEndNum++;
	}

	/**
	 * Caches level 0 only. When statPosition is not 0, the grand-total row is appended and a -2
	 * state is pushed at the end of the state list. One index record spans all the rows.
	 */
	private void writeTopLevelCache(FastReportCacheDataManager cacheDataManager) throws Exception {
		FastReportConfig config = cacheDataManager.getReportConfig();
		int statPosition = config.getStatPosition();
		cacheDataManager.initRowState();
		Object[][] orgiData = fetchLevelData(config, 0, 0, 0, "");
		// 总体统计在后（统计在前与不统计已在addRowIndexReocd中处理）
		if (statPosition != 0) {
			Object[][] orgiTotalData = getTotalRowData(cacheDataManager);
			// 加这一行，是为了设置合并起始行，第一行的位置定为1，防止下面的代码出现索引负值的异常情况
			orgiData = ArrayUtils.concat(orgiData, ArrayUtils.subArray(orgiTotalData, 1, 1));

			// 多加一个，是为了统一处理，在addRowIndexRecode方法里多减一个
			cacheDataManager.insertRowState(-1, cacheDataManager.getRowState().size(), 1, (byte) -2);
		}
		// 为最高层分组建立索引
		cacheDataManager.addRowIndexRecode(0, 0, orgiData.length - 1, 0);
		cacheDataManager.writeCacheFile(orgiData, 0);
	}

	/**
	 * 求同层分组和统计的行索引
	 * 
	 * @param orgiData
	 * @param level
	 */
	private void indexLevelRows(FastReportCacheDataManager cacheDataManager, Object[][] orgiData, int level, int groupStyle, List statsList) {
		// Scans a level's rows (row 0 is the header) for runs that share their first level
		// columns. For each run it adds an index record, removes the statistic state entries at
		// begin, and inserts states for the run's rows plus -1 statistic rows, before the run for
		// styles 1 and 4 or after it for 2, 5 and 6. begin tracks the run's position in the state
		// list.
		int begin = 0;
		if (groupStyle == 1 || groupStyle == 4) {
			// For statistics-first styles, the first run starts after the statistic rows of the
			// enclosing levels: level - 1 with a single statistic, otherwise (level - 1) ×
			// statistics, e.g. level 3 with 2 statistics starts at 4.
			if (level == 1 || statsList.size() == 1) {// 只有一层分组或统计总计只算一个的时候为level-1
				begin = level - 1;
			} else if (level > 1) {
				begin = level * statsList.size() - statsList.size();
			}
		}
		int count = 1;
		Object[] v1 = null;
		Object[] v2 = null;
		for (int i = 1; i < orgiData.length && begin >= 0; i++) {
			v1 = ArrayUtils.subArray(orgiData[i], 0, level);
			// The last row is compared with null, which closes the final run.
			if (i < orgiData.length - 1) {
				v2 = ArrayUtils.subArray(orgiData[i + 1], 0, level);
			} else {
				v2 = null;
			}
			if (ArrayUtils.equals(v1, v2)) {
				count++;
			} else {
				cacheDataManager.addRowIndexRecode(level, begin, count, groupStyle, statsList.size());
				// 无论哪种分组方式，都要去除所有对应的统计行的索引
				for (int j = 0; j < statsList.size(); j++) {
					cacheDataManager.getRowState().remove(begin);// 此处为循环remove，因为循环一次statsList变小一个
				}
				if (groupStyle == 0 || groupStyle == 3) {// 普通分组与分组统计的索引定义
					cacheDataManager.insertRowState(level, begin, count);
					begin = begin + count;
				} else if (groupStyle == 1 || groupStyle == 4) {// 内统计分组的索引定义无论统计总计是否为一列，每次分组完都要增加统计行的索引
					cacheDataManager.insertRowState(level, begin, count);
					cacheDataManager.insertRowState(0, begin, statsList.size(), (byte) -1);
					begin = getNextRowNo(begin + count + statsList.size(), cacheDataManager.getRowState());
				} else if (groupStyle == 2 || groupStyle == 5 || groupStyle == 6) {// 内统计分组的索引定义，每次分组完都要增加统计行的索引
					cacheDataManager.insertRowState(level, begin, count);
					cacheDataManager.insertRowState(0, begin + count, statsList.size(), (byte) -1);
					begin = getNextRowNo(begin + count + statsList.size(), cacheDataManager.getRowState());
				}
				count = 1;
			}
		}
	}

	private JSONArray toJsonArray(List<String> Fields) throws JSONException {
		JSONArray ja = new JSONArray();
		for (int i = 0; i < Fields.size(); i++) {
			ja.put(i, Fields.get(i));
		}
		return ja;
	}

	/**
	 * Turns the nested map into nested JSON: field name to an object of style key to value.
	 */
	private JSONObject fieldStatStylesToJson(Map<String, Map<String, String>> fieldStatStyles) throws JSONException {
		JSONObject result = new JSONObject();
		for (String field : fieldStatStyles.keySet()) {
			JSONObject jsonCell = new JSONObject();
			Map<String, String> cell = fieldStatStyles.get(field);
			for (String key : cell.keySet()) {
				jsonCell.put(key, cell.get(key));
			}
			result.put(field, jsonCell);
		}
		return result;
	}

	/**
	 * Parses each field's CSS text into a JSON object; a null map yields an empty object.
	 */
	private JSONObject newFieldStylesToJson(Map<String, String> newFieldStyles) throws JSONException {
		JSONObject result = new JSONObject();
		if (newFieldStyles != null) {
			for (String field : newFieldStyles.keySet()) {
				String cell = newFieldStyles.get(field);
				JSONObject cssObj = parseCss(cell);
				result.put(field, cssObj);
			}
		}
		return result;
	}

	/**
	 * Counts the row-state entries, meaning group, detail, statistic and total rows as currently
	 * unfolded; zero is reported as 1.
	 */
	public long getReportRowCount(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ParamUtils.getParameter(request, "resID", true);
		FastReportConfig fastConfig = getFastReportConfig(request);
		FastReportCacheDataManager cacheDataManager = (FastReportCacheDataManager) fastConfig.getCacheDataManager();
		long r = cacheDataManager.getRowState().size();
		if(r <= 0){
			r = 1;
		}
		return r;
	}

	/**
	 * 取得行统计数据
	 * 
	 * @param cacheDataManager
	 * @return
	 */
	private Object[][] getTotalRowData(FastReportCacheDataManager cacheDataManager) throws Exception {
		// Returns the grand-total rows (a header and one data row), computed once per manager and
		// kept through setRowTotalData. Ungrouped reports get an empty array, which is not stored.
		// A statistic entry that lists several stats uses count for the total. When every entry is
		// marked empty, no query runs and a row of empty strings is built instead.
		Object[][] rlt = cacheDataManager.getRowTotalData();
		if (rlt != null) {
			return rlt;
		}
		FastReportConfig config = cacheDataManager.getReportConfig();
		config.initQueryConfig();
		Map<String, String> selects = config.getSelects();
		List<String> groups = config.getGroups();
		Map<String, String> statMap = config.getStatMap();
		Map<String, String> statMapForTotal = new LinkedHashMap<String, String>();
		for (String key : statMap.keySet()) {
			if (statMap.get(key).contains(",")) {
				statMapForTotal.put(key, "count");
			} else {
				statMapForTotal.put(key, statMap.get(key));
			}
		}
		if (config.getGroupFields().size() > 0) {// 有分组字段的情况下取分组合计,水平方向无合计行的表达式，按零分组
			boolean flag = true;// 无合计行表达式标识
			for (Object key : statMap.keySet()) {// 是否有合计行表达式判断，并且该表达式不能为空
				if (!"empty".equals(statMap.get(key))) {
					flag = false;
				}
			}

			// All group columns are marked empty and groups are cleared for the fetch, so the
			// engine returns one ungrouped aggregate row. The earlier groups list is put back
			// afterwards.
			for (int i = 0; i < (config.getGroupFields().size()); i++) {
				selects.put(config.getGroupFields().get(i), "empty");
			}
			selects.putAll(statMapForTotal);
			groups.add(config.getGroupFields().get(0));
			List<String> gs = config.getGroups();
			config.setGroups(new ArrayList<String>());
			config.setQueryType(CustomDataSetDataEngine.QueryType_GroupData);
			IDataEngine engine = DataEngineFactory.getDataEngineInstance(config.getDatasetType());
			// Every statistic entry marked empty means there is nothing to aggregate, so the
			// header is taken from the select keys and the data row is blank.
			if (flag) {// 填充空数据
				rlt = new Object[2][selects.size()];
				int i = 0;
				for (Object key : selects.keySet()) {
					rlt[0][i] = key;
					rlt[1][i] = "";
					i++;
				}
			} else {
				rlt = engine.fetch(config);
			}
			config.setGroups(gs);
		} else {
			return new Object[0][0];
		}
		Map aliasMap = config.getFieldAliasMap();
		// The first header name is mapped through the alias map, so the total label carries the
		// display name, e.g. region with alias Region gives Region followed by the total suffix.
		String colValue = (String) aliasMap.get(rlt[0][0]);
		if (colValue == null) {
			colValue = (String) rlt[0][0];
		}
		rlt[1][0] = colValue + " 总计";
		cacheDataManager.setRowTotalData(rlt);
		return rlt;
	}

	/**
	 * 展开section
	 * 
	 * @param cacheDataManager
	 * @param begin
	 * @param count
	 * @throws Exception
	 */
    public void unfoldArea(FastReportCacheDataManager cacheDataManager, int begin, int count) throws Exception, JSONException {
		// Keeps opening the first folded row in the window until none is left. Each unfold inserts
		// rows, so rows that slide into the window are opened as well.
		Pointer pointer = null;
		while ((pointer = findNextFoldedCell(cacheDataManager, begin, count)) != null) {
			unfoldRows(cacheDataManager, pointer.getX(), pointer.getY());
		}
	}

	/**
	 * 根据begin,count查找 需要展开的组起始索引
	 * 
	 * @param fastCacheDataManager
	 * @param begin
	 * @param count
	 * @return
	 */
	private Pointer findNextFoldedCell(FastReportCacheDataManager fastCacheDataManager, int begin, int count) {
		// Returns (row, level) for the first state row in the window that has a 0 among its first
		// levelCount entries. Without details, the last group level is not searched, since it has
		// nothing beneath it.
		Pointer pointer = null;
		int levelCount = fastCacheDataManager.getReportConfig().getGroupFields().size();
		if (fastCacheDataManager.getReportConfig().isShowDetails()) {
			// pass
		} else {
			levelCount--;
		}
		List<Byte[]> state = fastCacheDataManager.getRowState();
		// for 循环遍历要展开的无索引行
		for (int i = begin; i < begin + count && i < state.size(); i++) {
			Byte[] bytes = state.get(i);
			// 遍历要展开行的层级
			for (int j = 0; j < levelCount; j++) {
				if (bytes[j] == 0) {// 找到该行要展开的层级
					pointer = new Pointer(i, j);
					return pointer;
				}
			}
		}
		return pointer;
	}

	/**
	 * Joins the group field names with the row's cell texts for levels 0 to level as name=value
	 * pairs separated by &. The values are not escaped.
	 */
	private String buildRowCondition(FastReportCacheDataManager cacheDataManager, JSONArray row, int level) {
		List<String> groupFileds = cacheDataManager.getReportConfig().getGroupFields();
		String cond = "";
		for (int i = 0; i <= level && i < groupFileds.size(); i++) {
			try {
				cond += groupFileds.get(i) + "=" + row.getJSONObject(i).getString("v") + "&";
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (cond.endsWith("&")) {
			cond = cond.substring(0, cond.lastIndexOf("&"));
		}
		return cond;
	}

    public String localExport(HttpServletRequest request, HttpServletResponse response) throws Throwable {
        // Streams the report to the response in the requested format (word by default),
        // perPageCount rows at a time, unfolding each window first. Excel first gets one sheet per
        // page, then every format goes through export with first-page and last-page flags. Errors
        // are printed and rethrown, and the stream is closed in all cases. null is returned
        // because the body is the file itself.
        String reportId = ParamUtils.getParameter(request, "resID", true);
        /*
         * 设置response
         */
        OutputStream out = getResponseOutPutStream(request, response, reportId);

        String format = ParamUtils.getParameterFromRequest(request, "format", false, "word");
        try {
            int rowCount;
            FastReportConfig fastConfig = getFastReportConfig(request);
            FastReportCacheDataManager cacheDataManager = (FastReportCacheDataManager) fastConfig.getCacheDataManager();
            // 读的行数
            int perPageCount = Integer.parseInt(ParamUtils.getParameterFromRequest(request, "perPageCount", false, "100"));
            JSONObject configJSON = cacheDataManager.getReportConfigJSON();
            boolean b = true;
            int pointer = 0;
            if(configJSON==null){
            	configJSON = getConfigJson(fastConfig, request);
            }

            Exporter exporter = new Exporter(out, format);
            exporter.open();
            if (format.equalsIgnoreCase("excel")) {
                // Unfolding before reading gives each page fully expanded rows. Because unfolding
                // inserts rows, the next window starts after the expanded ones.
                do {
                    if (!b) {
                        break;
                    }
                    unfoldArea(cacheDataManager, pointer, perPageCount);
                    JSONObject report = getData(cacheDataManager, pointer, perPageCount, 0);
                    IReport rat = JSON2Rat(report, configJSON);
                    rowCount = report.getJSONArray("rowData").length();
                    // A page with no rows after the first ends the loop, so an empty first page
                    // still produces one sheet.
                    if(rowCount <= 0 && pointer != 0){
                    	break;
                    }
                    exporter.createSheet(rat, reportId + "_" + pointer + "~" + (pointer+perPageCount));
                    pointer += perPageCount;
                } while (rowCount >= perPageCount);
            }
            b = true;
            pointer = 0;
            while (b) {
                unfoldArea(cacheDataManager, pointer, perPageCount);
                JSONObject report = getData(cacheDataManager, pointer, perPageCount, 0);
                IReport rat = JSON2Rat(report, configJSON);
                rowCount = report.getJSONArray("rowData").length();
                if(rowCount <= 0 && pointer != 0){
                	break;
                }
                // pointer < perPageCount is true only for the first page, and rowCount <
                // perPageCount only for the last. For example, 250 rows at 100 per page give pages
                // at 0, 100 and 200, with the last flag on the third.
                exporter.export(rat, reportId + "_" + pointer + "~" + (pointer+perPageCount), pointer < perPageCount, rowCount < perPageCount);
                pointer += perPageCount;
                if (rowCount < perPageCount) {
                    break;
                }
            }
            exporter.close();
        } catch (Throwable e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
    
    /**
     * 远程导出
     */
    public String remoteExport(HttpServletRequest request, HttpServletResponse response)
            throws Throwable {
        // Uses the same paging as localExport, but writes to a file under remoteExportDir and
        // reports success or fail in JSON along with that directory. The config JSON is taken from
        // the manager without the getConfigJson fallback, and the Excel loop has no empty-page
        // exit.
        String result = null;

        // 生成文件路径
        String reportId = ParamUtils.getParameter(request, "resID", true);// 报表id
        String remoteExportDir = ParamUtils.getParameter(request,
                "remoteExportDir", false);
        OutputStream out = getFileOutPutStream(request, remoteExportDir,
                reportId);

        String format = ParamUtils.getParameterFromRequest(request, "format",
                false, "word");
        try {
            int rowCount;
            FastReportConfig fastConfig = getFastReportConfig(request);
            FastReportCacheDataManager cacheDataManager = (FastReportCacheDataManager) fastConfig.getCacheDataManager();
            // 读的行数
            int perPageCount = Integer.parseInt(ParamUtils
                    .getParameterFromRequest(request, "perPageCount", false,
                            "100"));
            JSONObject configJSON = cacheDataManager.getReportConfigJSON();
            boolean b = true;
            int pointer = 0;

            Exporter exporter = new Exporter(out, format);
            exporter.open();
            if (format.equalsIgnoreCase("excel")) {
                do {
                    if (!b) {
                        break;
                    }
                    unfoldArea(cacheDataManager, pointer, perPageCount);
                    JSONObject report = getData(cacheDataManager, pointer,
                            perPageCount, 0);
                    IReport rat = JSON2Rat(report, configJSON);
                    exporter.createSheet(rat, reportId + "_" + pointer + "~"
                            + (pointer + perPageCount));
                    rowCount = report.getJSONArray("rowData").length();
                    pointer += perPageCount;
                } while (rowCount >= perPageCount);
            }
            b = true;
            pointer = 0;
            while (b) {
                unfoldArea(cacheDataManager, pointer, perPageCount);
                JSONObject report = getData(cacheDataManager, pointer,
                        perPageCount, 0);
                IReport rat = JSON2Rat(report, configJSON);
                rowCount = report.getJSONArray("rowData").length();
                exporter.export(rat, reportId + "_" + pointer + "~"
                        + (pointer + perPageCount), pointer < perPageCount,
                        rowCount < perPageCount);
                pointer += perPageCount;
                if (rowCount < perPageCount) {
                    break;
                }
            }
            exporter.close();

            // success
            result = "success";
        } catch (Exception e) {
            // fail
            result = "fail";
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        JSONObject jo = new JSONObject();
        try {
            jo.put("result", result);
            jo.put("remoteExportDir", remoteExportDir);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo.toString();
    }

    /**
     * applet打印接口<br>
     *
     * @param request
     * @param response
     * @return 包含打印的报表信息
     * @throws Exception
     */
    public String appletPrint(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Rebuilds the print cache entry for the report. Any existing entry is deleted, all rows
        // are unfolded and read as one page, group styles 3 and up are reshaped, and styles 4 and
        // 6 hide the group columns. The result is then converted and cached, and its cache id is
        // returned.
        String reportId = ParamUtils.getParameter(request, "resID", true);
        JSONObject result = new JSONObject();

        final FastReportConfig fastConfig = getFastReportConfig(request);
        final FastReportCacheDataManager cacheDataManager = (FastReportCacheDataManager) fastConfig.getCacheDataManager();
        CacheManager cm = CacheManager.getInstance();
        IReport rat = null;
        // A stale entry is deleted so the cached definition reflects the current data and
        // settings.
        ReportEntry entry = cm.getRemoteReportEntry(reportId);
        if (entry != null) {
            //先删除，重建
            cm.deleteReportEntry(reportId);
            entry = null;
        }

        try {
            JSONObject config = cacheDataManager.getReportConfigJSON();

            if (config == null) {
                config = getConfigJson(fastConfig, request); //生成配置信息

            }

            // 预先将所有的行展开
            unfoldAllRows(cacheDataManager);

            // Reading from 0 with the state-list size as length takes every row in one page.
            JSONObject report = getData(cacheDataManager, 0, cacheDataManager.getRowState().size(), 0);
            //处理分组样式

            int groupStyle = 0;
            // Both values default to 0 when absent. getConfigJson writes groupStyle but not
            // statPosition, so configs built there always reshape with statPosition 0.
            if (config.has("groupStyle"))
                groupStyle = config.getInt("groupStyle");
            int statPosition = 0;
            if (config.has("statPosition"))
                statPosition = config.getInt("statPosition");

            if (groupStyle >= 3) {
                // The reshaping runs on a new service instance, which shares no field state with
                // this one.
                final ShowFastReportService sfrs = new ShowFastReportService();
                report = new JSONObject(sfrs.handlerGroupStyle(report.toString(), groupStyle, statPosition));
            }

            if (groupStyle == 4 || groupStyle == 6) {//列转行，需要隐藏分组字段
                FastReportObject.hiddenGroup(report);
            }
            rat = JSON2Rat(report, config);
            entry = cm.cacheReportDefine(reportId, rat);
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        // A fresh Context and 0L are passed to obtain the cache, whose id goes back to the caller.
        ReportCache cache = entry.getReportCache(new Context(), 0L);
        try {
            result.put("cacheId", cache.getId());
            result.put("result", "success");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result.toString();
    }

    /**
     * 加载所有的非汇总行
     *
     * @param fastCacheDataManager
     * @throws Exception
     * @throws JSONException
     */
    private void unfoldAllRows(FastReportCacheDataManager fastCacheDataManager) throws Exception, JSONException {
        // Each pass scans the whole state list from row 0 again, so the loop ends only when no row
        // has a 0 within its searchable levels.
        Pointer pointer = null;
        // 逐个取得下一个待展开的位置并展开，直到没有为止
        while ((pointer = findNextFoldedCell(fastCacheDataManager, 0, fastCacheDataManager.getRowState().size())) != null) {
            unfoldRows(fastCacheDataManager, pointer.getX(), pointer.getY());
        }
    }

    /**
     * 计算生成图形接口 统计图计算，将传送回来的统计图参数计算后生成一张图
     *
     * @param request
     * @param response
     * @return 统计图图片路径
     * @throws NumberFormatException
     * @throws Exception
     */
    public String calcGraph(HttpServletRequest request, HttpServletResponse response) throws NumberFormatException, Exception {

        // Builds chart data from the graphInfo element and the cache manager, then renders either
        // a flash descriptor or an image. Category and series columns are mapped through the alias
        // map. All values are passed as comma-separated text: from statistics queries when every
        // category is selected, otherwise for the categories listed in the definition. The size is
        // scaled to fit 790 × 390 while keeping its aspect ratio.
        String reportId = ParamUtils.getParameter(request, "resID", false);
        JSONObject jo = new JSONObject();
        IDataReader idr = IOManagerUtils.getReader();
        IDataWriter idw = new CustomerDataWriter();
        InputStream is = null;

        FastReportConfig fastConfig = getFastReportConfig(request);
        FastReportCacheDataManager fastCacheDataManager = (FastReportCacheDataManager) fastConfig.getCacheDataManager();
        Document xmlDoc = fastConfig.getDoc();
        Element graphInfoElement = xmlDoc.getRootElement().getChild("graphInfo");
        if (graphInfoElement == null) {
            jo.put("state", 404);
            jo.put("message", "该报表没有设置统计图，可以在设计页面设置统计图。");
            return jo.toString();
        }
        String graphType = "";
        // graphType is either prefix|type or just type; when a bar is present, the part after it
        // is used.
        String[] graphTypeInfo = graphInfoElement.getChildText("graphType").split("\\|");
        if (graphTypeInfo.length > 1) {// 兼容快速报表旧版本的格式
            graphType = graphTypeInfo[1];
        } else {// 兼容新版快速报表的格式
            graphType = graphTypeInfo[0];
        }
        String reportModelName = graphInfoElement.getChildText("reportModelName");

        String categoryColumn = graphInfoElement.getChildText("categoryColumn");//横轴类别列，树表时为最底层字段
        String categoryColumnName = (String) fastConfig.getAliasFieldMap().get(categoryColumn);
        if (categoryColumnName != null && !"".equals(categoryColumnName)) {
            categoryColumn = categoryColumnName;
        }
        String categoryValue = graphInfoElement.getChildText("categoryInfo");
        String seryColumn = graphInfoElement.getChildText("seryColumn");//序列列
        String seryColumnName = (String) fastConfig.getAliasFieldMap().get(seryColumn);
        if (seryColumnName != null && !"".equals(seryColumnName)) {
            seryColumn = seryColumnName;
        }
        String seryValue = graphInfoElement.getChildText("seryInfo");
        // Series text in braces, e.g. {s:amt,1;qty,2}, is reduced to the names before each comma,
        // giving amt,qty.
        if (seryValue != null && seryValue.startsWith("{") && seryValue.endsWith("}")) {
            seryValue = seryValue.replace("{", "").replace("}", "").replace("\"", "");
            seryValue = seryValue.split(":")[1];
            String[] temp = seryValue.split(";");
            for (int i = 0; i < temp.length; i++) {
                temp[i] = temp[i].split(",")[0];
            }
            seryValue = ArrayUtils.toString(temp, ",");
        }

        String stat = graphInfoElement.getChildText("statColumn");
        String statType = getGraphStatType(request, graphInfoElement, seryValue);
        String statValue = null;
        String categorySelectAll = graphInfoElement.getChildText("categorySelectAll");
        if ("true".equals(categorySelectAll)) {//类别全选
            // The fixed other-fields marker means the series are statistic columns rather than
            // values of a grouping field.
            if (seryColumn.equalsIgnoreCase("其他字段")) {//序列列只分组
                List<String[]> tempData = getStatRowsByCategory(fastCacheDataManager, categoryColumn, seryColumn, seryValue, statType);
                statValue = "";
                categoryValue = "";
                // Each row is [category, one value per series], and both lists flatten in row
                // order. For example, rows [A,1,2] and [B,3,4] give categories A,B and values
                // 1,2,3,4.
                for (int i = 0; i < tempData.size(); i++) {
                    String[] tempRow = tempData.get(i);
                    categoryValue += tempRow[0] + ",";
                    for (int j = 0; j < tempRow.length - 1; j++) {
                        statValue += tempRow[j + 1] + ",";
                    }
                }
                if (statValue.endsWith(",")) {
                    statValue = statValue.substring(0, statValue.lastIndexOf(","));
                }
            } else {//序列、类别全选分组
                // The cross table returns [categories, series, values grid]. The grid flattens row
                // by row, so all series values of the first category come first.
                List<Object> temp = getCrossStatTable(fastCacheDataManager, categoryColumn, seryColumn, statType);
                String[][] tempData = (String[][]) temp.get(2);
                List tempList = (List) temp.get(0);
                seryValue = "";
                categoryValue = "";
                for (int i = 0; i < tempList.size(); i++) {
                    categoryValue += tempList.get(i) + ",";
                }
                tempList = (List) temp.get(1);
                for (int i = 0; i < tempList.size(); i++) {
                    seryValue += tempList.get(i) + ",";
                }
                statValue = "";
                for (int i = 0; i < tempData.length; i++) {
                    for (int j = 0; j < tempData[i].length; j++) {
                        statValue += tempData[i][j] + ",";
                    }
                }
                if (statValue.endsWith(",")) {
                    statValue = statValue.substring(0, statValue.lastIndexOf(","));
                }
                if (seryValue.endsWith(",")) {
                    seryValue = seryValue.substring(0, seryValue.lastIndexOf(","));
                }
                if (categoryValue.endsWith(",")) {
                    categoryValue = categoryValue.substring(0, categoryValue.lastIndexOf(","));
                }
            }
        } else {//类别不是全选
            if (seryColumn.equalsIgnoreCase("其他字段")) {//序列列只分组
                statValue = getSeriesStatValues(fastCacheDataManager, categoryColumn, categoryValue, seryColumn, seryValue,
                        statType);
            } else {//序列列分组
                statValue = getCrossStatValues(fastCacheDataManager, categoryColumn, categoryValue, seryColumn, seryValue, stat);
            }
        }
        final String categoryValues = categoryValue;
        final String serString = seryValue;
        final String serValueString = statValue;
        String width = graphInfoElement.getChildText("width");
        String height = graphInfoElement.getChildText("height");

        // Request sizes override the stored ones unless they are empty or the literal text null.
        String tempWidth = ParamUtils.getParameter(request, "width", false);
        String tempHeight = ParamUtils.getParameter(request, "height", false);
        if (tempWidth != null && !"".equals(tempWidth) && !"null".equals(tempWidth)) {
            width = tempWidth;
        }
        if (tempHeight != null && !"".equals(tempHeight) && !"null".equals(tempHeight)) {
            height = tempHeight;
        }
        final int maxGraphWidth = 800;
        final int maxGraphHeight = 400;
        int widthValue = Double.valueOf(width).intValue();
        int heightValue = Double.valueOf(height).intValue();

        // The scale is the smaller of (800 − 10) / width and (400 − 10) / height, applied to both
        // sides. For example, 1000 × 300 scales by 0.79 to 790 × 237, and 400 × 200 grows by 1.95
        // to 780 × 390.
        double widthScale = (maxGraphWidth - 10) / Double.valueOf(width);
        double heightScale = (maxGraphHeight - 10) / Double.valueOf(height);
        double scale = (float) Math.min(widthScale, heightScale);
        widthValue = Double.valueOf(widthValue * scale).intValue();
        heightValue = Double.valueOf(heightValue * scale).intValue();

        String title = graphInfoElement.getChildText("title");
        String xTitle = graphInfoElement.getChildText("xTitle");
        String yTitle = graphInfoElement.getChildText("yTitle");
        String alarm = graphInfoElement.getChildText("alarm");
        String imagePath = ParamUtils.getParameter(request, "cacheFileDir", true) + "/"
                + reportId + "_graph.png";

        boolean isFlashGraph = false;
        JSONObject flashObject = new JSONObject();
        // Flash charts write an XML descriptor and return its JSON with an empty path. The
        // element's width and height are overwritten with the scaled size before that.
        if (graphType.toUpperCase().contains("FLASH")) {
            imagePath = "";
            graphInfoElement.getChild("width").setText(String.valueOf(widthValue));
            graphInfoElement.getChild("height").setText(String.valueOf(heightValue));
            final String xmlPath = ParamUtils.getParameter(request, "cacheFileDir", true) + "/" + reportId + "_graph.xml";
            String flashContent = GraphUtils.processFlashGraph(xmlPath, graphInfoElement, categoryValues, serString,
                    serValueString, request);
            if (flashContent != null && !"".equals(flashContent)) {
                flashObject = new JSONObject(flashContent);
            }

            isFlashGraph = true;
        } else {
            String paramValues = graphInfoElement.getChildText("paramValues");

            imagePath = ParamUtils.getParameter(request, "cacheFileDir", true) + "/" + reportId + "_graph.png";
            // The image is rendered to <report>_graph.png and then copied byte for byte to
            // <report>_tempGraph.png, whose path is what the response returns.
            FileUtils.createFile(CommonUtils.getAbsolutePath(request, imagePath));
            GraphUtils.processGraph(imagePath, graphType, reportModelName, categoryValues, serString, serValueString,
                    widthValue, heightValue, title, xTitle, yTitle, alarm, paramValues);

            is = idr.getInputStream(imagePath);
            OutputStream out = null;
            try {
                imagePath = ParamUtils.getParameter(request, "cacheFileDir", true) + "/" + reportId + "_tempGraph.png";
                FileUtils.createFile(CommonUtils.getAbsolutePath(request, imagePath));
                out = idw.getOutputStream(CommonUtils.getAbsolutePath(request, imagePath));

                if (is != null) {
                    byte[] temp = new byte[1024];
                    int len;
                    // read returns -1 at end of stream. A zero-length read keeps the loop going.
                    while ((len = is.read(temp)) >= 0) {
                        out.write(temp, 0, len);
                    }
                }
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } finally {
                    if (out != null) {
                        out.close();
                    }
                }
            }
        }

        jo.put("state", 200);
        jo.put("path", imagePath);
        jo.put("width", widthValue);
        jo.put("height", heightValue);
        jo.put("flash", flashObject);
        jo.put("isFlashGraph", isFlashGraph);

        return jo.toString();
    }

    /**
     * 获取统计图的统计方式，未配置时根据序列列的值生成
     */
    private String getGraphStatType(HttpServletRequest request, Element graphInfoElement, String seryValue) {
        // Uses the configured statType, or builds one from the stat map by series name, e.g.
        // series amt,qty with sum and count give sum,count. A series without an entry contributes
        // the text null.
        String statType = graphInfoElement.getChildText("statType");

        if (statType == null || "".equals(statType)) {
            statType = "";
            FastReportConfig frc = getFastReportConfig(request);
            String[] seryValues = seryValue.split(",");
            //根据序列列的值生成对应的统计方式
            Map statMap = frc.getStatMap();
            if (statMap != null) {
                for (String _sery : seryValues) {
                    String fieldStatType = (String) statMap.get(_sery);
                    statType += fieldStatType + ",";
                }
            }
            if (statType.length() > 0)
                statType = statType.substring(0, statType.length() - 1);
        }
        return statType;
    }

    /**
     * 获取选择字段的信息<br>
     * 参数{reportId:""}
     *
     * @param request
     * @param response
     * @return json data schame of selected fields
     * @throws Exception
     */
    public String getFieldInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Delegates to FastDocOperate on the live definition, so unsaved edits are included.
        FastReportConfig fastConfig = getFastReportConfig(request);
        Document doc = fastConfig.getDoc();
        ADocOperate docOper = new FastDocOperate(doc, request);
        return docOper.getFieldInfo();
    }

    /**
     * 获取显示在树形结构右侧点选框列表中（即排序中）的所有分组字段信息<br>
     *
     * @param request
     * @param response
     * @return json data schame of selected fields
     * @throws Exception
     */
    public String getGroupFields(HttpServletRequest request, HttpServletResponse response) throws Exception {
        FastReportConfig fastConfig = getFastReportConfig(request);
        Document doc = fastConfig.getDoc();

        // Names are taken from the groupFields element's field children in document order. A
        // definition without groupFields throws NullPointerException.
        Element root = doc.getRootElement().getChild("groupFields");
        List<Element> fields = root.getChildren("field");

        JSONArray jsonArray = new JSONArray();
        for (Element field : fields) {
            jsonArray.put(field.getAttributeValue("name"));
        }
        return jsonArray.toString();
    }

    /**
     * 获取原始配置文件的信息配置文件<br>
     *
     * @param request
     * @param response
     * @return 配置文件内容
     * @throws Exception
     */
    public String getConfigInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        FastReportConfig fastConfig = getFastReportConfig(request);
        Document doc = fastConfig.getDoc();

        // Serialises the live, possibly edited, definition rather than the stored file.
        XMLOutputter xmlOut = new XMLOutputter();
        String result = xmlOut.outputString(doc);
        return result;
    }

    /**
     * 提交所选字段信息的更新。<br>
     * 参数{reportId:"全限定名",data:""}
     *
     * @param request
     * @param response
     * @return 1
     * @throws Exception
     */
    public String setFieldInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String result = "1";
        // Edits the definition and reloads the config, so field changes reach the next fetch;
        // always answers 1.
        FastReportConfig fastConfig = getFastReportConfig(request);
        Document doc = fastConfig.getDoc();

        ADocOperate docOper = new FastDocOperate(doc, request);
        docOper.updateConfigDoc();
        //设置临时变量，用于加载格式信息
        Map<String, Object> customMap = new HashMap<String, Object>();
        customMap.put("request", request);
        fastConfig.reload(doc, customMap);

        return result;
    }

    /**
     * 获取排序信息<br>
     *
     * @param request
     * @param response
     * @return json data schame of sort
     * @throws Exception
     */
    public String getSortInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Marks each ordered field with an ascending or descending label. Select fields are tried
        // first, and group fields only when no select field matched. A display label from the
        // field display map is then added to every field.
        FastReportConfig fastConfig = getFastReportConfig(request);
        Document doc = fastConfig.getDoc();
        ADocOperate docOper = new FastDocOperate(doc, request);
        Map<String, String> orderMap = fastConfig.getOrderMap();

        JSONObject jo = new JSONObject(docOper.getSortInfo());
        for (Map.Entry<String, String> entry : orderMap.entrySet()) {
            boolean flag = false;
            JSONArray selectFields = jo.getJSONArray("selectFields");
            for (int i = 0; i < selectFields.length(); i++) {
                JSONObject jSelectField = (JSONObject) selectFields.get(i);
                if (jSelectField.get("name").equals(entry.getKey())) {
                    if (entry.getValue().equals("asc")) {
                        jSelectField.put("data", "升序");
                    } else {
                        jSelectField.put("data", "降序");
                    }
                    flag = true;
                    break;
                }
            }

            JSONArray groupFields = jo.getJSONArray("groupFields");
            if (flag) {
                continue;
            } else {
                for (int j = 0; j < groupFields.length(); j++) {
                    JSONObject jGroupField = (JSONObject) groupFields.get(j);
                    if (entry.getKey().equals(jGroupField.get("name"))) {
                        if (entry.getValue().equals("asc")) {
                            jGroupField.put("data", "升序");
                        } else {
                            jGroupField.put("data", "降序");
                        }
                        break;
                    }
                }
            }
        }

        // Labels are added to every field, including those without a sort entry.
        JSONArray selectFields = jo.getJSONArray("selectFields");
        Map<String, String> fieldDispMap = fastConfig.getFieldDispMap();
        for (int i = 0; i < selectFields.length(); i++) {
            JSONObject jSelectField = (JSONObject) selectFields.get(i);
            jSelectField.put("label", fieldDispMap.get(jSelectField.get("name")));
        }
        JSONArray groupFields = jo.getJSONArray("groupFields");
        for (int j = 0; j < groupFields.length(); j++) {
            JSONObject jGroupField = (JSONObject) groupFields.get(j);
            jGroupField.put("label", fieldDispMap.get(jGroupField.get("name")));
        }
        return jo.toString();
    }

    /**
     * 设置排序信息<br>
     * json data schame of sort{"selectFields":[{"name":string,"data":"升序"}],"groupFields":{"name":string,"data":"升序"}}
     *
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public String setSortInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Sort changes are written to the definition without reloading the config here.
        FastReportConfig fastConfig = getFastReportConfig(request);
        Document doc = fastConfig.getDoc();
        ADocOperate docOper = new FastDocOperate(doc, request);
        return docOper.setSortInfo();
    }

    /**
     * 获取基本信息<br>
     *
     * @param request
     * @param response
     * @return json data schame of basic info
     * @throws Exception
     */
    public String getBasicInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String result = "";
        FastReportConfig fastConfig = getFastReportConfig(request);
        Document doc = fastConfig.getDoc();
        ADocOperate docOper = new FastDocOperate(doc, request);
        result = docOper.getBasicInfo();
        return result;
    }

    /**
     * 设置基本信息<br>
     * json data schame of basic info{"pagingMode":Integer,"pagingRows":Integer,"printRepeatTitle":Boolean,
     * "printSetPrintPaper":Boolean,"paperType":String,"noPageSeparator":Boolean}
     *
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public String setBasicInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String result = "";
        // The config is reloaded after the edit so page settings apply at once; the map passes the
        // request along for format loading.
        FastReportConfig fastConfig = getFastReportConfig(request);
        Document doc = fastConfig.getDoc();
        ADocOperate docOper = new FastDocOperate(doc, request);
        result = docOper.setBasicInfo();

        //设置临时变量，用于加载格式信息
        Map<String, Object> customMap = new HashMap<String, Object>();
        customMap.put("request", request);
        fastConfig.reload(doc, customMap);
        return result;
    }

    /**
     * 获取打印信息<br>
     *
     * @param request
     * @param response
     * @return json data schame of print info
     * @throws Exception
     */
    public String getPrintInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String result = "";
        FastReportConfig fastConfig = getFastReportConfig(request);
        Document doc = fastConfig.getDoc();
        ADocOperate docOper = new FastDocOperate(doc, request);
        result = docOper.getPrintInfo();
        return result;
    }

    /**
     * 设置打印信息<br>
     *
     * @param request
     * @param response
     * @return json data schame of print info
     * @throws Exception
     */
    public String setPrintInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        //清除缓存
        String reportId = ParamUtils.getParameter(request, "resID", true);
        // The print cache entry is dropped before the edit so the next print rebuilds it with the
        // new settings.
        CacheManager cm = CacheManager.getInstance();
        cm.deleteReportEntry(reportId);
        String result = "";
        FastReportConfig fastConfig = getFastReportConfig(request);
        Document doc = fastConfig.getDoc();
        ADocOperate docOper = new FastDocOperate(doc, request);
        result = docOper.setPrintInfo();
        //设置临时变量，用于加载格式信息
        Map<String, Object> customMap = new HashMap<String, Object>();
        customMap.put("request", request);
        fastConfig.reload(doc, customMap);
        return result;
    }

    /**
     * 获取过滤信息<br>
     *
     * @param request
     * @param response
     * @return json data schame of filter info
     * @throws Exception
     */
    public String getFilterInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        FastReportConfig fastConfig = getFastReportConfig(request);
        Document doc = fastConfig.getDoc();
        ADocOperate docOper = new FastDocOperate(doc, request);
        return docOper.getFilterInfo();
    }

    /**
     * 设置过滤信息<br>
     * 参数{reportId:""}
     *
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public String setFilterInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Writes the filter into the definition only, without reloading; always answers 1.
        FastReportConfig fastConfig = getFastReportConfig(request);
        Document doc = fastConfig.getDoc();
        ADocOperate docOper = new FastDocOperate(doc, request);
        docOper.setFilterInfo();
        return "1";
    }

    /**
     * 更新配置XML并重新加载配置<br>
     * 参数{reportId:"全限定名",data:""}
     *
     * @param request
     * @param response
     * @return 更新操作的返回结果
     * @throws Exception
     */
    public String updataXML(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Applies the posted XML change, then reloads the config with the request available for
        // format loading.
        FastReportConfig fastConfig = getFastReportConfig(request);
        Document doc = fastConfig.getDoc();
        ADocOperate docOper = new FastDocOperate(doc, request);
        String rtnString = docOper.updataXML();
        //设置临时变量，用于加载格式信息
        Map<String, Object> customMap = new HashMap<String, Object>();
        customMap.put("request", request);
        fastConfig.reload(doc, customMap);
        return rtnString;

    }


    /**
     * 取消列隐藏<br>
     *
     * @param request
     * @param response
     * @return json data schame of hide cols
     * @throws Exception
     */
    public String cancelColHide(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Delegates unhiding to FastDocOperate; the config is not reloaded.
        FastReportConfig fastConfig = getFastReportConfig(request);
        Document doc = fastConfig.getDoc();
        ADocOperate docOper = new FastDocOperate(doc, request);
        String result = docOper.cancelColHide();
        return result;

    }

	public String setColHide(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		FastReportConfig fastConfig = getFastReportConfig(request);
		Document doc = fastConfig.getDoc();
		ADocOperate docOper = new FastDocOperate(doc,request);
		String result = docOper.setColHide();

		return result;
	}

	/**
	 * 读取常用查询信息。
	 * @param request
	 * @param response
	 * @return  常用查询信息
	 * @throws Exception
	 */
	public String readCommonQueryInfo(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		FastReportConfig fastConfig = getFastReportConfig(request);
		Document doc = fastConfig.getDoc();
		ACommonQueryOper aqo = new FastCommonQueryOper(doc,request);
		String result = aqo.readCommonQuery();
		return result;
	}

	/**
	 * 保存常用查询信息，并重新加载配置
	 * @param request
	 * @return
	 * @throws Exception
	 */
	public String saveCommonQueryInfo(HttpServletRequest  request) throws Exception {
		// Saves the common query and reloads the config so the query applies at once.
		FastReportConfig  fastConfig = getFastReportConfig(request);
		Document doc = fastConfig.getDoc();
		ACommonQueryOper aqo = new FastCommonQueryOper(doc,request);
		String result = aqo.saveCommonQuery();

		Map<String,Object> customMap = new HashMap<String,Object>();
		customMap.put("request", request);
		fastConfig.reload(doc, customMap);
		return result;
	}


	public String readSingleFieldInfoDetail(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		FastReportConfig fastConfig = getFastReportConfig(request);
		Document doc = fastConfig.getDoc();
		ADocOperate ado = new FastDocOperate(doc,request);
		String result = ado.readSingleFieldInfoDetail();
		return result;
	}

	public String saveSingleFieldInfoDetail(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// The single-field save variants write through FastDocOperate without reloading the
		// config.
		FastReportConfig fastConfig = getFastReportConfig(request);
		Document doc = fastConfig.getDoc();
		ADocOperate ado = new FastDocOperate(doc,request);
		String result = ado.saveSingleFieldInfoDetail();
		return result;

	}

	public String readSingleFieldInfoGroup(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		FastReportConfig fastConfig = getFastReportConfig(request);
		Document doc = fastConfig.getDoc();
		ADocOperate ado = new FastDocOperate(doc,request);
		String result = ado.readSingleFieldInfoGroup();
		return result;
	}

	public String saveSingleFieldInfoGroup(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		FastReportConfig fastConfig = getFastReportConfig(request);
		Document doc = fastConfig.getDoc();
		ADocOperate ado = new FastDocOperate(doc,request);
		String result = ado.saveSingleFieldInfoGroup();
		return result;
	}

	/**
	 * 根据类别、序列字段列表，系列汇总方式，统计得到统计数据。
	 * 
	 * @param fastCacheDataManager
	 * @param fieldName
	 * @param fieldValue
	 * @param seryFieldName
	 * @param seryFieldValue
	 * @param statFn
	 * @return 以逗号分隔的统计结果
	 */
	private String getSeriesStatValues(
			FastReportCacheDataManager fastCacheDataManager,
			String fieldName, String fieldValue, String seryFieldName,
			String seryFieldValue, String statFn) {
		// Fills a categories × series grid with 0 and overwrites the cells of categories present
		// in the statistics result, whose column 0 is the category and whose remaining columns
		// hold one value per series. The grid then flattens row by row. For example, categories
		// A,B and series x,y with only [A,5,6] returned give 5,6,0,0.
		String[] fieldValues = fieldValue.split(",");
		String[] seryFieldValues = seryFieldValue.split(",");

		String[][] data = new String[fieldValues.length][seryFieldValues.length];
		for (int i = 0; i < data.length; i++)
			for (int j = 0; j < data[i].length; j++)
				data[i][j] = "0";

		// 获取统计数据结果
		Object[][] rs = fastCacheDataManager.getStatisticsData(fieldName, fieldValues,seryFieldValues,
				statFn.split(","));
		for (int i = 1; i < rs.length; i++) {
			int rowIndex = this.getIndex(fieldValues, rs[i][0]);
			if (rowIndex >= 0)
				for (int j = 0; j < rs[i].length - 1; j++) {
					data[rowIndex][j] = rs[i][j + 1].toString();
				}
		}
		// 构造返回的result结果。
		String rlt = "";
		for (int i = 0; i < fieldValues.length; i++){
			for (int j = 0; j < seryFieldValues.length; j++) {
				rlt += (data[i][j] + ",");
			}
		}
		if (rlt.endsWith(","))
			rlt = rlt.substring(0, rlt.lastIndexOf(","));

		return rlt;
	}

	/**
	 * 按类别汇总各系列，每个类别一行，第一列为类别值。
	 * @param fastCacheDataManager
	 * @param fieldName
	 * @param seryFieldName
	 * @param seryFieldValue
	 * @param statFn
	 * @return
	 */
	private List<String[]> getStatRowsByCategory(
			FastReportCacheDataManager fastCacheDataManager,
			String fieldName, String seryFieldName, String seryFieldValue,
			String statFn) {
		// Groups the statistics rows by category in first-seen order; a repeated category
		// overwrites the earlier row's cells. Each row holds the category followed by one value
		// per series.
		String[] seryFieldValues = seryFieldValue.split(",");
		List<String[]> dataList= new ArrayList<String[]>();
		String[] rowData = new String[1+seryFieldValues.length]; 

		List temp = new ArrayList();

		// 获取统计数据结果
		Object[][] rs = fastCacheDataManager.getStatisticsData(fieldName, new String[0], seryFieldValues,
				statFn.split(","));
		for (int i = 1; i < rs.length; i++) {
			int rowIndex = this.getIndex(temp, rs[i][0]);
			if (rowIndex< 0) {
				rowData=  new String[1+seryFieldValues.length];
				temp.add(rs[i][0]);
				dataList.add(rowData);
			}
			else {
				rowData = dataList.get(rowIndex);
			}
					

			for (int j = 0; j < rs[i].length; j++) {
				rowData[j] = rs[i][j].toString();
			}

		}

		return dataList;
	}

	/**
	 * 生成一个交叉数据信息的统计结果
	 * 
	 * @param fastCacheDataManager
	 * @param categoryFieldName
	 * @param serFieldName
	 * @param stat
	 * @return [行标题列表, 列标题列表, 二维数据]
	 */
	private List<Object> getCrossStatTable(
			FastReportCacheDataManager fastCacheDataManager,
			String categoryFieldName, String serFieldName, String stat) {
		// Collects the distinct categories (column 0) and series values (column 1) in first-seen
		// order, then fills a grid with the column-2 values, using 0 where a pair is missing. For
		// example, rows (A,x,1) and (B,y,2) give [A,B], [x,y] and [[1,0],[0,2]].
		Object[][] rs = fastCacheDataManager.getStatisticsData(
				categoryFieldName, new String[0], serFieldName, new String[0], stat);
		List rowTemp = new ArrayList();
		for (int i = 1; i < rs.length; i++) {
			int rowIndex = getIndex(rowTemp, String.valueOf(rs[i][0]));
			if (rowIndex < 0)
				rowTemp.add(String.valueOf(rs[i][0]));
		}

		List colTemp = new ArrayList();
		for (int i = 1; i < rs.length; i++) {
			int colIndex = getIndex(colTemp, String.valueOf(rs[i][1]));
			if (colIndex < 0) {
				colTemp.add(String.valueOf(rs[i][1]));
			}
		}

		List<Object> result = new ArrayList<Object>();

		// 构造二维的data.
		String[][] data = new String[rowTemp.size()][colTemp.size()];
		for (int i = 0; i < data.length; i++)
			for (int j = 0; j < data[i].length; j++)
				data[i][j] = "0";

		for (int i = 1; i < rs.length; i++) {
			int rowIndex = getIndex(rowTemp, String.valueOf(rs[i][0]));
			int colIndex = getIndex(colTemp, String.valueOf(rs[i][1]));
			if (rowIndex >= 0 && colIndex >= 0)
				data[rowIndex][colIndex] = rs[i][2].toString();
		}

		result.add(rowTemp);
		result.add(colTemp);
		result.add(data);

		return result;
	}


	/**
	 * 构造交叉汇总的结果
	 * 
	 * @param fastCacheDataManager
	 * @param fieldName
	 * @param fieldValue
	 * @param seryFieldName
	 * @param seryFieldValue
	 * @param statFn
	 * @return
	 */
	private String getCrossStatValues(
			FastReportCacheDataManager fastCacheDataManager,
			String fieldName, String fieldValue, String seryFieldName,
			String seryFieldValue, String statFn) {
		// Like getSeriesStatValues, except the series are values of a grouping field: each result
		// row is (category, series, value) and lands at their positions. Names outside the
		// requested lists are skipped.
		String[] fieldValues = fieldValue.split(",");
		String[] seryFieldValues = seryFieldValue.split(",");

		String[][] data = new String[fieldValues.length][seryFieldValues.length];
		for (int i = 0; i < data.length; i++)
			for (int j = 0; j < data[i].length; j++)
				data[i][j] = "0";

		// 获取统计数据结果
		Object[][] rs = fastCacheDataManager.getStatisticsData(fieldName, fieldValues, seryFieldName,
				seryFieldValues, statFn);
		for (int i = 1; i < rs.length; i++) {
			int rowIndex = this.getIndex(fieldValues, rs[i][0]);
			int colIndex = this.getIndex(seryFieldValues, rs[i][1]);
			if (rowIndex >= 0 && colIndex >= 0)
				data[rowIndex][colIndex] = rs[i][2].toString();
		}
		// 构造返回的result结果。
		String rlt = "";
		for (int i = 0; i < fieldValues.length; i++){
			for (int j = 0; j < seryFieldValues.length; j++) {
				rlt += (data[i][j] + ",");
			}
		}
		if (rlt.endsWith(","))
			rlt = rlt.substring(0, rlt.lastIndexOf(","));

		return rlt;
	}
	
	

	/**
	 * 读取报表标题。
	 * @param root
	 * @return
	 */
	protected String getReportTitle(Element root){
		return root.getChildText("title");
	}
	protected String getReportFoot(Element root){
		// Falls back to the buttomTitle element when foot is absent.
		String foot = root.getChildText("foot");
		foot = foot==null ? root.getChildText("buttomTitle") : foot;
		return foot;
	}
	
	/**
	 * 从包含表头行的全部字段数据中选择部分字段。
	 * @param orgiData
	 * @param fields
	 * @return
	 */
	private Object[][] selectColumns(Object[][]orgiData, List<String> fields){
	   // Drops the header row and keeps the named columns in the given order, so a header plus 20
	   // rows gives 20 rows.
	   Object[][] rlt = new Object[orgiData.length-1][fields.size()];
	   int[] indexArr = this.getColIndexArrByName(orgiData[0], fields);
	   for(int i=0; i<rlt.length; i++){
		   for(int j=0; j<rlt[i].length; j++){
			   rlt[i][j] = orgiData[i+1][indexArr[j]];
		   }
	   }
	   return rlt;
	}
	
    /**
     * 返回已有的style列表
     * @return
     */
	public String  getStyle() {
		// Lists the style files of the configured style directory as comma-separated names; a read
		// error keeps whatever was listed before it.
		IDataReader idr = null;
		StringBuffer list = new StringBuffer("");
		try {
			idr = new SampleDataReader();
			List<String> datasetList = idr.getFileList(NGRPathUtils.getFastStyleXMLFilePath());
			for (int i = 0; i < datasetList.size(); i++) {
				list.append(datasetList.get(i)).append(",");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (idr != null) {
				idr.close();
			}
		}
		String resultList = list.toString();
		if (resultList.endsWith(","))
			resultList = resultList.substring(0, resultList.length() - 1);
		return resultList;

	}
	
    /**
     * 对结果集中的rowData 和data合并，并处理分组行，返回一个列表，[rowData,data]
     * 
     * @param result
     *            报表结果
     * @param groupStyle
     *            分组显示的样式
     * @return 分组后的报表结果
     * @throws JSONException 
     */
	public String handlerGroupStyle(String result, int groupStyle,
			int statPosition) throws JSONException {
		// Reshapes rowData and data for group styles 3 and above: group values move into rows of
		// their own above their members, and the two arrays stay aligned row for row. The input
		// comes back unchanged when there is no row data or no row-header column.
		String tmpResult = result;
		String[][] rowDataArray = parseRowData(tmpResult);
		String[][] dataArray = parseData(tmpResult);
        if(rowDataArray == null || rowDataArray[0].length < 1)return result;
		String[] resultDataStr = buildGroupedArrays(rowDataArray, dataArray, groupStyle);
		JSONObject jo = new JSONObject(result);
		if (jo.has("rowData")) {
			// 将后处理过的rowData和data放到返回结果中去
			jo.put("rowData", new JSONArray(resultDataStr[0]));
			jo.put("data", new JSONArray(resultDataStr[1]));
			result = jo.toString();
		}
		return result;
	}
	
	/**
	 * Sizes the new grids as the old row count plus one row per distinct group value, plus 40
	 * spare rows. It fills them recursively from the first group values, then rebuilds JSON with
	 * blank cells in empty slots and drops rows without row-header content. Style 6 moves group
	 * rows to the end of their group, and styles 4 and 6 record a defaultRowIndex for each
	 * statistic cell.
	 */
	private String[] buildGroupedArrays(String[][] rowDataArray, String[][] dataArray, int groupStyle) throws JSONException{
		// 获取列数
		int colNum = rowDataArray[0].length;
		int dataColNum = dataArray[0].length;
		// 存储每行的分组次数
		int[] firstGroupNum = countGroupNum(rowDataArray);
		// 从rowData[0]中获取单元格宽度
		String[] cellWidthArr = extractCellWidths(rowDataArray);
        // 从data[0]中获取单元格宽度
		String[] dataCellWidthArr = extractCellWidths(dataArray);
		int appentRowNum = sumGroupNum(firstGroupNum); // 需要追加的行数
		// 行组
		String[][] newArray = new String[rowDataArray.length + appentRowNum + 40][colNum];
		// 处理后有数据的行组
		String[][] newDataArray = new String[rowDataArray.length + appentRowNum + 40][dataColNum];
		// 存放分组的值的数组。
		String[] groupValue = firstGroupValues(rowDataArray);
		// 填充初始化行组以及数据行组，data与rowData一一对应
		fillGroupRows(groupValue, rowDataArray, newArray, 0,0, 0, dataArray,
				newDataArray, groupStyle);	
		// 构造返回的result及其添加宽度
		String[] resultArr = buildJsonArrays(newArray, cellWidthArr, newDataArray, dataCellWidthArr);
		// 样式6先把分组行移到本组末尾，样式4和6都要设置defaultRowIndex
		if(groupStyle == 6 || groupStyle == 4) {
			if(groupStyle == 6) {
				resultArr = moveGroupRowsToEnd(resultArr);
			}
			resultArr = setDefaultRowIndexes(resultArr, groupStyle);
		}
		return resultArr;
	}
	
	/**
	 * For each statistic cell (s = -1), stores the defaultRowIndex of the nearest group cell in
	 * its column whose state is 0 or 1.
	 */
	private String[] setDefaultRowIndexes(String[] resultArr, int groupStyle) throws JSONException {
		JSONArray rowDataArray = new JSONArray(resultArr[0]);
		for (int i = 0; i < rowDataArray.length(); i++) {
			JSONArray rowArr = rowDataArray.getJSONArray(i);
			for(int n = 0; n < rowArr.length(); n++) {
				JSONObject cellObj = rowArr.getJSONObject(n);
				if(cellObj.has("s") && "-1".equals(cellObj.getString("s"))) {
					String groupRowIndex = findGroupRowIndex(rowDataArray, i, n, groupStyle);
					cellObj.put("defaultRowIndex", groupRowIndex);
				}
			}
		}
		resultArr[0] = rowDataArray.toString();
		return resultArr;
	}
	
	/**
	 * Searches downward for style 6, where group rows sit at the end of their group, and upward
	 * otherwise. An empty string is returned when no such cell is found.
	 */
	private String findGroupRowIndex(JSONArray rowDataArray, int nowRowIndex, int nowColIndex, int groupStyle) throws JSONException {
		//记录合并第一列分组行的行号，合并后分组行放在最后一行，标志是未被删除行
		String groupRowIndex = "";
		if(groupStyle == 6) {
			for (int i = nowRowIndex; i < rowDataArray.length(); i++) {
				JSONArray rowArr = rowDataArray.getJSONArray(i);
				JSONObject cellObj = rowArr.getJSONObject(nowColIndex);
				if(cellObj.has("s") && ("1".equals(cellObj.getString("s")) || "0".equals(cellObj.getString("s")))) {
					groupRowIndex = cellObj.getString("defaultRowIndex");
					break;
				}
			}
		} else {
			for (int i = nowRowIndex; i >= 0; i--) {
				JSONArray rowArr = rowDataArray.getJSONArray(i);
				JSONObject cellObj = rowArr.getJSONObject(nowColIndex);
				if(cellObj.has("s") && ("1".equals(cellObj.getString("s")) || "0".equals(cellObj.getString("s")))) {
					groupRowIndex = cellObj.getString("defaultRowIndex");
					break;
				}
			}
		}
		return groupRowIndex;
	}

	/**
	 * Works on parsed copies of the two serialised arrays and writes them back as text.
	 */
	private String[] moveGroupRowsToEnd(String[] resultArr) throws JSONException {
		JSONArray rowDataArray = new JSONArray(resultArr[0]);
		JSONArray dataArray = new JSONArray(resultArr[1]);
		moveAllGroupRows(rowDataArray, dataArray);
		
		resultArr[0] = rowDataArray.toString();
		resultArr[1] = dataArray.toString();
		return resultArr;
	}
	
	/**
	 * Column by column, each group cell (non-empty, with rowLevel, not a total) is moved to the
	 * last row of its group. Rows already moved are skipped, as recorded by the isRemove flag on
	 * their first cell.
	 */
	private void moveAllGroupRows(JSONArray rowDataArray, JSONArray dataArray) throws JSONException{		
		// 从第一列开始，找分组行
		for(int n = 0; n < rowDataArray.getJSONArray(0).length(); n++) {
			for (int i = 0; i < rowDataArray.length(); i++) {
				JSONArray rowArr = rowDataArray.getJSONArray(i);
				JSONObject cellObj = rowArr.getJSONObject(n);
				String cellValue = cellObj.getString("v");
				if("".equals(cellValue) || !cellObj.has("rowLevel") || cellValue.indexOf("总计") != -1) {continue;}
				//已移动过的分组行不再处理
				if(rowArr.getJSONObject(0).has("isRemove")) {continue;}
				int groupEndIndex = findGroupEnd(cellValue, rowDataArray, i, n);
				//移动分组行至本组最后一行
				moveGroupRow(rowDataArray, rowArr, groupEndIndex, i, dataArray);
			}
		}
	}
	
	/**
	 * Shifts the rows after the group row up by one and places the group row at groupEndIndex,
	 * with a blank data row there, so both arrays keep their length and alignment. For example, a
	 * group row at 2 ending at 5 moves rows 3 to 5 up to 2 to 4 and lands at 5.
	 */
	private void moveGroupRow(JSONArray rowDataArray, JSONArray rowArr2, int groupEndIndex, int oldGroupRowIndex, JSONArray dataArray) throws JSONException {
		JSONArray tmpRowDataArray = copyRows(rowDataArray);
		JSONArray tmpDataArray = copyRows(dataArray);
		for(int i = oldGroupRowIndex + 1; i <= groupEndIndex; i++) {
			JSONArray rowArr = tmpRowDataArray.getJSONArray(i);
			rowDataArray.put(i - 1, rowArr);
			JSONArray dataArr = tmpDataArray.getJSONArray(i);
			dataArray.put(i - 1, dataArr);
		}
		rowArr2.getJSONObject(0).put("isRemove", "yes");
		rowDataArray.put(groupEndIndex, rowArr2);
		// 合并行的数据列替换为空JSONObject
		JSONArray dArray = dataArray.getJSONArray(oldGroupRowIndex);
		JSONArray newArray = blankDataRow(dArray);
		dataArray.put(groupEndIndex, newArray);
	}
	
	//数据行中对应被移动的分组行的单元格改为空白单元格，只保留宽度。
    private JSONArray blankDataRow(JSONArray array) throws JSONException {
    	// Each blank cell keeps only its width and is tagged groupRow yes.
    	JSONArray emptyArray = new JSONArray();
    	for (int i = 0; i < array.length(); i++) {
    		String emptyStr = "{\"v\":\"\",\"cellWidth\":\"" + array.getJSONObject(i).getString("cellWidth") + "\",\"groupRow\":\"yes\"}";
    		JSONObject newObj = new JSONObject(emptyStr);
    		emptyArray.put(i, newObj);
    	}
		return emptyArray;
	}

	/**
	 * Row-header-only form of moveGroupRow that leaves the data rows in place.
	 */
	private void moveGroupRowInRowData(JSONArray rowDataArray, int groupEndIndex, JSONArray rowArr2,  int oldGroupRowIndex) throws JSONException {
		JSONArray tmpRowDataArray = copyRows(rowDataArray);
		for(int i = oldGroupRowIndex + 1; i <= groupEndIndex; i++) {
			JSONArray rowArr = tmpRowDataArray.getJSONArray(i);
			rowDataArray.put(i - 1, rowArr);
		}
		rowArr2.getJSONObject(0).put("isRemove", "yes");
		rowDataArray.put(groupEndIndex, rowArr2);
	}
	
	/**
	 * Shallow copy holding the same row objects, which is enough because rows are reassigned
	 * rather than edited during the shift.
	 */
	private JSONArray copyRows(JSONArray jsonArr) throws JSONException {
		JSONArray tmpRowDataArray = new JSONArray();
		for(int i = 0; i < jsonArr.length(); i++) {
			JSONArray rowArr = jsonArr.getJSONArray(i);
			tmpRowDataArray.put(i, rowArr);
		}
		return tmpRowDataArray;
	}

	/**
	 * Returns the row before the first row that starts a different group in this column. For
	 * columns after the first, a non-empty cell in the column to its left also ends the group.
	 * Running off the end returns the last row, or 0 when that row is a total.
	 */
	private int findGroupEnd(String groupValue, JSONArray rowDataArray, int beginIndex, int level) throws JSONException{
		int groupEndIndex = 0;
		for (int i = beginIndex; i < rowDataArray.length(); i++) {
			JSONArray rowArr = rowDataArray.getJSONArray(i);
			JSONObject cellObj = rowArr.getJSONObject(level);
			String cellValue = cellObj.getString("v");
			if(level > 0) {
				if(!"".equals(cellValue) && cellObj.has("rowLevel") && !cellValue.equals(groupValue)
						|| !"".equals(rowArr.getJSONObject(level - 1).getString("v"))) {
					//本组结束
					groupEndIndex = i - 1;
					return groupEndIndex;
				}
			} else if(!"".equals(cellValue) && cellObj.has("rowLevel") && !cellValue.equals(groupValue)) {
				//本组结束
				groupEndIndex = i - 1;
				return groupEndIndex;
			}
			//到了最后一行仍是相同的值，说明已将所有数据全部遍历完毕
			if(i == rowDataArray.length() - 1) {
				if(cellValue.indexOf("总计") == -1 && groupEndIndex == 0)
					groupEndIndex = i;
			}
		}
		return groupEndIndex;
	}

    /**
     * 从row_data的第一行提取单元格宽度信息，返回数组
     * 
     * @param rowDataArray
     * @return
     * @throws JSONException
     */
    private String[] extractCellWidths(String[][] rowDataArray) throws JSONException {
        // Reads cellWidth from each cell of row 0; these widths fill the blank cells the reshaping
        // creates.
        int len = rowDataArray[0].length;
        String[] cellWidthArray = new String[len];
        for (int n = 0; n < len; n++) {
            String cellValue = rowDataArray[0][n];
            JSONObject cellObj = new JSONObject(cellValue);
            String cellWidth = cellObj.getString("cellWidth");
            cellWidthArray[n] = cellWidth;
        }
        return cellWidthArray;
    }

	/**
	 * Recursive core of the reshaping. It first writes a group row for each group value from
	 * addLen onward, tagged with rowLevel and groupRow, and forces state 1 unless the row is
	 * folded (0). It then copies source rows until findDifferentPosition reports a new group
	 * value, and at that point recurses from that row with the new values, starting at the changed
	 * column.
	 */
	private void fillGroupRows(String[] groupValue, String[][] oldArray, String[][] newArray, int oldArrayBeginIndex, int newArrayBeginIndex,
			int addLen, String[][] dataArray, String[][] newDataArray, int groupStyle) throws JSONException {
		// 统计groupValue不空的数量
		int groupValueLen = countNonEmpty(groupValue);
		// The number of group rows this call adds: non-empty group values minus those already
		// written, e.g. 3 values with addLen 1 add 2.
		int addNewRowCount = groupValueLen - addLen;

		int newBegin = newArrayBeginIndex;
		// 处理第一分组行是折叠状态情况
		boolean groupIsFoldRow = false;
		for (int n = newArrayBeginIndex; n < newArrayBeginIndex + addNewRowCount; n++) {
			// 此处会有数组越界，取不到值，以下为规避
			if (n < newArray.length) {
				String[] newRowArr = newArray[n];
				String valueStr = groupValue[addLen];
				JSONObject jo = new JSONObject(valueStr);
				jo.append("rowLevel", addLen);
				if (!"0".equals(jo.getString("s"))) {
					jo.put("s", 1);
				}
				jo.append("groupRow", "yes"); // 增加标识
				newRowArr[addLen] = jo.toString();
				// 处理第一分组行是折叠状态情况
				if (addLen == 0 && "0".equals(jo.getString("s"))) {
					groupIsFoldRow = true;
				}
				String[] newDataArr = newDataArray[n];
				addLen = addLen + 1;
				newBegin = newBegin + 1;
			}
		}

		// 处理连续的分组行是折叠状态情况
		if (groupIsFoldRow && (3 == groupStyle || 4 == groupStyle || 5 == groupStyle || 6 == groupStyle)) {
			// When the first group row is folded in styles 3 to 6, one row is skipped before the
			// members are copied.
			newBegin = newBegin + 1;
		}

		for (int j = oldArrayBeginIndex; j < oldArray.length; j++) {
			boolean b = false;
			int noSameLen = -1;
			String firstCellValue = (new JSONObject(oldArray[j][0])).getString("v");
			// Total rows get rowLevel 0 and are copied as ordinary rows; they never start a new
			// group.
			if (firstCellValue.indexOf("总计") != -1) {
				JSONObject countObj = new JSONObject(oldArray[j][0]);
				countObj.put("rowLevel", 0);
				oldArray[j][0] = countObj.toString();
				noSameLen = -1;
			} else {
				noSameLen = findDifferentPosition(oldArray[j], groupValue);// 比较groupValue中没值而oldArray本行有值的列
			}
			// A change ends this call's copying, since the recursive call handles the remaining
			// rows.
			if (noSameLen != -1) {

				// 形成新的groupValue
				String[] gValue = extractGroupValue(oldArray, j);
				fillGroupRows(gValue, oldArray, newArray, j, newBegin, noSameLen, dataArray, newDataArray, groupStyle);
				break;
			} else {
				String[] newRowArr = newArray[newBegin];

				for (int m = 0; m < oldArray[oldArrayBeginIndex].length; m++) {
					String oldCellValue = oldArray[j][m];
					JSONObject jo = new JSONObject(oldCellValue);
					oldCellValue = jo.getString("v");
					// Columns before addLen are already covered by group rows, so only statistic
					// labels are kept there. In the last column, non-label text is replaced by a
					// space.
					if (m < addLen) {
						// 处理最后一列的单元格
						if (m == (oldArray[oldArrayBeginIndex].length - 1)) {
							if ((oldCellValue.indexOf("总计") == -1) && (oldCellValue.indexOf("合计") == -1)
									&& (oldCellValue.indexOf("单计") == -1) && (oldCellValue.indexOf("计数") == -1)
									&& (oldCellValue.indexOf("求平均值") == -1) && (oldCellValue.indexOf("求最小值") == -1)
									&& (oldCellValue.indexOf("求最大值") == -1) && (oldCellValue.indexOf("求和") == -1)) {
								String valueStr = oldArray[j][m];
								JSONObject cellObj = new JSONObject(valueStr);
								cellObj.put("v", " ");
								newRowArr[m] = cellObj.toString();
							} else {
								String valueStr = oldArray[j][m];
								JSONObject cellObj = new JSONObject(valueStr);
								newRowArr[m] = cellObj.toString();
							}
						} else {

							if ((oldCellValue.indexOf("总计") != -1) || (oldCellValue.indexOf("合计") != -1)
									|| (oldCellValue.indexOf("单计") != -1) || (oldCellValue.indexOf("计数") != -1)
									|| (oldCellValue.indexOf("求平均值") != -1) || (oldCellValue.indexOf("求最小值") != -1)
									|| (oldCellValue.indexOf("求最大值") != -1) || (oldCellValue.indexOf("求和") != -1)) {
								String valueStr = oldArray[j][m];
								JSONObject cellObj = new JSONObject(valueStr);
								newRowArr[m] = cellObj.toString();
								break;
							}

						}
					} else if (m == addLen) {
						// 新的单元格值为空而最后一列为子统计类型单元格值不空时，写入上一行
						if ((m == (newRowArr.length - 1)) && ("".equals(oldCellValue))) {
							// An empty last-column cell goes to the previous output row, and the
							// flag sends this row's data cells there too, merging the two rows.
							b = true;
							String valueStr = oldArray[j][m];
							JSONObject cellObj = new JSONObject(valueStr);
							newArray[newBegin - 1][m] = cellObj.toString();
						} else {
							b = false;
							String valueStr = oldArray[j][m];
							JSONObject cellObj = new JSONObject(valueStr);
							
							newRowArr[m] = cellObj.toString();
						}
					}
				}
				// 添加分组行的list
				String[] newDataArr = newDataArray[newBegin];
				for (int m = 0; m < dataArray[oldArrayBeginIndex].length; m++) {
					if (b) {
						newDataArray[newBegin - 1][m] = dataArray[j][m];
					} else {
						newDataArr[m] = dataArray[j][m];
					}
				}
			}
			newBegin = newBegin + 1;
		}
	}

	/**
	 * 统计字符串数组中值不为空的个数
	 */
	private int countNonEmpty(String[] groupValue) throws JSONException {
		// Null slots, left when merged cells add a column, are skipped. Only cells whose v text is
		// non-empty are counted.
		int num = 0;
		for (int i = 0; i < groupValue.length; i++) {
			// 由于合并单元格情况下会多出一列空值，导致groupValue[i]取出的值可能为null，于此处作此判断
			String cellValue = groupValue[i];
			JSONObject jo = null;
			if (cellValue != null) {
				jo = new JSONObject(cellValue);
				if (jo.has("v")) {
					cellValue = jo.getString("v");
					if (!"".equals(cellValue)) {
						num = num + 1;
					}
				}
			}
		}
		return num;
	}

	/**
	 * 根据分组表格第一行的数据形成一个字符串数组，该字符串数组中存放表格中位于第一分组行和分组列所形成的方格中的分组值
	 */
	private static String[] extractGroupValue(String[][] rowDataArray, int beginIndex) throws JSONException {
		// For each column, takes the first cell from beginIndex downward that carries no statistic
		// label. On the last row, the label suffixes are stripped and that cell is taken instead.
		int len = rowDataArray[0].length;
		String[] groupValue = new String[len];
		for (int n = 0; n < len; n++) {
			for (int i = beginIndex; i < rowDataArray.length; i++) {
				String cellValue = rowDataArray[i][n];
				if (i < rowDataArray.length - 1) {
					if (cellValue.indexOf("合计") == -1 && cellValue.indexOf("求和") == -1 && cellValue.indexOf("求最大值") == -1
							&& cellValue.indexOf("求最小值") == -1 && cellValue.indexOf("求平均值") == -1 && cellValue.indexOf("计数") == -1
							&& cellValue.indexOf("单计") == -1 && cellValue.indexOf("总计") == -1) {
						groupValue[n] = cellValue;
						break;
					}
				} else {
					if (cellValue.indexOf("合计") != -1 && cellValue.indexOf("求和") != -1 && cellValue.indexOf("求最大值") != -1
							&& cellValue.indexOf("求最小值") != -1 && cellValue.indexOf("求平均值") != -1 && cellValue.indexOf("计数") != -1
							&& cellValue.indexOf("单计") != -1 && cellValue.indexOf("总计") != -1) {
						continue;
					}
					cellValue = cellValue.replace(" 合计", "").replace(" 求和", "").replace(" 求最大值", "").replace(" 求最小值", "")
							.replace(" 求平均值", "").replace(" 计数", "").replace(" 单计", "").replace(" 合计", "");
					JSONObject jo = new JSONObject(cellValue);
					groupValue[n] = jo.toString();
					break;
				}
			}
		}
		return groupValue;
	}

	/**
	 * 比较前后两个分组行的不同，返回不同的列号
	 */
	private static int findDifferentPosition(String[] oldArray, String[] groupValue) throws JSONException {
		// Returns the first column where the row starts a new group: either the current group
		// value is empty but the row has a value, or the row's non-empty text is neither the group
		// value nor that value followed by a statistic label. -1 means the row stays in the
		// current group.
		int differentPosition = -1;
		for (int i = 0; i < oldArray.length; i++) {
			String value = oldArray[i];
			JSONObject cellObj = new JSONObject(value);
			value = cellObj.getString("v");
			if (groupValue[i] == null || groupValue[i].equals("null")) {
				continue;
			}
			String groupValueStr = (new JSONObject(groupValue[i])).getString("v");
			if (("".equals(groupValueStr) && !"".equals(value))) {
				differentPosition = i;
				break;
			} else if (!(value.equals(groupValueStr)) && !(value.indexOf(groupValueStr + " 合计") != -1)
					&& !(value.indexOf(groupValueStr + " 求和") != -1) && !(value.indexOf(groupValueStr + " 求最大值") != -1)
					&& !(value.indexOf(groupValueStr + " 求最小值") != -1) && !(value.indexOf(groupValueStr + " 求平均值") != -1)
					&& !(value.indexOf(groupValueStr + " 计数") != -1) && !(value.indexOf(groupValueStr + " 单计") != -1) && !"".equals(value)) {
				differentPosition = i;
				break;
			} 
		}

		return differentPosition;
	}

	/**
	 * 求出第一分组行，存放在字符串数组中返回
	 */
	private String[] firstGroupValues(String[][] rowDataArray) throws JSONException {
		// For each column, the first cell without a statistic label becomes the first group value.
		// When row 0 counts as a statistic row, its cell is taken with the label suffixes
		// stripped.
		int len = rowDataArray[0].length;
		String[] firstGroupValue = new String[len];
		boolean firstRowAllSubSumCell = isSubSumRow(rowDataArray[0]);
		for (int n = 0; n < len; n++) {
			for (int i = 0; i < rowDataArray.length; i++) {
				String cellValue = rowDataArray[i][n];
				if ((i == 0) && firstRowAllSubSumCell) {
					if (cellValue.indexOf("合计") == -1 || cellValue.indexOf("求和") == -1 || cellValue.indexOf("求最大值") == -1
							|| cellValue.indexOf("求最小值") == -1 || cellValue.indexOf("求平均值") == -1 || cellValue.indexOf("计数") == -1
							|| cellValue.indexOf("单计") == -1 || cellValue.indexOf("总计") == -1) {

						cellValue = cellValue.replace(" 合计", "").replace(" 求和", "").replace(" 求最大值", "").replace(" 求最小值", "")
								.replace(" 求平均值", "").replace(" 计数", "").replace(" 单计", "").replace(" 合计", "");
						firstGroupValue[n] = cellValue;
						break;
					}
				} else if (cellValue.indexOf("合计") == -1 && cellValue.indexOf("求和") == -1 && cellValue.indexOf("求最大值") == -1
						&& cellValue.indexOf("求最小值") == -1 && cellValue.indexOf("求平均值") == -1 && cellValue.indexOf("计数") == -1
						&& cellValue.indexOf("单计") == -1 && cellValue.indexOf("总计") == -1) {
					firstGroupValue[n] = cellValue;
					break;
				}
			}
		}
		return firstGroupValue;
	}

	/**
	 * 是否是全部子统计行的行
	 */
	private boolean isSubSumRow(String[] rowDataArray) throws JSONException {
		// True as soon as one cell carries a statistic label, and false at the first cell with a
		// state other than -1 or with an empty -1 value. A row made only of non-empty -1 cells
		// without labels is also true.
		boolean b = true;
		for (int n = 0; n < rowDataArray.length; n++) {
			String cellValue = rowDataArray[n];
			JSONObject cellObj = new JSONObject(cellValue);
			String cellVal = cellObj.getString("v");
			if (cellVal.indexOf("合计") != -1 || cellVal.indexOf("求和") != -1 || cellVal.indexOf("求最大值") != -1 || cellVal.indexOf("求最小值") != -1
					|| cellVal.indexOf("求平均值") != -1 || cellVal.indexOf("计数") != -1 || cellVal.indexOf("单计") != -1 || cellVal.indexOf("总计") != -1) {
				b = true;
				break;
			} else {
				// 根据s标识复选框行也认为是子统计行，在此处处理
				if (!("-1".equals(cellObj.getString("s"))) || ("-1".equals(cellObj.getString("s")) && "".equals(cellObj.getString("v")))) {
					b = false;
					break;
				}
			}
		}
		return b;
	}

	/**
	 * 由各第一分组值个数组成的数组求第一分组行需要占用的行数
	 */
	private int sumGroupNum(int[] firstGroupNum) {
		// Sums the per-column counts; at least one column is required.
		int num = firstGroupNum[0];
		for (int i = 1; i < firstGroupNum.length; i++) {
			num = num + firstGroupNum[i];
		}
		return num;
	}

	/**
	 * 统计每个分组列中具有多少个值
	 */
	private int[] countGroupNum(String[][] data) throws JSONException {
		// Counts value changes per column. Starting from row 0's value with label suffixes
		// stripped, each later non-empty, unlabelled value that differs from the last one seen
		// adds 1, e.g. East, East, West, West gives 2. A column whose row-0 value is empty stays
		// at 0.
		int len = data[0].length;
		int[] groupNum = new int[len];
		String[] groupValue = new String[len];
		for (int n = 0; n < len; n++) {
			groupNum[n] = 0;
			String cellValue = data[0][n];
			JSONObject cellObj = new JSONObject(cellValue);
			cellValue = cellObj.getString("v");
			if (cellValue.indexOf("合计") == -1 || cellValue.indexOf("求和") == -1 || cellValue.indexOf("求最大值") == -1
					|| cellValue.indexOf("求最小值") == -1 || cellValue.indexOf("求平均值") == -1 || cellValue.indexOf("计数") == -1
					|| cellValue.indexOf("单计") == -1 || cellValue.indexOf("总计") == -1) {
				cellValue = cellValue.replace(" 合计", "").replace(" 求和", "").replace(" 求最大值", "").replace(" 求最小值", "").replace(" 求平均值", "")
						.replace(" 计数", "").replace(" 单计", "").replace(" 合计", "");
			}

			groupValue[n] = cellValue;
			if (!("".equals(cellValue))) {
				groupNum[n] = 1;
			}
		}

		for (int i = 0; i < data.length; i++) {
			for (int j = 0; j < len; j++) {
				String cellValue = data[i][j];
				JSONObject cellObj = new JSONObject(cellValue);
				cellValue = cellObj.getString("v");
				if ((!(groupValue[j].equals(cellValue))) && !(cellValue.indexOf(groupValue[j] + " 合计") != -1) && !(cellValue.indexOf("求和") != -1)
						&& !(cellValue.indexOf("求最大值") != -1) && !(cellValue.indexOf("求最小值") != -1) && !(cellValue.indexOf("求平均值") != -1)
						&& !(cellValue.indexOf("计数") != -1) && !(cellValue.indexOf("单计") != -1) && !(cellValue.indexOf("总计") != -1) && !("".equals(cellValue))
						&& !("".equals(groupValue[j]))) {
					groupNum[j] = groupNum[j] + 1;
					groupValue[j] = cellValue;
				}
			}
		}

		return groupNum;
	}

	/**
	 * 取表格的行数据，将其存放在二维数组中返回
	 */
	private String[][] parseRowData(String result) throws JSONException {
		// Parses rowData into a grid of cell JSON strings and records each cell's original row as
		// defaultRowIndex, which the later moves carry along. The grid width comes from row 0.
		JSONObject jo = new JSONObject(result);
		String[][] rowDataArray = null;
		if (jo.has("rowData")) {
			JSONArray rowDataJSON = new JSONArray(jo.getString("rowData"));
			JSONArray rowData1 = rowDataJSON.getJSONArray(0);
			rowDataArray = new String[rowDataJSON.length()][rowData1.length()];
			for (int i = 0; i < rowDataJSON.length(); i++) {
				JSONArray rowArray = rowDataJSON.getJSONArray(i);
				for (int j = 0; j < rowArray.length(); j++) {
					JSONObject cellObj = rowArray.getJSONObject(j);
					cellObj.put("defaultRowIndex", i);//新增所在的行数
					rowDataArray[i][j] = cellObj.toString();
				}
			}
		}

		return rowDataArray;
	}

	/**
	 * 取表格的数据，将其存放在二维数组中返回
	 */
	private String[][] parseData(String result) throws JSONException {
		// Parses the data cells into a grid of unchanged JSON strings, sized from row 0.
		JSONObject jo = new JSONObject(result);
		String[][] dataArray = null;
		if (jo.has("data")) {
			JSONArray rowDataJSON = new JSONArray(jo.getString("data"));
			JSONArray rowData1 = rowDataJSON.getJSONArray(0);
			dataArray = new String[rowDataJSON.length()][rowData1.length()];
			for (int i = 0; i < rowDataJSON.length(); i++) {
				JSONArray rowArray = rowDataJSON.getJSONArray(i);
				for (int j = 0; j < rowArray.length(); j++) {
					String cellDataStr = rowArray.getString(j);
					dataArray[i][j] = cellDataStr;
				}
			}
		}
		return dataArray;
	}

	/**
	 * 用“合并后”的newArray与newRowDataArray来建立json返回，以java二维数组为数据载体
	 */
	private static String[] buildJsonArrays(String[][] rowData, String[] rowCellWidthArr, String[][] data, String[] cellWidthArr) throws JSONException {

		// Converts the grids back to JSON. Null or empty slots become blank cells carrying the
		// column width, and data blanks are also tagged groupRow yes. A row without row-header
		// content is dropped together with its data row, which keeps the two arrays aligned.
		String[] newJsonArr = new String[2];
		JSONArray jsonArr = new JSONArray();
		JSONArray jsonArr1 = new JSONArray();
		for (int i = 0; i < rowData.length; i++) {
			JSONArray rowArray = new JSONArray();
			String[] arr = rowData[i];
			boolean b = true;
			for (int j = 0; j < arr.length; j++) {

				JSONObject jo = null;
				if (arr[j] == null || "".equals(arr[j])) {
					String emptyStr = "{\"v\":\"\",\"cellWidth\":\"" + rowCellWidthArr[j] + "\"}";
					jo = new JSONObject(emptyStr);
				} else {
					b = false;
					jo = new JSONObject(arr[j]);
				}
				rowArray.put(jo);
			}
			// 如果是空行则不添加
			if (b == false) {
				jsonArr.put(rowArray);
			}

			JSONArray dataArray = new JSONArray();
			String[] arr1 = data[i];
			for (int j = 0; j < arr1.length; j++) {
				JSONObject jo = null;
				if (arr1[j] == null || "".equals(arr1[j])) {
					String emptyStr = "{\"v\":\"\",\"cellWidth\":\"" + cellWidthArr[j] + "\",\"groupRow\":\"yes\"}";
					jo = new JSONObject(emptyStr);
				} else {
					jo = new JSONObject(arr1[j]);
				}
				dataArray.put(jo);
			}
			// 如果是空行则不添加
			if (b == false) {
				jsonArr1.put(dataArray);
			}
		}
		newJsonArr[0] = jsonArr.toString();
		newJsonArr[1] = jsonArr1.toString();

		return newJsonArr;
	}

	/**
	 * 处理css为JSON格式
	 */
	private JSONObject parseCss(String cssString) throws JSONException {
		// Parses a braced CSS block such as {color:#0;border-top-width:0.5px} into JSON; the first
		// and last characters are dropped, so the text must be wrapped. Border widths round to
		// whole pixels, with values between 0 and 1 raised to 1: 0.5px gives 1px, 1.6px gives 2px,
		// and 2.5px gives 2px because rint rounds halves to even. A bare #0 becomes #000000.
		JSONObject cssObj = new JSONObject();
		if (!"".equals(cssString)) {
			cssString = cssString.replaceAll("\n", "").replaceAll(" !important", "");
			cssString = cssString.substring(1, cssString.length() - 1);
			String[] cssArr = cssString.split(";");
			for (int i = 0; i < cssArr.length; i++) {
				String css = cssArr[i];
				String[] arr = css.split(":");
				if (arr.length > 1) {
					// Declarations are split on ; and then on :, so a value that itself contains a
					// colon keeps only its first part.
					if ("border-top-width".equals(arr[0]) || "border-right-width".equals(arr[0]) || "border-bottom-width".equals(arr[0])
							|| "border-left-width".equals(arr[0])) {
						double width = Double.parseDouble(arr[1].replaceAll("px", ""));
						int IntegerWidth = 0;
						if ((width > 0.0) && (width < 1.0)) {
							IntegerWidth = 1;
						} else {
							IntegerWidth = (int) Math.rint(width);
						}
						cssObj.put(arr[0], IntegerWidth + "px");
					} else {
						// 处理引用css中样式设置为0无法显示
						if ("#0".equals(arr[1])) {
							arr[1] = arr[1].replaceAll("#0", "#000000");
						}
						cssObj.put(arr[0], arr[1].trim());
					}
				}
			}
		}
		return cssObj;
	}
}
