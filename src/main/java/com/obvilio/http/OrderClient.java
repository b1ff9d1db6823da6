/*
 * Sends one order request for a game service and reports the outcome to a GameStage. start builds
 * the query URL, creates a worker thread and enqueues a POST with an empty body; the worker calls
 * onResult with the response bytes or an exception. onResult parses the hRet and status values out
 * of the text and ends in complete or abort. Both of these shut the worker down and notify the
 * stage at most once, because the listener is cleared afterwards.
 */
package com.obvilio.http;

import javax.microedition.midlet.MIDlet;

import com.obvilio.battle.GameStage;

public final class OrderClient {

  private int state;

  private String url;

  private HttpWorker worker;

  private HttpRequest request;

  private GameStage listener;

  public static void start(MIDlet midlet, String cpServiceId, String packageId,
      GameStage stage) {
    OrderClient client = new OrderClient(midlet, "YOUR_CP_ID", cpServiceId,
        packageId, stage);
    client.state = 0;
    client.worker = new HttpWorker();
    client.request = new HttpRequest(client.url, "", client, 1);
    client.worker.enqueue(client.request, true);
  }

  private OrderClient(MIDlet midlet, String cpId, String cpServiceId,
      String packageId, GameStage stage) {
    this.listener = stage;

    StringBuffer buffer = new StringBuffer();
    buffer.append("http://gmp.ttsy.org/bizcontrol/OrderSingleGame?");
    buffer.append("sender=");
    buffer.append("202");
    buffer.append("&cpId=");
    buffer.append(cpId);
    buffer.append("&cpServiceId=");
    buffer.append(cpServiceId);

    if (packageId != null) {
      buffer.append("&packageId=");
      buffer.append(packageId);
    }

    buffer.append("&channelId=");
    // If the ChannelID property is absent, getAppProperty returns null and StringBuffer appends
    // the text "null".
    buffer.append(midlet.getAppProperty("ChannelID"));

    this.url = buffer.toString();
  }

  private void release() {
    if (worker != null) {
      worker.shutdown();
      worker = null;
    }

  }

  public final void onResult(Object response) {
    try {
      // Anything other than a byte array, such as a delivered exception, ends in abort; a null
      // response makes toString throw, and the outer catch turns that into abort as well.
      if (!(response instanceof byte[])) {
        response.toString();
        abort("联网失败，网络出现异常!");
        return;
      }
      String resultstring =  new String((byte[]) response);

      int hretindex = resultstring.indexOf("hRet=", 0);
      int statusindex = resultstring.indexOf("status=", 0);
      if (hretindex < 0 || statusindex < 0) {
        abort("联网返回参数不正确");
        return;
      }
      // Takes one char after "hRet=" and four after "status=", so "hRet=0&status=1300" gives 0 and
      // 1300. A shorter tail makes substring or parseInt throw, which ends in the generic
      // network-failure abort.
      String hret = resultstring.substring(hretindex + 5, hretindex + 6);
      String status = resultstring.substring(statusindex + 7,
          statusindex + 11);
      int n_hret = Integer.parseInt(hret);
      int n_status = Integer.parseInt(status);
      String resutlMessage = StatusMessages.getMessage(n_hret, n_status);
      // hRet 0 reports code 1 to onPayResult for status 1300 and code 0 for any other status. hRet
      // 1 aborts with the looked-up message, and any other hRet aborts with the parameter error.
      if (n_hret == 0) {
        if (n_status == 1300) {
          complete(1, resutlMessage);

        } else
          complete(0, resutlMessage);
      } else if (n_hret == 1) {
        abort(resutlMessage);
      } else
        abort("联网返回参数不正确");
    } catch (Exception e) {
      abort("联网失败，网络出现异常!");
    }
  }

  private void complete(int code, String reason) {
    release();

    if (listener != null) {
      StringBuffer buffer = new StringBuffer(" 状态:");
      buffer.append(reason);
      listener.onPayResult(code, buffer.toString());
      listener = null;
    }
    this.state = 1;
  }

  /**
   * Unlike complete, this reports through showMessage with code -1 and leaves state unchanged.
   */
  private void abort(String reason) {
    release();

    if (listener != null) {
      StringBuffer buffer = new StringBuffer(" 状态:");
      buffer.append(reason);

      listener.showMessage(-1, buffer.toString());
      listener = null;
    }
  }

}
