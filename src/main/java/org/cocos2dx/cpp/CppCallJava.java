/*
 * Static methods here are called from native C++ code to read device, package, storage and network
 * facts and to start platform actions. Many of them reach Android through the shared static
 * AppActivity.mInstance, and several check it for null first and return a fallback value. Values
 * read from manifest meta-data fall back to class constants or short defaults when the lookup
 * fails. Actions handled by the activity are posted to its handler as numbered messages, and the
 * handler does the work later.
 */
package org.cocos2dx.cpp;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.brivador.app.Env;
import com.brivador.app.Print;
import com.brivador.app.Util;
import com.brivador.inf.PayInf;

import java.io.File;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONObject;

/** CppCallJava: 提供给C++调用的JAVA接口 */
public class CppCallJava 
{
	private static final String Tag = "CppCallJava";//打印log需要
    /**
     * Defaults kept by getVtname, getVtid and getSvid when their meta-data lookup throws.
     */
    private static final String PARAM_VTNAME = "VT_XC_NEED_PREV";
    private static final String PARAM_VTID   = "9508";
    private static final String PARAM_SVID   = "01"; 
	
    /**
     * 得到控制参数接口
     * @return 返回JSON字符串
     */
	public static String getControlJson()
	{
        // Every value in the JSON is a string; if anything throws, the empty object "{}" is
        // returned.
        Print.printFunc();
        String strControl = "{}";

        try { 
           JSONObject jsControl = new JSONObject();  
           
           //判断读写权限
           {
           	   // Stays 0 if the permission check itself throws, so the flag reports no access and
           	   // the rest of the JSON is still built.
           	   int hasSDWritePermission = 0; 
           	   try 
               { 
	               if(AppActivity.mInstance != null)
	               {
	            	   Print.printStr("mInstance!=null");
	            	   hasSDWritePermission = ContextCompat.checkSelfPermission(AppActivity.mInstance, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
	            	   // Collapses the platform result to 1 for granted and 0 otherwise; for
	            	   // example, PERMISSION_DENIED becomes 0.
	            	   hasSDWritePermission = (hasSDWritePermission == PackageManager.PERMISSION_GRANTED)?1:0;
	               }
	               else
	               {
	            	   Print.printStr("mInstance==null");
	            	   // With no activity the permission can't be checked, so a flag held by
	            	   // AppActivity is used instead.
	            	   hasSDWritePermission = AppActivity.mIsStorageReadable; 
	               }
               }catch (Exception e) { } 
               // Stored as text such as "1", not as a number, so the C++ side must parse a string.
               jsControl.put("storageReadable", hasSDWritePermission+"");
           }
           jsControl.put("istc", "1");
           strControl = jsControl.toString(); 
        } catch (Exception e) { }
        Print.printStr(strControl);
        return strControl; 
	} 
	
	/**
	 * Only posts the message; the work happens when the handler processes 257, and this call does
	 * not wait for it.
	 */
	public static void exitGame()
	{
		// 257: 退出游戏消息
		AppActivity.mInstance.getActivityHandler().sendEmptyMessage(257);
	}
	
	public static void exitGameForThird()
	{
		// 258: 第三方退出游戏消息
		AppActivity.mInstance.getActivityHandler().sendEmptyMessage(258);
	}
	
	public static int isGameForThirdParty()
	{
		return 260;
	}
	
	public static int isGameForThird()
	{
		return 0;
	}
	public static void openBrowser(String strUrl)
	{
		// Any failure while opening the page is swallowed, so the caller gets no signal.
		try
		{
			PayInf.openBrowser(AppActivity.mInstance, strUrl);
		}catch(Exception ex){}
				
	}
	
	/**sd卡是否存在or可用*/
	public static  int  isSDExist()
	{
		// Gives 1 only when external storage is mounted read-write; a read-only mount reports 0.
		boolean sDStateType = android.os.Environment.getExternalStorageState().equals( android.os.Environment.MEDIA_MOUNTED);   
		return sDStateType?1:0; 
	}
	
	public static String getSDPath()
	{
		// An empty string is the result when storage isn't mounted or there is no activity, so
		// callers must treat "" as unavailable.
		String sdDir = "";   
		boolean sDStateType = android.os.Environment.getExternalStorageState().equals( android.os.Environment.MEDIA_MOUNTED);   
		if(sDStateType==true&&AppActivity.mInstance!=null)   
		{    
			sdDir = android.os.Environment.getExternalStorageDirectory().getPath();   
			// Ensures a separator before the package name; for example, "/storage/emulated/0"
			// becomes "/storage/emulated/0/".
			if(!sdDir.endsWith("/"))
			{
				sdDir+="/";
			}
			sdDir+=getPackageName();
			File file = new File(sdDir);  
            // Creates the per-package folder on first use; the returned path is the same whether
            // or not mkdirs succeeds.
            if  (!file .exists()  && !file .isDirectory())       
            {        
                  file .mkdirs();    
            } 
		}   
		return sdDir;
	}
	
	/**
	 * Reads the "imei" entry from the phone status map gathered by Env, falling back to "0000"
	 * when there is no activity or the map is null or empty. A map without the key returns null,
	 * not the fallback.
	 */
	public static String getPhoneIMEI()
	{
		if(AppActivity.mInstance!=null)
		{
			Env env= Env.getInstance(AppActivity.mInstance);
			Map<String, String> ps=env.phoneStatus;
			if(ps!=null&&!ps.isEmpty())
			{
				try
				{
					return ps.get("imei");
				}catch (Exception e) {
					e.printStackTrace();
				}
			}	
		}
		return "0000";
	}
	
	/**deviceId*/
	public static String getDeviceID()
	{
		// Same lookup as getPhoneIMEI, for the "deviceId" key, with the same "0000" fallback.
		if(AppActivity.mInstance!=null)
		{
			Env env= Env.getInstance(AppActivity.mInstance);
			Map<String, String> ps=env.phoneStatus;
			if(ps!=null&&!ps.isEmpty())
			{
				try{
					return ps.get("deviceId");}
				 catch (Exception e) {
					e.printStackTrace();
				}
			}
		}		
		return "0000";
	}
	
	public static String getPhoneIMSI()
	{
		// Same lookup for the "imsi" key, but the fallback here is "0".
		if(AppActivity.mInstance!=null)
		{
			Env env= Env.getInstance(AppActivity.mInstance);
			Map<String, String> ps=env.phoneStatus;
			if(ps!=null&&!ps.isEmpty())
			{
				try{			
					return  ps.get("imsi");}
				 catch (Exception e) {
					e.printStackTrace();
				}
			}
		}		
		return "0";
	}
	
	public static String getVtname() 
	{
		// Starts from the class default, which is replaced by the PARAM_VTNAME meta-data. A
		// missing key makes getString return null, so null comes back. A missing activity or
		// meta-data bundle throws, which keeps the default.
		String ret = PARAM_VTNAME;
		try 
        {
        	  Context context = AppActivity.mInstance; 
              Log.i(Tag, "getVtname");
              ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
              ret = appInfo.metaData.getString("PARAM_VTNAME");
        }catch (Exception e) {}
		return ret;
	}
	
	public static String getChargeVer() 
	{
		String ret = null;
		try 
        { 
      	  Context context = AppActivity.mInstance; 
          Log.i(Tag, "getChargeVer");
          ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
          ret = appInfo.metaData.getString("PARAM_GIVER");
        }catch (Exception e) {}
		// Any value shorter than two characters, null included, becomes "L0"; for example, "L"
		// gives "L0", while "L3" passes through.
		if(ret==null||ret.length()<2) ret="L0";
		return ret;
	}
	
	public static String getEdition() 
	{
		String ret = null;
		try 
        { 
      	  Context context = AppActivity.mInstance; 
          Log.i(Tag, "getEdition");
          ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
          ret = appInfo.metaData.getString("PARAM_EDITION");
        }catch (Exception e) {}
		// Same rule as getChargeVer, with "E1" as the fallback.
		if(ret==null||ret.length()<2) ret="E1";
		return ret;
	}
	
	public static String getUiTag() 
	{
		String ret = null;
		try 
        { 
      	  Context context = AppActivity.mInstance; 
          Log.i(Tag, "getUiTag");
          ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
          ret = appInfo.metaData.getString("PARAM_UITAG");
        }catch (Exception e) {} 
		// Same rule as getChargeVer, with "U0" as the fallback.
		if(ret==null||ret.length()<2) ret="U0";
		return ret;
	}
	
	public static String getSvid() 
	{
		String ret = PARAM_SVID;
		try 
        {
        	  Context context = AppActivity.mInstance; 
              Log.i(Tag, "getSvid");
              ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
              // getInt returns 0 for a missing key, so an absent entry gives "0" rather than "01".
              // The default survives only if the lookup throws.
              ret = String.valueOf(appInfo.metaData.getInt("PARAM_SVID"));
        }catch (Exception e) {}
		return ret;
	}
	
	public static String getVtid() 
	{
		String ret = PARAM_VTID;
		try 
        {
        	  Context context = AppActivity.mInstance; 
              Log.i(Tag, "getVtid");
              ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
              // As in getSvid, a missing key gives "0"; the "9508" default is kept only when the
              // lookup throws.
              ret = String.valueOf(appInfo.metaData.getInt("PARAM_VTID"));
        }catch (Exception e) {}
		return ret;
	}
	
	public static String getVersionName()
	{
		// Only NameNotFoundException is handled, and it leads to null.
		try
		{
			Context context = AppActivity.mInstance; 
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			return info.versionName;
		}catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static String getPackageName()
	{ 
		// Every exception is caught here, and the result is then null.
		try
		{
			Context context = AppActivity.mInstance; 
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			return info.packageName;
		}catch(Exception ex) { ex.printStackTrace(); }
		return null;
	}

	public static int getVersionCode()
	{
		// Returns 0 when the package lookup fails.
		try
		{
			Context context = AppActivity.mInstance; 
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			return info.versionCode;
		}catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public static void makeTelePhoneCalls(String inum)
	{
        Log.i(Tag,"CppCallJava:makeTelePhoneCalls. inum = "+inum);
        // A null number is replaced by a fixed default before dialing.
        if(inum==null) inum = "4000000000";
        try
        {  
        	// ACTION_DIAL only opens the dialer with the number filled in; the user still places
        	// the call.
        	Intent intent=new Intent(Intent.ACTION_DIAL ,Uri.parse("tel:"+inum)); 
        	AppActivity.mInstance.startActivity(intent);  
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
        }
	}
	
	public static void pay(int aUserId,int aGold,int aPayPoint,int aChargeType,int aChargeEntrance,int aServerId)
	{        
        // Logs every argument, then passes them unchanged to the activity's pay method, which does
        // the work.
        Log.i(Tag,"pay userid="+aUserId+",money="+aGold+",paypoint="+aPayPoint+",chargetype="+aChargeType+",chargeentrance="+aChargeEntrance+",serverid="+aServerId); 
        AppActivity.mInstance.pay(aUserId, aGold,aPayPoint,aChargeType,aChargeEntrance,aServerId);
	}
	
	public static int isProcessPayCancel()
	{ 
		return 0;
	}

	public static int getConnectState()
	{		
		// Codes are 1 for connected Wi-Fi, 2 for mobile, and 3 or 4 when the mobile extra info
		// mentions "3g" or "4g". Every other case gives 9, including no activity, no active
		// network, unavailable or unconnected Wi-Fi, other network types, or an exception.
		int result = 9;
		if(AppActivity.mInstance == null)return result;
		ConnectivityManager manager = (ConnectivityManager) AppActivity.mInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo;
		try {
			networkInfo = manager.getActiveNetworkInfo();
			if (networkInfo == null) return result;
			if (networkInfo.isAvailable()) {
				final int netType = networkInfo.getType();
				if (netType == ConnectivityManager.TYPE_WIFI) {
					if (networkInfo.isConnected()) {
						result = 1;
					}
				} else if (netType == ConnectivityManager.TYPE_MOBILE) {
					// Matching is case-sensitive, so "3G" stays 2; because "3g" is tested first,
					// text containing both gives 3.
					String msg = networkInfo.getExtraInfo();
					result = 2;
					if (msg != null) {
						if (msg.contains("3g"))
							result = 3;
						else if (msg.contains("4g"))
							result = 4;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static String getPlatformVer()
	{
		return Build.VERSION.RELEASE;
	}
	

	public static String getAppPramas()
	{
		// Builds a query fragment that starts with "&", such as
		// "&company_name=X&vendor_id=12&pacth_id=1&imei=...&connectivity=1". It returns "" when
		// there is no activity or the phone status map is empty.
		String ret = "";
    	if(AppActivity.mInstance==null)
		   return ret;
	    Env env= Env.getInstance(AppActivity.mInstance);
	    Map<String, String> ps=env.phoneStatus;
		if(ps!=null&&!ps.isEmpty())
		{
	       try
	       {
			   // Keys and values are URL-encoded as UTF-8 so spaces or "&" in them can't break the
			   // query; if anything throws midway, the part built so far is returned.
			   ApplicationInfo appInfo = AppActivity.mInstance.getPackageManager().getApplicationInfo(AppActivity.mInstance.getPackageName(), PackageManager.GET_META_DATA); 			   
			   if(appInfo!=null)
			   {
				   ret = ret + "&";
				   ret = ret + URLEncoder.encode("company_name",  "UTF-8");
				   ret = ret + "=";
				   ret = ret + URLEncoder.encode(appInfo.metaData.getString("PARAM_VTNAME"),  "UTF-8");
				   ret = ret + "&";
				   ret = ret + URLEncoder.encode("vendor_id",  "UTF-8");
				   ret = ret + "=";
				   ret = ret + URLEncoder.encode(String.valueOf(appInfo.metaData.getInt("PARAM_VTID")), "UTF-8");
				   ret = ret + "&";
				   ret = ret + URLEncoder.encode("pacth_id",  "UTF-8");
				   ret = ret + "=";
				   ret = ret + URLEncoder.encode(String.valueOf(appInfo.metaData.getInt("PARAM_SVID")), "UTF-8");
				   // Phone status entries follow in the map's iteration order, and a null value is
				   // sent as an empty string.
				   Set<Entry<String, String>> ts = ps.entrySet() ;		   
		    	   for(Entry<String, String> entry:ts)
		    	   {
		    		   if(entry!=null)
		    		   {
		    			   ret = ret + "&";
		    			   ret = ret + URLEncoder.encode(entry.getKey(),  "UTF-8");
		    			   ret = ret + "=";
		    			   ret = ret + URLEncoder.encode(entry.getValue()==null?"":entry.getValue(),  "UTF-8");
		    		   }
		           }					   
		    	   // The connectivity code from getConnectState is appended last.
		    	   int connect = getConnectState();
		    	   ret = ret + "&";
		    	   ret = ret + URLEncoder.encode("connectivity",  "UTF-8");
		    	   ret = ret + "=";
		    	   ret = ret + URLEncoder.encode(""+connect,  "UTF-8");		   
			   }
	       }catch (Exception e) {
				e.printStackTrace();
			 }		
		}	   
		return ret;
	} 
	
	public static void install(String url)
	{
		 Log.i(Tag,"CppCallJava:installApk");
		try
		{
			// A file inside the app's private data directory gets mode 444, readable by all, so
			// the separate installer process can open it.
			if(url.startsWith(AppActivity.mInstance.getApplicationInfo().dataDir))
			{
				Runtime.getRuntime().exec("chmod 444 "+url);
			}	
		}catch (Exception e) {
			e.printStackTrace();
		 }
		File apkfile = new File(url);
		// A missing file returns early, so neither the installer nor the process exit below
		// happens.
		if (!apkfile.exists()) {
			return;
		} 
		try
		{
			 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) 
			 { 	
	        	    Uri apkUri =FileProvider.getUriForFile(AppActivity.mInstance, AppActivity.mInstance.getPackageName() + ".gmosdk.fileprovider", apkfile);
	        	    Intent install = new Intent(Intent.ACTION_VIEW);
	        	    install.setDataAndType(apkUri, "application/vnd.android.package-archive");
	        	    install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				 	AppActivity.mInstance.startActivity(install);
        	 } 
			 else
			 {
				 Intent intent = new Intent(Intent.ACTION_VIEW);
				 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	      		 intent.setDataAndType(Uri.parse("file://" + url), "application/vnd.android.package-archive");
			 	 AppActivity.mInstance.startActivity(intent);
        	 }
		}catch (Exception e) {
			e.printStackTrace();
		}
		// Runs whether or not the installer launched: the payment layer is shut down and the
		// process ends.
		Print.printFunc();
		PayInf.exit();
		System.exit(0);
	}
	
	public static void reStartPkg()
	{
        Log.i(Tag,"CppCallJava:reStartPkg");
		try
		{
			// Finishes the activity, then schedules its launch intent through a one-shot RTC alarm
			// about 1000 ms later, so the app reopens after closing.
			AppActivity.mInstance.finish();   
			Intent intent = AppActivity.mInstance.getPackageManager().getLaunchIntentForPackage(AppActivity.mInstance.getPackageName());   
			PendingIntent restartIntent = PendingIntent.getActivity(AppActivity.mInstance.getApplicationContext(), 0, intent,PendingIntent.FLAG_ONE_SHOT);    
			AlarmManager manager = (AlarmManager) AppActivity.mInstance.getSystemService(Context.ALARM_SERVICE);    
			manager.set(AlarmManager.RTC,System.currentTimeMillis() + 1000, restartIntent); 
		}catch (Exception e) {}
	}
	
	public static int getMusicState()
	{
		return 1;
	}
	
	public static void copyToClipboard(String content)
    { 
       Log.i(Tag,"CppCallJava:copyToClipboard:"+content); 
       // The handler for message 259 does the copy, reading the text from the "content" key of the
       // message's bundle.
       Message msg = new Message();  
       // 259: 复制到剪贴板消息
       msg.what = 259;  
       msg.getData().putString("content", content); 
       AppActivity.mInstance.getActivityHandler().sendMessage(msg); 
    }
	
	public static boolean isLiuHaiScrn(Context context) 
	{  
		boolean result = false;
		try
		{
        	// True only when the package manager reports this device-specific feature string;
        	// otherwise false, including when the check throws.
        	result = context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
		}catch (Exception e) { e.printStackTrace(); }
		Log.i(Tag,"CppCallJava:isLiuHaiScrn:"+result); 
		return result;   
	}
	
	public static int isHasLiuHaiScrn()
	{
		// Converted to 1 or 0 for the native side.
		return isLiuHaiScrn(AppActivity.mInstance)?1:0;
	}
	
	// 记录断点，只保留最近的记录
	public static void saveBreakPoint(int pointid)
	{
		// Keeps only the last 128 characters before appending "x" and the id. For example, with
		// 130 characters stored, the first 2 are dropped and "x42" is added; a cut can split an
		// older entry.
		try{
			Context c =  AppActivity.mInstance;
			String s = Util.loadParam(c, "pr6","");
			if(s.length()>128) s=s.substring(s.length()-128);
			Util.saveParam(c, "pr6",s+"x"+pointid);	
		}catch(Exception ex){}
	}
	
	public static void sendMessageSdkInitLogin()
	{
		// 153: SDK初始化登录消息
		AppActivity.mInstance.getActivityHandler().sendEmptyMessage(153);
	}
	
	public static int getAvailMemIn(Context context) 
	{  
		Print.printFunc();
		int ret=0;
		try{
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info); 
        Print.printStr("getAvailMemIn.1: "+info.availMem);
        // availMem is in bytes, so dividing by 1024 gives KB as an int. A negative result after
        // the cast falls back to 1024*1024, and an exception leaves 0.
        ret=(int)(info.availMem/1024);
        Print.printStr("getAvailMemIn.2: "+ret);
        if(ret<0) 
        {
        	ret = 1024*1024;
        	Print.printStr("getAvailMemIn.3: "+ret);
        }
		}catch(Exception ex){ex.printStackTrace();}
        return ret; 
	}
	
	public static int getAvailMem()
	{
		return getAvailMemIn(AppActivity.mInstance);	
	}
}
