package ru.obdadex.gatephone;

public final class R {
  private R() {}
  public static final class drawable {
    private drawable() {}

    public static int gate_notification = 0x7f08009e;
  }
}
