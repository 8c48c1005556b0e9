/*
 * Keeps an in-memory copy of the app's preferences, loaded from one private SharedPreferences
 * file, and writes them back in three groups: general state, user settings and notice data. The
 * constructor loads all the values once, and any key that is missing takes its DEFAULT_ constant.
 * After that, getters return only the cached fields and never read storage again. Each setter
 * changes one field and raises the dirty flag of its group. saveAllPreferences, called from
 * onPause and from the three restore methods, commits each dirty group through its own editor and
 * then clears that group's flag.
 */
package com.pritario.smartwifi.smartwifi_googleplay;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceAgent implements LifecycleInterface
{
	/**
	 * Every load, save and listener registration opens the file by this name with MODE_PRIVATE. If
	 * the name changes, the values stored under the old name are never read again, and every field
	 * starts from its default.
	 */
	public static final String PREF_NAME = "USER_PREFERENCE";

	// the name of preference variables in SHARED PREFERENCES.
	private final static String PREFNAME_LAST_MENU_ID = "LastMenuId";
	/**
	 * Each string is the stored key itself. If one is renamed, loadAllPreferences no longer finds
	 * the saved value and uses the matching default instead.
	 */
	private final static String PREFNAME_MUTE = "Mute";
	private final static String PREFNAME_AP_SHOW_MODE = "ApShowMode";
	private final static String PREFNAME_MAIN_AWD_SERVER_ID = "MainAwdServerId";
	private final static String PREFNAME_MAIN_AIAP_SERVER_ID = "MainAiapServerId";
	private final static String PREFNAME_MAIN_ANOTI_SERVER_ID = "MainAnotiServerId";
	private final static String PREFNAME_LAST_UPDATE_CHECK = "LastUpdateCheck";
	private final static String PREFNAME_UPDATE_CHECK_PERIOD = "UpdateCheckPeriod";
	private final static String PREFNAME_NEW_INSTALL = "NewInstall";
	private final static String PREFNAME_ALLOW_GPS = "AllowGps";
	private final static String PREFNAME_APP_VERSION = "AppVersion";
	private final static String PREFNAME_SHARE_AP = "ShareAp";
	/**
	 * The suffix is part of the key. A value stored under a key without it is never read, so this
	 * field loads DEFAULT_ESTIMATE_RUN_COUNT until something saves under this exact key.
	 */
	private final static String PREFNAME_ESTIMATE_RUN_COUNT = "EstimateRunCount_2";
	private final static String PREFNAME_RUN_COUNT = "RunCount";
	private final static String PREFNAME_AVAIL_PING = "AvailPing";
	private final static String PREFNAME_AP_FILTERING_ENABLE = "ApFilteringEnable";
	private final static String PREFNAME_DEVICE_ID = "DeviceId";
	private final static String PREFNAME_REQUEST_SHARED_LIST = "RequestSharedList";
	private final static String PREFNAME_LICENSED = "Licensed";								//< for un-licensed version flag			
	private final static String PREFNAME_DISTANCE_LEVEL = "DistanceLevel";

	// the name of preference variables for settings in SHARED PREFERENCES.
	private final static String PREFNAME_KEEP_ALIVE = "KeepAlive";
	private final static String PREFNAME_APP_NOTI_MODE = "AppNotiMode";
	private final static String PREFNAME_SCAN_PERIOD = "ScanPeriod";
	private final static String PREFNAME_AUTO_DISCONNECT = "AutoDisconnect";
	/**
	 * As with the run-count key, the whole string including its suffix is the key. Only a value
	 * stored under this exact string is loaded into mAutoWifiOff.
	 */
	private final static String PREFNAME_AUTO_WIFI_OFF = "AutoWifiOff_1.7.0";
	private final static String PREFNAME_SHOW_ADHOC = "ShowAdhoc";
	private final static String PREFNAME_AUTO_OPEN_AP = "AutoOpenAp";
	private final static String PREFNAME_REMOVE_INVALID_PROFILE = "RemoveInvalidProfile";
	private final static String PREFNAME_CHANNEL_INTERFERENCE = "ChannelInterference";
	private final static String PREFNAME_USE_WIFI_DONKEY = "UseWifiDonkey";
	private final static String PREFNAME_AUTO_WIFI_ON = "AutoWifiOn";
	private final static String PREFNAME_REDIRECTION_SETTING = "RedirectionSetting";
	private final static String PREFNAME_APP_LANGUAGE = "AppLanguage";
	private final static String PREFNAME_AUTO_RUN = "AutoRun";
	private final static String PREFNAME_NETWORK_ALARM = "NetworkAlarm";

	// the name of preference variables for notice in SHARED PREFERENCES.
	private final static String PREFNAME_SHOW_NOTICE = "ShowNotice";
	private final static String PREFNAME_LAST_NOTICE_ID = "LastNoticeId";
	private final static String PREFNAME_NOTICE_TITLE = "NoticeTitle";
	private final static String PREFNAME_NOTICE_MESSAGE = "NoticeMessage";
	private final static String PREFNAME_NOTICE_BUTTON_TEXT = "NoticeButtonText";
	private final static String PREFNAME_NOTICE_LINK_TYPE = "NoticeLinkType";
	private final static String PREFNAME_NOTICE_LINK_CONTENT = "NoticeLinkContent";
	private final static String PREFNAME_LAST_NOTICE_CHECK = "LastNoticeCheck";

	// default values for some preference variables
	public static final int DEFAULT_RUN_COUNT = 0;
	public static final int DEFAULT_ESTIMATE_RUN_COUNT = 0;
	public static final int DEFAULT_LAST_MENU_ID = 0;
	public static final boolean DEFAULT_MUTE = false;
	public static final int DEFAULT_AP_SHOW_MODE = 0;
	public static final int DEFAULT_MAIN_AWD_SERVER_ID = 0;
	public static final int DEFAULT_MAIN_AIAP_SERVER_ID = 0;
	public static final int DEFAULT_MAIN_ANOTI_SERVER_ID = 0;
	public static final long DEFAULT_LAST_UPDATE_CHECK = 0;
	/**
	 * 7 * 24 * 3600 = 604800, the number of seconds in seven days. It is held as a long to match
	 * the getLong and putLong calls on this key.
	 */
	public static final long DEFAULT_UPDATE_CHECK_PERIOD = 7 * 24 * 3600;  // 7days
	public static final boolean DEFAULT_NEW_INSTALL = true;
	public static final boolean DEFAULT_AUTO_RUN = false;
	public static final boolean DEFAULT_NETWORK_ALARM = true;
	public static final boolean DEFAULT_ALLOW_GPS = false;
	public static final boolean DEFAULT_SHARE_AP = true;
	public static final boolean DEFAULT_AVAIL_PING = true;
	public static final boolean DEFAULT_AP_FILTERING_ENABLE = false;
	public static final boolean DEFAULT_REQUEST_SHARED_LIST = false;
	public static final boolean DEFAULT_LICENSED = true;									//< for un-licensed version flag			
	public static final int DEFAULT_DISTANCE_LEVEL = 100;

	// common application or user preferences(settings)
	public static final boolean DEFAULT_KEEP_ALIVE = true;
	/**
	 * The modes are the ints 0 to 3. setAppNotificationMode does no range check, so any int given
	 * to it is cached and stored as is.
	 */
	public static final int APP_NOTI_MODE_DISABLED = 0;
	public static final int APP_NOTI_MODE_INDICATOR_NOTIFICATION = 1;
	public static final int APP_NOTI_MODE_INDICATOR_ONGOING = 2;
	public static final int APP_NOTI_MODE_ALWAYS = 3;
	public static final int DEFAULT_APP_NOTI_MODE = APP_NOTI_MODE_INDICATOR_NOTIFICATION;
	/**
	 * 30 * 1000 = 30000. It is stored as an int under the ScanPeriod key.
	 */
	public static final int DEFAULT_SCAN_PERIOD = 30 * 1000;
	public static final boolean DEFAULT_AUTO_DISCONNECT = true;
	public static final int DEFAULT_AUTO_WIFI_OFF = 0;
	public static final boolean DEFAULT_SHOW_ADHOC = true;
	public static final boolean DEFAULT_AUTO_OPEN_AP = true;
	public static final boolean DEFAULT_REMOVE_INVALID_PROFILE = true;
	public static final boolean DEFAULT_CHANNEL_INTERFERENCE = true;
	public static final boolean DEFAULT_USE_WIFI_DONKEY = true;
	public static final boolean DEFAULT_AUTO_WIFI_ON = true;
	/**
	 * The value is taken from DataFactory when the class initialises. The same default is used on
	 * load and by restoreDefaultSettingPreferences.
	 */
	public static final String DEFAULT_APP_LANGUAGE = DataFactory.LANGUAGE_CODE;

	// default values for notice
	private static final boolean DEFAULT_SHOW_NOTICE = false;
	private static final int DEFAULT_LAST_NOTICE_ID = 0;
	/**
	 * Both notice text defaults are a single space, not empty. A notice that was never saved
	 * therefore reads back as " " from getNoticeTitle and getNoticeMessage.
	 */
	private static final String DEFAULT_NOTICE_TITLE = " ";
	private static final String DEFAULT_NOTICE_MESSAGE =  " ";
	private static final long DEFAULT_LAST_NOTICE_CHECK = 0;
	/**
	 * A null default means getString returns null when the key is absent, so getDeviceId and the
	 * three notice link and button getters can return null. SharedPreferences.Editor.putString
	 * with null removes the key, so saving a null field deletes its entry.
	 */
	public static final String DEFAULT_DEVICE_ID = null;
	private static final String DEFAULT_NOTICE_BUTTON_TEXT = null;
	private static final String DEFAULT_NOTICE_LINK_TYPE = null;
	private static final String DEFAULT_NOTICE_LINK_CONTENT = null;
	public static final String DEFAULT_APP_VERSION = "0";

	// redirection setting
	public static final int REDIRECTION_MODE_NONE = 0;
	public static final int REDIRECTION_MODE_NOT_SMARTCONNECT = 1;
	public static final int REDIRECTION_MODE_AND_AUTO_FILTERING = 2;
	public static final int DEFAULT_REDIRECTION_SETTING = REDIRECTION_MODE_NONE;

	/**
	 * These are three dirty flags, one per save group. mbChanged guards the 20 general keys,
	 * mbNoticeChanged the 8 notice keys and mbSettingChanged the 15 setting keys. A setter marks
	 * only its own group, so its field is written only when that group is saved.
	 */
	private boolean mbChanged;
	private boolean mbNoticeChanged;
	private boolean mbSettingChanged;
	private boolean mbMute;
	private int mApShowMode;
	private int midLastMenu;

	private int mMainAwdServerId;
	private int mMainAiapServerId;
	private int mMainAnotiServerId;
	private long mtLastUpdateCheck;
	private long mtUpdateCheckPeriod;
	private boolean mbNewInstall;
	private int mRunCount;
	private String mAppVersion;

	/**
	 * The context is kept for the object's whole life. Every load, save and listener registration
	 * calls getSharedPreferences on it again.
	 */
	private Context mContext;
	private boolean mbAllowGps;
	private boolean mbShareAp;
	private int mEstimateRunCount;
	private boolean mbAvailPing;

	private boolean mbApFilterEnable;
	private String mDeviceId;
	private boolean mbRequestSharedList;
	private boolean mbLicensed;			//< for un-licensed version flag			
	private int mDistanceLevel;

	// common application or user preferences(settings)
	private boolean mbKeepAlive;
	private int mAppNotiMode;
	private int mScanPeriod;
	private boolean mAutoDisconnect;
	private int mAutoWifiOff;
	private boolean mbShowAdhoc;
	private boolean mbAutoOpenAp;
	private boolean mbRemoveInvalidProfile;
	private boolean mbChannelInterference;
	private boolean mbUseWifiDonkey;
	private boolean mbAutoWifiOn;
	private int mRedirectionSetting;
	private String mAppLanguage;
	private boolean mbAutoRun;
	private boolean mbNetworkAlarm;

	private boolean mbShowNotice;
	private int mLastNoticeId;
	private String mNoticeTitle;
	private String mNoticeMessage;
	private String mNoticeButtonText;
	private String mNoticeLinkType;
	private String mNoticeLinkContent;
	private long mLastNoticeCheck;

	// loads all stored preferences
	public PreferenceAgent(Context context) 
	{
		// The context must be assigned before loadAllPreferences runs, because loading reads the
		// file through it.
		mContext = context;
		loadAllPreferences();
	}
	@Override
	public void onResume() {

	}

	@Override
	public void onPause() {
		// Pausing flushes any dirty group to storage. onResume does not reload, so the cached
		// fields stay the values in effect, even if the file was changed elsewhere.
		saveAllPreferences();
	}
	@Override
	public void onDestroy() {

	}

	// registers the listener to be called when shared preferences have changed
	public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
	{
		// SharedPreferences.registerOnSharedPreferenceChangeListener keeps only a weak reference
		// to the listener, so the caller must hold on to it for callbacks to go on arriving. The
		// listener fires on the commits made by the save methods below.
		SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(listener);		
	}

	// for licensed or un-licensed application
	public void setLicensed(boolean licensed)
	{
		// Setters never compare the new value with the old one. Setting the same value still marks
		// the general group, and the next save rewrites all 20 of its keys.
		mbChanged = true;
		mbLicensed = licensed;
	}

	public boolean getLicensed()
	{
		return mbLicensed;
	}

	public void setRequestSharedList(boolean brequest)
	{
		mbChanged = true;
		mbRequestSharedList = brequest;
	}

	public boolean getRequestSharedList()
	{
		return mbRequestSharedList;
	}

	public void setDeviceId(String devid)
	{
		mbChanged = true;
		mDeviceId = devid;
	}

	public String getDeviceId()
	{
		return mDeviceId;
	}

	public void setApFilteringEnabled(boolean enabled)
	{
		mbChanged = true;
		mbApFilterEnable = enabled;
	}

	public boolean getApFilteringEnabled()
	{
		return mbApFilterEnable;
	}

	public void setAppVersion(String version)
	{
		mbChanged = true;
		mAppVersion = version;
	}

	public String getAppVersion()
	{
		return mAppVersion;
	}

	public void setAvailPing(boolean bping)
	{
		mbChanged = true;
		mbAvailPing = bping;
	}

	public boolean getAvailPing()
	{
		return mbAvailPing;
	}

	public int getEstimateRunCount()
	{
		return mEstimateRunCount;
	}

	public void setEstimateRunCount(int num)
	{
		// Any int is accepted, including negatives. The value reaches storage only at the next
		// save of the general group.
		mbChanged = true;
		mEstimateRunCount = num;
	}

	public int getRunCount()
	{
		return mRunCount;
	}

	public void setRunCount(int num)
	{
		mbChanged = true;
		mRunCount = num;
	}

	public int getDistanceLevel()
	{
		return mDistanceLevel;
	}

	public void setDistanceLevel(int dist)
	{
		mbChanged = true;
		mDistanceLevel = dist;
	}

	public void setShareAp(boolean bShare)
	{
		mbChanged  = true;
		mbShareAp = bShare;
	}

	public boolean getShareAp()
	{
		return mbShareAp;
	}

	public void setAllowGps(boolean bAllow)
	{
		mbChanged = true;
		mbAllowGps = bAllow;
	}

	public boolean getAllowGps()
	{
		return mbAllowGps;
	}

	public void setNewInstall(boolean bNew)
	{
		mbChanged = true;
		mbNewInstall = bNew;
	}

	public boolean getNewInstall()
	{
		return mbNewInstall;
	}

	public void setLastUpdateCheck(long value)
	{
		mbChanged = true;
		// The value is cached as given, with no check against mtUpdateCheckPeriod. It is persisted
		// by the general group together with the period.
		mtLastUpdateCheck = value;
	}

	public long getLastUpdateCheck()
	{
		return mtLastUpdateCheck;
	}

	public void setUpdateCheckPeriod(long value)
	{
		mbChanged = true;
		mtUpdateCheckPeriod = value;
	}

	public long getUpdateCheckPeriod()
	{
		return mtUpdateCheckPeriod;
	}

	// set Anoti server Id
	public void setMainAnotiServerId(int id)
	{
		// All three server-id setters mark the general group, so any one of them causes all 20
		// general keys to be rewritten.
		mbChanged = true;
		mMainAnotiServerId = id;
	}

	// get Anoti server Id
	public int getMainAnotiServerId()
	{
		return mMainAnotiServerId;
	}

	// get Aiap server Id
	public int getMainAiapServerId()
	{
		return mMainAiapServerId;
	}

	// set Aiap server Id
	public void setMainAiapServerId(int id)
	{
		mbChanged = true;
		mMainAiapServerId = id;
	}

	// get AwD server Id
	public int getMainAwdServerId()
	{
		return mMainAwdServerId;
	}

	// set AwD server Id
	public void setMainAwdServerId(int id)
	{
		mbChanged = true;
		mMainAwdServerId = id;
	}

	// check mute mode
	public boolean getMute()
	{
		return mbMute;
	}

	// set mute mode
	public void setMute(boolean bMute)
	{
		// Example: setMute(true) sets mbChanged. On the next onPause, saveAllPreferences writes
		// Mute=true with the other 19 general keys and clears the flag. A second onPause then
		// writes nothing for this group.
		mbChanged = true;
		mbMute = bMute;
	}

	// get MuneId
	public int getLastMenuId()
	{
		return midLastMenu;
	}

	// set last Menu Id 
	public void setLastMenuId(int MunuId)
	{
		mbChanged = true;
		midLastMenu = MunuId;
	}

	public void setAutoWifiOn(boolean bon)
	{
		// Unlike the setters above, this one marks the settings group. The value is written by
		// saveSettingPreferences, not by the general block of saveAllPreferences.
		mbSettingChanged = true;
		mbAutoWifiOn = bon;
	}

	public boolean getAutoWifiOn()
	{
		return mbAutoWifiOn;
	}

	public boolean getAutoOpenAp()
	{
		return mbAutoOpenAp;
	}

	public void setAutoOpenAp(boolean bAuto)
	{
		mbSettingChanged = true;
		mbAutoOpenAp = bAuto;
	}

	// get Ap Show Mode
	public int getApShowMode()
	{
		return mApShowMode;
	}

	// set AP Show Mode
	public void setApShowMode(int mode)
	{
		// The AP show mode belongs to the general group, not the settings group, even though it
		// sits among setting accessors.
		mbChanged = true;
		mApShowMode = mode;
	}

	public int getAppNotificationMode()
	{
		return mAppNotiMode;
	}

	public void setAppNotificationMode(int mode)
	{
		// The mode is not checked against the APP_NOTI_MODE_ constants before it is cached.
		mbSettingChanged = true;
		mAppNotiMode = mode;
	}

	public int getScanPeriod()
	{
		return mScanPeriod;
	}

	public void setScanPeriod(int period)
	{
		mbSettingChanged = true;
		mScanPeriod = period;
	}

	public void setKeepAlive(boolean bkeep)
	{
		mbSettingChanged = true;
		mbKeepAlive = bkeep;
	}

	public boolean getKeepAlive()
	{
		return mbKeepAlive;
	}

	public boolean getAutoDisconnect()
	{
		return mAutoDisconnect;
	}

	public void setAutoDisconnect(boolean buse)
	{
		mbSettingChanged = true;
		mAutoDisconnect = buse;
	}

	public int getAutoWifiOff()
	{
		return mAutoWifiOff;
	}

	public void setAutoWifiOff(int period)
	{
		mbSettingChanged = true;
		// The parameter is an int period. It is stored under the suffixed AutoWifiOff key, with 0
		// as its default.
		mAutoWifiOff = period;
	}

	public boolean getShowAdhoc()
	{
		return mbShowAdhoc;
	}

	public void setShowAdhoc(boolean bShow)
	{
		mbSettingChanged = true;
		mbShowAdhoc = bShow;
	}

	public boolean getRemoveInvalidProfile()
	{
		return mbRemoveInvalidProfile;
	}

	public void setRemoveInvalidProfile(boolean bRemove)
	{
		mbSettingChanged = true;
		mbRemoveInvalidProfile = bRemove;
	}

	public boolean getChannelInterference()
	{
		return mbChannelInterference;
	}

	public void setChannelInterference(boolean bConsider)
	{
		mbSettingChanged = true;
		mbChannelInterference = bConsider;
	}

	public boolean getUseWifiDonkey()
	{
		return mbUseWifiDonkey;
	}

	public void setUseWifiDonkey(boolean bUse)
	{
		mbSettingChanged = true;
		mbUseWifiDonkey = bUse;
	}

	public int getRedirectionSetting()
	{
		return mRedirectionSetting;
	}

	public void setRedirectionSetting(int id)
	{
		mbSettingChanged = true;
		mRedirectionSetting = id;
	}

	public String getAppLanguageCode()
	{
		return mAppLanguage;
	}

	public void setAppLanguageCode(String langcode)
	{
		mbSettingChanged = true;
		// A null code is cached as given. Saving it then removes the AppLanguage key, and the next
		// load falls back to DEFAULT_APP_LANGUAGE.
		mAppLanguage = langcode;
	}

	public void setAutoRun(boolean enabled)
	{
		mbSettingChanged = true;
		mbAutoRun = enabled;
	}

	public boolean getAutoRun()
	{
		return mbAutoRun;
	}

	public void setNetworkAlarm(boolean enabled)
	{
		mbSettingChanged = true;
		mbNetworkAlarm = enabled;
	}

	public boolean getNetworkAlarm()
	{
		return mbNetworkAlarm;
	}

	public boolean getShowNotice()
	{
		return mbShowNotice;
	}

	public void setShowNotice(boolean bshow)
	{
		// Every notice setter marks only mbNoticeChanged, so notice fields are written by
		// saveNoticePreferences alone.
		mbNoticeChanged = true;
		mbShowNotice = bshow;
	}

	public int getLastNoticeId()
	{
		return mLastNoticeId;
	}

	public void setLastNoticeId(int id)
	{
		mbNoticeChanged = true;
		mLastNoticeId = id;
	}

	public String getNoticeTitle()
	{
		return mNoticeTitle;
	}

	public void setNoticeTitle(String title)
	{
		mbNoticeChanged = true;
		mNoticeTitle = title;
	}

	public String getNoticeMessage()
	{
		return mNoticeMessage;
	}

	public void setNoticeMessage(String msg)
	{
		mbNoticeChanged = true;
		mNoticeMessage = msg;
	}

	public String getNoticeButtonText()
	{
		return mNoticeButtonText;
	}

	public void setNoticeButtonText(String text)
	{
		mbNoticeChanged = true;
		// A null button text, link type or link content removes its key on save. The next load
		// then returns the null default again.
		mNoticeButtonText = text;
	}

	public String getNoticeLinkType()
	{
		return mNoticeLinkType;
	}

	public void setNoticeLinkType(String type)
	{
		mbNoticeChanged = true;
		mNoticeLinkType = type;
	}

	public String getNoticeLinkContent()
	{
		return mNoticeLinkContent;
	}

	public void setNoticeLinkContent(String content)
	{
		mbNoticeChanged = true;
		mNoticeLinkContent = content;
	}

	public long getLastNoticeCheck()
	{
		return mLastNoticeCheck;
	}

	public void setLastNoticeCheck(long time)
	{
		mbNoticeChanged = true;
		// The check time is cached as given. It is stored with putLong alongside the other notice
		// keys.
		mLastNoticeCheck = time;
	}

	private void loadAllPreferences()
	{
		// The getter calls run in three groups: 20 general, 15 setting and 8 notice keys. If a key
		// exists but holds another type, the typed getter throws ClassCastException rather than
		// returning the default.
		SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		mbMute = prefs.getBoolean(PREFNAME_MUTE, DEFAULT_MUTE);
		mApShowMode = prefs.getInt(PREFNAME_AP_SHOW_MODE, DEFAULT_AP_SHOW_MODE);
		midLastMenu = prefs.getInt(PREFNAME_LAST_MENU_ID, DEFAULT_LAST_MENU_ID);
		mMainAwdServerId = prefs.getInt(PREFNAME_MAIN_AWD_SERVER_ID, DEFAULT_MAIN_AWD_SERVER_ID);
		mMainAiapServerId = prefs.getInt(PREFNAME_MAIN_AIAP_SERVER_ID, DEFAULT_MAIN_AIAP_SERVER_ID);
		mMainAnotiServerId = prefs.getInt(PREFNAME_MAIN_ANOTI_SERVER_ID, DEFAULT_MAIN_ANOTI_SERVER_ID);
		mtLastUpdateCheck = prefs.getLong(PREFNAME_LAST_UPDATE_CHECK, DEFAULT_LAST_UPDATE_CHECK);
		mtUpdateCheckPeriod = prefs.getLong(PREFNAME_UPDATE_CHECK_PERIOD, DEFAULT_UPDATE_CHECK_PERIOD);
		mbNewInstall = prefs.getBoolean(PREFNAME_NEW_INSTALL, DEFAULT_NEW_INSTALL);
		mbAllowGps = prefs.getBoolean(PREFNAME_ALLOW_GPS, DEFAULT_ALLOW_GPS);
		mbShareAp = prefs.getBoolean(PREFNAME_SHARE_AP, DEFAULT_SHARE_AP);
		mEstimateRunCount = prefs.getInt(PREFNAME_ESTIMATE_RUN_COUNT, DEFAULT_ESTIMATE_RUN_COUNT);
		mRunCount = prefs.getInt(PREFNAME_RUN_COUNT, DEFAULT_RUN_COUNT);
		mbAvailPing = prefs.getBoolean(PREFNAME_AVAIL_PING, DEFAULT_AVAIL_PING);
		// When the key is absent, the version reads as the string "0". It is never null unless
		// null is later set and saved, which removes the key.
		mAppVersion = prefs.getString(PREFNAME_APP_VERSION, DEFAULT_APP_VERSION);
		mbApFilterEnable = prefs.getBoolean(PREFNAME_AP_FILTERING_ENABLE, DEFAULT_AP_FILTERING_ENABLE);
		// This stays null until setDeviceId stores a value and the general group is saved.
		mDeviceId = prefs.getString(PREFNAME_DEVICE_ID, DEFAULT_DEVICE_ID);
		mbRequestSharedList  = prefs.getBoolean(PREFNAME_REQUEST_SHARED_LIST, DEFAULT_REQUEST_SHARED_LIST);
		mbLicensed = prefs.getBoolean(PREFNAME_LICENSED, DEFAULT_LICENSED);					//< for un-licensed version flag			
		mDistanceLevel = prefs.getInt(PREFNAME_DISTANCE_LEVEL, DEFAULT_DISTANCE_LEVEL);

		mbKeepAlive = prefs.getBoolean(PREFNAME_KEEP_ALIVE, DEFAULT_KEEP_ALIVE);
		mAppNotiMode = prefs.getInt(PREFNAME_APP_NOTI_MODE, DEFAULT_APP_NOTI_MODE);
		mScanPeriod = prefs.getInt(PREFNAME_SCAN_PERIOD, DEFAULT_SCAN_PERIOD);
		mAutoDisconnect = prefs.getBoolean(PREFNAME_AUTO_DISCONNECT, DEFAULT_AUTO_DISCONNECT);
		mAutoWifiOff = prefs.getInt(PREFNAME_AUTO_WIFI_OFF, DEFAULT_AUTO_WIFI_OFF);
		mbShowAdhoc = prefs.getBoolean(PREFNAME_SHOW_ADHOC, DEFAULT_SHOW_ADHOC);
		mbAutoOpenAp = prefs.getBoolean(PREFNAME_AUTO_OPEN_AP, DEFAULT_AUTO_OPEN_AP);
		mbRemoveInvalidProfile = prefs.getBoolean(PREFNAME_REMOVE_INVALID_PROFILE, DEFAULT_REMOVE_INVALID_PROFILE);
		mbChannelInterference = prefs.getBoolean(PREFNAME_CHANNEL_INTERFERENCE, DEFAULT_CHANNEL_INTERFERENCE);
		mbUseWifiDonkey = prefs.getBoolean(PREFNAME_USE_WIFI_DONKEY, DEFAULT_USE_WIFI_DONKEY);
		mbAutoWifiOn = prefs.getBoolean(PREFNAME_AUTO_WIFI_ON, DEFAULT_AUTO_WIFI_ON);
		mbAutoRun = prefs.getBoolean(PREFNAME_AUTO_RUN, DEFAULT_AUTO_RUN);
		mbNetworkAlarm = prefs.getBoolean(PREFNAME_NETWORK_ALARM, DEFAULT_NETWORK_ALARM);
		mRedirectionSetting = prefs.getInt(PREFNAME_REDIRECTION_SETTING, DEFAULT_REDIRECTION_SETTING);
		// The language default is taken from DataFactory only when the key is absent.
		mAppLanguage = prefs.getString(PREFNAME_APP_LANGUAGE,DEFAULT_APP_LANGUAGE);

		mbShowNotice = prefs.getBoolean(PREFNAME_SHOW_NOTICE, DEFAULT_SHOW_NOTICE);
		mLastNoticeId = prefs.getInt(PREFNAME_LAST_NOTICE_ID, DEFAULT_LAST_NOTICE_ID);
		mNoticeTitle = prefs.getString(PREFNAME_NOTICE_TITLE, DEFAULT_NOTICE_TITLE);
		mNoticeMessage = prefs.getString(PREFNAME_NOTICE_MESSAGE, DEFAULT_NOTICE_MESSAGE);
		mLastNoticeCheck = prefs.getLong(PREFNAME_LAST_NOTICE_CHECK, DEFAULT_LAST_NOTICE_CHECK);
		mNoticeButtonText = prefs.getString(PREFNAME_NOTICE_BUTTON_TEXT, DEFAULT_NOTICE_BUTTON_TEXT);
		mNoticeLinkType = prefs.getString(PREFNAME_NOTICE_LINK_TYPE, DEFAULT_NOTICE_LINK_TYPE);
		mNoticeLinkContent = prefs.getString(PREFNAME_NOTICE_LINK_CONTENT, DEFAULT_NOTICE_LINK_CONTENT);
	}

	/**
	 * saveAllPreferences
	 * 
	 * save all preference variables updated during the application was run.
	 */
	public void saveAllPreferences()
	{
		// The general group is written only when one of its setters, or restoreDefaultPreferences,
		// has set mbChanged. Otherwise this block is skipped entirely.
		if(mbChanged)
		{
			SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();

			editor.putBoolean(PREFNAME_MUTE, mbMute);
			editor.putInt(PREFNAME_AP_SHOW_MODE, mApShowMode);
			editor.putInt(PREFNAME_LAST_MENU_ID, midLastMenu);
			editor.putInt(PREFNAME_MAIN_AWD_SERVER_ID, mMainAwdServerId);
			editor.putInt(PREFNAME_MAIN_AIAP_SERVER_ID, mMainAiapServerId);
			editor.putInt(PREFNAME_MAIN_ANOTI_SERVER_ID, mMainAnotiServerId);
			editor.putBoolean(PREFNAME_NEW_INSTALL, mbNewInstall);
			editor.putBoolean(PREFNAME_ALLOW_GPS, mbAllowGps);
			editor.putLong(PREFNAME_LAST_UPDATE_CHECK, mtLastUpdateCheck);
			editor.putLong(PREFNAME_UPDATE_CHECK_PERIOD, mtUpdateCheckPeriod);
			editor.putBoolean(PREFNAME_SHARE_AP, mbShareAp);
			editor.putInt(PREFNAME_ESTIMATE_RUN_COUNT, mEstimateRunCount);
			editor.putInt(PREFNAME_RUN_COUNT, mRunCount);
			editor.putBoolean(PREFNAME_AVAIL_PING, mbAvailPing);
			editor.putString(PREFNAME_APP_VERSION, mAppVersion);
			editor.putBoolean(PREFNAME_AP_FILTERING_ENABLE, mbApFilterEnable);
			editor.putString(PREFNAME_DEVICE_ID, mDeviceId);
			editor.putBoolean(PREFNAME_REQUEST_SHARED_LIST, mbRequestSharedList);
			editor.putBoolean(PREFNAME_LICENSED, mbLicensed);	//< for un-licensed version flag			
			editor.putInt(PREFNAME_DISTANCE_LEVEL, mDistanceLevel);
			// commit writes synchronously, and its boolean result is ignored here. The flag is
			// cleared whether or not the write succeeded.
			editor.commit();
			mbChanged = false;
		}
		// The notice and setting groups are checked on every call, whatever mbChanged was. Each
		// commits through its own editor, so one call can cause up to three separate disk writes.
		saveNoticePreferences();
		saveSettingPreferences();
	}
	private void saveSettingPreferences()
	{
		// Only the 15 setting keys are written here. The flag is cleared after commit, so a later
		// call writes nothing until another setting setter runs.
		if(mbSettingChanged)
		{
			SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(PREFNAME_KEEP_ALIVE, mbKeepAlive);
			editor.putInt(PREFNAME_APP_NOTI_MODE, mAppNotiMode);
			editor.putInt(PREFNAME_SCAN_PERIOD, mScanPeriod);
			editor.putBoolean(PREFNAME_AUTO_DISCONNECT, mAutoDisconnect);
			editor.putInt(PREFNAME_AUTO_WIFI_OFF,mAutoWifiOff);
			editor.putBoolean(PREFNAME_SHOW_ADHOC, mbShowAdhoc);
			editor.putBoolean(PREFNAME_AUTO_OPEN_AP, mbAutoOpenAp);
			editor.putBoolean(PREFNAME_REMOVE_INVALID_PROFILE, mbRemoveInvalidProfile);
			editor.putBoolean(PREFNAME_CHANNEL_INTERFERENCE, mbChannelInterference);
			editor.putBoolean(PREFNAME_USE_WIFI_DONKEY, mbUseWifiDonkey);
			editor.putBoolean(PREFNAME_AUTO_WIFI_ON, mbAutoWifiOn);
			editor.putBoolean(PREFNAME_AUTO_RUN, mbAutoRun);
			editor.putBoolean(PREFNAME_NETWORK_ALARM, mbNetworkAlarm);
			editor.putInt(PREFNAME_REDIRECTION_SETTING, mRedirectionSetting);
			editor.putString(PREFNAME_APP_LANGUAGE, mAppLanguage);
			editor.commit();
			mbSettingChanged = false;
		}		
	}

	private void saveNoticePreferences()
	{
		// The 8 notice keys are written only when a notice setter or
		// restoreDefaultNoticePreferences has set this flag.
		if(mbNoticeChanged)
		{
			SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(PREFNAME_SHOW_NOTICE, mbShowNotice);
			editor.putInt(PREFNAME_LAST_NOTICE_ID, mLastNoticeId);
			editor.putString(PREFNAME_NOTICE_TITLE, mNoticeTitle);
			editor.putString(PREFNAME_NOTICE_MESSAGE, mNoticeMessage);
			editor.putLong(PREFNAME_LAST_NOTICE_CHECK, mLastNoticeCheck);
			editor.putString(PREFNAME_NOTICE_BUTTON_TEXT, mNoticeButtonText);
			editor.putString(PREFNAME_NOTICE_LINK_TYPE, mNoticeLinkType);
			editor.putString(PREFNAME_NOTICE_LINK_CONTENT, mNoticeLinkContent);
			editor.commit();
			mbNoticeChanged = false;
		}
	}
	/**
	 * Only the 20 general fields are reset; settings and notice fields keep their values. The save
	 * call still flushes any pending setting or notice changes along with the reset.
	 */
	public void restoreDefaultPreferences()
	{
		mbMute = DEFAULT_MUTE;
		mApShowMode = DEFAULT_AP_SHOW_MODE; 
		midLastMenu = DEFAULT_LAST_MENU_ID;
		mMainAwdServerId = DEFAULT_MAIN_AWD_SERVER_ID;
		mMainAiapServerId = DEFAULT_MAIN_AIAP_SERVER_ID;
		mMainAnotiServerId = DEFAULT_MAIN_ANOTI_SERVER_ID;
		mtLastUpdateCheck = DEFAULT_LAST_UPDATE_CHECK;
		mtUpdateCheckPeriod = DEFAULT_UPDATE_CHECK_PERIOD;
		mbNewInstall = DEFAULT_NEW_INSTALL;
		mbAllowGps = DEFAULT_ALLOW_GPS;
		mbShareAp = DEFAULT_SHARE_AP;
		mEstimateRunCount = DEFAULT_ESTIMATE_RUN_COUNT;
		mRunCount = DEFAULT_RUN_COUNT;
		mbAvailPing = DEFAULT_AVAIL_PING;
		mAppVersion = DEFAULT_APP_VERSION;
		mbApFilterEnable = DEFAULT_AP_FILTERING_ENABLE;		
		mDeviceId = DEFAULT_DEVICE_ID;
		mbRequestSharedList = DEFAULT_REQUEST_SHARED_LIST;
		mbLicensed = DEFAULT_LICENSED;					//< for un-licensed version flag			
		mDistanceLevel = DEFAULT_DISTANCE_LEVEL;

		// The flag is raised so the save writes the defaults even if nothing else was dirty.
		// Without it, the file would keep the old values and the next load would bring them back.
		mbChanged = true;
		saveAllPreferences();
	}
	/**
	 * The 15 setting fields are reset and then saved at once. Any dirty general or notice fields
	 * are committed in the same call.
	 */
	public void restoreDefaultSettingPreferences()
	{
		mScanPeriod = DEFAULT_SCAN_PERIOD;
		mAutoDisconnect = DEFAULT_AUTO_DISCONNECT;
		mAutoWifiOff = DEFAULT_AUTO_WIFI_OFF;
		mAppNotiMode = DEFAULT_APP_NOTI_MODE;
		mbRemoveInvalidProfile = DEFAULT_REMOVE_INVALID_PROFILE;
		mbChannelInterference = DEFAULT_CHANNEL_INTERFERENCE;
		mbUseWifiDonkey = DEFAULT_USE_WIFI_DONKEY;
		mbKeepAlive = DEFAULT_KEEP_ALIVE;
		mbShowAdhoc = DEFAULT_SHOW_ADHOC;
		mbAutoOpenAp = DEFAULT_AUTO_OPEN_AP;
		mbAutoWifiOn = DEFAULT_AUTO_WIFI_ON;
		mRedirectionSetting = DEFAULT_REDIRECTION_SETTING;
		mAppLanguage = DEFAULT_APP_LANGUAGE;
		mbAutoRun = DEFAULT_AUTO_RUN;
		mbNetworkAlarm = DEFAULT_NETWORK_ALARM;

		mbSettingChanged = true;
		saveAllPreferences();
	}

	/**
	 * The 8 notice fields are reset, and their flag is raised so the save runs. The three null
	 * defaults remove their keys from the file, and title and message are stored as a single
	 * space.
	 */
	public void restoreDefaultNoticePreferences()
	{
		mbShowNotice = DEFAULT_SHOW_NOTICE;
		mLastNoticeId = DEFAULT_LAST_NOTICE_ID;
		mNoticeTitle = DEFAULT_NOTICE_TITLE;
		mNoticeMessage = DEFAULT_NOTICE_MESSAGE;
		mNoticeButtonText = DEFAULT_NOTICE_BUTTON_TEXT;
		mNoticeLinkType = DEFAULT_NOTICE_LINK_TYPE;
		mNoticeLinkContent = DEFAULT_NOTICE_LINK_CONTENT;
		mLastNoticeCheck = DEFAULT_LAST_NOTICE_CHECK;

		mbNoticeChanged = true;
		saveAllPreferences();
	}
}
