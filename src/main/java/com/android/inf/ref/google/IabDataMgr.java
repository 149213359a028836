/*
 * Keeps a queue of purchase records that need to be reported to the server, and persists it as a
 * JSON array through Util.saveParam and loadParam. The constructor loads the stored list and then
 * starts uploadNext. That method sends the first record whose status is "2" through httpValid,
 * which adds device status to the request and passes it to LoadData. The reply arrives in
 * mUploadHandler. A result of "1" removes that order, saves the list and sends the next record, so
 * records go one at a time until none with status "2" remain. addItem, updateItemStatus and the
 * remove methods all edit the same list, and each saved change rewrites the whole stored array.
 */
package com.android.inf.ref.google;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.brivador.app.Env;
import com.brivador.app.KVMap;
import com.brivador.app.LoadData;
import com.brivador.app.Print;
import com.brivador.app.Util;
import com.brivador.cfg.ConstCfg;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class IabDataMgr {

//订单信息持久化存储
ArrayList<ItemData> mNeedPostData = new ArrayList<ItemData>();

/**
 * Storage key for the serialized list; changing it leaves previously saved records unread.
 */
public static final String KEY_STORE_POST_DATA = "ggp_list";

/**
 * Serves as the context for storage, Env, LoadData and EntryEx lookups.
 */
public Activity mAct;

/**
 * Loading must come before uploadNext, or the first scan would see an empty list and nothing would
 * be sent.
 */
public IabDataMgr(Activity act) {
mAct = act;

dataLoad();

//load完毕后,从最老的数据查起
uploadNext();
}

/**
 * Scans in list order. addItem appends, so the earliest added or re-added record with status "2"
 * wins. If none matches, nothing is sent and the upload chain stops.
 */
public void uploadNext() {

Print.printFunc();

ItemData itemDataCur = null;
for (ItemData itemData : mNeedPostData) {
if ("2".equals(itemData.status)) {//处理最早留下来的status为2的单
itemDataCur = itemData;
break;
}
}

// Only one record is sent per call. The next one is sent from mUploadHandler after the server confirms
// this one.
if (itemDataCur != null) {
Map<String, String> mapData = itemDataCur.toMap();

// Marks the report as built from a cached record.
mapData.put("errcode", "ok");

httpValid(mapData);

}
}

/**
 * Looks up the cached record by the caller's orderid. When one is found, its stored fields are
 * sent instead of the caller's map, with errcode "ok". Otherwise the caller's map itself gets
 * errcode "cache_fail" and is sent, which also modifies the caller's map. A missing orderid never
 * matches, so it goes the cache_fail way.
 */
public void upload(Map<String, String> mapData) {

Print.printStr("upload", mapData.toString());

try {
ItemData itemDataCur = null;
for (ItemData itemData : mNeedPostData) {
if (itemData.orderid.equals(mapData.get("orderid"))) {
itemDataCur = itemData;
break;
}
}

if (itemDataCur == null) {//没有保存过

mapData.put("errcode", "cache_fail");

httpValid(mapData);
return;
}

Map<String, String> mapData1 = itemDataCur.toMap();

mapData1.put("errcode", "ok");

httpValid(mapData1);

} catch (Exception e) {
e.printStackTrace();
}
}

public void httpValid(Map<String, String> mapData) { //不在mNeedPostData里的发给服务端 errcode=cache_fail

Print.printStr("upload", mapData.toString());

try {

KVMap kvMap = new KVMap();
Map<String, String> mapParams = kvMap.getMap();

// These entries and http_data are read from kvMap by LoadData.load, not sent as plain fields here.
mapParams.put("cmdType", "208");

mapParams.put("http_url", ConstCfg.URL_HOST + "/m/f/syncggp.jsp");
mapParams.put("http_type", "3");

Map<String, String> mapQuery = Env.getInstance(mAct).phoneStatus;

StringBuilder sb = new StringBuilder();
// Device status entries are appended unencoded and null values are skipped.
for (Object key : mapQuery.keySet().toArray()) {

if (mapQuery.get(key) == null) continue;
sb.append(key + "=" + mapQuery.get(key.toString()) + "&");
}

// Each value goes through Util.getString and UTF-8 URL encoding. For example, an org of "a b"
// becomes "3rd_org=a+b&". The string keeps a trailing '&'.
sb.append("3rd_org=").append(URLEncoder.encode(Util.getString(mapData.get("org")),"utf-8")).append("&");
sb.append("3rd_sign=").append(URLEncoder.encode(Util.getString(mapData.get("sign")),"utf-8")).append("&");
sb.append("3rd_errcode=").append(URLEncoder.encode(Util.getString(mapData.get("errcode")),"utf-8")).append("&");
sb.append("3rd_userid=").append(URLEncoder.encode(Util.getString(mapData.get("userid")),"utf-8")).append("&");
sb.append("3rd_price=").append(URLEncoder.encode(Util.getString(mapData.get("price")),"utf-8")).append("&");
sb.append("3rd_paypoint=").append(URLEncoder.encode(Util.getString(mapData.get("paypoint")), "utf-8")).append("&");

mapParams.put("http_data", sb.toString());

LoadData ld = new LoadData(mAct);

// The reply is delivered asynchronously to mUploadHandler; this method returns before it arrives.
ld.load(mUploadHandler, kvMap, null, false);

} catch (Exception e) {
e.printStackTrace();
}

}

public void dataLoad() {
Print.printStr("dataLoad");

// With nothing stored yet, the default "[]" gives an empty list.
String strGgpList = Util.loadParam(mAct, KEY_STORE_POST_DATA, "[]");

try {
// A malformed stored string throws here, leaving the list empty. A bad element later in the array
// keeps only the records read before it. Missing keys read as "".
JSONArray jArr = new JSONArray(strGgpList);
for (int i = 0; i < jArr.length(); i++) {
JSONObject objNeedPostData = jArr.getJSONObject(i);

ItemData itemData = new ItemData();

itemData.orderid = objNeedPostData.optString("orderid", "");
itemData.sku = objNeedPostData.optString("sku", "");
itemData.sign = objNeedPostData.optString("sign", "");
itemData.org = objNeedPostData.optString("org", "");
itemData.status = objNeedPostData.optString("status", "");

itemData.userid = objNeedPostData.optString("userid", "");
itemData.price = objNeedPostData.optString("price", "");
itemData.paypoint = objNeedPostData.optString("paypoint", "");

mNeedPostData.add(itemData);
}
} catch (Exception e) {

}
}

/**
 * Serializes every record through ItemData.toString and reparses it. A record that fails to
 * reparse is left out of the saved array.
 */
public void dataSave() {

JSONArray jArr = new JSONArray();

for (int i=0; i<mNeedPostData.size(); i++) {
ItemData itemData = mNeedPostData.get(i);
try {
jArr.put(new JSONObject(itemData.toString()));
} catch (Exception e) {

}
}

String strGgpListSave = jArr.toString();

Util.saveParam(mAct, KEY_STORE_POST_DATA, strGgpListSave);
}

/**
 * Removing the old record without saving and then saving once after appending means only one write
 * happens, and at most one record per orderid remains.
 */
public void addItem(Map<String, String> mapData) {//orderid, sku, sign, org, status, userid, price, paypoint

Print.printStr("addItem", mapData.toString());

//同一orderid只保留最新的一条
removeItemByOrderid(Util.getString(mapData.get("orderid")), false);

try {
ItemData itemData = new ItemData();

itemData.orderid = Util.getString(mapData.get("orderid"));
itemData.sku = Util.getString(mapData.get("sku"));
itemData.sign = Util.getString(mapData.get("sign"));
itemData.org = Util.getString(mapData.get("org"));
itemData.status = Util.getString(mapData.get("status"));

itemData.userid = Util.getString(mapData.get("userid"));

itemData.price = Util.getString(mapData.get("price"));
itemData.paypoint = Util.getString(mapData.get("paypoint"));

mNeedPostData.add(itemData);

dataSave();

} catch (Exception e) {
e.printStackTrace();
}
}

//监听通知成功
public Handler mUploadHandler = new Handler() {

@Override
public void handleMessage(Message msg) {

Print.printFunc();
Print.printStr("my msg.what:" + msg.what);
// Any other message code is ignored, leaving the record stored.
if (msg.what == -2) {

try {
// The raw reply bytes go through Util.bitOp before being decoded as UTF-8 JSON.
byte[] data = Util.bitOp((byte[]) msg.obj);
String obj = new String(data, "utf-8");

Print.printStr(obj);

JSONObject jo = new JSONObject(obj);

String result = jo.optString("result");
// Any result other than "1" keeps the record and ends the chain.
if ("1".equals(result)) {
EntryEx.getInstance(mAct).cb(1, EntryEx.THD_MODULE, "OK");
String orderid = jo.optString("orderid");
// Saving here persists the removal before the next record is sent.
removeItemByOrderid(orderid, true);

uploadNext();
}

} catch (Exception e) {
e.printStackTrace();
}

}
}
};

//更新list某个单item的状态
public void updateItemStatus(String orderid, String status) {

Print.printFunc();
Print.printStr(orderid, status);

try {
Iterator<ItemData> it = mNeedPostData.iterator();
while (it.hasNext()) {
ItemData itemData = it.next();
if (itemData.orderid.equals(orderid)) {

Print.printStr(orderid + " found!,start remove and update");

it.remove();

Map<String, String> mapData1 = itemData.toMap();
mapData1.put("status", status);

addItem(mapData1);

break;
}
}
} catch (Exception e) {
e.printStackTrace();
}
}

//根据orderid删除item,通知成功后必须删除
public void removeItemByOrderid(String orderid, boolean save) {

Print.printFunc();
Print.printStr(orderid, ""+save);

try {

Iterator<ItemData> it = mNeedPostData.iterator();
while (it.hasNext()) {
ItemData itemData = it.next();
if (itemData.orderid.equals(orderid)) {
it.remove();
}
}

if (save) {
dataSave();
}
} catch (Exception e) {
e.printStackTrace();
}
}

//根据sku删除item
public void removeItemBySku(String sku, boolean save) {

Print.printFunc();
Print.printStr(sku);

try {
Iterator<ItemData> it = mNeedPostData.iterator();
while (it.hasNext()) {
ItemData itemData = it.next();
if (itemData.sku.equals(sku)) {
it.remove();
}
}

if (save) {
dataSave();
}
} catch (Exception e) {
e.printStackTrace();
}
}

public void dumpList() {
Print.printFunc();

try {
for (ItemData itemData : mNeedPostData) {
Print.printStr(itemData.toString());
}
} catch (Exception e) {
e.printStackTrace();
}
}

//存储的数据
public static class ItemData {//map数据用.向服务端上报的数据也是该格式

String orderid;
String sku;
String sign;
String org;

//订单状态
String status;

String userid;
String price;
String paypoint;

@Override
public String toString() {
// Returned as-is if building the JSON throws.
String strItemData = "{}";
try {
JSONObject jo = new JSONObject();
// org.json drops a key whose value is null, so a null field is saved without that key and dataLoad
// reads it back as "".
jo.put("orderid", orderid);
jo.put("sku", sku);
jo.put("sign", sign);
jo.put("org", org);
jo.put("status", status);

jo.put("userid", userid);
jo.put("price", price);
jo.put("paypoint", paypoint);

strItemData = jo.toString();
} catch (Exception e) {

}

return strItemData;
}

/**
 * Builds a new map on each call, so callers can add errcode or status without touching the stored
 * record.
 */
public Map<String, String> toMap() {
Map<String, String> map = new HashMap<String, String>();

map.put("orderid", orderid);
map.put("sku", sku);
map.put("sign", sign);
map.put("org", org);
map.put("status", status);

map.put("userid", userid);
map.put("price", price);
map.put("paypoint", paypoint);

return map;
}
}
}
