/*
 * Decodes the Base64 text of the root's commonQueryCondition child once, in the constructor, and
 * readCommonQuery returns that cached string. saveCommonQuery neither reads nor changes the
 * document and returns a fixed success JSON.
 */
package com.ixrotor.show.service.pivot;

import com.ixrotor.common.util.Base64Util;
import com.ixrotor.show.service.ACommonQueryOper;

import org.jdom.Document;

public class PivotCommonQueryOper extends ACommonQueryOper{
    private Document doc;

    private String commonQuery;

    public PivotCommonQueryOper(Document doc) {
        this.doc = doc;
        decodeCommonQuery();
    }
    /**
     * 功    能：读取动态配置文件中原有的通用查询配置信息
     * @return ：String  解码后的通用查询配置信息
     */
    public String readCommonQuery(){
        return commonQuery;
    }

    /**
     * 功    能：保存动态配置文件中原有的通用查询配置信息
     * @return ：String  固定返回 {"result":"success"}
     */
    public String saveCommonQuery(){
        String result = "{\"result\":\"success\"}";
        return result;
    }

    /**
     * 解码配置文件中的commonQueryCondition
     */
    private void decodeCommonQuery(){
        // JDOM's getChild returns null when the child is absent, so the document must contain
        // commonQueryCondition or construction fails with a NullPointerException.
        String tempResult = doc.getRootElement().getChild("commonQueryCondition").getText();
        commonQuery = Base64Util.Base64Decode(tempResult);
    }
}
