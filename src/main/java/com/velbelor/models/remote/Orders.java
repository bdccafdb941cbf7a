/*
 * Gson fills orders from the reply's "orders" array; the no-argument constructor leaves it null
 * until then.
 */
package com.velbelor.models.remote;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The json_data body of order/listorder: {"orders":[Order, ...]}.
 */
public class Orders
{

  @SerializedName("orders")
  public List<Order> orders;

  public Orders()
  {

  }

  public Orders(List<Order> orders)
  {
    super();
    this.orders = orders;
  }

}
