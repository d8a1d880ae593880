/*
 * Keeps one JavaScript grouping string per user and report in a single XML file under the
 * application's physical path, keyed by a configId attribute formed as userId-raqInfo.
 * addGroupInfo is the write path: it creates the file if it is absent, asks hasGroupInfo whether
 * the key exists, then calls updateGroupInfo or insertGroupInfo. Every operation reloads the file
 * through GezConfigUtil, and every write ends in saveDocument, which rewrites the whole file.
 * findGroupInfo is the read path and returns an empty string when the file or the key is absent.
 */
package com.ixrotor.showReport.custom;

import com.fendavik.config.utils.GezConfigUtil;
import com.ixrotor.schedule.utils.PathUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * @desc 报表JS分组操作类
 */
public class CustomJsGroupUtil {

    /**
     * 生成分组配置文件
     */
    public static void createSaveFile() {
        // The root element has no children, so the first insert finds no gconfig and takes the
        // insert branch.
        String initStr = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><groupconfig></groupconfig>";
        String debugFilePath = PathUtils.getAppPhyPath() + "/mis2/vrsr/customer/customJsGroup.xml";
        File debugFile = new File(debugFilePath);
        if (!debugFile.getParentFile().exists()) {
            debugFile.getParentFile().mkdirs();
        }
        FileWriter fw = null;
        try {
            // createNewFile does nothing if the file already exists, and the writer is opened in
            // append mode, so calling this on an existing file adds a second declaration and root
            // after its content.
            debugFile.createNewFile();
            fw =  new FileWriter(debugFile, true);
            BufferedWriter bw = new BufferedWriter(fw);
            bw.append(initStr);
            bw.flush();
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // bw.close already closes fw, so this second close only matters when an exception was
            // thrown before bw.close ran.
            if(fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    
    /**
     * 增加js分组信息，已存在则更新
     * @param userId
     * @param raqInfo
     * @param groupJsStr
     */
    public static void addGroupInfo(String userId, String raqInfo, String groupJsStr) {
        String filePath = PathUtils.getAppPhyPath() + "/mis2/vrsr/customer/customJsGroup.xml";
        File debugFile = new File(filePath);
        // Both hasGroupInfo and the insert load the document without their own existence check, so
        // the file must exist before either runs.
        if (!debugFile.exists()) {
            createSaveFile();
        }
        
        if (hasGroupInfo(userId, raqInfo)) {
            updateGroupInfo(userId, raqInfo, groupJsStr);
        } else {
            insertGroupInfo(userId, raqInfo, groupJsStr);
        }
    }
    
    /**
     * 添加配置信息
     * @param userId
     * @param raqInfo
     * @param groupJsStr
     */
    private static void insertGroupInfo(String userId, String raqInfo, String groupJsStr) {
        String filePath = PathUtils.getAppPhyPath() + "/mis2/vrsr/customer/customJsGroup.xml";
        Document doc = GezConfigUtil.loadXMLConfig(filePath);
        Element root = doc.getRootElement();
        // For example, userId "u1" and raqInfo "sales.raq" give "u1-sales.raq". Different pairs
        // can give the same id: "a-b" with "c" and "a" with "b-c" both give "a-b-c".
        String configId = userId + "-" + raqInfo;
        Element ele = new Element("gconfig");
        ele.setAttribute("configId", configId);
        // The JS is stored as the element's text rather than as parsed markup, so XMLOutputter
        // escapes characters such as < and & when saving.
        ele.addContent(groupJsStr);
        root.addContent(ele);
        saveDocument(doc);
    }
    
    /**
     * 更新指定分组配置
     */
    public static void updateGroupInfo(String userId, String raqInfo, String groupJsStr) {
        String filePath = PathUtils.getAppPhyPath() + "/mis2/vrsr/customer/customJsGroup.xml";
        String configId = userId + "-" + raqInfo;
        Document doc = GezConfigUtil.loadXMLConfig(filePath);
        Element root = doc.getRootElement();
        // This lookup only checks that at least one gconfig exists; the loop below then scans
        // every root child by its attribute.
        Element configs = root.getChild("gconfig");
        if (configs != null) {
            List<Element> configList = root.getChildren();
            for (Element gConfig : configList) {
                String cId = gConfig.getAttributeValue("configId");
                if (cId.equals(configId)) {
                    // Clearing the content first stops old text or nodes from surviving next to
                    // the new text. Every element with a matching id is overwritten, not just the
                    // first.
                    gConfig.removeContent();
                    gConfig.setText(groupJsStr);
                }
            }
        }
        // The file is rewritten even when no id matched.
        saveDocument(doc);
    }
    
    /**
     * 保存到文件
     * @param doc
     */
    private static void saveDocument(Document doc) {
        XMLOutputter out = new XMLOutputter();
        String filePath = PathUtils.getAppPhyPath() + "/mis2/vrsr/customer/customJsGroup.xml";
        FileOutputStream fos = null;
        try {
            // FileOutputStream truncates the file, so the serialized document fully replaces the
            // old content. Errors are only printed, so callers cannot tell when a save failed.
            fos = new FileOutputStream(filePath);
            out.output(doc, fos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * 查找指定分组配置
     * @param userId
     * @param raqInfo
     * @return 分组信息，未找到时返回空串
     */
    public static String findGroupInfo(String userId, String raqInfo) {
        String filePath = PathUtils.getAppPhyPath() + "/mis2/vrsr/customer/customJsGroup.xml";
        String groupInfo = "";
        File debugFile = new File(filePath);
        if (debugFile.exists()) {
            String configId = userId + "-" + raqInfo;
            Document doc = GezConfigUtil.loadXMLConfig(filePath);
            Element root = doc.getRootElement();
            List<Element> configList = root.getChildren();
            for (Element gConfig : configList) {
                String cId = gConfig.getAttributeValue("configId");
                // The loop does not stop at a match, so when ids repeat, the text of the last
                // matching element is returned.
                if (cId.equals(configId)) {
                    groupInfo = gConfig.getText();
                }
            }
        }
        return groupInfo;
    }

    /**
     * 查看指定分组配置
     * @return 是否有该配置
     */
    private static boolean hasGroupInfo(String userId, String raqInfo) {
        boolean b = false;
        String filePath = PathUtils.getAppPhyPath() + "/mis2/vrsr/customer/customJsGroup.xml";
        
        String configId = userId + "-" + raqInfo;
        String groupInfo = "";
        Document doc = GezConfigUtil.loadXMLConfig(filePath);
        Element root = doc.getRootElement();
        // With no gconfig children the method returns false without scanning; any match sets the
        // flag, and later elements cannot reset it.
        Element configs = root.getChild("gconfig");
        if (configs != null) {
            List<Element> configList = root.getChildren();
            for (Element gConfig : configList) {
                String cId = gConfig.getAttributeValue("configId");
                if (cId.equals(configId)) {
                    b = true;
                }
            }
        }
        return b;
    }
    
}
