package io.github.belrotra.smart.web.view;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.View;

/**
 * Spring MVC view that writes a fixed body with an optional content type, extra headers and a
 * status code, defaulting to 200 OK. The body goes through FileDownload.write, so it accepts the
 * same content kinds and closes closeable content after writing.
 */
public class RawContentView implements View {

  private Object content;
  private String contentType;
  private HttpHeaders httpHeaders;
  private int statusCode = HttpServletResponse.SC_OK;

  public RawContentView() {
    super();
  }

  public RawContentView(Object content, String contentType) {
    super();
    this.content = content;
    this.contentType = contentType;
  }

  public RawContentView(int statusCode) {
    super();
    this.statusCode = statusCode;
  }

  public RawContentView(Object content, String contentType, HttpHeaders httpHeaders, int statusCode) {
    super();
    this.content = content;
    this.contentType = contentType;
    this.httpHeaders = httpHeaders;
    this.statusCode = statusCode;
  }

  public RawContentView(Object content, String contentType, HttpHeaders httpHeaders) {
    super();
    this.content = content;
    this.contentType = contentType;
    this.httpHeaders = httpHeaders;
  }

  @Override
  public String getContentType() {
    return this.contentType;
  }

  @Override
  public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    // With no content type set, the response keeps whatever type the container would otherwise
    // use.
    if(!StringUtils.isEmpty(contentType)) {
      response.setContentType(contentType);
    }

    response.setStatus(this.statusCode);

    // headers must be set before the body commits the response
    if(this.httpHeaders != null) {
      // Every value is added rather than set, so a header with several values is sent once per
      // value, and entries whose value list is null are skipped.
      this.httpHeaders.forEach((k,v) ->{
        if(v != null) {
          if(v.size() == 1) {
            response.addHeader(k, v.get(0));
          }else {
            v.forEach(item -> {
              response.addHeader(k, item);
            });
          }
        }
      });
    }

    if(this.content != null) {
      // Null content leaves the body empty, so only the status and headers are sent.
      FileDownload.write(this.content, response.getOutputStream(), StandardCharsets.UTF_8);
    }
  }

  public Object getContent() {
    return content;
  }

  public void setContent(Object content) {
    this.content = content;
  }

  public HttpHeaders getHttpHeaders() {
    return httpHeaders;
  }

  public void setHttpHeaders(HttpHeaders httpHeaders) {
    // A Content-Type in the given headers overrides any earlier content type; the constructors
    // that take headers do not do this.
    if(httpHeaders != null) {
      MediaType mt = httpHeaders.getContentType();
      if(mt != null) {
        this.contentType = mt.toString();
      }
    }
    this.httpHeaders = httpHeaders;
  }

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public void setStatusCode(int statusCode) {
    this.statusCode = statusCode;
  }
}
