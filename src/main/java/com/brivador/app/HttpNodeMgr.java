/*
 * Keeps one shared FIFO queue of Runnables and runs at most MAX_CONNECTIONS of them at a time,
 * each on its own new thread. push() and didComplete() are synchronized, and startNext() is called
 * only from them, so both lists change under one lock. Each finished task frees its slot for the
 * next queued one. PayInf.httpRunEnd() is called once nothing is active or waiting.
 */
package com.brivador.app;

import com.brivador.inf.PayInf;

import java.util.ArrayList;
import java.util.List;

public class HttpNodeMgr {
	private static final String TAG=HttpNodeMgr.class.getSimpleName();
	public static final int MAX_CONNECTIONS=5 ;
	private List<Runnable> active ;//正在执行的
	private List<Runnable> queue ;//等待执行的
	private static class HttpNodeMgrHolder{
		static final HttpNodeMgr INSTANCE = new HttpNodeMgr();
	}
	private HttpNodeMgr(){
		active = new ArrayList<Runnable>();
		queue = new ArrayList<Runnable>();
	}
	public static HttpNodeMgr getInstance(){
		return HttpNodeMgrHolder.INSTANCE;
	}
	public synchronized void push(Runnable cb){
		Print.printStr(TAG,"push");
		PayApp.getInstance().httpRun = 1;
		queue.add(cb);
		// Only one task is started per push, so the number of active tasks never exceeds
		// MAX_CONNECTIONS.
		if(active.size() < MAX_CONNECTIONS){
			startNext();
		}
	}
	private void startNext(){
		Print.printStr(TAG,"startNext");
		if(queue.isEmpty()){
			//没有等待的任务
		}else if(queue.size() > 0){
			Runnable cb = queue.get(0);
			queue.remove(0);
			active.add(cb);
			new Thread(cb).start();
		}
	}
	/**
	 * 当任务结束之后，需要调整当前的引用数量
	 */
	public synchronized void didComplete(Runnable cb){
		Print.printStr(TAG,"didComplete");
		active.remove(cb);
		startNext();
		// This check comes after startNext(), so the end signal fires only if no queued task was
		// just started.
		if(queue.size()==0 && active.size()==0){
			PayInf.httpRunEnd();
		}
	}
}
