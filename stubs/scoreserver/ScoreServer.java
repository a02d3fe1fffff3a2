package scoreserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's score server, which can't be had: it keeps in memory the players and
 * scores it is sent and answers the three online lists and a player's rank from them. Requests
 * and answers are flat JSON objects (the lists an array of them), POSTed to:
 * /player {player, nickname, level, lives, bonus, score}: values of -1 are left alone, score is
 * added; /nickname {player, nickname}; /rank {player} answers {rank, score}; /highscore {list}
 * answers the top ten rows {rank, nickname, score, level} of list 1 (score), 2 (level reached) or
 * 3 (score of the players seen in the last day).
 * Start: java stubs/scoreserver/ScoreServer.java [port] (8642 by default), on this machine only.
 */
public class ScoreServer {

	static class Player {
		String id, nickname = "Player";
		long score, seen;
		int level, lives, bonus;
	}

	final Map<String, Player> players = new HashMap<String, Player>();

	public static HttpServer start(int port) throws IOException {
		final ScoreServer scores = new ScoreServer();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", (HttpExchange exchange) -> {
			String answer;
			int code = 200;
			try (InputStream in = exchange.getRequestBody()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				in.transferTo(body);
				answer = scores.answer(exchange.getRequestURI().getPath(), parse(body.toString("UTF-8")));
			} catch (RuntimeException e) {
				answer = "{\"error\":\"bad request\"}";
				code = 400;
			}
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(code, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
		start(port);
		System.out.println("score server on 127.0.0.1:" + port);
	}

	synchronized String answer(String path, Map<String, String> request) {
		switch (path) {
			case "/player": {
				Player p = player(request.get("player"));
				if (request.containsKey("nickname")) p.nickname = request.get("nickname");
				int level = Integer.parseInt(request.getOrDefault("level", "-1"));
				int lives = Integer.parseInt(request.getOrDefault("lives", "-1"));
				int bonus = Integer.parseInt(request.getOrDefault("bonus", "-1"));
				if (level >= 0) p.level = Math.max(p.level, level);
				if (lives >= 0) p.lives = lives;
				if (bonus >= 0) p.bonus = bonus;
				p.score += Long.parseLong(request.getOrDefault("score", "0"));
				return "{\"score\":" + p.score + "}";
			}
			case "/nickname":
				player(request.get("player")).nickname = request.get("nickname");
				return "{}";
			case "/rank": {
				Player p = player(request.get("player"));
				List<Player> list = list(1);
				return "{\"rank\":" + (list.indexOf(p) + 1) + ",\"score\":" + p.score + "}";
			}
			case "/highscore": {
				List<Player> list = list(Integer.parseInt(request.get("list")));
				StringBuilder sb = new StringBuilder("[");
				for (int i = 0; i < list.size() && i < 10; i++) {
					Player p = list.get(i);
					sb.append(i > 0 ? "," : "").append("{\"rank\":").append(i + 1).append(",\"nickname\":")
						.append(quote(p.nickname)).append(",\"score\":").append(p.score).append(",\"level\":")
						.append(p.level).append("}");
				}
				return sb.append("]").toString();
			}
			default:
				throw new IllegalArgumentException(path);
		}
	}

	Player player(String id) {
		if (id == null) throw new IllegalArgumentException("player");
		Player p = players.get(id);
		if (p == null) {
			p = new Player();
			p.id = id;
			players.put(id, p);
		}
		p.seen = System.currentTimeMillis();
		return p;
	}

	List<Player> list(int which) {
		List<Player> list = new ArrayList<Player>();
		long day = System.currentTimeMillis() - 24L * 3600 * 1000;
		for (Player p : players.values()) {
			if (which != 3 || p.seen >= day) list.add(p);
		}
		Comparator<Player> byScore = Comparator.comparingLong((Player p) -> p.score).reversed();
		list.sort(which == 2 ? Comparator.comparingInt((Player p) -> p.level).reversed().thenComparing(byScore) : byScore);
		return list;
	}

	static final Pattern PAIR = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|-?[0-9]+)");

	/** The pairs of a flat JSON object. */
	static Map<String, String> parse(String json) {
		Map<String, String> map = new HashMap<String, String>();
		Matcher m = PAIR.matcher(json);
		while (m.find()) {
			map.put(m.group(1), m.group(3) != null ? m.group(3).replace("\\\"", "\"").replace("\\\\", "\\") : m.group(2));
		}
		return map;
	}

	static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
