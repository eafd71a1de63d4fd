/*
 * Keeps one process-wide map from download URL to callback: the module adds a callback before
 * starting the download service, whose worker looks it up by URL and removes it when the download
 * ends.
 */
package io.dcloud.uniplugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 单例：下载管理器
 */
public final class DownloadManager {

  private static DownloadManager downloadManager = new DownloadManager();

  private Map<String, DownloadCallback> taskMap;

  private DownloadManager(){
    // 使用同步线程安全Map
    taskMap = new ConcurrentHashMap<>();
  }

  public static DownloadManager getInstance(){
    return downloadManager;
  }

  public void addTask(String url, DownloadCallback downloadCallback){
    // A second add for the same URL replaces the earlier callback.
    taskMap.put(url, downloadCallback);
  }

  public DownloadCallback getTask(String url){
    return taskMap.get(url);
  }

  public void removeTask(String url){
    taskMap.remove(url);
  }
}
