// Stand-in for the app's backend and its SMS gateway, which can't be had here: the same paths, form fields and
// JSON replies as the app reads them. It keeps users by telephone number, sends codes (printed on its output as
// "SMS to <number>: <code>"), hands out and checks tokens, and pages through the news of news.txt beside it.
// Start: java stubs/server/ApiServer.java [port]   (default 8080; from the project's root)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ApiServer {

    record User(int id, String nickname, String password) {
    }

    private final Map<String, User> users = new HashMap<>();
    /** Codes sent, by "reg:" or "forget:" and the number. */
    private final Map<String, String> codes = new HashMap<>();
    private final Set<String> tokens = new HashSet<>();
    private final List<String[]> news = new ArrayList<>();
    private final Map<String, String[]> tabs = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in on http://localhost:" + server.getAddress().getPort());
    }

    /** Starts the stand-in on this machine's loopback; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        ApiServer api = new ApiServer();
        // Lines of news.txt: news|id|title|body or tab|tabIndex|title|body
        for (String line : Files.readAllLines(Path.of("stubs/server/news.txt"))) {
            String[] item = line.split("\\|");
            if (item[0].equals("news")) {
                api.news.add(new String[]{item[1], item[2], item[3]});
            } else if (item[0].equals("tab")) {
                api.tabs.put(item[1], new String[]{item[2], item[3]});
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", api::handle);
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestMethod().equals("POST")
                ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : exchange.getRequestURI().getRawQuery();
        Map<String, String> form = new HashMap<>();
        // Loose: Volley ends a form body with '&'.
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String path = exchange.getRequestURI().getPath();
        String reply = switch (path) {
            case "/app/UserCenter/sendCode" -> sendCode("SendCodeResponse", "reg:", form.get("telephone"));
            case "/app/UserCenter/sendForgetCode" -> sendCode("SendForgetCodeResponse", "forget:", form.get("telephone"));
            case "/app/UserCenter/doReg" -> doReg(form);
            case "/app/UserCenter/Login" -> login(form);
            case "/app/UserCenter/forgetPwdPost" -> forgetPwd(form);
            case "/app/NewsManage/list" -> list(form);
            case "/app/NewsManage/getNewsDetail" -> newsPage(form.get("id"));
            case "/app/UserCenter/webviewTab" -> page(tabs.get(form.get("tabIndex")));
            default -> null;
        };
        byte[] body = (reply == null ? "Not found" : reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                (reply != null && reply.startsWith("{") ? "application/json" : "text/html") + "; charset=utf-8");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String sendCode(String key, String kind, String telephone) {
        if (telephone == null || telephone.isEmpty()) {
            return status(key, 0, "請輸入手機號碼");
        }
        if (kind.equals("reg:") && users.containsKey(telephone)) {
            return status(key, 0, "該手機號碼已註冊");
        }
        if (kind.equals("forget:") && !users.containsKey(telephone)) {
            return status(key, 0, "該手機號碼未註冊");
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(kind + telephone, code);
        System.out.println("SMS to " + telephone + ": " + code);
        return status(key, 1, "驗證碼已發送");
    }

    /** Takes the code sent for this number, once: true when it is the one given. */
    private boolean codeMatches(String kind, Map<String, String> form) {
        String telephone = form.get("telephone");
        String code = form.get("tel_code");
        boolean matches = code != null && code.equals(codes.get(kind + telephone));
        if (matches) {
            codes.remove(kind + telephone);
        }
        return matches;
    }

    private String doReg(Map<String, String> form) {
        String telephone = form.getOrDefault("telephone", "");
        String nickname = form.getOrDefault("nickname", "");
        String password = form.getOrDefault("password", "");
        if (telephone.isEmpty() || nickname.isEmpty() || password.isEmpty()) {
            return status("DoRegResponse", 0, "請填寫姓名、手機號碼和密碼");
        }
        if (users.containsKey(telephone)) {
            return status("DoRegResponse", 0, "該手機號碼已註冊");
        }
        if (!codeMatches("reg:", form)) {
            return status("DoRegResponse", 0, "驗證碼錯誤");
        }
        users.put(telephone, new User(users.size() + 1, nickname, password));
        return status("DoRegResponse", 1, "註冊成功");
    }

    private String login(Map<String, String> form) {
        User user = users.get(form.get("telephone"));
        if (user == null || !user.password().equals(form.get("password"))) {
            return status("LoginResponse", 0, "手機號碼或密碼錯誤");
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return "{\"LoginResponse\":{\"status\":1,\"message\":\"歡迎，" + json(user.nickname()) + "\",\"token\":\""
                + token + "\",\"User\":{\"id\":" + user.id() + ",\"nickname\":\"" + json(user.nickname()) + "\"}}}";
    }

    private String forgetPwd(Map<String, String> form) {
        User user = users.get(form.get("telephone"));
        String password = form.getOrDefault("password", "");
        if (user == null || password.isEmpty()) {
            return status("ForgetPwdPostResponse", 0, user == null ? "該手機號碼未註冊" : "請輸入新密碼");
        }
        if (!codeMatches("forget:", form)) {
            return status("ForgetPwdPostResponse", 0, "驗證碼錯誤");
        }
        users.put(form.get("telephone"), new User(user.id(), user.nickname(), password));
        return status("ForgetPwdPostResponse", 1, "密碼已重設，請重新登錄");
    }

    private String list(Map<String, String> form) {
        if (!tokens.contains(form.get("token"))) {
            return "{\"NewsListResponse\":{\"code\":405,\"message\":\"登錄狀態失效\"}}";
        }
        int pageSize = Integer.parseInt(form.getOrDefault("page_size", "10"));
        int from = Math.min(news.size(), (Integer.parseInt(form.getOrDefault("pn", "1")) - 1) * pageSize);
        StringBuilder items = new StringBuilder();
        for (String[] item : news.subList(from, Math.min(news.size(), from + pageSize))) {
            items.append(items.length() == 0 ? "" : ",")
                    .append("{\"id\":").append(item[0]).append(",\"title\":\"").append(json(item[1])).append("\"}");
        }
        return "{\"NewsListResponse\":{\"code\":200,\"message\":\"成功\",\"listResult\":{\"NewsList\":{\"list\":["
                + items + "]}}}}";
    }

    /** One item's page, or with no id the list of all items. */
    private String newsPage(String id) {
        StringBuilder links = new StringBuilder();
        for (String[] item : news) {
            if (item[0].equals(id)) {
                return page(new String[]{item[1], item[2]});
            }
            links.append("<li><a href=\"?id=").append(item[0]).append("\">").append(item[1]).append("</a></li>");
        }
        return id == null ? page(new String[]{"最新消息", "<ul>" + links + "</ul>"}) : null;
    }

    private static String page(String[] titleAndBody) {
        return titleAndBody == null ? null : "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                + titleAndBody[0] + "</title></head><body><h1>" + titleAndBody[0] + "</h1>" + titleAndBody[1]
                + "</body></html>";
    }

    private static String status(String key, int status, String message) {
        return "{\"" + key + "\":{\"status\":" + status + ",\"message\":\"" + json(message) + "\"}}";
    }

    private static String json(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
