// Stand-in for the app's server, which is not available: a small working replacement on the JDK's
// com.sun.net.httpserver. Its state lives in memory (server.Db). Each endpoint reads the params its
// caller in the app sends and answers the keys that caller reads, computed from that state.
// Routing is by the last path segment ("/chat/start.php" -> start.php); "/files/..." serves images.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

import server.Db.*;

public class ChatServer {

    // Rules of the app that the server decides
    public static final int NOTE_COST = 1;            // "쪽지 발송시만 1코인이 차감되며 이후 대화는 코인이 차감되지 않습니다."
    public static final int JOIN_POINT = 10;          // coins given on sign-up
    public static final int ATTEND_POINT = 5;         // coins for the once-a-day attendance check
    public static final int GIFT_MIN = 100;           // Chat2Ac refuses gifts under 100 (point_1000)
    public static final int GROUP_COST = 1;           // coins per member reached by a group message
    public static final int GROUP_MAX = 30;           // members reached by one group message at most
    public static final double GROUP_NEAR_KM = 10, GROUP_FAR_KM = 50;    // to_area A, A2
    public static final long GROUP_LOGIN_RECENT = 3600000L, GROUP_LOGIN_DAY = 86400000L; // to_area L, L2
    public static final int PAGE_SIZE = 20, MESS_PAGE_SIZE = 30;
    public static final int REJOIN_DAYS = 7;          // profile_check: no new sign-up this long after leaving
    public static final int CASH_MIN = 100;           // points needed for a cash request
    public static final int POINT_WON = 10;           // 1 point = 10 won (CashForm2Jumin multiplies by 10)
    public static final int THUMB = 200;
    public static final String AUTH_FAIL = "회원 인증 정보가 올바르지 않습니다. 앱을 다시 시작해 주세요.";
    public static final String CENTER_HELLO = "안녕하세요, 고객센터입니다. 문의하실 내용을 남겨 주세요.";
    public static final String NO_POINT = "보유 코인이 부족합니다.<br>코인을 충전하시겠습니까?";
    public static final Map<String, int[]> PRODUCTS = new LinkedHashMap<String, int[]>(); // code -> {point, won}
    public static final String[] BANKS = {"국민은행", "신한은행", "우리은행", "하나은행", "농협은행", "기업은행", "카카오뱅크", "케이뱅크", "우체국", "새마을금고"};
    static {
        System.setProperty("java.awt.headless", "true");
        PRODUCTS.put("c1", new int[]{60, 1800});
        PRODUCTS.put("c4", new int[]{150, 4500});
        PRODUCTS.put("c5", new int[]{300, 9000});
        PRODUCTS.put("c10", new int[]{600, 18000});
        PRODUCTS.put("c30", new int[]{1000, 30000});
        PRODUCTS.put("c100", new int[]{3000, 90000});
    }

    public final Db db = new Db();
    // start.php settings (defaults: success 1, no update, no refusal)
    public volatile int recentVersionCode = 0;
    public volatile String updateMode = "", openApp = "Y", storeUrl = "", todayTalk = "";
    public volatile String updateMess = "새로운 버전이 출시되었습니다.<br>업데이트 후 이용해 주세요.";
    public volatile String refuseMessage = null;
    public volatile String searchAble = "", viewGifticon = "N", chatAlarm = "";
    public volatile boolean photoAutoApprove = true;

    private HttpServer http;
    private ExecutorService pool;
    private final Map<String, Handler> routes = new HashMap<String, Handler>();
    private final Random random = new Random();

    interface Handler { Object handle(Req r) throws Exception; }

    static class Upload { String name = "", filename = "", type = ""; byte[] data; }

    static class Req {
        String base;
        final Map<String, String> p = new HashMap<String, String>();
        final List<Upload> files = new ArrayList<Upload>();
        String s(String k) { String v = p.get(k); return v == null ? "" : v; }
        int i(String k, int def) { try { return Integer.parseInt(s(k).trim()); } catch (Exception e) { return def; } }
    }

    // ------------------------------------------------------------------ plumbing

    public static ChatServer start(int port) {
        ChatServer s = new ChatServer();
        try {
            s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        s.pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "chat-server"); t.setDaemon(true); return t; });
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::serve);
        s.http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    public String base() { return "http://127.0.0.1:" + port(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        ChatServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8123);
        System.out.println(s.base());
        Thread.currentThread().join();
    }

    ChatServer() {
        Object[][] r = {
            {"start.php", (Handler) this::start}, {"profile_check.php", (Handler) this::profileCheck},
            {"profile_save_new.php", (Handler) this::profileSave}, {"profile_get.php", (Handler) this::profileGet},
            {"web_g5_one.php", (Handler) this::webG5One}, {"web_event.php", (Handler) this::webEvent},
            {"config_save.php", (Handler) this::configSave}, {"profile_out.php", (Handler) this::profileOut},
            {"fcm_id_save.php", (Handler) this::fcmIdSave}, {"install_save.php", (Handler) this::installSave},
            {"talk_clist.php", (Handler) this::talkClist}, {"talk_notice2.php", (Handler) q -> notice(q, "talk")},
            {"user_notice2.php", (Handler) q -> notice(q, "user")}, {"bang_notice2.php", (Handler) q -> notice(q, "bang")},
            {"bill_notice.php", (Handler) q -> notice(q, "bill")}, {"ad_banner.php", (Handler) this::adBanner},
            {"gps_update.php", (Handler) this::gpsUpdate}, {"talk_3send.php", (Handler) q -> send3(q, false)},
            {"consul_3send.php", (Handler) q -> send3(q, true)}, {"talk_delete2.php", (Handler) this::talkDelete},
            {"talk_get.php", (Handler) this::talkGet}, {"talk_write.php", (Handler) this::talkWrite},
            {"consul_get.php", (Handler) this::consulGet}, {"consul_write.php", (Handler) this::consulWrite},
            {"photo_list.php", (Handler) this::photoList}, {"photo_write.php", (Handler) this::photoWrite},
            {"photo_delete.php", (Handler) this::photoDelete}, {"user_list.php", (Handler) this::userList},
            {"user_search.php", (Handler) this::userSearch}, {"bang_list.php", (Handler) this::bangList},
            {"bang_delete.php", (Handler) this::bangDelete}, {"bang_delete_all.php", (Handler) this::bangDeleteAll},
            {"bang_read_all.php", (Handler) this::bangReadAll}, {"bang_2message_page.php", (Handler) this::bangPage},
            {"bang_message_2notread.php", (Handler) this::bangNotRead}, {"mess_3send.php", (Handler) this::messSend},
            {"gift_3send.php", (Handler) this::giftSend}, {"bang_coin.php", (Handler) this::bangCoin},
            {"bang_coin_ok.php", (Handler) this::bangCoinOk}, {"bang_friend.php", (Handler) this::bangFriend},
            {"bang_block.php", (Handler) this::bangBlock}, {"chat_group.php", (Handler) this::chatGroup},
            {"attend_check.php", (Handler) this::attendCheck}, {"friend_list.php", (Handler) q -> relList(q, true)},
            {"block_list.php", (Handler) q -> relList(q, false)}, {"friend_ex.php", (Handler) this::friendEx},
            {"block_ex.php", (Handler) this::blockEx}, {"block_reset.php", (Handler) this::blockReset},
            {"customer_center.php", (Handler) this::customerCenter}, {"point_list.php", (Handler) this::pointList},
            {"payment_google_pre.php", (Handler) this::payPre}, {"payment_google_new.php", (Handler) this::payNew},
            {"cash_intro.php", (Handler) this::cashIntro}, {"cash_korea_info.php", (Handler) this::cashInfo},
            {"cash_form_korea.php", (Handler) this::cashForm}, {"cash_korea_delete.php", (Handler) this::cashDelete},
            {"cash_form_korea_sms.php", (Handler) this::cashSms}, {"cash_form_korea_auth.php", (Handler) this::cashAuth},
        };
        for (Object[] e : r) routes.put((String) e[0], (Handler) e[1]);
        db.files.put("woman5.png", png(0xF4A6C0));
        db.files.put("man5.png", png(0x7FB2E5));
        db.files.put("who.png", png(0x9E9E9E));
        db.files.put("profile_no2.png", png(0xDDDDDD));
        db.files.put("gift/gift1.png", png(0xF2C94C));
        db.files.put("gift/gift2.png", png(0xF2994A));
        db.files.put("gift/gift3.png", png(0xEB5757));
    }

    private void serve(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                byte[] f;
                synchronized (db) { f = db.files.get(path.substring(7)); }
                if (f == null) send(ex, 404, "text/plain; charset=utf-8", "Not Found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", f);
                return;
            }
            Handler h = routes.get(path.substring(path.lastIndexOf('/') + 1));
            if (h == null) {
                send(ex, 404, "text/plain; charset=utf-8", "Not Found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Req r = read(ex);
            Object out;
            synchronized (db) { out = h.handle(r); }
            if (out instanceof String) send(ex, 200, "text/html; charset=utf-8", ((String) out).getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            try { send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8)); } catch (IOException ignored) { }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    private Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        String host = ex.getRequestHeaders().getFirst("Host");
        r.base = "http://" + (host != null ? host : "127.0.0.1:" + port());
        form(r.p, ex.getRequestURI().getRawQuery());
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) bos.write(buf, 0, n);
        byte[] body = bos.toByteArray();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) multipart(r, body, type);
        else form(r.p, new String(body, StandardCharsets.UTF_8));
        return r;
    }

    private static void form(Map<String, String> p, String s) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i <= 0) continue;
            p.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
        }
    }

    private static String dec(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    /** multipart/form-data as httpmime's MultipartEntity writes it: string parts and file parts. */
    private static void multipart(Req r, byte[] body, String type) {
        String b = null;
        for (String t : type.split(";")) {
            t = t.trim();
            if (t.startsWith("boundary=")) b = t.substring(9).replace("\"", "");
        }
        if (b == null) return;
        byte[] delim = ("--" + b).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int hEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (hEnd < 0 || hEnd > next) break;
            String headers = new String(body, start, hEnd - start, StandardCharsets.UTF_8);
            int dEnd = next - 2; // CRLF before the delimiter
            byte[] data = new byte[Math.max(0, dEnd - (hEnd + 4))];
            System.arraycopy(body, hEnd + 4, data, 0, data.length);
            Upload u = new Upload();
            for (String line : headers.split("\r\n")) {
                String low = line.toLowerCase();
                if (low.startsWith("content-disposition:")) {
                    u.name = attr(line, "name");
                    u.filename = attr(line, "filename");
                } else if (low.startsWith("content-type:")) u.type = line.substring(13).trim();
            }
            if (u.filename != null) { u.data = data; r.files.add(u); }
            else r.p.put(u.name, new String(data, StandardCharsets.UTF_8));
            pos = next;
        }
    }

    private static String attr(String line, String key) {
        int i = line.indexOf(" " + key + "=\"");
        if (i < 0) i = line.indexOf(";" + key + "=\"");
        if (i < 0) return null;
        int s = i + key.length() + 3;
        return line.substring(s, line.indexOf('"', s));
    }

    private static int indexOf(byte[] a, byte[] x, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - x.length; i++) {
            for (int j = 0; j < x.length; j++) if (a[i + j] != x[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------ helpers

    static JsonObject j(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            Object v = kv[i + 1];
            String k = (String) kv[i];
            if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(k, (Number) v);
            else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
            else o.addProperty(k, v == null ? "" : v.toString());
        }
        return o;
    }

    static JsonObject res(int success, String message) { return j("success", success, "message", message); }

    static long now() { return System.currentTimeMillis(); }

    static String date(long t, String f) { return new SimpleDateFormat(f).format(new Date(t)); }

    static String ago(long t) {
        long m = (now() - t) / 60000;
        if (m < 1) return "방금 전";
        if (m < 60) return m + "분 전";
        if (m < 1440) return (m / 60) + "시간 전";
        if (m < 43200) return (m / 1440) + "일 전";
        return date(t, "yyyy-MM-dd");
    }

    static int num(String s, int def) { try { return Integer.parseInt(s.replaceAll("[^0-9-]", "")); } catch (Exception e) { return def; } }

    static byte[] png(int rgb) {
        BufferedImage im = new BufferedImage(THUMB, THUMB, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < THUMB; x++) for (int y = 0; y < THUMB; y++) im.setRGB(x, y, rgb);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try { ImageIO.write(im, "png", b); } catch (IOException e) { throw new UncheckedIOException(e); }
        return b.toByteArray();
    }

    static byte[] thumb(byte[] data) {
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
            if (src == null) return data;
            int h = Math.max(1, src.getHeight() * THUMB / src.getWidth());
            BufferedImage t = new BufferedImage(THUMB, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = t.createGraphics();
            g.drawImage(src, 0, 0, THUMB, h, null);
            g.dispose();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ImageIO.write(t, "jpg", b);
            return b.toByteArray();
        } catch (Exception e) {
            return data;
        }
    }

    /** Stores an upload as dir/name and dir/thum_name under /files/. */
    void store(String dir, String name, byte[] data) {
        db.files.put(dir + "/" + name, data);
        db.files.put(dir + "/thum_" + name, thumb(data));
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<title>" + title + "</title><style>body{font-family:sans-serif;margin:16px;color:#333}h3{color:#d03958}</style></head>"
                + "<body><h3>" + title + "</h3>" + body + "</body></html>";
    }

    /** The member named by params[snoKey] whose user_uuid (member or device uuid) matches, or null. */
    Member auth(Req r, String snoKey) {
        Member m = db.member(r.s(snoKey));
        if (m == null || m.out) return null;
        String u = r.s("user_uuid");
        if (u.isEmpty() || !(u.equals(m.uuid) || u.equals(m.device))) return null;
        m.seen = now();
        return m;
    }

    Photo okPhoto(int sno) {
        Photo p = db.photos.get(sno);
        return p != null && p.ok.equals("Y") ? p : null;
    }

    /** The sno of an approved photo of the member, given as a String id, or 0. */
    int myPhoto(Member m, String id) {
        Photo p = okPhoto(num(id, 0));
        return p != null && p.user == m.sno ? p.sno : 0;
    }

    String photoUrl(Req r, int sno, boolean thum) {
        Photo p = okPhoto(sno);
        return p == null ? "" : r.base + "/files/photo/" + p.user + "/" + (thum ? "thum_" : "") + p.name;
    }

    static Double km(Member a, Member b) {
        if (a == null || b == null || a.lat == null || b.lat == null) return null;
        double dLat = Math.toRadians(b.lat - a.lat), dLng = Math.toRadians(b.lng - a.lng);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    static String dist(Member a, Member b) {
        Double d = km(a, b);
        return d == null ? "?" : String.format("%.1f", d);
    }

    JsonObject memberJson(Member m) {
        return j("user_sno", String.valueOf(m.sno), "user_uuid", m.uuid, "user_name", m.name, "user_age", m.age,
                "user_sex", m.sex, "user_subject", m.subject, "user_push", m.push, "user_bell", m.bell, "user_vib", m.vib,
                "user_video", m.video, "user_asset_view", m.assetView, "user_point", m.point, "user_auth", m.auth);
    }

    JsonObject userRow(Req r, Member me, Member m) {
        return j("user_distance", dist(me, m), "user_sno", String.valueOf(m.sno), "user_name", m.name, "user_sex", m.sex,
                "user_age", m.age, "user_thum", photoUrl(r, m.photo, true), "user_image", photoUrl(r, m.photo, false),
                "user_udate", ago(m.seen), "user_subject", m.subject, "user_auth", m.auth, "user_mind", m.mind,
                "user_action", m.mind, "user_asset", m.asset);
    }

    /** Members another member may see in lists: with a profile, not left, not blocked either way. */
    List<Member> visible(Member me) {
        List<Member> l = new ArrayList<Member>();
        for (Member m : db.members.values())
            if (!m.out && !m.name.isEmpty() && m.sno >= Db.FIRST_MEMBER_SNO && m.sno != me.sno
                    && !me.blocks.contains(m.sno) && !m.blocks.contains(me.sno)) l.add(m);
        return l;
    }

    static <T> List<T> cut(List<T> all, int page) { return cut(all, page, PAGE_SIZE); }

    static <T> List<T> cut(List<T> all, int page, int size) {
        int from = Math.max(0, (page - 1) * size);
        return from >= all.size() ? new ArrayList<T>() : all.subList(from, Math.min(all.size(), from + size));
    }

    static int end(List<?> all, int page, int size) { return page * size >= all.size() ? 1 : 0; }

    void update(JsonObject o) {
        o.addProperty("recent_version_code", recentVersionCode);
        o.addProperty("openApp", openApp);
        o.addProperty("storeUrl", storeUrl);
        o.addProperty("updateMess", updateMess);
        o.addProperty("updateMode", updateMode);
    }

    // ------------------------------------------------------------------ start, sign-up, profile, settings

    Object start(Req r) {
        Member m = db.member(r.s("user_sno"));
        if (m == null || m.out || m.sno < Db.FIRST_MEMBER_SNO) m = db.newMember(r.s("android_id"));
        if (!r.s("android_id").isEmpty()) m.device = r.s("android_id");
        if (!r.s("gcm_id").isEmpty()) m.gcm = r.s("gcm_id");
        m.model = r.s("user_model");
        m.ver = r.s("user_ver");
        m.seen = now();
        String b = r.base;
        JsonArray ev = new JsonArray();
        for (Event e : db.events) ev.add(j("sno", e.sno));
        JsonObject o = res(refuseMessage != null ? 0 : 1, refuseMessage != null ? refuseMessage : "");
        update(o);
        o.addProperty("today_talk", todayTalk);
        o.add("server", j("app1", b, "app2", b, "app3", b, "image", b, "chat", b));
        o.add("user", memberJson(m));
        o.add("event", ev);
        return o;
    }

    Object profileCheck(Req r) {
        String dev = r.s("user_uuid");
        if (db.bannedDevices.contains(dev)) return res(2, "이용이 제한된 기기입니다. 고객센터로 문의해 주세요.");
        Long left = db.leftDevices.get(dev);
        if (left != null && now() - left < REJOIN_DAYS * 86400000L)
            return res(3, "탈퇴 후 " + REJOIN_DAYS + "일 이내에는 다시 가입하실 수 없습니다.");
        return res(1, "");
    }

    Object profileSave(Req r) {
        Member m = auth(r, "user_sno");
        if (m == null) return res(0, AUTH_FAIL);
        String name = r.s("user_name").trim(), subject = r.s("user_subject").trim(), sex = r.s("user_sex");
        int age = r.i("user_age", 0);
        if (name.length() < 2 || name.length() > 15) return res(0, "닉네임은 2~15자로 입력해 주세요.");
        if (!sex.equals("M") && !sex.equals("F")) return res(0, "성별을 선택해 주세요.");
        if (age < 17 || age > 70) return res(0, "나이를 선택해 주세요.");
        if (subject.length() < 2 || subject.length() > 36) return res(0, "대화 주제를 2~36자로 입력해 주세요.");
        for (Member o : db.members.values())
            if (o != m && !o.out && o.name.equals(name)) return res(0, "이미 사용중인 닉네임입니다.");
        boolean join = m.name.isEmpty();
        if (join || m.sex.isEmpty()) m.sex = sex;
        m.name = name;
        m.subject = subject;
        m.age = String.valueOf(age);
        m.photo = myPhoto(m, r.s("talk_image"));
        if (join && JOIN_POINT > 0) db.addPoint(m, JOIN_POINT, "회원가입 축하 코인", 0);
        JsonObject o = res(1, join ? "" : "프로필이 저장되었습니다.");
        o.add("user", memberJson(m));
        return o;
    }

    Object profileGet(Req r) {
        Member m = auth(r, "user_sno");
        if (m == null) return j("success", 0, "message", AUTH_FAIL, "attend", "N");
        boolean attend = r.s("check_attend").equals("Y") && !m.name.isEmpty() && !m.attended.contains(date(now(), "yyyy-MM-dd"));
        return j("success", 1, "attend", attend ? "Y" : "N", "view_gifticon", viewGifticon,
                "user", j("user_sno", String.valueOf(m.sno), "user_name", m.name, "user_sex", m.sex, "user_age", m.age,
                        "user_subject", m.subject, "user_only", okPhoto(m.photo) == null ? "" : String.valueOf(m.photo),
                        "user_thum", photoUrl(r, m.photo, true), "user_image", photoUrl(r, m.photo, false)));
    }

    Object attendCheck(Req r) {
        Member m = auth(r, "user_sno");
        if (m == null) return res(0, AUTH_FAIL);
        String today = date(now(), "yyyy-MM-dd");
        if (m.attended.contains(today)) return res(0, "오늘은 이미 출석체크를 하셨습니다.");
        m.attended.add(today);
        db.addPoint(m, ATTEND_POINT, "출석체크", 0);
        return j("success", 1, "message", "출석체크 완료!<br><b>" + ATTEND_POINT + "코인</b>이 적립되었습니다.", "user_point", m.point);
    }

    Object configSave(Req r) {
        Member m = auth(r, "user_sno");
        if (m == null) return res(0, AUTH_FAIL);
        String[] v = {r.s("user_push"), r.s("user_bell"), r.s("user_vib"), r.s("user_video"), r.s("user_asset_view")};
        if (v[0].matches("[YN]")) m.push = v[0];
        if (v[1].matches("[YN]")) m.bell = v[1];
        if (v[2].matches("[YN]")) m.vib = v[2];
        if (v[3].matches("[YN]")) m.video = v[3];
        if (v[4].matches("[YN]")) m.assetView = v[4];
        return j("success", 1, "user", j("user_push", m.push, "user_bell", m.bell, "user_vib", m.vib,
                "user_video", m.video, "user_asset_view", m.assetView));
    }

    Object profileOut(Req r) {
        Member m = auth(r, "user_sno");
        if (m == null) return res(0, AUTH_FAIL);
        m.out = true;
        if (!m.device.isEmpty()) db.leftDevices.put(m.device, now());
        db.talks.values().removeIf(t -> t.user == m.sno);
        for (Room room : db.rooms.values())
            if (room.has(m.sno)) { room.status = "N"; room.hidden.add(m.sno); }
        return res(1, "회원 탈퇴가 완료되었습니다.\n그동안 이용해 주셔서 감사합니다.");
    }

    Object fcmIdSave(Req r) {
        String dev = r.s("user_uuid"), id = r.s("fcm_id");
        if (dev.isEmpty() || id.isEmpty()) return res(0, "");
        db.fcmIds.put(dev, id);
        for (Member m : db.members.values()) if (m.device.equals(dev)) m.gcm = id;
        return res(1, "");
    }

    Object installSave(Req r) {
        Member m = auth(r, "user_sno");
        if (m == null) return res(0, AUTH_FAIL);
        m.refer = r.s("refer");
        return res(1, "");
    }

    Object webG5One(Req r) {
        if (r.s("wr_id").isEmpty()) { // Notice2Web without wr_id: the board's list, newest first
            String list = "";
            for (Map.Entry<String, Board> e : db.boards.entrySet())
                if (e.getKey().startsWith(r.s("bo_table") + "/"))
                    list = "<li><a href=\"web_g5_one.php?bo_table=" + e.getKey().replace("/", "&wr_id=") + "\">" + e.getValue().subject + "</a></li>" + list;
            return page("공지사항", list.isEmpty() ? "<p>게시물이 없습니다.</p>" : "<ul>" + list + "</ul>");
        }
        Board b = db.boards.get(r.s("bo_table") + "/" + r.s("wr_id"));
        return b == null ? page("안내", "<p>게시물이 없습니다.</p>") : page(b.subject, b.content);
    }

    Object webEvent(Req r) {
        String close = "<p><button onclick=\"window.android.callAndroid('FINISH')\">닫기</button></p>";
        for (Event e : db.events) if (e.sno.equals(r.s("sno"))) return page(e.title, e.content + close);
        return page("이벤트", "<p>종료되었거나 없는 이벤트입니다.</p>" + close);
    }

    Object notice(Req r, String key) {
        Notice n = db.notices.get(key);
        boolean view = n != null && (n.sex.isEmpty() || n.sex.equals(r.s("user_sex")));
        return j("success", 1, "message", view ? n.message : "", "backColor", view ? n.backColor : "#FFFFFF",
                "linkUrl", view ? n.linkUrl : "", "viewOk", view, "title", view ? n.title : "");
    }

    Object adBanner(Req r) {
        Ad a = db.ads.get(r.s("ad_page"));
        return a == null ? j("ad_image", "", "ad_url", "", "ad_backcolor", "#FFFFFF")
                : j("ad_image", a.image, "ad_url", a.url, "ad_backcolor", a.backColor);
    }

    Object gpsUpdate(Req r) {
        Member m = auth(r, "user_sno");
        if (m == null) return res(0, AUTH_FAIL);
        try {
            double lat = Double.parseDouble(r.s("user_lat")), lng = Double.parseDouble(r.s("user_lng"));
            if (lat == 0 && lng == 0) { m.lat = null; m.lng = null; }
            else { m.lat = lat; m.lng = lng; }
        } catch (NumberFormatException e) {
            return res(0, "위치 정보가 올바르지 않습니다.");
        }
        return res(1, "");
    }

    // ------------------------------------------------------------------ talks

    List<Integer> talkPhotos(Talk t) {
        List<Integer> l = new ArrayList<Integer>();
        for (int p : t.photos) if (okPhoto(p) != null) l.add(p);
        return l;
    }

    JsonObject talkRow(Req r, Member me, Talk t, Member a) {
        List<Integer> ph = talkPhotos(t);
        JsonObject o = j("talk_sno", String.valueOf(t.sno), "talk_memo", t.memo, "talk_udate", ago(t.udate));
        for (int i = 0; i < 5; i++) {
            String n = i == 0 ? "" : String.valueOf(i + 1);
            o.addProperty("talk_image" + n, i < ph.size() ? photoUrl(r, ph.get(i), false) : "");
            o.addProperty("talk_thum" + n, i < ph.size() ? photoUrl(r, ph.get(i), true) : "");
        }
        JsonObject u = userRow(r, me, a);
        o.addProperty("talk_distance", dist(me, a));
        o.addProperty("talk_coin", t.coinTalk ? String.valueOf(t.coin) : "0");
        for (String k : new String[]{"user_sno", "user_name", "user_sex", "user_age", "user_image", "user_thum", "user_auth", "user_mind", "user_asset"})
            o.add(k, u.get(k));
        o.addProperty("user_admin", a.sno < Db.FIRST_MEMBER_SNO ? "Y" : "N");
        for (String k : new String[]{"ad_img", "ad_title", "ad_memo", "ad_url"}) o.addProperty(k, "");
        return o;
    }

    /** An ad row: every talk field empty, as Fragment2AllList's ad check expects. */
    JsonObject adRow(ListAd ad) {
        JsonObject o = j("ad_img", ad.image, "ad_title", ad.title, "ad_memo", ad.memo, "ad_url", ad.url);
        for (String k : new String[]{"talk_sno", "talk_memo", "talk_udate", "talk_distance", "talk_coin", "user_sno", "user_name", "user_sex",
                "user_age", "user_image", "user_thum", "user_auth", "user_mind", "user_asset", "user_admin"}) o.addProperty(k, "");
        for (String n : new String[]{"", "2", "3", "4", "5"}) { o.addProperty("talk_image" + n, ""); o.addProperty("talk_thum" + n, ""); }
        return o;
    }

    Object talkClist(Req r) {
        Member me = auth(r, "user_sno");
        JsonObject o;
        if (me == null) {
            o = j("success", 4, "message", AUTH_FAIL, "pageEnd", 1, "data_list", new JsonArray(), "first_value", "");
            update(o);
            o.addProperty("search_able", searchAble);
            return o;
        }
        int page = r.i("page", 1);
        long first = now();
        try { if (page > 1) first = Long.parseLong(r.s("first_value").trim()); } catch (NumberFormatException ignored) { }
        String distance = r.s("distance"), pop = r.s("userpop"), kw = r.s("keyword").trim();
        boolean photoOnly = r.s("photo_only").equals("Y");
        List<Talk> l = new ArrayList<Talk>();
        for (Talk t : db.talks.values()) {
            Member a = db.members.get(t.user);
            if (a == null || a.out || a.name.isEmpty() || t.udate > first) continue;
            if (me.blocks.contains(a.sno) || a.blocks.contains(me.sno)) continue;
            if (distance.equals("me")) { if (a != me) continue; }
            else if (!distance.isEmpty()) {
                Double d = km(me, a);
                if (a != me && (d == null || d > num(distance, 0))) continue;
            }
            if ((pop.equals("M") || pop.equals("F")) && !a.sex.equals(pop)) continue;
            if (!kw.isEmpty() && !t.memo.contains(kw) && !a.name.contains(kw)) continue;
            if (photoOnly && talkPhotos(t).isEmpty()) continue;
            l.add(t);
        }
        Comparator<Talk> byDate = (x, y) -> Long.compare(y.udate, x.udate);
        if (pop.equals("pop")) l.sort(Comparator.comparing((Talk t) -> -db.members.get(t.user).popular).thenComparing(byDate));
        else if (!distance.isEmpty() && !distance.equals("me")) // distance tabs: nearest first
            l.sort(Comparator.comparingDouble((Talk t) -> { Double d = km(me, db.members.get(t.user)); return d == null ? 0 : d; }).thenComparing(byDate));
        else l.sort(byDate);
        List<Object> rows = new ArrayList<Object>(l);
        List<ListAd> ads = new ArrayList<ListAd>(db.listAds);
        ads.sort(Comparator.comparingInt((ListAd a) -> a.pos));
        for (ListAd a : ads) if (!photoOnly && a.pos <= rows.size()) rows.add(a.pos, a); // the photo grid shows no ads
        JsonArray data = new JsonArray();
        for (Object t : cut(rows, page)) data.add(t instanceof Talk ? talkRow(r, me, (Talk) t, db.members.get(((Talk) t).user)) : adRow((ListAd) t));
        o = j("success", 1, "message", "", "pageEnd", end(rows, page, PAGE_SIZE), "data_list", data, "first_value", String.valueOf(first));
        update(o);
        o.addProperty("search_able", searchAble);
        return o;
    }

    Object send3(Req r, boolean coin) {
        Member me = auth(r, "from_user_sno");
        JsonObject o = j("success", 0, "message", AUTH_FAIL, "save_ment", "", "user_point", 0);
        if (me == null) return o;
        o.addProperty("user_point", me.point);
        Member to = db.member(r.s("to_user_sno"));
        String text = r.s("to_message").trim();
        String err = to == null || to.out ? "존재하지 않는 회원입니다."
                : to.sno == me.sno ? "본인에게는 쪽지를 발송할 수 없습니다."
                : text.isEmpty() ? "메시지를 입력해 주세요."
                : text.length() > 200 ? "메시지는 200자까지 보낼 수 있습니다."
                : to.blocks.contains(me.sno) ? "상대 회원이 쪽지 수신을 거부하였습니다." : null;
        if (err != null) { o.addProperty("message", err); return o; }
        if (me.point < NOTE_COST) {
            o.addProperty("success", 2);
            o.addProperty("message", NO_POINT);
            return o;
        }
        db.addPoint(me, -NOTE_COST, "쪽지 발송", to.sno);
        Room room = db.findOrMakeRoom(me.sno, to.sno);
        if (coin) {
            Talk ct = db.talkOf(to.sno, true);
            int c = ct != null ? ct.coin : num(r.s("to_coin"), 0);
            if (c > 0) { room.ispay = c; room.payer = me.sno; room.payee = to.sno; }
        }
        db.addMessage(room, me.sno, "N", text, "");
        to.popular++;
        return j("success", 1, "message", coin ? "코인채팅을 신청했습니다." : "쪽지를 발송했습니다.", "save_ment", text, "user_point", me.point);
    }

    Object talkDelete(Req r) {
        Member me = auth(r, "user_sno");
        if (me == null) return res(0, AUTH_FAIL);
        Talk t = db.talks.get(num(r.s("talk_sno"), 0));
        if (t == null || t.user != me.sno) return res(0, "삭제할 수 없는 글입니다.");
        db.talks.remove(t.sno);
        return res(1, "");
    }

    Object talkGet(Req r) {
        Member me = auth(r, "user_sno");
        if (me == null) return res(0, AUTH_FAIL);
        Talk t = db.talkOf(me.sno, false);
        if (t == null) return res(0, "");
        JsonObject o = res(1, "");
        o.add("talk", j("talk_memo", t.memo, "talk_only", okPhoto(t.photos[0]) == null ? "" : String.valueOf(t.photos[0]),
                "talk_thum", photoUrl(r, t.photos[0], true), "consul", t.consul));
        return o;
    }

    Talk writeTalk(Member me, boolean coinTalk) {
        Talk t = db.talkOf(me.sno, coinTalk);
        if (t == null) {
            t = new Talk();
            t.sno = db.next(); t.user = me.sno; t.coinTalk = coinTalk; t.wdate = now();
            db.talks.put(t.sno, t);
        }
        t.udate = now();
        return t;
    }

    Object talkWrite(Req r) {
        Member me = auth(r, "user_sno");
        if (me == null) return res(0, AUTH_FAIL);
        String c = r.s("content").trim();
        if (c.length() < 2 || c.length() > 150) return res(0, "내용은 2~150자로 입력해 주세요.");
        Talk t = writeTalk(me, false);
        t.memo = c;
        t.consul = r.s("consul").equals("Y") ? "Y" : "N";
        t.photos[0] = myPhoto(me, r.s("talk_image"));
        return res(1, "토크가 등록되었습니다.");
    }

    Object consulGet(Req r) {
        Member me = auth(r, "user_sno");
        if (me == null) return res(0, AUTH_FAIL);
        Talk t = db.talkOf(me.sno, true);
        if (t == null) return res(0, "");
        JsonObject talk = j("talk_memo", t.memo, "talk_coin", String.valueOf(t.coin));
        for (int i = 0; i < 5; i++) {
            String n = i == 0 ? "" : String.valueOf(i + 1);
            talk.addProperty("talk_only" + n, okPhoto(t.photos[i]) == null ? "" : String.valueOf(t.photos[i]));
            talk.addProperty("talk_thum" + n, photoUrl(r, t.photos[i], true));
        }
        JsonObject o = res(1, "");
        o.add("talk", talk);
        return o;
    }

    Object consulWrite(Req r) {
        Member me = auth(r, "user_sno");
        if (me == null) return res(0, AUTH_FAIL);
        String c = r.s("content").trim();
        int coin = r.i("talk_coin", 0);
        if (c.length() < 2 || c.length() > 150) return res(0, "내용은 2~150자로 입력해 주세요.");
        if (coin < 1 || coin > 100) return res(0, "코인은 1~100 사이로 선택해 주세요.");
        Talk t = writeTalk(me, true);
        t.memo = c;
        t.coin = coin;
        for (int i = 0; i < 5; i++) t.photos[i] = myPhoto(me, r.s("talk_image" + (i == 0 ? "" : String.valueOf(i + 1))));
        return res(1, "코인 채팅글이 등록 되었습니다.");
    }

    // ------------------------------------------------------------------ photos

    Object photoList(Req r) {
        Member me = auth(r, "user_sno");
        JsonArray data = new JsonArray();
        if (me == null) return j("success", 0, "message", AUTH_FAIL, "data_list", data);
        List<Photo> l = new ArrayList<Photo>();
        for (Photo p : db.photos.values()) if (p.user == me.sno) l.add(0, p);
        for (Photo p : l) {
            String dir = r.base + "/files/photo/" + p.user + "/";
            data.add(j("p_sno", String.valueOf(p.sno), "p_ok", p.ok,
                    "p_view", p.ok.equals("Y") ? "승인" : p.ok.equals("R") ? "반려" : "심사중",
                    "p_thum", dir + "thum_" + p.name, "p_image", dir + p.name,
                    "p_wdate", date(p.wdate, "yyyy-MM-dd HH:mm"), "p_only", String.valueOf(p.sno)));
        }
        return j("success", 1, "data_list", data);
    }

    Object photoWrite(Req r) {
        Member me = auth(r, "user_sno");
        if (me == null) return res(0, AUTH_FAIL);
        int n = 0;
        for (Upload u : r.files) {
            if (u.data.length == 0) continue;
            Photo p = new Photo();
            p.sno = db.next(); p.user = me.sno; p.name = "p" + p.sno + ".jpg"; p.wdate = now();
            p.ok = photoAutoApprove ? "Y" : "N";
            store("photo/" + me.sno, p.name, u.data);
            db.photos.put(p.sno, p);
            n++;
        }
        if (n == 0) return res(0, "사진 파일이 없습니다.");
        return res(1, photoAutoApprove ? "사진이 등록되었습니다." : "사진이 등록되었습니다. 심사 후 사용하실 수 있습니다.");
    }

    Object photoDelete(Req r) {
        Member me = auth(r, "user_sno");
        if (me == null) return res(0, AUTH_FAIL);
        Photo p = db.photos.get(num(r.s("p_sno"), 0));
        if (p == null || p.user != me.sno) return res(0, "삭제할 수 없는 사진입니다.");
        db.photos.remove(p.sno);
        db.files.remove("photo/" + p.user + "/" + p.name);
        db.files.remove("photo/" + p.user + "/thum_" + p.name);
        if (me.photo == p.sno) me.photo = 0;
        return res(1, "사진을 삭제했습니다.");
    }

    // ------------------------------------------------------------------ users

    Object userList(Req r) {
        Member me = auth(r, "user_sno");
        if (me == null) return j("success", 4, "message", AUTH_FAIL, "pageEnd", 1, "user_list", new JsonArray());
        String mode = r.s("view_mode"), kw = r.s("keyword").trim(), order = r.s("view_order").toLowerCase();
        boolean photoOnly = r.s("photo_only").equals("Y");
        List<Member> l = new ArrayList<Member>();
        for (Member m : visible(me)) {
            if (!mode.isEmpty() && !m.sex.equals(mode)) continue;
            if (!kw.isEmpty() && !m.name.contains(kw) && !m.subject.contains(kw)) continue;
            if (photoOnly && okPhoto(m.photo) == null) continue;
            l.add(m);
        }
        l.sort((a, b) -> Long.compare(b.seen, a.seen));
        if (order.contains("거리") || order.contains("dist")) l.sort(Comparator.comparing((Member m) -> {
            Double d = km(me, m);
            return d == null ? Double.MAX_VALUE : d;
        }));
        int page = r.i("page", 1);
        JsonArray data = new JsonArray();
        for (Member m : cut(l, page)) data.add(userRow(r, me, m));
        // The callers show their "no result" panel only when user_list is missing, not when it is empty.
        JsonObject o = j("success", 1, "message", "", "pageEnd", end(l, page, PAGE_SIZE), "user_list", data);
        if (l.isEmpty()) o.remove("user_list");
        return o;
    }

    Object userSearch(Req r) {
        Member me = auth(r, "user_sno");
        if (me == null) return j("success", 0, "message", AUTH_FAIL, "pageEnd", 1, "user_list", new JsonArray());
        String mode = r.s("view_mode");
        if (mode.isEmpty() && !me.sex.isEmpty()) mode = me.sex.equals("M") ? "F" : "M";
        List<Member> l = new ArrayList<Member>();
        for (Member m : visible(me)) if (mode.isEmpty() || m.sex.equals(mode)) l.add(m);
        l.sort((a, b) -> Long.compare(b.seen, a.seen));
        int page = r.i("page", 1);
        JsonArray data = new JsonArray();
        for (Member m : cut(l, page)) data.add(userRow(r, me, m));
        JsonObject o = j("success", 1, "pageEnd", end(l, page, PAGE_SIZE), "user_list", data);
        if (l.isEmpty()) o.remove("user_list");   // as user_list.php: missing means no result
        return o;
    }

    Object relList(Req r, boolean friends) {
        Member me = auth(r, "user_sno");
        if (me == null) return j("success", 0, "message", AUTH_FAIL, "pageEnd", 1, "user_list", new JsonArray());
        List<Member> l = new ArrayList<Member>();
        for (int s : friends ? me.friends : me.blocks) {
            Member m = db.members.get(s);
            if (m != null && !m.out) l.add(0, m);
        }
        int page = r.i("page", 1);
        JsonArray data = new JsonArray();
        for (Member m : cut(l, page)) data.add(userRow(r, me, m));
        return j("success", 1, "pageEnd", end(l, page, PAGE_SIZE), "user_list", data);
    }

    Object friendEx(Req r) {
        Member me = auth(r, "user_sno");
        if (me == null) return res(0, AUTH_FAIL);
        if (!me.friends.remove(num(r.s("bl_user_sno"), 0))) return res(0, "친구로 등록된 회원이 아닙니다.");
        return res(1, "친구에서 삭제했습니다.");
    }

    Object blockEx(Req r) {
        Member me = auth(r, "user_sno");
        if (me == null) return res(0, AUTH_FAIL);
        if (!me.blocks.remove(num(r.s("bl_user_sno"), 0))) return res(0, "차단한 회원이 아닙니다.");
        return res(1, "차단을 해제했습니다.");
    }

    Object blockReset(Req r) {
        Member me = auth(r, "user_sno");
        if (me == null) return res(0, AUTH_FAIL);
        me.blocks.clear();
        return res(1, "차단 목록을 초기화했습니다.");
    }

    // ------------------------------------------------------------------ chat rooms

    /** The room named by bangSno, or else the room with otherSno ("" = the customer center). */
    Room roomFor(Member me, String bangSno, String otherSno, boolean make) {
        if (!bangSno.trim().isEmpty()) {
            Room x = db.rooms.get(num(bangSno, 0));
            return x != null && x.has(me.sno) ? x : null;
        }
        Member o = otherSno.isEmpty() ? db.members.get(Db.OPERATOR_SNO) : db.member(otherSno);
        if (o == null || o.sno == me.sno) return null;
        return make && !o.out ? db.findOrMakeRoom(me.sno, o.sno) : db.findRoom(me.sno, o.sno);
    }

    JsonObject messRow(Req r, Member me, Message m) {
        Member s = db.members.get(m.from);
        return j("mess_sno", String.valueOf(m.sno), "mess_isme", m.from == me.sno, "mess_mess", m.text, "mess_gubun", m.gubun,
                "mess_wdate", date(m.wdate, "yyyy-MM-dd HH:mm:ss"), "user_thum", photoUrl(r, s.photo, true),
                "user_image", photoUrl(r, s.photo, false), "user_name", s.name, "user_sex", s.sex,
                "user_sno", String.valueOf(s.sno), "mess_add1", m.add1, "mess_add2", m.add2, "mess_add3", m.add3, "user_auth", s.auth);
    }

    static String memo(Room room) {
        if (room.status.equals("N")) return "<font color='#999999'>대화가 종료되었습니다.</font>";
        if (room.messages.isEmpty()) return "";
        Message m = room.messages.get(room.messages.size() - 1);
        switch (m.gubun) {
            case "M": return "사진을 보냈습니다.";
            case "G": case "T": return "<font color='#E05A84'>선물</font>을 보냈습니다.";
            case "C": return "<font color='#D96C21'>코인채팅 요청</font>";
            default: return m.text;
        }
    }

    List<Room> myRooms(Member me) {
        List<Room> l = new ArrayList<Room>();
        for (Room room : db.rooms.values())
            if (room.has(me.sno) && !room.hidden.contains(me.sno) && !room.messages.isEmpty()) l.add(room);
        l.sort((a, b) -> Long.compare(b.udate, a.udate));
        return l;
    }

    Object bangList(Req r) {
        Member me = auth(r, "user_sno");
        JsonObject o;
        if (me == null) {
            o = j("success", 4, "message", AUTH_FAIL, "pageEnd", 1, "bcount", "0");
            update(o);
            o.addProperty("user_point", 0);
            o.add("data_list", new JsonArray());
            return o;
        }
        boolean friendOnly = r.s("view_friend").equals("Y");
        List<Room> all = myRooms(me), l = new ArrayList<Room>();
        int bcount = 0;
        for (Room room : all) {
            bcount += db.unread(room, me.sno);
            if (!friendOnly || me.friends.contains(room.other(me.sno))) l.add(room);
        }
        int page = r.i("page", 1);
        JsonArray data = new JsonArray();
        for (Room room : cut(l, page)) {
            Member m = db.members.get(room.other(me.sno));
            JsonObject u = userRow(r, me, m);
            data.add(j("bang_sno", String.valueOf(room.sno), "noread", db.unread(room, me.sno), "bang_udate", ago(room.udate),
                    "user_sno", String.valueOf(m.sno), "user_name", m.name, "user_sex", m.sex, "user_distance", u.get("user_distance"),
                    "user_age", m.age, "user_thum", u.get("user_thum"), "bang_memo", memo(room),
                    "is_friend", me.friends.contains(m.sno) ? "<font color='#E05A84'>친구</font>" : "",
                    "user_auth", m.auth, "user_mind", m.mind, "user_asset", m.asset, "bang_ispay", room.ispay));
        }
        o = j("success", 1, "message", "", "pageEnd", end(l, page, PAGE_SIZE), "bcount", String.valueOf(bcount));
        update(o);
        o.addProperty("user_point", me.point);
        o.add("data_list", data);
        return o;
    }

    Object bangDelete(Req r) {
        Member me = auth(r, "user_sno");
        if (me == null) return res(0, AUTH_FAIL);
        Room room = roomFor(me, r.s("bang_sno"), "", false);
        if (room == null) return res(0, "존재하지 않는 대화방입니다.");
        room.status = "N";
        room.hidden.add(me.sno);
        return res(1, "대화방을 삭제했습니다.");
    }

    Object bangDeleteAll(Req r) {
        Member me = auth(r, "user_sno");
        if (me == null) return res(0, AUTH_FAIL);
        for (Room room : myRooms(me)) { room.status = "N"; room.hidden.add(me.sno); }
        return res(1, "모든 대화방을 삭제했습니다.");
    }

    Object bangReadAll(Req r) {
        Member me = auth(r, "user_sno");
        if (me == null) return res(0, AUTH_FAIL);
        for (Room room : db.rooms.values()) for (Message m : room.messages) if (m.to == me.sno) m.read = true;
        return res(1, "");
    }

    String consulText(Room room, Member me) {
        if (room.ispay <= 0) return "";
        if (room.payer == me.sno) return "코인채팅방입니다. 메시지를 보낼 때마다 <b>" + room.ispay + "코인</b>이 상대방에게 전달됩니다.";
        return "코인채팅방입니다. 상대방이 메시지를 보낼 때마다 <b>" + room.ispay + "코인</b>이 적립됩니다.";
    }

    Object bangPage(Req r) {
        Member me = auth(r, "user_sno");
        if (me == null) return j("success", 4, "message", AUTH_FAIL, "pageEnd", 1, "bang_ispay", 0, "bang_user_sno", "", "bang_status", "N");
        Room room = roomFor(me, r.s("bang_sno"), r.s("user_sno2"), true);
        if (room == null) return j("success", 0, "message", "존재하지 않는 대화방입니다.", "pageEnd", 1, "bang_ispay", 0, "bang_user_sno", "", "bang_status", "N");
        Member other = db.members.get(room.other(me.sno));
        // Chat2Ac reads a first page of no messages as a room without an oldest message and fails,
        // so the customer center greets in the room it opens.
        if (room.messages.isEmpty() && other.sno == Db.OPERATOR_SNO) db.addMessage(room, other.sno, "N", CENTER_HELLO, "");
        List<Message> l = new ArrayList<Message>(room.messages);
        Collections.reverse(l);
        int page = r.i("page", 1);
        JsonArray data = new JsonArray();
        for (Message m : cut(l, page, MESS_PAGE_SIZE)) data.add(messRow(r, me, m));
        for (Message m : room.messages) if (m.to == me.sno) m.read = true;
        return j("success", 1, "message", "", "pageEnd", end(l, page, MESS_PAGE_SIZE), "bang_ispay", room.ispay,
                "bang_user_sno", room.payee > 0 ? String.valueOf(room.payee) : "", "bang_status", room.status,
                "flag_friend", me.friends.contains(other.sno), "flag_block", me.blocks.contains(other.sno), "user_point", me.point,
                "txt_consul", consulText(room, me), "point_view", true, "chatAlarm", chatAlarm,
                "user_sex", other.sex, "user_age", other.age, "user_distance", other.sex.isEmpty() ? "" : dist(me, other),
                "data_list", data);
    }

    Object bangNotRead(Req r) {
        Member me = auth(r, "user_sno");
        if (me == null) return j("success", 0, "message", AUTH_FAIL, "user_point", 0);
        Room room = roomFor(me, r.s("bang_sno"), "", false);
        if (room == null || room.status.equals("N")) return j("success", 99, "message", "상대방이 대화방을 나가 대화가 종료되었습니다.", "user_point", me.point);
        JsonArray data = new JsonArray();
        for (Message m : room.messages) if (m.to == me.sno && !m.read) { m.read = true; data.add(messRow(r, me, m)); }
        return j("success", 1, "message", "", "user_point", me.point, "data_list", data);
    }

    Object messSend(Req r) {
        Member me = auth(r, "from_user_sno");
        if (me == null) return j("success", 0, "message", AUTH_FAIL, "user_point", 0, "chatAlarm", "");
        JsonObject o = j("success", 0, "message", "", "user_point", me.point, "chatAlarm", chatAlarm);
        Room room = roomFor(me, r.s("bang_sno"), r.s("to_user_sno"), true);
        String text = r.s("to_message").trim(), code = r.s("gift_code"), image = r.s("gift_image");
        List<Upload> files = new ArrayList<Upload>();
        for (Upload u : r.files) if (u.data.length > 0) files.add(u);
        String err = room == null ? "존재하지 않는 대화방입니다."
                : room.status.equals("N") ? "대화가 종료된 방입니다."
                : db.members.get(room.other(me.sno)).blocks.contains(me.sno) ? "상대 회원이 대화를 거부하였습니다."
                : text.isEmpty() && files.isEmpty() && code.isEmpty() ? "메시지를 입력해 주세요."
                : text.length() > 500 ? "메시지는 500자까지 보낼 수 있습니다." : null;
        Gift gift = null;
        if (err == null && !code.isEmpty() && !code.equals("COIN") && !code.equals("COIN_OK")) {
            for (Gift g : db.gifts.values()) if (g.code.equals(code) && g.from == me.sno && !g.used) gift = g;
            if (gift == null) err = "선물 정보가 올바르지 않습니다.";
        }
        if (err != null) { o.addProperty("message", err); return o; }
        boolean paid = code.isEmpty() && room.ispay > 0 && room.payer == me.sno;
        if (paid && me.point < room.ispay) {
            o.addProperty("success", 2);
            o.addProperty("message", NO_POINT);
            return o;
        }
        List<Message> sent = new ArrayList<Message>();
        if (code.equals("COIN")) {
            Message m = db.addMessage(room, me.sno, "C", text, image);
            CoinReq q = db.coinReqs.get(num(image, 0));
            if (q != null) m.add2 = String.valueOf(q.coin);
            sent.add(m);
        } else if (code.equals("COIN_OK")) sent.add(db.addMessage(room, me.sno, "K", text, ""));
        else if (gift != null) {
            gift.used = true;
            sent.add(db.addMessage(room, me.sno, "G", text, gift.image));
        } else {
            for (Upload u : files) {
                String name = "c" + db.next() + ".jpg";
                store("chat/" + me.sno, name, u.data);
                sent.add(db.addMessage(room, me.sno, "M", name, ""));
            }
            if (!text.isEmpty()) sent.add(db.addMessage(room, me.sno, "N", text, ""));
        }
        if (paid) {
            Member payee = db.members.get(room.payee);
            db.addPoint(me, -room.ispay, "코인채팅 메시지", payee.sno);
            db.addPoint(payee, room.ispay, "코인채팅 수익", me.sno);
        }
        JsonArray data = new JsonArray();
        for (Message m : sent) data.add(messRow(r, me, m));
        o.addProperty("success", 1);
        o.addProperty("user_point", me.point);
        o.add("data_list", data);
        return o;
    }

    Object giftSend(Req r) {
        Member me = auth(r, "user_sno");
        JsonObject o = j("success", 0, "message", AUTH_FAIL, "giftCode", "", "giftImage", "");
        if (me == null) return o;
        Room room = roomFor(me, r.s("bang_sno"), r.s("to_user_sno"), true);
        int point = r.i("gift_point", 0);
        String err = room == null ? "존재하지 않는 대화방입니다."
                : room.status.equals("N") ? "대화가 종료된 방입니다."
                : point < GIFT_MIN ? GIFT_MIN + "코인 이상부터 선물하실 수 있습니다." : null;
        if (err != null) { o.addProperty("message", err); return o; }
        if (me.point < point) {
            o.addProperty("success", 2);
            o.addProperty("message", NO_POINT);
            return o;
        }
        Member to = db.members.get(room.other(me.sno));
        Gift g = new Gift();
        g.sno = db.next(); g.from = me.sno; g.to = to.sno; g.point = point; g.room = room.sno;
        g.code = "GIFT" + g.sno;
        g.image = point >= 5000 ? "gift3.png" : point >= 1000 ? "gift2.png" : "gift1.png";
        db.gifts.put(g.sno, g);
        db.addPoint(me, -point, "코인 선물", to.sno);
        db.addPoint(to, point, "코인 선물 받음", me.sno);
        return j("success", 1, "message", "<b>" + point + "코인</b>을 선물했습니다.", "giftCode", g.code, "giftImage", g.image);
    }

    Object bangCoin(Req r) {
        Member me = auth(r, "user_sno");
        JsonObject o = j("success", 0, "message", AUTH_FAIL, "ch_sno", "");
        if (me == null) return o;
        Room room = roomFor(me, r.s("bang_sno"), r.s("to_user_sno"), false);
        int coin = r.i("talk_coin", -1);
        String err = room == null || room.status.equals("N") ? "대화방을 찾을 수 없습니다."
                : coin < 0 || coin > 100 ? "코인을 선택해 주세요." : null;
        if (err != null) { o.addProperty("message", err); return o; }
        CoinReq q = new CoinReq();
        q.sno = db.next(); q.room = room.sno; q.from = me.sno; q.to = room.other(me.sno); q.coin = coin;
        db.coinReqs.put(q.sno, q);
        String msg = coin > 0 ? "<b>코인채팅 요청</b><br>메시지 1개당 <font color='#D96C21'><b>" + coin + "코인</b></font>이 전달되는 코인채팅으로 전환을 요청했습니다."
                : "<b>일반채팅 요청</b><br>코인이 전달되지 않는 일반 채팅으로 전환을 요청했습니다.";
        return j("success", 1, "message", msg, "ch_sno", String.valueOf(q.sno));
    }

    Object bangCoinOk(Req r) {
        Member me = auth(r, "user_sno");
        String ok = r.s("ch_ok");
        if (me == null) return j("success", 0, "message", AUTH_FAIL, "ch_ok", ok);
        CoinReq q = db.coinReqs.get(num(r.s("ch_sno"), 0));
        Room room = q == null ? null : db.rooms.get(q.room);
        String err = q == null || q.to != me.sno || room == null ? "존재하지 않는 요청입니다."
                : !q.ok.isEmpty() ? "이미 처리된 요청입니다."
                : room.status.equals("N") ? "대화가 종료된 방입니다."
                : !ok.equals("Y") && !ok.equals("R") ? "잘못된 요청입니다." : null;
        if (err != null) return j("success", 0, "message", err, "ch_ok", ok);
        q.ok = ok;
        for (Message m : room.messages) if (m.gubun.equals("C") && m.add1.equals(String.valueOf(q.sno))) m.add3 = ok;
        String msg;
        if (ok.equals("Y")) {
            room.ispay = q.coin;
            room.payer = q.coin > 0 ? me.sno : 0;
            room.payee = q.coin > 0 ? q.from : 0;
            msg = q.coin > 0 ? "코인채팅 요청을 수락했습니다. 이제부터 메시지 1개당 " + q.coin + "코인이 전달됩니다."
                    : "일반채팅 요청을 수락했습니다. 이제부터 코인이 전달되지 않습니다.";
        } else msg = "코인채팅 요청을 거절했습니다.";
        return j("success", 1, "message", msg, "ch_ok", ok);
    }

    Object bangFriend(Req r) {
        Member me = auth(r, "user_sno");
        if (me == null) return res(0, AUTH_FAIL);
        Member o = db.member(r.s("fr_user_sno"));
        if (o == null || o.sno == me.sno) return res(0, "친구로 등록할 수 없는 회원입니다.");
        if (r.s("flag_friend").equals("Y")) { me.friends.add(o.sno); return res(1, "친구로 등록했습니다."); }
        me.friends.remove(o.sno);
        return res(1, "친구에서 삭제했습니다.");
    }

    Object bangBlock(Req r) {
        Member me = auth(r, "user_sno");
        if (me == null) return res(0, AUTH_FAIL);
        Member o = db.member(r.s("bl_user_sno"));
        if (o == null || o.sno == me.sno || o.sno < Db.FIRST_MEMBER_SNO) return res(0, "차단할 수 없는 회원입니다.");
        if (r.s("flag_block").equals("Y")) { me.blocks.add(o.sno); return res(1, "대화 상대를 차단했습니다."); }
        me.blocks.remove(o.sno);
        return res(1, "차단을 해제했습니다.");
    }

    Object chatGroup(Req r) {
        Member me = auth(r, "from_user_sno");
        if (me == null) return j("success", 0, "message", AUTH_FAIL, "user_point", 0);
        String sex = r.s("to_sex"), area = r.s("to_area"), text = r.s("to_message").trim();
        int a1 = r.i("to_age1", 17), a2 = r.i("to_age2", 70);
        if (text.length() < 2 || text.length() > 200) return j("success", 0, "message", "메시지는 2~200자로 입력해 주세요.", "user_point", me.point);
        List<Member> l = new ArrayList<Member>();
        for (Member m : visible(me)) {
            int age = num(m.age, 0);
            if (!m.sex.equals(sex) || age < a1 || age > a2) continue;
            Double d = km(me, m);
            if (area.equals("A") && (d == null || d > GROUP_NEAR_KM)) continue;
            if (area.equals("A2") && (d == null || d > GROUP_FAR_KM)) continue;
            if (area.equals("L") && now() - m.seen > GROUP_LOGIN_RECENT) continue;
            if (area.equals("L2") && now() - m.seen > GROUP_LOGIN_DAY) continue;
            l.add(m);
        }
        if (area.startsWith("A")) l.sort(Comparator.comparing((Member m) -> km(me, m)));
        else l.sort((x, y) -> Long.compare(y.seen, x.seen));
        if (l.size() > GROUP_MAX) l = l.subList(0, GROUP_MAX);
        if (l.isEmpty()) return j("success", 0, "message", "조건에 맞는 회원이 없습니다.", "user_point", me.point);
        int cost = l.size() * GROUP_COST;
        if (me.point < cost) return j("success", 2, "message", "보유 코인이 부족합니다. (" + l.size() + "명, " + cost + "코인 필요)\n코인을 충전하시겠습니까?", "user_point", me.point);
        db.addPoint(me, -cost, "단체 메시지 발송 (" + l.size() + "명)", 0);
        for (Member m : l) db.addMessage(db.findOrMakeRoom(me.sno, m.sno), me.sno, "N", text, "");
        return j("success", 1, "message", text, "user_point", me.point);
    }

    // ------------------------------------------------------------------ points, payments, cash

    Object pointList(Req r) {
        Member me = auth(r, "user_sno");
        if (me == null) return j("success", 0, "message", AUTH_FAIL, "pageEnd", 1, "point_all", 0, "data_list", new JsonArray());
        List<PointLog> l = new ArrayList<PointLog>();
        for (PointLog p : db.pointLogs) if (p.user == me.sno) l.add(0, p);
        int page = r.i("page", 1);
        JsonArray data = new JsonArray();
        for (PointLog p : cut(l, page)) {
            Member o = db.members.get(p.other);
            data.add(j("po_memo", p.memo, "po_point", p.point, "po_wdate", date(p.wdate, "yyyy-MM-dd HH:mm"),
                    "user_sno", o == null ? "" : String.valueOf(o.sno), "user_name", o == null ? "" : o.name,
                    "user_sex", o == null ? "" : o.sex, "user_age", o == null ? "" : o.age,
                    "user_thum", o == null ? "" : photoUrl(r, o.photo, true)));
        }
        return j("success", 1, "pageEnd", end(l, page, PAGE_SIZE), "point_all", me.point, "data_list", data);
    }

    Object payPre(Req r) {
        Member me = auth(r, "user_sno");
        if (me == null) return j("success", 0, "message", AUTH_FAIL, "order_no", "");
        int[] p = PRODUCTS.get(r.s("product_code"));
        if (p == null) return j("success", 0, "message", "존재하지 않는 상품입니다.", "order_no", "");
        Order o = new Order();
        o.orderNo = "G" + date(now(), "yyyyMMddHHmmss") + db.next();
        o.code = r.s("product_code"); o.user = me.sno; o.point = p[0];
        db.orders.put(o.orderNo, o);
        return j("success", 1, "message", "", "order_no", o.orderNo);
    }

    Object payNew(Req r) {
        Member me = auth(r, "user_sno");
        if (me == null) return res(0, AUTH_FAIL);
        String key = r.s("product_order").isEmpty() ? r.s("order_no") : r.s("product_order");
        Order o = db.orders.get(r.s("order_no")); // only the member's own pending order from payment_google_pre.php
        if (o == null || o.user != me.sno || !o.code.equals(r.s("product_code"))) return res(0, "주문 정보가 없습니다.");
        if (!o.done.isEmpty() || db.grantedOrders.contains(key)) return res(0, "이미 지급된 주문입니다.");
        db.grantedOrders.add(key);
        o.done = key;
        db.addPoint(me, o.point, "코인 구매 (" + o.point + "코인)", 0);
        return j("success", 1, "message", o.point + "코인이 충전되었습니다.", "user_point", me.point);
    }

    int pending(Member me) {
        int n = 0;
        for (CashReq c : db.cashReqs.values()) if (c.user == me.sno && c.status.equals("W")) n += c.point;
        return n;
    }

    Object cashIntro(Req r) {
        Member me = auth(r, "user_sno");
        if (me == null) return j("success", 0, "message", AUTH_FAIL, "pageEnd", 1);
        List<CashReq> l = new ArrayList<CashReq>();
        for (CashReq c : db.cashReqs.values()) if (c.user == me.sno && !c.status.equals("S")) l.add(0, c);
        int page = r.i("page", 1);
        JsonArray data = new JsonArray();
        for (CashReq c : cut(l, page))
            data.add(j("cash_point", c.point * POINT_WON,
                    "cash_out", c.status.equals("P") ? "<font color='#46C97E'>지급완료</font>" : "<font color='#D96C21'>처리중</font>",
                    "cash_wdate", date(c.wdate, "yyyy-MM-dd HH:mm"), "cash_adate", c.adate > 0 ? date(c.adate, "yyyy-MM-dd HH:mm") : "",
                    "user_name", me.name));
        return j("success", 1, "message", "", "pageEnd", end(l, page, PAGE_SIZE),
                "cash_info", "보유 코인 <b>" + me.point + "</b> · 1코인은 " + POINT_WON + "원으로 환급되며 " + CASH_MIN
                        + "코인부터 신청하실 수 있습니다.<br>수수료 3.3%와 송금수수료 500원이 차감됩니다.", "data_list", data);
    }

    Object cashInfo(Req r) {
        Member me = auth(r, "user_sno");
        if (me == null) return res(0, AUTH_FAIL);
        JsonArray banks = new JsonArray();
        for (String b : BANKS) banks.add(j("bankname", b));
        return j("success", 1, "message", "",
                "id_bank", me.bankName.isEmpty() ? "" : me.bankName + " " + me.bankAccount + "<br>예금주 : " + me.bankOwner,
                "point_all", me.point, "point_all2", pending(me), "user_sex", me.sex, "bank_list", banks);
    }

    Object cashForm(Req r) {
        Member me = auth(r, "user_sno");
        JsonObject o = j("success", 0, "message", AUTH_FAIL, "cash_sno", "");
        if (me == null) return o;
        int point = num(r.s("cash_point").split(" ")[0], 0);
        String bank = r.s("cash_bank"), account = r.s("cash_account").trim(), owner = r.s("cash_owner").trim();
        boolean newAccount = me.bankName.isEmpty();
        String err = point < CASH_MIN ? CASH_MIN + "코인 이상부터 신청하실 수 있습니다."
                : point > me.point ? "보유 코인이 부족합니다."
                : newAccount && !java.util.Arrays.asList(BANKS).contains(bank) ? "은행을 선택해 주세요."
                : newAccount && (account.isEmpty() || owner.isEmpty()) ? "계좌번호와 예금주를 입력해 주세요."
                : newAccount && (r.s("auth_birth1").trim().isEmpty() || r.s("auth_address").trim().isEmpty()) ? "본인 확인 정보를 입력해 주세요." : null;
        if (err != null) { o.addProperty("message", err); return o; }
        if (newAccount) {
            me.bankName = bank; me.bankAccount = account; me.bankOwner = owner;
            me.birth1 = r.s("auth_birth1").trim(); me.birth2 = r.s("auth_birth2").trim(); me.address = r.s("auth_address").trim();
        }
        CashReq c = new CashReq();
        c.sno = db.next(); c.user = me.sno; c.point = point; c.wdate = now();
        c.bank = me.bankName; c.account = me.bankAccount; c.owner = me.bankOwner;
        db.cashReqs.put(c.sno, c);
        return j("success", 1, "message", "출금 신청서가 작성되었습니다.\n휴대폰 인증을 완료하시면 신청이 접수됩니다.", "cash_sno", String.valueOf(c.sno));
    }

    Object cashDelete(Req r) {
        Member me = auth(r, "user_sno");
        if (me == null) return res(0, AUTH_FAIL);
        if (me.bankName.isEmpty()) return res(0, "등록된 계좌 정보가 없습니다.");
        me.bankName = me.bankAccount = me.bankOwner = me.birth1 = me.birth2 = me.address = "";
        return res(1, "등록된 계좌 정보를 삭제했습니다.");
    }

    Object cashSms(Req r) {
        Member me = auth(r, "user_sno");
        if (me == null) return res(0, AUTH_FAIL);
        String phone = r.s("auth_phone").replaceAll("[^0-9]", "");
        if (phone.length() < 10 || phone.length() > 11) return res(0, "휴대폰 번호를 정확히 입력해 주세요.");
        String code = String.format("%06d", random.nextInt(1000000));
        db.smsCodes.put(me.sno, phone + ":" + code);
        String line = "[SMS] " + phone + " : [" + code + "] 인증번호를 입력해 주세요.";
        db.smsLog.add(line);
        System.out.println(line);
        return res(1, "인증번호를 발송했습니다.");
    }

    Object cashAuth(Req r) {
        Member me = auth(r, "user_sno");
        if (me == null) return j("success", 0, "message", AUTH_FAIL, "user_auth", "N");
        String phone = r.s("auth_phone").replaceAll("[^0-9]", "");
        String sent = db.smsCodes.get(me.sno);
        if (sent == null || !sent.equals(phone + ":" + r.s("sms_auth").trim()))
            return j("success", 0, "message", "인증번호가 일치하지 않습니다.", "user_auth", me.auth);
        db.smsCodes.remove(me.sno);
        me.auth = "Y";
        if (r.s("cash_sno").isEmpty()) return j("success", 1, "message", "휴대폰 인증이 완료되었습니다.", "user_auth", me.auth);
        CashReq c = db.cashReqs.get(num(r.s("cash_sno"), 0));
        if (c == null || c.user != me.sno || !c.status.equals("S")) return j("success", 0, "message", "출금 신청 정보가 없습니다.", "user_auth", me.auth);
        if (c.point > me.point) return j("success", 0, "message", "보유 코인이 부족합니다.", "user_auth", me.auth);
        c.status = "W";
        c.phone = phone;
        db.addPoint(me, -c.point, "환급 신청", 0);
        return j("success", 1, "message", "출금 신청이 접수되었습니다.", "user_auth", me.auth);
    }

    Object customerCenter(Req r) {
        Member me = auth(r, "user_sno");
        if (me == null) return res(0, AUTH_FAIL);
        String c = r.s("content").trim();
        if (c.length() < 6) return res(0, "내용을 6자 이상 입력해 주세요.");
        Inquiry q = new Inquiry();
        q.user = me.sno; q.content = c; q.email = r.s("email").trim(); q.mode = r.s("mode"); q.wdate = now();
        q.bang = r.s("bang_sno"); q.user2 = r.s("user_sno2");
        for (Upload u : r.files) {
            if (u.data.length == 0) continue;
            String name = "q" + db.next() + ".jpg";
            store("center/" + me.sno, name, u.data);
            q.files.add(name);
        }
        db.inquiries.add(q);
        return res(1, "문의가 접수되었습니다.<br>확인 후 빠르게 답변 드리겠습니다.");
    }
}
