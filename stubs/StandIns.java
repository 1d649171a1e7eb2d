// Stand-in for the OpenAI API, Pinecone and the user's running Vaadin app, for local runs and tests; not the real services.
// Run from the repo root: java stubs/StandIns.java [port] [--login]  (port 8080 by default; pages from stubs/app, or -Dstubs.app=DIR).
// Answers are computed from each request: Gherkin from the HTML in a prompt, Playwright tests from the Gherkin in it.
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.stream.Collectors.joining;

public class StandIns {
  static boolean login;
  static Path app;
  static final Set<String> sessions = ConcurrentHashMap.newKeySet();
  static final List<Map<String, Object>> docs = new ArrayList<>();
  static int ids;
  static final String JSON = "application/json", HTML = "text/html; charset=utf-8";

  public static void main(String[] args) throws Exception {
    int port = 8080;
    for (String a : args) if (a.equals("--login")) login = true; else port = Integer.parseInt(a);
    app = Path.of(System.getProperty("stubs.app", Files.isDirectory(Path.of("stubs/app")) ? "stubs/app" : "app"));
    doc("flow", "Text fields", "A text field is a vaadin-text-field; find it by its label attribute and fill the input inside it.");
    doc("flow", "Buttons", "A button is a vaadin-button; locate it by its text, e.g. vaadin-button:has-text('Save'), and click it.");
    doc("flow", "Routes", "A Flow view is a Java class annotated with @Route(\"path\"), served at that path.");
    doc("flow", "Notifications", "Notification.show(text) adds a vaadin-notification-card holding the text.");
    doc("hilla", "React views", "Hilla React views are .tsx files under frontend/views; their path below views is the route.");
    doc("hilla", "Waiting", "A Hilla view renders after the page loads: wait for one of its elements before checking it.");
    HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    s.createContext("/", StandIns::handle);
    s.setExecutor(Executors.newFixedThreadPool(8));
    s.start();
    System.out.println("Stand-ins listening on http://localhost:" + port + " (login " + (login ? "on" : "off") + ")");
  }

  static void doc(String fw, String title, String text) {
    docs.add(obj("id", "doc-" + (docs.size() + 1), "v", embed(text), "metadata", obj("framework", fw, "title", title, "text", text)));
  }

  /**
   * No Authorization or Api-Key header is read here, so any key or none is accepted, where OpenAI
   * and Pinecone reject a request without a valid key.
   */
  static void handle(HttpExchange x) {
    try {
      String p = x.getRequestURI().getPath(), body = new String(x.getRequestBody().readAllBytes(), UTF_8);
      // Any other path gets a 404 with a JSON error, and a body that fails to parse gets a 400
      // naming the exception.
      if (x.getRequestMethod().equals("GET")) page(x, p);
      else if (p.equals("/login")) login(x, body);
      else if (p.equals("/v1/chat/completions")) chat(x, (Map<?, ?>) new J(body).v());
      else if (p.equals("/v1/embeddings")) embeddings(x, (Map<?, ?>) new J(body).v());
      else if (p.equals("/query")) query(x, (Map<?, ?>) new J(body).v());
      else send(x, 404, JSON, js(obj("error", obj("message", "Unknown path " + p))));
    } catch (Exception e) {
      try { send(x, 400, JSON, js(obj("error", obj("message", "Bad request: " + e)))); } catch (Exception ignored) { }
    } finally {
      x.close();
    }
  }

  // OpenAI
  static void chat(HttpExchange x, Map<?, ?> r) throws IOException {
    // Any model name is echoed back, where OpenAI answers an unknown model with an error.
    String model = String.valueOf(r.get("model")), id = "chatcmpl-" + ++ids, all = "", prompt = "";
    long created = System.currentTimeMillis() / 1000;
    // Prompt and completion sizes are counted in words, not in the tokens OpenAI counts.
    int in = 0;
    for (Object o : (List<?>) r.get("messages")) {
      Map<?, ?> m = (Map<?, ?>) o;
      String t = String.valueOf(m.get("content"));
      in += words(t).length;
      if ("user".equals(m.get("role"))) all += "\n" + (prompt = t);
    }
    // The answer is built from the last user message by pattern matching, not by a model, and a
    // prompt that fits none of the cases gets one fixed refusal.
    String ans = answer(prompt, all);
    if (!Boolean.TRUE.equals(r.get("stream"))) {
      int out = words(ans).length;
      send(x, 200, JSON, js(obj("id", id, "object", "chat.completion", "created", created, "model", model,
          "choices", List.of(obj("index", 0, "message", obj("role", "assistant", "content", ans), "finish_reason", "stop")),
          "usage", obj("prompt_tokens", in, "completion_tokens", out, "total_tokens", in + out))));
      return;
    }
    x.getResponseHeaders().set("Content-Type", "text/event-stream");
    x.sendResponseHeaders(200, 0);
    OutputStream os = x.getResponseBody();
    List<Map<String, Object>> deltas = new ArrayList<>();
    // A stream sends one chunk per line of the answer, where OpenAI streams much smaller pieces.
    for (String piece : ans.split("(?<=\n)")) deltas.add(deltas.isEmpty() ? obj("role", "assistant", "content", piece) : obj("content", piece));
    deltas.add(null);
    for (Map<String, Object> d : deltas) {
      String c = js(obj("id", id, "object", "chat.completion.chunk", "created", created, "model", model,
          "choices", List.of(obj("index", 0, "delta", d == null ? obj() : d, "finish_reason", d == null ? "stop" : null))));
      os.write(("data: " + c + "\n\n").getBytes(UTF_8));
      os.flush();
    }
    os.write("data: [DONE]\n\n".getBytes(UTF_8));
  }

  static String answer(String p, String all) {
    boolean gherkin = p.toLowerCase().contains("gherkin") || p.contains("GHK");
    String g = find(p, "(?s)BEGIN GHERKIN TEST SCENARIOS(.*?)END GHERKIN TEST SCENARIOS", "(?s)```gherkin(.*?)```(?!gherkin)");
    if (gherkin && html(p) != null) return gherkin(html(p), p);
    if (g != null && p.toLowerCase().contains("playwright")) return test(p, g);
    if (gherkin && html(all) != null) return gherkin(html(all), all); // a follow-up to an earlier prompt with the HTML
    return "I can only write Gherkin scenarios for a view's HTML or Playwright tests for Gherkin scenarios.";
  }

  static String html(String p) {
    return find(p, "(?s)BEGIN HTML(.*?)END HTML", "(?s)BEGIN COMPONENT MAPPING(.*?)END COMPONENT MAPPING", "(?s)```html(.*?)```");
  }

  static String find(String t, String... regexes) {
    for (String re : regexes) {
      Matcher m = Pattern.compile(re, Pattern.MULTILINE).matcher(t);
      if (m.find()) return m.group(1);
    }
    return null;
  }

  static final Set<String> PLAIN = Set.of("h1", "h2", "h3", "h4", "h5", "h6", "p", "button", "input", "a", "img"),
      VOID = Set.of("input", "img", "br", "hr", "meta", "link");

  record El(String tag, String attrs, StringBuilder text, boolean described, boolean leaf) { }

  static String gherkin(String html, String p) {
    String src = find(p, "(?s)BEGIN SOURCE(.*?)END SOURCE", "(?s)BEGIN JAVA CODE(.*?)END JAVA CODE", "(?s)```java(.*?)```");
    String name = Objects.requireNonNullElse(find(src == null ? "" : src, "public class (\\w+)", "class (\\w+)", "function (\\w+)"), "View");
    html = html.replaceAll("(?is)<(script|style|head|template)\\b.*?</\\1\\s*>|<!--.*?-->", "");
    Deque<El> stack = new ArrayDeque<>();
    List<El> found = new ArrayList<>();
    Matcher m = Pattern.compile("<(/?)([a-zA-Z][\\w-]*)([^>]*)>").matcher(html);
    for (int last = 0; m.find(); last = m.end()) {
      String text = html.substring(last, m.start()), tag = m.group(2).toLowerCase();
      for (El e : stack) if (e.described) e.text.append(text);
      if (!m.group(1).isEmpty()) { // a closing tag
        if (stack.stream().anyMatch(e -> e.tag.equals(tag))) while (!stack.pop().tag.equals(tag)) ;
        continue;
      }
      boolean custom = tag.contains("-"), wrapper = tag.matches(".*(layout|container|scroller|root|board).*");
      boolean described = !wrapper && (custom || PLAIN.contains(tag)) && stack.stream().noneMatch(El::leaf);
      El e = new El(tag, m.group(3), new StringBuilder(), described, described && custom);
      if (described) found.add(e);
      if (!VOID.contains(tag) && !e.attrs.endsWith("/")) stack.push(e);
    }
    String out = "```gherkin\nFeature: UI Testing " + name + "\n  Scenario: Initial state of " + name + "\n    Given the user is on the page " + name + "\n", clicks = "";
    for (El e : found) {
      String how = null, v = null, t = e.text.toString().trim(), one = t.replaceAll("\\s+", " ");
      for (String a : new String[]{"label", "text", "alt", "placeholder", "name", "title"}) {
        v = a.equals("text") ? one : find(e.attrs, "(?:^|\\s)" + a + "=\"([^\"]*)\""); // browsers write attributes as name="value"
        if (v != null && !v.isBlank()) { how = a; break; }
      }
      v = how == null ? "" : v.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&nbsp;", " ").replace("&amp;", "&");
      String of = how == null ? "" : how.equals("text") ? (t.equals(one) ? "e.textContent.trim()" : "e.textContent.trim().replace(/\\s+/g, ' ')") : "e.getAttribute('" + how + "')";
      String sel = how == null ? "document.querySelector('" + e.tag + "')" : "Array.from(document.querySelectorAll('" + e.tag + "')).find(e => " + of
          + " === '" + v.replace("\\", "\\\\").replace("'", "\\'") + "')";
      String what = e.tag + (how == null ? "" : " with " + how + " '" + v + "'");
      out += (found.get(0) == e ? "    Then" : "    And") + " the user should see " + (e.tag.matches("[aeiou].*") ? "an " : "a ") + what + " Checked By Executing JS " + sel + " != null\n";
      if (e.tag.equals("button") || e.tag.equals("vaadin-button"))
        clicks += (clicks.isEmpty() ? "    When" : "    And") + " the user clicks on the " + what + " Fired By Executing JS " + sel + ".click()\n";
    }
    return out + clicks + "```";
  }

  static String test(String p, String gherkin) {
    boolean ts = p.contains("Playwright Node");
    String url = Objects.requireNonNullElse(find(p, "page\\.navigate\\(\"(.*?)\"\\)", "page\\.goto\\('(.*?)'\\)",
        "getUrl\\(\\)`? returning (\\S+?)\\.?(?=\\s|$)"), "http://localhost:8080/");
    String fq = Objects.requireNonNullElse(find(p, "should be named as (\\S+?)[ ,]", "with the name (\\S+) that"), "GeneratedIT");
    String in = ts ? "  " : "        ", aw = ts ? "await " : "", nav = in + aw + "page." + (ts ? "goto(" : "navigate(") + q(url) + ");\n", setup = nav;
    Matcher lm = Pattern.compile("fill\\(locator\\('`([^`]*)`'*\\)\\)\\s*`([^`]*)`,\\s*fill\\(locator\\('`([^`]*)`'*\\)\\)\\s*(?:`([^`]*)`)?,"
        + "\\s*click\\(locator\\('`([^`]*)`'*\\)\\)").matcher(p);
    if (lm.find()) setup += String.format("%1$spage.fill(%2$s, %3$s);\n%1$spage.fill(%4$s, %5$s);\n%1$spage.click(%6$s);\n%1$spage.waitForTimeout(50);\n",
        in + aw, q(lm.group(1)), q(lm.group(2)), q(lm.group(3)), q(Objects.requireNonNullElse(lm.group(4), "")), q(lm.group(5))) + nav;
    StringBuilder tests = new StringBuilder(), body = null;
    Set<String> names = new HashSet<>();
    boolean check = true, code = false;
    for (String line : (gherkin + "\nScenario: end").split("\n")) {
      String s = line.trim();
      if (s.matches("(Scenario|Scenario Outline|Example):.*")) {
        if (body != null) tests.append(code || ts ? "\n" : "\n    @Disabled\n").append(body).append(ts ? "});\n" : "    }\n");
        String title = s.substring(s.indexOf(':') + 1).trim(), meth = "";
        for (String w : title.split("[^A-Za-z0-9]+"))
          if (!w.isEmpty()) meth += meth.isEmpty() ? w.toLowerCase() : Character.toUpperCase(w.charAt(0)) + w.substring(1);
        if (!meth.matches("[a-z].*")) meth = "scenario" + meth;
        for (String b = meth; !names.add(meth); ) meth = b + (names.size() + 1);
        body = new StringBuilder(ts ? "test(" + q(title) + ", async ({ page }) => {\n" : "    @Test\n    public void " + meth + "() throws Exception {\n");
        code = false;
        check = true;
      } else if (body != null && !s.isEmpty() && !s.startsWith("```")) {
        body.append(in).append("// ").append(s).append("\n");
        String kw = s.split("\\s+")[0];
        check = kw.equals("When") ? false : kw.matches("Given|Then") || check;
        int k = s.indexOf("By Executing JS ");
        if (k < 0) continue;
        String ev = aw + "page.evaluate(" + q(s.substring(k + 16).trim().replaceAll("^`+|`+$", "").replaceAll("[;\\s]+$", "")) + ")";
        body.append(in).append(!check ? ev + ";" : ts ? "expect(" + ev + ").toBeTruthy();" : "Assertions.assertEquals(true, " + ev + ");").append("\n");
        code = true;
      }
    }
    if (ts) return "```typescript\nimport { test, expect } from '@playwright/test';\n\ntest.beforeEach(async ({ page }) => {\n  page.setDefaultTimeout(1000);\n"
        + setup + "});\n" + tests + "```";
    int dot = fq.lastIndexOf('.');
    return "```java\n" + (dot < 0 ? "" : "package " + fq.substring(0, dot) + ";\n\n") + "import com.microsoft.playwright.*;\nimport org.junit.jupiter.api.*;\n\n"
        + "public class " + fq.substring(dot + 1) + " {\n    Playwright playwright;\n    Page page;\n\n    @BeforeEach\n    public void setup() {\n"
        + "        playwright = Playwright.create();\n        page = playwright.chromium().launch().newContext().newPage();\n        page.setDefaultTimeout(4000);\n"
        + setup + "    }\n\n    @AfterEach\n    public void tearDown() {\n        playwright.close();\n    }\n" + tests + "}\n```";
  }

  /** A double-quoted Java/TypeScript string literal. */
  static String q(String s) {
    return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  // Embeddings and Pinecone
  static String[] words(String t) {
    return Arrays.stream(t.toLowerCase().split("[^\\p{L}\\p{N}]+")).filter(w -> !w.isEmpty()).toArray(String[]::new);
  }

  /**
   * A 256-long vector of hashed word counts scaled to length one: it has far fewer dimensions than
   * OpenAI's embeddings and reflects only shared words, not meaning.
   */
  static List<Double> embed(String t) {
    double[] v = new double[256];
    for (String w : words(t)) v[Math.floorMod(w.hashCode(), 256)]++;
    double n = Math.sqrt(Arrays.stream(v).map(d -> d * d).sum());
    return Arrays.stream(v).map(d -> n == 0 ? 0 : d / n).boxed().toList();
  }

  static void embeddings(HttpExchange x, Map<?, ?> r) throws IOException {
    List<Object> data = new ArrayList<>();
    int n = 0;
    for (Object t : r.get("input") instanceof List<?> l ? l : List.of(String.valueOf(r.get("input")))) {
      data.add(obj("object", "embedding", "index", data.size(), "embedding", embed(t.toString())));
      n += words(t.toString()).length;
    }
    send(x, 200, JSON, js(obj("object", "list", "data", data, "model", r.get("model"), "usage", obj("prompt_tokens", n, "total_tokens", n))));
  }

  /**
   * Only equality filters work here, as {"key":{"$eq":v}} or {"key":v}; other Pinecone operators
   * such as $in compare null and so match only metadata that lacks the key.
   */
  static void query(HttpExchange x, Map<?, ?> r) throws IOException {
    List<?> v = (List<?>) r.get("vector");
    List<Map<String, Object>> matches = new ArrayList<>();
    for (Map<String, Object> d : docs) {
      Map<?, ?> meta = (Map<?, ?>) d.get("metadata");
      boolean ok = true;
      if (r.get("filter") instanceof Map<?, ?> f) for (Map.Entry<?, ?> e : f.entrySet()) // {"key":{"$eq":value}} or {"key":value}
        ok &= Objects.equals(e.getValue() instanceof Map<?, ?> c ? c.get("$eq") : e.getValue(), meta.get(e.getKey()));
      if (!ok) continue;
      List<?> dv = (List<?>) d.get("v");
      double dot = 0, nq = 0;
      for (int k = 0; k < Math.min(v.size(), dv.size()); k++) {
        double a = ((Number) v.get(k)).doubleValue();
        dot += a * (Double) dv.get(k);
        nq += a * a;
      }
      Map<String, Object> m = obj("id", d.get("id"), "score", nq == 0 ? 0.0 : dot / Math.sqrt(nq));
      if (Boolean.TRUE.equals(r.get("includeMetadata"))) m.put("metadata", meta);
      matches.add(m);
    }
    matches.sort(Comparator.comparingDouble(m -> -(Double) m.get("score")));
    // topK defaults to 3 here, where Pinecone requires it.
    int top = r.get("topK") instanceof Number k ? k.intValue() : 3;
    // The namespace comes back empty whatever the request names.
    send(x, 200, JSON, js(obj("matches", matches.subList(0, Math.min(top, matches.size())), "namespace", "")));
  }

  // The user's app
  static void page(HttpExchange x, String p) throws IOException {
    boolean in = false;
    for (String h : x.getRequestHeaders().getOrDefault("Cookie", List.of()))
      for (String c : h.split(";")) in |= c.trim().startsWith("session=") && sessions.contains(c.trim().substring(8));
    Path f = app.resolve((p.equals("/") ? "index" : p.replaceAll("^/+|/+$", "")) + ".html");
    if (p.equals("/favicon.ico") || p.contains("..")) send(x, 404, HTML, "Not found");
    else if (login && !in && !p.equals("/login")) redirect(x, "/login");
    else if (Files.isRegularFile(f)) send(x, 200, HTML, Files.readString(f));
    else send(x, 404, HTML, "Not found");
  }

  static void login(HttpExchange x, String body) throws IOException {
    Map<String, String> form = new HashMap<>();
    for (String kv : body.split("&")) {
      String[] a = kv.split("=", 2);
      if (a.length == 2) form.put(URLDecoder.decode(a[0], UTF_8), URLDecoder.decode(a[1], UTF_8));
    }
    if (form.getOrDefault("username", "").isEmpty() || form.getOrDefault("password", "").isEmpty()) { redirect(x, "/login"); return; }
    String token = UUID.randomUUID().toString().replace("-", "");
    sessions.add(token);
    x.getResponseHeaders().add("Set-Cookie", "session=" + token + "; Path=/");
    redirect(x, "/");
  }

  static void redirect(HttpExchange x, String to) throws IOException {
    x.getResponseHeaders().set("Location", to);
    x.sendResponseHeaders(302, -1);
  }

  static void send(HttpExchange x, int code, String type, String body) throws IOException {
    byte[] b = body.getBytes(UTF_8);
    x.getResponseHeaders().set("Content-Type", type);
    x.sendResponseHeaders(code, b.length);
    x.getResponseBody().write(b);
  }

  // Tiny JSON
  static Map<String, Object> obj(Object... kv) {
    Map<String, Object> m = new LinkedHashMap<>();
    for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
    return m;
  }

  static String js(Object o) {
    if (o instanceof Map<?, ?> m) return m.entrySet().stream().map(e -> js(e.getKey()) + ":" + js(e.getValue())).collect(joining(",", "{", "}"));
    if (o instanceof List<?> l) return l.stream().map(StandIns::js).collect(joining(",", "[", "]"));
    if (!(o instanceof String s)) return String.valueOf(o);
    StringBuilder b = new StringBuilder("\"");
    for (char c : s.toCharArray()) b.append(c == '"' || c == '\\' ? "\\" + c : c == '\n' ? "\\n" : c < 0x20 ? String.format("\\u%04x", (int) c) : c);
    return b.append('"').toString();
  }

  /** A minimal JSON parser: objects become LinkedHashMaps, arrays Lists, numbers Doubles. */
  static class J {
    final String s;
    int i;

    J(String s) { this.s = s; }

    Object v() {
      ws();
      char c = s.charAt(i);
      if (c == '"') return str();
      if (c == '{' || c == '[') {
        Map<String, Object> m = new LinkedHashMap<>();
        List<Object> l = new ArrayList<>();
        i++;
        ws();
        if (s.charAt(i) == c + 2) i++; // '}' is '{' + 2, ']' is '[' + 2
        else do {
          ws();
          if (c == '[') l.add(v());
          else {
            String k = str();
            ws();
            i++; // the ':'
            m.put(k, v());
          }
          ws();
        } while (s.charAt(i++) == ',');
        return c == '{' ? m : l;
      }
      for (Object lit : new Object[]{true, false, null})
        if (s.startsWith(String.valueOf(lit), i)) { i += String.valueOf(lit).length(); return lit; }
      int b = i;
      while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
      return Double.parseDouble(s.substring(b, i));
    }

    void ws() { while (Character.isWhitespace(s.charAt(i))) i++; }

    String str() {
      StringBuilder b = new StringBuilder();
      for (char c = s.charAt(i++); (c = s.charAt(i++)) != '"'; b.append(c))
        if (c == '\\') {
          c = s.charAt(i++);
          int k = "nrtbf".indexOf(c);
          if (k >= 0) c = "\n\r\t\b\f".charAt(k);
          else if (c == 'u') { c = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; }
        }
      return b.toString();
    }
  }
}
