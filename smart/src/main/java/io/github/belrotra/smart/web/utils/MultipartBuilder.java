/*
 * Assembles a multipart/form-data body in memory. Each add method writes one part to a byte buffer
 * through a UTF-8 PrintStream: a boundary line, a Content-Disposition header, an optional
 * Content-Type, a Content-Length, a blank line, the body and a CRLF. getBytes then appends the
 * closing delimiter, and getContentType gives the matching header value with the same boundary,
 * which defaults to a random UUID. Add methods return the builder so calls can be chained.
 */
package io.github.belrotra.smart.web.utils;

import io.github.belrotra.smart.utils.BeanUtils;
import io.github.belrotra.smart.utils.DateUtils;
import io.github.belrotra.smart.utils.ResourceUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.core.io.InputStreamSource;
import org.springframework.core.io.Resource;
import org.springframework.http.MediaType;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StreamUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

public class MultipartBuilder {
  
  private static final byte[] COLONSPACE = {':', ' ' };

  /** Carriage return/linefeed as a byte array */
  private static final byte[] CRLF = {'\r', '\n' };

  /** Dashes written before and after the boundary. */
  private static final byte[] DASHDASH = {'-', '-' };

  /**
   * Boundary as UTF-8 bytes, shared by every part delimiter, the closing delimiter and the
   * Content-Type value.
   */
  private final byte[] boundaryBytes;
  
  public static MultipartBuilder newInstance() {
    return new MultipartBuilder();
  }

  /**
   * Sum of part body lengths only; boundaries and headers are not counted, so parts "abc" and a
   * 2-byte file give 5.
   */
  private int contentLength = 0;
  
  private final ByteArrayOutputStream buffer;
  
  private PrintStream printer;

  public MultipartBuilder() {
    this(null);
  }

  public MultipartBuilder(String bundary) {
    // A null or empty argument yields a random UUID string as the boundary.
    this.boundaryBytes = (StringUtils.isEmpty(bundary)?UUID.randomUUID().toString():bundary).getBytes(StandardCharsets.UTF_8);
    this.buffer = new ByteArrayOutputStream();
    try {
      // The charset-name constructor declares UnsupportedEncodingException, which UTF-8, a
      // standard charset, cannot raise; autoflush is on.
      printer = new PrintStream(buffer, true, StandardCharsets.UTF_8.name());
    }catch(Exception ignore) {}
  }

  public int getContentLength() {
    return contentLength;
  }
  
  public String getContentType() {
    return new StringBuilder("multipart/form-data").append("; boundary=")
        .append(new String(boundaryBytes, StandardCharsets.UTF_8)).toString();
  }

  public byte[] getBoundary() {
    return boundaryBytes;
  }
  
  /**
   * Returns a new array: buffered parts followed by --boundary-- with no trailing CRLF. With
   * boundary b and 10 buffered bytes the result has 15 bytes; an empty buffer gives an empty array
   * rather than a lone closing delimiter.
   */
  public byte[] getBytes() {
    byte[] bytes = buffer.toByteArray();
    if(bytes.length == 0){
      return new byte[0];
    }
    byte[] results = new byte[bytes.length + DASHDASH.length + DASHDASH.length + boundaryBytes.length];
    
    System.arraycopy(bytes,0,results,0,bytes.length);
    System.arraycopy(DASHDASH,0,results,bytes.length,DASHDASH.length);
    System.arraycopy(boundaryBytes,0,results,bytes.length + DASHDASH.length,boundaryBytes.length);
    System.arraycopy(DASHDASH,0,results,bytes.length + DASHDASH.length + boundaryBytes.length,DASHDASH.length);
    return results;
  }
  
  private void writeBytes(byte[] bytes) {
    try {
      printer.write(bytes);
    }catch(Exception ignore) {}
  }
  
  /**
   * Writes --boundary and CRLF, which opens each part.
   */
  private void writeBoundary() {
    try {
      printer.write(DASHDASH);
      printer.write(boundaryBytes);
      printer.write(CRLF);
    }catch(IOException ignore) {
    }
  }
  
  /**
   * Adds one part per entry through the Object overload, so null or empty values are skipped; a
   * null or empty map adds nothing.
   */
  public MultipartBuilder addDataParts(Map<String,Object> data) throws Exception {
    if(CollectionUtils.isEmpty(data)) {
      return this;
    }
    for(Map.Entry<String, Object> entry : data.entrySet()) {
      addDataPart(entry.getKey(), entry.getValue());
    }
    return this;
  }
  
  /**
   * Files, resources and MultipartFiles become file parts; dates go through DateUtils.formatDate;
   * arrays become a comma-joined string of their non-empty elements, so {"a", "", null} gives a;
   * anything else goes through BeanUtils.convert. A null or empty value, or one that converts to
   * an empty string, writes no part.
   */
  public MultipartBuilder addDataPart(String name, Object val) throws Exception {
    if(StringUtils.isEmpty(val)) {
      return this;
    }
    String strVal = null;
    if(val instanceof MultipartFile) {
      MultipartFile partFile = (MultipartFile) val;
      addMultipartFile(BeanUtils.ifnull(name,partFile.getName()), partFile);
    }else if(val instanceof Resource) {
      addResourceFilePart(name, (Resource)val );
    }else if(val instanceof File) {
      addFilePart(name, (File)val );
    }else if(val instanceof Date) {
      strVal = DateUtils.formatDate((Date)val);
    }else if(val.getClass().isArray()) {
      Object[] array = new Object[Array.getLength(val)];
      // element-wise copy so primitive arrays are boxed as well
      for (int i = 0; i < array.length; i++) {
        array[i] = Array.get(val, i);
      }
      strVal = Arrays.stream(array).filter(v -> !StringUtils.isEmpty(v))
              .map(v -> v.toString()).collect(Collectors.joining(","));
    }else {
      strVal = BeanUtils.convert(val, String.class);
    }
    if(StringUtils.isEmpty(strVal) == false) {
      // strVal is a String, so this resolves to the String overload rather than back to this
      // method.
      addDataPart(name, strVal);
    }
    return this;
  }
  
  /**
   * Null, byte arrays, files, stream sources and simple value types fail with
   * IllegalArgumentException; other objects become a map through BeanUtils.toMap and are added
   * entry by entry.
   */
  public MultipartBuilder addDataParts(Object data) throws Exception {
    if(data == null || data instanceof byte[] || data instanceof File
        || data instanceof InputStreamSource || data instanceof Resource
        || BeanUtils.isSimpleValueType(data.getClass())) {
      Assert.isTrue(false, "unsupported data type");
    }
    Map<String,Object> map = BeanUtils.toMap(data);
    return addDataParts(map);
  }
  
  public MultipartBuilder addDataPart(String name, Serializable value) {
    String val;
    if(value != null) {
      // A null value becomes "", which still writes a part with an empty body.
      val = String.valueOf(value);
    }else {
      val = "";
    }
    return addDataPart(name, val);
  }

  /**
   * Writes a text part with no Content-Type header; a null value gives a part with an empty body.
   */
  public MultipartBuilder addDataPart(String name, String value) {
    byte[] bytes;
    if(value == null) {
      bytes = new byte[0];
    }else {
      bytes = value.getBytes(StandardCharsets.UTF_8);
    }
    Map<String,String> header = new HashMap<>(1);
    contentDispositionMap(header, name, null);
    return addPart(null, header, bytes);
  }

  /**
   * Reads the whole file into memory and sends its name as the filename, typed
   * application/octet-stream.
   */
  public MultipartBuilder addFilePart(String name, File file) throws Exception {
    try(InputStream is = new FileInputStream(file);){
      byte [] fileContent = StreamUtils.copyToByteArray(is);
      return addBytesPart(name, file.getName(), null, fileContent);
    }
  }
  
  public MultipartBuilder addMultipartFile(MultipartFile file) throws Exception {
    return addMultipartFile(file.getName(), file);
  }

  /**
   * Keeps the upload's content type when it has one, otherwise addBytesPart falls back to
   * application/octet-stream; the original filename becomes the filename.
   */
  public MultipartBuilder addMultipartFile(String name, MultipartFile file)
      throws Exception {
    MediaType mediaType = null;
    String contentType = file.getContentType();
    if (contentType != null) {
      mediaType = MediaType.parseMediaType(contentType);
    }
    return addBytesPart(name, file.getOriginalFilename(), mediaType, file.getBytes());
  }
  
  public MultipartBuilder addResourceFilePart(String name, String path)
      throws Exception {
    Resource resource = ResourceUtils.getResource(path);
    return addResourceFilePart(name, resource);
  }

  /**
   * Reads the resource fully and closes its stream; its filename, if any, is sent and the type is
   * application/octet-stream.
   */
  public MultipartBuilder addResourceFilePart(String name, Resource resource)
      throws Exception {
    try(InputStream is = resource.getInputStream();){
      byte[] content = StreamUtils.copyToByteArray(is);
      return addBytesPart(name, resource.getFilename(), null, content);
    }
  }


  /**
   * A null contentType means application/octet-stream.
   */
  public MultipartBuilder addBytesPart(String name, String fileName, MediaType contentType,
      byte[] content) {
    MediaType ct = contentType;
    if(ct == null) {
      ct = MediaType.APPLICATION_OCTET_STREAM;
    }
    Map<String,String> header = new HashMap<>(1);
    contentDispositionMap(header, name, fileName);
    return addPart(ct, header, content);
  }

  /**
   * Content-Length is never taken from headers, and Content-Type only when contentType is null,
   * because both are written from the arguments below.
   */
  private MultipartBuilder addPart(MediaType contentType,Map<String,String> headers,byte[] body) {
    writeBoundary();
    if(headers != null) {
      for(Map.Entry<String,String> entry : headers.entrySet()) {
        boolean isSkip = "Content-Length".equalsIgnoreCase(entry.getKey())
            || (contentType!=null && "content-type".equalsIgnoreCase(entry.getKey()));
        if(isSkip) {
          continue;
        }

        printer.print(entry.getKey());
        writeBytes(COLONSPACE);
        printer.print(entry.getValue());
        writeBytes(CRLF);
      }
    }
    if(contentType != null) {
      printer.print("Content-Type: ");
      printer.print(contentType.toString());
      writeBytes(CRLF);
    }
    // Example: body "abc" adds "Content-Length: 3", a blank line, "abc" and CRLF; an empty body
    // adds "Content-Length: 0", the blank line and CRLF.
    if(body != null) {
      printer.print("Content-Length: ");
      printer.print(body.length);
      writeBytes(CRLF);

      writeBytes(CRLF);
      writeBytes(body);
      
      writeBytes(CRLF);
      contentLength += body.length;
    }
    return this;
  }
  
  private static void contentDispositionMap(Map<String,String> header, String name, String fileName) {
    String content = contentDisposition(name,fileName);
    header.put("Content-Disposition", content);
  }
  
  /**
   * The name must contain text or Assert throws IllegalArgumentException; filename is added only
   * when non-empty. Example: name a"b with file x.txt gives form-data; name="a%22b";
   * filename="x.txt".
   */
  private static String contentDisposition(String name, String filename) {
    Assert.hasText(name, "form data field name not be null");
    StringBuilder sb = new StringBuilder();
    sb.append("form-data; name=");
    appendQuotedString(sb, name);
    if(StringUtils.isEmpty(filename) == false) {
      sb.append("; filename=");
      appendQuotedString(sb, filename);
    }
    return sb.toString();
  }
  
  /**
   * Wraps key in double quotes and percent-encodes quotes, LF and CR so the value stays one quoted
   * token on a single header line; all other characters are written unchanged.
   */
  private static void appendQuotedString(StringBuilder target,String key) {
    target.append('"');
    final int len = key.length();
    for (int i = 0; i < len; i++) {
      char ch = key.charAt(i);
      switch (ch) {
      case '"':
        target.append("%22");
        break;
      case '\n':
        target.append("%0A");
        break;
      case '\r':
        target.append("%0D");
        break;
      default:
        target.append(ch);
        break;
      }
    }
    target.append('"');
  }
}
