package com.briviria.cmplib;

public final class R$style {
  public static final int PrivacyPolicyDialog = 2131820721;
}
