/*
 * Downloads the file at the URL given in each start intent on a pool thread, writes it to a
 * randomly named file in the app cache, and reports progress, success or failure to the callback
 * registered for that URL in DownloadManager. A new start for a URL first cancels the Future of
 * the earlier task for that URL, then submits a fresh one. The worker removes the callback from
 * DownloadManager when it finishes, whatever the outcome, so a URL must be registered again before
 * each start.
 */
package io.dcloud.uniplugin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class DownloadService extends Service {

  private static final String TAG = "DownloadService";
  private ExecutorService executorService;
  private Map<String, Future> taskMap = new ConcurrentHashMap<>();

  @Override
  public void onCreate() {
    // Up to 32 downloads run at once; further submissions wait in the pool's queue.
    executorService = Executors.newFixedThreadPool(32);
  }

  @Override
  public void onDestroy() {
    // shutdownNow interrupts running workers and drops queued ones.
    executorService.shutdownNow();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String url = intent.getStringExtra("url");
    Log.d(TAG, "download url: " + url);

    // 先取之前的任务，如有，则取消
    final Future runningTask = taskMap.get(url);
    if (runningTask != null) {
      // cancel(true) interrupts a worker that has started; a task still queued will never run.
      runningTask.cancel(true);
    }

    final Future newTask = executorService.submit(new Runnable() {
      @Override
      public void run() {
        try {
          downloadFile(url);
        } catch (Throwable throwable) {
          throwable.printStackTrace();
        }
      }
    });
    // Stored so that the next start for this URL can cancel this task.
    taskMap.put(url, newTask);

    // 下载回调只存于内存，进程被杀后无从续传：不让系统以空 intent 重启服务
    return START_NOT_STICKY;
  }

  private void downloadFile(String url) {
    DownloadCallback downloadCallback = DownloadManager.getInstance().getTask(url);
    // Without a registered callback nothing is fetched, so the caller must add the callback before
    // starting the service.
    if (downloadCallback == null) {
      Log.e(TAG, "not found DownloadCallback: " + url);
      return;
    }

    // 1. 将文件下载到缓存文件夹
    File cacheFile = new File(getApplicationContext().getCacheDir(), UUID.randomUUID().toString());

    // 2. 下载
    byte[] buf = new byte[4096];
    int read = 0;
    int sum = 0;

    HttpURLConnection httpURLConnection = null;
    InputStream inputStream = null;
    OutputStream outputStream = null;
    try {
      URL urlObj = new URL(url);
      httpURLConnection = (HttpURLConnection) urlObj.openConnection();
      httpURLConnection.setDoInput(true);
      httpURLConnection.connect();

      int responseCode = httpURLConnection.getResponseCode();
      if (HttpURLConnection.HTTP_OK != responseCode) {
        throw new RuntimeException("code: " +responseCode);
      }

      // 长度
      int contentLength = httpURLConnection.getContentLength();
      // getContentLength gives -1 when the length is unknown or does not fit in an int, so such a
      // download fails before any file is written.
      if (contentLength < 0) {
        throw new RuntimeException(String.format("contentLength: url=%s, length=%s", url, contentLength));
      }

      // 读取，并写入
      inputStream = httpURLConnection.getInputStream();
      outputStream = new FileOutputStream(cacheFile);
      while (-1 != (read = inputStream.read(buf))) {
        outputStream.write(buf, 0, read);
        sum += read;

        // Runs on the pool thread after each read: a 10000-byte body read in full 4096-byte
        // buffers reports 4096, 8192, then 10000.
        downloadCallback.onProgress(sum, contentLength);
      }

      // 下载成功
      downloadCallback.onSuccess(cacheFile.getAbsolutePath());
    } catch (Throwable throwable) {
      // Non-200 codes, unknown lengths and I/O errors all end here; the message passed on may be
      // null.
      downloadCallback.onFail(throwable.getMessage());
      throwable.printStackTrace();
    } finally {
      // 移除任务
      DownloadManager.getInstance().removeTask(url);
      if (null != inputStream) {
        try {
          inputStream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

      if (null != outputStream) {
        try {
          outputStream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

      if (null != httpURLConnection) {
        httpURLConnection.disconnect();
      }
    }
  }

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    // Returning null means the service can only be started, not bound.
    return null;
  }
}
