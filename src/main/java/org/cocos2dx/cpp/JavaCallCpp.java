/*
 * Declares native entry points, implemented in C++, that Java calls into for messages, exit,
 * lifecycle changes, music state, gold updates, payment results and the user ID. Calling any of
 * them before the native library is loaded throws UnsatisfiedLinkError.
 */
package org.cocos2dx.cpp;

/** JavaCallCpp: 提供被java调用的c++接口 */
public class JavaCallCpp   
{
     // 触发一条某消息
     public static native void onJniMsgTask(int msgId);
     // 退出游戏
     public static native void exitGame(); 
	 public static native void exitGameCpp();
	 public static native int setGoldNum(long aitemID,long aallGold,long aitemGold,long aChargePoint);
	 // 应用进入前台，将执行的回调函数
	 public static native void appEnterFore();
	 // 应用进入后台，将执行的回调函数
	 public static native void appEnterBack();
	 // 设置音乐播放开关状态
	 public static native int	setMusicState(boolean bMusic);
	 // 支付结果回调
	 public static native void	payEntryCb(int aUserId, int aGold, int aPayPoint, int aChargeType,int aChargeEntrance, int aServerId, int aResultCode);
	 // 从C++获取用户ID
	 public static native int getUserIdFromCpp();
}
