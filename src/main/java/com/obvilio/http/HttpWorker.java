/*
 * Runs one background thread that takes queued HTTP requests one at a time, sends each through a
 * WAP gateway proxy, and hands back either the response bytes or an exception through the
 * request's deliver method. The constructor starts the thread at once. enqueue adds fixed accept
 * headers, appends the request and notifies the thread, and shutdown sets the stopped flag and
 * notifies it. The queue and the flag are shared between callers and the thread, and both are
 * guarded by the worker's monitor.
 */
package com.obvilio.http;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public final class HttpWorker implements Runnable {

  // The WAP gateway (host:port) that requests are routed through; the system property
  // com.obvilio.gateway replaces it.
  private static final String GATEWAY = System.getProperty("com.obvilio.gateway") != null
      ? System.getProperty("com.obvilio.gateway") : "10.0.0.172:80";

  /**
   * Checked both before and after waiting; once it is set, the thread returns at its next check,
   * and a response read afterwards is not delivered.
   */
  private boolean stopped = false;

  /**
   * Pending requests in arrival order; the thread always takes element 0, so requests are sent in
   * the order they were enqueued.
   */
  private Vector queue = new Vector(5, 1);

  public HttpWorker() {
    new Thread(this).start();
  }

  public final synchronized void shutdown() {
    stopped = true;
    notify();
  }

  public final void run() {
    while (true) {
      if (stopped)
        return;

      HttpRequest r;
      synchronized (this) {
        // Waits until enqueue or shutdown calls notify, then rechecks the size; interrupts are
        // swallowed and the wait simply resumes.
        while (queue.size() == 0) {
          try {
            wait();
          } catch (InterruptedException ignored) {
          }
        }

        // If we've been stopped, return without doing any work.
        if (stopped)
          return;

        // Taking and removing the head inside the lock keeps enqueue from changing the queue
        // between the two steps.
        r = (HttpRequest) queue.elementAt(0);
        queue.removeElementAt(0);
      }

      try {
        String url = r.getUrl();
        String method = r.getMethod();
        Hashtable headers = r.getHeaders();

        // Route the request through the WAP gateway proxy and pass the
        // original host name in an X-Online-Host header.
        String host = null;
        int ind = 0, ind2 = 0;
        ind = url.indexOf("//");
        if (ind != -1) {
          ind += 2;
          ind2 = url.indexOf('/', ind);
          if (ind2 != -1) {
            host = url.substring(ind, ind2);
            url = "http://" + GATEWAY + url.substring(ind2);

          } else {
            host = url.substring(ind);
            url = "http://" + GATEWAY;
          }
        }

        HttpConnection c = null;
        InputStream in = null;
        OutputStream out = null;

        try {
          // Initialize HTTP Request.
          if (method.equals("GET")) {
            // Append the body to the URL as a query string.
            if (r.getBody().length() > 0) {
              // For example, url ".../p" with body "a=1" becomes ".../p?a=1".
              StringBuffer url2 = new StringBuffer(url);
              url2.append('?');
              url2.append(r.getBody());
              url = url2.toString();
            }
            c = (HttpConnection) Connector.open(url);

            // Add headers.
            if (host != null)
              c.setRequestProperty("X-Online-Host", host);

            // Both branches copy every entry of the request's header table, including the ones
            // added by enqueue.
            c.setRequestMethod(method);
            for (Enumeration e = headers.keys(); e.hasMoreElements();) {
              String key = (String) e.nextElement();
              c.setRequestProperty(key, (String) headers.get(key));
            }

          } else if (method.equals("POST")) {
            // Send the body.
            String requestBody = r.getBody();
            int requestLength = requestBody.length();
            c = (HttpConnection) Connector.open(url);
            if (host != null)
              c.setRequestProperty("X-Online-Host", host);

            c.setRequestMethod(method);
            for (Enumeration e = headers.keys(); e.hasMoreElements();) {
              String key = (String) e.nextElement();
              c.setRequestProperty(key, (String) headers.get(key));
            }
            // The length is a count of chars, and each char is sent through write(int), which
            // keeps only the low 8 bits, so the count equals the bytes sent only for chars below
            // 256.
            c.setRequestProperty("Content-Length", Integer
                .toString(requestLength));

            out = ((OutputConnection) c).openOutputStream();
            for (int i = 0; i < requestLength; i++)
              out.write(requestBody.charAt(i));
          } else
            // Method-type not supported.
            continue;

          // Get headers.
          in = ((InputConnection) c).openInputStream();
          String headerName;
          String headerValue;
          String headerString = "";

          // Header keys are read by index until the first null; each one adds a "name:value\n"
          // line.
          for (int i = 0;; i++) {
            headerName = c.getHeaderFieldKey(i);
            if (headerName == null)
              break;

            headerValue = c.getHeaderField(headerName);
            headerString = headerString + headerName + ":"
                + headerValue + "\n";
          }

          // Read the body, keeping at most the first 5000 bytes. A read
          // error is passed to the request and followed by a null response.
          Object response = null;
          ByteArrayOutputStream bout = new ByteArrayOutputStream();
          DataOutputStream dout = new DataOutputStream(bout);
          try {
            // Reading continues to the end of the stream after the limit, but only bytes while len
            // is below 5000 are stored, so a 6000-byte body yields its first 5000 bytes.
            for (int len = 0;;) {
              int ch = in.read();
              if (ch == -1)
                break;
              else {
                if (len++ < 5000)
                  dout.writeByte(ch);
              }
            }
            response = bout.toByteArray();
          } catch (IOException ex) {
            r.deliver(ex);
          } finally {
            try {
              dout.close();
            } catch (IOException ignored) {
            }

            try {
              bout.close();
            } catch (IOException ignored) {
            }
          }

          // Deliver the response unless the worker has been stopped.
          if (!stopped)
            r.deliver(response);
        } catch (Exception e) {
          // Any exception from opening, writing or reading the headers is delivered in place of a
          // response, so the listener receives either a byte array or an exception.
          r.deliver(e);
        } finally {
          // Closing can throw an IOException; the outer catch only prints it, and the loop moves
          // on to the next request.
          if (in != null)
            in.close();
          if (out != null)
            out.close();
          if (c != null)
            c.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Because headers live in a Hashtable, enqueuing the same request twice overwrites these entries
   * rather than duplicating them.
   */
  public final synchronized void enqueue(HttpRequest r, boolean priority) {
    r
        .addHeader(
            "accept",
            "application/vnd.wap.wmlscriptc, text/vnd.wap.wml, application/vnd.wap.xhtml+xml, "
                + "application/xhtml+xml, text/html, multipart/mixed, */*, text/x-vcard, "
                + "text/x-vcalendar, image/gif, image/vnd.wap.wbmp");
    r.addHeader("accept-encoding", "gzip, deflate");
    r.addHeader("accept-charset", "ISO-8859-1, US-ASCII, UTF-8; Q=0.8, "
        + "ISO-10646-UCS-2; Q=0.6");
    r.addHeader("accept-language", "zh-CN");
    queue.addElement(r);
    // Wakes the thread if it is blocked waiting on an empty queue.
    notify();
  }
}
