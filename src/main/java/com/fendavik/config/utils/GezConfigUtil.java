package com.fendavik.config.utils;

import java.io.File;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;

/**
 * Reads the platform's XML configuration files.
 */
public class GezConfigUtil {

	/**
	 * Parses the XML file at the given path. A missing or malformed file throws an
	 * IllegalStateException naming the path.
	 */
	public static Document loadXMLConfig(String filePath) {
		try {
			return new SAXBuilder().build(new File(filePath));
		} catch (Exception e) {
			throw new IllegalStateException("cannot read XML config " + filePath + ": " + e.getMessage(), e);
		}
	}
}
