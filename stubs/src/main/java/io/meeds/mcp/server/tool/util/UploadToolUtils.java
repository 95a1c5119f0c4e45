// Stand-in for the MCP server's upload helpers: content fetched from a URL or attached to an object.
package io.meeds.mcp.server.tool.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.welvelix.commons.file.services.FileService;
import org.welvelix.social.attachment.AttachmentService;

public class UploadToolUtils {

  /** Content with its type and file name. */
  public record FetchedContent(byte[] content, String mimeType, String fileName) {
  }

  /** GETs the URL; refuses another status, a type not starting with mimePrefix or more than maxBytes. */
  public static FetchedContent fetchUrl(String url, long maxBytes, String mimePrefix) throws IOException, InterruptedException {
    URI uri = URI.create(url);
    HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
    HttpResponse<InputStream> response = client.send(HttpRequest.newBuilder(uri).GET().build(),
                                                     HttpResponse.BodyHandlers.ofInputStream());
    try (InputStream body = response.body()) {
      String type = response.headers().firstValue("Content-Type").orElse("").split(";")[0].trim();
      if (response.statusCode() != 200 || !type.startsWith(mimePrefix)) {
        throw new IllegalArgumentException(url + " gave " + response.statusCode() + " " + type + ", not " + mimePrefix + "*");
      }
      byte[] content = body.readNBytes((int) Math.min(maxBytes + 1, Integer.MAX_VALUE - 8));
      check(content.length, maxBytes, url);
      String path = uri.getPath() == null ? "" : uri.getPath();
      return new FetchedContent(content, type, path.substring(path.lastIndexOf('/') + 1));
    }
  }

  /** The first image file attached to the object; refuses none or one of more than maxBytes. */
  public static FetchedContent resolveImage(AttachmentService attachmentService, FileService fileService,
                                            String objectType, String objectId, long maxBytes) {
    for (long fileId : attachmentService.getAttachmentFileIds(objectType, objectId)) {
      FileService.FileItem file = fileService.getFile(fileId);
      if (file.mimeType().startsWith("image/")) {
        check(file.content().length, maxBytes, file.name());
        return new FetchedContent(file.content(), file.mimeType(), file.name());
      }
    }
    throw new IllegalArgumentException("No image is attached to " + objectType + " " + objectId);
  }

  private static void check(long size, long maxBytes, String source) {
    if (size > maxBytes) {
      throw new IllegalArgumentException(source + " is larger than " + maxBytes + " bytes");
    }
  }
}
