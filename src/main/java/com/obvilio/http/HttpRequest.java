package com.obvilio.http;

import java.util.Hashtable;

public final class HttpRequest {
  private String url;

  private String method = "GET";

  private final String body;

  private Hashtable headers;

  private OrderClient listener;

  // Construct an HTTP POST request.
  public HttpRequest(String url, String body, OrderClient listener, int mode) {
    this.url = url;
    this.body = body;
    headers = new Hashtable();
    this.listener = listener;
    method = "POST";

  }

  // Pass a response or an error to the listener.
  final synchronized void deliver(Object response) {
    if (listener != null)
      listener.onResult(response);
  }

  // Return the body of this request.
  public final String getBody() {
    return body.toString();
  }

  // Add a header field to this request.
  public final void addHeader(String name, String value) {
    headers.put(name, value);
  }

  // Return the headers for this request.
  public final Hashtable getHeaders() {
    return headers;
  }

  // Return the URL for this request.
  public final String getUrl() {
    return url;
  }

  // Return the method for this request.
  public final String getMethod() {
    return method;
  }

}
