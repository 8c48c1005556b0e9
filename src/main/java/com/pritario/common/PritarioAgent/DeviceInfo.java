/*
 * Captures a serializable snapshot of device, app, platform, network, locale, country and license
 * details, read from BaseInfo static fields and PritarioAgent globals at construction. It also
 * tracks which parts changed since the snapshot was stored. Six section objects sit in mInfoList
 * in a fixed order, and whole-snapshot comparison and update pair them by index, so two DeviceInfo
 * lists line up only because the same constructor built both. checkUpdate builds a fresh snapshot,
 * copies each differing section into this one and flags it new. isSomethingChanged reports whether
 * any flag is set, and SetNew sets or clears all flags together. toText renders line-based "key:
 * value" text with a {tag} header before each section.
 */
package com.pritario.common.PritarioAgent;

import java.io.Serializable;
import java.util.ArrayList;

public class DeviceInfo implements Serializable {
	private static final long serialVersionUID = 484796502896588318L;

	/**
	 * Key strings that match the labels toText writes for the device-level fields.
	 */
	public static final String TAG = "device";
	public static final String DEVID = "devid";
	public static final String MODEL = "model";
	public static final String MANUFACTURER = "manufacturer";
	public static final String WIDTHPIXEL = "width";
	public static final String HEIGHTPIXEL = "height";
	public static final String DENSITY = "density";
	public static final String DENSITY_DPI = "densitydpi";
	public static final String SCALED_DENSITY = "scaleddensity";
	public static final String XDPI = "xdpi";
	public static final String YDPI = "ydpi";
	
	/**
	 * Starts true for every new snapshot; only SetNew changes it, and isNewInstall reports it.
	 */
	boolean mbNewInstall = true;

	public String  mDevId;
	public String  mModel;
	public String  mManufacturer;
	public int mWidthPixel;
	public int mHeightPixel;
	public float mDensity;
	public int mDensityDpi;
	public float mScaledDensity;
	public float mXdpi;
	public float myDpi;
	
	/**
	 * Holds App, Platform, Network, Locale, Country and Others, in the order the constructor adds
	 * them; isSame and checkUpdate depend on that order being the same in both snapshots they
	 * compare.
	 */
	public ArrayList<CommonDeviceInfo> mInfoList = new ArrayList<CommonDeviceInfo>();
	public AppInfo mAppInfo = new AppInfo();
	/**
	 * Not added to mInfoList, so isSame, checkUpdate, SetNew and isSomethingChanged never look at
	 * it.
	 */
	public MemberInfo mMemberInfo = new MemberInfo(" ", 0, 'm');

	private PlatformInfo mPlatformInfo = new PlatformInfo();
	private NetworkInfo mNetworkInfo = new NetworkInfo();
	private LocaleInfo mLocaleInfo = new LocaleInfo();
	/**
	 * Built in the constructor rather than here because it needs the country argument.
	 */
	private CountryInfo mCountryInfo;
	public OthersInfo mOthersInfo;

	public DeviceInfo(String country) {
		mCountryInfo = new CountryInfo(country);
		// Reads the license id from global state, so PritarioAgent.mGlobalVar must be set before
		// any DeviceInfo is built, and that includes the snapshot made inside checkUpdate.
		mOthersInfo = new OthersInfo(PritarioAgent.mGlobalVar.mLicenseId);
		// The order of these adds fixes each section's index in every snapshot; reordering them
		// changes what isSame and checkUpdate pair up.
		mInfoList.add(mAppInfo);
		mInfoList.add(mPlatformInfo);
		mInfoList.add(mNetworkInfo);
		mInfoList.add(mLocaleInfo);
        mInfoList.add(mCountryInfo);
        mInfoList.add(mOthersInfo);
        
		// A null model or manufacturer becomes "unknown", and newlines become spaces so each value
		// stays on a single "key: value" line of toText.
		mDevId = BaseInfo.DEVICE_ID;
		mModel = (BaseInfo.MODEL_NAME == null) ? "unknown" : BaseInfo.MODEL_NAME.replace('\n', ' ');
		mManufacturer = (BaseInfo.MANUFACTURER == null) ? "unknown" : BaseInfo.MANUFACTURER.replace('\n', ' ');
		mWidthPixel = BaseInfo.SCREEN_WIDTH;
		mHeightPixel = BaseInfo.SCREEN_HEIGHT;
		mDensity = BaseInfo.SCREEN_DENSITY;
		mDensityDpi = BaseInfo.SCREEN_DENSITY_DPI;
		mScaledDensity = BaseInfo.SCREEN_SCALED_DENSITY;
		mXdpi = BaseInfo.SCREEN_XDPI;
		myDpi = BaseInfo.SCREEN_YDPI;
	}

	/**
	 * Base for every section; subclasses override toText, isSame and setInfo. The base toText
	 * returns null, so getSize only works on a subclass that overrides toText. As a non-static
	 * inner class, each instance holds its enclosing DeviceInfo, and serialization carries that
	 * along.
	 */
	public class CommonDeviceInfo implements Serializable {
		private static final long serialVersionUID = -4736515415374921366L;
		/**
		 * Set to true by checkUpdate when the section differs from a fresh reading;
		 * DeviceInfo.SetNew also sets it.
		 */
		boolean mbNew = false;
		
		public int getSize() {
			return this.toText().length();
		}
		
		public String toText() { return null; }
		
		public boolean isSame(Object obj) { return false; }
		
		public boolean isNew() {	return mbNew;	}
		public void SetNew(boolean bnew) {	mbNew = bnew;	}
		public void setInfo(Object info) { ; }
	}
	
	class AppInfo extends CommonDeviceInfo implements Serializable {
		private static final long serialVersionUID = 3389787561466309396L;

		public static final String TAG = "appinfo";
		public static final String ID = "id";
		public static final String NAME = "name";
		public static final String VERSION = "version";
		public static final String GROUPID = "appgroupid";
		public static final String MARKETID = "marketid";

		public String mId;
		public String mName;
		public String mVersion;
		public String mGroupId;
		public String mMarketId;
		
		/**
		 * Each null source falls back to "unknown", and newlines are flattened to spaces as
		 * elsewhere.
		 */
		public AppInfo() {
			mId = (BaseInfo.APP_IDENTIFIER == null) ? "unknown" : BaseInfo.APP_IDENTIFIER.replace('\n', ' ');
			mName = (BaseInfo.APP_NAME == null) ? "unknown" : BaseInfo.APP_NAME.replace('\n', ' ');
			mVersion = (BaseInfo.APP_VERSION_STRING == null) ? "unknown" : BaseInfo.APP_VERSION_STRING.replace('\n', ' ');
			mGroupId = (BaseInfo.APP_GROUPID == null) ? "unknown" : BaseInfo.APP_GROUPID.replace('\n', ' ');
			mMarketId = (BaseInfo.MARKETID == null) ? "unknown" : BaseInfo.MARKETID.replace('\n', ' ');
		}
		
		@Override
		public void setInfo(Object info) {
			// Copies every field from another AppInfo; an argument of any other type makes this
			// cast throw ClassCastException.
			AppInfo appinfo = (AppInfo)info;
			mId = appinfo.mId;
			mName = appinfo.mName;
			mVersion = appinfo.mVersion;
			mGroupId = appinfo.mGroupId;
			mMarketId = appinfo.mMarketId;
		}
		
		@Override
		public int getSize() {
			return toText().length();
		}

		@Override
		public String toText() {
			String tmp = new String();
			tmp += "{appinfo}\n";
			tmp += "id: " + mId + "\n";
			tmp += "name: " + mName + "\n";
			tmp += "version: " + mVersion + "\n";
			tmp += "appgroupid: " + mGroupId + "\n";
			tmp += "marketid: " + mMarketId + "\n";
			return tmp;
		}

		@Override
		public boolean isSame(Object obj) {
			boolean bsame = false;
			if (obj != null) {
				AppInfo info = (AppInfo)obj;
				if (info.mId.equals(mId) && info.mVersion.equals(mVersion))
					bsame = true;
			}
			return bsame;
		}
	}

	public class MemberInfo extends CommonDeviceInfo implements Serializable {
		private static final long serialVersionUID = -2019818696815744947L;
		
		public static final String TAG = "member";
		public static final String ID = "id";
		public static final String AGE = "age";
		public static final String SEX = "sex";

		public String mId;
		public int mAge;
		public char mSex;
		
		public MemberInfo(String id, int age, char sex) {
			// A null id becomes "unknown"; age and sex are kept exactly as given.
			mId = (id == null) ? "unknown" : id.replace('\n', ' ');
			mAge = age;
			mSex = sex;
		}
		
		@Override
		public void setInfo(Object info) {
			MemberInfo meminfo = (MemberInfo)info;
			mId = meminfo.mId;
			mAge = meminfo.mAge;
			mSex = meminfo.mSex;
		}
		
		@Override
		public String toText() {
			String tmp = new String();
			tmp += "{member}\n";
			tmp += "id: " + mId + "\n";
			tmp += "age: " + mAge + "\n";
			tmp += "sex: " + mSex + "\n";
			return tmp;
		}

		@Override
		public boolean isSame(Object obj) {
			boolean bsame = false;
			if (obj != null) {
				MemberInfo member = (MemberInfo)obj;
				// All three fields must match; age and sex are compared as primitives.
				if (member.mId.equals(mId) && (member.mAge == mAge) && (member.mSex == mSex))
					bsame = true;
			}
			return bsame;
		}
	}

	class PlatformInfo extends CommonDeviceInfo implements Serializable {
		private static final long serialVersionUID = -6582865508318924997L;

		public static final String TAG = "platform";
		public static final String NAME = "name";
		public static final String VERSION = "version";

		public String mName;
		public String mVersion;

		public PlatformInfo() {
			// The name is always the literal "android"; only the version comes from BaseInfo.
			mName = (("android" == null) ? "unknown" : "android".replace('\n', ' '));
			mVersion = (BaseInfo.PLATFORM_VERSION == null) ? "unknown" : BaseInfo.PLATFORM_VERSION.replace('\n', ' ');
		}

		@Override
		public void setInfo(Object info) {
			PlatformInfo platinfo = (PlatformInfo)info;
			mName = platinfo.mName;
			mVersion = platinfo.mVersion;
		}
		
		@Override
		public String toText() {
			String tmp = new String();
			tmp += "{platform}\n";
			tmp += "name: " + mName + "\n";
			tmp += "version: " + mVersion + "\n";
			return tmp;
		}

		@Override
		public boolean isSame(Object obj) {
			boolean bsame = false;
			if (obj != null) {
				PlatformInfo info = (PlatformInfo)obj;
				if (info.mName.equals(mName) && info.mVersion.equals(mVersion))
					bsame = true;
			}
			return bsame;
		}
	}

	class NetworkInfo extends CommonDeviceInfo implements Serializable {
		private static final long serialVersionUID = -2665838005946077939L;

		public static final String TAG = "network";
		public static final String CODE = "code";
		public static final String NAME = "name";
		public static final String COUNTRY = "country";
		public static final String PHONETYPE = "phonetype";

		public String mCode;
		public String mName;
		public String mCountry;
		public String mPhoneType;
		
		public NetworkInfo() {
			// A missing operator code falls back to "000000" and a missing country to "XX", rather
			// than "unknown".
			mCode = (BaseInfo.NETWORK_OPERATOR_CODE == null) ? "000000" : BaseInfo.NETWORK_OPERATOR_CODE.replace('\n', ' ');
			mName = (BaseInfo.NETWORK_NAME == null) ? "unknown" : BaseInfo.NETWORK_NAME.replace('\n', ' ');
			mCountry = (BaseInfo.NETWORK_COUNTRY == null) ? "XX" : BaseInfo.NETWORK_COUNTRY.replace('\n', ' ');
			mPhoneType = (BaseInfo.NETWORK_PHONE_TYPE == null) ? "unknown" : BaseInfo.NETWORK_PHONE_TYPE.replace('\n', ' ');
		}
		
		@Override
		public void setInfo(Object info) {
			NetworkInfo netinfo = (NetworkInfo)info;
			mCode = netinfo.mCode;
			mName = netinfo.mName;
			mCountry = netinfo.mCountry;
			mPhoneType = netinfo.mPhoneType;
		}
		
		@Override
		public String toText() {
			String tmp = new String();
			tmp += "{network}\n";
			tmp += "code: " + mCode + "\n";
			tmp += "name: " + mName + "\n";
			tmp += "country: " + mCountry + "\n";
			tmp += "phonetype: " + mPhoneType + "\n";
			return tmp;
		}

		@Override
		public boolean isSame(Object obj) {
			boolean bsame = false;
			if (obj != null) {
				NetworkInfo info = (NetworkInfo)obj;
				// Only the operator code is compared, so a new network name, country or phone type
				// under the same code counts as unchanged.
				if (info.mCode.equals(mCode))
					bsame = true;
			}
			return bsame;
		}
	}

	class LocaleInfo extends CommonDeviceInfo implements Serializable {
		private static final long serialVersionUID = 4806454268029973834L;

		public static final String TAG = "locale";
		public static final String COUNTRY = "country";
		public static final String LANGUAGE = "language";

		public String mLanguage;
		public String mCountry;
		
		public LocaleInfo() {
			// Both locale parts fall back to "XX" when missing.
			mLanguage = (BaseInfo.LOCALE_LANGUAGE == null) ? "XX" : BaseInfo.LOCALE_LANGUAGE.replace('\n', ' ');
			mCountry = (BaseInfo.LOCALE_COUNTRY == null) ? "XX" : BaseInfo.LOCALE_COUNTRY.replace('\n', ' ');
		}
		
		@Override
		public void setInfo(Object info) {
			LocaleInfo localeinfo = (LocaleInfo)info;
			mLanguage = localeinfo.mLanguage;
			mCountry = localeinfo.mCountry;
		}
		
		@Override
		public String toText() {
			String tmp = new String();
			tmp += "{locale}\n";
			tmp += "language: " + mLanguage + "\n";
			tmp += "country: " + mCountry + "\n";
			return tmp;
		}

		@Override
		public boolean isSame(Object obj) {
			boolean bsame = false;
			if (obj != null) {
				LocaleInfo info = (LocaleInfo)obj;
				if (info.mLanguage.equals(mLanguage) && info.mCountry.equals(mCountry))
					bsame = true;
			}
			return bsame;
		}
	}

	class CountryInfo extends CommonDeviceInfo implements Serializable {
		private static final long serialVersionUID = 8019951807093075460L;

		public static final String TAG = "location";
		public static final String COUNTRY = "country";

		public String mCountry;

		public CountryInfo(String country) {
			// A null argument asks PritarioAgent.mCountrySetter for the country instead, so
			// building a DeviceInfo with null needs that setter in place.
			mCountry = (country == null) ? PritarioAgent.mCountrySetter.getCountry() : country.replace('\n', ' ');
		}
		
		@Override
		public void setInfo(Object info) {
			CountryInfo countryinfo = (CountryInfo)info;
			mCountry = countryinfo.mCountry;
		}

		@Override
		public String toText() {
			String tmp = new String();
			tmp += "{location}\n";
			tmp += "country: " + mCountry + "\n";
			return tmp;
		}

		@Override
		public boolean isSame(Object obj) {
			boolean bsame = false;
			if (obj != null) {
				CountryInfo info = (CountryInfo)obj;
				if (info.mCountry.equals(mCountry))
					bsame = true;
			}
			return bsame;
		}
	}

	class OthersInfo extends CommonDeviceInfo implements Serializable {
		private static final long serialVersionUID = 8650179096800795869L;

		public static final String TAG = "others";
		public static final String LICENSING = "license";
		
		public String mLicensing;

		public OthersInfo(int licensing) {
			// 0: licensed, 2: not licensed, anything else: unknown
			switch (licensing)	{
			case 0:
				mLicensing = "y";
				break;
			case 2:
				mLicensing = "n";
				break;
			default:
				mLicensing = "u";
			}
		}
		
		@Override
		public void setInfo(Object info) {
			OthersInfo othersinfo = (OthersInfo)info;
			mLicensing = othersinfo.mLicensing;
		}

		@Override
		public String toText() {
			// For "y" this produces "{others}\n" (9 chars) plus "license: y\n" (11 chars), so
			// getSize returns 20.
			String tmp = new String();
			tmp += "{others}\n";
			tmp += "license: " + mLicensing + "\n";
			return tmp;
		}
		
		@Override
		public boolean isSame(Object obj) {
			boolean bsame = false;
			if (obj != null) {
				OthersInfo info = (OthersInfo)obj;
				if (info.mLicensing.equals(mLicensing))
					bsame = true;
			}
			return bsame;
		}
	}
	
	/**
	 * Writes the device fields, then the App, Platform, Network, Locale and Country sections in
	 * that order; the Others and member sections are not part of this text.
	 */
	public String toText() {
		String tmp = new String();
		tmp += "{device}\n";
		tmp += "devid: " + mDevId + "\n";
		tmp += "model: " + mModel + "\n";
		tmp += "manufacturer: " + mManufacturer + "\n";
		tmp += "width: " + mWidthPixel + "\n";
		tmp += "height: " + mHeightPixel + "\n";
		tmp += "density: " + mDensity + "\n";
		tmp += "densitydpi: " + mDensityDpi + "\n";
		tmp += "scaleddensity: " + mScaledDensity + "\n";
		tmp += "xdpi: " + mXdpi + "\n";
		tmp += "ydpi: " + myDpi + "\n";
		tmp += mAppInfo.toText();
		tmp += mPlatformInfo.toText();
		tmp += mNetworkInfo.toText();
		tmp += mLocaleInfo.toText();
		tmp += mCountryInfo.toText();
		return tmp;
	}

	/**
	 * Pairs sections by index and returns false at the first mismatch. obj must be a DeviceInfo
	 * whose list is at least as long as this one, as every instance from the constructor is. A
	 * null argument gives false.
	 */
	public boolean isSame(Object obj) {
		boolean bsame = false;
		if (obj != null) {
			DeviceInfo devinfo = (DeviceInfo)obj;
			for (int i = 0; i < mInfoList.size(); i++) {
				if (!mInfoList.get(i).isSame(devinfo.mInfoList.get(i)))
					return bsame;
			}
			bsame = true;
		}
		return bsame;
	}
	
	/**
	 * Sets the install flag and each listed section's flag to the same value; passing false clears
	 * everything isSomethingChanged would report.
	 */
	public void SetNew(boolean bnew) {
		mbNewInstall = bnew;
		for (CommonDeviceInfo info : mInfoList)
			info.SetNew(bnew);
	}
	
	public boolean isNewInstall() {
		return mbNewInstall;
	}

	/**
	 * True as soon as any section in mInfoList is flagged new.
	 */
	public boolean isSomethingChanged() {
		boolean bsomethingnew = false;
		for (CommonDeviceInfo info : mInfoList) {
			if (info.isNew()) {
				bsomethingnew = true;
				break;
			}
		}
		return bsomethingnew;
	}
	
	/**
	 * Builds a new snapshot from current BaseInfo values and the given country, then walks the
	 * sections by index. For example, if the app version went from 1.0 to 1.1, AppInfo.isSame
	 * fails, so that section is flagged new, all five app fields are copied over, and true is
	 * returned. A section already flagged new is copied and reported again even when unchanged, so
	 * the result stays true until SetNew(false) clears the flags.
	 */
	public boolean checkUpdate(String country) {
		boolean mbChanged = false;
		DeviceInfo devinfo = new DeviceInfo(country);
		for (int i = 0; i < mInfoList.size(); i++) {
			if (!mInfoList.get(i).isSame(devinfo.mInfoList.get(i)) ||
					mInfoList.get(i).isNew())
			{
				mInfoList.get(i).SetNew(true);
				// Copies the fresh values in so later comparisons measure against the newest
				// reading, not the stored one.
				mInfoList.get(i).setInfo(devinfo.mInfoList.get(i));
				mbChanged = true;
				// Logs once for each changed section, not once per call.
				TempUtil.v("PritarioAgent", TempUtil.getMethodName(), "Device info. is some changed.", true);
			}
		}
		return mbChanged;
	}
}
