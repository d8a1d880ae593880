package com.ixrotor.common.schema;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registered parameter presets, in memory, by id.
 */
public class SchemaPool {

	private static final Map<String, SchemaDefine> schemas = new ConcurrentHashMap<String, SchemaDefine>();

	/** Registers the preset and returns its new id. */
	public static String putSchema(SchemaDefine schema) {
		String id = UUID.randomUUID().toString().replace("-", "");
		schemas.put(id, schema);
		return id;
	}

	/** The preset registered under id, or null. */
	public static SchemaDefine getSchema(String id) {
		return id == null ? null : schemas.get(id);
	}
}
