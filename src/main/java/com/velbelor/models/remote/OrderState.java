/*
 * Holds a single transport-mode string, which is null until setTransportMode is called and is
 * returned unchanged by getTransportMode.
 */
package com.velbelor.models.remote;

public class OrderState
{
  private String mTransportMode;

  public OrderState()
  {

  }

  public void setTransportMode(String transportMode)
  {
    mTransportMode = transportMode;
  }

  public String getTransportMode()
  {
    return mTransportMode;
  }

}
