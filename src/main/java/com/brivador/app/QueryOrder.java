/*
 * Asks the pay server for an order's state and maps the reply to one of three callbacks. query
 * builds a form body of seven URL-encoded fields and sends it through LoadData as a 208 POST to
 * queryorder.jsp. The reply reaches mHandler on the main looper, which unmasks it with Util.bitOp,
 * parses it as JSON and reads its result field. Failures in building, sending, decoding or parsing
 * all end in onFail.
 */
package com.brivador.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brivador.cfg.ConstCfg;

import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/** Asks the pay server for an order's state: result 1 paid, 2 refused by the server, else not paid. */
public class QueryOrder {
	private static final String TAG = QueryOrder.class.getSimpleName();
	private Context mContext;
	private QueryCallback mCallback;
	/**
	 * content and msg given to the constructor are not kept; only these seven fields go into the
	 * request.
	 */
	private String schedule, paypoint, paytype, pt_chn, uuid, sdkver, orderid;

	public interface QueryCallback {
		void onSuccess();

		void onServCtrl();

		void onFail();
	}

	public QueryOrder(Context context, QueryCallback cb, String content, String schedule, String paypoint,
			String paytype, String pt_chn, String msg, String uuid, String sdkver, String orderid) {
		this.mContext = context;
		this.mCallback = cb;
		this.schedule = schedule;
		this.paypoint = paypoint;
		this.paytype = paytype;
		this.pt_chn = pt_chn;
		this.uuid = uuid;
		this.sdkver = sdkver;
		this.orderid = orderid;
	}

	/**
	 * result stays "" when the load failed or the reply could not be decoded or parsed, and ""
	 * falls through to onFail. optString also gives "" when the key is missing.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			String result = "";
			if (msg.what == LoadData.LOAD_OK) {
				try {
					// The reply bytes are XOR-unmasked before they are decoded as UTF-8.
					String rsp = new String(Util.bitOp((byte[]) msg.obj), "utf-8");
					Print.printStr(TAG, rsp);
					result = new JSONObject(rsp).optString("result");
				} catch (Exception e) {
					Print.logException(TAG, e);
				}
			}
			if ("1".equals(result)) {
				mCallback.onSuccess();
			} else if ("2".equals(result)) {
				mCallback.onServCtrl();
			} else {
				mCallback.onFail();
			}
		}
	};

	public void query() {
		Print.printFunc();
		try {
			KVMap kv = new KVMap();
			Map<String, String> map = kv.getMap();
			map.put("cmdType", "208");
			map.put("http_url", ConstCfg.URL_HOST + "/m/f/queryorder.jsp");
			map.put("http_type", "3");
			// The field order is fixed. A null value is sent as an empty string, so a null paytype
			// gives "paytype=&".
			String[][] params = { { "orderid", orderid }, { "schedule", schedule }, { "paypoint", paypoint },
					{ "paytype", paytype }, { "pt_chn", pt_chn }, { "uuid", uuid }, { "sdkver", sdkver } };
			StringBuilder sb = new StringBuilder();
			for (String[] p : params) {
				// Example: orderid "a b" with all other fields null gives
				// "orderid=a+b&schedule=&paypoint=&paytype=&pt_chn=&uuid=&sdkver=&", ending in an
				// ampersand.
				sb.append(p[0]).append('=').append(URLEncoder.encode(Util.getString(p[1]), "utf-8")).append('&');
			}
			map.put("http_data", sb.toString());
			// No file, and bakHost false, so HttpNode gets 0.
			new LoadData(mContext).load(mHandler, kv, null, false);
		} catch (Exception e) {
			Print.logException(TAG, e);
			mCallback.onFail();
		}
	}
}
