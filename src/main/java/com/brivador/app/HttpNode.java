/*
 * Sends one HTTP request per instance and reports the result to a Handler. A get or post call
 * stores the request settings in create(), which queues the node with HttpNodeMgr; the manager
 * later runs run() on its own thread. run() makes up to RETRY_CNT attempts through conProcess(),
 * may switch the URL prefix to a backup host once, and resumes partial downloads. When rspType is
 * 3, conProcess() appends the body to `file` using a Range header. For any other rspType it reads
 * the body into memory and passes it through Util.decWithFrame. run() always ends by calling
 * didComplete() so the manager can start the next queued node.
 */
package com.brivador.app;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.brivador.cfg.ConstCfg;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpNode implements Runnable{
	private static final String TAG = HttpNode.class.getSimpleName();
	private static final int GET = 0;
	private static final int POST = 1;
	private static final int RETRY_CNT = 3;
	private int method;
	private String url;
	private int rspType;
	private int connType;
	private List<NameValuePairEx> data;
	private byte[] dataArr;
	private Context mContext;
	private Handler handler;
	private int bakHostEnabled = 0;
	Proxy mProxy = null;
	private File file;//用于http断点续传

	
	public HttpNode(Context context){
		handler=null;
		mContext=context;
	}
	public HttpNode(Context context,Handler handl){
		mContext=context;
		handler=handl;
	}
	public HttpNode(Context context,Handler handl,File file){
		this.mContext=context;
		this.handler=handl;
		this.file = file;
	}
	public HttpNode(Context context,Handler handl,File file,int bakenable){
		this.mContext=context;
		this.handler=handl;
		this.file = file;
		bakHostEnabled = bakenable;
	}
	/**
	 * Every field is assigned before push(), because push() may start run() on a new thread at
	 * once.
	 */
	public void create(int reqMethod,String myURL,List<NameValuePairEx> myData,byte[] data,int childType,int childConnType){
		Print.printStr(TAG, "method:"+reqMethod+" ,url:"+myURL+" ,data:"+myData+"rspType:"+childType);
		method=reqMethod;
		url=myURL;
		this.data=myData;
		this.dataArr=data;
		this.rspType = childType;
		this.connType = childConnType;
		HttpNodeMgr.getInstance().push(this);
	}
	public void get(String myURL,int childType,int childConnType){
		create(GET,myURL,null,null,childType,childConnType);
	}
	/**
	 * GET方法.参数类似POST的方法，在网络请求的时候转换为GET能识别的形式。
	 * @param myURL
	 * @param myData
	 * @param childType
	 * @param childConnType
	 */
	public void get(String myURL,List<NameValuePairEx> myData,int childType,int childConnType){
		StringBuffer strBuf = new StringBuffer(myURL);
		if(myData!=null){
			if(strBuf.indexOf("?")>=0){
				strBuf.append("&");
			}else{
				strBuf.append("?");
			}
			for(int i=0;i<myData.size();i++){
				NameValuePairEx tmpPair = myData.get(i);
				strBuf.append(URLEncoder.encode(tmpPair.getName())+"="+URLEncoder.encode(tmpPair.getValue()));
				if(i!=myData.size()-1){
					strBuf.append("&");
				}
			}
		}
		create(GET,strBuf.toString(),null,null,childType,childConnType);
	}
	/**
	 * POST方法
	 * @param myURL
	 * @param myData
	 * @param childType
	 * @param childConnType
	 */
	public void post(String myURL,List<NameValuePairEx> myData,int childType,int childConnType){
		create(POST,myURL,myData,null,childType,childConnType);
	}
	public void post(String myURL,byte[] data,int childType,int childConnType){
		create(POST,myURL,null,data,childType,childConnType);
	}
	public Object conProcess(int retryCnt){
		Object ret=null;
		int con_type= ConMgr.getInternetState(mContext);
		// Attempts 1 and 2 wait up to 15 s each, and attempt 3 waits up to 35 s.
		int timeout=retryCnt==1 || retryCnt==2 ? 15*1000 : 35*1000;
		long downloadedSize = 0;
		if(rspType == 3){//文件下载
			// The file length is recorded before the request so the catch block can tell whether
			// this attempt wrote any bytes.
			downloadedSize = file.length();//已下载的大小
		}
		HttpClient httpClient = new DefaultHttpClient();
		try {
			Print.printStr(TAG, "conProcess");
			HttpRequestBase httpReq;
			try {//http 请求超时
				HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), timeout);
				HttpConnectionParams.setSoTimeout(httpClient.getParams(), timeout); 
				//不自动重定向
				httpClient.getParams().setParameter("http.protocol.handle-redirects",false);
			} catch (Exception e) {
				//参数设置失败时使用默认值
			}

			URL myURL=new URL(url);
			String host=myURL.getHost();
			int port=myURL.getPort();
			String port_string=(port==-1?"":":"+String.valueOf(port));
			String myPath=myURL.getPath();
			String myQuery=myURL.getQuery();
			String queryString=(myQuery==null?"":"?"+myQuery);
			String urlNew;
			// For connection type 1 the request goes to a fixed proxy host over http, keeping only
			// the path and query; the real host is sent in the X-Online-Host header below.
			if(con_type==1){//wap 代理
				urlNew="http://"+(Env.getInstance(mContext).isSimCT?"10.0.0.200:80":"10.0.0.172:80")+myPath+queryString;
			}else{
				urlNew=myURL.getProtocol()+"://"+host+port_string+myPath+queryString;
			}
			Print.printStr(TAG, "con_type="+con_type+";url="+urlNew);
			
			if(method==GET){
				httpReq = new HttpGet(urlNew);
			}else{
				httpReq = new HttpPost(urlNew);
				
				// Form pairs take precedence over a raw byte body. If encoding the pairs fails,
				// the POST is sent with no body.
				if(data != null){
					byte[] datas = getParamByteArray();
					if(datas != null){
						ByteArrayEntity bae = new ByteArrayEntity(datas);
						bae.setContentType("application/x-www-form-urlencoded; text/html; charset=utf-8");
						((HttpPost)httpReq).setEntity(bae);
					}
				}else if(dataArr != null){
					ByteArrayEntity entity=new ByteArrayEntity(dataArr);
					entity.setContentType("application/octet-stream");
					((HttpPost)httpReq).setEntity(entity);
				}
			}
			for(Map.Entry<String, String> entry : Util.genDefaultHttpHeader().entrySet()){
				httpReq.setHeader(entry.getKey(), entry.getValue());
			}
			
			
			httpReq.setHeader("C_C_TP", String.valueOf(con_type));

			if(con_type==1){
				httpReq.setHeader("X-Online-Host", host+port_string);
			}
			
			if(rspType == 3){
				long range = file.length();
				// The range starts at the bytes already on disk; for a 1000-byte file the header
				// is "bytes=1000-".
				httpReq.setHeader("Range", String.format("bytes=%d-", range));
				HttpResponse rsp = httpClient.execute(httpReq);
				StatusLine sl = rsp.getStatusLine();
				int resp_code = sl.getStatusCode();
				Print.printStr(TAG, "status_code="+resp_code);
				if(resp_code == 200 || resp_code == 206){
					HttpEntity respEntity = rsp.getEntity();
					InputStream is = respEntity.getContent();
					// A 200 reply carries the whole file, so range is reset and the file is
					// overwritten rather than appended.
					if(resp_code == 200){range = 0;}//200为完整文件，从头写
					FileOutputStream out = new FileOutputStream(file, range > 0);
					byte[] bs = new byte[8192];
					int len = 0;
					long lenTotal = 0;//本次下载大小
					long contentLen = respEntity.getContentLength();//本次响应的长度
					try {
						while(true){
							len = is.read(bs);
							if(len <= 0){break;}
							out.write(bs, 0, len);
							lenTotal += len;
							// Progress is sent as "downloaded,total", counting bytes already on
							// disk. With range 1000 and contentLen 500, after 200 bytes it sends
							// "1200,1500".
							Message msg = Message.obtain(handler,-104,lenTotal+range+","+(contentLen+range));//已下载大小，总大小
							handler.sendMessage(msg);
						}
					} finally {
						out.close();
					}
					ret = 1;//1表示206或200返回码
				}else if(resp_code == 416){//请求的范围超出文件长度，删除本地文件
					try {
						file.delete();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}else{
				HttpResponse rsp = httpClient.execute(httpReq);
				StatusLine sl = rsp.getStatusLine();
				int resp_code = sl.getStatusCode();
				Print.printStr(TAG, "status_code="+resp_code);
				if(resp_code == 200 || resp_code == 206){
					HttpEntity re = rsp.getEntity();
					InputStream is = re.getContent();
					ByteArrayOutputStream bs = new ByteArrayOutputStream();
					byte[] b = new byte[1024*40];
					int len = 0;
					while(true){
						len = is.read(b);
						if(len <= 0){break;}
						bs.write(b, 0, len);
					}
					// This result is later cast to byte[] in run() and sent to the handler.
					ret =  Util.decWithFrame(bs.toByteArray(), "FRAME_KEY_PLACEHOLDER");
				}
			}
			
		} catch (Exception e) {
			Print.logException(TAG, e);
			// Returning 2 when the download grew during this failed attempt tells run() to reset
			// its counter and resume from the new length.
			if(rspType == 3 && file.length() != downloadedSize){//有一部分下载成功
				return 2;
			}else{
				return null;
			}
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return ret;
	}
	/**
	 * http 任务处理
	 */
	@Override
	public void run() {
		Print.printStr(TAG, "run");
		int tryCount = 0;//重试次数
		int count = 0;//总尝试次数.
		try {
			while(true){
				// tryCount runs 1 to 3; before each attempt the delay is (tryCount-1)*2 s, giving
				// 0, 2 and 4 s.
				if(++tryCount <= RETRY_CNT){
					Util.Delay((tryCount - 1)*2 * 1000);
					count ++;
					ConMgr.checkOpenGprs(mContext, connType);
					Print.printStr(TAG, "while retry="+tryCount+";total_cnt="+count);
					Object cb = conProcess(tryCount);
					// After the third failure the host is switched only once, guarded by
					// bakHostEnabled. The URL keeps its path after the prefix is replaced, and
					// counting restarts. If no prefix matches, the loop goes on, tryCount reaches
					// 4 and the failure branch reports.
					if(cb == null && tryCount==3 && bakHostEnabled == 0){//地址切换
						bakHostEnabled = 1;
						if(url.startsWith(ConstCfg.URL_HOST)){
							url = ConstCfg.URL_HOST_SLAVE + url.substring(ConstCfg.URL_HOST.length());
							tryCount = 0;
							continue;
						}else{
							int widx;
							for(widx=0;widx<ConstCfg.URL_HOST_EX.length;widx++){
								String online_url = ConstCfg.URL_HOST_EX[widx];
								if(url.startsWith(online_url)){
									url = ConstCfg.URL_HOST_SLAVE_EX[widx] + url.substring(online_url.length());
									break;
								}
							}
							if(widx != ConstCfg.URL_HOST_EX.length){
								tryCount = 0;
								continue;
							}
						}
					}
					if(cb == null){//表示失败，继续重试
						continue;
					}
					// Partial progress restarts counting, so a download that keeps growing is
					// never cut off by the retry limit.
					if(cb instanceof Integer && ((Integer) cb).intValue() == 2){//续传
						tryCount = 0;
						continue;
					}
					if(handler != null){
						Print.printStr(TAG, "http ok rspType="+rspType);
						if(rspType == 3){
							Message msg = Message.obtain(handler,-105,file.getName());
							handler.sendMessage(msg);
						}else{
							// Any non-null result other than Integer 2 reaches here; a download
							// result is 1 and sends the file name instead.
							byte[] b = (byte[])cb;
							Message msg = Message.obtain(handler,-103,b);
							handler.sendMessage(msg);
						}
					}
					break;
				}else{
					// All attempts are used up, so the handler receives a JSONObject holding the
					// error text and the request parameters.
					JSONObject tmp = new JSONObject();
					try {
						tmp.put("httpError", "retry timeout");
						tmp.put("cmdParamter", getParameter());
					} catch (JSONException ee) {
						ee.printStackTrace();
					}
					if(handler != null){
						Message msg = Message.obtain(handler,-102,tmp);    	
						handler.sendMessage(msg);
					}
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				// The 10 s sleep runs before the error is reported to the handler.
				Thread.sleep(10000);
			} catch (InterruptedException ee) {
				ee.printStackTrace();
			}
			JSONObject tmp = new JSONObject();
			try {
				tmp.put("httpError", e.toString());
				tmp.put("cmdParamter", getParameter());
			} catch (JSONException ee) {
				ee.printStackTrace();
			}
			if(handler != null){
				Message msg = Message.obtain(handler,-102,tmp);
				handler.sendMessage(msg);
			}
		} finally {
			// This is in finally so the manager's slot is freed on every exit path, including
			// exceptions.
			HttpNodeMgr.getInstance().didComplete(this);
		}
	}
	/**
	 * Returns null when no form pairs were given. A repeated name keeps only its last value,
	 * because JSONObject.put replaces the earlier one.
	 */
	private JSONObject getParameter(){
		if(data == null)return null;
		JSONObject jo = new JSONObject();
		for(NameValuePairEx nvp : data){
			try {
				jo.put(nvp.getName(),nvp.getValue() );
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jo;
	}
	/**
	 * Encodes the pairs as UTF-8 form data, for example a="1", b="x y" gives "a=1&b=x+y". Any
	 * encoding exception returns null, and no body is sent.
	 */
	private byte[] getParamByteArray(){
		if(data == null)return null;
		try {
			StringBuffer sb = new StringBuffer();
			boolean one = true;
			for(NameValuePairEx nvp : data){
				if(one){
					one = false;
				}else{
					sb.append("&");
				}
				sb.append(URLEncoder.encode(nvp.getName(),"utf-8"));
				sb.append("=");
				sb.append(URLEncoder.encode(nvp.getValue(),"utf-8"));
			}
			return sb.toString().getBytes("utf-8");
		} catch (Exception e) {
			return null;
		}
	}
}
