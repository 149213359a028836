/*
 * Runs a Google Play in-app purchase through IabHelper and reports the outcome to a caller's
 * Handler. sPayEntry fetches the shared instance, setParam stores the caller's order fields and
 * parses them into an EntryBean, and pay launches the purchase flow; the host Activity must
 * forward onActivityResult so that mPayListener fires. Bought or already-owned purchases are
 * queued in mPurchases, keyed by developer payload, and consumed one at a time: procNextPurchase
 * and mConsumeFinishedListener call each other until the queue is empty. Each purchase is stored
 * through IabDataMgr with status "1" when bought and "2" when consumed, and the consumed record is
 * also uploaded. sdkInit must run before pay, and its setup callback triggers an inventory query
 * that queues any purchases still left from earlier.
 */
package com.android.inf.ref.google;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.android.googleplay.util.IabHelper;
import com.android.googleplay.util.IabResult;
import com.android.googleplay.util.Inventory;
import com.android.googleplay.util.Purchase;
import com.brivador.app.PayCfg;
import com.brivador.app.Print;
import com.brivador.app.Util;
import com.brivador.entry.ui.WaitingDialog;
import com.brivador.inf.PayInf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EntryEx {
    private static final String TAG = EntryEx.class.getSimpleName();
    /**
     * Module tag passed to PayCfg at registration and to every cb call; cb also sends it as
     * "real_fee_type" and "sdkver".
     */
    public static final String THD_MODULE = "googlepay20180402";
    /**
     * Request code given to launchPurchaseFlow; the same code has to come back through
     * onActivityResult for the helper to handle the result.
     */
    public static final int REQUEST_CODE_FOR_PAY = 6688;
    private static final int MSG_SHOW_TOAST = 100;
    private static final int MSG_IAB_SETUP_FINISHED = 103;
    /**
     * Shared instance created lazily by getInstance; later calls reuse it, and setParam and
     * sdkInit replace its Activity.
     */
    public static EntryEx mEntry = null;
    /**
     * Raw order string from the caller that parseStr reads into ub; when it is null, parseStr
     * keeps the previous ub.
     */
    public String content = "";
    private String schedule = "";
    private String paypoint = "";
    public String paytype = "";
    public String uuid = "";
    /**
     * Parsed order of the current payment; set to null when parsing throws, which makes pay report
     * PARAM_ERROR and makes cb skip the caller callback.
     */
    EntryBean ub = new EntryBean();
    IabDataMgr m_IabDataMgr;
    public static final int INIT_STATUS_DEFAULT = 0;
    public static final int INIT_STATUS_FAIL = -1;
    public static final int INIT_STATUS_INITING = 1;
    public static final int INIT_STATUS_OK = 2;
    /**
     * sdkInit returns early once this is INIT_STATUS_INITING or higher. It is set to
     * INIT_STATUS_OK before setup completes, so only the first call builds the helper.
     */
    public int m_initStatus = INIT_STATUS_DEFAULT;
    /**
     * Null before sdkInit and after onDestroy; the listeners and onActivityResult check for that
     * and stop.
     */
    IabHelper mHelper;
    /**
     * Caller's Handler; cb sends it message 703 carrying the result map.
     */
    public Handler callBackDataHandler;
    public Activity mAct;
    /**
     * Runs once setup succeeds and merges every owned purchase into the queue. Consumption starts
     * only when the queue was empty before and is not empty now, so a consume chain already
     * running is not started twice. Example: 0 queued, inventory gives 2, so procNextPurchase
     * consumes the first; with 1 already queued, nothing is started here.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Print.printFunc();
            Print.printStr("result=" + result);
            if (mHelper == null) {
                closePD();
                return;
            }
            if (result.isFailure()) {
                Print.printStr(TAG, "Failed to query inventory: " + result);
                closePD();
                return;
            } else {
                Print.printStr(TAG, "Query inventory was successful.");
                List<Purchase> p = inventory.getAllPurchases();
                int iPurchaseInQueue = getPurchaseSize();
                for (Purchase prc : p) {
                    addPurchase(prc);
                }
                int iPurchaseInQueueNew = getPurchaseSize();
                Print.printStr(TAG, "iPurchaseInQueue/iPurchaseInQueueNew", iPurchaseInQueue + "", iPurchaseInQueueNew + "");
                if (iPurchaseInQueue == 0 && iPurchaseInQueueNew > 0) {
                    procNextPurchase();
                }
                return;
            }
        }
    };
    /**
     * Each showPD call creates a new dialog here, and closePD dismisses only the latest one.
     */
    private WaitingDialog pd;
    /**
     * Built with the no-argument Handler constructor, so it is tied to the Looper of the thread
     * that creates EntryEx. Toasts and the inventory query run on that thread, whatever thread
     * posted them.
     */
    public Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case MSG_SHOW_TOAST: {
                        String toastTxt = (String) msg.obj;
                        Toast.makeText(mAct, toastTxt, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // Posted by the setup listener in sdkInit; the async inventory query then
                    // starts from this handler's thread.
                    case MSG_IAB_SETUP_FINISHED: {
                        Print.printStr("MSG_IAB_SETUP_FINISHED start to queryInventoryAsync");
                        if (null == mHelper) {
                            return;
                        }
                        mHelper.queryInventoryAsync(mGotInventoryListener);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Purchases waiting to be consumed; the head is consumed first and each developer payload
     * appears at most once. All access synchronizes on mPurchasesLock, which is used only as a
     * monitor.
     */
    ArrayList<Purchase> mPurchases = new ArrayList<Purchase>();
    ArrayList<Purchase> mPurchasesLock = new ArrayList<Purchase>();
    /**
     * Fields of the purchase being consumed now; procNextPurchase uses mDeveloperPayload to drop
     * that entry before it takes the next head.
     */
    private String mOriginalJson = "";
    private String mSignature = "";
    private String mItemType = "";
    private String mDeveloperPayload = "";
    /**
     * Receives the purchase result from handleActivityResult. A non-null purchase is stored with
     * status "1" before the result is checked.
     */
    IabHelper.OnIabPurchaseFinishedListener mPayListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Print.printFunc();
            try {
                Print.printStr(result.toString());
                if (purchase != null) {
                    Print.printStr("purchase.getOriginalJson()=" + purchase.getOriginalJson());
                    Print.printStr("purchase.getSignature()=" + purchase.getSignature());
                    Print.printStr("purchase.getItemType()=" + purchase.getItemType());
                    Print.printStr("purchase.getDeveloperPayload()=" + purchase.getDeveloperPayload());
                    Print.printStr("purchase.getSku()=" + purchase.getSku());
                    String dp = purchase.getDeveloperPayload();
                    String signature = purchase.getSignature();
                    String originalJson = purchase.getOriginalJson();
                    String sku = purchase.getSku();
                    Map<String, String> tmap = new HashMap<String, String>();
                    tmap.put("orderid", dp);
                    tmap.put("sku", sku);
                    tmap.put("sign", signature);
                    tmap.put("org", originalJson);
                    tmap.put("status", "1");
                    tmap.put("userid", schedule);
                    tmap.put("price", paytype);
                    tmap.put("paypoint", paypoint);
                    m_IabDataMgr.addItem(tmap);
                }
                // Only ITEM_ALREADY_OWNED gets a recovery path; every other failure closes the
                // dialog and reports fail (status 0) through cb.
                if (result.isFailure()) {
                    int iPurchaseInQueue = getPurchaseSize();
                    Print.printStr(TAG, "Error purchasing", "iPurchaseInQueue=" + iPurchaseInQueue);
                    if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                        if (null == mHelper) {
                            return;
                        }
                        Print.printStr("Error purchasing start to queryInventoryAsync");
                        // For the static test sku, the purchase is consumed straight through the
                        // billing service with API version 3 and a token built from the package
                        // name. Its stored record is removed and the method returns without
                        // calling cb.
                        if (ub != null && "android.test.purchased".equals(ub.sku)) {
                            int response = mHelper.mService.consumePurchase(3, mAct.getPackageName(), "inapp:" + mAct.getPackageName() + ":android.test.purchased");
                            Print.printStr(TAG, "response=" + response);
                            m_IabDataMgr.removeItemBySku(ub.sku, true);
                            return;
                        }
                        // After the toast, the owned in-app purchases are queried synchronously,
                        // so the owned item can be consumed instead of failing.
                        handleError("\u8a02\u55ae\u5df2\u5b58\u5728,\u6b63\u5728\u9032\u884c\u8655\u7406,\u5982\u679c\u8655\u7406\u4e0d\u6210\u529f,\u91cd\u555f\u624b\u6a5f\u518d\u6253\u958b\u6e38\u620f\u9032\u884c\u5617\u8a66!");
                        try {
                            Print.printStr(TAG, "start to queryPurchases");
                            Inventory inventory = new Inventory();
                            int r = mHelper.queryPurchases(inventory, IabHelper.ITEM_TYPE_INAPP);
                            Print.printStr(TAG, "start to queryPurchases r=" + r);
                            // r == 0 means the query succeeded. Owned purchases are queued and
                            // mDeveloperPayload is cleared, so procNextPurchase removes nothing
                            // before it consumes the head. If the query fails or throws, the code
                            // falls through to the fail report below.
                            if (r == 0) {
                                List<Purchase> allPurchases = inventory.getAllPurchases();
                                Print.printStr(TAG, "start to queryPurchases allPurchases.size()=" + allPurchases.size());
                                if (allPurchases.size() > 0) {
                                    for (Purchase ptmp : allPurchases) {
                                        addPurchase(ptmp);
                                    }
                                    mDeveloperPayload = "";
                                    procNextPurchase();
                                }
                                return;
                            }
                        } catch (Exception ex) {
                        }
                    }
                    closePD();
                    cb(0, THD_MODULE, result.toString());
                    return;
                }
                // The size is read before adding, so consumption starts only from an empty queue.
                // Example: 0 before and 1 after starts procNextPurchase; 2 before only closes the
                // dialog, because a running chain will reach the new entry.
                int iPurchaseInQueue = getPurchaseSize();
                Print.printStr(TAG, "Success! iPurchaseInQueue=" + iPurchaseInQueue);
                if (purchase != null) {
                    addPurchase(purchase);
                }
                if (iPurchaseInQueue == 0 && getPurchaseSize() > 0) {
                    procNextPurchase();
                } else {
                    closePD();
                }
            } catch (Exception e) {
                e.printStackTrace();
                handleError("\u60a8\u7684\u8acb\u6c42\u8655\u7406\u672a\u6210\u529f!\u4f60\u53ef\u4ee5\u5617\u8a66\u91cd\u555f\u624b\u6a5f\u518d\u6253\u958b\u6e38\u620f\u9032\u884c\u5617\u8a66!");
                closePD();
            }
        }
    };
    /**
     * Ends one consume step. On failure it reports "OnConsume|||" plus the result, which cb splits
     * into rsltCode "OnConsume" and the result text. The head stays queued and the chain stops.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Print.printStr(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            if (!result.isSuccess()) {
                Print.printStr(TAG, "Error while consuming: " + result);
                cb(0, THD_MODULE, "OnConsume|||" + result.toString());
                if (content != null) {
                    handleError("\u60a8\u7684\u8acb\u6c42\u8655\u7406\u672a\u6210\u529f!\u4f60\u53ef\u4ee5\u5617\u8a66\u91cd\u555f\u624b\u6a5f\u518d\u6253\u958b\u6e38\u620f\u9032\u884c\u5617\u8a66!");
                }
                return;
            } else {
                Print.printStr(TAG, "Consumption successful. Provisioning.");
            }
            String signature = purchase.getSignature();
            String originalJson = purchase.getOriginalJson();
            String sku = purchase.getSku();
            String dp = purchase.getDeveloperPayload();
            Map<String, String> tmap = new HashMap<String, String>();
            tmap.put("orderid", dp);
            tmap.put("sku", sku);
            tmap.put("sign", signature);
            tmap.put("org", originalJson);
            // Status "2" marks the purchase as consumed; the record is stored and then uploaded.
            tmap.put("status", "2");
            tmap.put("userid", schedule);
            tmap.put("price", paytype);
            tmap.put("paypoint", paypoint);
            m_IabDataMgr.addItem(tmap);
            m_IabDataMgr.upload(tmap);
            handleError("\u60a8\u7684\u8a02\u55ae\u8655\u7406\u5b8c\u7562,\u8acb\u7a0d\u5019...");
            // The consumed entry is still in the queue until procNextPurchase removes it by
            // mDeveloperPayload, so this count normally includes it. That call drops it and either
            // consumes the next purchase or closes the dialog.
            if (getPurchaseSize() > 0) {
                procNextPurchase();
            } else {
                if (pd != null && pd.isShowing()) {
                    closePD();
                }
            }
            Print.printStr(TAG, "End consumption flow.");
        }
    };
    /**
     * Creates the instance on the first call only; the Activity passed on later calls is not used
     * here.
     */
    public static EntryEx getInstance(Activity act) {
        if (mEntry == null) {
            mEntry = new EntryEx(act);
        }
        return mEntry;
    }
    /**
     * Registration errors are printed and ignored, so appInit always goes on to setCustomPay.
     */
    protected static void appReg(Application app) {
        try {
            EntryEx.regModule(app);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Registers THD_MODULE with PayCfg.
	 */
	public static void regModule(Application app){
		PayCfg.appRegThdModule(THD_MODULE);
	}
	
    protected static void attachBaseContext(Application application, Context base) {
		
    }
    public static void onConfigurationChanged(Application app, Configuration newConfig) {

    }
    public static void onTerminate(Application app) {

    }
    private EntryEx(Activity oAct) {
        mAct = oAct;
    }
    /**
     * Application-level setup: registers the module, then sets custom pay mode 1 in PayInf.
     */
    public static void appInit(Application app) {
        appReg(app);
        PayInf.setCustomPay(1);
    }
    /**
     * Must run before pay, because pay uses m_IabDataMgr and mHelper. Stored purchase records are
     * loaded first. A failed setup is only logged; a successful one posts MSG_IAB_SETUP_FINISHED
     * so the inventory query runs on mHandler's thread.
     */
    protected void sdkInit(final Activity oAct) {
        Print.printFunc();
        mAct = oAct;
        if (m_initStatus >= INIT_STATUS_INITING) {
            return;
        }
        m_initStatus = INIT_STATUS_OK;
        m_IabDataMgr = new IabDataMgr(mAct);
        m_IabDataMgr.dataLoad();
        mHelper = new IabHelper(mAct, "");
        mHelper.enableDebugLogging(Print.isDebug);
        
		//回调函数响应
        Print.printStr("mHelper.startSetup");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                //如果结果返回false, 则IAB初始化失败
                Print.printFunc();
                Print.printStr(result.toString(), "result.isSuccess()=" + result.isSuccess());
                if (!result.isSuccess()) {
                    return;
                }
                if (null == mHelper) {
                    return;
                }
                mHandler.sendMessage(mHandler.obtainMessage(MSG_IAB_SETUP_FINISHED));
            }
        });
    }
    public void onPause(Activity activity) {

    }
    /**
     * Disposes the helper and nulls it, so later billing callbacks and onActivityResult return
     * early. The instance itself stays in mEntry.
     */
    public void onDestroy(Activity activity) {
        try {
            if (mHelper != null) mHelper.dispose();
            mHelper = null;
        } catch (Exception e) {
        }
    }
    public void onNewIntent(Activity activity, Intent intent) {
    }
    public void onResume(Activity activity) {
    }
    public void onRequestPermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {

    }
    public void onStart(Activity activity) {
    }
    public void onStop(Activity activity) {
    }
    public void onRestart(Activity activity) {
    }
    /**
     * Replaces all per-payment fields and reparses content. Returns this so sPayEntry can chain
     * pay.
     */
    public EntryEx setParam(Handler handler, Activity act, String content, String schedule,
                            String paypoint, String paytype, String uuid) {
        this.callBackDataHandler = handler;
        mAct = act;
        this.content = content;
        this.schedule = schedule;
        this.paypoint = paypoint;
        this.paytype = paytype;
        this.uuid = uuid;
        parseStr();
        return this;
    }
    /**
     * Passes each key marker (price, orderid, desc, sku) and the "\"&" terminator to
     * Util.getMidStr. An empty price falls back to paytype.
     */
    public void parseStr() {
        if (content != null) {
            try {
                ub = new EntryBean();
                ub.price = Util.getMidStr(content, "price=\"", "\"&");
                ub.orderid = Util.getMidStr(content, "orderid=\"", "\"&");
                ub.desc = Util.getMidStr(content, "desc=\"", "\"&");
                ub.sku = Util.getMidStr(content, "sku=\"", "\"&");
                if (Util.isEmpty(ub.price)) {
                    ub.price = paytype;
                }
            } catch (Exception e) {
                Print.logException(TAG, e);
                ub = null;
            }
        }
    }
    /**
     * Retries pending uploads, shows the waiting dialog, then starts the purchase with ub.orderid
     * as developer payload. That payload later keys the queue and becomes "orderid" in stored
     * records. Any exception, such as a missing helper before sdkInit, is reported as
     * EXEC_EXCEPTION plus the message and shown as a toast.
     */
    public void pay() {
        Print.printStr(TAG, "pay");
        if (ub == null) {
            cb(0, THD_MODULE, "PARAM_ERROR");
            return;
        }
        Print.printStr(TAG, ub.toString());
        try {
            m_IabDataMgr.dumpList();
            m_IabDataMgr.uploadNext();
            showPD();
            // 标记异步操作结束
            mHelper.flagEndAsync();
            mHelper.launchPurchaseFlow(mAct, ub.sku,
                REQUEST_CODE_FOR_PAY, mPayListener, ub.orderid);
            return;
        } catch (Exception e) {
            Print.logException(e);
            String errMsg = e.getMessage();
            cb(0, THD_MODULE, "EXEC_EXCEPTION," + errMsg);
            handleError("\u5132\u503c\u7570\u5e38,\u8acb\u9000\u51fa\u904a\u6232\u5f8c\u91cd\u65b0\u6253\u958b\u6216\u662f\u91cd\u555f\u624b\u6a5f,\u4e26\u78ba\u8a8d\u7db2\u7d61\u662f\u5426\u6b63\u5e38!\r\n\u932f\u8aa4\u78bc:" + errMsg);
            return;
        }
    }
    /**
     * Must be called from the host Activity's onActivityResult; handleActivityResult routes the
     * result into mPayListener. If data is null, the first log line throws, the exception is
     * caught, and the helper is not called.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Print.printFunc();
        try {
            Print.printStr("requestCode=" + requestCode, "resultCode=" + resultCode, data.toString());
            if (null == mHelper) {
                return;
            }
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            Print.printStr("purchaseData=" + purchaseData);
            Print.printStr("dataSignature=" + dataSignature);
            mHelper.handleActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Posts the text to mHandler, so it can be called from any thread and the toast still shows on
     * the handler's thread.
     */
    private void handleError(String msg) {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SHOW_TOAST, msg));
    }
    /**
     * Removes any queued purchase with the same developer payload, then appends p, so a purchase
     * that is added again moves to the tail. If an exception occurs, it is swallowed and p is not
     * added.
     */
    private void addPurchase(Purchase p) {
        Print.printFunc();
        try {
            synchronized (mPurchasesLock) {
                Iterator<Purchase> itr = mPurchases.iterator();
                while (itr.hasNext()) {
                    Purchase tpr = itr.next();
                    if (tpr.getDeveloperPayload().equals(p.getDeveloperPayload())) {
                        itr.remove();
                    }
                }
                mPurchases.add(p);
            }
        } catch (Exception e) {
        }
    }
    /**
     * Returns the head without removing it; removePurchase does the removal. Returns null when the
     * queue is empty.
     */
    private Purchase getPurchase() {
        Print.printFunc();
        try {
            synchronized (mPurchasesLock) {
                if (mPurchases.size() > 0) {
                    return mPurchases.get(0);
                }
            }
        } catch (Exception e) {
        }
        return null;
    }
    private int getPurchaseSize() {
        Print.printFunc();
        try {
            synchronized (mPurchasesLock) {
                return mPurchases.size();
            }
        } catch (Exception e) {
            return 0;
        }
    }
    /**
     * Removes every queued purchase whose payload equals exData. An empty payload does nothing,
     * which is why procNextPurchase can run with mDeveloperPayload cleared.
     */
    private void removePurchase(String exData) {
        Print.printFunc();
        try {
            if (Util.isEmpty(exData)) return;
            synchronized (mPurchasesLock) {
                Iterator<Purchase> itr = mPurchases.iterator();
                while (itr.hasNext()) {
                    Purchase tpr = itr.next();
                    if (exData != null && exData.equals(tpr.getDeveloperPayload())) {
                        Print.printStr("remove exdata", exData);
                        itr.remove();
                    }
                }
            }
        } catch (Exception e) {
        }
    }
    /**
     * One step of the consume loop: drops the entry just handled, takes the new head, and consumes
     * it asynchronously; mConsumeFinishedListener then calls back here. With an empty queue it
     * closes the dialog. With no helper the head stays queued and the loop stops.
     */
    private void procNextPurchase() {
        Print.printFunc();
        try {
            removePurchase(mDeveloperPayload);
            mDeveloperPayload = "";
            Purchase tpr = getPurchase();
            if (tpr != null) {
                mOriginalJson = tpr.getOriginalJson();
                mSignature = tpr.getSignature();
                mItemType = tpr.getItemType();
                mDeveloperPayload = tpr.getDeveloperPayload();
                Print.printStr("procNextPurchase", mItemType, mSignature, mOriginalJson, mDeveloperPayload);
                //start consume
                if (mHelper != null) {
                    Print.printStr("start mHelper.consumeAsync mOriginalJson=" + mOriginalJson);
                    mHelper.consumeAsync(tpr, mConsumeFinishedListener);
                }
            } else {
                Print.printStr("procNextPurchase no item");
                if (pd != null && pd.isShowing()) {
                    closePD();
                }
            }
        } catch (Exception e) {
        }
    }
    /**
     * Asks IabDataMgr to upload its next stored record.
     */
    public void uploadNext() {
        Print.printFunc();
        m_IabDataMgr.uploadNext();
    }
    /**
     * Indeterminate, non-cancelable dialog that stays up until closePD runs.
     */
    public void showPD() {
        pd = new WaitingDialog(mAct);
        pd.setIndeterminate(true);
        pd.setMessage("\u6b63\u5728\u8655\u7406\u4e2d,\u8acb\u7a0d\u5019...");
        pd.setCancelable(false);
        pd.show();
    }
    public void closePD() {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }
    /**
     * Returns 0 without using the callback.
     */
    public int exitGame(Activity act, GOOGLEEntry.ExitCallback cb) {
        Print.printFunc();
        return 0;
    }
    /**
     * Finishes the Activity, calls PayInf.exit, then ends the process with System.exit(0).
     */
    public void exitGameEx(Activity act){
        try {
            act.finish();
            PayInf.exit();
            System.exit(0);
        } catch (Exception e) {
        }
    }
    /**
     * Splits data on "|||" into code and description. Example: "A|||B" gives "A" and "B"; "A|||"
     * splits to one part, so parts[1] throws, the exception is caught, and the result is "A" with
     * an empty description. Without the separator, the whole data becomes the code.
     */
    public void cb(int status, String module, String data) {
        String rsltCode = data;
        String rsltDesc = "";
        try {
            if (data != null && data.indexOf("|||") >= 0) {
                rsltCode = "";
                String[] parts = data.split("\\|\\|\\|");
                rsltCode = parts[0];
                rsltDesc = parts[1];
            }
        } catch (Exception e) {

        }
        cb(status, module, data, rsltCode, rsltDesc);
    }
    /**
     * Always closes the dialog first. Status 1 maps to success, 2 to cancel, 3 to waiting, and
     * anything else to fail. The result is uploaded with ub.orderid appended after "|||". For
     * status 3 nothing is sent to the caller Handler.
     */
    public void cb(int status, String module, String data, String rsltCode, String rsltDesc) {
        Print.printFunc();
        closePD();
        if (ub == null || callBackDataHandler == null) {
            Print.printStr("====cb not in progress");
            return;
        }
        Map<String, String> tmap = new HashMap<String, String>();
        tmap.put("result", status == 1 ? "success" : (status == 2 ? "cancel" : (status == 3 ? "waiting" : "fail")));
        tmap.put("real_fee_value", paytype);
        tmap.put("real_fee_type", THD_MODULE);
        tmap.put("sdkver", THD_MODULE);
        tmap.put("rsltCode", rsltCode);
        tmap.put("rsltDesc", rsltDesc);
        Util.uploadAlipayRslt(status, schedule, paypoint, paytype, module, data + "|||" + ub.orderid, uuid, THD_MODULE);
        //for wait
        if (status == 3) {
            return;
        }
        Message msg = Message.obtain(callBackDataHandler, 703, tmap);
        callBackDataHandler.sendMessage(msg);
    }
    /**
     * Static entry point: gets the shared instance, sets this payment's parameters and starts the
     * purchase, in that order.
     */
    public static void sPayEntry(final Handler handler,
                                 final Activity act,
                                 final String content,
                                 final String schedule,
                                 final String paypoint,
                                 final String paytype,
                                 final String uuid,
                                 final String productname
    ) {
        EntryEx ee = EntryEx.getInstance(act);
        ee.setParam(handler, act, content, schedule, paypoint, paytype, uuid)
            .pay();
    }
}
