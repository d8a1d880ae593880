/*
 * Acts as a custom graph renderer that hands work to a chart class named in the cell's graph
 * properties. setEnv must run first: it takes the class name from the text before the first ';' of
 * the custom parameter, loads it through the custom charts class loader, creates an instance and
 * passes the environment on. draw and getCustomHtml then forward to that instance. draw falls back
 * to a bundled placeholder image, and getCustomHtml returns null when there is no instance.
 */
package com.fendavik.view.graph;

import com.fendavik.config.utils.GezClassUtil;
import com.runqian.report4.model.ReportDefine;
import com.runqian.report4.model.engine.ExtCellSet;
import com.runqian.report4.model.engine.ExtNormalCell;
import com.runqian.report4.model.expression.graph.ExtGraphProperty;
import com.runqian.report4.model.expression.graph.ICustomGraphHtml;
import com.runqian.report4.usermodel.Context;
import com.ixrotor.common.log.GEZLoggerManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

import javax.imageio.ImageIO;

public class CommonCustomGraphHtml implements ICustomGraphHtml {

	private static final String LOG_TAG = "COMMON_CUSTOM_GRAPH";
	
	/**
	 * Set only by setEnv; a failed load leaves whatever instance an earlier call stored.
	 */
	private ICustomGraphHtml delegate = null;
	
	public CommonCustomGraphHtml() {
	}
	
	public void setEnv(com.runqian.report4.usermodel.Context ctx,
			ExtCellSet ecs) {
		GEZLoggerManager.log(LOG_TAG, GEZLoggerManager.LOGLEVEL_DEBUG, "setEnv...");
		
		ExtNormalCell current = (ExtNormalCell)ecs.getCurrent();
		ExtGraphProperty prop = current.getGraphProperty();
		String viewClass = prop.getCustomParam();
		// "pkg.MyChart;x=1" gives "pkg.MyChart"; an empty parameter stays empty, so loading it
		// fails inside the try.
		if (!"".equals(viewClass)) {
			String[] temp = viewClass.split(";");
			viewClass = temp[0];
		}
		try {
			// 获得当前线程对应的classLoader
			URL url = Thread.currentThread().getContextClassLoader().getResource("/");
			// 根据classLoader获得应用对应的位置
			url = new File(url.getFile()).getParentFile().getParentFile().toURL();
			// 获得 自定义 图表的ClassLoader
			URLClassLoader classLoader = (URLClassLoader)GezClassUtil.getClassLoader("mis2/custom/charts/classes");
			// Any load, cast or instantiation error is caught below, so setEnv never throws for a
			// bad class name.
			delegate = (ICustomGraphHtml)classLoader.loadClass(viewClass).newInstance();
		}catch (Exception e) {
			e.printStackTrace();
		}
		if(delegate != null){
			delegate.setEnv(ctx, ecs);
		}
	}

	public BufferedImage draw(ExtGraphProperty gp, StringBuffer message, int width, int height) {
		GEZLoggerManager.log(LOG_TAG, GEZLoggerManager.LOGLEVEL_DEBUG, "draw...");
		
		BufferedImage img = null;
		if(delegate != null){
			img = delegate.draw(gp, message, width, height);
		}
		// The placeholder is used both when no instance exists and when the instance returns null.
		if(img == null){
			try {
				// The image is read from the report library's own class loader; an IOException
				// leaves img null.
				img = ImageIO.read(ReportDefine.class.getClassLoader().getResourceAsStream("com/runqian/report4/ide/resources/graph_custom.gif"));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return img;
	}

	public String getCustomHtml() {
		GEZLoggerManager.log(LOG_TAG, GEZLoggerManager.LOGLEVEL_DEBUG, "getCustomHtml...");
		
		String html = null;
		if(delegate != null){
			html = delegate.getCustomHtml();
		}
		return html;
	}

}
