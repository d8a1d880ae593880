package com.ixrotor.show.service.pivot;
import com.runqian.report4.view.html.LinkUrlListener;
import com.ixrotor.show.cache.pivot.PivotReportCacheDataManager;
import com.ixrotor.show.domain.IndexRecode;
import com.ixrotor.show.domain.Position;
import com.ixrotor.show.domain.pivot.PivotReportConfig;
import com.ixrotor.show.service.ShowReportService;
import com.ixrotor.show.utils.ArrayUtils;
import com.ixrotor.show.utils.ParamUtils;
import com.ixrotor.view.listener.LinkForSecListener;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowPivotReportService extends ShowReportService {
	private HttpServletRequest request;
	private LinkUrlListener linkUrlListener = new LinkForSecListener();
	private static int sharedCountA = 0;
	private static int sharedCountB = 0;
	private static int sharedCountC = 0;

	private static boolean initialized = false;

	private int cacheLevel = 0;

	public String getUnfoldData(HttpServletRequest request, HttpServletResponse response) throws JSONException, Exception {
		String clz = ParamUtils.getParameter(request, "clz", false);
		// A missing level or no defaults to 0. A non-numeric value throws NumberFormatException.
		int level = Integer.parseInt(ParamUtils.getParameterFromRequest(request, "level", false, "0"));
		int no = Integer.parseInt(ParamUtils.getParameterFromRequest(request, "no", false, "0"));

		PivotReportConfig config = getPivotReportConfig(request);
		PivotReportCacheDataManager cacheDataManager = (PivotReportCacheDataManager) config.getCacheDataManager();
		// Any other clz value unfolds nothing, yet the reply still reports 200.
		if ("rowHeader".equalsIgnoreCase(clz)) {
			unfoldRowHeader(cacheDataManager, no, level);
		} else if ("colHeader".equalsIgnoreCase(clz)) {
			unfoldColHeader(cacheDataManager, no, level);
		}

		JSONObject rlt = new JSONObject();
		rlt.put("statu", 200);
		return rlt.toString();
	}

	private void unfoldColHeader(PivotReportCacheDataManager cacheDataManager, int no, int level) throws Exception {
		PivotReportConfig config = cacheDataManager.getReportConfig();
		Position pos = cacheDataManager.getColIndexRecodeManager().getPosition(no);
		String condition = getColCondition(cacheDataManager, pos.getLevel(), pos.getIndex());
		int statPosition = 2;

		Object[][] orgiColData = null;
		// 增加新的索引记录
		int count = 0;
		IndexRecode colir = cacheDataManager.getColIndexRecode(no, level + 1);
		// A recode that already exists means the children were queried before, so they are
		// re-expanded from cached dimension data instead of queried again.
		if (colir != null) {
			// 直接展开
			count = cacheDataManager.getColIndexRecodeManager().unfold(colir.getLevel(), colir.getParentIndex(), 2);
			orgiColData = cacheDataManager.getColDimData(colir.getLevel(), colir.getStart(), colir.getSize());
		} else {
			// 执行交叉数据查询
			orgiColData = queryColDimData(config, level + 1, 0, 0, condition);
			// This subtracts the header row, leaving the number of new child columns.
			count = orgiColData.length - 1;
			int colStatPosition = 2;
			cacheDataManager.addColIndexRecode(level + 1, no, count, colStatPosition);

			int rowLevel = 0;
			Object[][] orgiRowData = queryRowDimData(config, rowLevel, 0, 0, "");
			orgiRowData = ArrayUtils.concat(orgiRowData, buildDimHeaders(config.getRowDims(), rowLevel, config));
			Object[][] orgiData = queryStatData(config, rowLevel, level + 1, 0, 0, condition);

			Object[][] orgiRowTotalData = queryRowTotalData(config, level + 1, 0, 0, condition);
			Object[][] orgiColTotalData = new Object[1][];
			// The column totals hold only the field-name row, so only row totals from
			// queryRowTotalData are merged.
			orgiColTotalData[0] = orgiData[0];// 注意：字段名
			Object[][] orgiTotalData = new Object[1][];
			orgiTotalData[0] = orgiData[0];// 注意：字段名
			Object[][] data = buildMergedData(orgiData, orgiRowTotalData, orgiColTotalData, orgiTotalData, orgiRowData, orgiColData);
			cacheDataManager.mergeStatCacheFile(data, rowLevel, level + 1, rowLevel + 1 + level);

			String rowDimStat = (String) config.getRowDimStats().get(config.getRowDims().get(rowLevel));
			orgiData = queryDimStatData(config, rowLevel, level + 1, 0, 0, condition, rowDimStat);
			data = buildMergedData(orgiData, orgiRowTotalData, orgiColTotalData, orgiTotalData, orgiRowData, orgiColData);
			cacheDataManager.mergeRowDimCacheFile(data, rowLevel, level + 1, rowLevel + 1 + level);

			String colDimStat = (String) config.getColDimStats().get(config.getColDims().get(level + 1));
			orgiData = queryDimStatData(config, rowLevel, level + 1, 0, 0, condition, colDimStat);
			data = buildMergedData(orgiData, orgiRowTotalData, orgiColTotalData, orgiTotalData, orgiRowData, orgiColData);
			cacheDataManager.mergeColDimCacheFile(data, rowLevel, level + 1, rowLevel + 1 + level);
		}

		int maxColIndex = cacheDataManager.getColIndexRecodeManager().getMaxIndex(level + 1);

		// 更新行展开缓存
		// 计算已缓存数据进度
		for (int rowLevel = 1; rowLevel < config.getRowDims().size(); rowLevel++) {
			int maxRowIndex = cacheDataManager.getRowIndexRecodeManager().getMaxIndex(rowLevel);
			long cacheFileMaxIndex = cacheDataManager.getCacheFileMaxIndex(rowLevel, level + 1);
			// A cache is complete when it holds one cell for every row-by-column index pair. Only
			// a shortfall triggers extra queries.
			if ((maxRowIndex + 1) * (maxColIndex + 1) > cacheFileMaxIndex + 1) {
				// 需要执行交叉查询以补充缓存数据
				long needCount = (maxRowIndex + 1) * (maxColIndex + 1) - (cacheFileMaxIndex + 1);
				// This converts missing cells into a number of records, each assumed to hold count
				// cells. For example, maxRowIndex 9 and maxColIndex 4 give 50 cells. With 30
				// already cached, 20 are needed, and a count of 5 gives 4. A count of 0 throws
				// ArithmeticException.
				long toQueryCount = needCount / count;
				List<IndexRecode> irList = cacheDataManager.getRowIndexRecodeManager().getIndexRecodeList(rowLevel);
				irList = sortRecodesByStartDesc(irList);

				// Records are taken from the end of the descending list, which means the lowest
				// starts come first.
				irList = selectRecodesToQuery(irList, toQueryCount);

				for (IndexRecode ir : irList) {
					// 执行交叉数据查询
					int parentIndex = ir.getParentIndex();
					String rowCondition = getRowCondition(cacheDataManager, rowLevel - 1, parentIndex);
					Object[][] orgiRowData = queryRowDimData(config, rowLevel, 0, 0, rowCondition);
					Object[][] orgiData = queryStatData(config, rowLevel, level + 1, 0, 0, condition + "&" + rowCondition);
					// These arrays hold only the header row, so buildMergedData adds no totals
					// from them. Only orgiData values are merged here.
					Object[][] orgiRowTotalData = new Object[1][];
					orgiRowTotalData[0] = orgiData[0];// 注意：字段名
					Object[][] orgiColTotalData = new Object[1][];
					orgiColTotalData[0] = orgiData[0];// 注意：字段名
					Object[][] orgiTotalData = new Object[1][];
					orgiTotalData[0] = orgiData[0];// 注意：字段名
					Object[][] data = buildMergedData(orgiData, orgiRowTotalData, orgiColTotalData, orgiTotalData, orgiRowData, orgiColData);
					cacheDataManager.mergeStatCacheFile(data, rowLevel, level + 1, rowLevel + 1 + level);
					if (rowLevel < config.getRowDims().size() - 1) {
						String rowDimStat = (String) config.getRowDimStats().get(config.getRowDims().get(rowLevel));
						orgiData = queryDimStatData(config, rowLevel, level + 1, 0, 0, condition + "&" + rowCondition, rowDimStat);
						data = buildMergedData(orgiData, orgiRowTotalData, orgiColTotalData, orgiTotalData, orgiRowData, orgiColData);
						cacheDataManager.mergeRowDimCacheFile(data, rowLevel, level + 1, rowLevel + 1 + level);
					}
					if (level + 1 < config.getColDims().size() - 1) {
						String colDimStat = (String) config.getColDimStats().get(config.getColDims().get(level + 1));
						orgiData = queryDimStatData(config, rowLevel, level + 1, 0, 0, condition + "&" + rowCondition, colDimStat);
						data = buildMergedData(orgiData, orgiRowTotalData, orgiColTotalData, orgiTotalData, orgiRowData, orgiColData);
						cacheDataManager.mergeColDimCacheFile(data, rowLevel, level + 1, rowLevel + 1 + level);
					}
				}

			}
		}

		// 更新状态
		cacheDataManager.getColState().remove(no);
		// 整理索引
		if (statPosition == 1) {
			cacheDataManager.insertColState(level + 1, no, count);
			cacheDataManager.insertColState(0, no, 1, (byte) -1);
		} else if (statPosition == 2) {
			cacheDataManager.insertColState(level + 1, no, count);
			cacheDataManager.insertColState(0, no + count, 1, (byte) -1);
		}
	}

	private String getRowCondition(PivotReportCacheDataManager cacheDataManager, int rowLevel, int index) {
		String cond = "1=1";
		// An index of -1 means no parent, so the condition selects every row.
		if (index == -1) {
			return cond;
		}
		String fileName = cacheDataManager.getStatFileNameByLevel(rowLevel, 0);
		// In the level-0 column stat file, each row member occupies maxColIndex(0)+1 consecutive
		// records, and the first of them carries the row keys. For example, 4 top-level columns
		// and index 2 read record 8.
		Object[][] data = cacheDataManager.getRowData(fileName, index * (cacheDataManager.getColIndexRecodeManager().getMaxIndex(0) + 1));

		PivotReportConfig config = cacheDataManager.getReportConfig();
		List<String> rowDims = config.getRowDims();

		for (int i = 0; i <= rowLevel; i++) {
			// Values are appended as-is after "=", so the text form of each key value is what ends
			// up in the condition.
			cond += ("&" + rowDims.get(i) + "=" + data[0][i]);// 注意：转型
		}

		return cond;
	}

	private void unfoldRowHeader(PivotReportCacheDataManager cacheDataManager, int no, int level) throws Exception {
		PivotReportConfig config = cacheDataManager.getReportConfig();
		Position pos = cacheDataManager.getRowIndexRecodeManager().getPosition(no);
		String condition = getRowCondition(cacheDataManager, pos.getLevel(), pos.getIndex());
		int statPosition = 2;

		Object[][] orgiRowData = null;
		// 增加新的索引记录
		int count = 0;
		IndexRecode rowir = cacheDataManager.getRowIndexRecode(no, level + 1);
		// A recode that already exists means the children were queried before, so they are
		// re-expanded from cached dimension data instead of queried again.
		if (rowir != null) {
			// 直接展开
			count = cacheDataManager.getRowIndexRecodeManager().unfold(rowir.getLevel(), rowir.getParentIndex(), 2);
			orgiRowData = cacheDataManager.getRowDimData(rowir.getLevel(), rowir.getStart(), rowir.getSize());
		} else {
			// 执行交叉数据查询
			orgiRowData = queryRowDimData(config, level + 1, 0, 0, condition);
			// This subtracts the header row, leaving the number of new child rows.
			count = orgiRowData.length - 1;
			int rowStatPosition = 2;
			cacheDataManager.addRowIndexRecode(level + 1, no, orgiRowData.length - 1, rowStatPosition);

			int colLevel = 0;
			Object[][] orgiColData = queryColDimData(config, colLevel, 0, 0, "");
			orgiColData = ArrayUtils.concat(orgiColData, buildDimHeaders(config.getColDims(), colLevel, config));
			Object[][] orgiData = queryStatData(config, level + 1, colLevel, 0, 0, condition);

			Object[][] orgiRowTotalData = new Object[0][];// 注意：字段名
			Object[][] orgiColTotalData = queryColTotalData(config, level + 1, 0, 0, condition);
			Object[][] orgiTotalData = new Object[0][];// 注意：字段名
			Object[][] data = buildMergedData(orgiData, orgiRowTotalData, orgiColTotalData, orgiTotalData, orgiRowData, orgiColData);
			cacheDataManager.writeStatCacheFile(data, level + 1, colLevel);

			if (level + 1 < config.getRowDims().size() - 1) {
				String rowDimStat = (String) config.getRowDimStats().get(config.getRowDims().get(level + 1));
				orgiData = queryDimStatData(config, level + 1, colLevel, 0, 0, condition, rowDimStat);
				data = buildMergedData(orgiData, orgiRowTotalData, orgiColTotalData, orgiTotalData, orgiRowData, orgiColData);
				cacheDataManager.writeRowDimCacheFile(data, level + 1, colLevel);
			}
			if (colLevel < config.getColDims().size() - 1) {
				String colDimStat = (String) config.getColDimStats().get(config.getColDims().get(colLevel));
				orgiData = queryDimStatData(config, level + 1, colLevel, 0, 0, condition, colDimStat);
				data = buildMergedData(orgiData, orgiRowTotalData, orgiColTotalData, orgiTotalData, orgiRowData, orgiColData);
				cacheDataManager.writeColDimCacheFile(data, level + 1, colLevel);
			}
		}

		int maxRowIndex = cacheDataManager.getRowIndexRecodeManager().getMaxIndex(level + 1);

		// 更新列展开缓存
		// 计算已缓存数据进度
		for (int colLevel = 1; colLevel < config.getColDims().size(); colLevel++) {
			int maxColIndex = cacheDataManager.getColIndexRecodeManager().getMaxIndex(colLevel);
			long cacheFileMaxIndex = cacheDataManager.getCacheFileMaxIndex(level + 1, colLevel);
			if ((maxRowIndex + 1) * (maxColIndex + 1) > cacheFileMaxIndex + 1) {
				// 需要执行交叉查询以补充缓存数据
				long needCount = (maxRowIndex + 1) * (maxColIndex + 1) - (cacheFileMaxIndex + 1);
				// This converts missing cells into a number of records, each assumed to hold count
				// cells. A count of 0 throws ArithmeticException.
				long toQueryCount = needCount / count;
				List<IndexRecode> irList = cacheDataManager.getColIndexRecodeManager().getIndexRecodeList(colLevel);
				irList = sortRecodesByStartDesc(irList);

				irList = selectRecodesToQuery(irList, toQueryCount);

				for (IndexRecode ir : irList) {
					// 执行交叉数据查询
					int parentIndex = ir.getParentIndex();
					String colCondition = getColCondition(cacheDataManager, colLevel - 1, parentIndex);
					Object[][] orgiColData = queryColDimData(config, colLevel, 0, 0, colCondition);
					Object[][] orgiData = queryStatData(config, level + 1, colLevel, 0, 0, condition + "&" + colCondition);
					Object[][] orgiRowTotalData = new Object[1][];
					orgiRowTotalData[0] = orgiData[0];// 注意：字段名
					Object[][] orgiColTotalData = new Object[1][];
					orgiColTotalData[0] = orgiData[0];// 注意：字段名
					Object[][] orgiTotalData = new Object[1][];
					orgiTotalData[0] = orgiData[0];// 注意：字段名
					Object[][] data = buildMergedData(orgiData, orgiRowTotalData, orgiColTotalData, orgiTotalData, orgiRowData, orgiColData);
					cacheDataManager.mergeStatCacheFile(data, level + 1, colLevel, level + 1 + 1);

					String rowDimStat = (String) config.getRowDimStats().get(config.getRowDims().get(level + 1));
					orgiData = queryDimStatData(config, level + 1, colLevel, 0, 0, condition + "&" + colCondition, rowDimStat);
					data = buildMergedData(orgiData, orgiRowTotalData, orgiColTotalData, orgiTotalData, orgiRowData, orgiColData);
					cacheDataManager.mergeRowDimCacheFile(data, level + 1, colLevel, level + 1 + 1);

					String colDimStat = (String) config.getColDimStats().get(config.getColDims().get(colLevel));
					orgiData = queryDimStatData(config, level + 1, colLevel, 0, 0, condition + "&" + colCondition, colDimStat);
					data = buildMergedData(orgiData, orgiRowTotalData, orgiColTotalData, orgiTotalData, orgiRowData, orgiColData);
					cacheDataManager.mergeColDimCacheFile(data, level + 1, colLevel, level + 1 + 1);
				}
			}
		}
		// The state entry of the expanded node is removed before the new entries are inserted at
		// the same position.
		cacheDataManager.getRowState().remove(no);
		// 整理索引
		if (statPosition == 1) {
			cacheDataManager.insertRowState(level + 1, no, count);
			cacheDataManager.insertRowState(0, no, 1, (byte) -1);
		} else if (statPosition == 2) {
			cacheDataManager.insertRowState(level + 1, no, count);
			cacheDataManager.insertRowState(0, no + count, 1, (byte) -1);
		}
	}

	/**
	 * 根据已查询的记录数，选择未查询的记录
	 */
	private List<IndexRecode> selectRecodesToQuery(List<IndexRecode> irList, long toQueryCount) {
		List<IndexRecode> colIrList = new ArrayList<IndexRecode>();
		int i = irList.size() - 1;
		int colCount = 0;
		for (; i >= 0; i--) {
			IndexRecode colir = irList.get(i);
			colCount += colir.getSize();
			if (colCount > toQueryCount) {
				break;
			} else {
				colIrList.add(colir);
			}
		}
		return colIrList;
	}

	/**
	 * This sorts the given list in place and returns the same list. Records with equal starts keep
	 * their relative order because the swap uses a strict comparison.
	 */
	private List<IndexRecode> sortRecodesByStartDesc(List<IndexRecode> irList) {
		IndexRecode tempIr = null;
		for (int i = 0; i < irList.size() - 1; i++) { // 冒泡排序，按 start 降序
			for (int j = 0; j < irList.size() - i - 1; j++) {
				if (irList.get(j).getStart() < irList.get(j + 1).getStart()) {
					tempIr = irList.get(j);
					irList.set(j, irList.get(j + 1));
					irList.set(j + 1, tempIr);
				}
			}
		}
		return irList;
	}

	private Object[][] buildMergedData(Object[][] orgiData, Object[][] orgiRowTotalData, Object[][] orgiColTotalData, Object[][] orgiTotalData, Object[][] orgiRowData, Object[][] orgiColData) {
		// Row 0 of every input holds field names, so the result has one row per row-member and
		// column-member pair. For example, 4 row-data rows and 3 column-data rows give 3 × 2 = 6
		// rows, each pre-filled with "" so cells with no match stay blank.
		Object[][] rlt = new Object[(orgiRowData.length - 1) * (orgiColData.length - 1)][orgiData[0].length];
		for (int i = 0; i < rlt.length; i++) {
			for (int j = 0; j < rlt[i].length; j++) {
				rlt[i][j] = "";
			}
		}
		// 填充行列头
		int p = 0;
		// Pairs are laid out row-major: all column members for the first row member, then for the
		// next. The merges below rely on this order.
		for (int i = 1, rowDimLen = orgiRowData.length; i < rowDimLen; i++) {
			for (int j = 1, colDimLen = orgiColData.length; j < colDimLen; j++) {
				System.arraycopy(orgiRowData[i], 0, rlt[p], 0, orgiRowData[i].length);
				System.arraycopy(orgiColData[j], 0, rlt[p], orgiRowData[i].length, orgiColData[j].length);
				p++;
			}
		}

		// 填充统计数据
		for (int i = 1, keyLen = orgiRowData[0].length + orgiColData[0].length, valueLen = orgiData[0].length - keyLen, p1 = 0; i < orgiData.length && p1 < rlt.length; p1++) {
			Object[] key1 = ArrayUtils.subArray(orgiData[i], 0, keyLen);
			Object[] key2 = ArrayUtils.subArray(rlt[p1], 0, keyLen);
			if (ArrayUtils.equals(key1, key2)) {
				System.arraycopy(orgiData[i], keyLen, rlt[p1], keyLen, valueLen);
				i++;
			}
		}

		// 填充行统计
		for (int i = 1, keyLen = orgiRowData[0].length + orgiColData[0].length, valueLen = orgiData[0].length - keyLen, p1 = 0; i < orgiRowTotalData.length && p1 < rlt.length; p1++) {
			Object[] key1 = ArrayUtils.subArray(orgiRowTotalData[i], 0, keyLen);
			Object[] key2 = ArrayUtils.subArray(rlt[p1], 0, keyLen);
			if (ArrayUtils.equals(key1, key2)) {
				System.arraycopy(orgiRowTotalData[i], keyLen, rlt[p1], keyLen, valueLen);
				i++;
			}
		}

		// 填充列统计
		for (int i = 1, keyLen = orgiRowData[0].length + orgiColData[0].length, valueLen = orgiData[0].length - keyLen, p1 = 0; i < orgiColTotalData.length && p1 < rlt.length; p1++) {
			Object[] key1 = ArrayUtils.subArray(orgiColTotalData[i], 0, keyLen);
			Object[] key2 = ArrayUtils.subArray(rlt[p1], 0, keyLen);
			if (ArrayUtils.equals(key1, key2)) {
				System.arraycopy(orgiColTotalData[i], keyLen, rlt[p1], keyLen, valueLen);
				i++;
			}
		}

		// 填充总计
		if (orgiTotalData.length >= 2) {
			int keyLen = orgiRowData[0].length + orgiColData[0].length;
			int totalValueLen = orgiData[0].length - keyLen;
			if (rlt.length > 0) {
				System.arraycopy(orgiTotalData[1], keyLen, rlt[rlt.length - 1], keyLen, totalValueLen);
			}
		}

		return rlt;
	}

	/**
	 * 根据缓存文件，生成列头查询条件
	 */
	private String getColCondition(PivotReportCacheDataManager cacheDataManager, int colLevel, int index) {
		String cond = "1=1";
		// An index of -1 means no parent, so the condition selects every column.
		if (index == -1) {
			return cond;
		}
		String fileName = cacheDataManager.getStatFileNameByLevel(0, colLevel);
		// Records of the column stat file are read at index directly, with no row stride.
		Object[][] data = cacheDataManager.getRowData(fileName, index);

		PivotReportConfig config = cacheDataManager.getReportConfig();
		List<String> rowDims = config.getRowDims();
		List<String> colDims = config.getColDims();

		for (int i = 0; i <= colLevel; i++) {
			// Column key values come after all row key fields in each record, so they are offset
			// by rowDims.size().
			cond += ("&" + colDims.get(i) + "=" + data[0][rowDims.size() + i]);// 注意：转型
		}

		return cond;
	}

}
