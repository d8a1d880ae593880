package com.ixrotor.console.model;

import com.fendavik.config.utils.GezConfigUtil;
import com.ixrotor.schedule.utils.PathUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * A named group of settings managed from the console, kept in the file
 * /mis2/vrsr/config/&lt;name&gt;.xml under the web root:
 * &lt;configs&gt;&lt;config&gt;&lt;name&gt;K&lt;/name&gt;&lt;value&gt;V&lt;/value&gt;&lt;/config&gt;...&lt;/configs&gt;.
 */
public class ConfigModel {

	private final String name;

	private Map<String, String> configs = new HashMap<String, String>();

	ConfigModel(String name) {
		this.name = name;
	}

	/**
	 * Reads the settings from the file again. A missing file means no settings.
	 */
	public synchronized void load() {
		Map<String, String> map = new HashMap<String, String>();
		File file = new File(PathUtils.getAppPhyPath() + "/mis2/vrsr/config/" + name + ".xml");
		if (file.isFile()) {
			List cfgs = GezConfigUtil.loadXMLConfig(file.getPath()).getRootElement().getChildren("config");
			for (Object o : cfgs) {
				Element cfg = (Element) o;
				map.put(cfg.getChildText("name"), cfg.getChildText("value"));
			}
		}
		configs = map;
	}

	/**
	 * The settings read by the last load, name to value.
	 */
	public synchronized Map<String, String> getConfigs() {
		return new HashMap<String, String>(configs);
	}
}
