/*
 * Maps one order from JSON through Gson's SerializedName keys "id", "distance" and "arrival_time";
 * the id arrives as a string, while distance and arrival time are ints.
 */
package com.velbelor.models.remote;

import com.google.gson.annotations.SerializedName;

public class Order
{

  @SerializedName("id")
  public String orderId;
  @SerializedName("distance")
  public int distance;
  @SerializedName("arrival_time")
  public int arriveTime;

  public Order()
  {

  }

  public Order(String orderId, int distance, int arriveTime)
  {
    super();
    this.orderId = orderId;
    this.distance = distance;
    this.arriveTime = arriveTime;
  }

}
