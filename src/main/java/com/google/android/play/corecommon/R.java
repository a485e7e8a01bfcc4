package com.google.android.play.corecommon;

/** The resources class. */
public final class R {
  private R() {}

  /** the style class */
  public static final class style {
    private style() {}

    /** A transparent theme. */
    public static final int Theme_PlayCore_Transparent = 2131820918; // 0x7f110176
  }
}
