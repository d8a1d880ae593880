package com.ixrotor.eds.params;

import com.runqian.mis2.access.UserInfo;
import com.runqian.mis2.util.DBAccess;
import com.runqian.report4.usermodel.Context;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * The platform's parameter expressions.
 * A parameter value may name a platform parameter as @{type.method}:
 * user.userId, user.orgs, user.roles (from the session) and sys.date, sys.time (now).
 * initContext puts each of them into a context as the param "type.method", so that an
 * expression calculated on that context reads @{type.method} as that param.
 */
public class ParamUtils {

	/** The platform parameters: type, method. */
	private static final String[][] PLATFORM_PARAMS = { { "user", "userId" }, { "user", "orgs" },
			{ "user", "roles" }, { "sys", "date" }, { "sys", "time" } };

	/**
	 * Puts the platform parameters that have a value into ctx (a new context when null) and returns it.
	 * @param level every caller passes 0: all platform parameters
	 */
	public static Context initContext(int level, Context ctx) {
		if (ctx == null) {
			ctx = new Context();
		}
		for (int i = 0; i < PLATFORM_PARAMS.length; i++) {
			Object value = calcParam(PLATFORM_PARAMS[i][0], PLATFORM_PARAMS[i][1], ctx);
			if (value != null) {
				ctx.setParamValue(PLATFORM_PARAMS[i][0] + "." + PLATFORM_PARAMS[i][1], value);
			}
		}
		return ctx;
	}

	/**
	 * Value of the platform parameter @{type.method}, read from the session of ctx; null when unknown or not set.
	 */
	public static Object calcParam(String type, String method, Context ctx) {
		if ("sys".equals(type)) {
			if ("date".equals(method)) {
				return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			}
			if ("time".equals(method)) {
				return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			}
			return null;
		}
		HttpSession session = ctx == null ? null : ctx.getHttpSession();
		if (!"user".equals(type) || session == null) {
			return null;
		}
		if ("userId".equals(method)) {
			Object ui = session.getAttribute("sys_UserInfo");
			if (ui instanceof UserInfo) {
				return ((UserInfo) ui).getUserId();
			}
			Object userId = session.getAttribute("userId");
			return userId == null ? null : userId.toString();
		}
		if ("orgs".equals(method)) {
			return join(session.getAttribute("sys_Orgs"));
		}
		if ("roles".equals(method)) {
			return join(session.getAttribute("sys_Roles"));
		}
		return null;
	}

	/**
	 * Puts the parameters that the platform keeps for a resource (t_res.SYS_BACK2 of resId: a JSON
	 * object, or "name:value,name:value") into ctx (a new context when null) and returns it.
	 */
	public static Context getReportContext(String resId, Context ctx) throws SQLException {
		if (ctx == null) {
			ctx = new Context();
		}
		int id;
		try {
			id = Integer.parseInt(resId.trim());
		} catch (Exception e) {
			return ctx;
		}
		String text = null;
		DBAccess dba = new DBAccess();
		try {
			List<Object> args = new ArrayList<Object>();
			args.add(Integer.valueOf(id));
			ResultSet rs = dba.executeQuery("select SYS_BACK2 from t_res where RES_ID=?", args);
			if (rs.next()) {
				text = rs.getString(1);
			}
		} finally {
			dba.close();
		}
		if (text == null || text.trim().length() == 0) {
			return ctx;
		}
		text = text.trim();
		if (text.startsWith("{")) {
			try {
				JSONObject json = new JSONObject(text);
				for (Iterator it = json.keys(); it.hasNext();) {
					String key = (String) it.next();
					ctx.setParamValue(key, json.getString(key));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			String[] pairs = text.split(",");
			for (int i = 0; i < pairs.length; i++) {
				String[] nv = pairs[i].split(":", 2);
				if (nv[0].trim().length() > 0) {
					ctx.setParamValue(nv[0].trim(), nv.length > 1 ? nv[1] : "");
				}
			}
		}
		return ctx;
	}

	/**
	 * Element 0: exp itself, the text to calculate; then the name ("type.method") of each
	 * platform parameter it names as @{type.method}, in order.
	 */
	public static List<Object> getAllParams(String exp) {
		List<Object> list = new ArrayList<Object>();
		list.add(exp);
		if (exp == null) {
			return list;
		}
		int start;
		int seek = 0;
		while ((start = exp.indexOf("@{", seek)) >= 0) {
			int end = exp.indexOf('}', start + 2);
			if (end < 0) {
				break;
			}
			list.add(exp.substring(start + 2, end));
			seek = end + 1;
		}
		return list;
	}

	/** "1,2,3" from the int[] of the session, or null. */
	private static String join(Object ids) {
		if (!(ids instanceof int[])) {
			return null;
		}
		int[] a = (int[]) ids;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(a[i]);
		}
		return sb.toString();
	}
}
