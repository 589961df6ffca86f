/*
 * RestTemplate request callback that sets a UTF-8 JSON content type and writes the body object
 * through JSON.serialize into the request's output stream, wrapped in a UTF-8 writer.
 */
package io.github.belrotra.smart.web.utils;

import io.github.belrotra.smart.json.JSON;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import org.springframework.http.client.ClientHttpRequest;
import org.springframework.web.client.RequestCallback;

public class JsonRequestCallback implements RequestCallback{
  
  private Object body;
  
  public JsonRequestCallback(Object body) {
    this.body = body;
  }

  @Override
  public void doWithRequest(ClientHttpRequest request) throws IOException {
    request.getHeaders().set("Content-Type", "application/json;charset=UTF-8");
    OutputStream os = request.getBody();
    OutputStreamWriter writer = new OutputStreamWriter(os,StandardCharsets.UTF_8);
    JSON.serialize(writer, body);
  }

  
}
