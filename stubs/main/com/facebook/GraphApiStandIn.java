// In-memory replacement for the Facebook Graph API calls the app makes: it holds app requests;
// GET {user}/apprequests lists those sent to the user, DELETE {request id} removes one. A test or
// a run adds a request with addAppRequest, as another player would. While it is set unreachable,
// a call gets no response body, as a request that fails for want of a network does.
package com.facebook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class GraphApiStandIn {
	private static final Map<String, JSONObject> sRequests = new LinkedHashMap<String, JSONObject>();
	private static int sNextId = 1;
	private static boolean sReachable = true;

	private GraphApiStandIn() {
	}

	/** Sends an app request of app appId from user fromId to user toId; returns its id. */
	public static synchronized String addAppRequest(String appId, String fromId, String toId, String toName, String data) {
		String id = (sNextId++) + "_" + toId;
		try {
			sRequests.put(id, new JSONObject().put("id", id)
					.put("application", new JSONObject().put("id", appId))
					.put("from", new JSONObject().put("id", fromId))
					.put("to", new JSONObject().put("id", toId).put("name", toName))
					.put("data", data));
		} catch (JSONException ex) {
			throw new IllegalStateException(ex);
		}
		return id;
	}

	public static synchronized void setReachable(boolean reachable) {
		sReachable = reachable;
	}

	static synchronized String call(AccessToken token, String graphPath, s method) {
		if (!sReachable) {
			return null;
		}
		String[] path = graphPath.replaceFirst("^/", "").split("/");
		if (path[0].equals("me")) {
			path[0] = token.i();
		}
		try {
			if (method == s.GET && path.length == 2 && path[1].equals("apprequests")) {
				JSONArray list = new JSONArray();
				for (JSONObject request : sRequests.values()) {
					if (path[0].equals(request.getJSONObject("to").getString("id"))) {
						list.put(request);
					}
				}
				return new JSONObject().put("data", list).toString();
			}
			if (method == s.DELETE && path.length == 1 && sRequests.remove(path[0]) != null) {
				return new JSONObject().put("success", true).toString();
			}
			return new JSONObject().put("error", new JSONObject().put("type", "GraphMethodException").put("code", 100)
					.put("message", "Unsupported " + method + " request for " + graphPath)).toString();
		} catch (JSONException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
