/*
 * Stand-in for the university's academic web system, which can't be reached from here.
 * It answers the requests the app makes (captcha, login, timetable, exams, scores), computed
 * from the data file students.txt beside it and from the request's session. Run it on its own:
 *   java stubs/academic/AcademicServer.java [port] [data file]
 * Each captcha it serves is printed on its console with its session.
 */
package academic;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

public class AcademicServer {
    // segments a..g of a seven-segment digit: x, y, width, height
    private static final int[][] SEGMENTS = {{0, 0, 12, 3}, {9, 0, 3, 12}, {9, 10, 3, 12}, {0, 19, 12, 3}, {0, 10, 3, 12}, {0, 0, 3, 12}, {0, 9, 12, 3}};
    private static final int[] DIGITS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, List<String[]>> records = new HashMap<>();
    // session id -> the captcha it was given, or the student it is logged in as ("@" + id)
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final HttpServer server;

    public static void main(String[] args) throws IOException {
        AcademicServer server = new AcademicServer(args.length > 0 ? Integer.parseInt(args[0]) : 8081,
                Paths.get(args.length > 1 ? args[1] : "stubs/academic/students.txt"));
        System.out.println("academic stand-in at " + server.address());
    }

    public AcademicServer(int port, Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] fields = line.split("\t");
            if (line.startsWith("#") || fields.length < 3) continue;
            if (fields[0].equals("student")) passwords.put(fields[1], fields[2]);
            else records.computeIfAbsent(fields[0] + " " + fields[1], k -> new ArrayList<>()).add(fields);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/academic/", this::handle);
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The captcha that the session named in a cookie such as "JSESSIONID=..." was shown. */
    public String captcha(String cookie) {
        return sessions.get(sessionId(cookie));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/academic/".length());
        String session = sessionId(exchange.getRequestHeaders().getFirst("Cookie"));
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.equals("getCaptcha.do")) {
            String code = String.format("%04d", random.nextInt(10000));
            String id = newSession(code);
            System.out.println("captcha " + code + " for JSESSIONID=" + id);
            exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/academic");
            send(exchange, 200, "image/png", captchaImage(code));
        } else if (path.equals("j_acegi_security_check")) {
            Map<String, String> fields = formFields(form);
            String captcha = session == null ? null : sessions.remove(session);
            String student = fields.get("j_username");
            if (captcha != null && captcha.equals(fields.get("j_captcha")) && student != null
                    && fields.get("j_password") != null && fields.get("j_password").equals(passwords.get(student))) {
                exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + newSession("@" + student) + "; Path=/academic");
                redirect(exchange, "index_new.jsp");
            } else {
                redirect(exchange, "common/security/login.jsp?login_error=1");
            }
        } else {
            String student = session == null ? null : sessions.get(session);
            if (student == null || !student.startsWith("@")) {
                redirect(exchange, "common/security/login.jsp");
                return;
            }
            student = student.substring(1);
            String page;
            if (path.equals("student/currcourse/currcourse.jsdo")) page = timetablePage(student);
            else if (path.equals("student/exam/index.jsdo")) page = examsPage(student);
            else if (path.equals("manager/score/studentOwnScore.do")) page = scoresPage(student, formFields(form));
            else {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            send(exchange, 200, "text/html;charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
        }
    }

    private String timetablePage(String student) {
        StringBuilder page = new StringBuilder("<html><body>\n<table class=\"infolist_tab\">\n");
        // course  student  name  teacher  meetings, each "weeks weekday periods classroom", split by ";"
        for (String[] course : records("course", student)) {
            page.append("<tr class=\"infolist_common\" onmouseover=\"this.className='infolist_hover'\" onmouseout=\"this.className='infolist_common'\">\n")
                    .append("  <td><a href=\"#\" class=\"infolist\">").append(course[2]).append("</a></td>\n")
                    .append("  <td><a href=\"#\" target='_blank'>").append(course[3]).append("</a><br></td>\n")
                    .append("  <td><table class=\"none\">");
            for (String meeting : course[4].split(";")) {
                String[] parts = meeting.trim().split(" ");
                page.append("<tr><td width=\"80\" nowrap>").append(parts[0]).append("</td><td nowrap>").append(parts[1])
                        .append("</td><td nowrap>").append(parts[2]).append("</td><td nowrap>").append(parts[3]).append("</td></tr>\n");
            }
            page.append("</table></td>\n  <td><a href=\"#\">详情</a></td></tr>\n");
        }
        return page.append("</table>\n</body></html>\n").toString();
    }

    private String examsPage(String student) {
        StringBuilder page = new StringBuilder("<html><body>\n<table class=\"infolist_tab\">\n<tr><th>序号</th><th>课程</th><th>考试时间</th><th>考试地点</th><th>座位号</th></tr>\n");
        int number = 0;
        // exam  student  course  date and time  place  seat
        for (String[] exam : records("exam", student)) {
            page.append("<tr class=\"infolist_common\"><td>").append(++number).append("</td><td>").append(exam[2])
                    .append("</td><td>").append(exam[3]).append("</td><td>").append(exam[4])
                    .append("&nbsp;</td><!-- <td></td> --><td>").append(exam[5]).append("</td></tr>\n");
        }
        return page.append("</table>\n</body></html>\n").toString();
    }

    private String scoresPage(String student, Map<String, String> form) {
        StringBuilder page = new StringBuilder("<html><body>\n<table class=\"datalist\">\n<tr><th>学年</th><th>学期</th><th>课程</th><th>学分</th><th>成绩</th></tr>\n");
        // score  student  year  term  course  credit  score
        for (String[] score : records("score", student)) {
            if (!form.getOrDefault("year", "").isEmpty() && !form.get("year").equals(score[2])) continue;
            if (!form.getOrDefault("term", "").isEmpty() && !form.get("term").equals(score[3])) continue;
            page.append("<tr>");
            for (int i = 2; i < 7; ++i) page.append("<td>").append(score[i]).append("</td>");
            page.append("</tr>\n");
        }
        return page.append("</table>\n</body></html>\n").toString();
    }

    private List<String[]> records(String kind, String student) {
        return records.getOrDefault(kind + " " + student, new ArrayList<>());
    }

    private String newSession(String value) {
        String id = String.format("%032X", new java.math.BigInteger(128, random));
        sessions.put(id, value);
        return id;
    }

    private static String sessionId(String cookie) {
        if (cookie == null) return null;
        for (String part : cookie.split(";")) {
            if (part.trim().startsWith("JSESSIONID=")) return part.trim().substring("JSESSIONID=".length());
        }
        return null;
    }

    private static Map<String, String> formFields(String form) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static byte[] captchaImage(String code) throws IOException {
        BufferedImage image = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 80, 30);
        g.setColor(new Color(0x1A237E));
        for (int i = 0; i < code.length(); ++i) {
            int segments = DIGITS[code.charAt(i) - '0'];
            for (int s = 0; s < 7; ++s) {
                if ((segments & (1 << s)) != 0) {
                    g.fillRect(8 + i * 18 + SEGMENTS[s][0], 4 + SEGMENTS[s][1], SEGMENTS[s][2], SEGMENTS[s][3]);
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private void redirect(HttpExchange exchange, String page) throws IOException {
        exchange.getResponseHeaders().add("Location", address() + "/academic/" + page);
        send(exchange, 302, "text/html", new byte[0]);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
