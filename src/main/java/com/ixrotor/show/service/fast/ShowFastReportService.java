package com.ixrotor.show.service.fast;
import com.runqian.report4.view.html.LinkUrlListener;
import com.ixrotor.show.cache.fast.FastReportCacheDataManager;
import com.ixrotor.show.domain.fast.FastReportConfig;
import com.ixrotor.show.service.ShowReportService;
import com.ixrotor.show.utils.ArrayUtils;
import com.ixrotor.view.listener.LinkForSecListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ShowFastReportService extends ShowReportService {
	private LinkUrlListener linkUrlListener = new LinkForSecListener();

	private HttpServletRequest request;

	/**
	 * 生成快速报表缓存
	 *
	 * @param cacheDataManager
	 * @param length
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private void writeReportCache(FastReportCacheDataManager cacheDataManager, boolean cacheSelectFields, int length) throws Exception {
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
		Object[][] selectFiledsData = fetchSelectFields(config, levelCount, 0, config.getMaxRowCount(), "");

		// 计算汇总列及分组总计和总计行
		selectFiledsData = calcTarget(config, selectFiledsData);

		// 保存有汇总记录的数据层级
		Object[][] selectFiledsDataCopy = new Object[selectFiledsData.length][];
		// The detail layer gets its own row arrays, apart from those passed to the grouping steps.
		for (int i = 0; i < selectFiledsData.length; i++) {
			selectFiledsDataCopy[i] = new Object[selectFiledsData[i].length];
			System.arraycopy(selectFiledsData[i], 0, selectFiledsDataCopy[i], 0, selectFiledsData[i].length);
		}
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
		writeStatCache(cacheDataManager, allData, levelCount, config.getStatPosition(), statsList);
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
		Object[][] array = new Object[list.size()][];
		for (int i = 0; i < list.size(); i++) {
			Object[] s = (Object[]) list.get(i);
			// A null group, as made when there are no data rows, becomes a one-cell row holding
			// "".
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
		FastReportConfig config = cacheDataManager.getReportConfig();
		if (config.isShowDetails()) {
			levelCount++;
			for (int i = 0; i < levelCount; i++) {
				// After the increment, the file number is the original levelCount minus i.
				// Example: two group fields give allData of detail, level 2, level 1, written as
				// files 2, 1 and 0.
				cacheDataManager.writeCacheFile((Object[][]) allData.get(i), levelCount - i - 1);
			}
		} else {
			levelCount++;
			// Without details, allData entry 0 is skipped, and the group levels keep the same file
			// numbers.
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
		// Levels are built bottom up from levelCount - 1 to 1, each from the one just below, so
		// allData ends as detail, level levelCount, down to level 1.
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
		for (Object stat : statsList) {
			Object[] statGroup = new Object[selectFiledsData[0].length];
			// 改成null  有利于判断计算是否完成  因为有可能下一组的数据刚好只有一行
			statGroup = null;
			statGroupMap.put((String) stat, statGroup);
		}

		// 只有一行数据的情况
		if (selectFiledsData.length == 2) {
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

				if (isNewRow) {
					// 当前层级需要产生一条记录
					for (Object stat : statsList) {
						Object[] statGroup = statGroupMap.get((String) stat);
						statGroup = accumulateStat(statGroup, selectFiledsData[row], level, levelCount, statMap, (String) stat, dcount);

						lastLevelData.add(statGroup);

						statGroup = null;
						statGroupMap.put((String) stat, statGroup);
					}
					// Distinct sets belong to one group and must not carry into the next.
					dcount.clear();
					// 如果下一行已经没有数据，则需要加上最后一行
					if (row == selectFiledsData.length - 2) {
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
				Object[] statGroup = statGroupMap.get((String) stat);
				lastLevelData.add(statGroup);
			}
		}

		return lastLevelData;
	}

	/**
	 * Starts or extends one group's row for one stat. A null group begins as a copy of the
	 * incoming row, and later rows are folded into it. Stat column i sits at index levelCount + i,
	 * where i counts every statMap entry in iteration order, so that order must match the column
	 * order of the rows.
	 */
	private Object[] accumulateStat(Object[] tempGroup, Object[] selectFiledsData, int level, int levelCount, Map<String, String> statMap, String stat, Map<Integer, HashSet<Object>> dcount) {
		if (tempGroup == null) {
			// 记录行
			tempGroup = (Object[]) selectFiledsData.clone();
			// 需要计算新的初始值
			int i = 0;
			for (Map.Entry<String, String> e : statMap.entrySet()) {
				// Matching is by substring, so one value may name several stats. Because "dcount"
				// contains "count", a column whose value is exactly "dcount" is kept out of the
				// count rows and blanked there.
				if (!e.getValue().equalsIgnoreCase("empty") && e.getValue().indexOf(stat) >= 0
						&& (!e.getValue().equals("dcount") || !stat.equals("count"))) {
					// 本列有需要统计的情况
					if (e.getValue().indexOf(stat) >= 0) {
						// Counts start at 1 only for raw detail rows. At higher levels the copied
						// value is already a lower group's count.
						if ((level == levelCount) && stat.equalsIgnoreCase("count")) {
							// 计数类的每一行长度为1
							tempGroup[levelCount + i] = 1;
						}
						if ((level == levelCount) && stat.equalsIgnoreCase("dcount")) {
							// 给dcount初始化为1并存准备的值
							HashSet<Object> temp = new HashSet<Object>();
							temp.add(tempGroup[levelCount + i]);
							// The distinct-value set is keyed by stat column index and lives until
							// the caller clears it at the group boundary.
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
			int i = 0;
			for (Map.Entry<String, String> e : statMap.entrySet()) {
				if (e.getValue().indexOf(stat) >= 0 && stat.equalsIgnoreCase("sum")) {
					// 一行的统计
					if (selectFiledsData[levelCount + i] instanceof Integer) {
						int selectFiledsDataValue = (Integer) selectFiledsData[levelCount + i];
						int tempGroupValue = (Integer) tempGroup[levelCount + i];
						// Integer and long addition wraps around on overflow.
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
						// The set for column i was put there when this group started, so every
						// dcount column reaching this point already has one.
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
					// 平均值按(当前值 + 已有值) / 2 计算
					if (selectFiledsData[levelCount + i] instanceof Integer) {
						int selectFiledsDataValue = (Integer) selectFiledsData[levelCount + i];
						int tempGroupValue = (Integer) tempGroup[levelCount + i];
						tempGroup[levelCount + i] = (selectFiledsDataValue + tempGroupValue) / 2;
					} else if (selectFiledsData[levelCount + i] instanceof Double) {
						double selectFiledsDataValue = (Double) selectFiledsData[levelCount + i];
						double tempGroupValue = (Double) tempGroup[levelCount + i];
						tempGroup[levelCount + i] = (selectFiledsDataValue + tempGroupValue) / 2;
					} else if (selectFiledsData[levelCount + i] instanceof Float) {
						float selectFiledsDataValue = (Float) selectFiledsData[levelCount + i];
						float tempGroupValue = (Float) tempGroup[levelCount + i];
						tempGroup[levelCount + i] = (selectFiledsDataValue + tempGroupValue) / 2;
					} else if (selectFiledsData[levelCount + i] instanceof Long) {
						long selectFiledsDataValue = (Long) selectFiledsData[levelCount + i];
						long tempGroupValue = (Long) tempGroup[levelCount + i];
						tempGroup[levelCount + i] = (selectFiledsDataValue + tempGroupValue) / 2;
					} else if (selectFiledsData[levelCount + i] instanceof BigDecimal) {
						BigDecimal selectFiledsValue = (BigDecimal) selectFiledsData[levelCount + i];
						BigDecimal tempGroupDataValue = (BigDecimal) tempGroup[levelCount + i];
						BigDecimal temp = new BigDecimal("2");
						tempGroup[levelCount + i] = selectFiledsValue.add(tempGroupDataValue).divide(temp);
					}
				}
				i++;
			}
		}
		// 后续分组值都需要设置为空
		for (int i = level; i < levelCount; i++) {
			tempGroup[i] = "";
		}
		return tempGroup;
	}

	private List<Object[]> computeLevel(Map statMap, List<Object[]> prevLevelData, int level, int levelCount, List statsList) {
		List<Object[]> currentLevelData = new ArrayList<Object[]>();
		Map<String, Object[]> statGroupMap = new HashMap<String, Object[]>();
		// 统计还没有存值的处理
		Map<Integer, HashSet<Object>> dcount = new HashMap<Integer, HashSet<Object>>();
		// 保存数据行
		currentLevelData.add(prevLevelData.get(0));
		for (Object stat : statsList) {
			Object[] statGroup = (Object[]) null;
			statGroupMap.put((String) stat, statGroup);
		}
		// 逐行扫描数据，判断当前层级与下一组的最后一行是否相等
		if (prevLevelData.size() == statsList.size() + 1) {
			for (int row = 1; row < prevLevelData.size(); row++) {
				Object[] statGroup = (Object[]) prevLevelData.get(row).clone();
				for (int j = level; j < levelCount; j++) {
					statGroup[level] = "";
				}

				currentLevelData.add(statGroup);

				statGroup = (Object[]) null;
			}
		} else {
			// The lower level holds one leading row, then statsList.size() rows per group, one per
			// stat in statsList order. The loop steps one whole group at a time, and row + i picks
			// each stat's own row. Example: two stats and three groups give size 7, and the loop
			// visits rows 1 and 3.
			for (int row = 1; row < prevLevelData.size() - statsList.size(); row += statsList.size()) {
				// 判断是否与下一组的分组相同
				boolean isNewRow = isRowChanged(prevLevelData.get(row), prevLevelData.get(row + statsList.size()), level);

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
					for (Object stat : statsList) {
						Object[] statGroup = statGroupMap.get((String) stat);
						statGroup = accumulateStat(statGroup, prevLevelData.get(row + k), level, levelCount, statMap, (String) stat, dcount);
						statGroupMap.put((String) stat, statGroup);
						k++;
					}
					// 如果下一行已经没有数据，则需要加上最后一行
					if (row == prevLevelData.size() - statsList.size() * 2) {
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
		v2 = ArrayUtils.subArray(v2, 0, level);

		// Only the first level columns are compared; true means a new group starts at v2.
		if (ArrayUtils.equals(v1, v2)) {
			return false;
		} else {
			return true;
		}
	}

}
