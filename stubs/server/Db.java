// Stand-in for the app's server: the in-memory state of server.ChatServer. Every field is public so a
// test can look at it or set it up; lock the Db object (synchronized (db) {...}) while touching it
// from outside, as the server does for each request.
package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Db {

    public static final int OPERATOR_SNO = 88;     // 고객센터 (Chat2Ac: 50..99 = "문의하기")
    public static final int FIRST_MEMBER_SNO = 100; // Chat2Ac: sno >= 100 = an ordinary member

    public static class Member {
        public int sno;
        public String uuid = "", device = "", name = "", age = "", sex = "", subject = "";
        public String push = "Y", bell = "Y", vib = "Y", video = "Y", assetView = "Y", auth = "N";
        public String mind = "", asset = "", gcm = "", model = "", ver = "", refer = "";
        public int point;
        public int photo;                    // profile photo sno, 0 = none
        public Double lat, lng;              // null = unknown
        public long joined, seen;
        public boolean out;                  // withdrawn
        public int popular;                  // notes received
        public String bankName = "", bankAccount = "", bankOwner = "", birth1 = "", birth2 = "", address = "";
        public final Set<Integer> friends = new LinkedHashSet<Integer>();
        public final Set<Integer> blocks = new LinkedHashSet<Integer>();
        public final Set<String> attended = new LinkedHashSet<String>(); // yyyy-MM-dd
    }

    public static class Talk {
        public int sno, user;
        public boolean coinTalk;             // false: talk_write's talk, true: consul_write's coin talk
        public String memo = "", consul = "N";
        public int coin;                     // coins per message of a coin talk, 0 for a free talk
        public final int[] photos = new int[5];
        public long wdate, udate;
    }

    public static class Photo {
        public int sno, user;
        public String name = "", ok = "Y";   // Y approved, R rejected, N under review
        public long wdate;
    }

    public static class Message {
        public int sno, room, from, to;
        public String text = "", gubun = "N", add1 = "", add2 = "", add3 = "";
        public boolean read;
        public long wdate;
    }

    public static class Room {
        public int sno, a, b;
        public String status = "Y";          // Y open, N closed
        public int ispay, payer, payee;      // coin chat: payer pays ispay coins per message to payee
        public long wdate, udate;
        public final Set<Integer> hidden = new LinkedHashSet<Integer>(); // members who deleted it
        public final List<Message> messages = new ArrayList<Message>();
        public int other(int me) { return a == me ? b : a; }
        public boolean has(int m) { return a == m || b == m; }
    }

    public static class CoinReq {
        public int sno, room, from, to, coin;
        public String ok = "";               // "", Y, R
    }

    public static class Gift {
        public int sno, from, to, point, room;
        public String code = "", image = "";
        public boolean used;
    }

    public static class PointLog {
        public int user, point, other;
        public String memo = "";
        public long wdate;
    }

    public static class Order {
        public String orderNo = "", code = "", done = "";
        public int user, point;
    }

    public static class CashReq {
        public int sno, user, point;
        public String status = "S";          // S waiting for SMS auth, W requested, P paid
        public String phone = "", bank = "", account = "", owner = "";
        public long wdate, adate;
    }

    public static class Inquiry {
        public int user;
        public String content = "", email = "", mode = "";
        public String bang = "", user2 = "";   // reported from a chat room: its room and member
        public final List<String> files = new ArrayList<String>();
        public long wdate;
    }

    public static class Board {
        public String subject = "", content = "";
        public Board(String subject, String content) { this.subject = subject; this.content = content; }
    }

    public static class Event {
        public String sno = "", title = "", content = "";
        public Event(String sno, String title, String content) { this.sno = sno; this.title = title; this.content = content; }
    }

    /** A bar shown over a list (talk, user, bang, bill); sex "" = everyone. */
    public static class Notice {
        public String message = "", backColor = "#d03958", linkUrl = "", title = "", sex = "";
        public Notice(String message, String linkUrl, String title) { this.message = message; this.linkUrl = linkUrl; this.title = title; }
    }

    public static class Ad {
        public String image = "", url = "", backColor = "#ffffff";
        public Ad(String image, String url, String backColor) { this.image = image; this.url = url; this.backColor = backColor; }
    }

    /** An ad row of the talk list, put in at row pos (0-based, counted over all pages). */
    public static class ListAd {
        public int pos;
        public String image = "", title = "", memo = "", url = "";
        public ListAd(int pos, String image, String title, String memo, String url) { this.pos = pos; this.image = image; this.title = title; this.memo = memo; this.url = url; }
    }

    public final Map<Integer, Member> members = new LinkedHashMap<Integer, Member>();
    public final Map<Integer, Talk> talks = new LinkedHashMap<Integer, Talk>();
    public final Map<Integer, Photo> photos = new LinkedHashMap<Integer, Photo>();
    public final Map<Integer, Room> rooms = new LinkedHashMap<Integer, Room>();
    public final Map<Integer, CoinReq> coinReqs = new LinkedHashMap<Integer, CoinReq>();
    public final Map<Integer, Gift> gifts = new LinkedHashMap<Integer, Gift>();
    public final List<PointLog> pointLogs = new ArrayList<PointLog>();
    public final Map<String, Order> orders = new LinkedHashMap<String, Order>();
    public final Set<String> grantedOrders = new LinkedHashSet<String>();
    public final Map<Integer, CashReq> cashReqs = new LinkedHashMap<Integer, CashReq>();
    public final Map<Integer, String> smsCodes = new HashMap<Integer, String>(); // user -> phone + ":" + code
    public final List<String> smsLog = new ArrayList<String>();
    public final List<Inquiry> inquiries = new ArrayList<Inquiry>();
    public final Map<String, Board> boards = new LinkedHashMap<String, Board>();   // "bo_table/wr_id"
    public final List<Event> events = new ArrayList<Event>();
    public final Map<String, Notice> notices = new LinkedHashMap<String, Notice>(); // talk, user, bang, bill
    public final Map<String, Ad> ads = new LinkedHashMap<String, Ad>();             // talk, user, more
    public final List<ListAd> listAds = new ArrayList<ListAd>();                    // talk_clist.php rows
    public final Map<String, String> fcmIds = new LinkedHashMap<String, String>();  // device -> token
    public final Set<String> bannedDevices = new LinkedHashSet<String>();
    public final Map<String, Long> leftDevices = new LinkedHashMap<String, Long>(); // device -> time of withdrawal
    public final Map<String, byte[]> files = new HashMap<String, byte[]>();         // path under /files/
    public int seq = 1;
    public int nextMember = FIRST_MEMBER_SNO;

    public Db() {
        Member op = new Member();
        op.sno = OPERATOR_SNO;
        op.uuid = UUID.randomUUID().toString();
        op.name = "고객센터";
        op.joined = op.seen = System.currentTimeMillis();
        members.put(op.sno, op);
        boards.put("terms/1", new Board("서비스 이용약관", "<p>제1조 (목적) 이 약관은 회사가 제공하는 채팅 서비스의 이용 조건과 절차를 정합니다.</p><p>제2조 (회원의 의무) 회원은 다른 회원에게 불쾌감을 주는 행위를 해서는 안 됩니다.</p>"));
        boards.put("terms/2", new Board("개인정보 처리방침", "<p>회사는 서비스 제공을 위해 닉네임, 나이, 성별, 위치 정보를 수집합니다.</p><p>수집한 정보는 회원 탈퇴 시 지체 없이 파기합니다.</p>"));
        boards.put("terms/3", new Board("위치기반 서비스 이용약관", "<p>회사는 회원 간 거리 표시를 위해 위치 정보를 이용합니다.</p><p>회원은 언제든지 위치 정보 제공을 거부할 수 있습니다.</p>"));
        boards.put("terms/4", new Board("이용 안내", "<p>쪽지를 보낼 때 1코인이 차감되며 이후 대화는 무료입니다.</p><p>코인채팅은 메시지를 보낼 때마다 정해진 코인이 상대에게 전달됩니다.</p>"));
        boards.put("notice/1", new Board("서비스 오픈 안내", "<p>채팅 서비스를 시작했습니다. 건전한 대화 문화를 함께 만들어 주세요.</p>"));
        boards.put("notice/2", new Board("출석 체크 이벤트", "<p>하루 한 번 출석 체크하면 코인을 드립니다.</p>"));
        boards.put("terms/13", new Board("사진 등록 안내", "<p>본인 사진만 등록할 수 있으며 음란하거나 타인의 사진은 반려됩니다.</p>"));
        boards.put("gifticon/1", new Board("기프티콘 교환", "<p>보유 코인으로 편의점, 카페 기프티콘을 교환할 수 있습니다.</p><p>교환 신청은 고객센터로 문의해 주세요.</p>"));
    }

    public int next() { return seq++; }

    public Member member(String sno) {
        try { return members.get(Integer.parseInt(sno.trim())); } catch (Exception e) { return null; }
    }

    public Member newMember(String device) {
        Member m = new Member();
        m.sno = nextMember++;
        m.device = device == null ? "" : device;
        // the member's uuid is the device's (Coin2Buy checks the purchase payload, the device uuid, against it)
        m.uuid = m.device.isEmpty() ? UUID.randomUUID().toString() : m.device;
        m.joined = m.seen = System.currentTimeMillis();
        members.put(m.sno, m);
        return m;
    }

    public void addPoint(Member m, int point, String memo, int other) {
        m.point += point;
        PointLog l = new PointLog();
        l.user = m.sno; l.point = point; l.memo = memo; l.other = other; l.wdate = System.currentTimeMillis();
        pointLogs.add(l);
    }

    /** The open room of two members, or null. */
    public Room findRoom(int a, int b) {
        for (Room r : rooms.values()) if (r.status.equals("Y") && r.has(a) && r.has(b) && a != b) return r;
        return null;
    }

    public Room findOrMakeRoom(int a, int b) {
        Room r = findRoom(a, b);
        if (r != null) return r;
        r = new Room();
        r.sno = next(); r.a = a; r.b = b;
        r.wdate = r.udate = System.currentTimeMillis();
        rooms.put(r.sno, r);
        return r;
    }

    public Message addMessage(Room r, int from, String gubun, String text, String add1) {
        Message m = new Message();
        m.sno = next(); m.room = r.sno; m.from = from; m.to = r.other(from);
        m.gubun = gubun; m.text = text; m.add1 = add1;
        m.wdate = r.udate = System.currentTimeMillis();
        r.messages.add(m);
        r.hidden.clear();
        return m;
    }

    public int unread(Room r, int me) {
        int n = 0;
        for (Message m : r.messages) if (m.to == me && !m.read) n++;
        return n;
    }

    public Talk talkOf(int user, boolean coinTalk) {
        for (Talk t : talks.values()) if (t.user == user && t.coinTalk == coinTalk) return t;
        return null;
    }
}
