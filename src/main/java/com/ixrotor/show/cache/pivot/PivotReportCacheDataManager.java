/*
 * Maintains a pivot report's file cache and its expand/collapse state. Each constructor turns the
 * cache directory into a forward-slash path with a trailing slash and loads the pivot config. It
 * then runs one grouped query per row dimension and per column dimension and stores the summed
 * distinct-value counts as the config's max row and column counts. The row and column state lists
 * hold one Byte array per node; a first element of -1 or -2 marks a stat or total node that is
 * skipped while that kind is hidden. Cache files are named from report id, user id, row level,
 * column level and a kind suffix. They are written, merged and read with one record width: row
 * dims + column dims + stats. Count and statistics queries all reset and overwrite the same
 * pivotConfig query settings, so they must not run at the same time.
 */
package com.ixrotor.show.cache.pivot;

import com.ixrotor.show.cache.CacheFileReader;
import com.ixrotor.show.cache.CacheFileWriter;
import com.ixrotor.show.cache.ReportCacheDataManager;
import com.ixrotor.show.data.engine.CustomDataSetDataEngine;
import com.ixrotor.show.data.engine.DataEngineFactory;
import com.ixrotor.show.data.engine.IDataEngine;
import com.ixrotor.show.data.engine.SQLDataSetDataEngine;
import com.ixrotor.show.domain.Position;
import com.ixrotor.show.domain.ReportConfigManager;
import com.ixrotor.show.domain.pivot.PivotReportConfig;
import com.ixrotor.show.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.ListOrderedMap;
import org.jdom.Document;

public class PivotReportCacheDataManager extends ReportCacheDataManager {
  private PivotReportConfig pivotConfig;
  
  /**
   * Builds the config straight from a JDOM document; the count queries run inside the constructor,
   * so building this object already queries the data set.
   */
  public PivotReportCacheDataManager(Document doc, String dic, String reportId, String userId, Map<String, Object> customMap) {
    this.doc = doc;
    this.dic = dic;
    // Example: "C:\cache" becomes "C:/cache/", so later code can append a file name to dic
    // directly.
    this.dic = this.dic.replace("\\", "/");
    if(!this.dic.endsWith("/")) this.dic += "/";
    this.reportId = reportId;
    this.userId = userId;
    initReportConfig(doc, customMap);
  }
  
  /**
   * Looks up the config by definition id; the cast throws ClassCastException if that id does not
   * belong to a pivot report.
   */
  public PivotReportCacheDataManager(String reportDefineId, String dic, String reportId, String userId, Map<String, Object> customMap) {
    this.reportDefineId = reportDefineId;
    this.dic = dic;
    this.dic = this.dic.replace("\\", "/");
    if(!this.dic.endsWith("/")) this.dic += "/";
    this.reportId = reportId;
    this.userId = userId;
    initReportConfig(reportDefineId, customMap);
  }

  private void initReportConfig(String reportDefineId, Map<String, Object> customMap) {
    this.pivotConfig = (PivotReportConfig) ReportConfigManager.getInstance().getReportConfig(reportDefineId);
    this.pivotConfig.getRowDims().size();
    this.pivotConfig.getColDims().size();
    refreshMaxCounts();
  }
  
  /**
   * Set by computeColCount to the number of distinct values in the first column dimension; stays 0
   * when that method returns -1.
   */
  private int firstLevelColCount = 0;//横向第一维汇总个数默认为0
  /**
   * Set by computeRowCount to the number of distinct values in the first row dimension.
   */
  private int firstLevelRowCount = 0;//纵向第一维汇总个数默认为0
  /**
   * Rows are counted before columns, and any failure is rethrown unchecked, so a constructor fails
   * instead of leaving the max counts unset.
   */
  private void refreshMaxCounts() {
    try {
      this.pivotConfig.setMaxRowCount(this.computeRowCount());
      this.pivotConfig.setMaxColCount(this.computeColCount());
    } catch (NumberFormatException e) {
      throw new RuntimeException(e);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * For each row dimension, resets the query, selects only that dimension as a group query, and
   * counts the distinct values in column 0. Row 0 of the result is skipped as a header. Example:
   * region with 3 values and city with 10 gives 13, and firstLevelRowCount becomes 3.
   */
  private int computeRowCount() throws NumberFormatException, Exception {
    IDataEngine dataEngine = DataEngineFactory.getDataEngineInstance(this.pivotConfig.getDatasetType());
    int rowCount = 0;
    for(int i=0; i<this.pivotConfig.getRowDims().size(); i++) {
      this.pivotConfig.initQueryConfig();
      ListOrderedMap selects = new ListOrderedMap();
      selects.put(this.pivotConfig.getRowDims().get(i), "");
      this.pivotConfig.setSelects(selects);
      this.pivotConfig.setQueryType(CustomDataSetDataEngine.QueryType_GroupData);
      Object[][] data = dataEngine.fetch(this.pivotConfig);
      List<Object> temp = new ArrayList<Object>();
      // Distinct values are found with List.contains, so the check is a linear scan for each row.
      for(int j=1; j<data.length; j++) {
        if(!temp.contains(data[j][0])) temp.add(data[j][0]);
      }
      rowCount += temp.size();
      if(i == 0) this.firstLevelRowCount = rowCount;
    }
    
    return rowCount;
  }
  
  /**
   * Works like computeRowCount, but only when the engine is a SQLDataSetDataEngine; for any other
   * engine, -1 is stored as the max column count.
   */
  private int computeColCount() throws NumberFormatException, Exception {
    IDataEngine dataEngine = DataEngineFactory.getDataEngineInstance(this.pivotConfig.getDatasetType());
    if(dataEngine instanceof SQLDataSetDataEngine) {// 只支持SQL数据集
      int colCount = 0;
      for(int i=0; i<this.pivotConfig.getColDims().size(); i++) {
        this.pivotConfig.initQueryConfig();
        ListOrderedMap selects = new ListOrderedMap();
        selects.put(this.pivotConfig.getColDims().get(i), "");
        this.pivotConfig.setSelects(selects);
        this.pivotConfig.setQueryType(CustomDataSetDataEngine.QueryType_GroupData);
        Object[][] data = dataEngine.fetch(this.pivotConfig);
        List<Object> temp = new ArrayList<Object>();
        for(int j=1; j<data.length; j++) {
          if(!temp.contains(data[j][0])) temp.add(data[j][0]);
        }
        colCount += temp.size();
        if(i == 0) this.firstLevelColCount = colCount;
      }
      
      return colCount;
    } else return -1;
  }
  
  private void initReportConfig(Document doc, Map<String, Object> customMap) {
    this.pivotConfig = new PivotReportConfig(doc, customMap);
    this.pivotConfig.getRowDims().size();
    this.pivotConfig.getColDims().size();
    refreshMaxCounts();
  }
  
  public Document getDoc() {
    return doc;
  }

  public void setDoc(Document doc) {
    this.doc = doc;
  }

  @Override
  public String getDic() {
    return dic;
  }

  @Override
  public void setDic(String dic) {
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
  public String getUserId() {
    return userId;
  }

  @Override
  public void setUserId(String userId) {
    this.userId = userId;
  }

  public PivotReportConfig getReportConfig() {
    return pivotConfig;
  }

  public void setReportConfig(PivotReportConfig reportConfig) {
    this.pivotConfig = reportConfig;
  }
  
  /**
   * Inserts count new arrays at index, each sized to the number of row dimensions. Entries before
   * level become 1 and the rest become stateValue. Example: 3 dims, level 1, stateValue 0 gives
   * [1,0,0]. Each insert reuses the same index, but all arrays have the same content, so their
   * order does not matter.
   */
  public void insertRowState(int level, int index, int count, byte stateValue) {
    for(int i=0; i<count; i++) {
      // A new array is made on each pass, so the inserted rows never share one array.
      Byte[] state = new Byte[this.pivotConfig.getRowDims().size()];
      for(int j=0; j<state.length; j++) {
        if(j < level) state[j] = 1;
        else state[j] = stateValue;
      }
      this.rowState.add(index, state);
    }
  }
  
  public void insertRowState(int level, int index, int count) {
    this.insertRowState(level, index, count, (byte)0);
  }
  
  /**
   * Does the same as insertRowState, with the array sized to the number of column dimensions.
   */
  public void insertColState(int level, int index, int count, byte stateValue) {
    for(int i=0; i<count; i++) {
      Byte[] state = new Byte[this.pivotConfig.getColDims().size()];
      for(int j=0; j<state.length; j++) {
        if(j < level) state[j] = 1;
        else state[j] = stateValue;
      }
      this.colState.add(index, state);
    }
  }
  
  public void insertColState(int level, int index, int count) {
    this.insertColState(level, index, count, (byte)0);
  }
  
  /**
   * Debug dump to standard output: row states first, then column states.
   */
  public void printState() {
    System.out.println("====================row state====================");
    for(Byte[] state : this.rowState) {
      ArrayUtils.printArray(state);
    }
    System.out.println("=================================================");
    System.out.println("====================col state====================");
    for(Byte[] state : this.colState) {
      ArrayUtils.printArray(state);
    }
    System.out.println("=================================================");
  }
  
  /**
   * Returns the live list, so changes made by a caller change this manager's state.
   */
  @Override
  public List<Byte[]> getRowState() {
    return rowState;
  }

  @Override
  public void setRowState(List<Byte[]> rowState) {
    this.rowState = rowState;
  }

  @Override
  public List<Byte[]> getColState() {
    return colState;
  }

  @Override
  public void setColState(List<Byte[]> colState) {
    this.colState = colState;
  }
  
  /**
   * Works on raw rowState indexes, unlike removeColState. It resets the node just after the
   * removed block and then removes length entries at begin, which shifts that node down to begin.
   * Example: begin 4, length 2, level 1 sets entry 6 to [1,0,...] and removes 4 and 5. Entry
   * begin+length must exist.
   */
  public void removeRowState(int level, int begin, int length) {
    Byte[] subState = this.rowState.get(begin+length);//remove后面节点level等级而不是set前面节点,所以要+length
    for(int i=0; i<subState.length; i++) {
      if(i < level) subState[i] = 1;
      else subState[i] = 0;
    }
    for(int i=0; i<length; i++) {
      this.rowState.remove(begin);
    }
  }
  
  /**
   * begin is a 0-based index among visible columns. The loop turns it into a colState index by
   * skipping stat (-1) and total (-2) entries while those are hidden, and it stops at the last
   * entry. Example: states [-1,0,0] with stats hidden and begin 1 give col 2.
   */
  public void removeColState(int level, int begin, int length) {
    // 根据begin计算对应colState数组中的实际index
    int i = 0, col = 0;
    while(true) {
      if(i>=begin || col >= this.colState.size()-1) break;
      if(this.getColState().get(col)[0] == -1 && !this.getReportConfig().isShowColStat()) {
        col++;
        continue;
      } else if(this.getColState().get(col)[0] == -2 && !this.getReportConfig().isShowColTotal()) {
        col++;
        continue;
      }

      col++;
      i++;
    }
    
    // After the translation this follows removeRowState: reset the node after the block, then
    // remove length entries at col.
    Byte[] subState = this.colState.get(col+length);//remove后面节点level等级而不是set前面节点,所以要+length
    for(i=0; i<subState.length; i++) {
      if(i < level) subState[i] = 1;
      else subState[i] = 0;
    }
    for(i=0; i<length; i++) {
      this.colState.remove(col);
    }
  }
  
  @Override
  public Object[][] getRowTotalData() {
    return rowTotalData;
  }

  @Override
  public void setRowTotalData(Object[][] rowTotalData) {
    this.rowTotalData = rowTotalData;
  }
  
  @Override
  public Object[][] getColTotalData() {
    return colTotalData;
  }

  @Override
  public void setColTotalData(Object[][] colTotalData) {
    this.colTotalData = colTotalData;
  }
  
  // 写统计结果文件
  public void writeStatCacheFile(Object[][] data, int rowLevel, int colLevel) {
    // Full path is dic + name, which relies on the trailing slash added in the constructor.
    String fileName = this.getStatFileNameByLevel(rowLevel, colLevel);
    CacheFileWriter writer = new CacheFileWriter(this.dic + fileName);
    writer.write(data);
  }
  
  public void writeRowDimCacheFile(Object[][] data, int rowLevel, int colLevel) {
    String fileName = this.getRowDimFileNameByLevel(rowLevel, colLevel);
    CacheFileWriter writer = new CacheFileWriter(this.dic + fileName);
    writer.write(data);
  }
  
  public void writeColDimCacheFile(Object[][] data, int rowLevel, int colLevel) {
    String fileName = this.getColDimFileNameByLevel(rowLevel, colLevel);
    CacheFileWriter writer = new CacheFileWriter(this.dic + fileName);
    writer.write(data);
  }
  
  public void insertStatCacheFile(Object[][] data, int rowLevel, int colLevel, int space) {
    String fileName = this.getStatFileNameByLevel(rowLevel, colLevel);
    // Uses the same record width that getRowData reads with; space is passed to the writer
    // unchanged.
    int width = this.pivotConfig.getRowDims().size() + this.pivotConfig.getColDims().size() + this.pivotConfig.getStatMap().size();
    CacheFileWriter writer = new CacheFileWriter(this.dic + fileName);
    writer.write(data, space, width);
  }
  
  public void mergeStatCacheFile(Object[][] data, int rowLevel, int colLevel, int keyLen) {
    String fileName = this.getStatFileNameByLevel(rowLevel, colLevel);
    // Each merge method passes the full record width and keyLen to CacheFileWriter.merge, so
    // STATS, ROWDIM and COLDIM files share one record layout.
    int width = this.pivotConfig.getRowDims().size() + this.pivotConfig.getColDims().size() + this.pivotConfig.getStatMap().size();
    CacheFileWriter writer = new CacheFileWriter(this.dic + fileName);
    writer.merge(data, width, keyLen);
  }
  
  public void mergeRowDimCacheFile(Object[][] data, int rowLevel, int colLevel, int keyLen) {
    String fileName = this.getRowDimFileNameByLevel(rowLevel, colLevel);
    int width = this.pivotConfig.getRowDims().size() + this.pivotConfig.getColDims().size() + this.pivotConfig.getStatMap().size();
    CacheFileWriter writer = new CacheFileWriter(this.dic + fileName);
    writer.merge(data, width, keyLen);
  }
  
  public void mergeColDimCacheFile(Object[][] data, int rowLevel, int colLevel, int keyLen) {
    String fileName = this.getColDimFileNameByLevel(rowLevel, colLevel);
    int width = this.pivotConfig.getRowDims().size() + this.pivotConfig.getColDims().size() + this.pivotConfig.getStatMap().size();
    CacheFileWriter writer = new CacheFileWriter(this.dic + fileName);
    writer.merge(data, width, keyLen);
  }
  
  // 根据节点在各个统计维度或横向纵向维度的所处级别获取文件名
  public String getRowDimFileNameByLevel(int rowLevel, int colLevel) {
    // Example: reportId "r1", userId "u1", row level 2 and column level 0 give "r1_u1_2_0_ROWDIM";
    // only the suffix differs between the three name builders.
    String fileName = this.reportId + "_" + this.userId;
    fileName += "_" + rowLevel;
    fileName += "_" + colLevel;
    fileName += "_" + "ROWDIM";
    
    return fileName;
  }
  
  public String getColDimFileNameByLevel(int rowLevel, int colLevel) {
    String fileName = this.reportId + "_" + this.userId;
    fileName += "_" + rowLevel;
    fileName += "_" + colLevel;
    fileName += "_" + "COLDIM";
    
    return fileName;
  }
  
  public String getStatFileNameByLevel(int rowLevel, int colLevel) {
    String fileName = this.reportId + "_" + this.userId;
    fileName += "_" + rowLevel;
    fileName += "_" + colLevel;
    fileName += "_" + "STATS";
    
    return fileName;
  }
  
  /**
   * Returns a header of column names followed by one cache record per visible cell. Cells are
   * taken row by row, up to rowLength rows and colLength cells per row, so the result is a flat
   * list of records and not a grid.
   */
  public Object[][] getData(int rowBegin, int colBegin, int rowLength, int colLength) {
    List<Object[]> rlt = new ArrayList<Object[]>();
    rlt.add(this.getColNames());
    
    // Finds the rowBegin-th visible state (1-based), skipping only hidden stat nodes, and sets
    // rowBegin to the index after it; reading below starts from there. Example: [-1,0,0] with
    // stats hidden and rowBegin 1 give rowBegin 2. A rowBegin of 0 stays 0.
    int rowTemp = 0;
    for(int row=0; row<this.getRowState().size(); row++) {
      if(this.getRowState().get(row)[0] == -1 && !this.getReportConfig().isShowRowStat()) continue;
      else {
        if(++rowTemp == rowBegin) {
          rowBegin = row+1;
          rowTemp = 0;
          row=0;//从合并节点开始按顺序查找非合并节点即为实际rowBegin
          break;
        } else if(rowTemp > rowBegin) break;
      }
    }
    
    // Does the same translation for colBegin over colState.
    int colTemp = 0;
    for(int col=0; col<this.getColState().size(); col++) {
      if(this.getColState().get(col)[0] == -1 && !this.getReportConfig().isShowColStat()) continue;
      else {
        if(++colTemp == colBegin) {
          colBegin = col+1;
          colTemp = 0;
          col=0;//从合并节点开始按顺序查找非合并节点即为实际colBegin
          break;
        } else if(colTemp > colBegin) break;
      }
    }
    
    // row starts at -1 and is incremented before use. The bound is checked before the increment,
    // so the last state index read is size-1.
    int i=0, row=-1;
    while(true) {
      if(i>=rowLength || row+rowBegin >= this.getRowState().size()-1) break;
      row++;
      
      // Hidden stat and total rows are skipped without counting toward rowLength.
      if(this.getRowState().get(row+rowBegin)[0] == -1 && !this.getReportConfig().isShowRowStat()) continue;
      else if(this.getRowState().get(row+rowBegin)[0] == -2 && !this.getReportConfig().isShowRowTotal()) continue;
      
      // Maps the state index to a level and an index within that level; both pick the file and the
      // record offset.
      Position rowPos = this.rowIndexRecodeManager.getPosition(row+rowBegin);
      int j=0, col=-1;
      while(true) {
        if(j>=colLength || col+colBegin >= this.getColState().size()-1) break;
        col++;
        
        if(this.getColState().get(col+colBegin)[0] == -1 && !this.getReportConfig().isShowColStat()) continue;
        else if(this.getColState().get(col+colBegin)[0] == -2 && !this.getReportConfig().isShowColTotal()) continue;
        
        Position colPos = this.colIndexRecodeManager.getPosition(col+colBegin);
        
        String fileName = null;
        // A row stat node reads the ROWDIM file, otherwise a column stat node reads COLDIM, and
        // any other cell reads STATS.
        if(this.getRowState().get(row+rowBegin)[0] == -1) {//获取行字段属性数据
          fileName = this.getRowDimFileNameByLevel(rowPos.getLevel(), colPos.getLevel());
        } else if(this.getColState().get(col+colBegin)[0] == -1) {//获取列字段属性数据
          fileName = this.getColDimFileNameByLevel(rowPos.getLevel(), colPos.getLevel());
        } else {//获取统计字段统计数据
          try {
            fileName = this.getStatFileNameByLevel(rowPos.getLevel(), colPos.getLevel());
          } catch(Exception e) {
            e.printStackTrace();
            continue;
          }
        }
        
        // Records are laid out row-major per level pair: rowIndex * (max column index at colLevel
        // + 1) + colIndex. Example: row index 2, column max index 4, column index 3 gives record
        // 13.
        Object[][] rowData = this.getRowData(fileName, rowPos.getIndex()*(colIndexRecodeManager.getMaxIndex(colPos.getLevel())+1) + colPos.getIndex());
        rlt.add(rowData[0]);
        j++;
      }
      i++;
    }
    
    return rlt.toArray(new Object[rlt.size()][]);
  }
  
  /**
   * Reads the first column record of each row at rowLevel from the STATS file at column level 0,
   * with stride (max column index at level 0 + 1). It passes 0 and rowLevel+1 to
   * ArrayUtils.subColArray to keep the row-dimension columns, header included.
   */
  public Object[][] getRowDimData(int rowLevel, int start, int size) {
    List<Object[]> rlt = new ArrayList<Object[]>();
    rlt.add(this.getColNames());
    
    for(int i=0; i<size; i++) {
      String fileName = this.getStatFileNameByLevel(rowLevel, 0);
      Object[][] row = this.getRowData(fileName, (start + i)*(colIndexRecodeManager.getMaxIndex(0)+1));//第一列,不用指定步长
      rlt.add(row[0]);
    }
    
    Object[][] rltArr = rlt.toArray(new Object[rlt.size()][]);
    rltArr = ArrayUtils.subColArray(rltArr, 0, rowLevel+1);
    
    return rltArr;
  }
  
  /**
   * At row level 0, column records are stored one after another, so start + i is the record index.
   * The slice starts after the row-dimension columns.
   */
  public Object[][] getColDimData(int colLevel, int start, int size) {
    List<Object[]> rlt = new ArrayList<Object[]>();
    rlt.add(this.getColNames());
    
    for(int i=0; i<size; i++) {
      String fileName = this.getStatFileNameByLevel(0, colLevel);//第一行,不用指定步长
      Object[][] row = this.getRowData(fileName, start + i);//第一行,不用指定步长
      rlt.add(row[0]);
    }
    
    Object[][] rltArr = rlt.toArray(new Object[rlt.size()][]);
    rltArr = ArrayUtils.subColArray(rltArr, this.pivotConfig.getRowDims().size(), colLevel+1);
    
    return rltArr;
  }
  
  /**
   * Reads one record of the full width at index; callers use only element 0 of the result.
   */
  public Object[][] getRowData(String fileName, int index) {
    CacheFileReader reader = new CacheFileReader(this.dic + fileName);
    int width = this.pivotConfig.getRowDims().size() + this.pivotConfig.getColDims().size() + this.pivotConfig.getStatMap().size();
    Object[][] rlt = reader.read(index, 1, width);
    
    return rlt;
  }
  
  /**
   * Header order is row dims, then column dims, then stat keys, which matches the record width
   * used for the files.
   */
  public String[] getColNames() {
    List<String> rlt = new ArrayList<String>();
    rlt.addAll(this.pivotConfig.getRowDims());
    rlt.addAll(this.pivotConfig.getColDims());
    rlt.addAll(this.pivotConfig.getStatMap().keySet());
    
    return rlt.toArray(new String[rlt.size()]);
  }
  
  /**
   * Looks only at the STATS file for the given level pair.
   */
  public long getCacheFileMaxIndex(int rowLevel, int colLevel) {
    String fileName = this.getStatFileNameByLevel(rowLevel, colLevel);
    CacheFileReader reader = new CacheFileReader(this.dic + fileName);
    long maxIndex = reader.maxIndex();
    return maxIndex;
  }

  // 根据分类级别获取指定数据
  public Object[][] getStatisticsData(String categoryColumn, String[] categoryValues, String seryColumn, String[] seryValues, String stat) {
    Object[][] rlt = null;
    
    // SQL查询条件
    ArrayList<String> group = new ArrayList<String>();
    group.add(categoryColumn);
    group.add(seryColumn);
    
    ListOrderedMap selects = new ListOrderedMap();
    selects.put(categoryColumn, null);
    selects.put(seryColumn, null);
    String[] statColumnAndExp = stat.split("-");
    String statName = this.getStatFieldName(statColumnAndExp[0]);
    selects.put(statName, statColumnAndExp[1]);
    
    ArrayList<String> conditionList = new ArrayList<String>();
    // Values are ORed inside one bracket, with single quotes doubled; a null value or the text
    // "null" in any case becomes "is null". Example: ["a", null] gives "( col='a'  or  col is null
    // )". An empty array adds no condition.
    if(categoryValues.length > 0) {
      String categoryCond = "(";
      for(int i=0; i<categoryValues.length; i++) {
        if(categoryValues[i] != null && !"null".equalsIgnoreCase(categoryValues[i])) categoryCond += " " + categoryColumn + "='" + categoryValues[i].replace("'", "''") + "' "; 
        else categoryCond += " " + categoryColumn + " is null ";
        if(i < categoryValues.length-1) categoryCond += " or ";
      }
      categoryCond += ")";
      conditionList.add(categoryCond);
    }
    
    if(seryValues.length > 0) {
      String seryCond = "(";
      for(int i=0; i<seryValues.length; i++) {
        if(seryValues[i] != null && !"null".equalsIgnoreCase(seryValues[i])) seryCond += " " + seryColumn + "='" + seryValues[i].replace("'", "''") + "' "; 
        else seryCond += " " + seryColumn + " is null ";
        if(i < seryValues.length-1) seryCond += " or ";
      }
      seryCond += ")";
      conditionList.add(seryCond);
    }
    
    // Resets the shared query settings before setting groups, selects and conditions, so settings
    // from an earlier count query are not reused.
    try {
      this.pivotConfig.initQueryConfig();
      this.pivotConfig.setGroups(group);
      this.pivotConfig.setSelects(selects);
      this.pivotConfig.setConditions(conditionList);
      this.pivotConfig.setBegin(0);
      this.pivotConfig.setLength(0);
      
      IDataEngine dataEngine = DataEngineFactory.getDataEngineInstance(this.pivotConfig.getDatasetType());
      rlt = dataEngine.fetch(this.pivotConfig);
    }  catch (Exception e) {
      e.printStackTrace();
    }
    
    return rlt;
  }
  
  /**
   * Returns null when the alias is not in the map.
   */
  private String getStatFieldName(String alias) {
    return (String) this.pivotConfig.getAliasFieldMap().get(alias);
  }
}
