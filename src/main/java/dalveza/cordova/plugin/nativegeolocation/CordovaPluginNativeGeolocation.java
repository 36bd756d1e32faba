/*
 * Cordova plugin that returns one latitude/longitude pair to JavaScript, from either Google Play
 * services' last known location or a one-shot Baidu location request. execute stores the callback
 * in a single shared field, then dispatches on the action name. Both paths first check coarse and
 * fine location permission. If either is missing, they request both with a code naming the
 * provider. onRequestPermissionResult then reruns that provider, or reports code -1 if any
 * permission is denied. Each result is staged in geopositionResponse or positionErrorResponse,
 * then serialized by callbackOnSucess or callbackOnError.
 */
package dalveza.cordova.plugin.nativegeolocation;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dalveza.cordova.plugin.nativegeolocation.dto.CoordinatesResponse;
import dalveza.cordova.plugin.nativegeolocation.dto.GeopositionResponse;
import dalveza.cordova.plugin.nativegeolocation.dto.PositionErrorResponse;

public class CordovaPluginNativeGeolocation extends CordovaPlugin {

	/**
	 * These are the only two actions execute accepts; any other action name makes execute return
	 * false.
	 */
	private static final String FUNCTION_NAME_GET_CURRENT_POSITION_GOOGLE = "getCurrentPosition";
	private static final String FUNCTION_NAME_GET_CURRENT_POSITION_BAIDU = "getCurrentPositionByBaiduMap";
	/**
	 * The request code tells onRequestPermissionResult which provider to resume after the
	 * permission dialog.
	 */
	private static final int PERMISSION_REQUEST_CODE_BAIDU = 2;
	private static final int PERMISSION_REQUEST_CODE_GOOGLE = 1;
	private String[] permissions = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION };
	private LocationClient mLocationClient = null;
	private MyBDLocationListener myBDLocationListener;
	/**
	 * Overwritten on every execute, so overlapping requests are all answered through the most
	 * recent callback.
	 */
	private CallbackContext myCallbackContext = null;
	private PositionErrorResponse positionErrorResponse;
	private GeopositionResponse geopositionResponse;


	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		myCallbackContext = callbackContext;
		if (action.equals(FUNCTION_NAME_GET_CURRENT_POSITION_GOOGLE)) {
			// The availability check and the Google request run on the UI thread; any result other
			// than SUCCESS is reported as code -2.
			cordova.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GoogleApiAvailability gps = GoogleApiAvailability.getInstance();
					if (gps.isGooglePlayServicesAvailable(cordova.getActivity().getApplicationContext()) == ConnectionResult.SUCCESS) {
						getCurrentPositionByGoogle();
					} else {
						positionErrorResponse = new PositionErrorResponse();
						positionErrorResponse.setMessage("GOOGLE_API_NOT_AVAILABILITY");
						positionErrorResponse.setCode(-2);
						callbackOnError();
					}
				}
			});
			return true;
		}
		// The Baidu path runs on the calling thread; an exception is only printed, and JavaScript
		// gets no result for that call.
		if (action.equals(FUNCTION_NAME_GET_CURRENT_POSITION_BAIDU)) {
			//启动定位
			try {
				getCurrentPositionByBaidu();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}

	private void getCurrentPositionByGoogle() {
		if (hasPermisssion()) {
			FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(cordova.getActivity());
			// getLastLocation can succeed with a null location, which is mapped to code -1.
			// Listeners bound to the activity are removed when it stops.
			fusedLocationClient.getLastLocation().addOnSuccessListener(cordova.getActivity(), new OnSuccessListener<Location>() {
				@Override
				public void onSuccess(Location location) {
					if (location != null) {
						geopositionResponse = new GeopositionResponse();
						CoordinatesResponse coordinatesResponse = new CoordinatesResponse();
						coordinatesResponse.setLatitude(location.getLatitude());
						coordinatesResponse.setLongitude(location.getLongitude());
						geopositionResponse.setCoords(coordinatesResponse);
						callbackOnSucess();
					} else {
						positionErrorResponse = new PositionErrorResponse();
						positionErrorResponse.setMessage("location is null");
						positionErrorResponse.setCode(-1);
						callbackOnError();
					}
				}
			}).addOnFailureListener(cordova.getActivity(), new OnFailureListener() {
				@Override
				public void onFailure(Exception e) {
					positionErrorResponse = new PositionErrorResponse();
					positionErrorResponse.setMessage(e.getMessage());
					positionErrorResponse.setCode(-1);
					callbackOnError();
				}
			});
		} else {
			requestPermissions(PERMISSION_REQUEST_CODE_GOOGLE);
		}

	}

	/**
	 * Serializes positionErrorResponse, which every caller sets just before calling.
	 */
	private void callbackOnError() {
		JSONObject errorResponse = new JSONObject();
		try {
			errorResponse.put("code", positionErrorResponse.getCode());
			errorResponse.put("message", positionErrorResponse.getMessage());
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		myCallbackContext.error(errorResponse);
	}

	/**
	 * Builds {coords:{latitude, longitude}, timestamp}; if a put fails it is only printed, and the
	 * partial object is still sent as success.
	 */
	private void callbackOnSucess() {
		JSONObject successResponse = new JSONObject();
		JSONObject coords = new JSONObject();
		try {
			coords.put("latitude", geopositionResponse.getCoords().getLatitude());
			coords.put("longitude", geopositionResponse.getCoords().getLongitude());
			successResponse.put("coords", coords);
			successResponse.put("timestamp", geopositionResponse.getTimestamp());
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		myCallbackContext.success(successResponse);
	}

	private void getCurrentPositionByBaidu() throws Exception {
		if (hasPermisssion()) {

			LocationClient.setAgreePrivacy(true);

			//定位服务的客户端
			//声明LocationClient类
			if(myBDLocationListener==null) {
				myBDLocationListener = new MyBDLocationListener();
			}
			// A new client is built only when none exists or the last one has stopped. A request
			// made while one is running starts nothing new; it is answered by the running request
			// through the shared callback field.
			if (mLocationClient == null || !mLocationClient.isStarted()) {
				mLocationClient = new LocationClient(cordova.getActivity());
				//注册监听函数
				mLocationClient.registerLocationListener(myBDLocationListener);
				//配置定位SDK各配置参数
				LocationClientOption option = new LocationClientOption();
				option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式为高精度
				option.setCoorType("bd09ll");//设置返回的定位结果坐标系
				// Scan span 0 requests a single fix; the listener also stops the client after the
				// first report.
				option.setScanSpan(0);//设置发起定位请求的间隔
				option.setOpenGps(true); //使用gps
				option.setLocationNotify(true);
				option.setIgnoreKillProcess(true);
				option.SetIgnoreCacheException(false);
				// 5 * 60 * 1000 = 300000 ms, five minutes.
				option.setWifiCacheTimeOut(5*60*1000); //设置网络定位时Wifi列表的有效期
				option.setEnableSimulateGps(false);
				option.setNeedNewVersionRgc(false);
				mLocationClient.setLocOption(option);
				//开始定位
				mLocationClient.start();
			}
		} else {
			requestPermissions(PERMISSION_REQUEST_CODE_BAIDU);
		}
	}


	//重写回调接口
	public class MyBDLocationListener extends BDAbstractLocationListener {
		@Override
		public void onReceiveLocation(BDLocation bdReports) {
			// When the location type is neither success value, it becomes the code sent to
			// JavaScript, with the SDK's description as the message.
			int errorCode = bdReports.getLocType();
			boolean isSuccess = false;
			// 61 GPS定位结果, 161 网络定位结果
			if (errorCode == 61 || errorCode == 161) {
				isSuccess = true;
			}
			// Stopping here makes the client count as not started, so the next Baidu request
			// builds a fresh one.
			mLocationClient.stop();
			if (isSuccess) {
				//获得定位到的经纬度
				geopositionResponse = new GeopositionResponse();
				CoordinatesResponse coordinatesResponse = new CoordinatesResponse();
				coordinatesResponse.setLongitude(bdReports.getLongitude());
				coordinatesResponse.setLatitude(bdReports.getLatitude());
				geopositionResponse.setCoords(coordinatesResponse);
				callbackOnSucess();
			} else {
				positionErrorResponse = new PositionErrorResponse();
				positionErrorResponse.setCode(errorCode);
				positionErrorResponse.setMessage(bdReports.getLocTypeDescription());
				callbackOnError();
			}
		}
	}

	/***
	 * 判断当前插件是否获得了相关权限,插件启动功能时需要开启相关权限
	 */
	@Override
	public boolean hasPermisssion() {
		// Both coarse and fine are required; if one is missing, the caller requests both.
		for (String p : permissions) {
			if (!PermissionHelper.hasPermission(this, p)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void requestPermissions(int requestCode) {
		//申请定位权限
		PermissionHelper.requestPermissions(this, requestCode, permissions);
	}

	@Override
	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
		// With no stored callback the result is ignored. One denial ends the request with code -1.
		// Otherwise the provider matching requestCode runs again, and it rechecks permission. The
		// permissions parameter hides the field of the same name.
		if (myCallbackContext != null) {
			for (int r : grantResults) {
				if (r == PackageManager.PERMISSION_DENIED) {
					positionErrorResponse = new PositionErrorResponse();
					positionErrorResponse.setMessage("Permission Denied!");
					positionErrorResponse.setCode(-1);
					callbackOnError();
					return;
				}
			}
			if (PERMISSION_REQUEST_CODE_BAIDU == requestCode) {
				try {
					getCurrentPositionByBaidu();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (PERMISSION_REQUEST_CODE_GOOGLE == requestCode) {
				getCurrentPositionByGoogle();
			}
		}
	}
}
