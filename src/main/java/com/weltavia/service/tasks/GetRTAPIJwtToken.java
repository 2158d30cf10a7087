/*
 * Issues an HS256-signed JSON Web Token for the real-time API. executeCommand calls
 * genrateJWTToken and answers SUCCESS with the compact token string, or the preset FAIL with
 * message Unknown when the token is null. The token carries the current user's unique id and
 * session id, the current zone URL and the device id as one JSON string claim. It also carries a
 * fixed issuer, subject and audience, plus issue and expiry times in seconds.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.servermodel.AppUser;
import com.weltavia.servermodel.Zone;
import com.weltavia.service.Configuration;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetRTAPIJwtToken extends BaseTask {

	@Override
	protected ExecutionResult<String> executeCommand(TaskParam param) throws Exception {
		param.getData();
		ExecutionResult<String> result = new ExecutionResult<String>();
		result.setStatus(ExecutionStatus.FAIL);
		result.setMessage("Unknown");
		String jwtToken = genrateJWTToken();
		// A null token means signing threw, so the preset FAIL result goes back without data.
		if (jwtToken == null) {
			return result;
		}
		result.setStatus(ExecutionStatus.SUCCESS);
		result.setData(jwtToken);
		return result;
	}
	
	/**
	 * Builds the claims and signs them with the editor RTC secret key as UTF-8 bytes. It returns
	 * null when signing fails.
	 */
	private String genrateJWTToken() {
		Zone currentZone = Configuration.getCurrentZoneData();

		JSONObject json = new JSONObject();
		// A failed put is printed and not rethrown, so the token is still built with whatever
		// userInfo fields were added.
		try {
			json.put("loginId", AppUser.getCurrentUser().getUniqueId());
			json.put("sessionId", AppUser.getCurrentUser().getSessionId());
			json.put("zoneUrl", currentZone.getUrl());
			json.put("deviceId", Configuration.getCurrentDeviceId());
		} catch (JSONException | IOException e) {
			e.printStackTrace();
		}

		// Both times arrive in milliseconds. The integer division below truncates them, so
		// 1700000000999 ms becomes 1700000000 s.
		long exp = IQUtils.getExperationDateTime(1,0).getTime();
		long iat = IQUtils.getCurrentUTCLong();

		// convert to seconds
		exp /= 1000;
		iat /= 1000;
		// LinkedHashMap keeps the claims in insertion order.
		Map<String, Object> claims = new LinkedHashMap<String, Object>();
		// userInfo is stored as a serialized JSON string, not as a nested object.
		claims.put("userInfo", json.toString());
		claims.put("iss", "smartapp");
		claims.put("sub", "session");
		claims.put("aud", "rtapi");
		claims.put("exp", exp);
		claims.put("iat", iat);

		String jwtToken = null;
		String secretKey = Configuration.getEditorRTCSecretKey();
		try {
			// Any exception, including a null secret key, is printed and leaves jwtToken null.
			jwtToken = Jwts.builder()
			  .setClaims(claims).signWith(SignatureAlgorithm.HS256, secretKey.getBytes("UTF-8")).compact();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jwtToken;
	}

}
