/*
 * Portal: a stand-in for the public Wi-Fi hotspot login portals, for tests and runs.
 *
 * The app's SwitcherService (SwitcherAutoConnect.doInBackground) logs in to and out of the
 * hotspot portals at fixed host names. None of them can be reached here, so this one program
 * plays all of them on 127.0.0.1, with the JDK alone:
 *
 *   java stubs/Portal.java [ssid=NAME] [http=80] [https=443] [control=8079]
 *        [keystore=target/portal.p12] [storepass=portal-stand-in]
 *        [accounts=stubs/accounts.properties] [hosts=stubs/hosts] [parent=PID]
 *
 * Paths are relative to the working directory (run it from the project root). Ports 80 and 443
 * need root. Stop it by its process id (kill PID) or Ctrl-C; with parent=PID it also ends when
 * that process ends. `mvn test` runs it by itself (src/test/.../PortalStandIn.java, with the
 * keystore and password of pom.xml's portal.flags and parent= the test JVM), for the tests and
 * for the Start runner.
 *
 * HTTPS: if the keystore file is missing it is made with keytool (PKCS12, self-signed, its SAN
 * holding every name of the hosts file plus a *. wildcard of each parent domain); delete it
 * after changing the hosts file (and start the stand-in after any `mvn clean`, which deletes
 * target/, or give keystore= a path outside target/). The app's test JVM needs
 *   -Djdk.net.hosts.file=stubs/hosts
 *   -Djavax.net.ssl.trustStore=target/portal.p12 -Djavax.net.ssl.trustStorePassword=portal-stand-in
 *
 * It works like a portal: the accounts it accepts are in the accounts file (read at every
 * login); a listed account logs the device in, a wrong one gets the portal's failure reply.
 * The device is one: its hotspot (SSID) and whether its session is logged in are the state.
 * The probe http://www.yahoo.co.jp/ redirects to the portal of the current hotspot while the
 * session is logged out (an SSID that is no hotspot gets 200), and answers 200 once logged in.
 * A logout ends the session and always answers as done. JCFW remembers a device that gave it
 * a listed e-mail (until the stand-in stops): its later logins take the "connect" path.
 * The client code leaves many responses unread before its next request: Android's bundled
 * HTTP client then drops the old connection, and so does the build's httpclient 4.0-beta2
 * (pom.xml; it logs "connection still allocated" and goes on), so the logins run in the test JVM
 * as on a device. (httpclient 4.0.x's SingleClientConnManager throws IllegalStateException there
 * instead, and the login fails after its retries.)
 * Control endpoint, http://127.0.0.1:8079/ (answers text/plain):
 *   /ssid                  the current SSID; /ssid?set=NAME moves the device to that hotspot
 *                          (moving to another SSID ends the session)
 *   /state                 "logged-in" or "logged-out"; /state?set=logged-in|logged-out forces it
 *   /elsewhere?set=ID      the account ID is logged in on another device (DOCOMO and NTTEAST
 *                          refuse it as a double login); ?set= clears it
 * Each request is logged on standard output.
 */

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.*;
import java.util.regex.*;
import javax.net.ssl.*;

public class Portal {

    static final Map<String, String> opt = new HashMap<>();
    static final SecureRandom random = new SecureRandom();

    // The state: the device's hotspot, its session, and the steps of a login under way.
    static String ssid = "";
    static boolean loggedIn;
    static String elsewhere = "";
    static boolean jcfwRegistered;              // the device gave JCFW its e-mail once
    static final Map<String, String> flow = new HashMap<>();

    static final String NAS = "nas01.mobilepoint.w-lan.jp";
    static final String RC100 = "<ResponseCode>100</ResponseCode>";
    static final String RC150 = "<ResponseCode>150</ResponseCode>";

    record R(int code, String location, String cookie, String type, String body) {}

    record Req(String method, String host, String path, Map<String, String> query,
               Map<String, String> form, String body, String cookies) {
        String f(String name) { return form.getOrDefault(name, ""); }
        String cookie(String name) {
            Matcher m = Pattern.compile("(?:^|;\\s*)" + name + "=([^;]*)").matcher(cookies);
            return m.find() ? m.group(1) : null;
        }
    }

    public static void main(String[] args) throws Exception {
        for (String a : args) {
            int i = a.indexOf('=');
            if (i < 0) throw new IllegalArgumentException("arguments are name=value: " + a);
            opt.put(a.substring(0, i), a.substring(i + 1));
        }
        ssid = opt.getOrDefault("ssid", "");
        if (opt.containsKey("parent"))
            ProcessHandle.of(Long.parseLong(opt.get("parent"))).ifPresentOrElse(
                    p -> p.onExit().thenRun(() -> System.exit(0)), () -> System.exit(0));
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        HttpServer http = HttpServer.create(new InetSocketAddress(lo, port("http", 80)), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, port("https", 443)), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        HttpServer control = HttpServer.create(new InetSocketAddress(lo, port("control", 8079)), 0);
        http.createContext("/", Portal::serve);
        https.createContext("/", Portal::serve);
        control.createContext("/", Portal::control);
        http.start();
        https.start();
        control.start();
        System.out.println("portal stand-in: http " + port("http", 80) + ", https " + port("https", 443)
                + ", control " + port("control", 8079) + ", ssid \"" + ssid + "\"");
    }

    static int port(String name, int def) {
        return Integer.parseInt(opt.getOrDefault(name, String.valueOf(def)));
    }

    // ---- HTTPS ----

    static SSLContext sslContext() throws Exception {
        Path ks = Path.of(opt.getOrDefault("keystore", "target/portal.p12"));
        String pass = opt.getOrDefault("storepass", "portal-stand-in");
        if (!Files.exists(ks)) {
            Set<String> san = new LinkedHashSet<>();
            for (String line : Files.readAllLines(Path.of(opt.getOrDefault("hosts", "stubs/hosts")))) {
                String[] w = line.replaceAll("#.*", "").trim().split("\\s+");
                for (int i = 1; i < w.length; i++) {
                    san.add("dns:" + w[i]);
                    String parent = w[i].substring(w[i].indexOf('.') + 1);
                    if (parent.contains(".")) san.add("dns:*." + parent);
                }
            }
            if (ks.toAbsolutePath().getParent() != null) Files.createDirectories(ks.toAbsolutePath().getParent());
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "portal", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=hotspot portal stand-in", "-ext", "SAN=" + String.join(",", san),
                    "-storetype", "PKCS12", "-keystore", ks.toString(), "-storepass", pass, "-keypass", pass)
                    .inheritIO().start();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(ks)) {
            store.load(in, pass.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pass.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ---- control endpoint ----

    static void control(HttpExchange ex) throws IOException {
        String v = query(ex.getRequestURI().getRawQuery()).get("set");
        String out;
        synchronized (Portal.class) {
            switch (ex.getRequestURI().getPath()) {
                case "/ssid" -> {
                    if (v != null && !v.equals(ssid)) {
                        ssid = v;
                        endSession();
                    }
                    out = ssid;
                }
                case "/state" -> {
                    if (v != null) {
                        endSession();
                        loggedIn = v.equals("logged-in");
                    }
                    out = loggedIn ? "logged-in" : "logged-out";
                }
                case "/elsewhere" -> {
                    if (v != null) elsewhere = v;
                    out = elsewhere;
                }
                default -> out = null;
            }
        }
        System.out.println("control " + ex.getRequestURI() + " -> " + out);
        write(ex, out == null ? new R(404, null, null, "text/plain", "no such control\n")
                : new R(200, null, null, "text/plain", out + "\n"));
    }

    // ---- the portals ----

    static void serve(HttpExchange ex) throws IOException {
        R r;
        String url = (ex instanceof HttpsExchange ? "https://" : "http://")
                + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI();
        try {
            byte[] raw = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().get("Content-Type"));
            Matcher cs = Pattern.compile("charset=([\\w\\-]+)").matcher(type);
            String charset = cs.find() ? cs.group(1) : "UTF-8";
            String body = new String(raw, charset);
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
            Req q = new Req(ex.getRequestMethod(), host, ex.getRequestURI().getPath(),
                    query(ex.getRequestURI().getRawQuery()),
                    type.contains("x-www-form-urlencoded") ? form(body, charset) : Map.of(), body,
                    String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
            synchronized (Portal.class) {
                r = route(q);
            }
        } catch (Exception e) {
            r = new R(500, null, null, "text/plain", e + "\n");
        }
        System.out.println(ex.getRequestMethod() + " " + url + " -> " + r.code
                + (r.location != null ? " " + r.location : "") + (loggedIn ? " [logged-in]" : ""));
        write(ex, r);
    }

    static R route(Req q) {
        String h = q.host, p = q.path;
        boolean post = q.method.equals("POST");

        // The probe: the internet when logged in, else the portal of the hotspot.
        if (h.equals("www.yahoo.co.jp")) {
            String portal = loggedIn ? null : portalOf(ssid);
            return portal == null ? page("<title>online</title>") : redirect(portal);
        }

        // DOCOMO
        if (h.equals("wlan.m-zone.jp") && p.equals("/wlan/portal.jsp") && post) {
            String user = q.f("user");
            if (!q.f("mode").equals("activate") || !ok("DOCOMO", user, q.f("password")))
                return page("<p>ID またはパスワードが正しくありません。 Code：E01V</p>");
            if (loggedIn || user.equals(elsewhere))
                return page("<p>このIDは既にログインしています。 Code：E02V</p>");
            return login(page("<a href=\"/wlan/servicetop.jsp\">servicetop</a>"));
        }
        if (h.equals("logout.m-zone.jp")) return logout(page(RC150));

        // WI2, WIFI_SQUARE, STARBUCKS, UQ
        if (h.equals("service.wi2.ne.jp")) {
            if (p.equals("/wi2net/Login/2/")) {
                if (loggedIn) return redirect("/wi2net/Top/");
                String error = flow.remove("wi2error");
                return page((error == null ? "" : RC100 + "<p>" + error + "</p>") + form("/wi2net/Login/1/?Wi2=1"));
            }
            if (p.equals("/wi2net/Login/1/") && post) {
                if (!postKeyOk(q)) return redirect("/wi2net/Login/2/");
                String id = q.f("id");
                if (id.equals(account("WI2.inactive.id"))) {
                    flow.put("wi2error", "このIDは有効化が行われていないためご利用いただけません。");
                    return redirect("/wi2net/Login/2/");
                }
                if (ok("WI2", id, q.f("pass"))) return login(redirect("/wi2net/Top/"));
                if (ok("WIFI_SQUARE", id, q.f("pass"))) {
                    flow.put("wi2error", "ご加入のプランではご利用いただけません。");
                    return redirect("/wi2net/Login/2/");
                }
                return page(RC100 + "<p>IDまたはパスワードが間違っています。</p>" + form("/wi2net/Login/1/?Wi2=1"));
            }
            if (p.equals("/wi2net/Logout/1/") || p.equals("/uqwifi/RLogout/1/")) return logout(page(RC150));
            if (p.equals("/wi2square/AutoLogin/")) return page(form("/wi2square/Login/1/?Wi2=1"));
            if (p.equals("/wi2square/Login/1/") && post)
                return ok("WIFI_SQUARE", q.f("id"), q.f("pass")) ? login(redirect("/wi2square/Top/"))
                        : page(RC100 + "<p>IDまたはパスワードが間違っています。</p>");
            if (p.equals("/wi2net/SbjLogin/2/"))
                return loggedIn ? redirect("/wi2net/SbjWelcome/") : page(form("/wi2net/SbjLogin/1/"));
            if (p.equals("/wi2net/SbjLogin/1/") && post) {
                if (!postKeyOk(q)) return redirect("/wi2net/SbjLogin/2/");
                return ok("STARBUCKS", q.f("username"), q.f("password")) ? login(redirect("/wi2net/SbjWelcome/"))
                        : page("<p>ログインIDまたはパスワードが正しくありません。</p>" + form("/wi2net/SbjLogin/1/"));
            }
            if (p.equals("/uqwifi/AutoLogin/")) return redirect("/uqwifi/Login/");
            if (p.equals("/uqwifi/Login/")) return page(form("/uqwifi/Login/1/"));
            if (p.equals("/uqwifi/Login/1/") && post) {
                // The first form hands the credentials on to the RADIUS login form, which checks them.
                if (!postKeyOk(q)) return redirect("/uqwifi/Login/");
                return page(form("/uqwifi/RLogin/1/"));
            }
            if (p.equals("/uqwifi/RLogin/1/") && post) {
                if (!postKeyOk(q)) return page(RC100);
                return ok("UQ", q.f("UserName"), q.f("Password")) ? login(page("<ResponseCode>50</ResponseCode>")) : page(RC100);
            }
        }

        // BBMP
        if (h.matches("www\\.login\\d*\\.w-lan\\.jp")) {
            if (p.equals("/login.php")) return page(bbmpForm("/Authentication.php"));
            if (p.equals("/Authentication.php") && post) {
                if (!q.f("nas_fqdn").equals(NAS)) return page("<p>failed(2)</p>");
                return ok("BBMP", q.f("UserName"), q.f("Password"))
                        ? login(page(refresh("https://www.login.w-lan.jp/welcome.php"))) : page("<p>failed(1)</p>");
            }
            if (p.equals("/wrs")) return page(bbmpForm("/wrslogin"));
            if (p.equals("/wrslogin") && post)
                return ok("BBMP", q.f("UserName"), q.f("Password"))
                        ? login(page(refresh("https://" + h + "/welcome.php"))) : page("<p>failed(1)</p>");
            if (p.equals("/session.asp"))
                return page("<form action=\"/logout.asp\" method=\"post\">"
                        + "<input type=\"submit\" name=\"logoutsession\" value=\"LOGOUT\"></form>");
            if (p.equals("/logout.asp") && post && q.f("logoutsession").equals("LOGOUT"))
                return logout(redirect("https://" + h + "/goodbye.html"));
            if (p.equals("/wrslogout")) return logout(page(RC150));
        }
        if (h.equals("tm.softbank.jp") && p.equals("/cgi-bin/service/wlan-logout/logout.cgi"))
            return page(ssid.equals("mobilepoint2") ? refresh("https://www.login2.w-lan.jp/session.jsp?e=" + token())
                    : refresh("https://www.login.w-lan.jp/session.asp"));

        // 7SPOT_7SPOT, 7SPOT_7NS, FAMIMA: an account login, then the hotspot gateway's login with a one-time id.
        boolean seven = h.equals("webapp-ap.7spot.jp"), famima = h.equals("app.family-wifi.jp");
        if (seven || famima) {
            if (seven && p.equals("/authentications/login_form"))
                return withCookie(page(loginForm()), q.cookie("WFSESSION") == null ? "WFSESSION=" + token() : "uid=" + token());
            if (famima && p.equals("/tops/introduction") && post)
                return q.f("data[Top][agrFlg]").equals("1")
                        ? withCookie(redirect("https://app.family-wifi.jp/authentications/login_form"), "uid=" + token())
                        : page("<p>利用規約に同意してください。</p>");
            if (post && (p.equals("/authentications/login") || seven && p.equals("/authentications/login_7ns"))) {
                boolean ns = p.endsWith("_7ns");
                String service = famima ? "FAMIMA" : ns ? "7SPOT_7NS" : "7SPOT_7SPOT";
                String id = q.f(ns ? "data[Authentication][login_identity_7ns]" : "data[Authentication][email]");
                String pass = q.f(ns ? "data[Authentication][password_7ns]" : "data[Authentication][password]");
                if (q.cookie("uid") == null) return page(loginForm());
                if (!ok(service, id, pass)) return page("<p>メールアドレスまたはパスワードが違います。</p>" + loginForm());
                flow.put("gwuser", "gw" + token());
                flow.put("gwpass", token());
                return redirect("https://" + h + "/internet/start");
            }
            if (p.equals("/internet/auth"))
                return flow.containsKey("gwuser")
                        ? json("{\"login_identity\":\"" + flow.get("gwuser") + "\",\"password\":\"" + flow.get("gwpass") + "\"}")
                        : json("{\"error\":\"not signed in\"}");
        }
        if ((h.equals("gateway.7spot.jp") || h.equals("gateway.family-wifi.jp")) && p.equals("/logon") && post) {
            String app = h.equals("gateway.7spot.jp") ? "webapp-ap.7spot.jp" : "app.family-wifi.jp";
            return flow.containsKey("gwuser") && q.f("user").equals(flow.get("gwuser")) && q.f("passwd").equals(flow.get("gwpass"))
                    ? login(redirect("http://" + app + "/internet/connect")) : redirect("http://" + h + "/login?error=1");
        }

        // LAWSON
        if (h.endsWith(".free-wifi.lawson.jp") && post) {
            if (p.equals("/api/member/register")) {
                Matcher m = Pattern.compile("\"mail\"\\s*:\\s*\"([^\"]*)\"").matcher(q.body);
                if (m.find() && m.group(1).equalsIgnoreCase(account("LAWSON.email"))) {
                    flow.put("lawson", m.group(1));
                    return json("{\"status\":\"00000000\"}");
                }
                return json("{\"status\":\"10000001\",\"message\":\"unknown member\"}");
            }
            if (p.equals("/api/connect/start"))
                return flow.containsKey("lawson") ? login(json("{\"status\":\"00000000\"}"))
                        : json("{\"status\":\"20000001\",\"message\":\"not registered\"}");
        }

        // JCFW: a new device registers its e-mail; a registered one only confirms the connection.
        if (h.equals("www.wifi-cloud.jp") && p.matches("/auth_\\w+/.*")) {
            String base = "https://www.wifi-cloud.jp" + p.substring(0, p.indexOf('/', 1) + 1);
            if (post && q.f("send_type").equals("connect"))
                return jcfwRegistered ? login(redirect(base + "connected.php")) : redirect(base + "index.php");
            if (post && q.f("send_type").equals("registration")) {
                if (!q.f("user_email").equalsIgnoreCase(account("JCFW.email")))
                    return page("<p>メールアドレスを確認してください。</p>" + jcfwForm());
                jcfwRegistered = true;
                return login(redirect(base + "connected.php"));
            }
            if (q.query.containsKey("tmst"))
                return jcfwRegistered ? redirect(base + "SecWarn_connect.php") : page(jcfwForm());
            return page("<script>location.href='index.php?tmst='+Math.round(new Date().getTime()/1000);</script>");
        }

        // NTTEAST
        if (h.equals("int.e-flets.jp")) {
            if (p.equals("/fspot/ajax_check_login/") && post) {
                String id = q.f("data[Login][userId]");
                if (loggedIn || id.equals(elsewhere) || !ok("NTTEAST", id, q.f("data[Login][password]")))
                    return json("{\"result\":\"NG\"}");
                flow.put("task", String.valueOf(100000 + random.nextInt(900000)));
                return page("<div id=\"taskId-" + flow.get("task") + "\"></div>");
            }
            if (p.equals("/fspot/ajax_acl_login/") && post)
                return flow.containsKey("task") && q.f("data[Fspot][taskId]").equals(flow.get("task")) ? login(page("OK")) : page("ERROR");
            if (p.equals("/fspot/logout")) return logout(redirect("https://int.e-flets.jp/fspot/"));
        }

        // NTT
        if (h.matches("login\\d+\\.ntt-bp\\.net")) {
            if (p.equals("/")) return redirect("https://login2.ntt-bp.net/login.html");
            if (p.equals("/login.html")) return page(nttForm(""));
            if (p.equals("/cgi-bin/login.cgi") && post)
                return ok("NTT", q.f("user"), q.f("password")) ? login(page("<p>connected</p>"))
                        : page(nttForm("<p>ユーザIDとパスワードを入力してください。</p>"));
        }

        return new R(404, null, null, "text/plain", "not a page of the stand-in\n");
    }

    // Where the probe goes for each hotspot the client code knows; null: no portal, the internet is open.
    static String portalOf(String ssid) {
        return switch (ssid) {
            case "0000docomo", "0001docomo", "docomo" -> "https://wlan.m-zone.jp/wlan/portal.jsp";
            // The only Wi2 flow that reads the probe is the Wi2 square one.
            case "Wi2", "Wi2_club", "Wi2premium", "Wi2premium_club", "wifi_square" ->
                    "https://service.wi2.ne.jp/wi2square/AutoLogin/?si=" + ssid;
            case "at_STARBUCKS_Wi2" -> "https://service.wi2.ne.jp/wi2net/SbjLogin/2/";
            case "UQ_Wi-Fi" -> "https://service.wi2.ne.jp/uqwifi/AutoLogin/?si=uq";
            case "mobilepoint" -> "https://www.login.w-lan.jp/login.php?cc=127.0.0.1&ii=" + NAS;
            case "mobilepoint2" -> "https://www.login2.w-lan.jp/wrs?e=" + token();
            case "7SPOT" -> "http://gateway.7spot.jp/login";
            case "LAWSON_Free_Wi-Fi" -> "https://portal.free-wifi.lawson.jp/";
            case "Famima_Wi-Fi" -> "http://gateway.family-wifi.jp/login";
            case "Metro_Free_Wi-Fi", "Toei_Subway_Free_Wi-Fi", "Toei_Bus_Free_Wi-Fi", "JR-EAST_FREE_Wi-Fi" ->
                    jcfwRegistered ? "https://www.wifi-cloud.jp/" + jcfwArea(ssid) + "/" : "http://div.wifi-cloud.jp/redir/?ssid=" + ssid;
            case "0000FLETS-SPOT" -> "https://int.e-flets.jp/fspot/";
            case "NTT-SPOT" -> "https://login1.ntt-bp.net/";
            default -> null;
        };
    }

    static String jcfwArea(String ssid) {
        return switch (ssid) {
            case "Metro_Free_Wi-Fi" -> "auth_metro_en";
            case "Toei_Subway_Free_Wi-Fi" -> "auth_toei_subway_en";
            case "Toei_Bus_Free_Wi-Fi" -> "auth_toei_bus";
            default -> "auth_jr_east_en";
        };
    }

    // ---- accounts and session ----

    static Properties accounts() {
        Properties a = new Properties();
        try (Reader in = Files.newBufferedReader(Path.of(opt.getOrDefault("accounts", "stubs/accounts.properties")))) {
            a.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return a;
    }

    static String account(String key) {
        return accounts().getProperty(key, "\0none");
    }

    static boolean ok(String service, String id, String pass) {
        Properties a = accounts();
        if (id.equals(a.getProperty(service + ".id")) && pass.equals(a.getProperty(service + ".password"))) return true;
        // BBMP and UQ also take a Wi2 account as "<id>@wi2".
        return (service.equals("BBMP") || service.equals("UQ"))
                && id.equals(a.getProperty("WI2.id") + "@wi2") && pass.equals(a.getProperty("WI2.password"));
    }

    static R login(R r) {
        flow.clear();
        loggedIn = true;
        return r;
    }

    static R logout(R r) {
        endSession();
        return r;
    }

    static void endSession() {
        flow.clear();
        loggedIn = false;
    }

    static boolean postKeyOk(Req q) {
        String key = flow.remove("postKey");
        return key != null && key.equals(q.f("postKey"));
    }

    // ---- pages ----

    static String form(String action) {
        flow.put("postKey", token());
        return "<form action=\"" + action + "\" method=\"post\">"
                + "<input type=\"hidden\" name=\"postKey\" value=\"" + flow.get("postKey") + "\">"
                + "<input type=\"text\" name=\"id\"><input type=\"password\" name=\"pass\"></form>";
    }

    static String bbmpForm(String action) {
        return "<form action=\"" + action + "\" method=\"post\"><input type=\"text\" name=\"UserName\">"
                + "<input type=\"password\" name=\"Password\"><input type=\"submit\" name=\"button\" value=\"Login\"></form>";
    }

    static String loginForm() {
        return "<form action=\"/authentications/login\" method=\"post\"><input type=\"text\" name=\"data[Authentication][email]\">"
                + "<input type=\"password\" name=\"data[Authentication][password]\"></form>";
    }

    static String jcfwForm() {
        return "<form method='post' action=''><input type='hidden' name='disp_code' value='tos'>"
                + "<input type='text' name='user_email'><input type='hidden' name='send_type' value='registration'></form>";
    }

    static String nttForm(String message) {
        return message + "<form action=\"/cgi-bin/login.cgi\" method=\"post\"><input type=\"hidden\" name=\"forced\" value=\"1\">"
                + "<input type=\"text\" name=\"user\"><input type=\"password\" name=\"password\"></form>";
    }

    static String refresh(String url) {
        return "<meta http-equiv=\"refresh\" content=\"0;URL=" + url + "\">";
    }

    static String token() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    static R page(String body) { return new R(200, null, null, "text/html", body); }
    static R json(String body) { return new R(200, null, null, "application/json", body); }
    static R redirect(String location) { return new R(302, location, null, null, null); }
    static R withCookie(R r, String cookie) { return new R(r.code, r.location, cookie, r.type, r.body); }

    // ---- HTTP plumbing ----

    static void write(HttpExchange ex, R r) throws IOException {
        Headers h = ex.getResponseHeaders();
        if (r.location != null) h.set("Location", r.location);
        if (r.cookie != null) h.add("Set-Cookie", r.cookie + "; Path=/");
        byte[] b = r.body == null ? new byte[0] : r.body.getBytes(StandardCharsets.UTF_8);
        if (b.length > 0) h.set("Content-Type", r.type + "; charset=UTF-8");
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(r.code, head || b.length == 0 ? -1 : b.length);
        if (!head && b.length > 0) ex.getResponseBody().write(b);
        ex.close();
    }

    static Map<String, String> query(String raw) {
        return raw == null ? new HashMap<>() : form(raw, "UTF-8");
    }

    static Map<String, String> form(String raw, String charset) {
        Map<String, String> m = new HashMap<>();
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), java.nio.charset.Charset.forName(charset)),
                    i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), java.nio.charset.Charset.forName(charset)));
        }
        return m;
    }
}
