/*
 * A single shared queue that downloads files one at a time on one background thread and reports
 * each result, by the task's key, to a single listener. enqueue ignores keys that are already
 * waiting and starts the worker if none is running. The worker takes tasks from the head of the
 * list under the instance lock and exits once the list is empty, clearing its own reference. clear
 * drops the waiting tasks and the listener but does not stop a download already running.
 */
package com.obdera.chinaacc.ebook.pad.read.download;

import android.util.Log;

import com.obdera.frame.util.DownloadUtil;

import java.util.ArrayList;
import java.util.List;

public class ResourceDownloader {
	private static ResourceDownloader instance;
	private ResourceDownloader(){
	}
	/**
	 * Created on the first call and reused afterwards.
	 */
	public static ResourceDownloader getInstance(){
		if (instance==null){
			instance = new ResourceDownloader();
		}
		return instance;
	}
	
	/**
	 * The single listener; setting a new one replaces the old one, and it is called on the worker
	 * thread.
	 */
	DownloadListener listener;
	public void setListener(DownloadListener listener) {
		this.listener = listener;
	}
	/**
	 * 下载项,
	 *          key: 下载项的唯一ID
	 *          url: 下载url
	 *          path: 存放到哪个路径
	 *
	 */
	public class DownloadTask{
		/**
		 * key is used only for duplicate detection and for the listener callback.
		 */
		String key = "";
		String url;
		String path;
		
		public DownloadTask(String key, String url, String path) {
			this.key = key;
			this.url = url;
			this.path = path;
		}
	}
	
	private List<DownloadTask> pendingTasks = new ArrayList<DownloadTask>();
	boolean downloading = false;
	
	/**
	 * 添加到下载队列中
	 */
	public synchronized void enqueue(String key, String url, String path){
		boolean exsit = false;
		if(pendingTasks != null){
			for(DownloadTask task : pendingTasks){
				if(task.key.equals(key)){
					exsit = true;
					break;
				};
			}
		}else{
			pendingTasks = new ArrayList<DownloadTask>();
		}
		if(!exsit){
			pendingTasks.add(new DownloadTask(key, url, path));
			startThreadIfIdle();
		}
	}
	
	/**
	 * 如果下载线程为空闲状态就重新启动
	 */
	DownloadThread downloadThread;
	/**
	 * Runs under enqueue's lock. downloading is set by the worker itself, so a thread that is
	 * started but has not yet run is caught by the isAlive check instead.
	 */
	private void startThreadIfIdle() {
		if(!downloading){
			if(downloadThread == null || !downloadThread.isAlive()){
				downloadThread = new DownloadThread();
				downloadThread.start();
			}
		}
	}

	/**
	 * Reset the ResourceDownloader, Clear all the pendingTasks, And Clear the
	 * listener.
	 */
	public synchronized void clear() {
		pendingTasks.clear();
		listener = null;
	}

	class DownloadThread extends Thread{
		@Override
		public void run() {
			Log.e("scc", "DownLoadThread start");
			// Marks the worker busy until it finds the list empty, at which point it clears the
			// flag and its reference under the same lock enqueue uses.
			downloading = true;
			while (true) {
				try {
					DownloadTask task;
					synchronized (ResourceDownloader.this) {
						if (pendingTasks == null || pendingTasks.size() == 0) {
							downloading = false;
							downloadThread = null;
							break;
						}
						// Tasks run in the order they were added; the head is removed before
						// downloading so a slow download does not block enqueue.
						task = pendingTasks.get(0);
						pendingTasks.remove(task);
					}
					boolean result = DownloadUtil.download(task.url, task.path);

					// The listener is read without the lock, so after clear the result of a
					// download already running is not reported.
					if (listener != null) {
						listener.onDownloaded(result, task.key);
					}
				} catch (Exception e) {
				}
			}
			Log.e("scc", "DownLoadThread end");
		}
	}

	public static interface DownloadListener {
		public void onDownloaded(boolean success, String key);
	}

}
