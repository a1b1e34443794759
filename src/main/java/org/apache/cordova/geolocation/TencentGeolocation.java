package org.apache.cordova.geolocation;

import android.Manifest;
import android.util.Log;

import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.tencent.map.geolocation.TencentLocationUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class translates native Geolocation requests into Cordova API calls.
 * Geolocation requests can be made for both the high accuracy (high power, e.g., GPS) and low accuracy (low power, e.g., cell network) "providers".
 */
public class TencentGeolocation extends CordovaPlugin implements TencentLocationListener {

    private static final String LOG_TAG = "TencentGeolocation";

    private TencentLocation tLocation = null;
    private TencentLocationManager locationManager = null;
    private TencentLocationRequest request = null;

    /**
     * 权限列表
     */
    String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    // 查询级别
    private static final String REQUEST_LEVEL = "requestLevel";
    // 位置更新时间间隔
    private static final String INTERVAL = "interval";
    // 是否允许使用缓存
    private static final String ALLOWCACHE = "allowCache";
    // 是否允许获取手机方向
    private static final String ALLOWDIRECTION = "allowDirection";
    // 定位超时时间
    private static final String TIMEOUT = "timeout";
    // 定位类型，根据定位的准确超、效率抉择
    private static final String LOCATION_MODE = "locationMode";
    // 定位精度
    private static final String ACCURACY = "accuracy";

    /**
     * Overwritten by every execute call, so a pending request reports to whichever call came last.
     */
    private CallbackContext callbackContext;
    private JSONArray mArgs;

    /**
     * These options are kept in fields, so an option left out of a call keeps the value from the
     * previous call, not the default.
     */
    private int requestLevel = 0;
    private long interval = 1000L;
    private boolean allowCache = false;
    private boolean allowDirection = false;
    /**
     * Milliseconds before the timer ends the request; it is never passed to the location request
     * itself.
     */
    private long timeout = 30000L;
    private Timer timer;
    private enum LocationMode {
        BATTERY_SAVING,    // 低功耗
        DEVICE_SENSORS,    // 仅设备
        HIGHT_ACCURACY     // 高精度
    }
    /**
     * Not sent to the SDK; it only decides whether a coarse fix is held back in onLocationChanged.
     */
    private LocationMode locationMode = LocationMode.BATTERY_SAVING;
    /**
     * Latest fix of the current request; the timer sends it as a success when no final result was
     * delivered in time.
     */
    private JSONObject objResult;
    /**
     * Set once a final result or error has been sent; both the SDK callback and the timer check it
     * so that a request gets only one reply, and a watch none after its error.
     */
    private volatile Boolean isEndLocation = false;
    private boolean isWatch = false;
    /**
     * Last status per provider name, never cleared, so it carries over from one request to the
     * next.
     */
    private JSONObject objLocationStatus = new JSONObject();
    /**
     * Maps option names to SDK request levels; filled in the constructor.
     */
    private JSONObject objRequestLevel = new JSONObject();

    /**
    * Executes the request and returns PluginResult.
    *
    * @param action        The action to execute.
    * @param args          JSONArry of arguments for the plugin.
    * @param callbackContext CallbackContext for the plugin.
    * @return True if the action was valid, false otherwise.
    */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        this.mArgs = args;
        if (action.equals("getTencentCurrentPosition")) {
            try {
                if (hasPermisssion()) {
                    isWatch = false;
                    startTencentRequestLocationUpdates(args);
                } else {
                    // Request code 0 is shared by both position actions, and the permission
                    // callback starts updates with the saved args.
                    PermissionHelper.requestPermissions(this, 0, permissions);
                }
            } catch (Exception e) {
                this.callbackContext.error("Exception occurred: ".concat(e.getMessage()));
                return false;
            }
            return true;
        } else if (action.equals("watchTencentPosition")) {
            try {
                if (hasPermisssion()) {
                    isWatch = true;
                    startTencentRequestLocationUpdates(args);
                } else {
                    PermissionHelper.requestPermissions(this, 0, permissions);
                }
            } catch (Exception e) {
                this.callbackContext.error("Exception occurred: ".concat(e.getMessage()));
                return false;
            }
            return true;
        } else if (action.equals("clearTencentWatch")) {
            try {
                if (hasPermisssion()) {
                    // Null until updates have been started once.
                    if (locationManager != null) {
                        locationManager.removeUpdates(this);
                        // Else a watch without a fix yet would send its timeout to this call.
                        timer.cancel();
                    }
                    this.callbackContext.success();
                } else {
                    // Request code 1: the permission callback starts no updates for a clear.
                    PermissionHelper.requestPermissions(this, 1, permissions);
                }
            } catch (Exception e) {
                this.callbackContext.error("Exception occurred: ".concat(e.getMessage()));
                return false;
            }
            return true;
        } else {
            // Returning false tells Cordova the action is unknown.
            return false;
        }
    }

    /**
     * 检查权限
     */
    public boolean hasPermisssion() {
        // Both coarse and fine location must be granted.
        for (String p : permissions) {
            if (!PermissionHelper.hasPermission(this, p)) {
                return false;
            }
        }
        return true;
    }


    public TencentGeolocation() {
        try {
            // Only these four names can be selected; a name not listed makes the lookup in
            // startTencentRequestLocationUpdates throw.
            objRequestLevel.put("REQUEST_LEVEL_GEO", 0);
            objRequestLevel.put("REQUEST_LEVEL_NAME", 1);
            objRequestLevel.put("REQUEST_LEVEL_ADMIN_AREA", 3);
            objRequestLevel.put("REQUEST_LEVEL_POI", 4);
        } catch (JSONException ex) {
            Log.d(LOG_TAG, "This should never happen");
        }
    }


    /**
     * 定位请求回调接口
     * @param location 定位结果
     * @param error 错误码，成功为0
     * @param reason 错误消息 See {@link TencentLocation#ERROR_OK}
     */
    public void onLocationChanged (TencentLocation location, int error, String reason) {
        synchronized (isEndLocation) {
            if (isEndLocation) {
                return;
            }
            JSONObject json = new JSONObject();
            if (error == 0) {
                try {
                    JSONObject obJson = new JSONObject();
                            // 纬度
                    obJson.put("latitude", location.getLatitude());
                            // 经度
                    obJson.put("longitude", location.getLongitude());
                            // 海拔
                    obJson.put("altitude", location.getAltitude());
                            // 精度
                    obJson.put("accuracy", (int)location.getAccuracy());
                            // 模糊地址描述
                    obJson.put("name", location.getName());
                            // 精确地址描述
                    obJson.put("address", location.getAddress());
                            // 国家
                    obJson.put("nation", location.getNation());
                            // 省份
                    obJson.put("province", location.getProvince());
                            // 城市
                    obJson.put("city", location.getCity());
                            // 区县
                    obJson.put("district", location.getDistrict());
                            // 街道
                    obJson.put("street", location.getStreet());
                            // 乡镇
                    obJson.put("town", location.getTown());
                            // 村
                    obJson.put("village", location.getVillage());
                            // 获取城市编码
                    obJson.put("cityCode", location.getCityCode());
                            // 获取区域编码
                    obJson.put("areaStat", location.getAreaStat());
                            // 门牌号
                    obJson.put("streetNo", location.getStreetNo());
                            // 手机朝向角度
                    obJson.put("direction", location.getDirection());
                            // 坐标类型
                    obJson.put("coordinateType", location.getCoordinateType());
                            // 获取 GPS 信号强度
                    obJson.put("gpsRssi", location.getGPSRssi());
                            // 获取室内楼层名称
                    obJson.put("indoorBuildingFloor", location.getIndoorBuildingFloor());
                            // 获取当前移动速度 (m/s)
                    obJson.put("speed", location.getSpeed());
                            //  获取位置提供者
                    obJson.put("provider", location.getProvider());
                            // 返回附近的 POI 列表
                    obJson.put("poiList", location.getPoiList());
                            // 判断此次定位是否使用了卫星.
                    obJson.put("isFromGps", TencentLocationUtils.isFromGps(location));
                            // 判断此次定位是否使用了网络
                    obJson.put("isFromNetwork", TencentLocationUtils.isFromNetwork(location));

                    json.put("coords", obJson);
                    json.put("status", objLocationStatus);
                    json.put("code", error);
                    json.put("message", reason);
                    // Saved before the accuracy check so that a held-back fix can still be sent by
                    // the timer.
                    objResult = json;
                    // 高精度模式下，GPS 可用但结果不是来自卫星且精度不足时，继续等待
                    if (locationMode == LocationMode.HIGHT_ACCURACY) {
                        // Example: accuracy 350 m, "gps" status 1, fix not from satellite; this
                        // returns without cancelling the timer or setting the flag, so a later
                        // update or the timeout decides. If no "gps" status has arrived yet,
                        // getInt throws, the exception is caught, and the fix is sent.
                        if (location.getAccuracy() > 200f && objLocationStatus.getInt("gps") == 1 && !TencentLocationUtils.isFromGps(location)) {
                            return;
                        }
                    }
                } catch (JSONException ex) {
                    Log.d(LOG_TAG, "This should never happen");
                }
                    // 取消定时器
                timer.cancel();
                    // 退出定位SDK
                if (!isWatch) {
                    // In watch mode updates stay registered here; the error branch below removes
                    // them in either mode.
                    locationManager.removeUpdates(TencentGeolocation.this);
                }
                    // 返回定位结果
                // A watch keeps its callback for the fixes that follow.
                PluginResult result = new PluginResult(PluginResult.Status.OK, json);
                result.setKeepCallback(isWatch);
                this.callbackContext.sendPluginResult(result);
            } else {
                try {
                    json.put("code", error);
                    json.put("message", reason);
                    json.put("status", objLocationStatus);
                } catch (JSONException ex) {
                    Log.d(LOG_TAG, "This should never happen");
                }
                    // 取消定时器
                timer.cancel();
                    // 退出定位SDK
                locationManager.removeUpdates(TencentGeolocation.this);
                    // 返回定位结果
                this.callbackContext.error(json);
            }
            // Reached after both branches, but not after the early return above. A watch stays
            // open after a fix.
            isEndLocation = !isWatch || error != 0;
        }
    }

    /**
     * 定位状态回调接口
     * @param name  状态提供者
     * @param status 提供者状态
     * @param desc 与 status 对应的描述
     */
    public void onStatusUpdate (String name, int status, String desc) {
        try {
            objLocationStatus.put(name, status);
        } catch (JSONException ex) {
            Log.d(LOG_TAG, "This should never happen");
        }
    }

    /**
     * 开始位置更新
     * @param args 定位参数
     */
    public void startTencentRequestLocationUpdates(JSONArray args) {
        final TencentGeolocation me = this;
        // Setup runs on the UI thread, so execute returns before updates start, and errors from
        // here reach the caller only through callbackContext.
        this.cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (args.length() > 0) {
                    for (int i=0; i < args.length(); i++) {
                        try {
                            // Each argument must be an object, and later objects override earlier
                            // ones. A JSONException, such as an unknown requestLevel name, skips
                            // the rest of that object's options; an unknown locationMode keeps the
                            // previous mode.
                            JSONObject options = args.getJSONObject(i);
                            if (options.has(REQUEST_LEVEL)) {
                                // For example, "REQUEST_LEVEL_ADMIN_AREA" gives level 3.
                                requestLevel = objRequestLevel.getInt(options.getString(REQUEST_LEVEL));
                            }
                            if (options.has(INTERVAL)) {
                                interval = options.getLong(INTERVAL);
                            }
                            if (options.has(ALLOWCACHE)) {
                                allowCache = options.getBoolean(ALLOWCACHE);
                            }
                            if (options.has(ALLOWDIRECTION)) {
                                allowDirection = options.getBoolean(ALLOWDIRECTION);
                            }
                            if (options.has(TIMEOUT)) {
                                timeout = options.getLong(TIMEOUT);
                            }
                            if (options.has(LOCATION_MODE)) {
                                locationMode = LocationMode.valueOf(options.getString(LOCATION_MODE));
                            }
                        } catch (JSONException | IllegalArgumentException ex) {
                            Log.i("CordovaLog", ex.getLocalizedMessage());
                        }
                    }
                }
                // 设置定位参数
                request = TencentLocationRequest.create();                                //创建定位请求
                request.setRequestLevel(requestLevel)                                     //设置定位级别
                        .setInterval(interval)                                      //设置定位间隔(单位：毫秒)
                        .setAllowCache(allowCache)                                      //设置是否允许使用缓存定位
                        .setAllowDirection(allowDirection);                                //设置是否需要设备方向
                    // 获取TencentLocationManager对象
                locationManager = TencentLocationManager.getInstance(me.cordova.getActivity());
                    // 初始化
                objResult = null;
                // objResult is cleared above and the flag is reset here before the timer and the
                // SDK start. This way a timeout cannot send the previous request's fix, and both
                // callbacks see the new request as open.
                synchronized (isEndLocation) {
                    isEndLocation = false;
                }
                // Cancels the previous request's timer so that it cannot end this one.
                if (timer != null) {
                    timer.cancel();
                }
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs once on the timer thread after timeout ms. Updates are removed
                        // first, even in watch mode and even when a result was already sent.
                        synchronized (isEndLocation) {
                            // 退出定位SDK
                            locationManager.removeUpdates(me);
                            if (isEndLocation) {
                                return;
                            }

                            JSONObject json = new JSONObject();
                            try {
                                // A fix held back for low accuracy is sent as a success rather
                                // than as a timeout.
                                if (objResult != null) {
                                    callbackContext.success(objResult);
                                } else {
                                    // 502 marks a timeout with no fix at all.
                                    json.put("code", 502);
                                    json.put("message", "timeout");
                                    json.put("status", objLocationStatus);
                                    callbackContext.error(json);
                                }
                            } catch (JSONException ex) {
                                Log.d(LOG_TAG, "This should never happen");
                            }
                            isEndLocation = true;
                        }
                    }
                }, timeout);

                // 开始定位
                int error = locationManager.requestLocationUpdates(request, me);
                // A nonzero value means the SDK did not start, so no location callback follows.
                if (error != 0) {
                    JSONObject json = new JSONObject();
                    try {
                        // Example: SDK code 1 is reported as 101, apart from the 502 timeout and
                        // 1000 permission codes.
                        json.put("code", error + 100);
                        json.put("message", "requestLocationUpdates error");
                    } catch (JSONException ex) {
                        Log.d(LOG_TAG, "This should never happen");
                    }
                    callbackContext.error(json);
                    locationManager.removeUpdates(me);
                    timer.cancel();
                }
            }
        });
    }

    public void onRequestPermissionResult ( int requestCode,
                                            String[] permission,
                                            int[] grantResults) {
        JSONObject json = new JSONObject();
        if (requestCode == 0) {
            // Both coarse and fine location must be granted, as execute requires. isWatch is not
            // set here, so it keeps its last value.
            if (grantResults.length > 0 && hasPermisssion()) {
                startTencentRequestLocationUpdates(mArgs);
            } else {
                try {
                    // 1000 marks a denied permission.
                    json.put("code", 1000);
                    json.put("message", "未允许通过网络或者卫星对您的手机定位，定位功能无法使用！");
                } catch (JSONException ex) {
                    Log.d(LOG_TAG, "未允许通过网络或者卫星对您的手机定位，定位功能无法使用！");
                }
                this.callbackContext.error(json);
            }
        }

    }
}
