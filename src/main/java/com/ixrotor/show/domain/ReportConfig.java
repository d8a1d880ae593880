/*
 * Holds the parsed settings of one report definition and turns its JDOM document into runtime
 * inputs for the report engine. init keeps the document and an MD5 digest of its serialized XML.
 * The parse methods then read dataset, parameter, macro and field-title elements from that
 * document, filling the dataset argument arrays, the macro map, the alias maps and fieldStyles.
 * getContext builds an engine Context by first registering data sources and then setting parameter
 * values in ordered passes, and parseParams reads its parameter values back out of that Context.
 * setParamValue and setContextParams read the stored document, so init or setDoc must run before
 * them.
 */
package com.ixrotor.show.domain;

import com.runqian.report4.ide.base.DataSource;
import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.model.expression.Variant2;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSourceConfig;
import com.runqian.report4.usermodel.PrintSetup;
import com.runqian.report4.usermodel.Types;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.commqry.model.Filter;
import com.ixrotor.ngr.data.DataManagerUtils;
import com.ixrotor.ngr.data.IDBManager;
import com.ixrotor.show.cache.ReportCacheDataManager;
import com.ixrotor.show.data.structure.Param;
import com.ixrotor.show.utils.MD5Utils;
import com.ixrotor.show.utils.XMLUtils;
import com.ixrotor.utils.ParseCommqryResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.map.ListOrderedMap;
import org.jdom.Document;
import org.jdom.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The per-field display maps start empty. The alias maps, macro map, argument arrays and
 * query-state containers start null until a parse method, initQueryConfig or a setter fills them.
 */
public class ReportConfig {
	
	//报表标题
	protected String title = null;
	
	//报表脚注
	protected String foot = null;
	
	//显示样式
	protected String style = "style_default";
	
	//行高度
	protected String rowHeight = "32.0px";
	
	//列宽度
	protected String colWidth = "99.0px";
	
	//页面配置
	protected Object pageConfig = null;
	
	//主数据集名称
	protected String mainDatasetName = null;
	
	//数据集类型
	protected String datasetType = null;
	
	//主数据源名称
	protected String mainDataSourceName = null;
	
	//排序优先级
	protected String sortPriorityStr = null;
	
	//数据库类型
	protected String dbType = "0";
	
	//字段类型
	protected Map<String, String> dataTypeMap = new HashMap<String, String>();
	
	//查询参数
	protected ArrayList<Param> params = new ArrayList<Param>();
	
	//字段别名
	protected Map<String, String> aliasFieldMap = null;
	
	//别名对应字段
	protected Map<String, String> fieldAliasMap = null;
	
	//展示字段
	protected Map<String, String> dispFieldMap = null;
	
	//展示字段
	protected Map<String, String> fieldDispMap = null;
	
	//字段展示类型
	protected Map<String, String> dispFormatMap = new HashMap<String, String>();
	
	//字段统计模式
	protected Map<String, Map<String, String>> statFormatMap = new HashMap<String, Map<String, String>>();
	
	//字段展示表达式
	protected Map<String, String> dispExpMap = new HashMap<String, String>();
	
	//字段超链接
	protected Map<String, String> hrefMap = new HashMap<String, String>();
	
	protected Map<String, String> hrefExpMap = new HashMap<String, String>();
	
	protected Map<String, String> hrefTargetMap = new HashMap<String, String>();
	
	protected Map<Integer, JSONObject> alarmMap = new HashMap<Integer, JSONObject>();
	
	/**
	 * A LinkedHashMap, so iteration follows the order in which entries were put; orderMap below
	 * behaves the same way.
	 */
	protected Map<String, String> statMap = new LinkedHashMap<String, String>();
	
	protected Map<String, String> orderMap = new LinkedHashMap<String, String>();
	
	protected String sql = null;
	
	//自定义数据集类
	protected String customDataSetClass = "";
	
	/**
	 * Parallel arrays: the name at index i goes with the value at index i. parseCustomDataSet sets
	 * both from the same loop or the same pair of lists, so they keep one length. Both stay null
	 * when there is neither a parameters element nor a commonQueryCondition.
	 */
	protected String [] dataSetArgsName = null;
	
	protected String [] dataSetArgsValue = null;
	
	/**
	 * Maps a macro name to its default value. parseCustomDataSet replaces it with a new map
	 * whenever a dataset element is found, then adds macros from the commonQueryCondition JSON,
	 * where a repeated name overwrites the earlier value.
	 */
	protected Map<String, String> macroMap = null;
	
	protected List<Filter> filterList = null;
	
	protected int maxRowCount;
	
	protected int maxColCount;
	
	/**
	 * Digest that init computes from the serialized XML of doc, so it changes whenever the XML
	 * text changes.
	 */
	protected String MD5 = null;
	
	/**
	 * Source definition. setParamValue and setContextParams read its root element, so it must be
	 * set first, normally through init.
	 */
	protected Document doc;
	
	/* 缓存查询条件信息*/
	private List<String> groups = null;
	
	/**
	 * initQueryConfig assigns a raw ListOrderedMap, which keeps keys in insertion order; orders
	 * below is built the same way.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, String> selects = null;

	private List<String> conditions = null;

	@SuppressWarnings("unchecked")
	private Map<String, String> orders = null;
	
	/**
	 * Query window positions, reset to 0 by initQueryConfig and otherwise changed only through
	 * their setters.
	 */
	private int begin = 0;
	
	private int length = 0;
	
	private int end = 0;
	
	//查询类型
	private int queryType = 0;
	
	protected ReportCacheDataManager cacheDataManager = null;
	
	/**
	 * Maps a field name to its styleString attribute, filled by parseAliasFieldMap from both title
	 * and target entries. Entries accumulate across calls because this class never clears the map.
	 */
	protected Map<String,String> fieldStyles = new HashMap<String,String>();
	
	protected Map<String,String> newFieldStyles = new HashMap<String,String>();
	
	protected Map<String, Map<String, String>> fieldStatStyles = new HashMap<String, Map<String, String>>();
	
	protected Map<String, String> styleMap = new HashMap<String, String>();
	
	public Map<String, String> getStyleMap() {
		return styleMap;
	}

	public void setStyleMap(Map<String, String> styleMap) {
		this.styleMap = styleMap;
	}
	
	public Map<String, Map<String, String>> getFieldStatStyles() {
		return fieldStatStyles;
	}

	public void setFieldStatStyles(Map<String, Map<String, String>> fieldStatStyles) {
		this.fieldStatStyles = fieldStatStyles;
	}

	public Map<String, String> getFieldStyles() {
		return fieldStyles;
	}

	public void setFieldStyles(Map<String, String> fieldStyles) {
		this.fieldStyles = fieldStyles;
	}

	public int getQueryType() {
		return queryType;
	}

	public void setQueryType(int queryType) {
		this.queryType = queryType;
	}

	/**
	 * Stores the document before hashing it, so getDoc is usable even if serialization or hashing
	 * throws; MD5 is updated only after both succeed.
	 */
	protected void init(Document doc){
		setDoc(doc);
		String xml = XMLUtils.doc2Strng(doc);
		String md5 = MD5Utils.md5(xml);
		this.MD5 = md5;
	}
	
	/**
	 * Gives the query-state fields fresh empty containers and zero positions. Until this runs,
	 * getGroups, getSelects, getConditions and getOrders return null, and calling it again
	 * discards any earlier query state.
	 */
	public void initQueryConfig(){
		this.groups = new ArrayList<String>();
		this.selects = new ListOrderedMap();
		this.conditions = new ArrayList<String>();
		this.orders = new ListOrderedMap();
		this.begin = 0;
		this.end = 0;
		this.length = 0;
	}
	
	/**
	 * Reads root/dataset/table@name. Both the dataset and table children must exist, or a
	 * NullPointerException is thrown; a missing name attribute yields null.
	 */
	protected String parseTableName(Element root){
		Element dataset = root.getChild("dataset");
		Element table = dataset.getChild("table");
		String tableName = table.getAttributeValue("name");
		return tableName;
	}
	
	/**
	 * The dbType text in the XML is only a fallback: when the data source named by
	 * mainDataSourceName can be looked up, its engine DB type wins. For example, if the XML says 1
	 * but the data source reports 6, "6" is returned. On any exception the XML value is returned,
	 * and the finally block still releases the manager after that early return.
	 */
	protected String parseDBType(Element root){
		String dbType = root.getChildText("dbType");
		String dataSourceName = root.getChildText("mainDataSourceName");
		IDBManager idb = null;
		try{
			idb = DataManagerUtils.newDBManager();
			DataSource ds = idb.getDataSource(dataSourceName);
			dbType = String.valueOf(ds.getDBType());
		}catch(Exception e){
			e.printStackTrace();
			return dbType;
		}finally{
			if(idb!=null){
				idb.release();
			}
		}
		return dbType;
	}
	
	/**
	 * Fills customDataSetClass, the dataset argument arrays and macroMap, then merges in the
	 * Base64-encoded JSON from commonQueryCondition. The dataset element is looked up in order:
	 * datasets/dataset, then dataset, then the realDataset text parsed as its own XML document.
	 * When none of these exists, the first part is skipped and those fields keep their values.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void parseCustomDataSet(Element root){
		Element datasetElement = null;
		if(root.getChild("datasets")!=null){
			datasetElement = root.getChild("datasets").getChild("dataset");
		}else if(root.getChild("dataset")!=null){
			datasetElement = root.getChild("dataset");
		}else if(root.getChild("realDataset")!=null){
			datasetElement = XMLUtils.string2Doc(root.getChildTextTrim("realDataset")).getRootElement();
		}
		if(datasetElement!=null){
			String className = "";
			// The custom_class child text takes precedence. The customDataSetClass attribute is
			// used only when that child is missing or blank, and the result is null if both are
			// absent.
			className = datasetElement.getChildTextTrim("custom_class");
			if(className==null||"".equals(className)){
				className = datasetElement.getAttributeValue("customDataSetClass");
			}
			this.customDataSetClass = className;
			
			String [] argNames = null;
			String [] argValues = null;
			Element parametersElement = datasetElement.getChild("parameters");
			if(parametersElement!=null){
				List<Element> parameterElementList = parametersElement.getChildren("parameter");
				argNames = new String[parameterElementList.size()];
				argValues = new String[parameterElementList.size()];
				for(int i=0;i<parameterElementList.size();i++){
					Element parameterElement = parameterElementList.get(i);
					argNames[i] = parameterElement.getTextTrim();
					// A leading @ marks the parameter in the XML and is dropped, e.g. "@startDate"
					// becomes "startDate"; only the first character is removed.
					if(argNames[i]!=null&&argNames[i].startsWith("@")){
						argNames[i] = argNames[i].substring(1, argNames[i].length());
					}
					
					argValues[i] = parameterElement.getAttributeValue("defaultValue");
				}
			}
			// Both arrays are assigned even when no parameters element exists, which sets them to
			// null.
			this.dataSetArgsName = argNames;
			this.dataSetArgsValue = argValues;
			
			//增加macro参数
			this.macroMap = new HashMap<String,String>();
			Element macrosElement = datasetElement.getChild("macros");
			if(macrosElement!=null){
				List<Element> macroElementList = macrosElement.getChildren("macro");
				for(Element macroElement:macroElementList){
					String macroName = macroElement.getText();
					String macroValue = macroElement.getAttributeValue("defaultValue");
					this.macroMap.put(macroName, macroValue);
				}
			}
		}
		JSONObject json = null;
		//判断是否存在common参数，如果存在需要加入参数中
		if(root.getChild("commonQueryCondition")!=null){
			try{
				// A decoding or JSON error is printed and leaves json null, so none of the merging
				// below happens.
				json = new JSONObject(Base64Util.Base64Decode(root.getChild("commonQueryCondition").getText()));
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
		//增加json对象
		if(json!=null){
			//增加macros属性
			if(this.macroMap==null){
				this.macroMap = new HashMap<String,String>();
			}
			
			try {
				// If the JSON has no macros array, the exception is printed and the parameter
				// merge below still runs. A single bad macro entry is skipped without stopping the
				// loop.
				JSONArray macros = json.getJSONArray("macros");
				for(int i=0;i<macros.length();i++){
					try {
						this.macroMap.put(macros.getJSONObject(i).getString("name"), macros.getJSONObject(i).getString("value"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			
			ParseCommqryResult pcr = new ParseCommqryResult();
			Hashtable paramsMap = pcr.getParamsTable(json);
			// Working copies are kept as lists so new names can be appended; a null array becomes
			// an empty list.
			List<String> an = new ArrayList<String>(Arrays.asList(this.dataSetArgsName==null?new String[0]:this.dataSetArgsName));
			List<String> av = new ArrayList<String>(Arrays.asList(this.dataSetArgsValue==null?new String[0]:this.dataSetArgsValue));
			//遍历参数，新参数追加，已有参数覆盖取值
			for(Iterator keys=paramsMap.keySet().iterator();keys.hasNext();){
		         Object key=keys.next();
		         if(!an.contains(key)){
		        	 an.add(key.toString());
		        	 Object value = paramsMap.get(key);
		        	 if(value!=null){
		        		 av.add(value.toString());
		        	 }else{
		        		 av.add(null);
		        	 }
		        	 
		         }else{
		        	 int index = an.indexOf(key);
		        	 Object value = paramsMap.get(key);
		        	 if(value!=null){
		        		 av.set(index, value.toString());
		        	 }else{
		        		 av.set(index, null);
		        	 }
		         }
		     }
			// Copies the lists back into arrays of one common length, keeping names and values
			// paired by index.
			String [] argNames = new String[an.size()];
			String [] argValues = new String[an.size()];
			for(int i=0;i<an.size();i++){
				argNames[i] = an.get(i);
				argValues[i] = av.get(i);
			}
			this.dataSetArgsName = argNames;
			this.dataSetArgsValue = argValues;
		}
	}
	
	
	/**
	 * Performs the same dataset lookup and class-name precedence as parseCustomDataSet but only
	 * returns the name. It returns an empty string when no dataset element is found and null when
	 * neither source names a class.
	 */
	protected String parseDataSetClass(Element root){
		Element datasetElement = null;
		if(root.getChild("datasets")!=null){
			datasetElement = root.getChild("datasets").getChild("dataset");
		}else if(root.getChild("dataset")!=null){
			datasetElement = root.getChild("dataset");
		}else if(root.getChild("realDataset")!=null){
			datasetElement = XMLUtils.string2Doc(root.getChildTextTrim("realDataset")).getRootElement();
		}
		String className = "";
		if(datasetElement!=null){
			className = datasetElement.getChildTextTrim("custom_class");
			if(className==null||"".equals(className)){
				className = datasetElement.getAttributeValue("customDataSetClass");
			}
		}
		return className;
	}
	
	public static String getParamExp(Element paramNode){
		String rlt = paramNode.getAttributeValue("paramExp");
		if(rlt==null||"".equals(rlt.trim())){
			rlt = paramNode.getTextTrim();
		}
		rlt = rlt.replace("@", "");
		return rlt;
	}
	
	/**
	 * Builds Param objects for the dataset's parameters and macros. Parameter values come from a
	 * Context that getContext fills through setContextParams, so defaults, session values and
	 * common-query values are already resolved. Parameters come first in the result, followed by
	 * macros.
	 */
	@SuppressWarnings("unchecked")
	protected ArrayList<Param> parseParams(Element root, HttpServletRequest request){
		ArrayList<Param> params = new ArrayList<Param>();
			Element dataset = null;
			Element datasetsNode = root.getChild("datasets");
			if(datasetsNode!=null){
				dataset = datasetsNode.getChild("dataset");
			}
			// Falls back to the root's own dataset child when datasets is missing or has no
			// dataset child; unlike parseCustomDataSet, this lookup does not consult realDataset.
			if(dataset == null){
				dataset = root.getChild("dataset");
			}
			
			Context ctx = null;
			try {
				// The dataset element, not the report root, is passed as root, so the datasource
				// attribute and the parameters are read from the dataset element.
				ctx = getContext(dataset, request);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			Element paramsNode = dataset.getChild("parameters");
			if(paramsNode!=null){
				List<Element> paramsList = paramsNode.getChildren("parameter");
				for(int f=0; f<paramsList.size(); f++){
					Element paramNode = paramsList.get(f);
					boolean isDsParam = true;
					// A missing isDsParam attribute counts as true. Boolean.parseBoolean turns any
					// value other than a case-insensitive "true" into false, and such parameters
					// are left out.
					if(paramNode.getAttributeValue("isDsParam")!=null){
						isDsParam = Boolean.parseBoolean(paramNode.getAttributeValue("isDsParam"));
					}
					if(isDsParam){
						Param param = new Param();
						String paramName = paramNode.getTextTrim().replace("@", "");
						// The type attribute must hold a byte-sized number; a missing or
						// non-numeric value makes parseByte throw NumberFormatException.
						byte type = Byte.parseByte(paramNode.getAttributeValue("type"));
						String paramMode = paramNode.getAttributeValue("paramMode");
						byte mode = 0;
						if(paramMode!=null){
							mode = Byte.parseByte(paramMode);
						}
						Object paramData = ctx.getParamValue(paramName);
						param.setType(type);
						param.setName(paramName);
						param.setValue(paramData);
						param.setExp(paramNode.getAttributeValue("paramExp"));
						param.setMode(mode);
						param.setOutputName(paramNode.getAttributeValue("outPutName"));
						params.add(param);
					}
				}
			}
			Element macrosNode = dataset.getChild("macros");
			if(macrosNode!=null){
				List<Element> macrosList = macrosNode.getChildren("macro");
				for(int f=0; f<macrosList.size(); f++){
					Element macroNode = macrosList.get(f);
					Param param = new Param();
					String paramName = macroNode.getTextTrim().replace("@", "");
					// Macros get the fixed type code 100 and take their value straight from
					// defaultValue rather than from the Context.
					byte type = Byte.parseByte("100");
					param.setType(type);
					param.setName(paramName);
					param.setValue(macroNode.getAttributeValue("defaultValue"));
					param.setExp("");
					params.add(param);
				}
			}
		return params;
	}
	
	/**
	 * Linear search over params that returns the first match by exact, case-sensitive name, or
	 * null when none matches.
	 */
	protected Param getParamByName(String name){
		for(Param param : this.params){
			if(param.getName().equals(name)){
				return param;
			}
		}
		return null;
	}
	
	/**
	 * Rebuilds params from the stored document with no request, so no session is attached and data
	 * sources come from getDataSources(null). It then overrides each value whose name appears in
	 * the given Context. The field is replaced, so earlier Param objects and any values set on
	 * them are dropped.
	 */
	public void setParamValue(Context ctx){
		params = this.parseParams(this.getDoc().getRootElement(), null);
		if(params!=null){
			for(Param param:params){
				Map ctxParams = ctx.getParamMap(true);
				if(ctxParams.containsKey(param.getName())){
					Object paramValue = ctx.getParamValue(param.getName());
					param.setValue(paramValue);
				}
			}
		}
	}
	
	/**
	 * Builds title-to-field entries from fieldTitleMap and field-to-exp entries from
	 * targetEntryMap, all in one map. A blank title falls back to the field name, e.g. field="amt"
	 * title="" maps "amt" to "amt". Both child elements must exist, and a repeated key keeps the
	 * later entry. Each entry's styleString is also recorded in fieldStyles under its field.
	 */
	protected Map<String,String> parseAliasFieldMap(Element root){
		Map<String,String> rlt = new HashMap<String, String> ();
		Element fieldTitleMap = root.getChild("fieldTitleMap");
		List<Element> fieldTitleEntryList = fieldTitleMap.getChildren();
		for(Element fieldTitleEntry:fieldTitleEntryList){
			String title = fieldTitleEntry.getAttributeValue("title");
			if(title==null||"".equals(title.trim())){
				title = fieldTitleEntry.getAttributeValue("field");
			}
			rlt.put(title, fieldTitleEntry.getAttributeValue("field"));
			fieldStyles.put(fieldTitleEntry.getAttributeValue("field"),fieldTitleEntry.getAttributeValue("styleString"));
		}
		Element targetEntryMap = root.getChild("targetEntryMap");
		List<Element> targetEntryList = targetEntryMap.getChildren();
		for(Element targetEntry:targetEntryList){
			rlt.put(targetEntry.getAttributeValue("field"), targetEntry.getAttributeValue("exp"));
			fieldStyles.put(targetEntry.getAttributeValue("field"),targetEntry.getAttributeValue("styleString"));
		}
		return rlt;
	}

	/**
	 * Inverse of parseAliasFieldMap: field to title for title entries and exp to field for target
	 * entries, with the same blank-title fallback. Unlike parseAliasFieldMap, it does not touch
	 * fieldStyles.
	 */
	protected Map<String,String> parseFieldAliasMap(Element root){
		Map<String,String> rlt = new HashMap<String, String> ();
		Element fieldTitleMap = root.getChild("fieldTitleMap");
		List<Element> fieldTitleEntryList = fieldTitleMap.getChildren();
		for(Element fieldTitleEntry:fieldTitleEntryList){
			String title = fieldTitleEntry.getAttributeValue("title");
			if(title==null||"".equals(title.trim())){
				title = fieldTitleEntry.getAttributeValue("field");
			}
			rlt.put(fieldTitleEntry.getAttributeValue("field"), title);
		}
		Element targetEntryMap = root.getChild("targetEntryMap");
		List<Element> targetEntryList = targetEntryMap.getChildren();
		for(Element targetEntry:targetEntryList){
			rlt.put(targetEntry.getAttributeValue("exp"), targetEntry.getAttributeValue("field"));
		}
		return rlt;
	}
	
	/**
	 * Attaches the request's session when a request is given. It then registers data sources
	 * before setting parameters, so parameter expressions are calculated in a Context that already
	 * has its data sources.
	 */
	protected Context getContext(Element root, HttpServletRequest request) throws Exception{
		Context ctx = new Context();
		if(request!=null){
			ctx.setHttpSession(request.getSession());
		}
		setDataSourceConfigs(root, request, ctx);
		setContextParams(root, request, ctx);
		return ctx;
	}

	/**
	 * Registers every data source that getDataSources returns for the request, except one whose
	 * name is literally "其他数据源". Each gets a copied DataSourceConfig and the data source itself as
	 * its connection factory, and the root's datasource attribute then becomes the default name.
	 * Any exception is printed and swallowed, so the Context can end up with only the sources
	 * registered before the failure and no default name.
	 */
	@SuppressWarnings("unchecked")
	private void setDataSourceConfigs(Element root,
			HttpServletRequest request, Context ctx) {
		DataSourceConfig dscc = null;
		IDBManager idb = null;
		DataSource dataSource = null;
		String dataSourceName = root.getAttributeValue("datasource");
		try{
			idb = DataManagerUtils.newDBManager();
			List <String> dataSourceNameList = idb.getDataSources(request);
			int dataSourceCount = dataSourceNameList.size();
			for(int i=0;i<dataSourceCount;i++){
				String tempDataSourceName = (String) dataSourceNameList.get(i);
				if(!"其他数据源".equals(tempDataSourceName)){
					dataSource = idb.getDataSource(tempDataSourceName);
					dscc = createDataSourceConfig(dataSource);
					ctx.setDataSourceConfig(tempDataSourceName, dscc);
					ctx.setConnectionFactory(tempDataSourceName, dataSource);
				}
			}
			ctx.setDefDataSourceName(dataSourceName);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			idb.release();
		}
		
	}

	/**
	 * Copies the DB type, both charsets and the two translation flags from the data source into a
	 * new engine config.
	 */
	private static DataSourceConfig createDataSourceConfig(DataSource dataSource){
		DataSourceConfig dscc = new DataSourceConfig();
		dscc.setDBType(dataSource.getDBType());
		dscc.setClientCharset(dataSource.getClientCharset());
		dscc.setDBCharset(dataSource.getDBCharset());
		dscc.setNeedTranContent(dataSource.getNeedTranContent());
		dscc.setNeedTranSentence(dataSource.getNeedTranSentence());
		return dscc;
	}

	/**
	 * 按参数类型分批把参数值设置到上下文中
	 */
	@SuppressWarnings("unchecked")
	private void setContextParams(Element root, HttpServletRequest request,
			Context ctx) throws Exception {
		//设置common传入参数
		if(root.getChild("parameters")!=null){
			// Pass 1: paramType 0 sets the typed default value and paramType 2 a session value
			// (see setTypedParamValue). Every parameter needs a numeric paramType, because
			// Byte.parseByte throws on a missing one.
			Element params = root.getChild("parameters");
			List<Element> paramsList = params.getChildren("parameter");
			for(int f=0; f<paramsList.size(); f++){
				Element param = paramsList.get(f);
				String defaultValue = param.getAttributeValue("defaultValue");
				String dataType = param.getAttributeValue("type");
				String paramType = param.getAttributeValue("paramType");
				String paramName = param.getText();
				String newParamName = paramName;
				if(paramName.indexOf("@")==0){
					newParamName = paramName.substring(1, paramName.length());
				}
				String paramValue = defaultValue;
				if(Byte.parseByte(paramType)==0||Byte.parseByte(paramType)==2){
					setTypedParamValue(request, ctx, dataType, paramType, newParamName, paramValue);
				}
			}
		}
		//设置common传入参数--end
		
		
		
		Element fastreportElement = this.getDoc().getRootElement();
		// Pass 2 sets common-query values, which overwrite any pass-1 value with the same name.
		// The commonQueryCondition branch is taken only when that node's text is longer than one
		// character.
		if(fastreportElement.getChild("commonQueryCondition")!=null&&fastreportElement.getChildText("commonQueryCondition").length()>1){
			
			String commonQueryCondition = Base64Util.Base64Decode(fastreportElement.getChild("commonQueryCondition").getText()); 
			JSONObject jo = new JSONObject(commonQueryCondition);
			if(jo!=null&&jo.has("args")&&!"".equals(jo.getString("args"))){
				String args = jo.getString("args");
				// args is split into name=value pairs on ; and =, e.g. "a=1;b=2;c" sets a="1",
				// b="2" and c="". Values are stored as plain strings without type conversion.
				String[] argArr = args.split(";");
				for(int i=0;i<argArr.length;i++){
					String[] arg = argArr[i].split("=");
					String argName = arg[0];
					String argValue = arg.length>1?arg[1]:"";
							ctx.setParamValue(argName, argValue);
				}
			}
		}else{
			// Otherwise the Base64 querys node is used, falling back to the plain-text commonJson
			// node when querys is missing or decodes to an empty string.
			String commonJson = null;
			//增加新的common查询节点
			Element commonJsonNode = fastreportElement.getChild("querys");
			if(commonJsonNode!=null){
				commonJson = Base64Util.Base64Decode(commonJsonNode.getText());
			}
			if(commonJson==null||"".equals(commonJson)){
				commonJsonNode = fastreportElement.getChild("commonJson");
				if(commonJsonNode!=null){
					commonJson = commonJsonNode.getText();
				}
			}
			if(commonJson!=null&&!"".equals(commonJson.trim())){
				
				JSONObject jsonObj = new JSONObject(commonJson);
				if(jsonObj.has("groups")){
					JSONArray groups = jsonObj.getJSONArray("groups");
					for(int i=0;i<groups.length();i++){
						JSONObject group = groups.getJSONObject(i);
						
						// Only the group whose name is exactly "参数" supplies values. Each filter's
						// editorArg is set under the filter name unless it is the string "null".
						if("参数".equals(group.getString("name"))){
							JSONArray filters = group.getJSONArray("filters");
							List<Filter> fl = new ArrayList<Filter>();
							for(int j=0;j<filters.length();j++){
								
								JSONObject filterjo = filters.getJSONObject(j);
								//如果editor参数为空则不传入参数值
								if(filterjo.getString("editorArg")!=null&&!"null".equals(filterjo.getString("editorArg"))){
									ctx.setParamValue(filterjo.getString("name"), filterjo.getString("editorArg"));
								}
								
							}
						}
					}
				}
			}
		}
		
		//设置非数据集参数
		if(root.getChild("parameters")!=null){
			// Pass 3 sets paramType 1 parameters marked isDsParam=false before the dataset ones in
			// pass 4, so when a dataset parameter's expression is calculated against ctx, these
			// values are already in it. A blank isDsParam counts as true here.
			Element params = root.getChild("parameters");
			List<Element> paramsList = params.getChildren("parameter");
			for(int f=0; f<paramsList.size(); f++){
				Element param = paramsList.get(f);
				String defaultValue = param.getAttributeValue("defaultValue");
				String dataType = param.getAttributeValue("type");
				String paramType = param.getAttributeValue("paramType");
				String paramName = param.getText();
				String newParamName = paramName;
				if(paramName.indexOf("@")==0){
					newParamName = paramName.substring(1, paramName.length());
				}
				//增加是否数据集参数
				boolean isDsParam = true;
				if(param.getAttributeValue("isDsParam")!=null&&!param.getAttributeValue("isDsParam").trim().equals("")){
					isDsParam = Boolean.parseBoolean(param.getAttributeValue("isDsParam"));
				}
				String paramValue = defaultValue;
				if(Byte.parseByte(paramType)==1 && !isDsParam){
					// Every @ is stripped before setTypedParamValue evaluates the value as an
					// expression.
					paramValue = paramValue.replace("@", "");
					setTypedParamValue(request, ctx, dataType, paramType, newParamName, paramValue);
				}
			}
		}
		//设置数据集参数
		if(root.getChild("parameters")!=null){
			// Pass 4 sets paramType 1 dataset parameters, so they are the last writers for their
			// names.
			Element params = root.getChild("parameters");
			List<Element> paramsList = params.getChildren("parameter");
			for(int f=0; f<paramsList.size(); f++){
				Element param = paramsList.get(f);
				String defaultValue = param.getAttributeValue("defaultValue");
				String dataType = param.getAttributeValue("type");
				String paramType = param.getAttributeValue("paramType");
				String paramName = param.getText();
				String newParamName = paramName;
				if(paramName.indexOf("@")==0){
					newParamName = paramName.substring(1, paramName.length());
				}
				//增加是否数据集参数
				boolean isDsParam = true;
				if(param.getAttributeValue("isDsParam")!=null&&!param.getAttributeValue("isDsParam").trim().equals("")){
					isDsParam = Boolean.parseBoolean(param.getAttributeValue("isDsParam"));
				}
				String paramValue = defaultValue;
				if(Byte.parseByte(paramType)==1 && isDsParam){
					paramValue = paramValue.replace("@", "");
					setTypedParamValue(request, ctx, dataType, paramType, newParamName, paramValue);
				}
			}
		}
		
	}

	/**
	 * Chooses the value by paramType. Type 0 converts the default with Types.getProperData for the
	 * dataType byte. Type 2 reads the session attribute of the same name when a request exists and
	 * otherwise converts the default. Any other type is first evaluated by evaluateMacro and then
	 * converted. dataType must parse as a byte in every branch that converts.
	 */
	private void setTypedParamValue(HttpServletRequest request, Context ctx,
			String dataType, String paramType, String newParamName,
			String paramValue) throws Exception {
		if(Byte.parseByte(paramType)==0){
			ctx.setParamValue(newParamName, Types.getProperData(Byte.parseByte(dataType), paramValue));
		}else if(Byte.parseByte(paramType)==2){
			//有request时从session中取值，否则按数据类型转换默认值
			if (request!=null) {
                ctx.setParamValue(newParamName, request.getSession().getAttribute(newParamName));
                
            }else {
                ctx.setParamValue(newParamName, Types.getProperData(Byte.parseByte(dataType),paramValue));
            }
			
		}else{
			paramValue = evaluateMacro( ctx,  paramValue);
			ctx.setParamValue(newParamName, Types.getProperData(Byte.valueOf(dataType),paramValue));
		}
	}

	/**
	 * Calculates macroValue as an engine expression in ctx and returns the unwrapped result as a
	 * string. A calculation error is printed and, like a null result, yields null, which the
	 * caller then passes to Types.getProperData.
	 */
	private String evaluateMacro(Context ctx, String macroValue) {
		//当为宏类型时需要进行值替换
		Expression expression = new Expression(ctx, macroValue);
		Object result1 = null;
		try {
		    result1 = Variant2.getValue(expression.calculate(ctx, false),false,false);
		} catch (Exception e) {
		    e.printStackTrace();
		}
		if (result1!=null) {
			macroValue = result1.toString();
		}else {
			macroValue = null;
		}
		return macroValue;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getFoot() {
		return foot;
	}

	public void setFoot(String foot) {
		this.foot = foot;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public String getRowHeight() {
		return rowHeight;
	}

	public void setRowHeight(String rowHeight) {
		this.rowHeight = rowHeight;
	}

	public String getColWidth() {
		return colWidth;
	}

	public void setColWidth(String colWidth) {
		this.colWidth = colWidth;
	}

	public Object getPageConfig() {
		return pageConfig;
	}

	/**
	 * Accepts only a PrintSetup although the field is typed Object, so getPageConfig callers must
	 * cast.
	 */
	public void setPageConfig(PrintSetup pageConfig) {
		this.pageConfig = pageConfig;
	}

	public String getMainDatasetName() {
		return mainDatasetName;
	}

	public void setMainDatasetName(String mainDatasetName) {
		this.mainDatasetName = mainDatasetName;
	}

	public String getDatasetType() {
		return datasetType;
	}

	public void setDatasetType(String datasetType) {
		this.datasetType = datasetType;
	}

	public String getMainDataSourceName() {
		return mainDataSourceName;
	}

	public void setMainDataSourceName(String mainDataSourceName) {
		this.mainDataSourceName = mainDataSourceName;
	}

	public String getSortPriorityStr() {
		return sortPriorityStr;
	}

	public void setSortPriorityStr(String sortPriorityStr) {
		this.sortPriorityStr = sortPriorityStr;
	}

	public String getDbType() {
		return dbType;
	}

	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	public Map<String, String> getDataTypeMap() {
		return dataTypeMap;
	}

	public void setDataTypeMap(Map<String, String> dataTypeMap) {
		this.dataTypeMap = dataTypeMap;
	}

	/**
	 * Returns the live list. setParamValue replaces it with a new list, so a reference obtained
	 * here stops reflecting later values.
	 */
	public ArrayList<Param> getParams() {
		return params;
	}

	public void setParams(ArrayList<Param> params) {
		this.params = params;
	}

	public Map<String, String> getAliasFieldMap() {
		return aliasFieldMap;
	}

	public void setAliasFieldMap(Map<String, String> aliasFieldMap) {
		this.aliasFieldMap = aliasFieldMap;
	}

	public Map<String, String> getFieldAliasMap() {
		return fieldAliasMap;
	}

	public void setFieldAliasMap(Map<String, String> fieldAliasMap) {
		this.fieldAliasMap = fieldAliasMap;
	}

	public Map<String, String> getDispFieldMap() {
		return dispFieldMap;
	}

	public void setDispFieldMap(Map<String, String> dispFieldMap) {
		this.dispFieldMap = dispFieldMap;
	}

	public Map<String, String> getFieldDispMap() {
		return fieldDispMap;
	}

	public void setFieldDispMap(Map<String, String> fieldDispMap) {
		this.fieldDispMap = fieldDispMap;
	}

	public Map<String, String> getDispFormatMap() {
		return dispFormatMap;
	}

	public void setDispFormatMap(Map<String, String> dispFormatMap) {
		this.dispFormatMap = dispFormatMap;
	}

	public Map<String, String> getHrefMap() {
		return hrefMap;
	}

	public void setHrefMap(Map<String, String> hrefMap) {
		this.hrefMap = hrefMap;
	}

	public Map<Integer, JSONObject> getAlarmMap() {
		return alarmMap;
	}

	public void setAlarmMap(Map<Integer, JSONObject> alarmMap) {
		this.alarmMap = alarmMap;
	}

	/**
	 * Null until initQueryConfig runs or a list is set.
	 */
	public List<String> getGroups() {
		return groups;
	}

	public void setGroups(List<String> groups) {
		this.groups = groups;
	}

	public List<String> getConditions() {
		return conditions;
	}

	public void setConditions(List<String> conditions) {
		this.conditions = conditions;
	}

	public Map<String, String> getOrders() {
		return orders;
	}

	public void setOrders(Map<String, String> orders) {
		this.orders = orders;
	}

	public int getBegin() {
		return begin;
	}

	public void setBegin(int begin) {
		this.begin = begin;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public Map<String, String> getSelects() {
		return selects;
	}

	public void setSelects(Map<String, String> selects) {
		this.selects = selects;
	}

	public int getMaxRowCount() {
		return maxRowCount;
	}

	public void setMaxRowCount(int maxRowCount) {
		this.maxRowCount = maxRowCount;
	}

	public int getMaxColCount() {
		return maxColCount;
	}

	public void setMaxColCount(int maxColCount) {
		this.maxColCount = maxColCount;
	}

	public String getMD5() {
		return MD5;
	}

	/**
	 * init sets the digest from doc; this setter changes only the digest, not doc.
	 */
	public void setMD5(String mD5) {
		MD5 = mD5;
	}

	public Map<String, String> getStatMap() {
		return statMap;
	}

	public void setStatMap(Map<String, String> statMap) {
		this.statMap = statMap;
	}

	public Map<String, String> getOrderMap() {
		return orderMap;
	}

	public void setOrderMap(Map<String, String> orderMap) {
		this.orderMap = orderMap;
	}

	public Map<String, String> getHrefExpMap() {
		return hrefExpMap;
	}

	public void setHrefExpMap(Map<String, String> hrefExpMap) {
		this.hrefExpMap = hrefExpMap;
	}

	public Map<String, String> getDispExpMap() {
		return dispExpMap;
	}

	public void setDispExpMap(Map<String, String> dispExpMap) {
		this.dispExpMap = dispExpMap;
	}

	public Map<String, String> getHrefTargetMap() {
		return hrefTargetMap;
	}

	public void setHrefTargetMap(Map<String, String> hrefTargetMap) {
		this.hrefTargetMap = hrefTargetMap;
	}

	public String getCustomDataSetClass() {
		return customDataSetClass;
	}

	public void setCustomDataSetClass(String customDataSetClass) {
		this.customDataSetClass = customDataSetClass;
	}

	public List<Filter> getFilterList() {
		return filterList;
	}

	public void setFilterList(List<Filter> filterList) {
		this.filterList = filterList;
	}

	public String[] getDataSetArgsName() {
		return dataSetArgsName;
	}

	public void setDataSetArgsName(String[] dataSetArgsName) {
		this.dataSetArgsName = dataSetArgsName;
	}

	public String[] getDataSetArgsValue() {
		return dataSetArgsValue;
	}

	public void setDataSetArgsValue(String[] dataSetArgsValue) {
		this.dataSetArgsValue = dataSetArgsValue;
	}

	public Map<String, String> getMacroMap() {
		return macroMap;
	}

	public void setMacroMap(Map<String, String> macroMap) {
		this.macroMap = macroMap;
	}

	public Map<String, Map<String, String>> getStatFormatMap() {
		return statFormatMap;
	}

	public void setStatFormatMap(Map<String, Map<String, String>> statFormatMap) {
		this.statFormatMap = statFormatMap;
	}

	public Document getDoc() {
		return doc;
	}

	public void setDoc(Document doc) {
		this.doc = doc;
	}

	public ReportCacheDataManager getCacheDataManager() {
		return cacheDataManager;
	}

	public void setCacheDataManager(ReportCacheDataManager cacheDataManager) {
		this.cacheDataManager = cacheDataManager;
	}
	
	
	public Map<String, String> getNewFieldStyles() {
		return newFieldStyles;
	}

	public void setNewFieldStyles(Map<String, String> newFieldStyles) {
		this.newFieldStyles = newFieldStyles;
	}

	
	
}
