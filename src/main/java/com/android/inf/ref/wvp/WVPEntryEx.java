/*
 * Runs one payment attempt that ends in a web page and reports its outcome. setParam stores the
 * caller's handler, activity and content string on the shared instance, and parses an order id and
 * two flags out of content. getUrl then either opens a URL already embedded in content or requests
 * one through LoadData; the reply reaches mHandler, passes through decWithFrame and is opened by
 * loadUrl. Web dialog buttons and every error path end in cb, which uploads the result and posts
 * message 703 to callBackDataHandler. setParam must run before getUrl, since both read the fields
 * it sets.
 */
package com.android.inf.ref.wvp;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import com.brivador.app.KVMap;
import com.brivador.app.LoadData;
import com.brivador.app.PayCfg;
import com.brivador.app.Print;
import com.brivador.app.QueryOrder;
import com.brivador.app.Util;
import com.brivador.cfg.ConstCfg;
import com.brivador.entry.ui.WebViewDialog;
import com.brivador.inf.PayInf;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class WVPEntryEx {

	/**
	 * Module tag, sent as the channel, real_fee_type and sdkver in every result.
	 */
	private static final String THD_MODULE = "wvp2";
	private static final String TAG = WVPEntryEx.class.getSimpleName();
	/**
	 * Created on the first getInstance call; the Context passed to any later call is ignored.
	 */
	public static WVPEntryEx mEntry = null;
	public Activity mAct;
	public String content;
	public String paytype;
	public String sdktype;
	public String uuid;
	public Handler callBackDataHandler;
	private String schedule, paypoint;
	private ProgressDialog pd;

	public static WVPEntryEx getInstance(Context mAct) {
		if (mEntry == null) {
			mEntry = new WVPEntryEx(mAct);
		}
		return mEntry;
	}

	private WVPEntryEx(Context mAct) {
		loadCfgRes(mAct);
	}

	public static void regModule(Application app) {
		PayCfg.appRegThdModule(THD_MODULE);
	}

	public static void appInit(Application app) {
		appReg(app);
		PayInf.setCustomPay(1);
	}
	
	public static void appReg(Application app) {
		try {
			regModule(app);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Receives the LoadData reply. The progress dialog is closed first on every path. Only what ==
	 * -2 moves on to decode msg.obj as bytes; any other code reports HTTP_CONN_ERR, and any decode
	 * exception reports HTTP_DATA_ENC_ERR.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			Print.printStr(TAG, "what:" + msg.what);
			closePD();
			if (msg.what != -2) {
				// 获取失败
				cb(0, THD_MODULE, "HTTP_CONN_ERR");
				return;
			}
			try {
				byte[] data = (byte[]) msg.obj;
				data = decWithFrame(data);
				String url = new String(data, "utf-8");
				Print.printStr(url);
				// The decoded text must contain a scheme separator before it is opened; otherwise
				// HTTP_DATA_SCHEME_ERR is reported.
				if (url.contains("://")) { // url必须依赖协议
					loadUrl(url);
				} else {
					cb(0, THD_MODULE, "HTTP_DATA_SCHEME_ERR");
				}

			} catch (Exception e) {
				// 解码错误
				cb(0, THD_MODULE, "HTTP_DATA_ENC_ERR");
				return;
			}
		}

	};

	/**
	 * A new dialog is built on each call, so getUrl closes the old one first.
	 */
	public void showPD() {
		pd = new ProgressDialog(mAct);
		pd.setIndeterminate(true);

		pd.setMessage("正在加载中,请稍候...");
		pd.requestWindowFeature(Window.FEATURE_NO_TITLE);
		pd.setCancelable(false);
		pd.show();
	}

	public void closePD() {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}

	public static byte[] decWithFrame(byte[] srcbytes) {
		return Util.bitOp(srcbytes);
	}

	private void loadUrl(String url) {
		// With use_ext_web "1" (case-insensitive), every URL goes to the system browser. Without
		// it, only URLs not starting with "http" (case-insensitive) go there, for example a custom
		// scheme, so only http and https pages reach the WebViewDialog.
		if ("1".equalsIgnoreCase(ub.use_ext_web)) {
			Util.openBrowser(mAct, url);
			return;
		}
		if (url != null && !url.toLowerCase().startsWith("http")) {
			// 走系统引擎
			Util.openBrowser(mAct, url);
			return;
		}

		WebViewDialog wvd = new WebViewDialog(mAct);
		if ("1".equalsIgnoreCase(ub.wv_disable_rotate)) {
			wvd.setDisableRotate(true);
		}
		wvd.setTitle("提示");
		// Confirm is reported as ret 1 (success) and cancel as ret 2; cb maps them to "success"
		// and "cancel".
		wvd.setPopupCallback(new WebViewDialog.WebViewCallback() {

			@Override
			public void onConfirm() {
				Print.printFunc();
				cb(1, THD_MODULE, "onConfirm");
			}

			@Override
			public void onCancel() {
				Print.printFunc();
				cb(2, THD_MODULE, "onCancel");
			}
		});
		wvd.setUrl(url);

		wvd.show();
	}

	/**
	 * Parses content at once, so ub always belongs to the content just stored. Returns this, which
	 * allows getInstance(ctx).setParam(...).getUrl().
	 */
	public WVPEntryEx setParam(Handler cb, Activity mAct, String content, String schedule, String paypoint,
			String paytype, String uuid) {
		this.callBackDataHandler = cb;
		this.mAct = mAct;
		this.content = content;
		this.schedule = schedule;
		this.paypoint = paypoint;
		this.paytype = paytype;
		this.uuid = uuid;
		this.parseStr();
		return this;
	}

	WVPBean ub;

	/**
	 * Each field is taken from the quoted value after its key in content. Null content or any
	 * exception leaves ub null, which getUrl reports as PARAM_ERROR.
	 */
	public void parseStr() {
		ub = null;
		if (content != null) {
			try {
				ub = new WVPBean();
				ub.orderid = Util.getMidStr(content, "orderid=\"", "\"&");
				ub.use_ext_web = Util.getMidStr(content, "use_ext_web=\"", "\"&");
				ub.wv_disable_rotate = Util.getMidStr(content, "wv_disable_rotate=\"", "\"&");

			} catch (Exception e) {
				Print.logException(TAG, e);
				ub = null;
			}
		}
	}

	public boolean isInited = false;

	/**
	 * Sets only the activity and the flag; setParam also sets mAct.
	 */
	public void sdkInit(Activity mAct) {
		this.mAct = mAct;
		isInited = true;
	}

	/**
	 * The request is asynchronous: load returns at once and the reply reaches mHandler.
	 */
	public void getUrlInfo() {
		Print.printFunc();
		try {
			KVMap kv = new KVMap();
			Map<String, String> map = kv.getMap();

			map.put("cmdType", "208");
			map.put("http_url", ConstCfg.URL_HOST + Util.decryptStr(""));
			map.put("http_type", "3");

			// For example, schedule "42" appends &userid="abh42"& to content.
			String http_data = content+"&userid="+"\"abh"+schedule+"\"&";
			map.put("http_data", http_data);
			LoadData loaddata = new LoadData(mAct);
			loaddata.load(mHandler, kv, null, false);

		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	public void getUrl() {
		Print.printFunc();
		if (ub == null) {
			cb(0, THD_MODULE, "PARAM_ERROR");
			return;
		}
		Print.printStr(TAG, ub.toString());
		try {
			// 先获取已有的，解析错误再请求
			String statuscode = Util.getMidStr(content, "&statuscode=\"", "\"");
			String url = Util.getMidStr(content, "&url=\"", "\"");

			if (!Util.isEmpty(url)) {
				url = URLDecoder.decode(url, "utf-8");
			}

			// 0正常，空为获取失败
			if ("0".equals(statuscode) && !Util.isEmpty(url) && url.contains("://")) {
				loadUrl(url);
			} else {
				closePD();
				showPD();
				getUrlInfo();
			}

		} catch (Exception e) {
			Print.logException(e);
			cb(0, THD_MODULE, "EXEC_EXCEPTION");
			return;
		}
	}

	/**
	 * Splits msg at "|||". "X|||Y" gives chn X and rsltCode Y. Text with no separator gives chn
	 * msg and rsltCode "". For "X|||", split yields one part, so parts[1] throws; the catch keeps
	 * chn X and rsltCode "".
	 */
	public void cb(int ret, String pt_chn, String msg) {
		String chn = "", rsltCode = "";
		if (msg != null) {
			try {
				if (msg.indexOf("|||") < 0) {
					chn = msg;
				} else {
					String[] parts = msg.split("\\|\\|\\|");
					chn = parts[0];
					rsltCode = parts[1];
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			chn = null;
		}
		// chn is passed as the fourth argument (rsltCode) and rsltCode as the fifth (rsltDesc).
		cb(ret, pt_chn, msg, chn, rsltCode);
	}

	/**
	 * ret 1 becomes success, 2 becomes cancel and any other value fail. The upload message appends
	 * "|||" and the order id, or an empty string when ub is null. The map is final so the query
	 * callbacks can overwrite "result" before posting it.
	 */
	public void cb(int ret, String pt_chn, String msg, String rsltCode, String rsltDesc) {
		final Map<String, String> map = new HashMap<String, String>();
		map.put("result", ret == 1 ? "success" : ret == 2 ? "cancel" : "fail");// 1成功，2取消，其他都是失败
		map.put("real_fee_value", paytype);
		map.put("real_fee_type", THD_MODULE);
		map.put("sdkver", THD_MODULE);
		map.put("rsltCode", rsltCode);
		map.put("rsltDesc", rsltDesc);
		Util.uploadAlipayRslt(ret, schedule, paypoint, paytype, pt_chn, msg + "|||" + (ub == null ? "" : ub.orderid), uuid, THD_MODULE);
		// queryFlag is read from content again on each call. A query runs only after a success,
		// and only if the flag is nonzero.
		int queryFlag = Util.strToInt(Util.getMidStr(content, "queryFlag=\"", "\"&"));
		if (ret == 1 && queryFlag != 0) {
			// 立即查询
			QueryOrder.QueryCallback cb = new QueryOrder.QueryCallback() {
				@Override
				public void onSuccess() {
					callBackDataHandler.sendMessage(
							Message.obtain(callBackDataHandler, 703, map));
				}

				@Override
				public void onServCtrl() {
					map.put("result", "cancel");
					callBackDataHandler.sendMessage(
							Message.obtain(callBackDataHandler, 703, map));
				}

				@Override
				public void onFail() {
					map.put("result", "fail");
					callBackDataHandler.sendMessage(
							Message.obtain(callBackDataHandler, 703, map));
				}
			};
			QueryOrder queryOrder = new QueryOrder(mAct, cb, content, schedule, paypoint, paytype, pt_chn, msg, uuid,
					THD_MODULE, ub.orderid);
			queryOrder.query();

		} else {
			callBackDataHandler.sendMessage(Message.obtain(callBackDataHandler, 703, map));

		}
	}

	private void loadCfgRes(Context mAct) {
	}
}
