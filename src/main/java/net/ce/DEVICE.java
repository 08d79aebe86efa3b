/*
 * Names three device kinds, each printed as a two-letter code; parse returns null for an unmatched
 * code.
 */
package net.ce;

public enum DEVICE {

  MO("sr"), PC("mr"), TV("wr");

  private String res;

  private DEVICE(String res) {
    this.res = res;
  }

  @Override
  public String toString() {
    return res;
  }

  public static DEVICE parse(String str) {
    for (DEVICE device : DEVICE.values())
      if (device.toString().equals(str))
        return device;
    return null;
  }

}
