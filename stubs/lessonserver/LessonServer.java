/*
 * Stand-in for the lesson server the app talks to (the real service cannot be had here): a small
 * working replacement over the course in stubs/lessonserver/data/course.xml, with its state in
 * memory. JDK only. It listens on the address stubs/hosts gives (127.0.0.1), port 80 (http) and 443 (https, the self-signed
 * certificate in stubs/lessonserver.p12); stubs/hosts points every host name the app uses here.
 * The JVM of the app needs, run from the project root:
 *   -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/lessonserver.p12
 *   -Djavax.net.ssl.trustStorePassword=lessons
 * The SMS gateway and the mail sender are this server's log: tokens and mails are printed and kept
 * in {@link #tokens} and {@link #mails}. Tests start it with {@link #start()}; `main` keeps it running.
 */
package lessonserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LessonServer {

    /** One user of the service. */
    public static class Account {
        public String login = "", password = "", firstName = "", lastName = "", status = "Konto bezpłatne";
        public String facebookId = "", phone = "", confirmCode;
        public boolean showTutorial = true, confirmed;
        /** Set only by test code: the server itself never marks an account paid. */
        public boolean paid;
        /** Seconds reported by inapptime. */
        public int appTime;
        public final List<Result> results = new CopyOnWriteArrayList<>();
        /** Product ids reported by reportbuy, and badge ids published (shared). */
        public final List<String> purchases = new CopyOnWriteArrayList<>();
        public final Set<String> published = ConcurrentHashMap.newKeySet();
        /** Badge ids already announced with newBadgeId. */
        final Set<String> announced = new HashSet<>();
        int lastPosition;
    }

    /** One result request: module is photolesson, words, cards, memory, dialog or video. */
    public record Result(String lessonId, String module, String type, int score, int time, int mistakes) {}

    static final String DATA = "stubs/lessonserver/data/course.xml", IMG = "https://lessons-a.example/img/";
    static final List<String> LESSON_MODULES = List.of("photolesson", "words", "cards", "dialog", "video");
    static final char[] PASSWORD = "lessons".toCharArray();
    private static LessonServer instance;

    public final List<Account> accounts = new CopyOnWriteArrayList<>();
    public final Map<String, Account> sessions = new ConcurrentHashMap<>();
    /** The key/value path segments of every installregister request. */
    public final List<Map<String, String>> installs = new CopyOnWriteArrayList<>();
    /** Number → last token "sent" by SMS. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Every mail "sent", as "to: text". */
    public final List<String> mails = new CopyOnWriteArrayList<>();

    private final Element course;
    private final List<String> images = new ArrayList<>();
    private final Map<String, byte[]> pngs = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    /**
     * Starts the server once per JVM (class loader) and returns it. https is served by the TLS
     * provider first in line at this moment: under Robolectric call it inside the sandbox (from test
     * code), where Conscrypt is already first, since the JDK's own TLS fails once Conscrypt is put first.
     */
    public static synchronized LessonServer start() throws Exception {
        if (instance == null) {
            LessonServer s = new LessonServer();
            // Listens where stubs/hosts (-Djdk.net.hosts.file) points the app's hosts.
            InetAddress host = InetAddress.getByName("lessons-a.example");
            HttpServer http = HttpServer.create(new InetSocketAddress(host, 80), 0);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(host, 443), 0);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream("stubs/lessonserver.p12")) {
                ks.load(in, PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(ks, PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            for (HttpServer server : List.of(http, https)) {
                server.createContext("/", s::handle);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "lessonserver");
                    t.setDaemon(true);
                    return t;
                }));
                server.start();
            }
            instance = s;
        }
        return instance;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("lesson server on 127.0.0.1:80 and :443");
        Thread.currentThread().join();
    }

    LessonServer() throws Exception {
        String text = Files.readString(Paths.get(DATA)).replace("\"I/", "\"" + IMG).replace(">I/", ">" + IMG)
                .replace("\"S/", "\"https://lessons-a.example/sounds/");
        course = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        for (String part : text.split("[\"<>]"))
            if (part.startsWith(IMG) && !images.contains(part)) images.add(part);
    }

    /** A new unpaid account (as registration makes it), returned for test code to change. */
    public synchronized Account addAccount(String login, String password) {
        Account a = new Account();
        a.login = login;
        a.password = password;
        a.confirmCode = hex(8);
        accounts.add(a);
        return a;
    }

    /** The account whose login (e-mail) or phone number this is, or null. */
    public Account account(String loginOrPhone) {
        for (Account a : accounts)
            if (a.login.equalsIgnoreCase(loginOrPhone) || !a.phone.isEmpty() && a.phone.equals(loginOrPhone)) return a;
        return null;
    }

    /** Opens a session for the account, as a login does, and returns its id. */
    public synchronized String openSession(Account a) {
        String id = hex(16);
        sessions.put(id, a);
        return id;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath(), type = "text/xml; charset=UTF-8", reply = null;
        byte[] body = null;
        int code = 200;
        try {
            synchronized (this) {
                if (path.startsWith("/kursy123api/")) {
                    reply = api(path.split("/", -1), form(ex));
                } else if (path.equals("/account/lostpassword") && ex.getRequestMethod().equals("POST")) {
                    Account a = account(form(ex).getOrDefault("email", ""));
                    if (a != null) reply = mail(a.login, "Przypomnienie hasła: " + a.password);
                    type = "text/plain; charset=UTF-8";
                } else if (path.startsWith("/confirm/s")) {
                    for (Account a : accounts)
                        if (path.substring(10).equals(a.confirmCode)) {
                            a.confirmed = true;
                            reply = "confirmed";
                        }
                    type = "text/plain; charset=UTF-8";
                }
            }
            if (reply != null) {
                body = reply.getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/img/") && images.contains(IMG + path.substring(5))) {
                body = png(IMG + path.substring(5));
                type = "image/png";
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
        }
        if (body == null) {
            code = code == 200 ? 404 : code;
            body = String.valueOf(code).getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** The fields of the query and of a POSTed form body. */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String s : (query + "&" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).split("&"))
            if (s.contains("=")) form.put(dec(s.substring(0, s.indexOf('='))), dec(s.substring(s.indexOf('=') + 1)));
        return form;
    }

    /**
     * The XML reply to /kursy123api/{endpoint}/{key}/{value}/..., or null (404). A password is
     * taken from the POSTed form only, never from the URL.
     */
    private String api(String[] seg, Map<String, String> form) throws Exception {
        String ep = seg[2];
        Map<String, String> p = new HashMap<>();
        if (!ep.equals("usererrorregister"))
            for (int i = 3; i + 1 < seg.length; i += 2) p.put(dec(seg[i]), dec(seg[i + 1]));
        p.remove("password");
        if (form.containsKey("password")) p.put("password", form.get("password"));
        Account a = sessions.get(p.getOrDefault("sessionid", ""));
        if (a == null) a = new Account(); // unknown session: a guest whose changes are not kept
        String login = p.getOrDefault("login", ""), ok = xml("<response><status>1</status></response>");
        switch (ep) {
            case "installregister":
                installs.add(p);
                return ok;
            case "usererrorregister":
                return ok;
            case "inapptime":
                a.appTime += num(p.get("time"));
                return ok;
            case "userlogin": {
                Account found = account(login);
                if (found == null) return xml("<response><isRegistered>0</isRegistered><errorMsg></errorMsg></response>");
                if (!found.password.equals(p.get("password"))) return error(1, "Błędne hasło");
                return login(found);
            }
            case "userregister": {
                Account found = account(login);
                if (p.containsKey("ignorewrongemail")) { // the device account: created or signed in
                    if (found == null) found = addAccount(login, p.getOrDefault("password", ""));
                    return found.password.equals(p.get("password")) ? login(found) : error(1, "Błędne hasło");
                }
                // A05_login_fragment (language part and country) reads errorMsg with isRegistered 1 as
                // "already registered" and isRegistered 0 as an error; the others read isRegistered 0
                // as "already registered" and an errorMsg with isRegistered 1 as an error.
                boolean fragment = p.containsKey("lang") && p.containsKey("country");
                if (!login.matches("[^@\\s]+@[^@\\s]+")) return error(fragment ? 0 : 1, "Nieprawidłowy adres e-mail");
                if (found != null)
                    return fragment ? error(1, "Konto już istnieje") : xml("<response><isRegistered>0</isRegistered><errorMsg></errorMsg></response>");
                found = addAccount(login, p.getOrDefault("password", ""));
                mail(login, "Potwierdź rejestrację: https://courses.example/confirm/s" + found.confirmCode);
                return login(found);
            }
            case "userfacebooklogin": {
                Account found = null;
                for (Account x : accounts)
                    if (!x.facebookId.isEmpty() && x.facebookId.equals(p.get("userid"))) found = x;
                if (found == null) found = account(p.getOrDefault("email", ""));
                if (found == null) {
                    found = addAccount(p.getOrDefault("email", ""), hex(8));
                    found.firstName = p.getOrDefault("firstname", "");
                    found.lastName = p.getOrDefault("lastname", "");
                }
                found.facebookId = p.getOrDefault("userid", "");
                return login(found);
            }
            case "login":
            case "register": {
                String number = p.getOrDefault("msisdn", ""), token = p.getOrDefault("token", "");
                Account found = number.isEmpty() ? null : account(number);
                if (token.isEmpty()) {
                    if (found == null && ep.equals("login"))
                        return xml("<response><isRegistered>0</isRegistered><errorMsg></errorMsg></response>");
                    if (found == null) {
                        String email = p.getOrDefault("email", "");
                        found = email.isEmpty() ? null : account(email);
                        if (found == null) found = addAccount(email.isEmpty() ? number : email, hex(8));
                        found.phone = number;
                    }
                    String sent = String.valueOf(1000 + random.nextInt(9000));
                    tokens.put(number, sent);
                    System.out.println("[lessonserver] SMS to " + number + ": token " + sent);
                    return xml("<response><isRegistered>1</isRegistered><status>1</status><errorMsg></errorMsg></response>");
                }
                if (found == null || !token.equals(tokens.get(number))) return status0("Nieprawidłowy kod");
                if (!found.paid)
                    return status0(ep.equals("login") ? "Konto nie jest opłacone" : "Płatność przez operatora jest niedostępna");
                return xml("<response><status>1</status><errorMsg></errorMsg><sessionId>" + openSession(found) + "</sessionId></response>");
            }
            case "getdata":
                return xml("<userdata>" + data("firstname", a.firstName) + data("lastname", a.lastName) + data("email", a.login)
                        + data("status", a.status) + data("showtutorial", String.valueOf(a.showTutorial))
                        + data("knownwords", knownWords(a)) + data("points", points(a)) + data("time", (a.appTime
                        + a.results.stream().mapToInt(Result::time).sum()) / 60) + "</userdata>");
            case "setdata": {
                String v = p.getOrDefault("value", "");
                switch (p.getOrDefault("data", "")) {
                    case "firstname": a.firstName = v; break;
                    case "lastname": a.lastName = v; break;
                    case "email": a.login = v; break;
                    case "showtutorial": a.showTutorial = v.equals("true"); break;
                    default: return null;
                }
                return ok;
            }
            case "facebookconnected":
                a.facebookId = p.getOrDefault("facebookuserid", "");
                return news(a, true);
            case "getphotolesson":
            case "getwords":
            case "getcards":
            case "getcardsint":
            case "getmemory":
            case "getdialog":
            case "getvideo": {
                String module = ep.substring(3).replace("int", ""), lesson = p.get("lessonid");
                if (p.containsKey("result")) {
                    a.results.add(new Result(lesson, module, p.getOrDefault("type", ""), num(p.get("result")),
                            num(p.get("time")), num(p.get("mistakes"))));
                    // only the words and memory screens read this reply; the others would lose the news
                    return news(a, module.equals("words") || module.equals("memory"));
                }
                Element e = module(lesson, module, p.get("type"));
                return e == null ? null : xml(write(e, new StringBuilder()).toString());
            }
            case "getlessoncontent":
                return news(a, true);
            case "getlessons": {
                StringBuilder levels = new StringBuilder(), units = new StringBuilder(), lessons = new StringBuilder();
                for (Element level : children(course, "level")) {
                    int n = 0;
                    levels.append("<level name=\"").append(level.getAttribute("name")).append("\" progress=\"")
                            .append(progress(a, level)).append("\"/>");
                    for (Element unit : children(level, "unit")) {
                        units.append("<unit name=\"").append(unit.getAttribute("name")).append("\" progress=\"")
                                .append(progress(a, unit)).append("\"/>");
                        for (Element lesson : children(unit, "lesson")) {
                            String id = lesson.getAttribute("lessonid");
                            Map<String, Integer> mistakes = new HashMap<>();
                            for (Result r : a.results)
                                if (id.equals(r.lessonId())) mistakes.put(r.module(), r.mistakes());
                            lessons.append("<lesson level=\"").append(level.getAttribute("name")).append("\" unit=\"")
                                    .append(unit.getAttribute("name")).append("\" lesson=\"").append(++n)
                                    .append("\" lessonid=\"").append(id).append("\" progress=\"").append(progress(a, lesson))
                                    .append("\" mistakes=\"").append(mistakes.values().stream().mapToInt(i -> i).sum())
                                    .append("\">");
                            for (Node title = lesson.getFirstChild(); title != null; title = title.getNextSibling())
                                if (title instanceof Element) write((Element) title, lessons);
                            lessons.append("</lesson>");
                        }
                    }
                }
                return xml("<lessons>" + levels + units + lessons + "</lessons>");
            }
            case "getrankingcombined": {
                List<String[]> rows = new ArrayList<>();
                for (Element pl : children(course, "player"))
                    rows.add(new String[] {pl.getAttribute("firstName"), pl.getAttribute("lastName"), pl.getAttribute("points"),
                            pl.getAttribute("country"), pl.getAttribute("star"), "0"});
                for (Account x : accounts)
                    if (x == a || points(x) > 0)
                        rows.add(new String[] {x.firstName.isEmpty() ? x.login.replaceAll("@.*", "") : x.firstName,
                                x.lastName, String.valueOf(points(x)), "PL", x.paid ? "1" : "0", x == a ? "1" : "0"});
                rows.sort(Comparator.comparingInt((String[] r) -> -Integer.parseInt(r[2])));
                StringBuilder b = new StringBuilder();
                int position = 0;
                for (int i = 0; i < rows.size(); i++) {
                    String[] r = rows.get(i);
                    if (r[5].equals("1")) position = i + 1;
                    b.append("<position number=\"").append(i + 1).append("\" firstName=\"").append(esc(r[0]))
                            .append("\" lastName=\"").append(esc(r[1])).append("\" points=\"").append(r[2])
                            .append("\" country=\"").append(r[3]).append("\" star=\"").append(r[4])
                            .append("\" thisUser=\"").append(r[5]).append("\"/>");
                }
                int change = a.lastPosition == 0 ? 0 : a.lastPosition - position;
                a.lastPosition = position;
                return xml("<ranking yourPosition=\"" + position + "\" positionChange=\"" + change + "\">" + b + "</ranking>");
            }
            case "getbadges": {
                StringBuilder b = new StringBuilder("<badges>");
                for (Element badge : children(course, "badge")) {
                    boolean achieved = achieved(a, badge);
                    b.append("<badge id=\"").append(badge.getAttribute("id")).append("\" name=\"").append(esc(badge.getAttribute("name")))
                            .append("\" img=\"").append(badge.getAttribute("img")).append("\" achieved=\"").append(achieved)
                            .append("\" level=\"").append(achieved ? badge.getAttribute("level") : "0").append("\" facebook=\"")
                            .append(esc(badge.getAttribute("facebook"))).append("\">").append(esc(badge.getTextContent()))
                            .append("</badge>");
                }
                return xml(b + "</badges>");
            }
            case "publishbadge":
                a.published.add(p.getOrDefault("badgeid", ""));
                return news(a, true);
            case "ispremium":
                return xml("<response><isPremium>" + (a.paid ? 1 : 0) + "</isPremium></response>");
            case "reportbuy":
                a.purchases.add(p.getOrDefault("productid", ""));
                return ok;
            default:
                return null;
        }
    }

    /** The login answer for a known account: unpaid, or paid with a new session. */
    private String login(Account a) {
        return xml("<response><isRegistered>1</isRegistered><isPaid>" + (a.paid ? 1 : 0) + "</isPaid><errorMsg></errorMsg>"
                + (a.paid ? "<sessionId>" + openSession(a) + "</sessionId>" : "") + "</response>");
    }

    private static String error(int registered, String message) {
        return xml("<response><isRegistered>" + registered + "</isRegistered><errorMsg>" + message + "</errorMsg></response>");
    }

    private static String status0(String message) {
        return xml("<response><status>0</status><errorMsg>" + message + "</errorMsg></response>");
    }

    /** The reply of a request that may earn a badge: the first badge achieved and not yet announced. */
    private String news(Account a, boolean announce) {
        String id = "";
        if (announce)
            for (Element badge : children(course, "badge"))
                if (achieved(a, badge) && a.announced.add(badge.getAttribute("id"))) {
                    id = badge.getAttribute("id");
                    break;
                }
        return xml("<result newBadgeId=\"" + id + "\" newMessageSubject=\"\" newMessageExplanation=\"\"/>");
    }

    private boolean achieved(Account a, Element badge) {
        int count = switch (badge.getAttribute("rule")) {
            case "lessons" -> (int) children(course, "level").stream().flatMap(l -> children(l, "unit").stream())
                    .flatMap(u -> children(u, "lesson").stream()).filter(l -> progress(a, l) == 100).count();
            case "facebook" -> a.facebookId.isEmpty() ? 0 : 1;
            case "shared" -> a.published.size();
            default -> a.purchases.size();
        };
        return count >= (badge.hasAttribute("min") ? num(badge.getAttribute("min")) : 1);
    }

    /** Share (0-100) of the lesson modules done in a lesson, or the mean over the lessons of a unit or level. */
    private int progress(Account a, Element e) {
        if (e.getTagName().equals("lesson")) {
            Set<String> done = new HashSet<>();
            for (Result r : a.results)
                if (e.getAttribute("lessonid").equals(r.lessonId()) && LESSON_MODULES.contains(r.module())) done.add(r.module());
            return done.size() * 100 / LESSON_MODULES.size();
        }
        NodeList lessons = e.getElementsByTagName("lesson");
        int sum = 0;
        for (int i = 0; i < lessons.getLength(); i++) sum += progress(a, (Element) lessons.item(i));
        return lessons.getLength() == 0 ? 0 : sum / lessons.getLength();
    }

    /** A tenth of each score, and 50 for each purchase. */
    private static int points(Account a) {
        return a.results.stream().mapToInt(r -> Math.max(0, r.score()) / 10).sum() + 50 * a.purchases.size();
    }

    /** Per lesson, the best flashcards score applied to the lesson's cards. */
    private int knownWords(Account a) {
        Map<String, Integer> best = new HashMap<>();
        for (Result r : a.results)
            if (r.module().equals("cards") && r.lessonId() != null) best.merge(r.lessonId(), r.score(), Math::max);
        int known = 0;
        for (Map.Entry<String, Integer> e : best.entrySet())
            known += module(e.getKey(), "cards", null).getElementsByTagName("item").getLength() * e.getValue() / 100;
        return known;
    }

    /** The module's element of the lesson's content; unknown ids (free practice sends "null") get the first. */
    private Element module(String lessonId, String module, String type) {
        Element content = children(course, "content").get(0);
        NodeList lessons = course.getElementsByTagName("lesson");
        for (int i = 0; i < lessons.getLength(); i++) {
            Element l = (Element) lessons.item(i);
            if (l.getAttribute("lessonid").equals(lessonId))
                for (Element c : children(course, "content"))
                    if (c.getAttribute("id").equals(l.getAttribute("content"))) content = c;
        }
        for (Element e : children(content, module))
            if (!e.hasAttribute("type") || e.getAttribute("type").equals(type)) return e;
        return null;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && ((Element) n).getTagName().equals(name)) list.add((Element) n);
        return list;
    }

    /** The element as XML text, without the whitespace between elements. */
    private static StringBuilder write(Element e, StringBuilder b) {
        b.append('<').append(e.getTagName());
        NamedNodeMap attributes = e.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++)
            b.append(' ').append(attributes.item(i).getNodeName()).append("=\"").append(esc(attributes.item(i).getNodeValue())).append('"');
        b.append('>');
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) write((Element) n, b);
            else if (n.getNodeType() == Node.TEXT_NODE && !n.getNodeValue().isBlank()) b.append(esc(n.getNodeValue()));
        return b.append("</").append(e.getTagName()).append('>');
    }

    private String mail(String to, String text) {
        mails.add(to + ": " + text);
        System.out.println("[lessonserver] mail to " + to + ": " + text);
        return "OK";
    }

    /** A 64×64 PNG in one colour of its own for each image the data names. */
    private byte[] png(String url) throws Exception {
        if (!pngs.containsKey(url)) {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB(images.indexOf(url) / (float) images.size(), 0.7f, 0.9f);
            for (int x = 0; x < 64; x++)
                for (int y = 0; y < 64; y++) image.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            pngs.put(url, out.toByteArray());
        }
        return pngs.get(url);
    }

    private static String data(String name, Object value) {
        return "<data name=\"" + name + "\">" + esc(String.valueOf(value)) + "</data>";
    }

    private static String xml(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return 0;
        }
    }

    private String hex(int length) {
        StringBuilder b = new StringBuilder();
        while (b.length() < length) b.append(Integer.toHexString(random.nextInt(16)));
        return b.toString();
    }
}
