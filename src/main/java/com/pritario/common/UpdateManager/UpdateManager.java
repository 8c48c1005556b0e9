/*
 * Coordinates update checks. It compares the stored last-check time and period, both in seconds,
 * with the current time. When a check is due, it runs the client on the calling thread or on a
 * background thread and records the result in two flags and one shared bean. A non-static inner
 * bean holds the server's answer, and a listener interface delivers it after the background check
 * ends. Helpers open a store page for this app or for another app id.
 */
package com.pritario.common.UpdateManager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.pritario.smartwifi.comutil.Temp;
import com.pritario.smartwifi.dialogext.AlertDialogExt;
import com.pritario.smartwifi.smartwifi_googleplay.DataFactory;
import com.pritario.smartwifi.smartwifi_googleplay.PreferenceAgent;
import com.pritario.smartwifi.smartwifi_googleplay.R;

import java.util.List;

/**
 * Controller class for Update Notification
 *
 */
public class UpdateManager {
    private Context mContext;
    private PreferenceAgent mPrefMgr;
    private UpNotiClient mUpNotiClient;

    private boolean mbUpdateAvail = false;
    private boolean mbCheckComplete = false;
    private UpNotiBean mUpNotiBean = null;

    public UpdateManager(Context context, PreferenceAgent prefmgr) {
        mContext = context;
        mPrefMgr = prefmgr;
        mUpNotiBean = new UpNotiBean(mPrefMgr);
        mUpNotiClient = new UpNotiClient(mPrefMgr);
    }

    public UpNotiBean newbean(){
    	return new UpNotiBean(mPrefMgr);
    }
    

    /**
     * check update
     * @return result
     */
    public boolean checkUpdate() {
        // Seconds, matching the units that renewCheckTime stores.
        long cursec = System.currentTimeMillis() / 1000;

        // A stored time of 0 means no check has been recorded, so the server is asked. Otherwise,
        // with last=1000 and period=3600, a time of 4600 skips the request and reports no update,
        // while 4601 sends it.
        if (mPrefMgr.getLastUpdateCheck() != 0 
                && cursec <= mPrefMgr.getLastUpdateCheck() + mPrefMgr.getUpdateCheckPeriod())  {
            mbCheckComplete = true;
            mbUpdateAvail = false;
        }
        else {
            // Blocks the caller for the whole network exchange. Unlike the threaded path, it never
            // calls renewCheckTime.
            mbUpdateAvail = mUpNotiClient.CheckUpdate(mUpNotiBean);
            mbCheckComplete = true;
            // Saves the server's positive Check-Period, or writes back the period the bean already
            // held.
            mPrefMgr.setUpdateCheckPeriod(mUpNotiBean.mCheckPeriod);
        }

        return mbUpdateAvail;
    }

    /**
     * check update in thread
     * @param callback callback
     */
    public void checkUpdateViaThread(final UpdateNotificationListener callback) {
        long cursec = System.currentTimeMillis() / 1000;

        if (mPrefMgr.getLastUpdateCheck() != 0 
                && cursec <= mPrefMgr.getLastUpdateCheck() + mPrefMgr.getUpdateCheckPeriod())  {
            mbCheckComplete = true;
            mbUpdateAvail = false;
        }
        else {
            // The flags and the bean are written from this thread, so isCheckComplete tells a
            // polling caller when the results are ready.
            Thread t = new Thread(null, new Runnable() {
                @Override
                public void run() {
            		Temp.addThread();
                    mbUpdateAvail = mUpNotiClient.CheckUpdate(mUpNotiBean);
                    mbCheckComplete = true;
                        
                    mPrefMgr.setUpdateCheckPeriod(mUpNotiBean.mCheckPeriod);

                    // When an update is found, the check time is left alone here;
                    // UpNotiDialog.dismiss renews it for non-forced updates.
                    if (mbUpdateAvail == false) {
                        renewCheckTime();
                    }

                    if (callback != null) {
                        // Called on the background thread, so any UI work in the listener has to
                        // be moved to the main thread.
                        callback.onUpdateNotification(mUpNotiBean);
                    }
                    Temp.removeThread();
                }
            }, "Background");
            t.start();
        }
    }

    /**
     * is check complete?
     * @return result
     */
    public boolean isCheckComplete() {
        return mbCheckComplete;
    }

    /**
     * is update available?
     * @return result
     */
    public boolean isUpdateAvailable() {
        return mbUpdateAvail;
    }

    /**
     * renew check time to from now
     */
    public void renewCheckTime() {
        long cursec = System.currentTimeMillis() / 1000;
        mPrefMgr.setLastUpdateCheck(cursec);
    }

    /**
     * get noti bean
     * @return noti bean
     */
    public UpNotiBean getUpNotiBean() {
        return mUpNotiBean;
    }

    /**
     * launch store page
     * @return result
     */
    public boolean launchUpdatePage() {
        boolean bret = false;
        // Returns false without starting anything unless the most recent server query reported an
        // update.
        if (mbUpdateAvail) {
			
	        // The value is fixed, so the market branch is the one that runs.
	        String STORE = "googleplay";
	        if (STORE.equals("googleplay")) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id="+mUpNotiBean.mAppLinkIdOfStore));
				mContext.startActivity(intent);
				bret = true;
			}
	        else if (STORE.equals("tstore")) {
				
				Intent intent = new Intent(); 
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); 
				intent.setClassName("com.skt.skaf.A000Z00040" , "com.skt.skaf.A000Z00040.A000Z00040");
				intent.setAction("COLLAB_ACTION");
				//PRODUCT_VIEW/{PROID}/0
				intent.putExtra("com.skt.skaf.COL.URI", ("PRODUCT_VIEW/" + mUpNotiBean.mAppLinkIdOfStore + "/0").getBytes());
				intent.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
				mContext.startActivity(intent);
				bret = true;
	
			}
        }
        return bret;
    }

    /**
     * is tstore Installed?
     * @return result
     */
    public boolean isTstoreInstalled() {
        boolean bret = false;
        PackageManager pm = mContext.getPackageManager();
        List<ApplicationInfo> appList = pm.getInstalledApplications(0);
        final int nSize = appList.size();
        for(int i=0; i < nSize; i++) {
            ApplicationInfo info = appList.get(i);
            // This is a substring match, so any package whose name contains the id counts, and the
            // loop stops at the first one.
            if (info.packageName.indexOf("com.skt.skaf.A000Z00040") != -1) {
                bret = true;
                break;
            }
        }
        return bret;
    }

    /**
     * launch fullversion page with popup
     * @param context context
     */
    public static void launchFullversionPageWithPopup(final Context context) {
    	// Static, so it needs no manager; the positive button opens the listing for the pro
    	// package.
    	AlertDialogExt dlg = new AlertDialogExt(context);    	
        dlg.setTitle(context.getString(R.string.fullversion));
        
        if ("googleplay".equals("googleplay"))
        	dlg.setMessage(context.getString(R.string.goto_googleplay_fullversion));
        else if ("googleplay".equals("tstore"))
        	dlg.setMessage(context.getString(R.string.goto_tstore_fullversion));
        
        dlg.setButtons(context.getString(R.string.ok), context.getString(R.string.cancel), null,
        		new AlertDialogExt.OnDismissListenerExt() {
			
			@Override
			public void onDismissExt(DialogInterface dialog, int which) {
				// Only the positive button does anything; cancel or any other value just closes
				// the dialog.
				switch(which){
				case DialogInterface.BUTTON_POSITIVE:
					launchUpdatePage(context,
							"googleplay",
							"com.pritario.smartwifi.smartwifipro_googleplay");
				break;
				}
			}// onDismissExt
		});
        
        dlg.show();
    }
    
    /**
     * launch update page
     * @param context context
     * @param storeid storename
     * @param appidofstore appid of store
     * @return result
     */
    public static boolean launchUpdatePage(Context context, String storeid, String appidofstore) {
        // storeid must not be null. An unknown store name returns false without starting an
        // activity.
        boolean bret = false;
        if (storeid.equals("googleplay")) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id="+appidofstore));
			context.startActivity(intent);
			bret = true;
		}
        else if (storeid.equals("tstore")) {
			
			Intent intent = new Intent(); 
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); 
			intent.setClassName("com.skt.skaf.A000Z00040" , "com.skt.skaf.A000Z00040.A000Z00040");
			intent.setAction("COLLAB_ACTION");
			//PRODUCT_VIEW/{PROID}/0
			intent.putExtra("com.skt.skaf.COL.URI", ("PRODUCT_VIEW/" + appidofstore + "/0").getBytes());
			intent.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
			context.startActivity(intent);
			bret = true;
		}
        return bret;
    }
    
	/**
	 * Container for Update information
	 *
	 */
	public class UpNotiBean {
	    /**
	     * These defaults stay in place unless a 200 response supplies the matching header.
	     */
	    public String mTitle = "Update Notification";
	    public String mMessage = "The new version is ready.\nDo you want to upgrade?";
	    public String mAppLinkIdOfStore = "com.pritario.smartwifi.smartwifi_googleplay";
	    public long mCheckPeriod = 0;
	    public String mLastVersion;
	    public boolean mbUpdateForce = false;
	
	    public UpNotiBean(PreferenceAgent prefm) {
	    	// Starting from the saved period means a response without a positive Check-Period
	    	// writes the same value back.
	    	mCheckPeriod = prefm.getUpdateCheckPeriod();
	    	mLastVersion = DataFactory.APP_VERSION_STRING;
	    	mbUpdateForce = false;
	    }
	}

	/**
	 * Receives the manager's shared bean once a background check finishes.
	 */
	public interface UpdateNotificationListener {
	    public void onUpdateNotification(UpNotiBean bean);
	}}
