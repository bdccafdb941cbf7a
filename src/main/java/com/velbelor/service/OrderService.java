/*
 * Runs one order-refresh cycle in the background each time the service is started, passing work
 * along a single-thread executor through EventBus events. The first task reloads order coordinates
 * from the backend into the database and posts OrdersCoordinatesEvent. The handler for that event
 * queues a task that asks the directions service for the route to the latest order and posts the
 * orders as JSON in a JsonDataEvent. The handler for that event queues the listorder request,
 * which rewrites the stored orders and the nextHit preference. Repeated backend failures are
 * counted in MyElaneUtils to decide when to warn the user.
 */
package com.velbelor.service;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.gson.Gson;
import com.velbelor.App;
import com.velbelor.Config;
import com.velbelor.R;
import com.velbelor.db.DatabaseHelper;
import com.velbelor.event.JsonDataEvent;
import com.velbelor.event.OrdersCoordinatesEvent;
import com.velbelor.event.UpdateOrderReceivedEvent;
import com.velbelor.event.UpdateRouteAndTimeEvent;
import com.velbelor.locations.CurrentLocation;
import com.velbelor.models.OrderCoordinate;
import com.velbelor.models.remote.Order;
import com.velbelor.models.remote.OrderState;
import com.velbelor.models.remote.Orders;
import com.velbelor.route.GoogleParser;
import com.velbelor.route.Route;
import com.velbelor.utility.AndroidUtils;
import com.velbelor.utility.MyElaneUtils;
import com.velbelor.webServices.RestClient;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderService extends Service
{
    private static final String TAG = OrderService.class.getSimpleName();
    private ExecutorService mUpdateOrdersExecutor;
    private static final int NOTIFICATION_ID = 100;

    Context mContext;
    /**
     * Static, so it reflects whether any instance is alive between onCreate and onDestroy, and
     * other threads can read it through isRunning without locking.
     */
    private static AtomicBoolean mIsRunning = new AtomicBoolean(false);

    public static boolean isRunning()
    {
        return mIsRunning.get();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext=this;

        // The guard is there because EventBus rejects registering the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        // A single worker runs the chained tasks strictly one after another, so database rewrites
        // from different steps never overlap.
        mUpdateOrdersExecutor = Executors.newSingleThreadExecutor();
        mIsRunning.set(true);
    }

    @TargetApi(16)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG, "OrderService start");
        Log.d("OrderService", "OrderService start: " + TAG);

        // Each start command queues a fresh cycle; if a cycle is still running, the new one waits
        // behind it on the same thread.
        mUpdateOrdersExecutor.execute(CheckOrdersCoordinatesRunnable());

        // The sticky-compatibility mode lets the system restart the service after it is killed,
        // but without the promise of calling onStartCommand again.
        return START_STICKY_COMPATIBILITY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistering before the executor goes away stops later events from reaching the onEvent
        // handlers, which use mUpdateOrdersExecutor.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);

        // Shutdown lets already queued tasks finish but accepts no new ones; the field is cleared
        // so a second onDestroy does nothing.
        if(mUpdateOrdersExecutor!=null) {
            mUpdateOrdersExecutor.shutdown();
            mUpdateOrdersExecutor = null;
            Log.d("OrderService", "mUpdateOrdersExecutor shutdown");
        }

        mIsRunning.set(false);
    }

    /**
     * Send request to backend to populate database with coordinates for all orders (get orders list)
     */
    private Runnable CheckOrdersCoordinatesRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                Log.d("OrderService", "CheckOrdersCoordinatesRunnable()");
                // The coordinate table is cleared before the request is made, so after a failed
                // request it stays empty and the next step finds no latest order.
                DatabaseHelper.getInstance(App.get()).deleteAllOrdersCoordinate();

                // The base URL can be overridden with the velbelor.orders_url system property;
                // otherwise the default backend address is used.
                RestClient client = new RestClient(System.getProperty("velbelor.orders_url", "https://www.orders-backend.example/api_v2/") + "order/ordersCoordinate");
                client.AddHeader("Content-type", "application/x-www-form-urlencoded");
                client.AddHeader("Connection", "Keep-Alive");
                client.AddHeader("Authorization", "Bearer " + Config.access_token);

                try {
                    client.Execute(RestClient.RequestMethod.GET);
                    String response = client.getResponse();

                    // A null response counts as a connection failure and takes the else branch
                    // below; a body that is not valid JSON, or has no "orders" array, throws
                    // instead and ends in the catch.
                    if (response != null) {
                        JSONObject jObject = new JSONObject(response);

                        JSONArray jArray = jObject.getJSONArray("orders");

                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject jItems = jArray.getJSONObject(i);
                            OrderCoordinate orderCoordinate = new OrderCoordinate();
                            orderCoordinate.setId(jItems.getString("id"));
                            orderCoordinate.setLat(jItems.getString("lat"));
                            // The backend names the longitude field "long", and it is stored as
                            // the lng value.
                            orderCoordinate.setLng(jItems.getString("long"));
                            DatabaseHelper.getInstance(App.get()).insertOrderCoordinate(orderCoordinate);
                        }
                    }

                    if (response != null) {
                        // Posting this event makes onEvent(OrdersCoordinatesEvent) queue
                        // JsonDataRunnable behind the current task.
                        EventBus.getDefault().post(OrdersCoordinatesEvent.INSTANCE);

                        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
                        // A successful reply resets the failure count and removes any
                        // connection-warning notification posted earlier.
                        MyElaneUtils.AttemptsCounter = 0;

                        if (MyElaneUtils.AlreadyInformed)
                        {
                            NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                            nm.cancel(NOTIFICATION_ID);
                        }
                        MyElaneUtils.AlreadyInformed = false;

                    } else {

                        // The counter is static and is not reset between service runs, so it
                        // counts consecutive failed cycles: with failures at counts 1 and 2
                        // nothing is shown, and the third failure makes it 3, which passes the > 2
                        // checks below.
                        MyElaneUtils.AttemptsCounter++;
                        String infoString = mContext.getResources().getString(R.string.internet_disconnect);

                        if(AndroidUtils.checkIfAppRunning(mContext )) {

                            Log.d("OrderService", "Sending broadcast - stage1. Already informed = "+MyElaneUtils.AlreadyInformed);
                            // The in-app broadcast goes out once per run of failures: after it,
                            // AlreadyInformed stays true until a successful reply clears it.
                            if( !MyElaneUtils.AlreadyInformed && MyElaneUtils.AttemptsCounter > 2)
                            {
                                Log.d("OrderService", "Sending broadcast");
                                Intent intent = new Intent("msgReceived");
                                intent.putExtra( "OrderServiceDisconnect", infoString );
                                sendBroadcast(intent);
                            }
                        }

                        // Unlike the broadcast, the notification is posted again on every failure
                        // past the second, reusing NOTIFICATION_ID, so it replaces the earlier
                        // one; the title carries the count, for example the warning text followed
                        // by 4 on the fourth failure.
                        if (MyElaneUtils.AttemptsCounter > 2)
                        {
                            Intent notificationIntent = new Intent();
                            PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
                                    notificationIntent,
                                    PendingIntent.FLAG_CANCEL_CURRENT);

                            NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                            Resources res = mContext.getResources();
                            Notification.Builder builder = new Notification.Builder(mContext);

                            String tmpStr = mContext.getResources().getString(R.string.internet_warning) + MyElaneUtils.AttemptsCounter;

                            builder.setContentIntent(contentIntent)
                                    .setSmallIcon(R.drawable.ic_launcher)
                                    .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_launcher))
                                    .setTicker(mContext.getResources().getString(R.string.internet_ticket))
                                    .setWhen(System.currentTimeMillis())
                                    .setAutoCancel(true)
                                    .setContentTitle(tmpStr)
                                    .setContentText(infoString); // Message
                            Notification n = builder.getNotification();
                            nm.notify(NOTIFICATION_ID, n);

                            MyElaneUtils.AlreadyInformed = true;
                        }

                        // Without a response the chain stops here and nothing is posted, so no
                        // route or order update happens this cycle.
                        stopSelf();
                    }
                } catch (Exception e) {
                    Log.d("OrderService", "exception in CheckOrdersCoordinatesRunnable()");
                    e.printStackTrace();
                    stopSelf();
                }
            }
        };
    }

    /**
     * поиск ближайщего заказа
     * актуализация времени прибытия
     */
    private Runnable ListOrderRunnable(final String jsonData) {
        return new Runnable() {
            @Override
            public void run() {
                Log.d("OrderService", "ListOrderRunnable() " + jsonData);
                String replyCode = "";
                int orderCount = 0;
                float nextHit = 0;
                List<ArrayList<String>> data = new ArrayList<ArrayList<String>>();

                try {

                    // The driver's current position travels in the URL path, while the order list
                    // built by JsonDataRunnable goes as the json_data form parameter of the POST.
                    String url = System.getProperty("velbelor.orders_url", "https://www.orders-backend.example/api_v2/") + "order/listorder/"
                            + CurrentLocation.latitude + "/"
                            + CurrentLocation.longitude;
                    RestClient client = new RestClient(url);
                    client.AddHeader("Content-type", "application/x-www-form-urlencoded");
                    client.AddHeader("Connection", "Keep-Alive");
                    client.AddHeader("Authorization", "Bearer " + Config.access_token);
                    client.AddParam("json_data", jsonData);

                    client.Execute(RestClient.RequestMethod.POST);
                    String response = client.getResponse();

                    // On an empty reply the service is stopped, and replyCode is still empty, so
                    // the check below also takes the stop branch.
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject jObject = new JSONObject(response);
                        replyCode = jObject.getString("replyCode");

                        if (replyCode.equalsIgnoreCase("success")) {
                            // nextHit and orderCount are parsed from strings; a non-numeric value
                            // throws and goes to the catch below.
                            nextHit = Float.parseFloat(jObject.getString("nextHit"));
                            JSONArray jArray = jObject.getJSONArray("Orders");
                            orderCount = Integer.parseInt(jObject.getString("orderCount"));
                            for (int i = 0; i < jArray.length(); i++) {
                                ArrayList<String> mItems = new ArrayList<String>();
                                JSONObject jItems = jArray.getJSONObject(i);
                                mItems.add(jItems.getString("id"));
                                mItems.add(jItems.getString("place_time"));
                                mItems.add(jItems.getString("order_state"));
                                // Each row keeps a fixed column order: id, place_time,
                                // order_state, the session id, isPayment, transport_mode;
                                // insertOrder takes the list in this order.
                                mItems.add(Config.sId);
                                mItems.add(jItems.getString("isPayment"));
                                mItems.add(jItems.getString("transport_mode"));
                                data.add(mItems);
                            }
                        }
                    } else {
                        stopSelf();
                    }
                } catch (Exception e) {
                    Log.d("OrderService", "ListOrderRunnable() exception1");
                    e.printStackTrace();
                    // A reply that did not parse is no answer: the stored orders and nextHit stay.
                    replyCode = "";
                    stopSelf();
                }

                if (replyCode.equalsIgnoreCase("success")) {
                    SharedPreferences myPrefs = App.get().getSharedPreferences("myPrefs", MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = myPrefs.edit();

                    try {
                        // orderCount from the server decides the branch, not the size of the
                        // array; with a positive count but an empty array, no rows are replaced,
                        // yet nextHit is still saved and the update event is posted.
                        if (orderCount > 0) {
                            if (data.size() > 0) {
                                deleteRecordUpdateData(data);
                            }
                            prefsEditor.putFloat("nextHit", nextHit);
                            prefsEditor.apply();

                            EventBus.getDefault().post(UpdateOrderReceivedEvent.INSTANCE);
                        } else {
                            // With no orders left, location tracking is stopped, the session's
                            // records are deleted and both hit values are reset to 0.
                            CurrentLocation.getInstance(mContext).stopPeriodicUpdates("OrderService - count=0");
                            deleteRecordOnly();

                            prefsEditor.putFloat("nextHit", 0);
                            prefsEditor.putFloat("previousNextHit", 0);
                            prefsEditor.apply();
                        }

                        // Every path through this task ends in stopSelf, so one ListOrderRunnable
                        // finishes the cycle the start command began.
                        stopSelf();

                    } catch (Exception e) {
                        Log.d("OrderService", "ListOrderRunnable() exception2");
                        e.printStackTrace();
                        stopSelf();
                    }

                } else {
                    Log.d("OrderService", "ListOrderRunnable() stopself");
                    stopSelf();
                }
            }
        };
    }

    /**
     * Deletes all stored orders for the session id and inserts the new rows, so the database holds
     * exactly the latest server list.
     */
    private void deleteRecordUpdateData(List<ArrayList<String>> data) {

        if (data != null) {
            SharedPreferences preferenceSetting = getSharedPreferences(
                    "ElanePreference", MODE_PRIVATE);
            // The session id is re-read from ElanePreference, keeping the in-memory value as the
            // default, so deletion uses the same id the rows were saved with.
            Config.sId = preferenceSetting.getString("sid", Config.sId);

            DatabaseHelper.getInstance(App.get()).deleteRecords(Config.sId);

            for (int i = 0; i < data.size(); i++) {
                DatabaseHelper.getInstance(App.get()).insertOrder(data.get(i));
            }
        }
    }

    /**
     * Same deletion as deleteRecordUpdateData but with nothing inserted afterward, used when the
     * server reports zero orders.
     */
    private void deleteRecordOnly() {

        SharedPreferences preferenceSetting = getSharedPreferences("ElanePreference", MODE_PRIVATE);
        Config.sId = preferenceSetting.getString("sid", Config.sId);
        DatabaseHelper.getInstance(App.get()).deleteRecords(Config.sId);
    }

    private Runnable JsonDataRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    List<Order> orderList = new ArrayList<Order>();
                    OrderCoordinate latestOrder = DatabaseHelper.getInstance(App.get()).getLatestOrdersCoordinate();

                    // An empty JsonDataEvent is the signal that there is no order to route to; its
                    // handler then stops the service without calling listorder.
                    if (latestOrder == null) {
                        EventBus.getDefault().post(new JsonDataEvent(""));
                    } else {

                        // Coordinates are turned into integer microdegrees for GeoPoint and
                        // divided back when the URL is built; the cast cuts off digits past the
                        // sixth decimal, so 53.90451234 becomes 53904512 and then 53.904512.
                        GeoPoint startGp = new GeoPoint((int) (CurrentLocation.latitude * 1E6),
                                (int) (CurrentLocation.longitude * 1E6));

                        double destLat = Double.parseDouble(latestOrder.getLat());
                        double destLng = Double.parseDouble(latestOrder.getLng());

                        GeoPoint endGp = new GeoPoint((int) (destLat * 1E6), (int) (destLng * 1E6));

                        // Every stored order id is sent, each with -1 for arrival time and
                        // distance; only the latest order gets real values from the route below.
                        List<String> orderIds = DatabaseHelper.getInstance(App.get()).getOrderIds();

                        for (String orderId : orderIds)
                            orderList.add(new Order(orderId, -1, -1));

                        Orders orders = new Orders(orderList);

                        OrderState orderState = DatabaseHelper.getInstance(App.get()).getOrderStateById(latestOrder.getId());

                        // driving is used unless the stored state for the latest order names a
                        // transport mode.
                        String transportMode = "driving";

                        if (!TextUtils.isEmpty(orderState.getTransportMode()))
                            transportMode = orderState.getTransportMode();

                        // The directions endpoint can be overridden with the
                        // velbelor.directions_url system property; the request asks for a route
                        // from the current position to the latest order.
                        String jsonURL = System.getProperty("velbelor.directions_url", "http://maps.googleapis.com/maps/api/directions/json?");
                        StringBuffer sBuf = new StringBuffer(jsonURL);
                        sBuf.append("origin=");
                        sBuf.append(startGp.getLatitudeE6() / 1E6);
                        sBuf.append(',');
                        sBuf.append(startGp.getLongitudeE6() / 1E6);
                        sBuf.append("&destination=");
                        sBuf.append(endGp.getLatitudeE6() / 1E6);
                        sBuf.append(',');
                        sBuf.append(endGp.getLongitudeE6() / 1E6);
                        sBuf.append("&sensor=true&mode=").append(transportMode);

                        GoogleParser parser = new GoogleParser(sBuf.toString());
                        Route r = parser.parse();
                        // If the parser returns no route, time and distance stay -1 for the latest
                        // order too, and the JSON is still sent.
                        int time = -1, distance = -1;
                        if (r != null) {
                            time = r.getDuration();
                            distance = r.getDistance();
                            Log.d("OrderService", "Google return answer");

                        } else {
                            Log.d("OrderService", "Google return null");
                        }

                        for (Order order : orders.orders) {
                            if (order.orderId.equals(latestOrder.getId())) {
                                order.arriveTime = time;
                                order.distance = distance;
                            }
                        }
                        // create Gson instance
                        Gson gson = new Gson();
                        String jsonData = gson.toJson(orders);

                        EventBus.getDefault().post(new JsonDataEvent(jsonData));
                        // The route event is posted sticky, so a subscriber that registers later
                        // still receives the most recent route and time, including a null route.
                        EventBus.getDefault().postSticky(new UpdateRouteAndTimeEvent(latestOrder.getId(), r));

                        // The broadcast tells other components, by order id, that the route for
                        // that order has been recomputed.
                        Intent intent = new Intent("OrderRouteUpdated").putExtra("OrderID", latestOrder.getId());
                        mContext.sendBroadcast(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("OrderService", "catched - google request");
                    stopSelf();
                }
            }
        };
    }

    /**
     * In this EventBus version a plain onEvent method runs on the posting thread, here the
     * executor's worker, so execute only queues the next task behind the current one.
     */
    public void onEvent(OrdersCoordinatesEvent event) {
        mUpdateOrdersExecutor.execute(JsonDataRunnable());
    }

    /**
     * A non-empty JSON payload moves the cycle on to the listorder request; an empty one ends the
     * service.
     */
    public void onEvent(JsonDataEvent event) {
        if (!TextUtils.isEmpty(event.getJsonData()))
            mUpdateOrdersExecutor.execute(ListOrderRunnable(event.getJsonData()));
        else
            stopSelf();
    }
}
