/*
 * Builds plain-text reports made of "[name]" sections, encrypts them with AesChiper and sends them
 * through AaapClient on new background threads. processAaap decides which sections are due from
 * gates in PritarioAgent.mGlobalVar, and processNotifyIap sends one purchase notice. Before any
 * upload, CheckServer gates on network state and a one-time CHECK request. checkResponse treats
 * status 200 as success and reads server headers that can renew global variables or start
 * processRequestedDevInfo. Each thread calls Temp.addThread at its start and Temp.removeThread
 * before it ends.
 */
package com.pritario.common.PritarioAgent;

import android.content.Context;

import com.pritario.smartwifi.comutil.Temp;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class AaapProcessor {

	private Context mContext;
	/**
	 * Set before the processAaap thread starts and cleared on each of its exits; while it is set,
	 * further processAaap calls return at once.
	 */
	private boolean mbProcessing = false;
	/**
	 * Set once the CHECK request has been sent, whatever its outcome, so CHECK is sent at most
	 * once per instance.
	 */
	private boolean mbServerCheked = false;
	/**
	 * Once false, every later CheckServer call on this instance fails.
	 */
	private boolean mbServerValid = true;

	public AaapProcessor(Context context) {
		mContext = context;
	}

	/**
	 * Produces a "[common]" section of "key: value" lines with devtime in epoch milliseconds; the
	 * blank line after it separates it from the next section.
	 */
	private String getCommandPrefix(DeviceInfo devinfo) {
		String msg = "[common]" + "\n";
		msg += "devtime: " + System.currentTimeMillis() + "\n";
		msg += "devid: " + devinfo.mDevId + "\n";
		msg += "id: " + devinfo.mAppInfo.mId + "\n";
		msg += "version: " + devinfo.mAppInfo.mVersion + "\n";
		msg += "networktype: " + NetworkUtil.getActiveNetworkName(mContext) + "\n";
		msg += "\n"; // end of section
		return msg;
	}
	
	/**
	 * The checks run in order: the stored invalid flag, network availability, then the one-time
	 * CHECK whose failure marks all servers invalid.
	 */
	private boolean CheckServer(DeviceInfo devinfo) {
		if (!mbServerValid) {
			TempUtil.w("", TempUtil.getMethodName(), "all servers are checked as invalid.", true);
			return false;
		}
		
		if (!NetworkUtil.isAvailNetwork(mContext)) {
			TempUtil.w("", TempUtil.getMethodName(), "no available networks.", true);
			return false;
		} 
		
		if (!mbServerCheked) {
			// TODO 체크요청 메시지 String 보내주고 해당 app id 유요성 체크
			HttpResponse checkres = AaapClient.Send("CHECK", devinfo.mAppInfo.mId);
			// Set before the result is examined, so a failed CHECK is not retried.
			mbServerCheked = true;
			if (!checkResponse(checkres)) {
				TempUtil.w("", TempUtil.getMethodName(), "All Servers are invalid.", true);
				mbServerValid = false;
				return false;
			}			
		}
		
		return true;
	}
	
	public void processNotifyIap(final DeviceInfo devinfo, final String id, final String storeid, final float price, 
			final String currency, final String billingcompanyid){
		Thread thread = new Thread(new Runnable() {
			public void run() {
				Temp.addThread();

				// When no server can be used, the purchase goes to mSession.onInAppPurchased, the
				// same call made when the NOTIFY is not confirmed.
				if (!CheckServer(devinfo)) {
					PritarioAgent.mSession.onInAppPurchased(id, storeid, price, currency, billingcompanyid);
					Temp.removeThread();
					return;
				}
				
				String msg = getCommandPrefix(devinfo);
				msg += "[notify]" + "\n";
				msg += "{iap}" + "\n";
				msg += "id: " + id + "\n";
				msg += "storeid: " + storeid + "\n";
				msg += "price: " + price + "\n";
				msg += "currency: " + currency + "\n";
				msg += "billingcompanyid: " + billingcompanyid + "\n";
				msg += "devtime: " + System.currentTimeMillis() + "\n";
				msg += "\n"; // end of section
				// A NUL character ends the message after its last section and is encrypted with
				// the rest; the other senders do the same.
				msg += "\0";
				
				boolean mbResponse = false;
				
				try {
					byte[] encpacket = AesChiper.enc(PritarioAgent.getSName, msg.getBytes("utf-8"));
					// TODO 업로드한 데이터의 checksum도 같이 받아 유효성을 확인해야 한다.
					HttpResponse response = AaapClient.Send("NOTIFY", devinfo.mAppInfo.mId, encpacket, "custom0");
					mbResponse = checkResponse(response);
					// Saved whether or not the status was 200, because checkResponse may have
					// renewed the global variables.
					FileUtil.saveGalbalVarFile(mContext, PritarioAgent.mGlobalVar);					
				} catch (UnsupportedEncodingException e) {
					PritarioAgent.onErrorByException("UnsupportedEncodingException", "PritarioAgent", e);
					e.printStackTrace();
				} catch (Exception e) {
					PritarioAgent.onErrorByException("Exception", "PritarioAgent", e);
					e.printStackTrace();
				}
				
				// Also stays false when encoding or sending threw, so the purchase still reaches
				// the session.
				if(!mbResponse){
					PritarioAgent.mSession.onInAppPurchased(id, storeid, price, currency, billingcompanyid);
				}
				Temp.removeThread();
			}
		});
		thread.start();
	}
	
	public void processRequestedDevInfo(final boolean bdev, final boolean bmy) {
		// Both objects are read on the calling thread; the worker then updates these same objects.
		final DeviceInfo devinfo = PritarioAgent.mDevInfo;
		final MyList oldlist = PritarioAgent.mMyList;
				
		Thread thread = new Thread(new Runnable() {
			public void run() {
				Temp.addThread();
				if (!CheckServer(devinfo)) {
					Temp.removeThread();
					return;
				}
				String msg = getCommandPrefix(devinfo);
				if (bdev) {
					msg += getDeviceInfoContent(devinfo);
				}
				// Built before knowing whether the upload succeeds; it replaces the old list's
				// contents only after a 200 reply.
				MyList newlist = new MyList(mContext);
				if (bmy) {
					msg += getMyListContent(newlist, null);
				}
				msg += "\0";
				try {
					byte[] encpacket = AesChiper.enc(PritarioAgent.getSName, msg.getBytes("utf-8"));
					// TODO 업로드한 데이터의 checksum도 같이 받아 유효성을 확인해야 한다.
					
					HttpResponse response = AaapClient.Send("REPLY", devinfo.mAppInfo.mId, encpacket, "custom0");
					// The status is read directly and checkResponse is not called, so headers on
					// this reply start no further request.
					if (response != null && response.getStatusLine() != null) {
						if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							if (bdev) {
								devinfo.SetNew(false);
								FileUtil.saveInfoFile(mContext, devinfo);
							}
							if (bmy) {
								// Moves the new contents into the shared PritarioAgent.mMyList
								// object instead of replacing that object.
								oldlist.mList = newlist.mList;
								PritarioAgent.mGlobalVar.setMyListReported(true);
								FileUtil.saveMyListFile(mContext, oldlist);
							}
						}
					}
					FileUtil.saveGalbalVarFile(mContext, PritarioAgent.mGlobalVar);					
				} catch (UnsupportedEncodingException e) {
					PritarioAgent.onErrorByException("UnsupportedEncodingException", "PritarioAgent", e);
					e.printStackTrace();
				} catch (Exception e) {
					PritarioAgent.onErrorByException("Exception", "PritarioAgent", e);
					e.printStackTrace();
				}
				Temp.removeThread();
			}
		});
		thread.start();
	}
	
	public void processAaap(DeviceInfo info, ArrayList<SessionInfo> sessionlist, MyList oldlist, boolean breportmylist) {
		// Prevents a second report thread while one is still running.
		if (mbProcessing) return;
		mbProcessing = true;

		final DeviceInfo devinfo = info;
		final ArrayList<SessionInfo> sessionarray = sessionlist;
		final MyList mylist = oldlist;
		final boolean brpmy = breportmylist;
		
		Thread thread = new Thread(new Runnable() {
			public void run() {
				Temp.addThread();
				 
				boolean bnew = false; // 처음설치인가?
				boolean bdev = false; // 업데이트할 디바이스정보가 있는가?
				boolean bses = false; // 전송할 세션정보가 있는가?
				boolean bmy = false;  // 업데이트할 MyList가 있는가?
				String msg = getCommandPrefix(devinfo);
				MyList newlist = null;
				String method;
								
				// A new install sends the device and MyList sections unconditionally with method
				// NEWINSTALL; the null second argument requests the first, full list.
				if (devinfo.isNewInstall()) {
					method = "NEWINSTALL"; // TODO AAAP명세 CHECK가 더 좋지 않을까?
					bnew = true;
					bdev = true;
					bmy = true;
					msg += getDeviceInfoContent(devinfo);
					msg += getMyListContent(mylist, null); // null means first.
				} else {
					method = "REPORT";
					// chech update document
					if (PritarioAgent.mGlobalVar.canTransmitUpdate() && PritarioAgent.mGlobalVar.isMinTimeToReportUpdate()) {
						if (devinfo.checkUpdate(PritarioAgent.mCountrySetter.discoverCountry()) || devinfo.isSomethingChanged()) {
							String tmp = getUpdateContext(devinfo);
							if (tmp != null) {
								msg += tmp;
								bdev = true;
							}									
						} else {
							PritarioAgent.mGlobalVar.setUpdateReported(true);
						}
					}

					// chech MyList document
					if (brpmy == true && PritarioAgent.mGlobalVar.canTransmitMyList() && PritarioAgent.mGlobalVar.isMinTimeToReportMyList()) {
						newlist = new MyList(mContext);
						// A freshly built list is compared with the last one; when they match,
						// MyList is marked reported without sending.
						if (newlist.isDifferent(mContext, mylist)) {
							msg += getMyListContent(newlist, mylist);
							bmy = true;							
						} else {
							PritarioAgent.mGlobalVar.setMyListReported(true);
						}
					}
				}

				// chech session document
				if (PritarioAgent.mGlobalVar.canTransmitSession() && PritarioAgent.mGlobalVar.isMinTimeToReportSession()) {
					// An empty session list counts as reported without sending.
					if (sessionarray.size() > 0) {
						String tmp = getSessionListContent(sessionarray);
						if (tmp != null) {
							msg += tmp;
							bses = true;
						} else {
							PritarioAgent.mGlobalVar.setSessionReported(true);
						}										
					} else {
						PritarioAgent.mGlobalVar.setSessionReported(true);
					}
				}											
				
				// Returns before any network activity, so CheckServer and CHECK are not triggered
				// when nothing is due.
				if (!bdev && !bses && !bmy) {
					// nothing to transmit
					mbProcessing = false;
					Temp.removeThread();
					return; 			
				}
				
				if (!CheckServer(devinfo)) {
					mbProcessing = false;
					Temp.removeThread();
					return;
				}
				
				msg += "\0";
	
				try {
					byte[] encpacket = AesChiper.enc(PritarioAgent.getSName, msg.getBytes("utf-8"));
					// TODO 업로드한 데이터의 checksum도 같이 받아 유효성을 확인해야 한다.
					HttpResponse response  = AaapClient.Send(method, devinfo.mAppInfo.mId, encpacket, "custom0");
					long tot = 0;
					for(int i = 0; i < encpacket.length ; i++){
						tot += Math.abs(encpacket[i]);
					}
					if (checkResponse(response))
					{
						// For a new install, the list saved is the one that was passed in, since
						// no new list was built in that case.
						if (bnew) {
							devinfo.SetNew(false);
							FileUtil.saveInfoFile(mContext, devinfo);
							PritarioAgent.mGlobalVar.setMyListReported(true);
							FileUtil.saveMyListFile(mContext, mylist);
						} else {
							if (bdev) {
								devinfo.SetNew(false);
								FileUtil.saveInfoFile(mContext, devinfo);
								PritarioAgent.mGlobalVar.setUpdateReported(true);
							}
							if (bmy) {
								mylist.mList = newlist.mList;
								PritarioAgent.mGlobalVar.setMyListReported(true);
								FileUtil.saveMyListFile(mContext, mylist);
							}
						} // end if (bnew)
						if (bses) {
							// The shared list is emptied before saving, so the stored session file
							// holds no entries after a successful send.
							sessionarray.clear();
							PritarioAgent.onCompleteSessionListSended();
							PritarioAgent.mGlobalVar.setSessionReported(true);
							FileUtil.saveSessionListFile(mContext, sessionarray);						
						}
					}
					FileUtil.saveGalbalVarFile(mContext, PritarioAgent.mGlobalVar);					
				} catch (UnsupportedEncodingException e) {
					PritarioAgent.onErrorByException("UnsupportedEncodingException", "PritarioAgent", e);
					e.printStackTrace();
				} catch (Exception e) {
					PritarioAgent.onErrorByException("Exception", "PritarioAgent", e);
					e.printStackTrace();
				}
				// Runs after the try even when sending threw, so the guard is always released.
				mbProcessing = false;
				Temp.removeThread();
			}

		});
		thread.start();	
	}

	/**
	 * Headers are handled before the status is checked, so a non-200 reply can still renew
	 * variables or request data. Boolean.parseBoolean accepts only "true", ignoring case, so for
	 * example "yes" is ignored. A request header starts a new processRequestedDevInfo thread that
	 * runs alongside the caller.
	 */
	public boolean checkResponse(HttpResponse response) {
		if (response == null || response.getStatusLine() == null) return false;
		
		int status = response.getStatusLine().getStatusCode();
		Header header;
		
		// global variables
		header = response.getLastHeader("Renew-Variables");
		if (header != null) {
			if (header.getValue() != null && Boolean.parseBoolean(header.getValue()) == true) {
				PritarioAgent.mGlobalVar.renewVariables(response);
			}
		}
		
		// Request-DevInfo
		boolean bdev = false;
		boolean dmy = false;
		header = response.getLastHeader("Requet-DevInfo");
		if (header != null) {
			if (header.getValue() != null && Boolean.parseBoolean(header.getValue()) == true) {
				bdev = true;
			}
		}
		// Request-MyList
		header = response.getLastHeader("Requet-MyList");
		if (header != null) {
			if (header.getValue() != null && Boolean.parseBoolean(header.getValue()) == true) {
				dmy = true;
			}
		}
		if (bdev || dmy) {
			processRequestedDevInfo(bdev, dmy);
		}
		
		if (status == HttpStatus.SC_OK) {
			return true;
		} else {
			return false;
		}
	}

	public String getDeviceInfoContent(DeviceInfo devinfo) {
		String msg = "[deviceinfo]" + "\n";
		msg += devinfo.toText();
		msg += "\n"; // end of section
		return msg;
	}
	
	/**
	 * Returns null when no entry reports isNew; for example three unchanged entries give null, and
	 * processAaap then adds no update section. Otherwise each new entry's text is appended,
	 * followed by the section terminator.
	 */
	public String getUpdateContext(DeviceInfo devinfo) {
		String msg = "[update]" + "\n";
		int newcount = 0;
		for (DeviceInfo.CommonDeviceInfo info : devinfo.mInfoList) {
			if (info.isNew()) {
				newcount++;
				msg += info.toText();
				TempUtil.d("", TempUtil.getMethodName(), info.toText(), true);
			}			
		}
		if (newcount == 0) {
			msg = null;
		} else {
			msg += "\n"; // end of section
		}
		return msg;
	}
	
	/**
	 * Adds one "[session]" section per entry; an empty list yields "".
	 */
	public String getSessionListContent(ArrayList<SessionInfo> sessionlist) {
		String msg = "";
		
		for(SessionInfo session : sessionlist) {
			msg += "[session]" + "\n";
			msg += session.toText();
			msg += "\n"; // end of section
		}
		return msg;
	}
	
	/**
	 * mylist is the previously reported list and is passed to toText along with the context; null
	 * is used on the first report.
	 */
	public String getMyListContent(MyList newlist, MyList mylist) {
		String msg = "[mylist]" + "\n";
		msg += newlist.toText(mContext, mylist);
		msg += "\n"; // end of section
		return msg;
	}
		
}
