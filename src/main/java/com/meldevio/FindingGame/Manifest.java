/*
 * Holds this app's custom permission name as a string constant.
 */
package com.meldevio.FindingGame;

public final class Manifest {
  public static final class permission {
    public static final String TT_PANGOLIN = "com.dk.find.hidden.object.house.cn.openadsdk.permission.TT_PANGOLIN";
  }
}
