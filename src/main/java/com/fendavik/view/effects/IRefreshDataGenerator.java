package com.fendavik.view.effects;

import com.fendavik.exception.FendavikException;

import java.util.Map;

import org.json.JSONObject;

/**
 * Source of the fresh data of report cells with a refreshing effect (ViewReportServlet action
 * 41). An implementation has a public no-arg constructor.
 */
public interface IRefreshDataGenerator {

	/**
	 * The fresh data. params holds the request's parameters (reportName in Base64, cacheId,
	 * vrCacheId, ...), "request" (the HttpServletRequest) and, for the cell effects, "cells": a
	 * JSONObject from cell id to that cell's refresh settings. The answer maps each cell id to
	 * its data.
	 */
	JSONObject generate(Map<String, Object> params) throws FendavikException;
}
