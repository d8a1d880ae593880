/*
 * Fills a report Context with parameter and macro values and builds new Contexts from existing
 * ones. putStaticParams and putStaticMacros walk the metadata's entries of type 0 and choose each
 * value, with page-supplied values first, then values already in the context, then metadata
 * defaults. clone creates a fresh Context and hands over, by name, the source's parameters,
 * macros, data source configs, connection factories, connections and, when asked, data sets.
 */
package com.ixrotor.view;

import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSourceConfig;
import com.runqian.report4.usermodel.IConnectionFactory;
import com.runqian.report4.usermodel.Macro;
import com.runqian.report4.usermodel.MacroMetaData;
import com.runqian.report4.usermodel.Param;
import com.runqian.report4.usermodel.ParamMetaData;
import com.runqian.report4.usermodel.Types;

import java.sql.Connection;
import java.util.Map;

/**
 * Context辅助类
 */
public class ContextHelper {

  //填入参数值
  public static void putStaticParams(Context context, ParamMetaData paramMeta, Map params){
    // A null context or metadata makes this a no-op.
    if(context == null || paramMeta == null) return;

    for(int i=0;i<paramMeta.getParamCount();i++){
      Param param = paramMeta.getParam(i);
      // Empty metadata values are set to null on the Param itself, so the metadata object is
      // changed as well.
      if(param.getValue() == null || "".equals(param.getValue())) param.setValue(null);

      if(param.getParamType() == 0){
        String paramName = param.getParamName();
        Object paramValue = param.getValue();
        // A non-null value already in the context replaces the metadata default.
        if(context.getAllParamMap().containsKey(paramName)) {
          //如果传入的参数值为Null，则保持原参数值不变
          if(context.getParamValue(paramName)!=null){
            paramValue = context.getParamValue(paramName);
          }
        }
        // A page-supplied key wins even when its value is null, because containsKey is checked
        // rather than the value.
        if(params!=null && params.containsKey(paramName)) //页面传入了该参数时使用页面传入的值
          paramValue = params.get(paramName);

        // 转换为真正的类型;若失败，则保存原始值
        try {
          // The cast fails for non-String values. The exception is swallowed, so those values, and
          // text that will not convert, are kept as they are.
          paramValue = Types.getProperData(param.getDataType(), (String) paramValue);
        }
        catch (Exception ignore) {
        }

        // 把''传过来的数据，转成Null
        if ("".equals(paramValue)) {
          paramValue = null;
        }

        context.setParamValue(paramName, paramValue);
      }
    }
  }

  //填入宏值
  public static void putStaticMacros(Context context, MacroMetaData macroMeta, Map params){
    // A null context or macro metadata makes this a no-op.
    if(context == null || macroMeta == null) return;

    for (int i = 0; i < macroMeta.getMacroCount(); i++) {
      Macro macro = macroMeta.getMacro(i);

      if (macro.getType() == 0) {
        // A missing or null page value falls back to the context's macro value, then to the
        // metadata default. The page value must be a String or the cast throws.
        String macroName = macro.getMacroName(),macroValue=(params==null?null:(String)params.get(macroName));
        if(macroValue==null) macroValue = context.getMacroValue(macroName);
        if(macroValue==null) macroValue = macro.getMacroValue();
        context.setMacroValue(macroName,macroValue);
      }
    }
  }

  //拷贝Context
  public static Context clone(Context src, boolean cloneDataSet) {
    // A null source gives null instead of a new Context.
    if(src == null) return null;
    Context ctx = new Context();
    ctx.setParamMap(src.getAllParamMap());
    Map macroMap = src.getMacroMap(true);
    for(Object key : macroMap.keySet()){
      String name = (String)key;
      String value = (String)macroMap.get(key);
      ctx.setMacroValue(name, value);
    }
    Map dbCfgMap = src.getDBConfigMap(true);
    for(Object key : dbCfgMap.keySet()){
      String name = (String)key;
      DataSourceConfig dsCfg = (DataSourceConfig)dbCfgMap.get(key);
      ctx.setDataSourceConfig(name, dsCfg);
    }
    Map connFacMap = src.getConnectionFactoryMap(true);
    for(Object key : connFacMap.keySet()){
      String name = (String)key;
      IConnectionFactory cf = (IConnectionFactory)connFacMap.get(key);
      ctx.setConnectionFactory(name, cf);
    }
    Map connMap = src.getConnectionMap(true);
    for(Object key : connMap.keySet()){
      String name = (String)key;
      Connection conn = (Connection)connMap.get(key);
      ctx.setConnection(name, conn);
    }
    // Data sets are handed over only when cloneDataSet is true. Otherwise the new Context starts
    // with none.
    if (cloneDataSet) {
      Map datasetMap = src.getDataSetMap(true);
      for(Object key : datasetMap.keySet()){
        String name = (String)key;
        DataSet ds = (DataSet)datasetMap.get(key);
        ctx.setDataSet(name, ds);
      }
    }
    return ctx;
  }

  /**
   * Same as clone(src, true), so data sets are included.
   */
  public static Context clone(Context src) {
    return clone(src,true);
  }
}
