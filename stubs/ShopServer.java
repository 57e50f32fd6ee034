// Stand-in for the shop's servers (shop.example and store.example), which can't be had here.
// A small HTTPS server on 127.0.0.1:443 that does their work for the app: product lookups from
// stubs/products.tsv, and a cart for each session, kept in memory. stubs/hosts points both names
// at it. Surefire starts it as a JUnit RunListener, before any Robolectric sandbox starts, with the
// certificate that the build makes in target/stub-tls.

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The first testRunStarted call loads the product table, skipping lines that start with #, keyed
 * by each line's first field; it then opens the TLS socket with the PKCS12 key, and the started
 * flag keeps later calls from repeating this. One daemon thread accepts connections one after
 * another, reading one request from each and closing it. Both barcode paths go to lookup and the
 * cart path to addToCart, which is synchronized; addToCart answers with a Set-Cookie header when
 * the request brings no known session. Every other path gets 404.
 */
public class ShopServer extends RunListener {

  private static final String SESSION = "J2SESSID";
  /** code to {code, unit, name, box (Y or N), price} */
  private static final Map<String, String[]> PRODUCTS = new HashMap<>();
  /** session cookie to that session's cart; the two hosts share the sessions */
  private static final Map<String, Cart> CARTS = new HashMap<>();
  private static int lastCartNumber = 1000;
  private static boolean started;

  private static final class Cart {
    final int number = ++lastCartNumber;
    final List<String> lines = new ArrayList<>();
  }

  @Override
  public void testRunStarted(Description description) throws Exception {
    start();
  }

  private static synchronized void start() throws Exception {
    if (started) {
      return;
    }
    for (String line : Files.readAllLines(Paths.get("stubs", "products.tsv"))) {
      if (!line.startsWith("#")) {
        String[] fields = line.split("\t");
        PRODUCTS.put(fields[0], fields);
      }
    }
    char[] password = "changeit".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream("target/stub-tls/server.p12")) {
      keys.load(in, password);
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
    keyManagers.init(keys, password);
    // The JDK's own TLS, by name: inside Robolectric another provider comes first.
    SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
    tls.init(keyManagers.getKeyManagers(), null, null);
    tls.createSSLEngine();
    final ServerSocket server = tls.getServerSocketFactory()
        .createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
    Thread thread = new Thread(() -> {
      while (true) {
        try (Socket socket = server.accept()) {
          serve(socket);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }, "shop-server");
    thread.setDaemon(true);
    thread.start();
    started = true;
  }

  /** One request a connection: the request line, the headers, a form body. */
  private static void serve(Socket socket) throws Exception {
    BufferedReader in = new BufferedReader(
        new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    String path = in.readLine().split(" ")[1];
    Map<String, String> headers = new HashMap<>();
    for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
      int colon = line.indexOf(':');
      headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT),
          line.substring(colon + 1).trim());
    }
    // A form body is URL-encoded, so its characters are its bytes.
    char[] body = new char[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
    for (int read = 0; read < body.length; ) {
      read += in.read(body, read, body.length - read);
    }
    Map<String, String> form = new HashMap<>();
    for (String pair : new String(body).split("&")) {
      String[] keyValue = pair.split("=", 2);
      form.put(URLDecoder.decode(keyValue[0], "UTF-8"),
          keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
    }

    StringBuilder extraHeaders = new StringBuilder();
    String status = "200 OK";
    String answer;
    if (path.equals("/app/barcode_scan.php") || path.equals("/app/barcode_j2mart.php")) {
      answer = lookup(form.get("b_code"));
    } else if (path.equals("/app/app_shop_update.php")) {
      answer = addToCart(headers.get("cookie"), form, extraHeaders);
    } else {
      status = "404 Not Found";
      answer = "not found";
    }
    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
    OutputStream out = socket.getOutputStream();
    out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/plain; charset=utf-8\r\n"
        + "Content-Length: " + bytes.length + "\r\nConnection: close\r\n" + extraHeaders + "\r\n")
        .getBytes(StandardCharsets.UTF_8));
    out.write(bytes);
    out.flush();
  }

  /** UNIT##b_nameNAME##b_nameMARK##b_namePRICE for a listed code; no ##b_name otherwise. */
  private static String lookup(String code) {
    String[] item = code == null ? null : PRODUCTS.get(code);
    if (item == null) {
      return "no item";
    }
    String mark = item[3].equals("Y") ? "@BOX@" : "";
    return item[1] + "##b_name" + item[2] + "##b_name" + mark + "##b_name" + item[4];
  }

  /**
   * Puts a line into the cart of the request's session, starting a session (and its cookie)
   * where the request has none. Answers okc_idCARTc_idLINES, or a refusal without c_id.
   */
  private static synchronized String addToCart(String cookie, Map<String, String> form,
      StringBuilder extraHeaders) {
    Cart cart = null;
    if (cookie != null) {
      for (String part : cookie.split(";")) {
        if (part.trim().startsWith(SESSION + "=")) {
          cart = CARTS.get(part.trim());
        }
      }
    }
    if (cart == null) {
      String session = SESSION + "=" + UUID.randomUUID();
      cart = new Cart();
      CARTS.put(session, cart);
      extraHeaders.append("Set-Cookie: ").append(session).append("; path=/\r\n");
    }
    String quantity = form.get("it_gego");
    if (quantity == null || !quantity.matches("[1-9][0-9]*")) {
      return "error: the quantity must be a whole number above 0";
    }
    cart.lines.add(form.get("it_code") + "\t" + form.get("it_name") + "\t" + quantity + "\t"
        + form.get("price").trim());
    return "ok" + "c_id" + cart.number + "c_id" + cart.lines.size();
  }
}
