/*
 * Exposes each user-related server operation as a method that packs its arguments into form
 * parameters along with strMethod, the operation name. Every method sends POST to the relative
 * address "", so all of them hit API_SERVER itself, and only strMethod names the operation. The
 * listener type picks the BaseAPI overload: a BaseActivity goes to the fixed-timeout request, a
 * BaseFragmentActivity to requestForFragmentActivity, and a BaseFragment to the cancelable-dialog
 * request. Results come back asynchronously through the listener's refresh, tagged with the
 * caller's requestCode. Timeouts passed here are applied to the shared client and persist for
 * later calls.
 */
package com.solleno.ihotku.api;

import com.solleno.ihotku.common.BaseActivity;
import com.solleno.ihotku.common.BaseFragment;
import com.solleno.ihotku.common.BaseFragmentActivity;
import com.loopj.android.http.RequestParams;

/**
 * 用户相关的api
 */
public class UserAPI extends BaseAPI {
	public void login(String data, String token, final BaseActivity listener, final int requestCode) {
		RequestParams params = new RequestParams();
		params.put("Data", data);
		params.put("strMethod", "Login");
		// This overload sets 45000 ms only when it creates the client. If StatDataMonth ran
		// earlier, the shared client still holds 4500 ms, and login waits at most that long.
		request("", params, "POST", true, listener, requestCode);
	}

	public void updateUser(String Para, String Data, String ImgByte, final BaseActivity listener, final int requestCode) {
		RequestParams params = new RequestParams();
		params.put("Para", Para);
		params.put("Data", Data);
		params.put("ImgByte", ImgByte);
		// The image travels as a string form field next to Data, both under fixed keys that the
		// server reads.
		params.put("strMethod", "UpdateUser");
		request("", params, "POST", true, listener, requestCode);
	}

	public void addUser(String ImgByte, String Data, String token, final BaseActivity listener, final int requestCode) {
		RequestParams params = new RequestParams();
		// AddUser and FindPass send the token as strToken. CheckUserName and ModiPassWord send no
		// token.
		params.put("strToken", token);
		params.put("Data", Data);
		params.put("ImgByte", ImgByte);
		params.put("strMethod", "AddUser");
		request("", params, HTTPMETHOD_POST, true, listener, requestCode);
	}

	public void findPass(String Data, String token, final BaseActivity listener, final int requestCode) {
		RequestParams params = new RequestParams();
		params.put("strToken", token);
		params.put("Data", Data);
		params.put("strMethod", "FindPass");
		request("", params, HTTPMETHOD_POST, true, listener, requestCode);
	}

	/**
	 * 检查用户名
	 * 
	 * @param data
	 * @param listener
	 * @param requestCode
	 */
	public void CheckUserName(String data, final BaseActivity listener, final int requestCode) {
		RequestParams params = new RequestParams();
		params.put("Data", data);
		params.put("strMethod", "CheckUserName");
		request("", params, "POST", true, listener, requestCode);
	}

	/**
	 * 修改密码
	 * 
	 * @param Data
	 */
	public void ModiPassWord(String Data, final BaseActivity listener, final int requestCode) {
		RequestParams params = new RequestParams();
		params.put("Data", Data);
		params.put("strMethod", "ModiPassWord");
		request("", params, "POST", true, listener, requestCode);
	}

	/**
	 * @param MobileID
	 * @param MobileVer
	 * @param listener
	 * @param requestCode
	 */
	public void AppDL(String MobileID, String MobileVer, final BaseActivity listener, final int requestCode) {
		RequestParams params = new RequestParams();
		params.put("MobileID", MobileID);
		params.put("MobileVer", MobileVer);
		params.put("strMethod", "AppDL");
		// The device identifier and version go as separate fields rather than inside Data.
		request("", params, "POST", true, listener, requestCode);
	}

	/**
	 * @param Data
	 * @param token
	 */
	public void UpdateHard(String Data, String token, final BaseActivity listener, final int requestCode) {
		RequestParams params = new RequestParams();
		params.put("Data", Data);
		params.put("strToken", token);
		params.put("strMethod", "UpdateHard");
		request("", params, "POST", true, listener, requestCode);
	}

	/**
	 * @param Data
	 * @param token
	 */
	public void UpdatePlayType(String Data, String token, final BaseFragment listener, final int requestCode) {
		RequestParams params = new RequestParams();
		params.put("Data", Data);
		params.put("strToken", token);
		params.put("strMethod", "UpdatePlayType");
		// showDealing is false, so no dialog appears and the cancelable true has no effect. The
		// 10000 ms timeout replaces the shared client's timeout from here on.
		request("", params, "POST", false, listener, requestCode, 10000, true);
	}

	/**
	 * 得到月统计数据
	 * 
	 * @param Data
	 */
	public void StatDataMonth(String Data, final BaseFragmentActivity listener, final int requestCode) {
		RequestParams params = new RequestParams();
		params.put("Data", Data);
		params.put("strMethod", "StatDataMonth");
		// A 4500 ms timeout, whereas StatDataDay passes 45000. Whichever of these runs last sets
		// the timeout for later BaseActivity requests.
		requestForFragmentActivity("", params, "POST", true, listener, requestCode, 4500);
	}

	/**
	 * 得到周统计数据
	 * 
	 * @param Data
	 */
	public void StatDataWeek(String Data, final BaseFragmentActivity listener, final int requestCode) {
		RequestParams params = new RequestParams();
		params.put("Data", Data);
		params.put("strMethod", "StatDataWeek");
		requestForFragmentActivity("", params, "POST", true, listener, requestCode, 4500);
	}

	/**
	 * 得到当天统计数据
	 * 
	 * @param Data
	 */
	public void StatDataDay(String Data, final BaseFragmentActivity listener, final int requestCode) {
		RequestParams params = new RequestParams();
		params.put("Data", Data);
		params.put("strMethod", "StatDataDay");
		requestForFragmentActivity("", params, "POST", true, listener, requestCode, 45000);
	}

	/**
	 * 得到APP版本
	 * 
	 * @param Data
	 * @param listener
	 * @param requestCode
	 */
	public void GetAPPVer(String Data, final BaseActivity listener, final int requestCode) {
		RequestParams params = new RequestParams();
		params.put("Data", Data);
		params.put("strMethod", "GetAPPVer");
		// GetAPPVer and CTPlay pass showDealing false, so these requests run without a loading
		// dialog.
		request("", params, "POST", false, listener, requestCode);
	}

	public void CTPlay(String Data, final BaseActivity listener, final int requestCode) {
		RequestParams params = new RequestParams();
		params.put("Data", Data);
		params.put("strMethod", "CTPlay");
		request("", params, "POST", false, listener, requestCode);
	}

	/**
	 * 获取最后的记录
	 * 
	 * @param Data
	 * @param listener
	 * @param requestCode
	 */
	public void GetLastLog(String Data, final BaseFragmentActivity listener, final int requestCode) {
		RequestParams params = new RequestParams();
		params.put("Data", Data);
		params.put("strMethod", "GetLastLog");
		// Same strMethod as the BaseActivity version below. The compiler picks the overload from
		// the listener's static type, and this one also sets a 45000 ms timeout on the shared
		// client.
		requestForFragmentActivity("", params, "POST", false, listener, requestCode, 45000);
	}

	/**
	 * 获取最后的记录
	 * 
	 * @param Data
	 * @param listener
	 * @param requestCode
	 */
	public void GetLastLog(String Data, final BaseActivity listener, final int requestCode) {
		RequestParams params = new RequestParams();
		params.put("Data", Data);
		params.put("strMethod", "GetLastLog");
		// Leaves the shared client's timeout as it is unless this call creates the client.
		request("", params, "POST", false, listener, requestCode);
	}

	/**
	 * 添加记录
	 * 
	 * @param Data
	 * @param listener
	 * @param requestCode
	 */
	public void ADDLog(String Data, String token, final BaseActivity listener, final int requestCode) {
		RequestParams params = new RequestParams();
		params.put("Data", Data);
		params.put("strToken", token);
		params.put("strMethod", "ADDLog");
		request("", params, "POST", true, listener, requestCode);
	}

	/**
	 * 获取最后播放的记录
	 * 
	 * @param Data
	 * @param listener
	 * @param requestCode
	 */
	public void GetMyLastPlay(String Data, final BaseFragment listener, final int requestCode, final boolean showDealing) {
		RequestParams params = new RequestParams();
		params.put("Data", Data);
		params.put("strMethod", "GetMyLastPlay");
		// The caller decides whether a dialog is shown. If one is, the user can dismiss it because
		// cancelable is true.
		request("", params, "POST", showDealing, listener, requestCode, 45000, true);
	}

	/**
	 * 创建播放
	 * 
	 * @param Data
	 * @param listener
	 * @param requestCode
	 */
	public void CreatPlay(String Data, String token, final BaseActivity listener, final int requestCode) {
		RequestParams params = new RequestParams();
		params.put("Data", Data);
		params.put("strMethod", "CreatPlay");
		params.put("strToken", token);
		request("", params, "POST", true, listener, requestCode);
	}

	/**
	 * 获得疫苗计划
	 * 
	 * @param data
	 * @param token
	 * @param listener
	 * @param requestCode
	 */
	public void GetYiMiaoPlan(String data, String token, final BaseFragment listener, final int requestCode, final boolean showDealing) {
		RequestParams params = new RequestParams();
		params.put("Data", data);
		// The server operation name is GetVaccine, which differs from the Java method name.
		params.put("strMethod", "GetVaccine");
		params.put("strToken", token);
		request("", params, "POST", showDealing, listener, requestCode, 45000, true);
	}

	/**
	 * 更新疫苗计划
	 * 
	 * @param data
	 * @param token
	 * @param listener
	 * @param requestCode
	 */
	public void UpdateYiMiaoPlan(String data, String token, final BaseFragment listener, final int requestCode, boolean dealing) {
		RequestParams params = new RequestParams();
		params.put("Data", data);
		params.put("strMethod", "UpdateVaccine");
		params.put("strToken", token);
		// 45001 is positive, so it is applied as is rather than replaced by the 45000 fallback.
		request("", params, "POST", dealing, listener, requestCode, 45001, true);
	}
}
