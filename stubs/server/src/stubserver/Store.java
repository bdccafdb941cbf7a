/*
 * Stand-in for the app's backend (part of the stub server): the in-memory store and the work
 * behind each path. Merchants, locations, categories, menus and offers come from seed.json;
 * consumers, sessions, preferences, cards, favourites, links, carts and orders are kept here.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Store
{
	static final String NO_ORDER = "No such order exist.";

	static class Consumer
	{
		int id;
		String email, password = "", first = "", last = "", facebookId = "", sid = "", token = "";
		Map<String, String> prefs = new LinkedHashMap<String, String>();
		List<Card> cards = new ArrayList<Card>();
		Set<String> favLocations = new HashSet<String>();
		Set<String> regIds = new HashSet<String>();
	}

	static class Card
	{
		int id;
		String type, name, number, month, year, cvc, isDefault;
	}

	static class Link
	{
		int id, from, to;
		String status = "pending", nickFrom = "", nickTo = "";
	}

	static class Line
	{
		String itemId, note;
		int serial;
		double price;
		Set<String> attrs = new HashSet<String>(), paid = new HashSet<String>(), subs = new HashSet<String>();
		List<String> names = new ArrayList<String>();
	}

	static class Order
	{
		int id, consumer, linkedFrom;
		String merchantId, locationId, orderType = "0", state = "cart", payAcct = "", mode = "driving", tip = "0";
		List<Line> lines = new ArrayList<Line>();
		double subtotal, tax, addTax;
		long created = System.currentTimeMillis(), placeAt, arriveAt, pausedLeft = -1;
		boolean favourite;
	}

	private final JsonObject mSeed;
	private final Map<String, JsonObject> mMerchants = new LinkedHashMap<String, JsonObject>();
	private final Map<String, JsonObject> mLocations = new LinkedHashMap<String, JsonObject>();
	private final Map<String, JsonObject> mItems = new LinkedHashMap<String, JsonObject>();
	final List<Consumer> consumers = new ArrayList<Consumer>();
	final Map<Integer, Order> orders = new LinkedHashMap<Integer, Order>();
	final List<Link> links = new ArrayList<Link>();
	final List<String> feedback = new ArrayList<String>(), passwordResets = new ArrayList<String>();
	private int mNextId = 1001;
	private final SecureRandom mRandom = new SecureRandom();
	private String mBase = "";

	public Store()
	{
		mSeed = readSeed();
		for (JsonElement e : a(mSeed, "merchants")) {
			JsonObject m = e.getAsJsonObject();
			mMerchants.put(s(m, "id"), m);
			for (JsonElement l : a(m, "locations")) {
				l.getAsJsonObject().addProperty("_mid", s(m, "id"));
				mLocations.put(s(l, "id"), l.getAsJsonObject());
			}
			for (JsonElement i : a(m, "items")) {
				i.getAsJsonObject().addProperty("_mid", s(m, "id"));
				mItems.put(s(i, "id"), i.getAsJsonObject());
			}
		}
	}

	private static JsonObject readSeed()
	{
		try (InputStream in = Store.class.getResourceAsStream("/seed.json")) {
			if (in != null)
				try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
					return JsonParser.parseReader(r).getAsJsonObject();
				}
			return JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (Exception e) {
			throw new IllegalStateException("seed.json not found on the class path nor at stubs/server/seed.json", e);
		}
	}

	// ---- dispatch ----

	JsonObject call(List<String> seg, Map<String, String> f, String token, String sid, String base)
	{
		mBase = base;
		String route = seg.size() > 1 ? seg.get(0) + "/" + seg.get(1) : seg.isEmpty() ? "" : seg.get(0);
		List<String> a = seg.size() > 2 ? seg.subList(2, seg.size()) : new ArrayList<String>();
		JsonObject r;
		switch (route) {
		case "admin/orderState": r = adminState(arg(a, 0), arg(a, 1)); break;
		case "consumers/login": r = login(arg(a, 0), arg(a, 1)); break;
		case "consumers/register": r = register(f); break;
		case "consumers/fbcheck": r = ok("", "isUserExist", byFacebook(arg(a, 0)) != null ? "1" : "0"); break;
		case "consumers/fbLogin": r = fbLogin(f); break;
		case "consumers/forgetPassword": r = forget(arg(a, 0)); break;
		case "categories/categoryList": r = ok("", "allCategories", mSeed.get("categories")); break;
		default:
			Consumer c = session(token, sid);
			r = c == null ? err("Your session has expired, please sign in again.") : member(c, route, a, f);
		}
		if (!"success".equals(r.get("replyCode").getAsString()))
			errorDefaults(route, r);
		return r;
	}

	private JsonObject member(Consumer c, String route, List<String> a, Map<String, String> f)
	{
		switch (route) {
		case "consumers/logout": c.sid = ""; c.token = ""; return ok("You are signed out.");
		case "consumers/getPreference": return preferences(c);
		case "consumers/updatePreference": c.prefs.putAll(f); return ok("Preferences saved.");
		case "consumers/updateProfile": return updateProfile(c, f);
		case "consumers/verifyPassword": return !c.password.isEmpty() && c.password.equals(arg(a, 0)) ? ok("Password verified.") : err("Wrong password.");
		case "consumers/registerDevice": if (empty(f.get("regId"))) return err("regId is empty."); c.regIds.add(f.get("regId")); return ok("Device registered.");
		case "consumers/unregisterDevice": return c.regIds.remove(f.get("regId")) ? ok("Device unregistered.") : err("This device is not registered.");
		case "users/updatePassword": return changePassword(c, arg(a, 0), arg(a, 1));
		case "users/favorite": return favourites(c);
		case "users/cardList": return cardList(c);
		case "users/card_detail": return cardDetail(c, arg(a, 0));
		case "users/deleteCard": { Card k = card(c, arg(a, 0)); if (k == null) return err("No such card."); c.cards.remove(k); return ok("Card deleted."); }
		case "users/editCard": return editCard(c, f);
		case "users/doFavourite": case "users/deleteFavouriteOrder": {
			Order o = order(c, arg(a, 0));
			if (o == null) return err(NO_ORDER);
			o.favourite = route.endsWith("doFavourite");
			return ok(o.favourite ? "Order added to favourites." : "Order removed from favourites.");
		}
		case "users/addLinkRequest": return addLink(c, arg(a, 0));
		case "users/sendnickName": case "users/approaveLinkRequest": case "users/denyLinkRequest": case "users/deleteLinkRequest": return link(c, route.substring(6), arg(a, 0), arg(a, 1));
		case "users/linkAccounts": return linkAccounts(c);
		case "merchants/nearyou": return nearby(c, num(arg(a, 0)), num(arg(a, 1)), f);
		case "merchants/details": return details(c, arg(a, 0), num(arg(a, 1)), num(arg(a, 2)), arg(a, 3));
		case "merchants/add_favorite": case "merchants/remove_favorite": {
			JsonObject l = mLocations.get(arg(a, 0));
			if (l == null) return err("No such merchant location.");
			if (route.endsWith("add_favorite")) c.favLocations.add(arg(a, 0)); else c.favLocations.remove(arg(a, 0));
			return ok(route.endsWith("add_favorite") ? "Merchant added to favourites." : "Merchant removed from favourites.");
		}
		case "merchants/feedback":
			if (arg(a, 0).trim().isEmpty()) return err("Please enter the merchant's name.");
			feedback.add(c.email + ": " + arg(a, 0) + " / " + arg(a, 1));
			return ok("Thank you, we will ask " + arg(a, 0) + " to join.");
		case "items/showlist": return showList(arg(a, 0), arg(a, 2), arg(a, 3));
		case "items/detail": return itemDetail(arg(a, 0), arg(a, 2));
		case "items/getOffers": return offers();
		case "checkout/confirm": return confirm(c, arg(a, 0), arg(a, 1), num(arg(a, 2)), num(arg(a, 3)), f.get("json_data"));
		case "checkout/saveDraft": case "checkout/linkOrder": case "checkout/isUnderRadius": case "checkout/onMyWay": case "order/isUnderRadius": case "order/onMyWay":
			return checkout(c, route, a);
		case "order/activeOrderCount": return count(c, ok(""));
		case "order/active": case "order/recent": case "order/saved": return orderList(c, route.substring(6));
		case "order/detail": return detail(c, arg(a, 0));
		case "order/editNotes": return editNotes(c, arg(a, 0));
		case "order/deleteSavedOrder": {
			Order o = order(c, arg(a, 0));
			if (o == null || !o.state.equals("saved")) return err(NO_ORDER);
			orders.remove(o.id);
			return ok("Saved order deleted.");
		}
		case "order/isPause": {
			Order o = order(c, arg(a, 0));
			if (o == null) return err(NO_ORDER);
			return ok("", "is_pause", o.pausedLeft >= 0 ? "1" : "0", "order_state", o.state);
		}
		case "order/pauseResume": return pauseResume(c, arg(a, 0), arg(a, 1));
		case "order/cancel": {
			Order o = order(c, arg(a, 0));
			if (o == null) return err(NO_ORDER);
			if (!o.state.equals("pending")) return count(c, err("The merchant has already started this order."));
			o.state = "cancelled";
			return count(c, ok("Your order has been cancelled."));
		}
		case "order/payTip": return payTip(c, f);
		case "order/ordersCoordinate": {
			JsonArray arr = new JsonArray();
			for (Order o : mine(c))
				if (active(o))
					arr.add(obj("id", o.id, "lat", s(mLocations.get(o.locationId), "lat"), "long", s(mLocations.get(o.locationId), "long")));
			return ok("", "orders", arr);
		}
		case "order/listorder": return listOrder(c, f.get("json_data"));
		default: return err("Unknown path: " + route);
		}
	}

	// Keys that some screens read even from an error reply.
	private static void errorDefaults(String route, JsonObject r)
	{
		if (route.equals("users/cardList"))
			r.add("CardDetail", new JsonArray());
		else if (route.equals("order/isUnderRadius") || route.equals("checkout/isUnderRadius"))
			r.addProperty("isUnderRadius", "0");
		else if (route.equals("order/editNotes")) {
			for (String k : new String[] {"merchant_id", "location_id", "order_type"})
				r.addProperty(k, "");
			for (String k : new String[] {"cart", "orderList", "subAttributes"})
				r.add(k, new JsonObject());
		}
	}

	// ---- accounts ----

	private Consumer session(String token, String sid)
	{
		for (Consumer c : consumers)
			if (!c.token.isEmpty() && (token != null && !token.isEmpty() ? c.token.equals(token) : c.sid.equals(sid)))
				return c;
		return null;
	}

	private Consumer byEmail(String email)
	{
		for (Consumer c : consumers)
			if (c.email.equalsIgnoreCase(email.trim()))
				return c;
		return null;
	}

	private Consumer byFacebook(String fb)
	{
		for (Consumer c : consumers)
			if (!fb.isEmpty() && c.facebookId.equals(fb))
				return c;
		return null;
	}

	private JsonObject signIn(Consumer c, String msg)
	{
		c.sid = hex(13);
		c.token = hex(20);
		return ok(msg, "sid", c.sid, "access_token", c.token);
	}

	private JsonObject login(String email, String password)
	{
		if (email.isEmpty() || password.isEmpty())
			return err("Please enter your e-mail and password.");
		Consumer c = byEmail(email);
		if (c == null)
			return err("No account uses this e-mail.");
		if (c.password.isEmpty() || !c.password.equals(password))
			return err("Wrong password.");
		return signIn(c, "Welcome back, " + c.first + ".");
	}

	private Consumer create(Map<String, String> f)
	{
		Consumer c = new Consumer();
		c.id = mNextId++;
		c.email = f.get("email").trim();
		c.password = f.containsKey("password") ? f.get("password") : "";
		c.first = f.containsKey("first_name") ? f.get("first_name") : "";
		c.last = f.containsKey("last_name") ? f.get("last_name") : "";
		String[][] defaults = {{"units", "miles"}, {"default_search", "list"}, {"current_location", "on"}, {"history_mail", "month"},
				{"home", ""}, {"zip_code", f.containsKey("zip_code") ? f.get("zip_code") : ""}, {"lat", "0"}, {"long", "0"}, {"address", ""}, {"city", ""}, {"country", ""}};
		for (String[] d : defaults)
			c.prefs.put(d[0], d[1]);
		consumers.add(c);
		return c;
	}

	private JsonObject register(Map<String, String> f)
	{
		for (String k : new String[] {"email", "first_name", "last_name", "password"})
			if (empty(f.get(k)))
				return err("The field " + k.replace('_', ' ') + " is empty.");
		if (!f.get("email").contains("@"))
			return err("Please enter a valid e-mail.");
		if (byEmail(f.get("email")) != null)
			return err("This e-mail is already registered.");
		return signIn(create(f), "Your account has been created.");
	}

	private JsonObject fbLogin(Map<String, String> f)
	{
		String fb = f.containsKey("facebook_id") ? f.get("facebook_id") : "";
		if (fb.isEmpty())
			return err("facebook_id is empty.");
		Consumer c = byFacebook(fb);
		if (c == null && !empty(f.get("email")))
			c = byEmail(f.get("email"));
		if (c == null) {
			if (empty(f.get("email")))
				return err("Facebook gave no e-mail for this account.");
			c = create(f);
		}
		c.facebookId = fb;
		return signIn(c, "Signed in with Facebook.");
	}

	private JsonObject forget(String email)
	{
		if (email.trim().isEmpty())
			return err("Please enter your e-mail.");
		if (byEmail(email) == null)
			return err("No account uses this e-mail.");
		passwordResets.add(email.trim());
		return ok("We have sent password reset instructions to " + email.trim() + ".");
	}

	private JsonObject preferences(Consumer c)
	{
		JsonObject loc = new JsonObject();
		for (String k : new String[] {"home", "zip_code", "lat", "long", "address", "city", "country", "history_mail"})
			loc.addProperty(k, pref(c, k));
		JsonObject p = obj("first_name", c.first, "last_name", c.last, "units", pref(c, "units"), "default_search", pref(c, "default_search"),
				"email", c.email, "current_location", pref(c, "current_location"));
		p.add("location", loc);
		return ok("", "response", p);
	}

	private JsonObject updateProfile(Consumer c, Map<String, String> f)
	{
		for (String k : new String[] {"firstname", "lastname", "email"})
			if (empty(f.get(k)))
				return err("The field " + k + " is empty.");
		Consumer other = byEmail(f.get("email"));
		if (other != null && other != c)
			return err("This e-mail is already registered.");
		c.first = f.get("firstname");
		c.last = f.get("lastname");
		c.email = f.get("email").trim();
		if (f.containsKey("zip_code"))
			c.prefs.put("zip_code", f.get("zip_code"));
		return ok("Your profile has been updated.");
	}

	private JsonObject changePassword(Consumer c, String old, String nw)
	{
		if (!c.password.isEmpty() && !c.password.equals(old))
			return err("Wrong password.");
		if (nw.isEmpty())
			return err("The new password is empty.");
		c.password = nw;
		return ok("Your password has been changed.");
	}

	// ---- cards ----

	private Card card(Consumer c, String id)
	{
		for (Card k : c.cards)
			if (String.valueOf(k.id).equals(id))
				return k;
		return null;
	}

	private static String mask(String number)
	{
		return number.length() <= 4 ? number : number.substring(0, number.length() - 4).replaceAll(".", "X") + number.substring(number.length() - 4);
	}

	private JsonObject cardList(Consumer c)
	{
		JsonArray arr = new JsonArray();
		for (Card k : c.cards)
			arr.add(obj("id", k.id, "card_type", k.type, "card_name", k.name, "card_number", mask(k.number), "set_default_card", k.isDefault));
		return ok("", "CardDetail", arr);
	}

	private JsonObject cardDetail(Consumer c, String id)
	{
		Card k = card(c, id);
		if (k == null)
			return err("No such card.");
		return ok("", "cardInformation", obj("id", k.id, "consumer_id", c.id, "card_type", k.type, "card_name", k.name, "card_number", mask(k.number),
				"card_expiry_month", k.month, "card_expiry_year", k.year, "card_security_code", "", "set_default_card", k.isDefault));
	}

	private JsonObject editCard(Consumer c, Map<String, String> f)
	{
		for (String k : new String[] {"card_type", "card_name", "card_number", "card_expiry_month", "card_expiry_year"})
			if (empty(f.get(k)))
				return err("The field " + k.replace('_', ' ') + " is empty.");
		String number = f.get("card_number").replaceAll("\\s", "");
		if (!number.matches("\\d{13,19}"))
			return err("The card number is not valid.");
		int month = (int) num(f.get("card_expiry_month"));
		if (month < 1 || month > 12)
			return err("The expiry month is not valid.");
		Card k;
		if (empty(f.get("id"))) {
			k = new Card();
			k.id = mNextId++;
			c.cards.add(k);
		} else if ((k = card(c, f.get("id"))) == null)
			return err("No such card.");
		k.type = f.get("card_type");
		k.name = f.get("card_name");
		k.number = number;
		k.month = String.valueOf(month);
		k.year = f.get("card_expiry_year");
		k.cvc = f.containsKey("card_security_code") ? f.get("card_security_code") : "";
		k.isDefault = "1".equals(f.get("set_default_card")) || c.cards.size() == 1 ? "1" : "0";
		if (k.isDefault.equals("1"))
			for (Card o : c.cards)
				if (o != k)
					o.isDefault = "0";
		return ok(empty(f.get("id")) ? "Card added." : "Card updated.");
	}

	// ---- links between consumers ----

	private JsonObject addLink(Consumer c, String email)
	{
		if (email.trim().isEmpty())
			return err("Please enter an e-mail.");
		Consumer o = byEmail(email);
		if (o == null)
			return err("No account uses this e-mail.");
		if (o == c)
			return err("You cannot link your own account.");
		for (Link l : links)
			if ((l.from == c.id && l.to == o.id) || (l.from == o.id && l.to == c.id))
				return err("This account is already linked or asked.");
		Link l = new Link();
		l.id = mNextId++;
		l.from = c.id;
		l.to = o.id;
		links.add(l);
		return ok("A link request has been sent to " + o.email + ".");
	}

	private JsonObject link(Consumer c, String what, String id, String nick)
	{
		Link l = null;
		for (Link k : links)
			if (String.valueOf(k.id).equals(id) && (k.from == c.id || k.to == c.id))
				l = k;
		if (l == null)
			return err("No such link request.");
		switch (what) {
		case "sendnickName":
			if (l.from == c.id) l.nickFrom = nick; else l.nickTo = nick;
			return ok("Nickname saved.");
		case "approaveLinkRequest": case "denyLinkRequest":
			if (l.to != c.id || !l.status.equals("pending"))
				return err("This request cannot be answered.");
			if (what.startsWith("deny")) links.remove(l); else l.status = "approved";
			return ok(what.startsWith("deny") ? "Link request denied." : "Accounts linked.");
		default:
			links.remove(l);
			return ok("Link removed.");
		}
	}

	private Consumer consumer(int id)
	{
		for (Consumer c : consumers)
			if (c.id == id)
				return c;
		return null;
	}

	// kind: "approved" (linked accounts), "in" (requests to answer) or "out" (requests sent).
	private JsonArray linkRows(Consumer c, String kind)
	{
		JsonArray arr = new JsonArray();
		for (Link l : links) {
			String k = l.status.equals("approved") ? "approved" : l.to == c.id ? "in" : "out";
			if ((l.from != c.id && l.to != c.id) || !k.equals(kind))
				continue;
			Consumer o = consumer(l.from == c.id ? l.to : l.from);
			String nick = l.from == c.id ? l.nickFrom : l.nickTo;
			arr.add(obj("id", l.id, "first_name", o.first, "last_name", o.last, "nickname", nick, "email", o.email,
					"name", nick.isEmpty() ? o.first + " " + o.last : nick, "status", l.status));
		}
		return arr;
	}

	private JsonObject linkAccounts(Consumer c)
	{
		return ok("", "link_requests", linkRows(c, "in"), "linked_accounts", linkRows(c, "approved"), "sent_requests", linkRows(c, "out"));
	}

	// ---- merchants ----

	static double km(double la1, double lo1, double la2, double lo2)
	{
		double dl = Math.toRadians(la2 - la1), dn = Math.toRadians(lo2 - lo1);
		double h = Math.sin(dl / 2) * Math.sin(dl / 2) + Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2)) * Math.sin(dn / 2) * Math.sin(dn / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
	}

	private double km(JsonObject loc, double lat, double lng)
	{
		return km(loc.get("lat").getAsDouble(), loc.get("long").getAsDouble(), lat, lng);
	}

	private String distance(Consumer c, double km)
	{
		return "kimi".equals(pref(c, "units")) ? String.format(Locale.US, "%.1f km", km) : String.format(Locale.US, "%.1f miles", km / 1.609344);
	}

	private String img(String colour)
	{
		try {
			return java.net.URLEncoder.encode(mBase + "img/" + colour + ".png", "UTF-8");
		} catch (Exception e) {
			return colour;
		}
	}

	private static String address(JsonObject l)
	{
		return s(l, "street") + ", " + s(l, "city") + (s(l, "state").isEmpty() ? "" : ", " + s(l, "state"));
	}

	private JsonObject nearest(JsonObject m, double lat, double lng)
	{
		JsonObject best = null;
		for (JsonElement e : a(m, "locations"))
			if (best == null || km(e.getAsJsonObject(), lat, lng) < km(best, lat, lng))
				best = e.getAsJsonObject();
		return best;
	}

	private JsonObject nearby(Consumer c, double lat, double lng, Map<String, String> f)
	{
		double radius = f.containsKey("radius") && num(f.get("radius")) > 0 ? num(f.get("radius")) : 20;
		double radiusKm = "kimi".equals(pref(c, "units")) ? radius : radius * 1.609344;
		String keyword = f.containsKey("keyword") ? f.get("keyword").trim().toLowerCase(Locale.US) : "";
		String cats = f.containsKey("categories") ? f.get("categories").trim() : "";
		Set<String> wanted = new HashSet<String>();
		if (!cats.isEmpty() && !cats.equalsIgnoreCase("all"))
			for (String s : cats.split(","))
				if (!s.trim().isEmpty())
					wanted.add(s.trim());
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject m : mMerchants.values()) {
			JsonObject l = nearest(m, lat, lng);
			double d = km(l, lat, lng);
			if (d > radiusKm || !matches(m, keyword, wanted))
				continue;
			JsonObject row = obj("id", s(m, "id"), "name", s(m, "name"), "logo", img(s(m, "logo")), "street_address", address(l),
					"distance", distance(c, d), "lat", s(l, "lat"), "long", s(l, "long"), "isFav", c.favLocations.contains(s(l, "id")) ? "1" : "0",
					"bussiness_name", s(m, "bussiness_name"), "location_id", s(l, "id"));
			row.addProperty("_km", d);
			rows.add(row);
		}
		rows.sort((x, y) -> Double.compare(x.get("_km").getAsDouble(), y.get("_km").getAsDouble()));
		JsonArray arr = new JsonArray();
		for (JsonObject row : rows) {
			row.remove("_km");
			arr.add(row);
		}
		return ok(arr.size() == 0 ? "No merchant found near you." : "", "merchants", arr);
	}

	private boolean matches(JsonObject m, String keyword, Set<String> cats)
	{
		if (!cats.isEmpty()) {
			boolean any = false;
			for (JsonElement e : a(m, "categories"))
				any |= cats.contains(e.getAsString());
			if (!any)
				return false;
		}
		if (keyword.isEmpty())
			return true;
		StringBuilder text = new StringBuilder(s(m, "name") + " " + s(m, "bussiness_name"));
		for (JsonElement e : a(m, "items"))
			text.append(' ').append(s(e, "itemName"));
		for (JsonElement e : a(m, "categories"))
			for (JsonElement k : a(mSeed, "categories"))
				if (s(k, "id").equals(e.getAsString()))
					text.append(' ').append(s(k, "category_name"));
		return text.toString().toLowerCase(Locale.US).contains(keyword);
	}

	private JsonObject details(Consumer c, String mid, double lat, double lng, String locId)
	{
		JsonObject m = mMerchants.get(mid);
		if (m == null)
			return err("No such merchant.");
		JsonObject l = mLocations.get(locId);
		if (l == null || !s(l, "_mid").equals(mid))
			l = nearest(m, lat, lng);
		JsonObject d = obj("title", s(m, "name"), "locationId", s(l, "id"), "bussiness_name", s(m, "bussiness_name"), "isDineIn", s(m, "isDineIn"),
				"logo", img(s(m, "logo")), "bannerAdImage", img(s(m, "banner")), "distance", distance(c, km(l, lat, lng)),
				"isFav", c.favLocations.contains(s(l, "id")) ? "1" : "0", "call", s(m, "call"));
		d.add("address", obj("street", s(l, "street"), "city", s(l, "city"), "state", s(l, "state"), "lat", s(l, "lat"), "long", s(l, "long")));
		d.add("operationHours", m.get("hours"));
		JsonArray near = new JsonArray();
		for (JsonElement e : a(m, "locations")) {
			JsonObject o = e.getAsJsonObject();
			if (o != l)
				near.add(obj("id", s(o, "id"), "address", s(o, "street"), "lat", s(o, "lat"), "long", s(o, "long"), "city", s(o, "city"),
						"state", s(o, "state"), "distance", distance(c, km(o, lat, lng))));
		}
		d.add("NearByLocations", near);
		return ok("", "detail", d);
	}

	// ---- menus ----

	private JsonObject showList(String mid, String section, String catId)
	{
		JsonObject m = mMerchants.get(mid);
		if (m == null)
			return err("No such merchant.");
		JsonArray sections = a(m, "sections");
		if (section.isEmpty() || section.equals("0"))
			section = s(sections.get(0), "id");
		JsonArray items = new JsonArray(), cats = new JsonArray();
		for (JsonElement e : a(m, "menu_categories")) {
			JsonObject k = e.getAsJsonObject();
			if (s(k, "section").equals(section))
				cats.add(obj("id", s(k, "id"), "name", s(k, "name")));
		}
		for (JsonElement e : a(m, "items")) {
			JsonObject i = e.getAsJsonObject();
			if (s(i, "section").equals(section) && (catId.isEmpty() || catId.equals("0") || s(i, "category").equals(catId)))
				items.add(obj("id", s(i, "id"), "itemName", s(i, "itemName"), "cost", s(i, "cost"), "image", img(s(i, "image")), "desc", s(i, "desc"),
						"is_image_based", "0", "catelogue_image", img(s(i, "image"))));
		}
		JsonObject r = ok(items.size() == 0 ? "No items in this section." : "");
		r.addProperty("isCategoryAvailable", cats.size() > 0 ? "1" : "0");
		JsonArray secs = new JsonArray();
		for (JsonElement e : sections)
			secs.add(obj("id", s(e, "id"), "section_name", s(e, "section_name")));
		r.add("sectionNames", secs);
		r.add("items", items);
		r.add("categories", cats);
		return r;
	}

	private static String costShow(String cost)
	{
		return num(cost) > 0 ? "+$" + cost : "";
	}

	private JsonObject itemDetail(String mid, String itemId)
	{
		JsonObject i = mItems.get(itemId);
		if (i == null || !s(i, "_mid").equals(mid))
			return err("No such item.");
		JsonObject r = ok("");
		r.addProperty("itemName", s(i, "itemName"));
		r.addProperty("cost", s(i, "cost"));
		r.addProperty("desc", s(i, "desc"));
		r.addProperty("image", img(s(i, "image")));
		JsonArray opts = new JsonArray();
		for (JsonElement e : a(i, "options")) {
			JsonObject o = e.getAsJsonObject();
			JsonObject oo = obj("id", s(o, "id"), "title", s(o, "title"), "is_multi_select", s(o, "is_multi_select"), "freeAttributes", s(o, "freeAttributes"),
					"freeAttributeMsg", s(o, "freeAttributeMsg"), "is_required", s(o, "is_required"), "required_message", s(o, "required_message"));
			JsonArray attrs = new JsonArray();
			for (JsonElement ae : a(o, "attributes")) {
				JsonObject a = ae.getAsJsonObject();
				JsonArray subs = new JsonArray();
				for (JsonElement se : subs(a))
					subs.add(obj("id", s(se, "id"), "name", s(se, "name"), "cost", s(se, "cost"),
							"selected", s(se, "selected"), "cost_show", costShow(s(se, "cost"))));
				JsonObject ao = obj("id", s(a, "id"), "name", s(a, "name"), "cost", s(a, "cost"), "selected", s(a, "selected"), "cost_show", costShow(s(a, "cost")),
						"subAttributesCount", subs.size(), "isPaid", "0", "is_multi_select", s(o, "is_multi_select"));
				ao.add("subAttributes", subs);
				attrs.add(ao);
			}
			oo.add("attributes", attrs);
			opts.add(oo);
		}
		r.add("item_options", opts);
		return r;
	}

	private static JsonArray subs(JsonObject attribute)
	{
		return attribute.has("subAttributes") ? a(attribute, "subAttributes") : new JsonArray();
	}

	private JsonObject offers()
	{
		Map<String, JsonArray> sections = new LinkedHashMap<String, JsonArray>();
		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
		for (JsonElement e : a(mSeed, "offers")) {
			JsonObject o = e.getAsJsonObject();
			// A section whose offers have all ended is still listed, with no offers.
			if (!sections.containsKey(s(o, "title")))
				sections.put(s(o, "title"), new JsonArray());
			long days = daysBetween(today, s(o, "ends"));
			if (days < 0)
				continue;
			JsonObject m = mMerchants.get(s(o, "merchant_id"));
			JsonArray avail = new JsonArray();
			StringBuilder where = new StringBuilder();
			for (JsonElement le : a(m, "locations")) {
				JsonObject l = le.getAsJsonObject();
				avail.add(obj("location_id", s(l, "id"), "location_addres", address(l)));
				where.append(where.length() > 0 ? "\n" : "").append(address(l));
			}
			JsonObject row = obj("id", s(o, "item_id"), "location_id", s(a(m, "locations").get(0).getAsJsonObject(), "id"),
					"offer_title", s(o, "offer_title"), "merchant", s(m, "name"), "merchantImage", img(s(m, "logo")), "locations", where.toString(),
					"offer_detail", s(o, "offer_detail"), "remaining_days", days + (days == 1 ? " day left" : " days left"), "merchant_id", s(m, "id"));
			row.add("available_locations", avail);
			sections.get(s(o, "title")).add(row);
		}
		JsonArray data = new JsonArray();
		for (Map.Entry<String, JsonArray> e : sections.entrySet()) {
			JsonObject sec = obj("title", e.getKey());
			sec.add("Offers", e.getValue());
			data.add(sec);
		}
		return ok("", "offers_data", data);
	}

	private static long daysBetween(String from, String to)
	{
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			return (f.parse(to).getTime() - f.parse(from).getTime()) / 86400000L;
		} catch (Exception e) {
			return -1;
		}
	}

	// ---- cart and checkout ----

	private JsonObject confirm(Consumer c, String mid, String locId, double lat, double lng, String json)
	{
		JsonObject m = mMerchants.get(mid), l = mLocations.get(locId);
		if (m == null || l == null || !s(l, "_mid").equals(mid))
			return err("No such merchant location.");
		JsonArray items;
		String orderType;
		try {
			JsonObject j = JsonParser.parseString(json).getAsJsonObject();
			items = a(j, "Items");
			orderType = j.has("order_type") ? j.get("order_type").getAsString() : "0";
		} catch (Exception e) {
			return err("Your cart is empty.");
		}
		if (items == null || items.size() == 0)
			return err("Your cart is empty.");
		Order o = new Order();
		o.consumer = c.id;
		o.merchantId = mid;
		o.locationId = locId;
		o.orderType = orderType;
		for (JsonElement e : items) {
			JsonObject in = e.getAsJsonObject();
			JsonObject item = mItems.get(s(in, "itemId"));
			if (item == null || !s(item, "_mid").equals(mid))
				return err("The item " + s(in, "itemId") + " is not on this merchant's menu.");
			Line line = new Line();
			line.itemId = s(item, "id");
			line.serial = (int) num(s(in, "item_serial_no"));
			line.note = s(in, "Note");
			line.price = num(s(item, "cost"));
			Set<String> chosenOptions = new HashSet<String>();
			JsonArray sent = in.has("Options") ? a(in, "Options") : new JsonArray();
			for (JsonElement se : sent) {
				JsonObject so = se.getAsJsonObject();
				JsonObject opt = find(a(item, "options"), s(so, "option_id"));
				if (opt == null)
					return err("The option " + s(so, "option_id") + " does not belong to " + s(item, "itemName") + ".");
				if (!s(so, "attribute_id").equals("0")) {
					JsonObject at = find(a(opt, "attributes"), s(so, "attribute_id"));
					if (at == null)
						return err("The choice " + s(so, "attribute_id") + " does not belong to " + s(opt, "title") + ".");
					line.attrs.add(s(at, "id"));
					chosenOptions.add(s(opt, "id"));
					boolean paid = !s(opt, "is_multi_select").equals("2") || s(so, "isPaid").equals("1");
					if (paid)
						line.paid.add(s(at, "id"));
					line.price += paid ? num(s(at, "cost")) : 0;
					line.names.add(s(at, "name"));
				}
				if (so.has("sub_attributes"))
					for (JsonElement sub : a(so, "sub_attributes")) {
						JsonObject sa = sub.getAsJsonObject();
						if (s(sa, "sub_attribute_id").equals("0"))
							continue;
						JsonObject at = find(a(opt, "attributes"), s(sa, "attribute_id"));
						JsonObject su = at == null ? null : find(subs(at), s(sa, "sub_attribute_id"));
						if (su == null)
							return err("The choice " + s(sa, "sub_attribute_id") + " does not belong to " + s(opt, "title") + ".");
						line.subs.add(s(su, "id"));
						chosenOptions.add(s(opt, "id"));
						line.price += num(s(su, "cost"));
						line.names.add(s(at, "name") + ": " + s(su, "name"));
					}
			}
			for (JsonElement oe : a(item, "options")) {
				JsonObject opt = oe.getAsJsonObject();
				if (s(opt, "is_required").equals("1") && !chosenOptions.contains(s(opt, "id")))
					return err(s(opt, "required_message").isEmpty() ? "Please choose " + s(opt, "title") + "." : s(opt, "required_message"));
			}
			o.lines.add(line);
		}
		for (Line line : o.lines)
			o.subtotal += line.price;
		o.tax = o.subtotal * num(s(m, "tax")) / 100;
		o.addTax = o.subtotal * num(s(m, "additional_tax")) / 100;
		// One open cart per consumer: a new confirmation replaces the last one.
		orders.values().removeIf(x -> x.consumer == c.id && x.state.equals("cart"));
		o.id = mNextId++;
		orders.put(o.id, o);
		JsonObject md = obj("name", s(m, "name"), "address", address(l), "distance", distance(c, km(l, lat, lng)), "logo", img(s(m, "logo")),
				"lat", s(l, "lat"), "long", s(l, "long"));
		money(o, md);
		return ok("Please check your order.", "cart_id", o.id, "is_error_cart", "0", "is_merchant_order", s(m, "is_merchant_order"),
				"advance_payments", s(m, "advance_payments"), "instore_payments", s(m, "instore_payments"), "merchant_detail", md,
				"item", lines(o), "payment", payments(c, ""), "linked_accounts", linkRows(c, "approved"));
	}

	private static JsonObject find(JsonArray arr, String id)
	{
		for (JsonElement e : arr)
			if (s(e, "id").equals(id))
				return e.getAsJsonObject();
		return null;
	}

	private static String fmt(double v)
	{
		return String.format(Locale.US, "%.2f", v);
	}

	private static void money(Order o, JsonObject md)
	{
		md.addProperty("subtotal", "$" + fmt(o.subtotal));
		md.addProperty("coupons", "$0.00");
		md.addProperty("sales_tax", "$" + fmt(o.tax));
		md.addProperty("additional_tax", o.addTax > 0 ? "$" + fmt(o.addTax) : "");
		md.addProperty("total", "$" + fmt(o.subtotal + o.tax + o.addTax));
	}

	private JsonArray lines(Order o)
	{
		JsonArray arr = new JsonArray();
		for (Line line : o.lines) {
			JsonArray opts = new JsonArray();
			for (String n : line.names)
				opts.add(obj("name", n));
			JsonObject row = obj("itemId", line.itemId, "item_serial_no", line.serial, "item_name", s(mItems.get(line.itemId), "itemName"),
					"price", "$" + fmt(line.price), "note", line.note);
			row.add("option", opts);
			arr.add(row);
		}
		return arr;
	}

	private JsonArray payments(Consumer c, String selected)
	{
		JsonArray arr = new JsonArray();
		for (Card k : c.cards) {
			String sel = (selected.isEmpty() ? k.isDefault.equals("1") : selected.equals(String.valueOf(k.id))) ? "1" : "0";
			arr.add(obj("id", k.id, "card_type", k.type, "card_number", mask(k.number), "cardname", k.type, "card_pwd", mask(k.number), "isSelected", sel));
		}
		return arr;
	}

	private JsonObject checkout(Consumer c, String route, List<String> a)
	{
		Order o = order(c, arg(a, 0));
		if (o == null)
			return err(NO_ORDER);
		JsonObject m = mMerchants.get(o.merchantId), l = mLocations.get(o.locationId);
		long prep = (long) num(m.get("prep_minutes").getAsString()) * 60;
		boolean cart = route.startsWith("checkout/");
		if (!o.state.equals("cart") && !o.state.equals("saved"))
			return err("This order has already been placed.");
		switch (route) {
		case "checkout/saveDraft":
			o.state = "saved";
			o.payAcct = arg(a, 1);
			o.mode = arg(a, 2).isEmpty() ? "driving" : arg(a, 2);
			return ok("Your order has been saved.");
		case "checkout/linkOrder": {
			Consumer other = null;
			for (Link k : links)
				if (String.valueOf(k.id).equals(arg(a, 1)) && k.status.equals("approved") && (k.from == c.id || k.to == c.id))
					other = consumer(k.from == c.id ? k.to : k.from);
			if (other == null)
				return err("No such linked account.");
			o.state = "saved";
			o.linkedFrom = c.id;
			o.consumer = other.id;
			o.payAcct = "";
			o.mode = arg(a, 2).isEmpty() ? "driving" : arg(a, 2);
			return ok("Your order has been sent to " + other.first + ".");
		}
		case "checkout/isUnderRadius": case "order/isUnderRadius": {
			boolean under = cart ? num(arg(a, 1)) <= prep : km(l, num(arg(a, 1)), num(arg(a, 2))) <= num(s(m, "radius_km"));
			return ok(under ? "You are already close to " + s(m, "name") + ": your order will be started right away. Continue?" : "", "isUnderRadius", under ? "1" : "0");
		}
		default: {
			// onMyWay: checkout/onMyWay/{cart}/{pay}/{arrive_time}/{mode} or
			// order/onMyWay/{order}/{pay}/{lat}/{lng}/{mode}.
			String pay = arg(a, 1), mode = arg(a, cart ? 3 : 4);
			mode = mode.isEmpty() ? o.mode : mode;
			if (pay.isEmpty() || pay.equals("0")) {
				if (!s(m, "instore_payments").equals("1"))
					return err(s(m, "name") + " does not take payment in store; please choose a card.");
				pay = "0";
			} else if (card(c, pay) == null)
				return err("No such card.");
			long arrive;
			boolean under;
			if (cart) {
				arrive = Math.max(0, (long) num(arg(a, 2)));
				under = arrive <= prep;
			} else {
				double d = km(l, num(arg(a, 2)), num(arg(a, 3)));
				arrive = Math.round(d * 1000 / StubServer.Directions.speed(mode));
				under = d <= num(s(m, "radius_km"));
			}
			long now = System.currentTimeMillis();
			o.state = "pending";
			o.payAcct = pay;
			o.mode = mode;
			o.created = now;
			o.arriveAt = now + arrive * 1000;
			o.placeAt = now + Math.max(0, arrive - prep) * 1000;
			return ok(under ? "" : "Your order has been sent to " + s(m, "name") + ". It will be ready when you arrive.", "order_id", String.valueOf(o.id), "order_code", code(o), "merchant_name", s(m, "name"), "is_under_radius", under ? "1" : "0", "lat", s(l, "lat"), "long", s(l, "long"));
		}
		}
	}

	// ---- orders ----

	private static String code(Order o)
	{
		return "VB" + o.id;
	}

	private static boolean active(Order o)
	{
		return !o.state.matches("cart|saved|complete|cancelled|discarded");
	}

	private List<Order> mine(Consumer c)
	{
		List<Order> out = new ArrayList<Order>();
		for (Order o : orders.values())
			if (o.consumer == c.id && !o.state.equals("discarded"))
				out.add(o);
		return out;
	}

	private Order order(Consumer c, String id)
	{
		for (Order o : mine(c))
			if (String.valueOf(o.id).equals(id))
				return o;
		return null;
	}

	private int activeCount(Consumer c)
	{
		int n = 0;
		for (Order o : mine(c))
			n += active(o) ? 1 : 0;
		return n;
	}

	private JsonObject count(Consumer c, JsonObject r)
	{
		r.addProperty("active_order_count", String.valueOf(activeCount(c)));
		return r;
	}

	private static long placeSecs(Order o)
	{
		if (o.pausedLeft >= 0)
			return o.pausedLeft / 1000;
		return Math.max(0, (o.placeAt - System.currentTimeMillis()) / 1000);
	}

	private static String mins(long secs)
	{
		return (secs + 59) / 60 + " m";
	}

	private String date(Order o)
	{
		return new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US).format(new Date(o.created));
	}

	private String isPayment(Consumer c, Order o)
	{
		return o.payAcct.equals("0") || card(c, o.payAcct) != null ? "1" : "0";
	}

	private JsonObject orderList(Consumer c, String which)
	{
		JsonArray arr = new JsonArray();
		for (Order o : mine(c)) {
			boolean take = which.equals("active") ? active(o) : which.equals("recent") ? o.state.equals("complete") : o.state.equals("saved");
			if (!take)
				continue;
			JsonObject m = mMerchants.get(o.merchantId), l = mLocations.get(o.locationId);
			JsonObject row = obj("merchantName", s(m, "name"), "street_address", address(l), "logo", img(s(m, "logo")), "date", date(o),
					"place_time", mins(placeSecs(o)), "arrive_time", mins(Math.max(0, (o.arriveAt - System.currentTimeMillis()) / 1000)), "order_state", o.state);
			row.addProperty("id", o.id);
			row.addProperty("itemQty", o.lines.size());
			row.addProperty("isPayment", which.equals("saved") ? 0 : Integer.parseInt(isPayment(c, o)));
			arr.add(row);
		}
		return ok(arr.size() == 0 ? "You have no " + which + " order." : "", "orders", arr);
	}

	private JsonObject detail(Consumer c, String id)
	{
		Order o = order(c, id);
		if (o == null)
			return err(NO_ORDER);
		JsonObject m = mMerchants.get(o.merchantId), l = mLocations.get(o.locationId);
		Card k = card(c, o.payAcct);
		JsonObject md = obj("name", s(m, "name"), "logo", img(s(m, "logo")), "address", s(l, "street"), "city", s(l, "city"), "pincode", s(l, "zip"),
				"favourite", o.favourite ? "1" : "0", "order_no", code(o), "date", date(o), "card_type", k == null ? "NA" : k.type,
				"card_number", k == null ? "NA" : mask(k.number), "isPayment", isPayment(c, o), "transport_mode", o.mode, "order_state", o.state,
				"place_time", mins(placeSecs(o)), "arrive_time", mins(Math.max(0, (o.arriveAt - System.currentTimeMillis()) / 1000)),
				"is_pause", o.pausedLeft >= 0 ? "1" : "0", "lat", s(l, "lat"), "long", s(l, "long"), "tip", o.tip);
		money(o, md);
		return ok("", "advance_payments", s(m, "advance_payments"), "instore_payments", s(m, "instore_payments"), "is_merchant_order", s(m, "is_merchant_order"), "merchant_detail", md, "item", lines(o), "payment", payments(c, o.payAcct));
	}

	// The order rebuilt in the app's own cart rows (ItemDetail's layout), for re-ordering.
	private JsonObject editNotes(Consumer c, String id)
	{
		Order o = order(c, id);
		if (o == null)
			return err(NO_ORDER);
		JsonObject cart = new JsonObject(), notes = new JsonObject(), subs = new JsonObject();
		for (Line line : o.lines) {
			JsonObject item = mItems.get(line.itemId);
			if (!cart.has(line.itemId)) {
				cart.add(line.itemId, new JsonArray());
				notes.add(line.itemId, new JsonArray());
				subs.add(line.itemId, new JsonArray());
			}
			int copy = cart.getAsJsonArray(line.itemId).size();
			JsonObject copyRows = new JsonObject(), copySubs = new JsonObject();
			JsonArray opts = a(item, "options");
			for (int k = 0; k < opts.size(); k++) {
				JsonObject opt = opts.get(k).getAsJsonObject();
				JsonArray rows = new JsonArray();
				JsonArray attrs = a(opt, "attributes");
				for (int j = 0; j < attrs.size(); j++) {
					JsonObject at = attrs.get(j).getAsJsonObject();
					rows.add(strings(s(at, "id"), s(at, "name"), s(at, "cost"), line.attrs.contains(s(at, "id")) ? "1" : "0", s(opt, "id"), costShow(s(at, "cost")),
							String.valueOf(subs(at).size()), s(opt, "is_multi_select").equals("2") && line.paid.contains(s(at, "id")) ? "1" : "0", s(opt, "is_multi_select")));
					JsonArray subRows = new JsonArray();
					for (JsonElement se : subs(at)) {
						JsonObject su = se.getAsJsonObject();
						subRows.add(strings(s(su, "id"), s(su, "name"), s(su, "cost"), line.subs.contains(s(su, "id")) ? "1" : "0", s(at, "id"), costShow(s(su, "cost"))));
					}
					copySubs.add("" + copy + k + j, subRows);
				}
				copyRows.add("" + copy + k, rows);
			}
			cart.getAsJsonArray(line.itemId).add(copyRows);
			subs.getAsJsonArray(line.itemId).add(copySubs);
			notes.getAsJsonArray(line.itemId).add(line.note);
		}
		return ok("", "merchant_id", o.merchantId, "location_id", o.locationId, "order_type", o.orderType, "cart", cart, "orderList", notes, "subAttributes", subs);
	}

	private JsonObject pauseResume(Consumer c, String id, String pause)
	{
		Order o = order(c, id);
		if (o == null)
			return err(NO_ORDER);
		if (!active(o))
			return count(c, err("This order is not active."));
		if (pause.equals("1") && o.pausedLeft < 0) {
			o.pausedLeft = Math.max(0, o.placeAt - System.currentTimeMillis());
			return count(c, ok("Your order is paused."));
		}
		if (pause.equals("0") && o.pausedLeft >= 0) {
			long now = System.currentTimeMillis();
			o.arriveAt += now + o.pausedLeft - o.placeAt;
			o.placeAt = now + o.pausedLeft;
			o.pausedLeft = -1;
			return count(c, ok("Your order is resumed."));
		}
		return count(c, err(pause.equals("1") ? "This order is already paused." : "This order is not paused."));
	}

	private JsonObject payTip(Consumer c, Map<String, String> f)
	{
		Order o = order(c, f.get("order_id") == null ? "" : f.get("order_id"));
		if (o == null || !o.state.equals("complete"))
			return err(NO_ORDER);
		if (card(c, f.get("credit_card_id") == null ? "" : f.get("credit_card_id")) == null)
			return err("No such card.");
		double tip = num(f.get("tip_amount"));
		if (tip <= 0)
			return err("Please enter a tip amount.");
		o.tip = fmt(tip);
		return ok("Thank you! Your tip of $" + o.tip + " was sent to " + s(mMerchants.get(o.merchantId), "name") + ".");
	}

	// The ETA loop: the app reports each order's route (seconds, metres) and gets the timings back.
	private JsonObject listOrder(Consumer c, String json)
	{
		long now = System.currentTimeMillis();
		try {
			for (JsonElement e : JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("orders")) {
				JsonObject in = e.getAsJsonObject();
				Order o = order(c, s(in, "id"));
				long secs = (long) num(s(in, "arrival_time"));
				if (o == null || !active(o) || secs < 0 || o.pausedLeft >= 0)
					continue;
				long prep = (long) num(mMerchants.get(o.merchantId).get("prep_minutes").getAsString()) * 60;
				o.arriveAt = now + secs * 1000;
				o.placeAt = Math.min(o.placeAt, now + Math.max(0, secs - prep) * 1000);
			}
		} catch (Exception e) {
			// no route data this time: the timings stay as they were
		}
		JsonArray arr = new JsonArray();
		long next = 0;
		for (Order o : mine(c))
			if (active(o)) {
				long place = placeSecs(o);
				arr.add(obj("id", String.valueOf(o.id), "place_time", String.valueOf(place), "order_state", o.state, "isPayment", isPayment(c, o), "transport_mode", o.mode));
				long hit = Math.max(10, Math.min(60, place / 2));
				next = next == 0 ? hit : Math.min(next, hit);
			}
		return ok("", "nextHit", String.valueOf(next), "orderCount", String.valueOf(arr.size()), "Orders", arr);
	}

	private JsonObject favourites(Consumer c)
	{
		JsonArray os = new JsonArray(), ms = new JsonArray();
		for (Order o : mine(c)) {
			String type = o.state.equals("saved") ? "save" : o.state.equals("complete") ? "recent" : active(o) ? "active" : null;
			if (!o.favourite || type == null || o.lines.isEmpty())
				continue;
			JsonObject m = mMerchants.get(o.merchantId);
			int n = o.lines.size();
			os.add(obj("id", String.valueOf(o.id), "type", type, "logo", img(s(m, "logo")), "itemName", s(mItems.get(o.lines.get(0).itemId), "itemName"),
					"moreItem", n > 1 ? "+" + (n - 1) + " more" : "", "street_address", address(mLocations.get(o.locationId)), "totalItems", String.valueOf(n)));
		}
		for (String locId : c.favLocations) {
			JsonObject l = mLocations.get(locId), m = mMerchants.get(s(l, "_mid"));
			ms.add(obj("id", locId, "logo", img(s(m, "logo")), "street_address", s(l, "street"), "city", s(l, "city"), "merchant_id", s(m, "id"),
					"bussiness_name", s(m, "bussiness_name")));
		}
		return ok("", "orders", os, "merchants", ms);
	}

	// ---- the merchant's side ----

	private JsonObject adminState(String id, String state)
	{
		Order o = orders.get((int) num(id));
		if (o == null || o.state.matches("cart|saved"))
			return err(NO_ORDER);
		String st = state.toUpperCase(Locale.US).replaceFirst("^ORDER_", "").toLowerCase(Locale.US);
		if (st.isEmpty())
			return err("The state is empty.");
		if (o.pausedLeft >= 0 && !st.equals("pending") && !st.equals("new"))
			o.pausedLeft = -1;
		o.state = st;
		JsonObject r = ok("Order " + o.id + " is now " + st + ".");
		r.addProperty("order_id", String.valueOf(o.id));
		r.addProperty("order_state", st);
		// The push the app would get for this change (GCMIntentService's extras).
		r.addProperty("KEY_NOTE", "ORDER_" + st.toUpperCase(Locale.US));
		r.addProperty("ORDER_ID", String.valueOf(o.id));
		r.addProperty("message", "Your order at " + s(mMerchants.get(o.merchantId), "name") + " is " + st + ".");
		return r;
	}

	// ---- helpers ----

	private String hex(int bytes)
	{
		byte[] b = new byte[bytes];
		mRandom.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	private static String pref(Consumer c, String k)
	{
		return c.prefs.containsKey(k) ? c.prefs.get(k) : "";
	}

	static String s(JsonElement e, String k)
	{
		JsonObject o = e == null ? null : e.getAsJsonObject();
		return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
	}

	private static JsonArray a(JsonElement e, String k)
	{
		return e.getAsJsonObject().getAsJsonArray(k);
	}

	private static String arg(List<String> a, int i)
	{
		return i < a.size() ? a.get(i) : "";
	}

	private static boolean empty(String v)
	{
		return v == null || v.trim().isEmpty();
	}

	static double num(String v)
	{
		try {
			return Double.parseDouble(v.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private static JsonObject ok(String msg, Object... kv)
	{
		return add(obj("replyCode", "success", "replyMsg", msg), kv);
	}

	private static JsonObject err(String msg)
	{
		return obj("replyCode", "error", "replyMsg", msg);
	}

	private static JsonArray strings(String... v)
	{
		JsonArray a = new JsonArray();
		for (String x : v)
			a.add(x);
		return a;
	}

	// Every scalar goes out as a string, which each screen's getString reads.
	static JsonObject obj(Object... kv)
	{
		return add(new JsonObject(), kv);
	}

	private static JsonObject add(JsonObject o, Object... kv)
	{
		for (int i = 0; i < kv.length; i += 2)
			if (kv[i + 1] instanceof JsonElement)
				o.add((String) kv[i], (JsonElement) kv[i + 1]);
			else
				o.addProperty((String) kv[i], String.valueOf(kv[i + 1]));
		return o;
	}
}
