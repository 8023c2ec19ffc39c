/*
 * Decides which app features to show and which limits and texts to use, for the current watch or
 * for a given product type. It reads JSON feature configs with fastjson and falls back step by
 * step to defaults bundled as assets. Boolean switches go through isFeatureEnabled or one of its
 * variants, which check a per-watch config, then a firmware-matched gray_release_config block,
 * then the product-type config, then the asset default, and otherwise answer false. Other getters
 * check the product config, then the default config, then a fixed value. Configs downloaded by
 * requestProductConfig, fetchWatchConfig and fetchAppConfig are written to files and held in two
 * in-memory maps that every reader shares. After a download, RxJava PublishSubjects emit 0 so
 * subscribers query the getters again.
 */
package com.obsalin.watch2.Iflytek.Model.WatchSkin;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;
import ZallaTix.Storage.FileUtil;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Helper.Security.DigestUtil;
import com.obsalin.watch2.Iflytek.Model.result.ResultCodeMapper;
import com.obsalin.watch2.Iflytek.Model.Msg.MsgNotificationSettingInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 功能开关
 */
public class WatchFeatureConfig extends ResultCodeMapper {
	//设备配置
	private static final String defaultConfigPath = "product_config" + File.separator + "default_config_json.txt";  //默认的设备配置文件
	//app配置
	private static final String appConfigPath = "product_config" + File.separator + "app_config_json.txt"; //app配置配置文件

	/**
	 * Emits 0 after a product config download for the current watch's product type, and after a
	 * watch config download whose product type matches the current watch; the value carries
	 * nothing, so subscribers must call the getters again.
	 */
	private rx.subjects.PublishSubject<Integer> productConfigSubject = rx.subjects.PublishSubject.create();
	/**
	 * Emits 0 after every successful product or watch config download, whichever watch or product
	 * type it was for.
	 */
	private rx.subjects.PublishSubject<Integer> watchConfigSubject = rx.subjects.PublishSubject.create();
	/**
	 * Emits 0 when a product config request for the current watch's product type enters the
	 * Getting state and again when it is done, so loading UI can ask isProductConfigLoading.
	 */
	private rx.subjects.PublishSubject<Integer> requestSubject = rx.subjects.PublishSubject.create();

	/**
	 * Public, unlike the other subjects; emits 0 once fetchAppConfig handles a successful
	 * response, even one with no content to cache.
	 */
	public rx.subjects.PublishSubject<Integer> appConfigSubject = rx.subjects.PublishSubject.create();

	/**
	 * Product config requests added by onRequestStateChanged while Ready and removed once done;
	 * scans match them by their product_type param to block a second request for the same type.
	 */
	private ArrayList<TokenRequest> pendingRequests = new ArrayList<>();

	//缓存
	private Map<String, String> productConfigCache = new HashMap<>();//设备配置内存缓存
	/**
	 * Keyed by factory, product type and watch id. An entry is dropped when the server returns
	 * an empty config for that watch.
	 */
	private Map<String, String> watchConfigCache = new HashMap<>();//手表配置内存缓存
	/**
	 * Holds the asset text read by getDefaultConfig; it stays empty until the first read that
	 * returns non-empty text, so an empty asset is read again on every call.
	 */
	private String defaultConfigText = ""; //默认设备配置文本
	/**
	 * Same role for the app config asset, filled by getDefaultAppConfig.
	 */
	private String defaultAppConfigText = ""; //默认app配置文本

	/**
	 * 服务器下发的设备配置接口订阅
	 * @return
	 */
	public rx.subjects.PublishSubject<Integer> getProductConfigSubject()
	{
		return productConfigSubject;
	}

	/**
	 * 服务器下发的手表单独配置接口订阅
	 * @return
	 */
	public rx.subjects.PublishSubject<Integer> getWatchConfigSubject()
	{
		return watchConfigSubject;
	}

	/**
	 * 功能开关请求接口订阅
	 * @return
	 */
	public rx.subjects.PublishSubject<Integer> getRequestSubject()
	{
		return requestSubject;
	}

	/**
	 * 获取服务器下发的主页h5界面配置列表
	 * @param context
	 * @return
	 */
	public List<HomeH5Info> getHomeH5List(Context context) {
		// Reads home_h5_list from the product config, else from the default config; each array
		// element must be a JSON object. A cast or parse failure, or a key missing from both
		// configs, yields an empty list rather than null.
		try {
			JSONObject jsonObject = JSON.parseObject(getProductConfig(context));
			// The product config wins as a whole: when it has the key, the default list is never
			// merged in, even if the product list is empty.
			if (jsonObject.containsKey("home_h5_list")) {
				JSONArray array = jsonObject.getJSONArray("home_h5_list");
				List<HomeH5Info> result = new ArrayList<>();
				for (Object item : array) {
					result.add(new HomeH5Info( (JSONObject)item));
				}
				return result;
			} else {
				//尝试用默认配置
				JSONObject defaultJsonObject = JSON.parseObject(getDefaultConfig());
				if (defaultJsonObject.containsKey("home_h5_list")) {
					JSONArray array = defaultJsonObject.getJSONArray("home_h5_list");
					List<HomeH5Info> result = new ArrayList<>();
					for (Object item : array) {
						result.add(new HomeH5Info( (JSONObject)item));
					}
					return result;
				} else {
					return new ArrayList<>();
				}
			}
		} catch (Exception ex) {
			return new ArrayList<>();
		}
	}

	/**
	 * 是否显示相册界面
	 * @param context
	 * @return
	 */
	public boolean isAlbumShown(Context context) {
		// Runs the full isFeatureEnabled chain for the current watch; the album shows only when
		// the winning value is exactly 1.
		return isFeatureEnabled(context, "is_show_album");
	}

	/**
	 * 是否显示相册界面
	 * @param context
	 * @param watchInfo 手表信息
	 * @return
	 */
	public boolean isAlbumShown(Context context, WatchInfo watchInfo) {
		// Unlike the one-argument form, this uses the given watch's product type and firmware and
		// never looks at a per-watch config.
		return isFeatureEnabledForWatch(context, "is_show_album", watchInfo);
	}

	/**
	 * 是否显示相册手动上传功能
	 * @param context
	 * @return
	 */
	public boolean isShowAlbumManualUpload(Context context) {
		//特别处理的TYW6手表
		WatchInfo tyw6Watch = AppManager.getInstance().getWatchManagerModel().getCurrentWatch();
		// A current watch of product type TYW6 on either of these two firmware strings gets this
		// feature off, whatever the configs say; any other watch, or no current watch, goes to the
		// config lookup.
		if (tyw6Watch != null && "TYW6".equals(tyw6Watch.getProductType()) && ("V1.0.1219_S".equals(tyw6Watch.getFirmwareVersion()) || "V1.0.1122".equals(tyw6Watch.getFirmwareVersion()))) {
			return false;
		} else {
			return isFeatureEnabled(context, "is_show_album_manual_upload");
		}
	}

	/**
	 * 是否显示为联系人添加第二个号码
	 * @param context
	 * @return
	 */
	public boolean isShowContactAdd2ndPhone(Context context) {
		//特别处理的TYW6手表
		WatchInfo tyw6Watch = AppManager.getInstance().getWatchManagerModel().getCurrentWatch();
		// Same TYW6 firmware override as isShowAlbumManualUpload.
		if (tyw6Watch != null && "TYW6".equals(tyw6Watch.getProductType()) && ("V1.0.1219_S".equals(tyw6Watch.getFirmwareVersion()) || "V1.0.1122".equals(tyw6Watch.getFirmwareVersion()))) {
			return false;
		} else {
			return isFeatureEnabled(context, "is_show_contact_add_2nd_phone");
		}
	}

	/**
	 * 是否显示为联系人设置普通权限
	 * @param context
	 * @return
	 */
	public boolean isShowContactNormalAuthority(Context context) {

		return isFeatureEnabled(context, "is_show_contact_normal_authority");
	}

	/**
	 * 是否显示自动接听功能
	 * @param context
	 * @return
	 */
	public boolean isShowAutoAnswerPersonally(Context context) {
		return isFeatureEnabled(context, "is_show_auto_answer_personally");
	}

	/**
	 * 是否显示联系人实现手动排序
	 * @param context
	 * @return
	 */
	public boolean isShowContactManualOrder(Context context) {
		//特别处理的TYW6手表
		WatchInfo tyw6Watch = AppManager.getInstance().getWatchManagerModel().getCurrentWatch();
		// Same TYW6 firmware override as isShowAlbumManualUpload.
		if (tyw6Watch != null && "TYW6".equals(tyw6Watch.getProductType()) && ("V1.0.1219_S".equals(tyw6Watch.getFirmwareVersion()) || "V1.0.1122".equals(tyw6Watch.getFirmwareVersion()))) {
			return false;
		} else {
 			return isFeatureEnabled(context, "is_show_contact_manual_order");
		}
	}

	/**
	 * 获取联系人上传策略
	 * @param context
	 * @return
	 */
	public int getContactUploadPolicy(Context context) {
		// Checks the product config, then the default config, then 0; a parse failure also gives
		// 0.
		try {
			JSONObject jsonObject = JSON.parseObject(getProductConfig(context));
			if (jsonObject.containsKey("contact_upload_policy")) {
				return jsonObject.getIntValue("contact_upload_policy");
			} else {
				//尝试用默认配置
				JSONObject defaultJsonObject = JSON.parseObject(getDefaultConfig());
				if (defaultJsonObject.containsKey("contact_upload_policy")) {
					return defaultJsonObject.getIntValue("contact_upload_policy");
				}
			}
		} catch (Exception ex) {
		}
		return 0;
	}

	/**
	 * The most contacts the watch keeps: "contact_max_count" of the product config, then of the
	 * default config; 10 when neither has it.
	 */
	public int getMaxContactsCount(Context context) {
		try {
			// Example: a product config without contact_max_count and a default config with 20
			// give 20; if neither config has the key the result is 10.
			JSONObject jsonObject = JSON.parseObject(getProductConfig(context));
			if (jsonObject.containsKey("contact_max_count")) {
				return jsonObject.getIntValue("contact_max_count");
			} else {
				JSONObject defaultJsonObject = JSON.parseObject(getDefaultConfig());
				if (defaultJsonObject.containsKey("contact_max_count")) {
					return defaultJsonObject.getIntValue("contact_max_count");
				}
			}
		} catch (Exception ex) {
		}
		return 10;
	}

	/**
	 * The contact list marks guardians only where the watch has the guard feature.
	 */
	public boolean isGuardTagHidden(Context context) {
		// The inverse of isShowGuard, so it follows the same chain for the key is_show_guard.
		return !isShowGuard(context);
	}

	/**
	 * Whether a watch member's remote-record switch row is shown on the contact screen.
	 */
	public boolean isSupportRemoteRecordSwitch(Context context) {
		return isFeatureEnabled(context, "is_show_remote_record_switch");
	}


	/**
	 * 是否显示远程拍照
	 * @param context
	 * @return
	 */
	public boolean isShowRemoteCamera(Context context) {
		return isFeatureEnabled(context, "is_show_remote_camera");
	}

	/**
	 * 是否显示远程拍照
	 * @param context
	 * @param watchInfo 手表信息
	 * @return
	 */
	public boolean isShowRemoteCamera(Context context, WatchInfo watchInfo) {
		return isFeatureEnabledForWatch(context, "is_show_remote_camera", watchInfo);
	}

	/**
	 * 获取远程拍照方向选择列表
	 * @param context
	 * @return
	 */
	public List<String> getRemoteCameraDirectionSelectList(Context context) {
		// Returns null, not an empty list, when neither config has
		// remote_camera_direction_select_list or parsing fails, so callers must check for null; an
		// empty array in a config gives an empty list.
		List<String> result = new ArrayList<>();
		try {
			JSONObject jsonObject = JSON.parseObject(getProductConfig(context));
			// As in the other getters, a product config with the key hides the default list
			// entirely.
			if (jsonObject.containsKey("remote_camera_direction_select_list")) {
				JSONArray array = jsonObject.getJSONArray("remote_camera_direction_select_list");
				for (int i = 0; i < array.size(); i++) {
					result.add(array.getString(i));
				}
				return result;
			} else {
				//尝试用默认配置
				JSONObject defaultJsonObject = JSON.parseObject(getDefaultConfig());
				if (defaultJsonObject.containsKey("remote_camera_direction_select_list")) {
					JSONArray array = defaultJsonObject.getJSONArray("remote_camera_direction_select_list");
					for (int i = 0; i < array.size(); i++) {
						result.add(array.getString(i));
					}
					return result;
				}
			}
		} catch (Exception ex) {
			return null;
		}
		return null;
	}

	/**
	 * 是否显示远程录音
	 * @param context
	 * @return
	 */
	public boolean isShowRemoteRecord(Context context) {
		return isFeatureEnabled(context, "is_show_remote_record");
	}

	/**
	 * 是否显示远程录音
	 * @param context
	 * @param watchInfo 手表信息
	 * @return
	 */
	public boolean isShowRemoteRecord(Context context, WatchInfo watchInfo) {
		return isFeatureEnabledForWatch(context, "is_show_remote_record", watchInfo);
	}

	/**
	 * 是否显示单独监听菜单
	 * @param context
	 * @return
	 */
	public boolean isShowSingleListen(Context context) {
		return isFeatureEnabled(context, "is_show_single_listen");
	}

	/**
	 * 是否显示智能聊天功能
	 * @param context
	 * @return
	 */
	public boolean isShowSmartChat(Context context) {
		return isFeatureEnabled(context, "is_show_smart_chat");
	}

	/**
	 * 是否显示运动界面
	 * @param context
	 * @return
	 */
	public boolean isShowExercise(Context context) {
		return isFeatureEnabled(context, "is_show_exercise");
	}

	/**
	 * 是否显示英语界面
	 * @param context
	 * @return
	 */
	public boolean isShowEnglish(Context context) {
		return isFeatureEnabled(context, "is_show_english");
	}

	/**
	 * 是否显示背单词
	 * @param context
	 * @return
	 */
	public boolean isShowReciteWords(Context context) {
		return isFeatureEnabled(context, "is_show_recite_words");
	}

	/**
	 * 是否显示wifi设置
	 * @param context
	 * @return
	 */
	public boolean isShowWifiSetting(Context context) {
		return isFeatureEnabled(context, "is_show_wifi_setting");
	}

	/**
	 * 是否显示手表wifi列表
	 * @param context
	 * @return
	 */
	public boolean isShowWifiList(Context context) {
		return isFeatureEnabled(context, "is_show_wifi_list");
	}

	/**
	 * 是否显示短信白名单
	 * @param context
	 * @return
	 */
	public boolean isShowMsgWhitelist(Context context) {
		return isFeatureEnabled(context, "is_show_msg_whitelist");
	}

	/**
	 * 是否显示应用商店
	 * @param context
	 * @return
	 */
	public boolean isShowAppStore(Context context) {
		//特别处理的TYW6手表
		WatchInfo tyw6Watch = AppManager.getInstance().getWatchManagerModel().getCurrentWatch();
		// Same TYW6 firmware override as isShowAlbumManualUpload, matched by the menu pruning in
		// getMenuFunctionInfo.
		if (tyw6Watch != null && "TYW6".equals(tyw6Watch.getProductType()) && ("V1.0.1219_S".equals(tyw6Watch.getFirmwareVersion()) || "V1.0.1122".equals(tyw6Watch.getFirmwareVersion()))) {
			return false;
		} else {
			return isFeatureEnabled(context, "is_show_app_store");
		}
	}

	/**
	 * 获取手表Menu界面的功能信息
	 * @param context
	 * @return
	 */
	public WatchMenuFunctionInfo getMenuFunctionInfo(Context context) {
		try {
			JSONObject jsonObject = JSON.parseObject(getProductConfig(context));
			if (jsonObject.containsKey("menu_function_info")) {
				// Only this product-config branch applies the TYW6 pruning below; a menu built
				// from the default config is returned unchanged.
				WatchMenuFunctionInfo watchMenuFunctionInfo = new WatchMenuFunctionInfo(jsonObject.getJSONObject("menu_function_info"));
				//特别处理的TYW6手表
				WatchInfo tyw6Watch = AppManager.getInstance().getWatchManagerModel().getCurrentWatch();
				List<WatchMenuFunctionItemInfo> list = watchMenuFunctionInfo.getList();
				// For the two overridden TYW6 firmwares, removes the first item keyed
				// app_predefined_appstore, so the menu hides the app store just as isShowAppStore
				// does.
				if (tyw6Watch != null && "TYW6".equals(tyw6Watch.getProductType()) && ("V1.0.1219_S".equals(tyw6Watch.getFirmwareVersion()) || "V1.0.1122".equals(tyw6Watch.getFirmwareVersion()))) {
					for (WatchMenuFunctionItemInfo info : list) {
						if (info.getKey().equals("app_predefined_appstore")) {
							list.remove(info);
							// The break ends the for-each right after the removal, so the loop
							// never moves on over the list it has just changed.
							break;
						}
					}
				}
				return watchMenuFunctionInfo;
			} else {
				//尝试用默认配置
				JSONObject defaultJsonObject = JSON.parseObject(getDefaultConfig());
				if (defaultJsonObject.containsKey("menu_function_info")) {
					return new WatchMenuFunctionInfo(defaultJsonObject.getJSONObject("menu_function_info"));
				}
			}
		} catch (Exception ex) {
			// Null on any parse failure as well as when neither config has menu_function_info;
			// callers must handle both cases.
			return null;
		}
		return null;
	}

	/**
	 * 获取classtime使用的功能类型
	 * @param context
	 * @return
	 */
	public int getClasstimeUseFunctionType(Context context) {
		// Same product, then default, then 0 chain as getContactUploadPolicy.
		try {
			JSONObject jsonObject = JSON.parseObject(getProductConfig(context));
			if (jsonObject.containsKey("classtime_use_function_type")) {
				return jsonObject.getIntValue("classtime_use_function_type");
			} else {
				//尝试用默认配置
				JSONObject defaultJsonObject = JSON.parseObject(getDefaultConfig());
				if (defaultJsonObject.containsKey("classtime_use_function_type")) {
					return defaultJsonObject.getIntValue("classtime_use_function_type");
				}
			}
		} catch (Exception ex) {
		}
		return 0;
	}

	/**
	 * 是否显示勿扰
	 * @param context
	 * @return
	 */
	public boolean isShowNoDisturb(Context context) {
		return isFeatureEnabled(context, "is_show_no_disturb");
	}

	/**
	 * 是否显示预约电源功能
	 * @param context
	 * @return
	 */
	public boolean isShowReservePower(Context context) {
		return isFeatureEnabled(context, "is_show_reserve_power");
	}

	/**
	 * 是否显示省电模式
	 * @param context
	 * @return
	 */
	public boolean isShowPowerSaver(Context context) {

		return isFeatureEnabled(context, "is_show_power_saver");
	}

	/**
	 * 是否显示自动接听
	 * @param context
	 * @return
	 */
	public boolean isShowAutoAnswer(Context context) {

		return isFeatureEnabled(context, "is_show_auto_answer");
	}

	/**
	 * 是否显示精确计步
	 * @param context
	 * @return
	 */
	public boolean isShowExactStep(Context context) {

		return isFeatureEnabled(context, "is_show_exact_step");
	}

	/**
	 * 是否显示流量限制
	 * @param context
	 * @return
	 */
	public boolean isShowDataLimit(Context context) {
		return isFeatureEnabled(context, "is_show_data_limit");
	}

	/**
	 * 是否显示VoLTE功能
	 * @param context
	 * @return
	 */
	public boolean isShowVolte(Context context) {
		return isFeatureEnabled(context, "is_show_volte");
	}

	/**
	 * 上课时间是否可设置紧急呼叫选项
	 * @param context
	 * @return
	 */
	public boolean isEmergencyCallOptionEnabled(Context context) {
		// The key is a classtime key, not a call key; it still goes through the full
		// isFeatureEnabled chain.
		return isFeatureEnabled(context, "is_show_classtime_emergency_call");
	}

	/**
	 * 上课时间是否可设置法定节假日选项
	 * @param context
	 * @return
	 */
	public boolean isHolidayOptionEnabled(Context context) {
		return isFeatureEnabled(context, "is_show_classtime_holiday");
	}

	/**
	 * 上课时间是否可选禁用模式（禁用手表或静音）
	 * @param context
	 * @return
	 */
	public boolean isForbidModeOptionEnabled(Context context) {
		return isFeatureEnabled(context, "is_show_classtime_forbid_mode");
	}

	/**
	 * 是否显示守护功能
	 * @param context
	 * @return
	 */
	public boolean isShowGuard(Context context) {
		return isFeatureEnabled(context, "is_show_guard");
	}

	/**
	 * 是否可以升级手表固件
	 * @param context
	 * @return
	 */
	public boolean isFirmwareUpdateEnabled(Context context) {
		return isFeatureEnabled(context, "is_show_firmware_update");
	}

	/**
	 * 是否显示一键恢复出厂设置
	 * @param context
	 * @return
	 */
	public boolean isFactoryResetEnabled(Context context) {
		return isFeatureEnabled(context, "is_show_factory_reset");
	}

	/**
	 * The name the current watch's product is shown by ("product_type_name" of its product config),
	 * or "" when the config names none.
	 */
	public String getProductTypeName(Context context) {
		try {
			JSONObject jsonObject = JSON.parseObject(getProductConfig(context));
			// This getter has no default-config fallback: a product config without a non-empty
			// product_type_name gives "". A null parse result and a thrown exception also end in
			// "".
			if (jsonObject != null && !TextUtils.isEmpty(jsonObject.getString("product_type_name"))) {
				return jsonObject.getString("product_type_name");
			}
		} catch (Exception ex) {
		}
		return "";
	}

	/**
	 * The name a product type is shown by ("product_type_name" of that product's config), or ""
	 * when its config names none.
	 */
	public String getProductTypeName(Context context, String productType) {
		try {
			// Reads the config cached for the named product type rather than the current watch's,
			// again with no default fallback.
			JSONObject jsonObject = JSON.parseObject(readCachedConfig(context, "obsalin", productType));
			if (jsonObject != null && !TextUtils.isEmpty(jsonObject.getString("product_type_name"))) {
				return jsonObject.getString("product_type_name");
			}
		} catch (Exception ex) {
		}
		return "";
	}

	/**
	 * 是否显示身高
	 * @param context
	 * @return
	 */
	public boolean isShowHeight(Context context) {
		return isFeatureEnabled(context, "is_show_height");
	}

	/**
	 * 是否显示体重
	 * @param context
	 * @return
	 */
	public boolean isShowWeight(Context context) {
		return isFeatureEnabled(context, "is_show_weight");
	}

	/**
	 * 是否显示定位页面的定位按钮
	 * @param context
	 * @return
	 */
	public boolean isLocateAvailable(Context context) {
		return isFeatureEnabled(context, "is_show_locate");
	}

	/**
	 * 是否显示电子围栏功能
	 * @param context
	 * @return
	 */
	public boolean isShowFence(Context context) {
		return isFeatureEnabled(context, "is_show_fence");
	}

	/**
	 * 是否显示轨迹功能
	 * @param context
	 * @return
	 */
	public boolean isShowTrack(Context context) {
		return isFeatureEnabled(context, "is_show_track");
	}

	/**
	 * 手表是否支持轨迹上传开关（upload_footprint_until）
	 * @return
	 */
	public boolean isFootprintSupported() {
		// Takes the application context from AppManager instead of a caller's context, so it can
		// be called without one; the lookup is otherwise the isFeatureEnabled chain.
		return isFeatureEnabled(AppManager.getInstance().getContext(), "is_support_footprint");
	}

	/**
	 * 是否显示定位模式设置
	 * @param context
	 * @return
	 */
	public boolean isShowLocationMode(Context context) {
		return isFeatureEnabled(context, "is_show_location_mode");
	}

	/**
	 * 是否显示定位频率设置
	 * @param context
	 * @return
	 */
	public boolean isShowLocationInterval(Context context) {
		return isFeatureEnabled(context, "is_show_location_interval");
	}

	/**
	 * 是否显示升级模式
	 * @param context
	 * @return
	 */
	public boolean isShowFirmwareUpdateMode(Context context) {
		return isFeatureEnabled(context, "is_show_firmware_update_mode");
	}

	/**
	 * 聊天界面是否显示发送文本功能
	 * @param context
	 * @param productType
	 * @return
	 */
	public boolean isShowChatSendText(Context context, String productType) {
		// Product-type lookups skip the per-watch config and the gray release block: product
		// config, then default, then false.
		return isFeatureEnabledForProductType(context, "is_show_chat_send_text", productType);
	}

	/**
	 * 聊天界面是否显示发送相册功能
	 * @param context
	 * @return
	 */
	public boolean isShowChatSendAlbum(Context context, String productType) {
		return isFeatureEnabledForProductType(context, "is_show_chat_send_album", productType);
	}

	/**
	 * 聊天界面是否显示发起视频通话功能
	 * @param context
	 * @param productType
	 * @return
	 */
	public boolean isShowChatSendVideoChat(Context context, String productType) {
		return isFeatureEnabledForProductType(context, "is_show_chat_send_video_chat", productType);
	}

	/**
	 * 视频通话时长上限（秒）
	 * @param context
	 * @return
	 */
	public int getVideoChatTimeMaxSecond(Context context, String productType) {
		try {
			// Reads the named product type's config rather than the current watch's; a missing key
			// falls to the default config and then to 300 seconds.
			JSONObject jsonObject = JSON.parseObject(readCachedConfig(context, "obsalin", productType));
			if (jsonObject.containsKey("video_chat_time_max_second")) {
				return jsonObject.getIntValue("video_chat_time_max_second");
			} else {
				//尝试用默认配置
				JSONObject defaultJsonObject = JSON.parseObject(getDefaultConfig());
				if (defaultJsonObject.containsKey("video_chat_time_max_second")) {
					return defaultJsonObject.getIntValue("video_chat_time_max_second");
				}
			}
		} catch (Exception ex) {
		}
		return 300;
	}

	/**
	 * 聊天界面发送语音最长时长（秒）
	 * @param context
	 * @return
	 */
	public int getChatSendAudioMaxSecond(Context context, String productType) {
		try {
			// Same chain as getVideoChatTimeMaxSecond, ending at 10 seconds.
			JSONObject jsonObject = JSON.parseObject(readCachedConfig(context, "obsalin", productType));
			if (jsonObject.containsKey("chat_send_audio_max_second")) {
				return jsonObject.getIntValue("chat_send_audio_max_second");
			} else {
				//尝试用默认配置
				JSONObject defaultJsonObject = JSON.parseObject(getDefaultConfig());
				if (defaultJsonObject.containsKey("chat_send_audio_max_second")) {
					return defaultJsonObject.getIntValue("chat_send_audio_max_second");
				}
			}
		} catch (Exception ex) {
		}
		return 10;
	}

	/**
	 * 聊天界面是否显示好友手表之间的聊天入口
	 * @param context
	 * @param productType
	 * @return
	 */
	public boolean isShowChatGroupFriendWatch(Context context, String productType) {
		return isFeatureEnabledForProductType(context, "is_show_chat_group_friend_watch", productType);
	}

	/**
	 * 日程添加入口是否显示语音控制入口
	 * @param context
	 * @return
	 */
	public boolean isShowScheduleAddSpeech(Context context) {
		return isFeatureEnabled(context, "is_show_schedule_add_speech");
	}

	/**
	 * 日程中手动添加按钮是否显示
	 * @param context
	 * @return
	 */
	public boolean isShowScheduleAddManual(Context context) {
		return isFeatureEnabled(context, "is_show_schedule_add_manual");
	}

	/**
	 * 日程是否支持自动删除过期日程（日程页显示提示）
	 * @param context
	 * @return
	 */
	public boolean isAutoDeleteEnabled(Context context) {
		return isFeatureEnabled(context, "is_show_schedule_auto_delete");
	}

	/**
	 * 是否显示售后维修
	 * @param context
	 * @return
	 */
	public boolean isShowAftersaleRepair(Context context) {
		return isFeatureEnabled(context, "is_show_aftersale_repair");
	}

	/**
	 * 是否显示帮助与反馈
	 * @param context
	 * @return
	 */
	public boolean isShowHelpAndFeedback(Context context) {
		return isFeatureEnabled(context, "is_show_help_and_feedback");
	}

	/**
	 * 是否显示帮助与反馈
	 * @param context
	 * @param watchInfo 手表信息
	 * @return
	 */
	public boolean isShowHelpAndFeedback(Context context, WatchInfo watchInfo) {
		return isFeatureEnabledForWatch(context, "is_show_help_and_feedback", watchInfo);
	}

	/**
	 * 是否显示成长计划功能
	 * @param context
	 * @return
	 */
	public boolean isShowGrowthPlan(Context context) {
		return isFeatureEnabled(context, "is_show_growth_plan");
	}

	/**
	 * 是否显示还原手表出厂设置功能
	 * @param context
	 * @return
	 */
	public boolean isShowResetToFactory(Context context) {
		return isFeatureEnabled(context, "is_show_reset_to_factory");
	}

	/**
	 * Looks up one key inside the flexible_text object. Unlike the other getters, a product config
	 * that has flexible_text but lacks this key still falls through to the default config's
	 * flexible_text, so texts merge key by key; "" when neither has the key or parsing fails.
	 */
	private String getFlexibleText(Context context, String key) {
		try {
			JSONObject jsonObject = JSON.parseObject(getProductConfig(context));
			if (jsonObject.containsKey("flexible_text")) {
				JSONObject flexibleTextObject = jsonObject.getJSONObject("flexible_text");
				if (flexibleTextObject.containsKey(key)) {
					return flexibleTextObject.getString(key);
				}
			}
			//尝试用默认配置
			JSONObject defaultJsonObject = JSON.parseObject(getDefaultConfig());
			if (defaultJsonObject.containsKey("flexible_text")) {
				JSONObject flexibleTextObject = defaultJsonObject.getJSONObject("flexible_text");
				if (flexibleTextObject.containsKey(key)) {
					return flexibleTextObject.getString(key);
				}
			}
		} catch (Exception ex) {
		}
		return "";
	}

	/**
	 * 流量限制界面纯文字提示内容
	 * @param context
	 * @return
	 */
	public String getDataLimitTip(Context context) {
		return getFlexibleText(context, "data_limit_tip");
	}

	/**
	 * 拒绝陌生人来电界面提示文字
	 * @param context
	 * @return
	 */
	public String getRefuseStrangerCallTip(Context context) {
		return getFlexibleText(context, "refuse_stranger_call");
	}
	/**
	 * 设置位置模式为精准模式时的提示
	 * @param context
	 * @return
	 */
	public String getLocationModeExactTip(Context context) {
		return getFlexibleText(context, "location_mode_exact_tip");
	}

	/**
	 * 设置位置模式为普通模式时的提示
	 * @param context
	 * @return
	 */
	public String getLocationModeNormalTip(Context context) {
		return getFlexibleText(context, "location_mode_normal_tip");
	}

	/**
	 * 设置位置模式为粗略模式时的提示
	 * @param context
	 * @return
	 */
	public String getLocationModeRoughTip(Context context) {
		return getFlexibleText(context, "location_mode_rough_tip");
	}

	/**
	 * 上课时紧急呼叫开关关闭时的提示
	 * @param context
	 * @return
	 */
	public String getClasstimeEmergencyCallTip(Context context) {
		return getFlexibleText(context, "classtime_emergency_call_tip");
	}

	/**
	 * 手表上相册设置自动上传只允许wifi提示
	 * @param context
	 * @return
	 */
	public String getAlbumAutoUploadSetWifiTip(Context context) {
		WatchInfo tyw6Watch = AppManager.getInstance().getWatchManagerModel().getCurrentWatch();
		// For the two overridden TYW6 firmwares the default config's text is preferred over the
		// product config's; if the default lacks the key, the normal getFlexibleText lookup below
		// still runs and may return the product config's text.
		if (tyw6Watch != null && "TYW6".equals(tyw6Watch.getProductType()) && ("V1.0.1219_S".equals(tyw6Watch.getFirmwareVersion()) || "V1.0.1122".equals(tyw6Watch.getFirmwareVersion()))) {
			//尝试用默认配置
			JSONObject defaultJsonObject = JSON.parseObject(getDefaultConfig());
			if (defaultJsonObject.containsKey("flexible_text")) {
				JSONObject flexibleTextObject = defaultJsonObject.getJSONObject("flexible_text");
				if (flexibleTextObject.containsKey("album_auto_upload_set_wifi_tip")) {
					return flexibleTextObject.getString("album_auto_upload_set_wifi_tip");
				}
			}
		}
		return getFlexibleText(context, "album_auto_upload_set_wifi_tip");
	}

	/**
	 * 照片同步界面的说明文字; the app's own text when the configs have none
	 * @param context
	 * @return
	 */
	public String getPicSyncDescription(Context context) {
		String text = getFlexibleText(context, "pic_sync_tip");
		// An empty result from both configs is replaced by the app's string resource.
		return TextUtils.isEmpty(text) ? context.getString(com.obsalin.watch2.Iflytek.R.string.pic_sync_description) : text;
	}

	/**
	 * 获取孩子等级信息
	 * @param context
	 * @return
	 */
	public BabyLevelInfo getBabyLevelInfo(Context context) {
		// Null when neither config has baby_level_info or a parse fails; the product object goes
		// to BabyLevelInfo whole, with no default fields merged in.
		try {
			JSONObject jsonObject = JSON.parseObject(getProductConfig(context));
			if (jsonObject.containsKey("baby_level_info")) {
				JSONObject babyLevelObject = jsonObject.getJSONObject("baby_level_info");
				return new BabyLevelInfo(babyLevelObject);
			} else {
				//尝试用默认配置
				JSONObject defaultJsonObject = JSON.parseObject(getDefaultConfig());
				if (defaultJsonObject.containsKey("baby_level_info")) {
					JSONObject babyLevelObject = defaultJsonObject.getJSONObject("baby_level_info");
					return new BabyLevelInfo(babyLevelObject);
				}
			}
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * 获取用户服务信息
	 * @param context
	 * @return
	 */
	public UserServiceInfo getUserServiceInfo(Context context) {
		// Same object lookup as getBabyLevelInfo: product config, then default config, then null.
		try {
			JSONObject jsonObject = JSON.parseObject(getProductConfig(context));
			if (jsonObject.containsKey("user_service_info")) {
				JSONObject userServiceObject = jsonObject.getJSONObject("user_service_info");
				return new UserServiceInfo(userServiceObject);
			} else {
				//尝试用默认配置
				JSONObject defaultJsonObject = JSON.parseObject(getDefaultConfig());
				if (defaultJsonObject.containsKey("user_service_info")) {
					JSONObject userServiceObject = defaultJsonObject.getJSONObject("user_service_info");
					return new UserServiceInfo(userServiceObject);
				}
			}
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * 手表型号修订值
	 * @param context
	 * @return
	 */
	public String getProductTypeRevise(Context context) {
		try {
			JSONObject jsonObject = JSON.parseObject(getProductConfig(context));
			if (jsonObject.containsKey("product_type_revise")) {
				JSONObject obj = jsonObject.getJSONObject("product_type_revise");
				// enable must be exactly 1. A product config that has product_type_revise but is
				// not enabled returns "" without asking the default config.
				int enabled = obj.getIntValue("enable");
				if (enabled == 1) {
					return obj.getString("revise");
				} else {
					return "";
				}
			} else {
				//尝试用默认配置
				JSONObject defaultJsonObject = JSON.parseObject(getDefaultConfig());
				if (defaultJsonObject.containsKey("product_type_revise")) {
					JSONObject obj = defaultJsonObject.getJSONObject("product_type_revise");
					int enabled = obj.getIntValue("enable");
					// In the default branch a block that is not enabled falls through to "".
					if (enabled == 1) {
						return obj.getString("revise");
					}
				}
			}
		} catch (Exception ex) {
		}
		return "";
	}
	/**
	 * 获取消息通知设置信息
	 * @param context
	 * @return
	 */
	public MsgNotificationSettingInfo getMsgNotificationSetting(Context context) {
		// Same product-then-default object lookup, null when neither config has
		// msg_notification_setting.
		try {
			JSONObject jsonObject = JSON.parseObject(getProductConfig(context));
			if (jsonObject.containsKey("msg_notification_setting")) {
				return new MsgNotificationSettingInfo(jsonObject.getJSONObject("msg_notification_setting"));
			} else {
				//尝试用默认配置
				JSONObject defaultJsonObject = JSON.parseObject(getDefaultConfig());
				if (defaultJsonObject.containsKey("msg_notification_setting")) {
					return new MsgNotificationSettingInfo(defaultJsonObject.getJSONObject("msg_notification_setting"));
				}
			}
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * 获取手表使用注意事项
	 * @param context
	 * @return
	 */
	public UseTipsInfo getUseTipsInfo(Context context) {
		// Same product-then-default object lookup, null when neither config has use_tips_info.
		try {
			JSONObject jsonObject = JSON.parseObject(getProductConfig(context));
			if (jsonObject.containsKey("use_tips_info")) {
				return new UseTipsInfo(jsonObject.getJSONObject("use_tips_info"));
			} else {
				//尝试用默认配置
				JSONObject defaultJsonObject = JSON.parseObject(getDefaultConfig());
				if (defaultJsonObject.containsKey("use_tips_info")) {
					return new UseTipsInfo(defaultJsonObject.getJSONObject("use_tips_info"));
				}
			}
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * 获取手表基础配置
	 * @param context
	 * @return
	 */
	public WatchBaseConfigInfo getBaseConfigInfo(Context context) {
		// Same product-then-default object lookup, null when neither config has base_config.
		try {
			JSONObject jsonObject = JSON.parseObject(getProductConfig(context));
			if (jsonObject.containsKey("base_config")) {
				return new WatchBaseConfigInfo(jsonObject.getJSONObject("base_config"));
			} else {
				//尝试用默认配置
				JSONObject defaultJsonObject = JSON.parseObject(getDefaultConfig());
				if (defaultJsonObject.containsKey("base_config")) {
					return new WatchBaseConfigInfo(defaultJsonObject.getJSONObject("base_config"));
				}
			}
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * 获取手表售后维修禁用的配置
	 * @param context
	 * @return
	 */
	public AfterSaleRepairDisableInfo getAfterSaleRepairDisablePeriod(Context context) {
		// Same product-then-default object lookup, null when neither config has
		// aftersale_repair_disable_period.
		try {
			JSONObject jsonObject = JSON.parseObject(getProductConfig(context));
			if (jsonObject.containsKey("aftersale_repair_disable_period")) {
				return new AfterSaleRepairDisableInfo(jsonObject.getJSONObject("aftersale_repair_disable_period"));
			} else {
				//尝试用默认配置
				JSONObject defaultJsonObject = JSON.parseObject(getDefaultConfig());
				if (defaultJsonObject.containsKey("aftersale_repair_disable_period")) {
					return new AfterSaleRepairDisableInfo(defaultJsonObject.getJSONObject("aftersale_repair_disable_period"));
				}
			}
		} catch (Exception ex) {
		}
		return null;
	}
	/**
	 * The first source that has the key wins: the per-watch config, the product config's
	 * gray_release_config block, the product config itself, the asset default, and finally false.
	 * Each source answers true only for the value 1, so 0, 2 or any other number means off.
	 * Example: a watch config without the key, a gray block enabled for firmware V2 while the
	 * watch runs V3, a product value of 0 and a default value of 1 give false, from the product
	 * config.
	 */
	private boolean isFeatureEnabled(Context context, String featureName) {
		try {
			String watchConfig = getWatchConfig(context);
			// getWatchConfig returns "{}" when the watch is not fully known; that parses to an
			// object without the key, so the lookup moves on. An empty string skips this step
			// outright.
			if (!TextUtils.isEmpty(watchConfig)) {
				JSONObject jsonObject = JSON.parseObject(watchConfig);
				if (jsonObject.containsKey(featureName)) {
					int value = jsonObject.getIntValue(featureName);
					return value == 1;
				}
			}

			JSONObject jsonObject = JSON.parseObject(getProductConfig(context));
			// The gray block counts only when enable is 1, its version string equals the current
			// watch's firmware exactly, and it carries this key; otherwise the product config's
			// own value is used.
			if (jsonObject.containsKey("gray_release_config")) {//可能使用灰度发布配置的功能
				String currentVersion = AppManager.getInstance().getWatchManagerModel().getCurrentWatch().getFirmwareVersion();
				JSONObject obj = jsonObject.getJSONObject("gray_release_config");
				int enabled = obj.getIntValue("enable");
				if (enabled == 1 && obj.getString("version").equals(currentVersion)/*版本要和当前手表的版本一致*/ && obj.containsKey(featureName)) {
					int value = obj.getIntValue(featureName);
					return value == 1;
				}
			}

			if (jsonObject.containsKey(featureName)) {//灰度发布未配置此功能时使用型号配置
				int value = jsonObject.getIntValue(featureName);
				return value == 1;
			} else {
				//尝试用默认配置
				JSONObject defaultJsonObject = JSON.parseObject(getDefaultConfig());
				if (defaultJsonObject.containsKey(featureName)) {
					int value = defaultJsonObject.getIntValue(featureName);
					return value == 1;
				} else {
					return false;//兜底方案
				}
			}
		} catch (Exception ex) {
			// Any Exception ends the chain with false and skips later sources. The AssertionError
			// from getDefaultConfig is an Error, so it is not caught here and reaches the caller.
			return false;
		}
	}

	/**
	 * Same chain as isFeatureEnabled without the per-watch config, but for the product type and
	 * firmware of the given watch instead of the current one. A null watchInfo makes the call
	 * throw inside the try, so the result is false.
	 */
	private boolean isFeatureEnabledForWatch(Context context, String featureName, WatchInfo watchInfo) {
		try {
			JSONObject jsonObject = JSON.parseObject(readCachedConfig(context, "obsalin", watchInfo.getProductType()));
			if (jsonObject.containsKey("gray_release_config")) {//可能使用灰度发布配置的功能
				JSONObject obj = jsonObject.getJSONObject("gray_release_config");
				int enabled = obj.getIntValue("enable");
				// The firmware is compared with the given watch's version, not the current
				// watch's, so switching watches doesn't change this answer.
				if (enabled == 1 && obj.getString("version").equals(watchInfo.getFirmwareVersion())/*版本要和手表的版本一致*/ && obj.containsKey(featureName)) {
					int value = obj.getIntValue(featureName);
					return value == 1;
				}
			}

			if (jsonObject.containsKey(featureName)) {//灰度发布未配置此功能时使用型号配置
				int value = jsonObject.getIntValue(featureName);
				return value == 1;
			} else {
				//尝试用默认配置
				JSONObject defaultJsonObject = JSON.parseObject(getDefaultConfig());
				if (defaultJsonObject.containsKey(featureName)) {
					int value = defaultJsonObject.getIntValue(featureName);
					return value == 1;
				} else {
					return false;//兜底方案
				}
			}
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Product config of the named type, then default, then false; there is no gray release block
	 * and no per-watch config at this level.
	 */
	private boolean isFeatureEnabledForProductType(Context context, String featureName, String productType) {
		try {
			JSONObject jsonObject = JSON.parseObject(readCachedConfig(context, "obsalin", productType));
			if (jsonObject.containsKey(featureName)) {
				int value = jsonObject.getIntValue(featureName);
				return value == 1;
			} else {
				//尝试用默认配置
				JSONObject defaultJsonObject = JSON.parseObject(getDefaultConfig());
				if (defaultJsonObject.containsKey(featureName)) {
					int value = defaultJsonObject.getIntValue(featureName);
					return value == 1;
				} else {
					return false;//兜底方案
				}
			}
		} catch (Exception ex) {
			return false;
		}

	}

	/**
	 * Returns "{}" when there is no current watch or it has no product type; callers then parse an
	 * empty object and take the default config.
	 */
	private String getProductConfig(Context context) {
		WatchInfo watchInfo = AppManager.getInstance().getWatchManagerModel().getCurrentWatch();
		if (watchInfo != null && watchInfo.getProductType() != null) {
			return readCachedConfig(context, "obsalin", watchInfo.getProductType());
		} else {//找不到产品型号则认为找不到产品型号对应的配置则用默认配置
			return "{}";
		}
	}

	/**
	 * 读取产品型号对应的功能开关配置
	 * @param context
	 * @param factoryType 手表厂家，如toycloud
	 * @param productType 手表型号
	 * @return
	 */
	private String readCachedConfig(Context context, String factoryType, String productType) {
		// Looks in memory first, then in a file under the files directory named by
		// DigestUtil.digest of the key, or by the key itself when the digest is empty. A file that
		// is found is cached; a missing file returns "" and is not cached, so a later download
		// shows at the next read. Read errors are printed and also give "".
		String result = "";
		// Example: the factory string, then "_", then "TYW6". fetchProductConfig and
		// fetchAppConfig build the same key and file name, so a change here must be made there
		// too.
		String cacheKey = factoryType + "_" + productType;
		if (productConfigCache.containsKey(cacheKey)) {
			return productConfigCache.get(cacheKey);
		} else {
			try {
				String digestedFileName = DigestUtil.digest(cacheKey);
				String fileName = TextUtils.isEmpty(digestedFileName) ? cacheKey : digestedFileName;
				File localConfigFile = new File(context.getFilesDir(), fileName);
				if (localConfigFile.exists()) {
					result = FileUtil.readFile(localConfigFile, Charset.forName("UTF-8"));
					productConfigCache.put(cacheKey, result);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return result;
		}
	}

	/**
	 * Reads the bundled asset through AppManager's context and keeps a non-empty result. A read
	 * failure throws AssertionError, which escapes the catch (Exception) blocks of every caller.
	 */
	private String getDefaultConfig() {
		if (!TextUtils.isEmpty(defaultConfigText)) {
			return defaultConfigText;
		} else {
			try {
				defaultConfigText = FileUtil.readFromAssets(AppManager.getInstance().getContext(), defaultConfigPath, Charset.forName("UTF-8"));
				return defaultConfigText;
			} catch (Exception ex) {
				throw new AssertionError("Read default device config error. Impossible things are happening today.");
			}
		}
	}

	/**
	 * Same pattern as getDefaultConfig for the app config asset; only the app-config getters use
	 * it.
	 */
	private String getDefaultAppConfig() {
		if (!TextUtils.isEmpty(defaultAppConfigText)) {
			return defaultAppConfigText;
		} else {
			try {
				defaultAppConfigText = FileUtil.readFromAssets(AppManager.getInstance().getContext(), appConfigPath, Charset.forName("UTF-8"));
				return defaultAppConfigText;
			} catch (Exception ex) {
				throw new AssertionError("Read default app config error. Impossible things are happening today.");
			}
		}
	}

	/**
	 * Per-watch config of the current watch, keyed by factory, product type and watch id; "{}"
	 * when any of the three is null. As in readCachedConfig, a missing file gives "" and is not
	 * cached, which isFeatureEnabled treats as having no watch config.
	 */
	private String getWatchConfig(Context context) {
		WatchInfo watchInfo = AppManager.getInstance().getWatchManagerModel().getCurrentWatch();
		if (watchInfo != null && watchInfo.getProductType() != null && watchInfo.getId() != null) {
			String result = "";
			String cacheKey = "obsalin" + "_" + watchInfo.getProductType() + "_" + watchInfo.getId();
			if (watchConfigCache.containsKey(cacheKey)) {
				return watchConfigCache.get(cacheKey);
			} else {
				try {
					String digestedFileName = DigestUtil.digest(cacheKey);
					// Must build the same file name that fetchWatchConfig writes, or stored
					// per-watch configs would never be found.
					String fileName = TextUtils.isEmpty(digestedFileName) ? cacheKey : digestedFileName;//摘要为空时使用原始cacheKey作为文件名
					File localConfigFile = new File(context.getFilesDir(), fileName);
					if (localConfigFile.exists()) {
						result = FileUtil.readFile(localConfigFile, Charset.forName("UTF-8"));
						watchConfigCache.put(cacheKey, result);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return result;
			}
		} else {
			return "{}";
		}
	}

	/**
	 * 请求开关配置文件
	 * @param context
	 * @param productType
	 */
	public void requestProductConfig(Context context, String productType) {
		//检查是否已经在请求了
		if (hasPendingRequest(productType)) {
			// A request for this product type is still pending, so no second one is queued; it
			// leaves pendingRequests only when done.
			return;
		}

		//开始请求了
		TokenRequest tokenRequest = new TokenRequest();
		// This step passes Getting and done states to onRequestStateChanged; it is added before
		// the response step that fetchProductConfig appends.
		tokenRequest.steps.add(new RequestStep() {
			@Override
			public void execute() {
				if (tokenRequest.state == OurRequest.ResRequestState.Getting) {//正在请求中
					onRequestStateChanged(tokenRequest);
				} else if (tokenRequest.isDone()) {//请求结束
					onRequestStateChanged(tokenRequest);
				}
			}
		});
		// Registers the new request: if its state is Ready, it joins pendingRequests.
		// fetchProductConfig sets params right after this, in the same call, and the
		// pendingRequests scans read params.get("product_type").
		onRequestStateChanged(tokenRequest);

		//真正请求
		fetchProductConfig(tokenRequest, context, "obsalin", productType);
	}

	/**
	 * 请求手表型号开关
	 * @param tokenRequest
	 * @param factoryType
	 * @param productType
	 */
	private void fetchProductConfig(TokenRequest tokenRequest, Context context, String factoryType, String productType) {

		// The same endpoint serves the app config through fetchAppConfig; the product_type param
		// tells the two apart.
		Map<String, String> params = new HashMap<>();
		params.put("factory_type", factoryType);
		params.put("product_type", productType);

		tokenRequest.params = params;
		tokenRequest.url = "https://api.example/misc/GetAppProductConfig";
		// 45 seconds. fetchWatchConfig and fetchAppConfig leave timeoutMillis as TokenRequest sets
		// it.
		tokenRequest.timeoutMillis = 45 * 1000L;
		tokenRequest.method = OurRequest.ResRequestMethod.Get;
		tokenRequest.steps.add(new RequestStep() {
			@Override
			public void execute() {
				// mapResponse, inherited from ResultCodeMapper, runs before resultCode is read;
				// only a done request whose resultCode is 10000 is handled.
				mapResponse(tokenRequest);
				if (tokenRequest.isDone() && tokenRequest.resultCode == 10000) {//请求成功
					try {
						JSONObject jsonObject = JSON.parseObject(tokenRequest.responseBody);
						if (jsonObject != null && !jsonObject.isEmpty()) {
							// The content string is stored as is and parsed only by the getters,
							// on each read.
							String content = jsonObject.getString("content");

							//缓存到内存和本地文件
							String cacheKey = factoryType + "_" + productType;
							try {
								String digestedFileName = DigestUtil.digest(cacheKey);
								String fileName = TextUtils.isEmpty(digestedFileName) ? cacheKey : digestedFileName;
								File localConfigFile = new File(context.getFilesDir(), fileName);
								// The file name matches readCachedConfig's, so a later cold start
								// reads this content. The memory cache is updated only after the
								// write succeeds; a failed write leaves the old cached text.
								FileUtil.writeFile(localConfigFile, content, Charset.forName("UTF-8"), false);
								productConfigCache.put(cacheKey, content);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						//通知订阅者产品型号配置切换了
						WatchInfo watchInfo = AppManager.getInstance().getWatchManagerModel().getCurrentWatch();
						if (watchInfo != null && productType.equals(watchInfo.getProductType())) {
							productConfigSubject.onNext(0);
						}
						//通知订阅者手表指定配置切换了
						watchConfigSubject.onNext(0);
					} catch (JSONException ex) {
						ex.printStackTrace();
						// A malformed body is sent to MobclickAgent.reportError, and no subject
						// fires in that case.
						MobclickAgent.reportError(context, tokenRequest.responseBody);
					}
				}
			}
		});
		AppManager.getInstance().getRequestManager().enqueue(tokenRequest);//放入队列中
	}

	/**
	 * 指定手表对应的型号开关是否有效
	 * @param context
	 * @return true:有效;false:无效
	 */
	public boolean isProductConfigAvailable(Context context, WatchInfo watchInfo) {

		// No watch counts as available (true); otherwise the product type's cached config must
		// exist and parse to an object, and a parse exception gives false.
		if (watchInfo != null) {
			String productConfigStr = readCachedConfig(context, "obsalin", watchInfo.getProductType());
			if (TextUtils.isEmpty(productConfigStr)) {
				return false;
			} else {
				try {
					JSONObject jsonObject = JSON.parseObject(productConfigStr);
					if (jsonObject != null) {
						return true;
					}
				} catch (Exception ex) {
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * 指定手表对应的型号开关是否正在请求中
	 * @return
	 */
	public boolean isProductConfigLoading() {
		// Checks only the first pending request for the current product type and answers true only
		// in the Getting state, so a request still in Ready reads as not loading.
		WatchInfo watchInfo = AppManager.getInstance().getWatchManagerModel().getCurrentWatch();
		if (watchInfo != null) {
			for (TokenRequest tokenRequest : pendingRequests) {
				if (tokenRequest.params.get("product_type").equals(watchInfo.getProductType())) {
					return tokenRequest.state == OurRequest.ResRequestState.Getting;
				}
			}
		}
		return false;
	}

	/**
	 * 是否已经存在的请求
	 * @param productType
	 * @return
	 */
	private boolean hasPendingRequest(String productType) {
		// Compares with equals on the product_type param, so a null productType argument never
		// matches.
		boolean result = false;
		for (TokenRequest tokenRequest : pendingRequests) {
			if (tokenRequest.params.get("product_type").equals(productType)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * 当某个型号的配置请求状态改变后进行统一通知和清理处理
	 * @param tokenRequest
	 */
	private void onRequestStateChanged(TokenRequest tokenRequest) {
		// Ready adds the request to pendingRequests. Getting notifies requestSubject when the
		// request is for the current watch's product type. A done request notifies the same way
		// and is removed, which lets requestProductConfig queue a new one. Other states change
		// nothing.
		WatchInfo currentWatchInfo = AppManager.getInstance().getWatchManagerModel().getCurrentWatch();
		if (tokenRequest.state == OurRequest.ResRequestState.Ready) {//准备去请求
			pendingRequests.add(tokenRequest);
		} else if (tokenRequest.state == OurRequest.ResRequestState.Getting) {//正在请求中
			String productType = tokenRequest.params.get("product_type");
			//如果是当前手表型号对应的配置请求，那么通知订阅者
			if (currentWatchInfo != null && productType.equals(currentWatchInfo.getProductType())) {
				requestSubject.onNext(0);
			}
		} else if (tokenRequest.isDone()) {//请求结束
			String productType = tokenRequest.params.get("product_type");
			//如果是当前手表型号对应的配置请求，那么通知订阅者
			if (currentWatchInfo != null && productType.equals(currentWatchInfo.getProductType())) {
				requestSubject.onNext(0);
			}
			pendingRequests.remove(tokenRequest);
		}
	}

    /**
     * 请求手表独有开关
     * @param watchInfo
     */
	public void fetchWatchConfig(WatchInfo watchInfo) {
		if (watchInfo == null) {
			return;
		}
		// Must match getWatchConfig's key so that isFeatureEnabled finds the stored file and cache
		// entry.
		final String cacheKey = "obsalin" + "_" + watchInfo.getProductType() + "_" + watchInfo.getId();
		// Unlike requestProductConfig there is no duplicate check and no pendingRequests entry, so
		// repeated calls queue repeated requests.
		TokenRequest tokenRequest = new TokenRequest();
		Map<String, String> params = new HashMap<>();
		params.put("factory", "obsalin");
		params.put("product", watchInfo.getProductType());
		params.put("watchid", watchInfo.getId());
		tokenRequest.params = params;
		tokenRequest.url = "http://service.example/watch/GetWatchConfigCustomize";
		tokenRequest.method = OurRequest.ResRequestMethod.Get;
		tokenRequest.steps.add(new RequestStep() {
			@Override
			public void execute() {
				mapResponse(tokenRequest);
				if (tokenRequest.isDone() && tokenRequest.resultCode == 10000) {
					try {
						//需要保存手表配置文本
						Context mContext = AppManager.getInstance().getContext();
						JSONObject jsonObject = JSON.parseObject(tokenRequest.responseBody);
						if (jsonObject != null && !jsonObject.isEmpty()) {
							String content = jsonObject.getString("content");

							//缓存到内存和本地文件
							String digestedFileName = DigestUtil.digest(cacheKey);
							String fileName = TextUtils.isEmpty(digestedFileName) ? cacheKey : digestedFileName;
							File localConfigFile = new File(mContext.getFilesDir(), fileName);
							FileUtil.writeFile(localConfigFile, content, Charset.forName("UTF-8"), false);
							// Replaces the memory entry at once, so isFeatureEnabled sees the new
							// per-watch values on its next call.
							watchConfigCache.put(cacheKey, content);
						} else {//内容为空，尝试删除本地文件
							// An empty or missing response object clears both the memory entry and
							// the file, so later lookups fall back to the gray block, the product
							// config and the default.
							String digestedFileName = DigestUtil.digest(cacheKey);
							String fileName = TextUtils.isEmpty(digestedFileName) ? cacheKey : digestedFileName;
							File localConfigFile = new File(mContext.getFilesDir(), fileName);
							watchConfigCache.remove(cacheKey);
							if (localConfigFile.exists()) {
								localConfigFile.delete();
							}
						}

						//通知订阅者产品型号配置切换了
						if (watchInfo.getProductType().equals(AppManager.getInstance().getWatchManagerModel().getCurrentWatch().getProductType())) {
							productConfigSubject.onNext(0);
						}
						//通知订阅者手表指定配置切换了
						watchConfigSubject.onNext(0);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		});
		AppManager.getInstance().getRequestManager().enqueue(tokenRequest);
	}

	/**
	 * 获取app开关
	 */
	public void fetchAppConfig(TokenRequest tokenRequest, Context context) {
		// The caller creates and owns tokenRequest; this fills in its params, URL and method, adds
		// the response step and enqueues it. The content is cached like a product config whose
		// product type is app_config, so readCachedConfig with "app_config" reads it back.
		Map<String, String> params = new HashMap<>();
		params.put("factory_type", "obsalin");
		params.put("product_type", "app_config");
		tokenRequest.params = params;
		tokenRequest.url = "https://api.example/misc/GetAppProductConfig";
		tokenRequest.method = OurRequest.ResRequestMethod.Get;
		tokenRequest.steps.add(new RequestStep() {
			@Override
			public void execute() {
				mapResponse(tokenRequest);
				if (tokenRequest.isDone() && tokenRequest.resultCode == 10000) {
					try {
						JSONObject jsonObject = JSON.parseObject(tokenRequest.responseBody);
						if (jsonObject != null && !jsonObject.isEmpty()) {
							String content = jsonObject.getString("content");

							//缓存到内存和本地文件
							String cacheKey = "obsalin" + "_" + "app_config";
							try {
								String digestedFileName = DigestUtil.digest(cacheKey);
								// Uses the same file naming as readCachedConfig, so the app-config
								// getters find the file after a restart.
								String fileName = TextUtils.isEmpty(digestedFileName) ? cacheKey : digestedFileName;//摘要为空时使用原始cacheKey作为文件名
								File localConfigFile = new File(context.getFilesDir(), fileName);
								FileUtil.writeFile(localConfigFile, content, Charset.forName("UTF-8"), false);
								productConfigCache.put(cacheKey, content);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}

						//通知订阅者APP配置切换了
						appConfigSubject.onNext(0);
					} catch (JSONException ex) {
						ex.printStackTrace();
						MobclickAgent.reportError(context, tokenRequest.responseBody);
					}
				}
			}
		});
		AppManager.getInstance().getRequestManager().enqueue(tokenRequest);
	}

	/**
	 * 获取服务协议版本号
	 * @param context
	 * @return
	 */
	public String getServiceAgreementVersion(Context context) {
		try {
			// The server app config comes first, then the bundled app config asset through
			// getDefaultAppConfig, then "".
			JSONObject jsonObject = JSON.parseObject(readCachedConfig(context, "obsalin", "app_config"));
			if (jsonObject.containsKey("service_agreement_version")) {
				return jsonObject.getString("service_agreement_version");
			} else {
				//尝试用默认配置
				JSONObject defaultJsonObject = JSON.parseObject(getDefaultAppConfig());
				if (defaultJsonObject.containsKey("service_agreement_version")) {
					return defaultJsonObject.getString("service_agreement_version");
				}
			}
		} catch (Exception ex) {
		}
		return "";
	}

	/**
	 * 获取隐私政策版本号
	 * @param context
	 * @return
	 */
	public String getPrivacyPolicyVersion(Context context) {
		try {
			// Same app-config chain as getServiceAgreementVersion, for privacy_policy_version.
			JSONObject jsonObject = JSON.parseObject(readCachedConfig(context, "obsalin", "app_config"));
			if (jsonObject.containsKey("privacy_policy_version")) {
				return jsonObject.getString("privacy_policy_version");
			} else {
				//尝试用默认配置
				JSONObject defaultJsonObject = JSON.parseObject(getDefaultAppConfig());
				if (defaultJsonObject.containsKey("privacy_policy_version")) {
					return defaultJsonObject.getString("privacy_policy_version");
				}
			}
		} catch (Exception ex) {
		}
		return "";
	}

	/**
	 * 是否检查本地IPv6网络: app config key is_check_ipv6, on only when it is 1. Read like the
	 * agreement versions: the server app config first, then the bundled app config asset.
	 * @return
	 */
	public boolean isIpv6CheckEnabled() {
		// Takes AppManager's context because this method is given none; the value must be exactly
		// 1 for the check to be on.
		Context context = AppManager.getInstance().getContext();
		try {
			JSONObject jsonObject = JSON.parseObject(readCachedConfig(context, "obsalin", "app_config"));
			if (jsonObject.containsKey("is_check_ipv6")) {
				return jsonObject.getIntValue("is_check_ipv6") == 1;
			} else {
				//尝试用默认配置
				JSONObject defaultJsonObject = JSON.parseObject(getDefaultAppConfig());
				if (defaultJsonObject.containsKey("is_check_ipv6")) {
					return defaultJsonObject.getIntValue("is_check_ipv6") == 1;
				}
			}
		} catch (Exception ex) {
		}
		return false;
	}

	/**
	 * Returns false without reading any config, as do shouldSkipSync and shouldSkipUpload.
	 */
	public boolean shouldSkipRefresh() {
		return false;
	}

	public boolean shouldSkipSync() {
		return false;
	}

	public boolean shouldSkipUpload() {
		return false;
	}

	/**
	 * Always true; no config is read.
	 */
	public boolean shouldAutoRefresh() {
		return true;
	}

	/**
	 * A fixed 2000 ms; the context is not read.
	 */
	public int getDefaultRetryDelayMs(Context context) {
		return 2000;
	}

	/**
	 * False for every feature name; neither argument is read.
	 */
	public boolean isDefaultOffFeatureByName(Context context, String featureName) {
		return false;
	}

	/**
	 * Always true, like isHomeExtraSwitchOn and isCallSwitchOn; the context is not read.
	 */
	public boolean isHomeSwitchOn(Context context) {
		return true;
	}

	public boolean isHomeExtraSwitchOn(Context context) {
		return true;
	}

	public boolean isCallSwitchOn(Context context) {
		return true;
	}

	/**
	 * Always false, as are the remaining switch methods below; none of them reads its context or
	 * any config.
	 */
	public boolean isMenuSwitchOn(Context context) {
		return false;
	}

	public boolean isMenuExtraSwitchOn(Context context) {
		return false;
	}

	public boolean isMenuAdvancedSwitchOn(Context context) {
		return false;
	}

	public boolean isCameraExtraSwitchOn(Context context) {
		return false;
	}

	public boolean isStudySwitchOn(Context context) {
		return false;
	}

	public boolean isWifiExtraSwitchOn(Context context) {
		return false;
	}

	public boolean isNetworkSwitchOn(Context context) {
		return false;
	}

	public boolean isStoreSwitchOn(Context context) {
		return false;
	}
}
