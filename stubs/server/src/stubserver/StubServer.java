/*
 * Stand-in for the app's backend (not available): a small HTTP server on 127.0.0.1 serving every
 * path HttpServiceElane and OrderService call under /api_v2/, the directions path the app asks for
 * under /maps/api/directions/json, placeholder logos under /img/{rrggbb}.png and one admin path,
 * GET /admin/orderState/{order_id}/{STATE}, that plays the merchant's side. Replies are computed
 * from the in-memory Store seeded by stubs/server/seed.json.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class StubServer
{
	private final HttpServer mServer;
	private final Store mStore;

	private StubServer(int port) throws IOException
	{
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mStore = new Store();
		mServer.createContext("/", this::handle);
		mServer.setExecutor(Executors.newFixedThreadPool(4));
		mServer.start();
	}

	public static StubServer start(int port) throws IOException
	{
		return new StubServer(port);
	}

	public int port()
	{
		return mServer.getAddress().getPort();
	}

	public Store store()
	{
		return mStore;
	}

	public void stop()
	{
		mServer.stop(0);
		((java.util.concurrent.ExecutorService) mServer.getExecutor()).shutdownNow();
	}

	public static void main(String[] args) throws IOException
	{
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.out.println("Stub server on http://127.0.0.1:" + s.port() + "/api_v2/ (directions /maps/api/directions/json?, admin /admin/orderState/{id}/{STATE})");
	}

	private void handle(HttpExchange ex) throws IOException
	{
		try {
			String raw = ex.getRequestURI().getRawPath();
			if (raw.startsWith("/img/")) {
				image(ex, raw.substring(5).replace(".png", ""));
				return;
			}
			JsonObject reply;
			Map<String, String> form = parseForm(readBody(ex.getRequestBody()));
			if (ex.getRequestURI().getRawQuery() != null)
				form.putAll(parseForm(ex.getRequestURI().getRawQuery()));
			if (raw.startsWith("/maps/api/directions/json")) {
				// The real Directions API requires an API key and answers REQUEST_DENIED without a
				// valid one. Here only origin, destination and mode are read, so a key and any
				// other parameter, such as waypoints, alternatives or avoid, is ignored.
				reply = Directions.route(form.get("origin"), form.get("destination"), form.get("mode"));
			} else {
				List<String> seg = segments(raw);
				String base = "http://127.0.0.1:" + port() + "/";
				synchronized (mStore) {
					reply = mStore.call(seg, form, bearer(ex), sid(raw), base);
				}
			}
			System.out.println(ex.getRequestMethod() + " " + raw + " -> " + reply.get("replyCode"));
			send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			JsonObject err = new JsonObject();
			err.addProperty("replyCode", "error");
			err.addProperty("replyMsg", "Server error: " + e);
			send(ex, 200, "application/json; charset=utf-8", err.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	// Path segments after /api_v2/ (or after the root for /admin), percent-decoded, with the
	// CakePHP-style named parameters sid: and agent: taken out wherever they stand.
	static List<String> segments(String raw)
	{
		String p = raw.startsWith("/api_v2/") ? raw.substring(8) : raw.substring(1);
		List<String> out = new ArrayList<String>();
		for (String s : p.split("/", -1)) {
			if (s.startsWith("sid:") || s.startsWith("agent:"))
				continue;
			out.add(s);
		}
		while (!out.isEmpty() && out.get(out.size() - 1).isEmpty())
			out.remove(out.size() - 1);
		// sendnickName's value is URLEncoder-encoded, so there '+' stands for a space; elsewhere
		// values come in raw and a '+' is a plus (as in an e-mail address).
		boolean plus = out.size() > 1 && out.get(1).equals("sendnickName");
		for (int i = 0; i < out.size(); i++)
			out.set(i, pct(out.get(i), plus));
		return out;
	}

	static String pct(String s, boolean plusIsSpace)
	{
		try {
			if (!plusIsSpace)
				s = s.replace("+", "%2B");
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static String sid(String raw)
	{
		for (String s : raw.split("/"))
			if (s.startsWith("sid:"))
				return s.substring(4);
		return "";
	}

	private static String bearer(HttpExchange ex)
	{
		String a = ex.getRequestHeaders().getFirst("Authorization");
		if (a == null)
			return null;
		return a.startsWith("Bearer") ? a.substring(6).trim() : "";
	}

	private static String readBody(InputStream in) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0)
			b.write(buf, 0, n);
		return new String(b.toByteArray(), StandardCharsets.UTF_8);
	}

	static Map<String, String> parseForm(String body)
	{
		Map<String, String> m = new HashMap<String, String>();
		if (body == null || body.isEmpty())
			return m;
		for (String kv : body.split("&")) {
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i);
			m.put(pct(k, true), i < 0 ? "" : pct(kv.substring(i + 1), true));
		}
		return m;
	}

	// A solid square in the colour the name gives: the placeholder logo and item picture.
	private static void image(HttpExchange ex, String hex) throws IOException
	{
		Color c;
		try {
			c = new Color(Integer.parseInt(hex, 16));
		} catch (NumberFormatException e) {
			c = Color.GRAY;
		}
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 64; y++)
				img.setRGB(x, y, c.getRGB());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		send(ex, 200, "image/png", out.toByteArray());
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	/** The directions reply, shaped like the directions API: a straight line cut into steps. */
	static class Directions
	{
		static JsonObject route(String origin, String destination, String mode)
		{
			JsonObject r = new JsonObject();
			JsonArray routes = new JsonArray();
			r.add("routes", routes);
			double[] a = latLng(origin), b = latLng(destination);
			// Only "lat,lng" pairs are accepted here. The real Directions API also geocodes
			// addresses and place names given as origin or destination, while this stub answers
			// them with INVALID_REQUEST.
			if (a == null || b == null) {
				r.addProperty("status", "INVALID_REQUEST");
				r.addProperty("error_message", "origin and destination are both needed as lat,lng");
				return r;
			}
			double metres = Store.km(a[0], a[1], b[0], b[1]) * 1000;
			double speed = speed(mode);
			int steps = metres < 200 ? 1 : 3;
			String[] dirs = {"north", "north-east", "east", "south-east", "south", "south-west", "west", "north-west"};
			double bearing = Math.toDegrees(Math.atan2(b[1] - a[1], b[0] - a[0]));
			String dir = dirs[(int) Math.round(((bearing + 360) % 360) / 45) % 8];
			JsonArray st = new JsonArray();
			List<double[]> all = new ArrayList<double[]>();
			all.add(a);
			for (int i = 0; i < steps; i++) {
				double[] p = {a[0] + (b[0] - a[0]) * i / steps, a[1] + (b[1] - a[1]) * i / steps};
				double[] q = {a[0] + (b[0] - a[0]) * (i + 1) / steps, a[1] + (b[1] - a[1]) * (i + 1) / steps};
				all.add(q);
				JsonObject s = leg(p, q, metres / steps, speed);
				String text = i == 0 ? "Head <b>" + dir + "</b>" : i == steps - 1 ? "Continue <b>" + dir + "</b> to your <b>destination</b>" : "Continue straight <b>" + dir + "</b>";
				s.addProperty("html_instructions", text);
				s.addProperty("travel_mode", mode == null ? "DRIVING" : mode.toUpperCase(Locale.US));
				s.add("polyline", Store.obj("points", encode(java.util.Arrays.asList(p, q))));
				st.add(s);
			}
			JsonObject l = leg(a, b, metres, speed);
			l.add("steps", st);
			JsonArray legs = new JsonArray();
			legs.add(l);
			routes.add(Store.obj("summary", "Straight line", "legs", legs, "overview_polyline", Store.obj("points", encode(all))));
			r.addProperty("status", "OK");
			return r;
		}

		// Metres per second for each directions mode.
		static double speed(String mode)
		{
			if ("walking".equals(mode))
				return 5 / 3.6;
			if ("bicycling".equals(mode))
				return 15 / 3.6;
			if ("transit".equals(mode))
				return 25 / 3.6;
			return 40 / 3.6;
		}

		private static JsonObject leg(double[] p, double[] q, double metres, double speed)
		{
			JsonObject s = new JsonObject();
			int m = (int) Math.round(metres);
			int secs = (int) Math.round(metres / speed);
			s.add("distance", textValue(m < 1000 ? m + " m" : String.format(Locale.US, "%.1f km", m / 1000.0), m));
			int mins = Math.max(1, (secs + 30) / 60);
			s.add("duration", textValue(mins < 60 ? mins + (mins == 1 ? " min" : " mins") : mins / 60 + " hours " + mins % 60 + " mins", secs));
			s.add("start_location", loc(p));
			s.add("end_location", loc(q));
			return s;
		}

		private static JsonObject textValue(String text, int value)
		{
			JsonObject o = Store.obj("text", text);
			o.addProperty("value", value);
			return o;
		}

		private static JsonObject loc(double[] p)
		{
			JsonObject o = new JsonObject();
			o.addProperty("lat", p[0]);
			o.addProperty("lng", p[1]);
			return o;
		}

		private static double[] latLng(String s)
		{
			try {
				String[] p = s.split(",");
				return new double[] {Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
			} catch (Exception e) {
				return null;
			}
		}

		// The encoded polyline format of the directions API (1e5 precision, 5-bit chunks).
		static String encode(List<double[]> pts)
		{
			StringBuilder sb = new StringBuilder();
			long pl = 0, pg = 0;
			for (double[] p : pts) {
				long la = Math.round(p[0] * 1e5), lg = Math.round(p[1] * 1e5);
				chunk(la - pl, sb);
				chunk(lg - pg, sb);
				pl = la;
				pg = lg;
			}
			return sb.toString();
		}

		private static void chunk(long v, StringBuilder sb)
		{
			v = v < 0 ? ~(v << 1) : v << 1;
			while (v >= 0x20) {
				sb.append((char) ((0x20 | (v & 0x1f)) + 63));
				v >>= 5;
			}
			sb.append((char) (v + 63));
		}
	}
}
