// Stand-in for the app's own server and its mail servers, which can't be had: the servlets under /servlet/ that the
// app calls (UserServlet, TeamTodoListServlet, FeedbackServlet, CodeServlet, PosterServlet) on the JDK's HttpServer,
// port 80, written from the app's callers and keeping users, backups, team members and to-dos, feedback posts and
// posters in memory; and GreenMail, SMTP on 25 and POP3 on 110. stubs/hosts points the code's host names here.
// Start: java -Djdk.net.hosts.file=stubs/hosts -cp <classes>:<dependencies> com.belribex.stubserver.StubServer
package com.belribex.stubserver;

import com.belribex.taskkiller.Constant;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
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

public class StubServer {

	static final Charset GBK = Charset.forName("GBK");
	static final Charset UTF8 = StandardCharsets.UTF_8;

	/** logon name -> password */
	public final Map<String, String> users = new LinkedHashMap<String, String>();
	/** logon name -> (type of the backup POST: json, xml -> its content as posted, "length|data") */
	public final Map<String, Map<String, String>> backups = new LinkedHashMap<String, Map<String, String>>();
	/** rows: team_id, user_id, user_name, device_token, join_time */
	public final List<Map<String, String>> members = new ArrayList<Map<String, String>>();
	/** rows: id, team_id, send_user_id, receive_user_id, task_id, content, start_time, end_time, status (0, 50, 100), feedback, appraise, create_time */
	public final List<Map<String, String>> todos = new ArrayList<Map<String, String>>();
	/** rows: id, parent_id ("" for a thread), content, user, device, phoneid, createtime, updatetime */
	public final List<Map<String, String>> posts = new ArrayList<Map<String, String>>();
	/** rows: id, type, content, publishtime, phone */
	public final List<Map<String, String>> posters = new ArrayList<Map<String, String>>();
	/** the raw query string of every request, in the order they came */
	public final List<String> queries = Collections.synchronizedList(new ArrayList<String>());
	public GreenMail mail;
	HttpServer http;
	int lastId;

	interface Servlet {
		Object serve(Map<String, String> p) throws Exception;
	}

	public static void main(String[] args) throws Exception {
		new StubServer().start();
		System.out.println("stand-in server on port 80, SMTP on 25, POP3 on 110");
		Thread.currentThread().join();
	}

	/** HTTP on 80, SMTP on 25, POP3 on 110. */
	public StubServer start() throws IOException {
		start(80);
		return startMail(25, 110);
	}

	/** The servlets alone, on the given port. */
	public StubServer start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(port), 0);
		add("UserServlet", UTF8, this::user);
		add("TeamTodoListServlet", GBK, this::team);
		add("FeedbackServlet", GBK, this::feedback);
		add("CodeServlet", UTF8, this::code);
		add("PosterServlet", UTF8, this::poster);
		http.start();
		return this;
	}

	/** GreenMail alone; the service account of Constant may send. */
	public StubServer startMail(int smtpPort, int pop3Port) {
		mail = new GreenMail(new ServerSetup[] { new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
				new ServerSetup(pop3Port, "127.0.0.1", ServerSetup.PROTOCOL_POP3) });
		mail.start();
		mail.setUser(Constant.ServicAddress, Constant.ServiceMailUserName, Constant.ServiceMailPassword);
		return this;
	}

	public void stop() {
		if (http != null) {
			http.stop(0);
		}
		if (mail != null) {
			mail.stop();
		}
	}

	/** Posters are made by no request of the app: this puts one in the store. */
	public synchronized String addPoster(String phone, String type, String content) {
		String id = nextId();
		posters.add(row("id", id, "type", type, "content", content, "publishtime", now(), "phone", phone));
		return id;
	}

	// GET query decoded in the servlet's charset, a POST form in the charset its Content-Type names (else GBK);
	// replies in GBK (a PNG as it is)
	void add(String name, Charset cs, Servlet servlet) {
		http.createContext("/servlet/" + name, ex -> {
			int code = 200;
			byte[] out;
			try {
				queries.add(ex.getRequestURI().getRawQuery());
				Map<String, String> p = params(ex.getRequestURI().getRawQuery(), cs);
				if ("POST".equals(ex.getRequestMethod())) {
					String type = ex.getRequestHeaders().getFirst("Content-Type");
					Charset form = type != null && type.contains("charset=") ? Charset.forName(type.substring(type.indexOf("charset=") + 8)) : GBK;
					p.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), form));
				}
				Object r;
				synchronized (this) {
					r = servlet.serve(p);
				}
				if (r instanceof byte[]) {
					out = (byte[]) r;
					ex.getResponseHeaders().set("Content-Type", "image/png");
				} else {
					out = ((String) r).getBytes(GBK);
					ex.getResponseHeaders().set("Content-Type", "text/plain; charset=GBK");
				}
			} catch (Exception e) {
				e.printStackTrace();
				code = 500;
				out = new byte[0];
			}
			ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
			OutputStream os = ex.getResponseBody();
			os.write(out);
			os.close();
		});
	}

	Object user(Map<String, String> p) {
		String name = p.get("username");
		String action = p.getOrDefault("action", "");
		if ("logon".equals(action)) {
			return name != null && p.getOrDefault("password", "").equals(users.get(name)) ? "1" : "0";
		} else if ("register".equals(action)) {
			if (name == null || name.isEmpty() || users.containsKey(name)) {
				return "0";
			}
			users.put(name, p.getOrDefault("password", ""));
			return "1";
		} else if ("restore".equals(action)) {
			Map<String, String> b = backups.getOrDefault(p.get("phonenumber"), Collections.<String, String>emptyMap());
			if ("json".equals(p.get("type"))) {
				// no JSON backup: an empty object, and the client asks for the XML form
				return b.getOrDefault("json", "2|{}");
			}
			String xml = b.get(Constant.BACKUP_XML);
			if (xml == null) {
				return "";
			}
			xml = xml.substring(xml.indexOf('|') + 1);
			return xml.startsWith("<?xml") ? xml : "<?xml version=\"1.0\" encoding=\"GBK\"?>" + xml;
		}
		// the backup POST (content, phonenumber, type, version; no action)
		if (p.get("phonenumber") == null || p.get("content") == null) {
			return "0";
		}
		backups.computeIfAbsent(p.get("phonenumber"), k -> new LinkedHashMap<String, String>())
				.put(p.getOrDefault("type", "json"), p.get("content"));
		return "1";
	}

	Object team(Map<String, String> p) {
		String action = p.getOrDefault("action", "");
		String teamId = p.get("teamid");
		Map<String, String> todo = find(todos, p.get("id"));
		switch (action) {
		case "[JOIN_TEAM]":
			String userId = p.get("userid");
			if (userId != null && !userId.isEmpty() && !userId.equals(teamId)) {
				members.remove(member(teamId, userId));
				members.add(row("team_id", teamId, "user_id", userId, "user_name", p.getOrDefault("username", userId),
						"device_token", p.get("devicetoken"), "join_time", now()));
			}
			return memberList(teamId);
		case "[GET_TEAM_MEMBERS]":
			return memberList(teamId);
		case "[DELETE_FROM_TEAM]":
			members.remove(member(teamId, p.get("userid")));
			return memberList(teamId);
		case "[PUBLISH_TEAM_TODO]":
			todos.add(row("id", nextId(), "team_id", teamId, "send_user_id", p.get("senduserid"), "receive_user_id",
					p.get("receiveuserid"), "task_id", p.get("taskid"), "content", p.get("content"), "start_time",
					p.get("starttime"), "end_time", p.get("endtime"), "status", "0", "feedback", "", "appraise", "",
					"create_time", now()));
			return todoList(p.get("senduserid"));
		case "[GET_TEAM_TODO_LIST]":
			return todoList(p.get("senduserid"));
		case "[DELETE_TEAM_TODO_LIST]":
			if (todo == null) {
				return "[]";
			}
			todos.remove(todo);
			return todoList(todo.get("send_user_id"));
		case "[FEEDBACK_TEAM_TODO_LIST]":
			if (todo == null) {
				return "[]";
			}
			todo.put("feedback", p.getOrDefault("feedback", ""));
			todo.put("status", "50");
			return todoList(todo.get("receive_user_id"));
		case "[CLOSE_TEAM_TODO_LIST]":
			if (todo == null) {
				return "[]";
			}
			todo.put("appraise", p.getOrDefault("appraise", ""));
			todo.put("status", "" + Constant.FINISHED_TODO);
			return todoList(todo.get("send_user_id"));
		default:
			return "[]";
		}
	}

	Map<String, String> member(String teamId, String userId) {
		for (Map<String, String> m : members) {
			if (m.get("team_id").equals(teamId) && m.get("user_id").equals(userId)) {
				return m;
			}
		}
		return null;
	}

	String memberList(String teamId) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> m : members) {
			if (m.get("team_id").equals(teamId)) {
				list.add(m);
			}
		}
		return json(list, "user_id", "user_name", "team_id");
	}

	// the user's sent and received to-dos that are not closed, newest first
	String todoList(String userId) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> t : todos) {
			if ((t.get("send_user_id").equals(userId) || t.get("receive_user_id").equals(userId))
					&& !t.get("status").equals("" + Constant.FINISHED_TODO)) {
				Map<String, String> r = new LinkedHashMap<String, String>(t);
				Map<String, String> receiver = member(t.get("team_id"), t.get("receive_user_id"));
				r.put("receive_user_name", receiver == null ? t.get("receive_user_id") : receiver.get("user_name"));
				r.put("send_user_name", t.get("send_user_id"));
				for (Map<String, String> m : members) {
					if (m.get("user_id").equals(t.get("send_user_id"))) {
						r.put("send_user_name", m.get("user_name"));
					}
				}
				list.add(0, r);
			}
		}
		return json(list, "id", "content", "send_user_id", "send_user_name", "receive_user_id", "receive_user_name",
				"create_time", "status");
	}

	Object feedback(Map<String, String> p) {
		String action = p.getOrDefault("action", "");
		Map<String, String> post = find(posts, p.get("id"));
		if ("list".equals(action)) {
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			for (Map<String, String> r : posts) {
				if (r.get("parent_id").isEmpty()) {
					list.add(0, r);
				}
			}
			list.sort(Comparator.comparing((Map<String, String> r) -> r.get("updatetime")).reversed());
			return xml(list);
		} else if ("list_detail".equals(action)) {
			return xml(thread(p.get("id")));
		} else if ("add".equals(action)) {
			String now = now();
			posts.add(row("id", nextId(), "parent_id", post == null ? "" : post.get("id"), "content", p.get("content"),
					"user", p.get("device"), "device", p.get("device"), "phoneid", p.get("phoneid"), "createtime", now,
					"updatetime", now));
			if (post != null) {
				post.put("updatetime", now);
			}
			return "1";
		} else if ("delete".equals(action)) {
			if (post == null) {
				return xml(new ArrayList<Map<String, String>>());
			}
			String head = post.get("parent_id").isEmpty() ? post.get("id") : post.get("parent_id");
			posts.removeIf(r -> r == post || r.get("parent_id").equals(post.get("id")));
			return xml(thread(head));
		}
		return "";
	}

	// the opening post, then its replies in the order they came
	List<Map<String, String>> thread(String id) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Map<String, String> head = find(posts, id);
		if (head != null && head.get("parent_id").isEmpty()) {
			list.add(head);
			for (Map<String, String> r : posts) {
				if (r.get("parent_id").equals(id)) {
					list.add(r);
				}
			}
		}
		return list;
	}

	String xml(List<Map<String, String>> rows) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"GBK\"?><feedbacks><feedback>");
		for (Map<String, String> r : rows) {
			sb.append("<row>");
			for (String k : new String[] { "id", "content", "user", "createtime", "updatetime", "phoneid" }) {
				sb.append('<').append(k).append('>');
				sb.append(r.get(k).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
				sb.append("</").append(k).append('>');
			}
			sb.append("</row>");
		}
		return sb.append("</feedback></feedbacks>").toString();
	}

	Object code(Map<String, String> p) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MatrixToImageWriter.writeToStream(new QRCodeWriter().encode(p.getOrDefault("content", ""), BarcodeFormat.QR_CODE,
				200, 200, Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8")), "PNG", out);
		return out.toByteArray();
	}

	Object poster(Map<String, String> p) {
		if ("delete".equals(p.get("action"))) {
			posters.remove(find(posters, p.get("id")));
			return "1";
		}
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> r : posters) {
			if (r.get("phone").equals(p.get("phone"))) {
				list.add(r);
			}
		}
		return json(list, "id", "type", "content", "publishtime", "phone");
	}

	static Map<String, String> params(String query, Charset cs) {
		Map<String, String> p = new HashMap<String, String>();
		if (query != null) {
			for (String kv : query.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) {
					p.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), cs));
				}
			}
		}
		return p;
	}

	// one line, every value a string, ASCII only (\\u escapes)
	static String json(List<Map<String, String>> rows, String... keys) {
		StringBuilder sb = new StringBuilder("[");
		for (Map<String, String> r : rows) {
			sb.append(sb.length() > 1 ? ",{" : "{");
			for (int i = 0; i < keys.length; i++) {
				sb.append(i > 0 ? ",\"" : "\"").append(keys[i]).append("\":\"");
				for (char c : r.get(keys[i]).toCharArray()) {
					if (c < 0x20 || c > 0x7e || c == '"' || c == '\\') {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
				}
				sb.append('"');
			}
			sb.append('}');
		}
		return sb.append(']').toString();
	}

	static Map<String, String> find(List<Map<String, String>> rows, String id) {
		for (Map<String, String> r : rows) {
			if (r.get("id").equals(id)) {
				return r;
			}
		}
		return null;
	}

	static Map<String, String> row(String... kv) {
		Map<String, String> r = new LinkedHashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) {
			r.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
		}
		return r;
	}

	String nextId() {
		return "" + (++lastId);
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
