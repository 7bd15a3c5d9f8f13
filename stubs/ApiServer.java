// Stand-in for the club's server (api.example and forums.example), which can't be had here: HTTPS on 127.0.0.1:443, state in memory.
// Run: java -Djavax.net.ssl.keyStore=K -Djavax.net.ssl.keyStorePassword=P stubs/ApiServer.java stubs/articles.xml
// Lists come newest first, 20 a page, from min (items to skip) or page (from 1); the posting calls answer one line:
// "ok", "not logged in", "banish" or "failed". Data is kept apart per club and language.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ApiServer {

    static final int PAGE = 20;
    static final int REPORTS_TO_BANISH = 3;

    /** A community message, a poll or a comment: text is the message or the title. */
    static class Item {
        String id, user, text, link, pollId;
        long date = System.currentTimeMillis();
        Long lastComment;
        int like, dislike, dontcare, nbComments;
    }

    /** One club and language: its lists, newest first. */
    static class Board {
        List<Item> community = new ArrayList<>();
        List<Item> polls = new ArrayList<>();
        Map<String, List<Item>> comments = new HashMap<>();
        List<Map<String, String>> articles = new ArrayList<>();
    }

    static final Map<String, Board> boards = new HashMap<>();
    static final Map<String, String> sessions = new HashMap<>();
    static final Map<String, Integer> reports = new HashMap<>();
    static final SecureRandom random = new SecureRandom();
    static int lastId = 0;

    public static void main(String[] args) throws Exception {
        // The articles file: <articles club=".." language=".."><article><title>..</title>..</article>..</articles>
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(args[0])).getDocumentElement();
        Board news = board(root.getAttribute("club"), root.getAttribute("language"));
        NodeList articles = root.getElementsByTagName("article");
        for (int i = 0; i < articles.getLength(); i++) {
            Map<String, String> article = new HashMap<>();
            NodeList fields = ((Element) articles.item(i)).getElementsByTagName("*");
            for (int j = 0; j < fields.getLength(); j++) {
                article.put(fields.item(j).getNodeName(), fields.item(j).getTextContent());
            }
            news.articles.add(article);
        }
        news.articles.sort((a, b) -> ZonedDateTime.parse(b.get("pubDate"), DateTimeFormatter.RFC_1123_DATE_TIME)
                .compareTo(ZonedDateTime.parse(a.get("pubDate"), DateTimeFormatter.RFC_1123_DATE_TIME)));

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/secure/", ApiServer::handle);
        server.start();
        System.out.println("ApiServer: listening on 127.0.0.1:443");
    }

    static Board board(String club, String language) {
        return boards.computeIfAbsent(club + "/" + language, key -> new Board());
    }

    static void handle(HttpExchange exchange) {
        try {
            String call = exchange.getRequestURI().getPath().substring("/secure/".length());
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
            Board board = board(query.get("club"), query.get("language"));
            int min = Integer.parseInt(query.getOrDefault("min", "0"));
            switch (call) {
                case "login": {
                    String account = query.getOrDefault("account", "");
                    if (account.isEmpty()) {
                        reply(exchange, 200, "failed");
                        return;
                    }
                    String session = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
                    sessions.put(session, account);
                    exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
                    reply(exchange, 200, "ok");
                    return;
                }
                case "getCommunity":
                    reply(exchange, 200, list("communities", page(board.community, min)));
                    return;
                case "getPolls":
                    reply(exchange, 200, list("polls", page(board.polls, min)));
                    return;
                case "getPollComments": {
                    List<Item> comments = board.comments.get(query.get("pollId"));
                    if (comments == null) {
                        reply(exchange, 404, "unknown poll");
                    } else {
                        reply(exchange, 200, list("comments", page(comments, min)));
                    }
                    return;
                }
                case "getArticles": {
                    int from = (Integer.parseInt(query.getOrDefault("page", "1")) - 1) * PAGE;
                    StringBuilder xml = new StringBuilder("<articles>");
                    for (Map<String, String> article : page(board.articles, from)) {
                        xml.append(element("article", "title", article.get("title"), "description", article.get("description"),
                                "pubDate", article.get("pubDate"), "link", article.get("link"), "site", article.get("site"),
                                "image", article.get("image")));
                    }
                    reply(exchange, 200, xml.append("</articles>").toString());
                    return;
                }
                default:
                    reply(exchange, 200, post(call, query, board, exchange.getRequestHeaders().getFirst("Cookie")));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                reply(exchange, 500, "failed");
            } catch (Exception ignored) {
            }
        }
    }

    /** The posting calls: the signed-in account writes, votes or reports. */
    static String post(String call, Map<String, String> query, Board board, String cookie) {
        String user = null;
        for (String part : cookie == null ? new String[0] : cookie.split(";")) {
            if (part.trim().startsWith("session=")) {
                user = sessions.get(part.trim().substring("session=".length()));
            }
        }
        if (user == null) {
            return "not logged in";
        }
        if (reports.getOrDefault(user, 0) >= REPORTS_TO_BANISH) {
            return "banish";
        }
        switch (call) {
            case "addCommunity":
                return add(board.community, user, query.get("message"), query.get("link"));
            case "addPoll": {
                String result = add(board.polls, user, query.get("title"), null);
                if (result.equals("ok")) {
                    board.comments.put(board.polls.get(0).id, new ArrayList<>());
                }
                return result;
            }
            case "addPollComment": {
                Item poll = find(board.polls, query.get("pollId"));
                if (poll == null) {
                    return "failed";
                }
                String result = add(board.comments.get(poll.id), user, query.get("message"), query.get("link"));
                if (result.equals("ok")) {
                    poll.nbComments++;
                    poll.lastComment = System.currentTimeMillis();
                }
                return result;
            }
            case "addVote": {
                Item poll = find(board.polls, query.get("pollId"));
                String score = query.getOrDefault("score", "");
                if (poll == null) {
                    return "failed";
                } else if (score.equals("1")) {
                    poll.like++;
                } else if (score.equals("-1")) {
                    poll.dislike++;
                } else if (score.equals("0")) {
                    poll.dontcare++;
                } else {
                    return "failed";
                }
                return "ok";
            }
            case "addAbuse":
                return report(find(board.community, query.get("messageId")));
            case "addAbusePoll":
                return report(find(board.polls, query.get("pollId")));
            case "addAbusePollComment": {
                Item found = null;
                for (List<Item> comments : board.comments.values()) {
                    found = found != null ? found : find(comments, query.get("pollCommentId"));
                }
                return report(found);
            }
            default:
                return "failed";
        }
    }

    static String add(List<Item> list, String user, String text, String link) {
        if (text == null || text.isEmpty()) {
            return "failed";
        }
        Item item = new Item();
        item.id = String.valueOf(++lastId);
        item.user = user;
        item.text = text;
        item.link = link;
        list.add(0, item);
        return "ok";
    }

    static Item find(List<Item> list, String id) {
        for (Item item : list) {
            if (item.id.equals(id)) {
                return item;
            }
        }
        return null;
    }

    /** A report counts against the author; REPORTS_TO_BANISH of them banish the author. */
    static String report(Item item) {
        if (item == null) {
            return "failed";
        }
        reports.merge(item.user, 1, Integer::sum);
        return "ok";
    }

    static <T> List<T> page(List<T> list, int from) {
        return list.subList(Math.min(Math.max(from, 0), list.size()), Math.min(Math.max(from, 0) + PAGE, list.size()));
    }

    static String list(String root, List<Item> items) {
        StringBuilder xml = new StringBuilder("<" + root + ">");
        for (Item item : items) {
            if (root.equals("polls")) {
                xml.append(element("poll", "id", item.id, "user", item.user, "title", item.text, "date", date(item.date),
                        "lastComment", item.lastComment == null ? "" : date(item.lastComment),
                        "iLikeNum", "" + item.like, "iDislikeNum", "" + item.dislike,
                        "iDontcareNum", "" + item.dontcare, "nbComments", "" + item.nbComments));
            } else {
                xml.append(element(root.equals("comments") ? "comment" : "community", "id", item.id, "user", item.user,
                        "message", item.text, "link", item.link, "date", date(item.date)));
            }
        }
        return xml.append("</" + root + ">").toString();
    }

    static String date(long millis) {
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC));
    }

    /** <tag><name>value</name>...</tag>, the values escaped. */
    static String element(String tag, String... namesAndValues) {
        StringBuilder xml = new StringBuilder("<" + tag + ">");
        for (int i = 0; i < namesAndValues.length; i += 2) {
            String value = namesAndValues[i + 1] == null ? "" : namesAndValues[i + 1];
            xml.append("<").append(namesAndValues[i]).append(">")
                    .append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                    .append("</").append(namesAndValues[i]).append(">");
        }
        return xml.append("</").append(tag).append(">").toString();
    }

    static void reply(HttpExchange exchange, int status, String body) throws Exception {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/xml; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }
}
