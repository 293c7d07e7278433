/*
 * A stand-in for an OData service, for trying and testing the protocol server: an HTTP server on localhost that
 * serves the documents of a folder as they are. Run it with
 *   java stubs/odata/ODataStandIn.java <folder> [port]
 * (port 0 or none: a free one); it prints the port it listens on, and each request it answers.
 *
 * How a request maps to a file, below <folder>:
 *  - the URL path names the file, with the first of the extensions .xml, .atom, .json that exists (or none):
 *    /v2/People -> v2/People.atom, /v2/$metadata -> v2/$metadata.xml; a folder (e.g. /v2/) -> its index file;
 *  - a query string is added to the name after "@", each character other than letters, digits and $=&.,_- made "_":
 *    /v2/People?$skiptoken=3 -> v2/People@$skiptoken=3.atom;
 *  - content type by extension: .xml application/xml, .atom application/atom+xml, .json application/json;
 *  - in those documents the text ${base} becomes the stand-in's own address, http://localhost:<port>, for the
 *    absolute URLs (context, next links) that real services write;
 *  - the nearest file named "version" from the file's folder up to <folder> gives the OData version: 4.x answers
 *    with an OData-Version header, others with DataServiceVersion;
 *  - the nearest file named "credentials" (user:password) makes the requests demand that Basic authentication
 *    (401 otherwise);
 *  - anything missing answers 404.
 * It answers one request a connection, one at a time (Connection: close), with the header names written as
 * real OData services write them.
 */
package odata;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

public final class ODataStandIn {
  // Extension and content type, in the order the extensions are tried
  private static final String[][] CONTENT_TYPES = {
      {".xml", "application/xml;charset=utf-8"},
      {".atom", "application/atom+xml;charset=utf-8"},
      {".json", "application/json;charset=utf-8"},
      {"", "application/octet-stream"}};

  private final Path m_root;
  private final ServerSocket m_socket;
  private final boolean m_verbose;

  public static void main(String[] args) throws IOException, InterruptedException {
    if (args.length < 1) {
      System.err.println("usage: java stubs/odata/ODataStandIn.java <folder> [port]");
      System.exit(2);
    }
    ODataStandIn standIn = new ODataStandIn(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0, true);
    System.out.println("OData stand-in serving " + standIn.m_root + " on http://localhost:" + standIn.port() + "/");
    Thread.currentThread().join(); // serves until the process is stopped
  }

  public ODataStandIn(Path root, int port, boolean verbose) throws IOException {
    m_root = root.toAbsolutePath().normalize();
    m_verbose = verbose;
    m_socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    Thread thread = new Thread(this::acceptAll, "odata-stand-in");
    thread.setDaemon(true);
    thread.start();
  }

  public int port() {
    return m_socket.getLocalPort();
  }

  public void stop() throws IOException {
    m_socket.close();
  }

  private void acceptAll() {
    while (!m_socket.isClosed()) {
      try (Socket connection = m_socket.accept()) {
        connection.setSoTimeout(10_000);
        serve(connection);
      }
      catch (IOException | RuntimeException e) {
        if (!m_socket.isClosed()) {
          System.err.println("OData stand-in: " + e);
        }
      }
    }
  }

  private void serve(Socket connection) throws IOException {
    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(),
        StandardCharsets.ISO_8859_1));
    String[] requestLine = String.valueOf(in.readLine()).split(" ");
    String authorization = null;
    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
      if (line.regionMatches(true, 0, "Authorization:", 0, 14)) {
        authorization = line.substring(14).trim();
      }
    }
    OutputStream out = connection.getOutputStream();
    if (requestLine.length < 2) {
      answer(out, "?", "400 Bad Request", "", new byte[0]);
      return;
    }

    // The request method is never read, so every method gets the same file. In a real OData
    // service, POST to a collection creates an entity instead.
    URI uri = URI.create(requestLine[1]);
    Path target = m_root.resolve(uri.getPath().substring(1)).normalize();
    if (!target.startsWith(m_root)) {
      answer(out, requestLine[1], "404 Not Found", "", new byte[0]);
      return;
    }
    Path folder = Files.isDirectory(target) ? target : target.getParent();
    String name = Files.isDirectory(target) ? "index" : target.getFileName().toString();
    if (uri.getQuery() != null) {
      name += "@" + uri.getQuery().replaceAll("[^\\w$=&.,-]", "_");
    }

    String credentials = nearest(folder, "credentials");
    // Only the exact prefix "Basic " passes here. HTTP matches the scheme name without regard to
    // case.
    if (credentials != null && !("Basic " + Base64.getEncoder().encodeToString(
        credentials.getBytes(StandardCharsets.UTF_8))).equals(authorization)) {
      answer(out, requestLine[1], "401 Unauthorized", "WWW-Authenticate: Basic realm=\"OData stand-in\"\r\n",
          new byte[0]);
      return;
    }

    String version = nearest(folder, "version");
    String headers = version == null ? ""
        : (version.startsWith("4") ? "OData-Version: " : "DataServiceVersion: ") + version + "\r\n";
    for (String[] contentType : CONTENT_TYPES) {
      Path file = folder.resolve(name + contentType[0]);
      if (Files.isRegularFile(file)) {
        byte[] body = Files.readAllBytes(file);
        if (!contentType[0].isEmpty()) {
          body = new String(body, StandardCharsets.UTF_8).replace("${base}", "http://localhost:" + port())
              .getBytes(StandardCharsets.UTF_8);
        }
        answer(out, requestLine[1], "200 OK", headers + "Content-Type: " + contentType[1] + "\r\n", body);
        return;
      }
    }
    answer(out, requestLine[1], "404 Not Found", headers, new byte[0]);
  }

  // The trimmed content of the file of that name in the folder or the nearest one above it, up to the root.
  private String nearest(Path folder, String fileName) throws IOException {
    for (Path dir = folder; dir != null && dir.startsWith(m_root); dir = dir.getParent()) {
      if (Files.isRegularFile(dir.resolve(fileName))) {
        return Files.readString(dir.resolve(fileName)).trim();
      }
    }
    return null;
  }

  private void answer(OutputStream out, String target, String status, String headers, byte[] body)
      throws IOException {
    if (m_verbose) {
      System.out.println(target + " " + status + " " + body.length + " bytes");
    }
    out.write(("HTTP/1.1 " + status + "\r\n" + headers + "Content-Length: " + body.length
        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
    out.write(body);
    out.flush();
  }
}
