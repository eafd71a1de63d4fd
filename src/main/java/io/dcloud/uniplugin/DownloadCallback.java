package io.dcloud.uniplugin;

/**
 * 更新回调
 */
public interface DownloadCallback {
  /**
   * APP下载中
   * @param now 当前下载字节
   * @param total 需要下载的字节数
   */
  void onProgress(int now, int total);

  /**
   * 下载成功
   * @param path apk保存路径
   */
  void onSuccess(String path);

  /**
   * 下载失败
   * @param msg 消息
   */
  void onFail(String msg);
}
